/*
 * Single-method callback through which a login reports its outcome to the checkbox that started
 * it.
 */
package com.garvelio.utils;

import android.os.Bundle;

/**
 * Reports the result of an account login back to the view that started it. id is the id of the
 * account's checkbox, and bundle, when not null, carries the message to show.
 */
public interface NotifyBack {

	public void notify(boolean isSuccess, int id, Bundle bundle);

}

/*
 * Stand-in for the Facebook SDK: the activity lifecycle helper, which has nothing to follow here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Ignored; the SDK passes this to the active session.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}

/*
 * Callback for request outcomes, giving a request code and a result, or an error code and an
 * exception.
 */
package com.garvelio.youtube;

public interface OnCompleteListener {

	public void onSuccess(int requestCode, Object object);

	public void onError(int errorCode, YTException exception);

}

/*
 * Stand-in for the Facebook SDK: the answer to a Graph request; the error is null on success.
 */
package com.facebook;

public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	/**
	 * A String here; the SDK returns a FacebookRequestError.
	 */
	public String getError() {
		return error;
	}

	public boolean getIsFromCache() {
		return false;
	}
}

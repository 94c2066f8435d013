/*
 * Stand-in for the Dropbox SDK (its service can't be had here): a request the server refused,
 * with its status code and error text.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;

	public final int error;
	public final Error body;

	public static class Error {
		public String error;
		public String userError;
	}

	/**
	 * The SDK builds this from an HTTP response instead.
	 */
	public DropboxServerException(int error, String message) {
		super(message);
		this.error = error;
		this.body = new Error();
		this.body.error = message;
	}
}

/*
 * Stand-in for the Dropbox SDK (its service can't be had here): a failed request.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}
}

/*
 * Stand-in for the Dropbox SDK (its service can't be had here): one kind of failed request.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public DropboxPartialFileException(String message) {
		super(message);
	}
}

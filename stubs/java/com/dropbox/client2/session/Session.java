/*
 * Stand-in for the Dropbox SDK: a session with the Dropbox service.
 */
package com.dropbox.client2.session;

public interface Session {

	public enum AccessType {
		DROPBOX, APP_FOLDER
	}

	boolean isLinked();

	void unlink();
}

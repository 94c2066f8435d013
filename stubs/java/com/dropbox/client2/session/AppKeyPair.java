/*
 * Stand-in for the Dropbox SDK: a key and its secret.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {

	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}

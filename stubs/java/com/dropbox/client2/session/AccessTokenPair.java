/*
 * Stand-in for the Dropbox SDK: a key and its secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}

/*
 * Stand-in for the Dropbox SDK (sign-in can't be had here): startAuthentication stands for the
 * Dropbox login screen, after which the next session's authenticationSuccessful is true, and
 * finishAuthentication issues a new access token pair and links that session.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

	private static boolean authenticationPending;

	private AccessTokenPair accessTokenPair;

	/**
	 * Both arguments are ignored; the SDK keeps the app key pair and access type.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		authenticationPending = true;
	}

	public boolean authenticationSuccessful() {
		return authenticationPending;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!authenticationPending) {
			throw new IllegalStateException("no authentication to finish");
		}
		authenticationPending = false;
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		// Returns the token key, where the SDK returns the user's ID.
		return accessTokenPair.key;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null;
	}

	@Override
	public void unlink() {
		accessTokenPair = null;
	}
}

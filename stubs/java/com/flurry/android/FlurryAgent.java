/*
 * Stand-in for the Flurry analytics SDK, which can't be had here: it only counts the sessions
 * that are open, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private static int openSessions;

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		openSessions--;
	}

	/**
	 * Not a Flurry SDK method; it lets callers read the count.
	 */
	public static synchronized int getOpenSessions() {
		return openSessions;
	}
}

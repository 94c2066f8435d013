/*
 * Thin wrapper over android.util.Log whose calls do nothing when BuildConfig.DEBUG is false.
 */
package com.garvelio.utils;

import com.garvelio.BuildConfig;

/**
 * Debug logging for the app. Messages go to the Android log only in debug builds.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void stacktrace(Throwable e) {
		if (BuildConfig.DEBUG) {
			// All stack traces go under the single tag garvelio at error level.
			android.util.Log.e("garvelio", android.util.Log.getStackTraceString(e));
		}
	}
}

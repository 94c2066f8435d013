/*
 * Replaces MediaScannerConnection.scanFile under Robolectric. For each path it finds or adds the
 * MediaStoreStandIn row and hands its content URI to the listener, on a new thread rather than the
 * caller's. The context and mimeTypes are ignored.
 */
package com.garvelio.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The device's media scanner: each scanned path gets its media row, and the listener is called
 * for each path in turn from the scanner's own thread.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn extends ShadowMediaScannerConnection {

	@Implementation
	protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
			final MediaScannerConnection.OnScanCompletedListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String path : paths) {
					callback.onScanCompleted(path, MediaStoreStandIn.rowFor(path));
				}
			}
		}).start();
	}
}

/*
 * Stand-in for the Dropbox SDK: told how many bytes of a transfer are done.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}

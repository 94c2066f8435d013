/*
 * Wraps the target stream during writeTo in a CountingOutputStream, which tallies the bytes
 * written and turns them into a whole percentage of the file length captured at construction. Each
 * write goes to the wrapped stream first. It then posts to the static YoutubeService.handler only
 * when the percentage has risen, and gives the listener the running total on every write.
 */
package com.garvelio.youtube.utils;

import android.os.Bundle;
import android.os.Message;

import com.garvelio.utils.Log;
import com.garvelio.youtube.YoutubeService;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * A FileEntity that reports upload progress twice. The service handler gets whole percentages in
 * SHOW_PROGRESS messages under FILE_TRANSFERED. The optional listener gets raw byte counts.
 */
public class CountingFileEntity extends FileEntity {

	public CountingFileEntity(File file, String contentType,
			ProgressListener listener) {
		super(file, contentType);
		// The length is read once here, so every percentage is measured against the file size at
		// construction.
		fileLength = file.length();
		this.listener = listener;
	}

	public interface ProgressListener {
		void transferred(long transferedBytes);
	}

	private long fileLength = -1;

	private final ProgressListener listener;

	public static final int FILE_CHUNK = 512;
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Each call builds a new counting stream, so each writeTo starts counting from zero.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;
		private int lastProgress;
		private int currentProgressPercentage;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener progressListener) {
			super(out);
			listener = progressListener;
			transferred = 0;
			// Starting at -1 lets the first write post a message even when it rounds down to 0%.
			lastProgress = -1;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			Log.d("CountingFileEntity", "transferred = " + transferred + ", fileLength = " + fileLength
					+ ", progress = " + (transferred*100/fileLength));
				Message msg = Message.obtain();
	    		msg.what = YoutubeService.SHOW_PROGRESS;
	    		Bundle data = new Bundle();
	    		// The product is computed as a long before the int cast; for example, 512 of 1000
	    		// bytes gives 51200/1000 = 51, and the next 488 bytes give 100.
	    		currentProgressPercentage = (int) (transferred*100/fileLength);
	    		// only notify the service when the percentage has advanced
	    		if(currentProgressPercentage >= (lastProgress+1)){
		    		lastProgress = currentProgressPercentage;
		    		Log.d("CountingFileEntity", " % transferred = " + lastProgress);
					data.putInt(YoutubeService.FILE_TRANSFERED, lastProgress);
					msg.setData(data);
					YoutubeService.handler.sendMessage(msg);
	    		}
				// The listener gets the cumulative byte count, not the chunk length, on every
				// write, whether or not the percentage changed.
				if (listener != null) {
					listener.transferred(transferred);
				}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			// Single-byte writes follow the same counting and posting rules as the array form.
			transferred++;
			Log.d("NetUtils", "transferred = " + transferred);
				Message msg = Message.obtain();
	    		msg.what = YoutubeService.SHOW_PROGRESS;
	    		Bundle data = new Bundle();
	    		currentProgressPercentage = (int) (transferred*100/fileLength);
	    		if(currentProgressPercentage >= (lastProgress+1)){
	    		lastProgress = currentProgressPercentage;
				data.putInt(YoutubeService.FILE_TRANSFERED, lastProgress);
				msg.setData(data);
				YoutubeService.handler.sendMessage(msg);
	    		}
				if (listener != null) {
					listener.transferred(transferred);
				}
		}
	}
}

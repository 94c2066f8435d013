/*
 * A lazily created singleton that starts a new background thread for each request and hands the
 * result to the view through post. The view's tag is the link between the request and the
 * UI-thread check.
 */
package com.garvelio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Loads the MediaStore thumbnail of a local video off the UI thread and shows it in the given
 * ImageView, unless the view has been recycled for another video in the meantime.
 */
public class ImageDownloader {

	private static ImageDownloader imageDownloader;
	private Context context;

	private ImageDownloader(Context context) {
		this.context = context;
	}

	/**
	 * The application context is kept rather than the caller's. Later calls ignore their context
	 * argument.
	 */
	public static ImageDownloader getImageDownloader(Context context) {
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader(context.getApplicationContext());
		}
		return imageDownloader;
	}

	/**
	 * @param videoId the MediaStore id of the video
	 * @param fullSize true for the mini thumbnail, false for the micro one
	 */
	public void download(final String videoId, final ImageView imageView, final boolean fullSize) {
		// Set before the thread starts. A later download on the same view overwrites the tag, so
		// this request's result is dropped at the check below.
		imageView.setTag(videoId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// Long.parseLong throws on a non-numeric id. That and any query failure are
					// logged and leave bitmap null, so nothing is posted.
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(videoId),
							fullSize ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND, null);
				} catch (Exception e) {
					Log.stacktrace(e);
				}
				final Bitmap thumbnail = bitmap;
				if (thumbnail != null) {
					imageView.post(new Runnable() {
						@Override
						public void run() {
							// Example: a view tagged 42 is reused and retagged 57 before 42's
							// thumbnail arrives. equals fails, and the 42 bitmap is discarded.
							if (videoId.equals(imageView.getTag())) {
								imageView.setImageBitmap(thumbnail);
							}
						}
					});
				}
			}
		}).start();
	}
}

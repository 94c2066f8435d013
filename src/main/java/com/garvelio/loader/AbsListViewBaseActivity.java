/*
 * Shared base for list screens that load images through Universal Image Loader. onCreate sets up
 * the process-wide ImageLoader with default configuration on first use. Subclasses assign listView
 * and then call applyScrollListener.
 */
package com.garvelio.loader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

/**
 * Base of the activities that show images in a list. The image loader is set up once per process,
 * and loading pauses while the list flings.
 */
public abstract class AbsListViewBaseActivity extends Activity {

	protected AbsListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
	}

	/**
	 * Does nothing while listView is null, so call it after the subclass sets the field. The flags
	 * pause loading during flings but not during ordinary scrolls.
	 */
	protected void applyScrollListener() {
		if (listView != null) {
			listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		}
	}
}

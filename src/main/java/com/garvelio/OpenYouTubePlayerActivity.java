package com.garvelio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garvelio.utils.Log;

/**
 * Opens the video of a ytv://&lt;id&gt; Uri in YouTube's player, or in the browser when the
 * YouTube app is missing, and closes.
 */
public class OpenYouTubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// With no data or no host there is nothing to play, so the activity only finishes.
		if (uri != null && uri.getHost() != null) {
			String videoId = uri.getHost();
			Log.d("OpenYouTubePlayerActivity", "playing video id = " + videoId);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
			}
		}
		finish();
	}
}

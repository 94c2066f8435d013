/*
 * Plays the video whose URI arrives as the launching intent's data, in a full-screen window with
 * no title bar. A touch on the video toggles a dock layout, and a one-shot timer hides the dock
 * again. onCreate wires the views and starts loading the video, and playback begins only once the
 * player reports that it is prepared. The shared task field holds the pending hide. Each show
 * replaces it, and each hide or onStop cancels it.
 */
package com.garvelio;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.garvelio.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayer extends Activity implements OnClickListener, OnTouchListener
{

	private VideoView videoView;
	private MediaController mediaController;
	/**
	 * Pending hide for the dock. It stays null until the dock is first shown. Because each show
	 * cancels the previous task before scheduling a new one, only one hide is scheduled at a time.
	 */
	private TimerTask task;
	// One timer for every hide, so each show adds no thread of its own.
	private final Timer timer = new Timer(true);
	/**
	 * Delay in milliseconds between showing the dock and hiding it, so 3000 keeps the dock up for
	 * three seconds unless a touch hides it first.
	 */
	private static final int MAX_VISIBILTY_TIME_IN_MSEC = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws,
		// so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_player);

		Uri videoUri = getIntent().getData();

		// Without a URI the activity only shows the message. The views are never wired, so touches
		// and the close button do nothing.
		if (videoUri == null)
		{
			Toast.makeText(this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
		}

		if (videoUri != null)
		{
			initVideo();
			initVideoPlayer(videoUri);
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_key));
	}

	private void initVideo()
	{
		// The false argument builds a controller without fast-forward and rewind buttons.
		mediaController = new MediaController(this, false);

		findViewById(R.id.close).setOnClickListener(this);

		videoView = (VideoView) findViewById(R.id.videoView);

		mediaController.setAnchorView(videoView);

		videoView.setOnTouchListener(this);

		videoView.setMediaController(mediaController);

		videoView.setOnCompletionListener(new OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// Nothing to do when playback ends
			}
		});

	}

	private void initVideoPlayer(Uri videoUri)
	{
		Log.d("ActivityPlayer", "videoUri = " + videoUri);
		videoView.setOnPreparedListener(new OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				// Starting here rather than right after setVideoURI waits until the source has
				// been opened and prepared.
				videoView.start();
			}
		});

		videoView.setVideoURI(videoUri);
	}

	private void startTimer()
	{
		// Cancels any earlier hide first, so an older hide cannot fire before the new three-second
		// window ends.
		stopTimer(task);
		Log.d("ActivityPlayer.java  startTimer", "");
		task = new TimerTask()
		{
			public void run()
			{
				// This runs on the timer's background thread, and setInvisible hands the view
				// change over to the UI thread.
				setInvisible();
			}
		};

		timer.schedule(task, MAX_VISIBILTY_TIME_IN_MSEC);
	}

	private void stopTimer(TimerTask task)
	{
		if (task != null)
		{
			task.cancel();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v)
	{

		switch (v.getId())
		{

		case R.id.close:
			closePlayer();
			break;

		default:
			break;
		}
	}

	private void closePlayer()
	{
		finish();
	}

	private void visibleInvisibleDockLayout()
	{
		// Only VISIBLE and INVISIBLE are toggled, so a dock set to GONE stays as it is.
		switch (findViewById(R.id.dockLayout).getVisibility())
		{
		case View.VISIBLE:
			setInvisible();
			break;
		case View.INVISIBLE:
			Log.d("ActivityPlayer.java  visibleInvisibleDockLayout", "");
			setVisible();
			break;
		default:
			break;
		}

	}

	private void setVisible()
	{
		findViewById(R.id.dockLayout).setVisibility(View.VISIBLE);
		Log.d("ActivityPlayer.java  setVisible", "");
		startTimer();
	}

	private void setInvisible()
	{
		final View dockLayout = findViewById(R.id.dockLayout);

		// The change is posted to the view's queue because this method can run on the timer
		// thread, where views must not be changed.
		dockLayout.post(new Runnable()
		{

			public void run()
			{
				dockLayout.setVisibility(View.INVISIBLE);
			}
		});

		// Cancelling here also covers a hide caused by a touch, so the scheduled hide does not run
		// a second time.
		stopTimer(task);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Cancels a pending hide so that it does not run after the activity has left the screen.
		stopTimer(task);

		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Both the press and the release call the toggle, and each call flips the dock's state.
		// Other actions, such as moves, leave the dock as it is.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			visibleInvisibleDockLayout();
		}
		else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
		{
			visibleInvisibleDockLayout();
		}
		// Whether the event counts as consumed is left to the activity's own touch handling.
		return super.onTouchEvent(motionEvent);
	}

}

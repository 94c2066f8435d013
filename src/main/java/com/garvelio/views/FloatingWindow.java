/*
 * Shows a draggable floating panel with a record button, local-video, remote-video, settings and
 * more buttons, and a SurfaceView whose surface callbacks go to a MediaRecorderHelper, so
 * recording starts and stops with that surface. Touches on the panel and every button feed one
 * GestureDetector. onTouch first stores the touched view's id, so the gesture callbacks know which
 * button was hit. A drag moves the window through params and listener.updateView, a confirmed
 * single tap runs that button's action, and a long press on record starts an unlimited recording.
 * The owner must assign params before the first touch, because onDown reads it.
 */
package com.garvelio.views;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvelio.ActivityHome;
import com.garvelio.R;
import com.garvelio.RecordingService;
import com.garvelio.utils.Log;

public class FloatingWindow implements GestureDetector.OnGestureListener, View.OnTouchListener,
		GestureDetector.OnDoubleTapListener, RecordingService.onServiceOrientationChangeListener {

	/**
	 * Used to inflate the layout, show toasts and start ActivityHome from background threads.
	 */
	private Context context = null;

	public View floatingView = null;

	View llFloatingViewContainer;

	ImageButton btnRecording;

	ImageButton btnLocalVideo;

	ImageButton btnRemoteVideo;

	ImageButton btnSettings;

	ImageButton btnMore;

	public MediaRecorderHelper mediaRecorderHelper;

	private SurfaceHolder surfaceHolder;

	private SurfaceView surfaceView;

	/**
	 * Holds the id of the last view whose touch reached onTouch. A touch on the panel background
	 * stores the panel's own id, and the tap switch then falls through to default.
	 */
	private int currentViewTouchID;

	/**
	 * Static, so every instance shares it. A navigation tap sets it to true, and
	 * MediaRecorderHelper.surfaceCreated clears it. While it is true, taps on any button are
	 * ignored, but a long press on record is not.
	 */
	public static boolean isButtonDisable = false;

	private GestureDetector gestureDetector = null;

	private int initialX;

	private int initialY;

	public WindowManager.LayoutParams params = null;

	private FloatingWindowListener listener = null;

	/**
	 * initView must run before initListener, because initListener registers touch listeners on the
	 * buttons and adds the helper as a surface callback.
	 */
	public FloatingWindow(Context ctx, FloatingWindowListener listner) {
		context = ctx;
		this.listener = listner;
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		floatingView = inflater.inflate(R.layout.floating_window, null);
		initView();
		initListener();
	}

	private void initView() {
		if (floatingView != null) {
			llFloatingViewContainer = floatingView
					.findViewById(R.id.ll_floating_window);

			btnRecording = (ImageButton) floatingView
					.findViewById(R.id.btn_recording);

			btnLocalVideo = (ImageButton) floatingView
					.findViewById(R.id.btn_local_video);

			btnRemoteVideo = (ImageButton) floatingView
					.findViewById(R.id.btn_remote_video);

			btnSettings = (ImageButton) floatingView
					.findViewById(R.id.btn_settings);

			btnMore = (ImageButton) floatingView.findViewById(R.id.btn_more);

			surfaceView = (SurfaceView) floatingView
					.findViewById(R.id.surface_view);
			surfaceHolder = surfaceView.getHolder();

			// The helper keeps the record button so it can change its image and start its frame
			// animation from its own threads.
			mediaRecorderHelper = new MediaRecorderHelper(context,
					btnRecording);
		}
	}

	private void initListener() {
		if (floatingView != null) {
			// GestureDetector sees that this listener also implements OnDoubleTapListener and
			// registers it for that too. That is why onSingleTapConfirmed is called, after the
			// double-tap timeout.
			gestureDetector = new GestureDetector(context, this);
			floatingView.setOnTouchListener(this);
			btnRecording.setOnTouchListener(this);
			btnLocalVideo.setOnTouchListener(this);
			btnRemoteVideo.setOnTouchListener(this);
			btnSettings.setOnTouchListener(this);
			btnMore.setOnTouchListener(this);
			// From here on, surface creation starts a recording if storage allows, and surface
			// destruction stops it.
			surfaceHolder.addCallback(mediaRecorderHelper);
			btnRecording.setSelected(true);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Remembers the window position at the start of the gesture, so onScroll can offset from
		// it. The down is consumed, so the window's own background gets the rest of the drag too.
		initialX = params.x;
		initialY = params.y;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d("FloatingWindow", "scrolling");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mediaRecorderHelper != null) {
			if (currentViewTouchID == R.id.btn_recording) {
				Log.d("FloatingWindow", "Long Press");
				mediaRecorderHelper.stopMediaRecorder(false);
				// Must be set before startMediaRecorder, because initMediaRecorder reads it on the
				// start thread and passes a max duration of 0, meaning no limit.
				mediaRecorderHelper.isTimeLimited = false;
				mediaRecorderHelper.startMediaRecorder();
				btnRecording.setImageResource(R.drawable.blue_rec_anim);
				mediaRecorderHelper.startRecordingAnimation();
				Toast.makeText(context,
						context.getString(R.string.custom_video_recording_started),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (listener != null) {
			// Offsets are taken from the first down event in raw screen coordinates, so they stay
			// correct while the window moves under the finger. For example, with x at 100 and a
			// down at rawX 300, a move to rawX 350 gives x = 150.
			params.x = initialX + (int) (e2.getRawX() - e1.getRawX());
			params.y = initialY + (int) (e2.getRawY() - e1.getRawY());
			listener.updateView();
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The id is stored before the event is forwarded, so every callback the detector fires,
		// including the delayed onSingleTapConfirmed, reads the view of the latest touch.
		currentViewTouchID = v.getId();
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		// Each case runs only when isButtonDisable is false.
		switch (currentViewTouchID) {
		case R.id.btn_recording:
			if (!isButtonDisable) {
				toggleRecording();
			}
			break;
		case R.id.btn_settings:
			if (!isButtonDisable) {
				if (mediaRecorderHelper.isRecording) {
					Toast.makeText(
							context,
							context.getString(R.string.recording_has_stopped),
							Toast.LENGTH_LONG).show();
					// The icon is changed here on the UI thread, because the stop itself happens
					// on the thread below.
					btnRecording.setImageResource(R.drawable.rec_d);
				}
				// Set before the thread starts, so further taps are ignored until the helper's
				// surfaceCreated clears the flag.
				isButtonDisable = true;
				Log.d("FloatingWindow", "settings btn clicked");
				// stopMediaRecorder is synchronized on the helper and can wait for a running start
				// thread, so it runs off the UI thread. ActivityHome starts only after the stop
				// returns, with the tapped button's id in WHICH_SCREEN.
				new Thread(new Runnable() {

					@Override
					public void run() {
						mediaRecorderHelper.stopMediaRecorder(false);
						Intent intent = new Intent(context, ActivityHome.class);
						intent.putExtra(ActivityHome.WHICH_SCREEN, R.id.btn_settings);
						// NEW_TASK is needed because context is not an Activity. REORDER_TO_FRONT
						// brings an existing ActivityHome forward instead of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						context.startActivity(intent);
					}
				}).start();
			}
			break;
		case R.id.btn_local_video:
			if (!isButtonDisable) {
				if (mediaRecorderHelper.isRecording) {
					Toast.makeText(
							context,
							context.getString(R.string.recording_has_stopped),
							Toast.LENGTH_LONG).show();
					btnRecording.setImageResource(R.drawable.rec_d);
				}
				isButtonDisable = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						mediaRecorderHelper.stopMediaRecorder(false);
						Intent intent = new Intent(context, ActivityHome.class);
						intent.putExtra(ActivityHome.WHICH_SCREEN, R.id.btn_local_video);
						// setFlags clears any earlier flags before NEW_TASK is added, so this ends
						// with the same two flags as the other branches.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).start();
			}
			break;
		case R.id.btn_remote_video:
			if (!isButtonDisable) {
				if (mediaRecorderHelper.isRecording) {
					Toast.makeText(
							context,
							context.getString(R.string.recording_has_stopped),
							Toast.LENGTH_LONG).show();
					btnRecording.setImageResource(R.drawable.rec_d);
				}
				isButtonDisable = true;
				Log.d("FloatingWindow", "server video btn clicked");
				new Thread(new Runnable() {
					@Override
					public void run() {
						mediaRecorderHelper.stopMediaRecorder(false);
						Intent intent = new Intent(context, ActivityHome.class);
						intent.putExtra(ActivityHome.WHICH_SCREEN, R.id.btn_remote_video);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						context.startActivity(intent);
					}
				}).start();
			}

			break;
		case R.id.btn_more:
			if (!isButtonDisable) {
				Log.d("FloatingWindow", "show more btn clicked"
						+ floatingView.getParent());
				resizeFloatingView();
			}
			break;
		default:
			break;
		}

		// Returning false leaves the event marked as not handled.
		return false;
	}

	/**
	 * Has three cases. A time-limited recording is stopped with saveVideo true and restarted. An
	 * unlimited one from a long press is stopped with false, switched back to time-limited and
	 * restarted. When nothing records, a new recording starts.
	 */
	private void toggleRecording() {
		if (mediaRecorderHelper != null && mediaRecorderHelper.isRecording) {
			btnRecording.setImageResource(R.drawable.rec_d);
			if (!mediaRecorderHelper.isTimeLimited) {
				mediaRecorderHelper.stopMediaRecorder(false);
				Log.d("FloatingWindow", "Video Recording stoped");
				Toast.makeText(
						context,
						context.getString(R.string.custom_video_recording_stoped),
						Toast.LENGTH_LONG).show();
				// Restores the time limit so the next recorder gets the maximum length from
				// Settings.
				mediaRecorderHelper.isTimeLimited = true;
				mediaRecorderHelper.startMediaRecorder();
				btnRecording.setImageResource(R.drawable.red_rec_anim);
				// startRecordingAnimation casts the button's drawable to AnimationDrawable, so the
				// animated image must be set on the line before.
				mediaRecorderHelper.startRecordingAnimation();
			} else {
				mediaRecorderHelper.stopMediaRecorder(true);
				Log.d("FloatingWindow", "Video Recording stoped");
				Toast.makeText(context,
						context.getString(R.string.last_recording_saving),
						Toast.LENGTH_LONG).show();
				mediaRecorderHelper.startMediaRecorder();
				btnRecording.setImageResource(R.drawable.red_rec_anim);
				mediaRecorderHelper.startRecordingAnimation();
			}
		} else if (mediaRecorderHelper != null) {
			Log.d("FloatingWindow", "Video Recording started");
			mediaRecorderHelper.startMediaRecorder();
			btnRecording.setImageResource(R.drawable.red_rec_anim);
			mediaRecorderHelper.startRecordingAnimation();
		}
	}

	/**
	 * Collapses or expands the panel, using btnLocalVideo's visibility as the current state.
	 * btnMore stays selected while the extra buttons show.
	 */
	private void resizeFloatingView() {
		if (btnLocalVideo.getVisibility() == View.VISIBLE) {
			btnLocalVideo.setVisibility(View.GONE);
			btnRemoteVideo.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);
			btnMore.setSelected(false);
		} else {
			btnLocalVideo.setVisibility(View.VISIBLE);
			btnRemoteVideo.setVisibility(View.VISIBLE);
			btnSettings.setVisibility(View.VISIBLE);
			btnMore.setSelected(true);
		}
	}

	@Override
	public void onServiceOrientationChange(int rotation) {
		// The rotation only takes effect when the next recorder is built in initMediaRecorder; a
		// recording already running keeps its orientation.
		mediaRecorderHelper.rotation = rotation;
		// ROTATION_0 and ROTATION_180 choose the vertical layout, and ROTATION_90 and ROTATION_270
		// the grid. Any other value changes no layout.
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			setPortraitView();
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			setLandscapeView();
			break;

		default:
			break;
		}
	}

	/**
	 * To change button layouts to support portrait mode.
	 */

	private void setPortraitView() {
		// Builds one column: record on top, then remote, local, settings and more, each below the
		// one before. New LayoutParams objects replace all earlier rules, so no RIGHT_OF rule from
		// the landscape layout remains.
		Log.d("FloatingWindow", "Setting Portrait view");
		// RecordingButton
		RelativeLayout.LayoutParams recordingButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		recordingButtonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnRecording.setLayoutParams(recordingButtonParam);
		// RemoteVideoButton
		RelativeLayout.LayoutParams remotevideoButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		remotevideoButtonParam.addRule(RelativeLayout.BELOW,
				btnRecording.getId());
		btnRemoteVideo.setLayoutParams(remotevideoButtonParam);
		// LocalVideoButton
		RelativeLayout.LayoutParams localvideoButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		localvideoButtonParam.addRule(RelativeLayout.BELOW,
				btnRemoteVideo.getId());
		btnLocalVideo.setLayoutParams(localvideoButtonParam);
		// SettingsButton
		RelativeLayout.LayoutParams settingsButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		settingsButtonParam.addRule(RelativeLayout.BELOW,
				btnLocalVideo.getId());
		btnSettings.setLayoutParams(settingsButtonParam);
		// MoreButton
		RelativeLayout.LayoutParams moreButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		moreButtonParam.addRule(RelativeLayout.BELOW, btnSettings.getId());
		btnMore.setLayoutParams(moreButtonParam);
	}

	/**
	 * To change button layouts to support Landscape mode.
	 */

	private void setLandscapeView() {
		// Builds a grid. Local and record share the top row, remote and more form the second row,
		// and settings sits under remote.
		Log.d("FloatingWindow", "Setting Landscape view");
		// LocalVideoButton
		RelativeLayout.LayoutParams localButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		localButtonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnLocalVideo.setLayoutParams(localButtonParam);

		// RecordingButton
		RelativeLayout.LayoutParams recordingButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		recordingButtonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		recordingButtonParam.addRule(RelativeLayout.RIGHT_OF,
				btnLocalVideo.getId());
		btnRecording.setLayoutParams(recordingButtonParam);
		// RemoteVideoButton
		RelativeLayout.LayoutParams remoteButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		remoteButtonParam.addRule(RelativeLayout.BELOW, btnLocalVideo.getId());
		btnRemoteVideo.setLayoutParams(remoteButtonParam);
		// SettingsButton
		RelativeLayout.LayoutParams settingsButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		settingsButtonParam.addRule(RelativeLayout.BELOW,
				btnRemoteVideo.getId());
		btnSettings.setLayoutParams(settingsButtonParam);
		// MoreButton
		RelativeLayout.LayoutParams moreButtonParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		moreButtonParam.addRule(RelativeLayout.RIGHT_OF,
				btnRemoteVideo.getId());
		// More needs both rules: RIGHT_OF puts it in remote's column gap, and BELOW places it
		// under record.
		moreButtonParam.addRule(RelativeLayout.BELOW, btnRecording.getId());
		btnMore.setLayoutParams(moreButtonParam);
	}

}

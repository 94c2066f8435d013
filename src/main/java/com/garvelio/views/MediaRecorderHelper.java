package com.garvelio.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Owns at most one MediaRecorder at a time. It is created in initMediaRecorder, then released and
 * nulled in stopMediaRecorder or when its start fails, so every start builds a new recorder and a
 * new file.
 */
public class MediaRecorderHelper implements MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

	MediaRecorder mediaRecorder = null;

	SurfaceHolder surfaceHolder = null;

	private String filePath;

	Context context = null;

	public boolean isRecording = false;

	/**
	 * True caps the next recording at the length from Settings; false records with no limit.
	 */
	public boolean isTimeLimited = true;

	ImageButton btnRecording = null;

	int rotation = 0;

	public MediaRecorderHelper(Context context, ImageButton btnRecording) {
		this.context = context;
		this.btnRecording = btnRecording;
	}

	/**
	 * Does nothing while a recorder exists. Sources are set before setProfile, as MediaRecorder
	 * requires. surfaceHolder must already be set by surfaceCreated.
	 */
	public void initMediaRecorder() {
		if (mediaRecorder == null) {
			Log.d("MediaRecorderHelper", "init media recorder");
			mediaRecorder = new MediaRecorder();

			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			CamcorderProfile camcorderProfile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_HIGH);

			if (camcorderProfile != null) {
				mediaRecorder.setProfile(camcorderProfile);
			}

			// The setting is in seconds, so for example 300 becomes 300000 ms.
			mediaRecorder.setMaxDuration(isTimeLimited ? Settings
					.getInstanceOf(context).getMaxVideoRecordingLength() * 1000
					: 0); // Set max duration for each recording. 0 for no limit.
			Log.d("MediaRecorderHelper", "rotation = " + rotation);
			if (rotation == Surface.ROTATION_0)
				mediaRecorder.setOrientationHint(90);
			else if (rotation == Surface.ROTATION_90)
			{
				/* No orientation hint for this rotation */
			}
			else if (rotation == Surface.ROTATION_180)
				mediaRecorder.setOrientationHint(270);
			else if (rotation == Surface.ROTATION_270)
				mediaRecorder.setOrientationHint(180);
			// Reaching this size is reported to onInfo as MAX_FILESIZE_REACHED.
			mediaRecorder.setMaxFileSize(Utils.getSdCardSize());
			filePath = getOutputMediaFile();
			mediaRecorder.setOutputFile(filePath);
		}
	}

	/**
	 * Returns null when the folder cannot be created. A MediaStore entry for the path is inserted
	 * before the file is written. Names have one-second resolution, so two files started in the
	 * same second share a name.
	 */
	private String getOutputMediaFile() {
		String folder_main = context.getResources().getString(R.string.app_name);
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory(), folder_main);
		/* Create the storage directory if it does not exist */
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(folder_main, "failed to create directory");
				return null;
			}
		}
		/* Create a media file name */
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		ContentValues content = new ContentValues();
		content.put(MediaStore.Video.VideoColumns.DATA,
				mediaStorageDir.getPath() + File.separator + "VID_"
						+ timeStamp + ".mp4");
		content.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder_main);
		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.Media.TITLE, "VID_" + timeStamp
				+ ".mp4");
		context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		return mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp
				+ ".mp4";
	}

	public void startMediaRecorder() {

		// Setup, prepare and start run on a new thread, holding this helper so that a stop waits
		// for them. isRecording turns true only after start succeeds; on any exception it stays
		// false, the recorder is released and the button shows that nothing records.
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (MediaRecorderHelper.this) {
					try {
						initMediaRecorder();
					} catch (RuntimeException e) {
						Log.stacktrace(e);
					}
					if (mediaRecorder != null) {
						try {
							mediaRecorder.prepare();
							mediaRecorder.start();
							isRecording = true;
							Log.d("MediaRecorderHelper", "start media recorder");
						} catch (IllegalStateException e) {
							Log.stacktrace(e);
						} catch (IOException e) {
							Log.stacktrace(e);
						}catch (Exception e) {
							Log.stacktrace(e);
							
						}
					}
					if (!isRecording) {
						if (mediaRecorder != null) {
							mediaRecorder.release();
							mediaRecorder = null;
						}
						if (btnRecording != null) {
							btnRecording.post(new Runnable() {
								@Override
								public void run() {
									btnRecording.setImageResource(R.drawable.rec_d);
								}
							});
						}
					}
				}

			}
		}).start();
	}

	public synchronized void stopMediaRecorder(final boolean saveVideo) {

		if (mediaRecorder != null) {
			Log.d("MediaRecorderHelper", "stoping media recorder");
			// stop throws when nothing was recorded, and the catch lets release still run.
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
			} catch (Exception stopException) {

			}
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
		}
		
		if(context != null)
		{
			// Runs even when no recorder was active, using the path of the last recording, taken
			// now, before the next recording sets its own. saveVideo is passed on to removeExtraFile.
			final String stoppedFilePath = filePath;
			new Thread(new Runnable() {
						
						@Override
						public void run() {
							Utils.removeExtraFile(context, saveVideo, stoppedFilePath);
						}
					}).start();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

		Log.d("MediaRecorderHelper", "what = " + what + ", extra = " + extra);
		if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
			Log.d("MediaRecorderHelper", "video recorded");
			stopMediaRecorder(false);
			// Segments chain: each time the duration limit is hit, a new file starts if
			// getSdCardSize reports more than 1024 * 1024 (1,048,576).
			if (Utils.getSdCardSize() > 1024 * 1024) {
				startMediaRecorder();
			} else
				Toast.makeText(context, R.string.space_not_available,
						Toast.LENGTH_LONG).show();
		} else if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
			Toast.makeText(context, R.string.space_not_available,
					Toast.LENGTH_LONG).show();
			Log.d("MediaRecorderHelper", "Max file size reached");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("MediaRecorderHelper", "Surface Created");
		// Stored first, because initMediaRecorder reads the surface from it.
		surfaceHolder = holder;
		if (Utils.getSdCardSize() > 1024 * 1024) {
			startMediaRecorder();
			btnRecording.setImageResource(R.drawable.red_rec_anim);
			startRecordingAnimation();
		} else
			Toast.makeText(context, R.string.space_not_available,
					Toast.LENGTH_LONG).show();
		// Re-enables the buttons that FloatingWindow disabled before opening an activity.
		FloatingWindow.isButtonDisable = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MediaRecorderHelper", "Surface Destroyed");
		stopMediaRecorder(false);
	}

	public void startRecordingAnimation() {
		if (btnRecording != null) {
			// Callers set an animation drawable first, because any other drawable fails this cast.
			AnimationDrawable drawable = (AnimationDrawable) btnRecording
					.getDrawable();
			drawable.start();
		}
	}
}

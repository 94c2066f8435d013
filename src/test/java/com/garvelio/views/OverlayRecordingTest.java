/*
 * Drives RecordingService and its FloatingWindow under Robolectric. Each test fakes the foreground
 * task list with setTasks, starts the service and waits for the floating window to attach. It then
 * feeds the window surface creation, touches, rotations, sensor events and recorder info
 * callbacks. Private fields, such as the polling thread and floatingWindow, are read by
 * reflection. Clips are files under the Garvelio folder of external storage. waitForRecording
 * creates each recorder's output file itself, because the shadow recorder writes nothing. After
 * each test the app is left alone in front so the service's polling thread ends, and the test
 * waits for it.
 */
package com.garvelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvelio.ActivityHome;
import com.garvelio.AppTestBase;
import com.garvelio.R;
import com.garvelio.RecordingService;
import com.garvelio.Settings;
import com.garvelio.host.MediaStoreStandIn;
import com.garvelio.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class OverlayRecordingTest extends AppTestBase {

	private ServiceController<RecordingService> controller;
	private RecordingService service;
	private File clips;

	@Before
	public void device() {
		installApp(GMAPS);
		// 1L << 30 bytes of free space, so recording isn't refused for lack of room. The
		// accelerometer gives the service a sensor to listen to for shakes.
		setFreeSpace(1L << 30);
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		clips = new File(Environment.getExternalStorageDirectory(), "Garvelio");
	}

	@org.junit.After
	public void mapAppGone() throws Exception {
		// Tests that stop or destroy the service themselves set service to null, so only the tests
		// that leave it running wait here.
		if (service != null) {
			setTasks("com.garvelio");
			// With only the app in the task list, the service's polling thread is expected to end;
			// the join waits for up to 7 seconds.
			Thread thread = ReflectionHelpers.getField(service, "thread");
			thread.join(7000);
		}
	}

	private FloatingWindow window() {
		return ReflectionHelpers.getField(service, "floatingWindow");
	}

	private WindowManager windowManager() {
		return (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
	}

	/** Starts the service with the map app in front and waits for the window to be added. */
	private FloatingWindow startOverMap() throws Exception {
		// The first package given counts as the one in front; the first test shows this by
		// swapping the order to remove the window.
		setTasks(GMAPS, "com.garvelio");
		controller = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
		service = controller.get();
		// The window counts as shown only once its view is attached, that is, once the service has
		// added it through the window manager.
		waitUntil("the floating window", 3, () -> window().floatingView.isAttachedToWindow());
		return window();
	}

	/** The device creates the window's surface, as it does once the window shows. */
	private MediaRecorder createSurface(FloatingWindow window) throws Exception {
		SurfaceView surfaceView = window.floatingView.findViewById(R.id.surface_view);
		// Tells each registered holder callback that the surface exists, which is what starts the
		// first recording; null means there is no earlier recorder to differ from.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surfaceView.getHolder());
		}
		return waitForRecording(window.mediaRecorderHelper, null);
	}

	private MediaRecorder waitForRecording(MediaRecorderHelper helper, MediaRecorder previous) throws Exception {
		// All three conditions are needed, so that a recorder that is being replaced, or one still
		// being set up, is not taken for the new recording.
		waitUntil("a new recording", 3, () -> helper.isRecording && helper.mediaRecorder != null && helper.mediaRecorder != previous);
		// the device writes the clip while it records
		File clip = new File(shadowOf(helper.mediaRecorder).getOutputPath());
		clip.createNewFile();
		return helper.mediaRecorder;
	}

	private static void touch(FloatingWindow window, View view, int action, float x, float y, long downTime) {
		// Every event of one gesture shares downTime while eventTime is the current uptime, so the
		// window can tell how long a press has lasted.
		window.onTouch(view, MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void tap(FloatingWindow window, View view) {
		long down = SystemClock.uptimeMillis();
		touch(window, view, MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(window, view, MotionEvent.ACTION_UP, 10, 10, down);
		// Advances the main looper past the double-tap timeout, so that any handling the window
		// delays until that timeout has run before the test checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	private File clipFile(String name, long lastModified) throws Exception {
		File file = new File(clips, name);
		// Makes the Garvelio folder and, for names such as savedvideo/..., its subfolder.
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The modification time sets the clip's age, which is what pruning orders by.
		file.setLastModified(lastModified);
		return file;
	}

	@Test
	public void windowFloatsOnlyWhileTheMapIsInFrontAndTheServiceStopsWithTheMap() throws Exception {
		FloatingWindow window = startOverMap();

		setTasks("com.garvelio", GMAPS);
		// Putting the app in front of the map takes the window away, but the service keeps
		// running.
		waitUntil("the window to be removed", 3, () -> !window.floatingView.isAttachedToWindow());
		assertFalse(shadowOf(service).isStoppedBySelf());

		setTasks("com.garvelio");
		// Once the map is no longer in the task list at all, the service stops itself.
		waitUntil("the service to stop", 7, () -> shadowOf(service).isStoppedBySelf());
		service = null;
	}

	@Test
	public void destroyingTheServiceTakesTheWindowAwayAndEndsThePolling() throws Exception {
		FloatingWindow window = startOverMap();
		Thread polling = ReflectionHelpers.getField(service, "thread");

		// Destroying the service must both remove the window and end the polling thread, which is
		// checked by joining it with a timeout.
		controller.destroy();
		idle();
		assertFalse(window.floatingView.isAttachedToWindow());
		polling.join(3000);
		assertFalse(polling.isAlive());
		service = null;
	}

	@Test
	public void rotationRelaysTheButtonsInTwoColumnsOrOne() throws Exception {
		FloatingWindow window = startOverMap();
		// In landscape, the buttons form two columns, with the recording button to the right of
		// the local video button.
		shadowOf(windowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		service.onConfigurationChanged(new Configuration());
		RelativeLayout.LayoutParams recording = (RelativeLayout.LayoutParams) window.btnRecording.getLayoutParams();
		assertEquals(R.id.btn_local_video, recording.getRules()[RelativeLayout.RIGHT_OF]);

		shadowOf(windowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		service.onConfigurationChanged(new Configuration());
		RelativeLayout.LayoutParams remote = (RelativeLayout.LayoutParams) window.btnRemoteVideo.getLayoutParams();
		assertEquals(R.id.btn_recording, remote.getRules()[RelativeLayout.BELOW]);
		// Back in portrait, the RIGHT_OF rule is cleared (0 means no rule), and the remote button
		// sits below the recording button in one column.
		assertEquals(0, ((RelativeLayout.LayoutParams) window.btnRecording.getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);
	}

	@Test
	public void surfaceStartsClipsOfTheChosenLengthOneAfterAnother() throws Exception {
		// The assertion below expects setting 2 to give a maximum duration of 300 * 1000 = 300000
		// ms.
		Settings.getInstanceOf(app()).setMaxVideoRecordingLength(2);
		FloatingWindow window = startOverMap();
		MediaRecorder first = createSurface(window);

		String path = shadowOf(first).getOutputPath();
		// The clip name is VID_, eight digits, an underscore, six digits and .mp4, directly in the
		// Garvelio folder.
		assertTrue(path, path.matches(clips.getPath() + "/VID_\\d{8}_\\d{6}\\.mp4"));
		assertEquals(300 * 1000, shadowOf(first).getMaxDuration());
		boolean registered = false;
		// The clip must already have a media store row with the video/mp4 MIME type; the loop ORs
		// over every row.
		for (Map<String, Object> row : MediaStoreStandIn.ROWS) {
			registered |= path.equals(row.get(MediaStore.Video.VideoColumns.DATA))
					&& "video/mp4".equals(row.get(MediaStore.Video.VideoColumns.MIME_TYPE));
		}
		assertTrue(registered);

		// Plays the recorder reporting that it reached its maximum duration. The helper must then
		// start the next clip with a different recorder.
		window.mediaRecorderHelper.onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		MediaRecorder second = waitForRecording(window.mediaRecorderHelper, first);
		assertNotSame(first, second);
	}

	@Test
	public void oldestUnsavedClipsBeyondTheCountArePrunedSavedOnesSpared() throws Exception {
		long now = System.currentTimeMillis();
		File saved = clipFile("savedvideo/VID_saved.mp4", now - 100000);
		for (int i = 0; i < 7; i++) {
			clipFile("VID_" + i + ".mp4", now - 60000 + i * 1000);
		}
		// Seven unsaved clips are present, and stopping a fresh helper is expected to prune down
		// to five. The two oldest, VID_0 and VID_1, go. listFiles lists only the top folder, so
		// the saved clip in its subfolder is neither counted nor deleted.
		new MediaRecorderHelper(app(), null).stopMediaRecorder(false);
		waitUntil("pruning", 3, () -> clips.listFiles((dir, name) -> name.endsWith(".mp4")).length == 5);
		assertFalse(new File(clips, "VID_0.mp4").exists());
		assertFalse(new File(clips, "VID_1.mp4").exists());
		assertTrue(new File(clips, "VID_2.mp4").exists());
		assertTrue(saved.exists());
	}

	@Test
	public void pruningStopsAtAClipItCannotDelete() throws Exception {
		long now = System.currentTimeMillis();
		// a folder with a file in it can't be deleted
		File stuck = clipFile("VID_0.mp4/part", now - 90000).getParentFile();
		stuck.setLastModified(now - 90000);
		for (int i = 1; i < 7; i++) {
			clipFile("VID_" + i + ".mp4", now - 60000 + i * 1000);
		}
		// Pruning runs on a daemon thread with a join timeout, so a loop that never ends shows up
		// as isAlive being true instead of hanging the test run.
		Thread pruning = new Thread(() -> Utils.removeExtraFile(app(), false, null));
		pruning.setDaemon(true);
		pruning.start();
		pruning.join(3000);
		assertFalse(pruning.isAlive());
		assertTrue(stuck.exists());
	}

	/** The device's recorder, when it can't prepare, for example when the camera is busy. */
	@Implements(MediaRecorder.class)
	public static class ShadowRecorderThatCannotPrepare extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			// Every prepare throws, as a recorder does when it can't prepare.
			throw new IllegalStateException("prepare failed");
		}
	}

	@Test
	@Config(shadows = ShadowRecorderThatCannotPrepare.class)
	public void aRecordingThatCannotStartShowsTheButtonStopped() throws Exception {
		FloatingWindow window = startOverMap();
		SurfaceView surfaceView = window.floatingView.findViewById(R.id.surface_view);
		// Calls the helper's surfaceCreated directly; the test expects the failed start to leave
		// no recorder, isRecording false and the stopped button image.
		window.mediaRecorderHelper.surfaceCreated(surfaceView.getHolder());
		waitUntil("the stopped button", 3, () -> shadowOf(window.btnRecording.getDrawable()).getCreatedFromResId() == R.drawable.rec_d);
		assertFalse(window.mediaRecorderHelper.isRecording);
		assertNull(window.mediaRecorderHelper.mediaRecorder);
	}

	@Test
	public void tapKeepsTheClipLongPressRecordsUnlimitedAndDragMovesTheWindow() throws Exception {
		FloatingWindow window = startOverMap();
		MediaRecorder first = createSurface(window);
		File firstClip = new File(shadowOf(first).getOutputPath());

		// A single tap keeps the running clip by moving it into savedvideo under the same name,
		// and a new recorder starts.
		tap(window, window.btnRecording);
		MediaRecorder second = waitForRecording(window.mediaRecorderHelper, first);
		waitUntil("the clip to be saved", 3, () -> new File(clips, "savedvideo/" + firstClip.getName()).exists());

		long down = SystemClock.uptimeMillis();
		touch(window, window.btnRecording, MotionEvent.ACTION_DOWN, 10, 10, down);
		// The press is held past the long-press timeout before release, which starts a recording
		// with no time limit. A maximum duration of 0 means unlimited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(window, window.btnRecording, MotionEvent.ACTION_UP, 10, 10, down);
		MediaRecorder unlimited = waitForRecording(window.mediaRecorderHelper, second);
		assertEquals(0, shadowOf(unlimited).getMaxDuration());
		assertFalse(window.mediaRecorderHelper.isTimeLimited);

		int x = window.params.x, y = window.params.y;
		down = SystemClock.uptimeMillis();
		touch(window, window.floatingView, MotionEvent.ACTION_DOWN, 10, 10, down);
		// Moving 100 right and 50 down from the press point moves the window position by the same
		// 100 and 50.
		touch(window, window.floatingView, MotionEvent.ACTION_MOVE, 110, 60, down);
		assertEquals(x + 100, window.params.x);
		assertEquals(y + 50, window.params.y);
	}

	@Test
	public void moreShowsTheButtonsAndEachStopsRecordingAndOpensItsScreen() throws Exception {
		FloatingWindow window = startOverMap();
		createSurface(window);
		// The extra buttons stay hidden until More is tapped; tapping it shows them and marks More
		// as selected.
		assertEquals(View.GONE, window.btnSettings.getVisibility());

		tap(window, window.btnMore);
		assertEquals(View.VISIBLE, window.btnSettings.getVisibility());
		assertTrue(window.btnMore.isSelected());

		// Settings stops the recording and opens ActivityHome, with WHICH_SCREEN set to the id of
		// the button that was tapped.
		tap(window, window.btnSettings);
		// A one-element array lets the waitUntil lambda keep the activity intent it took from the
		// queue.
		final Intent[] started = new Intent[1];
		waitUntil("ActivityHome", 3, () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(ActivityHome.class.getName(), started[0].getComponent().getClassName());
		assertEquals(R.id.btn_settings, started[0].getIntExtra("WHICH_SCREEN", 0));
		assertFalse(window.mediaRecorderHelper.isRecording);

		// buttons stay disabled until the window's surface is back
		createSurface(window);
		tap(window, window.btnMore);
		assertEquals(View.GONE, window.btnLocalVideo.getVisibility());
	}

	@Test
	public void shakeKeepsTheRunningClipOnlyWithTheSettingOn() throws Exception {
		FloatingWindow window = startOverMap();
		MediaRecorder first = createSurface(window);
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// A reading of 30 on one axis is used as the shake. With the setting off, the running
		// recorder must still be the same one 300 ms later.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
		Thread.sleep(300);
		assertTrue(window.mediaRecorderHelper.mediaRecorder == first);

		Settings.getInstanceOf(app()).setAutoUploadStartOnShake(true);
		Thread.sleep(1100);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
		waitForRecording(window.mediaRecorderHelper, first);
		// With the setting on, the shake ends the first clip and keeps it in savedvideo under its
		// own name while a new recording starts.
		File kept = new File(clips, "savedvideo/" + new File(shadowOf(first).getOutputPath()).getName());
		waitUntil("the shaken clip to be kept", 3, kept::exists);
	}
}

/*
 * Common JUnit base run by RobolectricTestRunner. Before each test, resetSingletons clears the
 * app's static instances and flags by reflection and registers MediaStoreStandIn under the media
 * authority. The static helpers shape the device: installed packages, GPS, running tasks and free
 * space. They also drive the main looper. Tests call idle or waitUntil after actions that post
 * work, because posted work runs only when the main looper is idled.
 */
package com.garvelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.garvelio.host.MediaStoreStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its singletons in static fields, which outlive a test in Robolectric's sandbox;
 * each test starts them afresh, as a new process would. The helpers set up the device's parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Package names used with installApp and matched against the map intents in tests.
	 */
	protected static final String GMAPS = "com.google.android.apps.maps";
	protected static final String WAZE = "com.waze";

	@Before
	public void resetSingletons() {
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
		ReflectionHelpers.setStaticField(com.garvelio.dropbox.DropBox.class, "dropBox", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.Store.class, "store", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.TokenCareTaker.class, "careTaker", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.api.ApiService.class, "service", null);
		// YoutubeService.task is an int, so it resets to 0 rather than null.
		ReflectionHelpers.setStaticField(com.garvelio.youtube.YoutubeService.class, "task", 0);
		ReflectionHelpers.setStaticField(com.garvelio.utils.SensorManagerUtils.class, "sensorManagerUtils", null);
		ReflectionHelpers.setStaticField(com.garvelio.utils.ImageDownloader.class, "imageDownloader", null);
		ReflectionHelpers.setStaticField(com.facebook.Session.class, "activeSession", null);
		// ActivityHome.key likewise starts from 0 in each test.
		ReflectionHelpers.setStaticField(ActivityHome.class, "key", 0);
		ReflectionHelpers.setStaticField(com.garvelio.views.FloatingWindow.class, "isButtonDisable", false);
		// Registered under the media authority, so MediaStore queries such as the thumbnail lookup
		// reach this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		// Runs the tasks already due on the main looper, including those posted from background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	protected static void waitUntil(String what, double seconds, Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline: 5 seconds gives now plus 5000 ms, and fractional seconds are
		// allowed.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			idle();
			// Checked after each idle, so work posted from background threads is delivered before
			// the condition is tested.
			if (condition.call()) {
				return;
			}
			// Once the deadline passes without the condition holding, the test fails with the
			// description.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// A short sleep lets background threads progress between polls.
			Thread.sleep(20);
		}
	}

	/** The message of the latest dialog, an alert. */
	protected static String alertMessage() {
		// Fails with an exception if the latest dialog has no message view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Copies the test clip, a short MP4, to the given file. */
	protected static File copyClip(File file) throws IOException {
		file.getParentFile().mkdirs();
		// Read from the test classpath. REPLACE_EXISTING lets a test copy over an earlier clip.
		try (InputStream in = AppTestBase.class.getResourceAsStream("/clips/clip.mp4")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	protected static void installApp(String packageName) {
		// A minimal PackageInfo that carries only the package name.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	protected static void setGps(boolean on) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Sets the running tasks, the front one first. */
	protected static void setTasks(String... packages) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String pkg : packages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Only the package part of topActivity varies between tasks.
			task.topActivity = new ComponentName(pkg, pkg + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** Gives the external storage the given free space in bytes. */
	protected static void setFreeSpace(long bytes) {
		// Rounded down to whole blocks of ShadowStatFs.BLOCK_SIZE. Total, free and available
		// blocks are all set to the same count.
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}
}

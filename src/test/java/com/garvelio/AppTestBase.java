package com.garvelio;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its singletons in static fields, which outlive a test in Robolectric's sandbox;
 * each test starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetSingletons() {
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
		ReflectionHelpers.setStaticField(com.garvelio.dropbox.DropBox.class, "dropBox", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.Store.class, "store", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.TokenCareTaker.class, "careTaker", null);
		ReflectionHelpers.setStaticField(com.garvelio.youtube.api.ApiService.class, "service", null);
		ReflectionHelpers.setStaticField(com.garvelio.utils.SensorManagerUtils.class, "sensorManagerUtils", null);
		ReflectionHelpers.setStaticField(com.garvelio.utils.ImageDownloader.class, "imageDownloader", null);
		ReflectionHelpers.setStaticField(com.facebook.Session.class, "activeSession", null);
		ReflectionHelpers.setStaticField(ActivityHome.class, "key", 0);
	}
}

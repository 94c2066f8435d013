/*
 * Checks that ActivitySplashScreen shows its five labelled buttons and holds one Flurry session
 * open while running, closing it again when paused and stopped.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

	@Test
	public void splashScreenShowsItsFiveButtonsInsideAnAnalyticsSession() {
		// Session counts are compared with this baseline, so sessions left open elsewhere do not
		// affect the result.
		int before = FlurryAgent.getOpenSessions();
		ActivityController<ActivitySplashScreen> controller = Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		ActivitySplashScreen splash = controller.get();

		assertEquals("Destination", ((Button) splash.findViewById(R.id.btn_destination)).getText().toString());
		assertEquals("Recording", ((Button) splash.findViewById(R.id.btn_recording)).getText().toString());
		assertEquals("Settings", ((Button) splash.findViewById(R.id.btn_settings)).getText().toString());
		assertEquals("Local videos", ((Button) splash.findViewById(R.id.btn_local_video)).getText().toString());
		assertEquals("Remote videos", ((Button) splash.findViewById(R.id.btn_remote_video)).getText().toString());
		assertEquals(before + 1, FlurryAgent.getOpenSessions());

		// After pause and stop, the count must return to the baseline.
		controller.pause().stop();
		assertEquals(before, FlurryAgent.getOpenSessions());
	}
}

/*
 * Robolectric tests of starting a drive from the splash screen, the terms screen and the home
 * screen's record button. Each test sets up installed map apps, GPS and settings through
 * AppTestBase and then clicks. In the success cases it checks the map intent and that
 * RecordingService started. In the failure cases it checks the alert's message and the fix its
 * positive button opens.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DrivingTest extends AppTestBase {

	/**
	 * Checks the latest dialog's message before returning it for a button press.
	 */
	private static AlertDialog latestAlert(String expectedMessage) {
		assertEquals(expectedMessage, alertMessage());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static Intent waitForService() throws Exception {
		// A one-element array because the lambda can only assign through an effectively final
		// variable. getNextStartedService consumes the entry it returns.
		final Intent[] started = new Intent[1];
		// The service starts after background work, so it is polled for up to 4 seconds.
		waitUntil("RecordingService to start", 4, () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
		return started[0];
	}

	@Test
	public void recordingFromTheSplashScreenNavigatesWithGoogleMapsAndStartsRecording() throws Exception {
		installApp(GMAPS);
		setGps(true);
		// Terms already accepted, so the splash screen goes straight to navigation.
		Settings.getInstanceOf(app()).setTermsAndCondition();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();

		splash.findViewById(R.id.btn_recording).performClick();

		Intent map = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals(GMAPS, map.getComponent().getPackageName());
		// Google Maps is launched by explicit component, not through a chooser.
		assertEquals("com.google.android.maps.MapsActivity", map.getComponent().getClassName());
		// Only the URL prefix is fixed here.
		assertTrue(map.getDataString().startsWith("http://maps.google.com/maps?&daddr="));
		assertEquals(RecordingService.class.getName(), waitForService().getComponent().getClassName());
	}

	@Test
	public void termsScreenLaunchesWazeThenCloses() throws Exception {
		installApp(WAZE);
		setGps(true);
		// Waze is made the default map before the terms screen opens.
		Settings.getInstanceOf(app()).setDefaultMap("wazeMap");
		Intent intent = new Intent(app(), ActivityTerms.class).putExtra("WHICH_SCREEN", R.id.btn_destination);
		ActivityTerms terms = Robolectric.buildActivity(ActivityTerms.class, intent).setup().get();
		((android.widget.CheckBox) terms.findViewById(R.id.acceptTerms)).setChecked(true);

		terms.findViewById(R.id.continues).performClick();

		assertEquals("waze://", shadowOf(terms).getNextStartedActivity().getDataString());
		assertTrue(terms.isFinishing());
		assertEquals(RecordingService.class.getName(), waitForService().getComponent().getClassName());
	}

	@Test
	public void mapAppIsCheckedBeforeGpsAndEachFailureOffersItsFix() {
		// Neither GPS nor a map app is available, so the map app check must be the one that fails
		// first.
		setGps(false);
		Settings.getInstanceOf(app()).setTermsAndCondition();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();

		splash.findViewById(R.id.btn_destination).performClick();
		latestAlert(splash.getString(R.string.gmap_download_content))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The download alert's positive button opens the Play Store page for Google Maps.
		assertEquals("market://details?id=" + GMAPS, shadowOf(splash).getNextStartedActivity().getDataString());

		// With the map app installed, the next attempt reaches the GPS check.
		installApp(GMAPS);
		splash.findViewById(R.id.btn_destination).performClick();
		latestAlert(splash.getString(R.string.please_turn_on_the_gps))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(splash).getNextStartedActivity().getAction());
		// Neither failed attempt started RecordingService.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void homeRecordingButtonOffersWazeDownloadOrStartsWaze() throws Exception {
		setGps(true);
		// Waze is the default map but is not yet installed.
		Settings.getInstanceOf(app()).setDefaultMap("wazeMap");
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_local_video)).setup().get();

		home.findViewById(R.id.btn_recording).performClick();
		// alert_msg is the Waze download prompt, and accepting it opens the Play Store.
		latestAlert(home.getString(R.string.alert_msg)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.waze", shadowOf(home).getNextStartedActivity().getDataString());
		assertNull(shadowOf(app()).getNextStartedService());

		// After Waze is installed, the same button starts it and the recording service.
		installApp(WAZE);
		home.findViewById(R.id.btn_recording).performClick();
		assertEquals("waze://", shadowOf(home).getNextStartedActivity().getDataString());
		assertEquals(RecordingService.class.getName(), waitForService().getComponent().getClassName());
	}
}

/*
 * Robolectric tests of ActivityHome's settings, the Facebook, Dropbox and share flows, and the ad
 * request. Each test opens the home screen on one section through the WHICH_SCREEN extra and
 * drives it by clicks. It then checks both the widgets and what Settings and the account
 * singletons hold. The settings test builds a second SettingView to show the stored values are
 * read back. The share test reads Request.WALL for the posted entry.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.facebook.Request;
import com.garvelio.dropbox.DropBox;
import com.garvelio.views.CustomRemoteVideoLib;
import com.garvelio.views.SettingView;
import com.garvelio.youtube.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AccountsAndSettingsTest extends ServerTestBase {

	/**
	 * Returns the controller rather than the activity, so a test can drive later lifecycle steps
	 * such as pause and resume.
	 */
	private ActivityController<ActivityHome> open(int screen) {
		return Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", screen)).setup();
	}

	@Test
	public void settingsStoreTheMapTheSpinnerIndexesAndTheFlagsAndShowThemAgain() {
		// Waze must be installed, or choosing it prompts a download instead.
		installApp(WAZE);
		ActivityHome home = open(R.id.btn_settings).get();
		home.<RadioButton>findViewById(R.id.radio_wazeMap).performClick();
		assertEquals("wazeMap", Settings.getInstanceOf(app()).getDefaultMap());

		// Spinner indexes map to stored values: length index 3 reads back as 600 and stored-count
		// index 1 as 10.
		home.<Spinner>findViewById(R.id.spin_video_len).setSelection(3);
		home.<Spinner>findViewById(R.id.spin_video_stored).setSelection(1);
		// Runs the posted selection callbacks that write the spinners' values into Settings.
		idle();
		assertEquals(600, Settings.getInstanceOf(app()).getMaxVideoRecordingLength());
		assertEquals(10, Settings.getInstanceOf(app()).getMaxNumOfVideosStoredLocally());
		// Changing the stored-clip count also raises the static isVideoStoredChanged flag.
		assertTrue(SettingView.isVideoStoredChanged);

		home.findViewById(R.id.cb_shake_upload).performClick();
		home.findViewById(R.id.cb_upload_on_navcam).performClick();
		home.findViewById(R.id.cb_upload_on_wifi).performClick();
		assertTrue(Settings.getInstanceOf(app()).isAutoRecordStartOnShake());
		assertFalse(Settings.getInstanceOf(app()).isUploadToNavCam());
		assertTrue(Settings.getInstanceOf(app()).isUploadingStartsOnWifiOnly());

		// A fresh SettingView reads the stored values back, so these checks test persistence
		// rather than the first view's own widget state.
		SettingView again = new SettingView(home);
		idle();
		assertTrue(again.<RadioButton>findViewById(R.id.radio_wazeMap).isChecked());
		assertEquals(3, again.<Spinner>findViewById(R.id.spin_video_len).getSelectedItemPosition());
		assertEquals("20 clips", again.<Spinner>findViewById(R.id.spin_video_stored).getAdapter().getItem(2).toString());
		assertTrue(again.<CheckBox>findViewById(R.id.cb_shake_upload).isChecked());
		assertFalse(again.<CheckBox>findViewById(R.id.cb_upload_on_navcam).isChecked());
		assertTrue(again.<CheckBox>findViewById(R.id.cb_upload_on_wifi).isChecked());
	}

	@Test
	public void choosingWazeWhileItIsMissingPromptsItsDownloadAndFallsBackToGoogleMaps() {
		ActivityHome home = open(R.id.btn_settings).get();
		// Waze is not installed in this test.
		home.<RadioButton>findViewById(R.id.radio_wazeMap).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.alert_msg), shadowOf(prompt).getTitle().toString());
		// While the download is offered, the radio reverts to Google Maps and the stored map stays
		// googleMap.
		assertTrue(home.<RadioButton>findViewById(R.id.radio_googleMap).isChecked());
		assertEquals("googleMap", Settings.getInstanceOf(app()).getDefaultMap());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the Play Store page for Waze.
		assertEquals("market://details?id=com.waze", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void facebookBoxLogsInAndOut() {
		ActivityHome home = open(R.id.btn_settings).get();
		CheckBox facebook = home.findViewById(R.id.btn_facebook);
		// A single click completes the login once the looper runs, with no dialog to answer.
		facebook.performClick();
		idle();
		assertTrue(facebook.isChecked());
		assertTrue(Settings.getInstanceOf(app()).isFaceBookAccount());

		facebook.performClick();
		assertFalse(facebook.isChecked());
		assertFalse(Settings.getInstanceOf(app()).isFaceBookAccount());
		// Logout closes the active Facebook session as well as clearing the stored flag.
		assertEquals(com.facebook.SessionState.CLOSED, com.facebook.Session.getActiveSession().getState());
	}

	@Test
	public void shareLogsInAsksForPublishingAndPostsTheVideoToTheWall() throws Exception {
		String userId = registerUser(DRIVER);
		// One remote video for the registered user, so the list holds one row.
		String id = server.addVideo(userId, DRIVER, "Trip", "User");
		Request.WALL.clear();
		ActivityHome home = open(R.id.btn_remote_video).get();
		// adapter is private and read by reflection. It fills after a server fetch, so its count
		// is polled.
		ArrayAdapter<Data> adapter = ReflectionHelpers.getField(home.customRemoteVideoLib, "adapter");
		waitUntil("the remote row", 5, () -> adapter.getCount() == 1);

		// getView builds the row directly, which gives the share button without laying out the
		// ListView.
		adapter.getView(0, null, (ListView) home.findViewById(CustomRemoteVideoLib.list_remote))
				.findViewById(R.id.btn_upload_share).performClick();
		waitUntil("the result", 5, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

		assertEquals(home.getString(R.string.posted_on_your_facebook_wall), alertMessage());
		// The progress dialog must be closed by the time the result alert shows.
		assertFalse(((android.app.Dialog) ReflectionHelpers.getField(home, "pDialog")).isShowing());
		assertEquals(1, Request.WALL.size());
		Bundle post = Request.WALL.get(0);
		// The post links to the watch page of the server's video id, and its message starts with
		// the video's title.
		assertEquals("http://www.youtube.com/watch?v=" + id, post.getString("link"));
		assertTrue(post.getString("message").startsWith("Trip - shared from my dash cam"));
		// Sharing had to ask for the publish_actions permission on the session.
		assertTrue(com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void dropboxBoxStartsTheLoginWhichFinishesOnResumeAndLogsOut() {
		ActivityController<ActivityHome> controller = open(R.id.btn_settings);
		ActivityHome home = controller.get();
		CheckBox dropbox = home.findViewById(R.id.btn_dbx);
		dropbox.performClick();
		// The first click only starts the Dropbox login, so the box stays unticked until the
		// activity resumes.
		assertFalse(dropbox.isChecked());

		// Pausing and resuming mimics returning from the Dropbox login. The resume finishes it and
		// ticks the box.
		controller.pause().resume();
		assertTrue(dropbox.isChecked());
		assertTrue(Settings.getInstanceOf(app()).isDropBoxAccount());
		assertTrue(DropBox.getInstanceOf(app()).isLogedIn());

		dropbox.performClick();
		assertFalse(dropbox.isChecked());
		assertFalse(Settings.getInstanceOf(app()).isDropBoxAccount());
		assertFalse(DropBox.getInstanceOf(app()).isLogedIn());
		// Logout also removes the stored access key from the dbx_prefs preferences.
		assertNull(app().getSharedPreferences("dbx_prefs", Context.MODE_PRIVATE).getString("dbx_access_key", null));
	}

	@Test
	public void homeRequestsAnInterstitialAndHearsNoFill() {
		// Opening the local video screen requests an interstitial, and idle delivers the
		// failed-load callback.
		open(R.id.btn_local_video);
		idle();
		boolean heard = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivityHome")) {
			// Any one matching log line under the ActivityHome tag is enough to pass.
			heard |= "onAdFailedToLoad (No fill)".equals(item.msg);
		}
		assertTrue(heard);
	}
}

/*
 * Tests the upload path of the app under Robolectric. Before each test a saved clip is copied in,
 * and then Utils.uploadVideo is called. The service starts that it requests are collected and
 * replayed into one YoutubeService, and the notifications it posts are read back as "title: text"
 * strings. Before each upload the tests set up the inherited server with registered users, YouTube
 * logins, expired tokens or a removed channel. Dropbox uploads are pointed at a fresh temp folder
 * through the dropbox.appfolder system property, which is cleared after each test.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.garvelio.dropbox.DropBox;
import com.garvelio.utils.Utils;
import com.garvelio.youtube.YoutubeService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class UploadTest extends ServerTestBase {

	private File clip;
	private File dropboxFolder;

	@Before
	public void savedClip() throws Exception {
		// The tests expect this clip in the saved-video folder to be deleted after a successful
		// upload and kept after a failed one.
		clip = copyClip(new File(Environment.getExternalStorageDirectory(), "Garvelio/savedvideo/VID_a.mp4"));
		dropboxFolder = Files.createTempDirectory("dropbox").toFile();
		// The Dropbox tests read the result back from dropboxFolder, so the upload has to be
		// directed there through this property before uploadVideo runs.
		System.setProperty("dropbox.appfolder", dropboxFolder.getPath());
	}

	@After
	public void clearDropboxFolder() {
		// Cleared so that the next test doesn't start with this test's folder already set.
		System.clearProperty("dropbox.appfolder");
	}

	/** Hands the app's upload to the system, which delivers each start to one YoutubeService. */
	private List<String> upload(String title, boolean youTube, boolean shared, boolean dropbox) throws Exception {
		ArrayList<String> tags = new ArrayList<String>(List.of("Funny"));
		Utils.uploadVideo(app(), clip.getPath(), tags, title, youTube, shared, dropbox);
		// There is one service start per chosen target. For example, YouTube plus shared but not
		// Dropbox gives 1 + 1 + 0 = 2.
		int expected = (youTube ? 1 : 0) + (shared ? 1 : 0) + (dropbox ? 1 : 0);
		List<Intent> intents = new ArrayList<Intent>();
		waitUntil("the upload requests", 5, () -> {
			// Drains every start queued so far, on each poll, and stops polling only when the
			// count reaches the expected number.
			for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
				intents.add(i);
			}
			return intents.size() == expected;
		});
		// All starts go to a single created service, with start ids 1 to n in the order they were
		// collected.
		ServiceController<YoutubeService> controller = Robolectric.buildService(YoutubeService.class).create();
		for (int i = 0; i < intents.size(); i++) {
			controller.withIntent(intents.get(i)).startCommand(0, i + 1);
		}
		// Done means getTask() is back to 0 and the service has stopped itself. idle() then lets
		// the main looper run what the uploads posted, such as notifications and toasts.
		waitUntil("the uploads to finish", 20, () -> YoutubeService.getTask() == 0
				&& shadowOf(controller.get()).isStoppedBySelf());
		idle();
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Flattened into the same form as the expected strings. For example, the title
			// "YouTube" and the text "Trip, successfully uploaded" become "YouTube: Trip,
			// successfully uploaded".
			texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	@Test
	public void uploadGoesToTheUsersChannelAndTheSharedOneThenTheSavedClipIsDeleted() throws Exception {
		String userId = registerUser(DRIVER);
		loginYouTube(DRIVER);

		// The quotes in the title check that it reaches both notifications and the server listing
		// unaltered.
		List<String> notifications = upload("Trip \"A\"", true, true, false);

		assertTrue(notifications.toString(), notifications.containsAll(List.of(
				"YouTube: Trip \"A\", successfully uploaded", "Garvelio: Trip \"A\", successfully uploaded")));
		List<JSONObject> listed = server.listedVideos(userId);
		assertEquals(2, listed.size());
		for (JSONObject video : listed) {
			// One listing is for the user's own channel and one is for the shared channel;
			// belong_to "Navcam" marks the shared one, which must belong to SHARED_ACCOUNT.
			String owner = "Navcam".equals(video.getString("belong_to")) ? StandInServer.SHARED_ACCOUNT : DRIVER;
			assertEquals(owner, server.ownerOf(video.getString("id")));
			assertEquals("Trip \"A\"", video.getJSONObject("snippet").getString("title"));
			// The app puts its own tag ahead of the caller's single "Funny".
			assertEquals("[\"Garvelio\",\"Funny\"]", video.getJSONObject("snippet").getJSONArray("tags").toString());
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("successfully uploaded"));
		assertFalse(clip.exists());
	}

	@Test
	public void anExpiredAccessTokenIsRefreshedAndTheUploadRetried() throws Exception {
		String userId = registerUser(DRIVER);
		loginYouTube(DRIVER);
		// Only access tokens are cleared, so the first upload call gets 401 and the app must use
		// its refresh token to get a new one before retrying.
		server.expireAccessTokens();

		List<String> notifications = upload("Trip", true, false, false);

		assertTrue(notifications.toString(), notifications.contains("YouTube: Trip, successfully uploaded"));
		assertEquals(1, server.listedVideos(userId).size());
	}

	@Test
	public void uploadToAChannelThatIsGoneReportsIt() throws Exception {
		registerUser(DRIVER);
		loginYouTube(DRIVER);
		// The account loses its channel after login, so the upload itself is refused. The clip
		// must stay on disk because nothing was uploaded.
		server.removeChannel(DRIVER);

		List<String> notifications = upload("Trip", true, false, false);

		assertTrue(notifications.toString(), notifications.contains("YouTube: Trip, no YouTube channel available"));
		assertTrue(clip.exists());
	}

	@Test
	public void dropboxUploadLandsInTheAppFolderUnderItsTitle() throws Exception {
		// Storing keys is what counts as linked here; the last test stores none, and its upload
		// fails.
		DropBox.getInstanceOf(app()).storeKeys("key", "secret");

		List<String> notifications = upload("Trip", false, false, true);

		assertTrue(notifications.toString(), notifications.contains("Dropbox: Trip, uploaded"));
		assertEquals(2014, new File(dropboxFolder, "Trip").length());
		assertFalse(clip.exists());
	}

	@Test
	public void dropboxUploadWhileUnlinkedFails() throws Exception {
		List<String> notifications = upload("Trip", false, false, true);

		assertTrue(notifications.toString(), notifications.contains("Dropbox: Trip, error while uploading"));
		assertFalse(new File(dropboxFolder, "Trip").exists());
		assertTrue(clip.exists());
	}
}

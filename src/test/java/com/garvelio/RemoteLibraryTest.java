/*
 * Robolectric tests of the remote video screen of ActivityHome against the StandInServer set up by
 * ServerTestBase. They cover paging and pull-to-refresh, the empty state when the server is
 * unreachable, handing playback to the YouTube player, and deletion through YouTube and then the
 * app's server. Each test registers the device account, adds videos on the server and opens the
 * screen with WHICH_SCREEN set to the remote button. It then polls the private ArrayAdapter of
 * customRemoteVideoLib, whose data arrives asynchronously. Pulls are simulated by setting the
 * pull-to-refresh view's mode and calling its refresh listener directly.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelio.views.CustomRemoteVideoLib;
import com.garvelio.youtube.OnCompleteListener;
import com.garvelio.youtube.YTException;
import com.garvelio.youtube.YoutubeMethods;
import com.garvelio.youtube.model.Data;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

public class RemoteLibraryTest extends ServerTestBase {

	private ActivityHome openRemote() {
		return Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_remote_video)).setup().get();
	}

	private static ArrayAdapter<Data> adapter(ActivityHome home) {
		// Reads the library's private adapter field by reflection, so tests see the exact Data
		// items behind the rows.
		return ReflectionHelpers.getField(home.customRemoteVideoLib, "adapter");
	}

	/**
	 * Polls up to five seconds for exactly count items, then returns their titles in adapter
	 * order.
	 */
	private static List<String> waitForTitles(ActivityHome home, int count) throws Exception {
		waitUntil(count + " remote rows", 5, () -> adapter(home).getCount() == count);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			titles.add(adapter(home).getItem(i).getTitle());
		}
		return titles;
	}

	private static View row(ActivityHome home, int position) {
		// Builds a new row with no convertView, parented to the list that
		// CustomRemoteVideoLib.list_remote identifies.
		return adapter(home).getView(position, null, (ListView) home.findViewById(CustomRemoteVideoLib.list_remote));
	}

	/** The user pulls the list from its start or its end and lets go. */
	private static void pull(ActivityHome home, PullToRefreshBase.Mode mode) {
		// The mode is set first so the refresh listener sees which end the user pulled from.
		PullToRefreshBase<?> ptr = ReflectionHelpers.getField(home.customRemoteVideoLib, "ptrView");
		// The field is declared on PullToRefreshBase, so the class is named explicitly for the
		// reflective write.
		ReflectionHelpers.setField(PullToRefreshBase.class, ptr, "mCurrentMode", mode);
		PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		listener.onRefresh((PullToRefreshBase<ListView>) ptr);
	}

	private static String waitForAlert(String message) throws Exception {
		// Polls until the latest dialog is a showing AlertDialog whose message equals the given
		// text exactly.
		waitUntil("the alert", 5, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(alertMessage()));
		return message;
	}

	@Test
	public void listShowsTheUsersUploadsPageByPageAndPullDownAddsNewOnes() throws Exception {
		String userId = registerUser(DRIVER);
		for (int i = 1; i <= 7; i++) {
			server.addVideo(userId, i % 2 == 0 ? StandInServer.SHARED_ACCOUNT : DRIVER, "Trip " + i, i % 2 == 0 ? "Navcam" : "User");
		}
		ActivityHome home = openRemote();
		assertEquals(List.of("Trip 7", "Trip 6", "Trip 5", "Trip 4", "Trip 3"), waitForTitles(home, 5));
		View first = row(home, 0);
		// Trip 7 belongs to the driver and shows YouTube; Trip 6 belongs to the shared account and
		// shows Navcam.
		assertEquals("YouTube", first.<TextView>findViewById(R.id.txtBelongsTo).getText().toString());
		assertEquals("Navcam", row(home, 1).<TextView>findViewById(R.id.txtBelongsTo).getText().toString());
		// The upload time appears as ISO-8601 UTC text, for example with a date, a T and a
		// trailing Z.
		assertTrue(first.<TextView>findViewById(R.id.txtVideoTime).getText().toString().matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
		ImageView thumbnail = first.findViewById(R.id.thumbnailBack);
		waitUntil("the thumbnail", 5, () -> {
			Drawable d = thumbnail.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 32;
		});

		// After this pull, Trip 1, the oldest, must sit last, at index 6 of 7.
		pull(home, PullToRefreshBase.Mode.PULL_FROM_END);
		assertEquals("Trip 1", waitForTitles(home, 7).get(6));

		server.addVideo(userId, DRIVER, "Trip 8", "User");
		server.addVideo(userId, DRIVER, "Trip 9", "User");
		// Trip 8 and Trip 9 are added after the first load, so only a pull from the start brings
		// them in, giving 9 rows.
		pull(home, PullToRefreshBase.Mode.PULL_FROM_START);
		assertEquals(List.of("Trip 9", "Trip 8", "Trip 7"), waitForTitles(home, 9).subList(0, 3));
	}

	@Test
	public void unreachableServerShowsTheEmptyTextAndRefreshButton() throws Exception {
		registerUser(DRIVER);
		// The server is closed before the screen opens, so every load fails; up to ten seconds are
		// allowed for the failure.
		server.close();
		ActivityHome home = openRemote();
		TextView empty = home.customRemoteVideoLib.findViewById(R.id.empty_text);
		waitUntil("the empty text", 10, () -> home.getString(R.string.no_remote_video).contentEquals(empty.getText()));
		assertEquals(View.VISIBLE, home.customRemoteVideoLib.findViewById(R.id.btn_refresh).getVisibility());
	}

	@Test
	public void playOpensTheYouTubePlayerForTheRowsVideo() throws Exception {
		String userId = registerUser(DRIVER);
		String id = server.addVideo(userId, DRIVER, "Trip", "User");
		ActivityHome home = openRemote();
		waitForTitles(home, 1);
		row(home, 0).findViewById(R.id.btn_play_video).performClick();
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("ytv://" + id, play.getDataString());

		OpenYouTubePlayerActivity player = Robolectric.buildActivity(OpenYouTubePlayerActivity.class, play).create().get();
		assertEquals("vnd.youtube:" + id, shadowOf(player).getNextStartedActivity().getDataString());
		assertTrue(player.isFinishing());
	}

	/**
	 * Clicks delete on a fresh row, checks the confirmation text, confirms and idles the main
	 * looper so work posted by the confirmation runs.
	 */
	private void deleteRow(ActivityHome home, int position) {
		row(home, position).findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.are_you_sure_you_want_to_delete_this_video), alertMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void deleteRemovesTheVideoWithTheOwnersTokenThenFromTheAppServer() throws Exception {
		String userId = registerUser(DRIVER);
		loginYouTube(DRIVER);
		String own = server.addVideo(userId, DRIVER, "Own", "User");
		String shared = server.addVideo(userId, StandInServer.SHARED_ACCOUNT, "Shared", "Navcam");
		ActivityHome home = openRemote();
		// Shared is newer, so it is row 0 and is deleted first.
		assertEquals(List.of("Shared", "Own"), waitForTitles(home, 2));

		deleteRow(home, 0);
		waitForAlert(home.getString(R.string.video_deleted_successfully));
		assertEquals(List.of("Own"), waitForTitles(home, 1));
		assertFalse(server.hasVideo(shared));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deleteRow(home, 0);
		waitForAlert(home.getString(R.string.video_deleted_successfully));
		waitForTitles(home, 0);
		assertFalse(server.hasVideo(own));
		assertTrue(server.listedVideos(userId).isEmpty());
	}

	@Test
	public void deleteRefusedByYouTubeOrWithoutARefreshableTokenShowsTheErrorAndKeepsTheRow() throws Exception {
		String userId = registerUser(DRIVER);
		String notOurs = server.addVideo(userId, "someone.else@example.com", "Not ours", "User");
		ActivityHome home = openRemote();
		waitForTitles(home, 1);

		// not signed in to YouTube: no refresh token to get the user's token with
		deleteRow(home, 0);
		String error = home.getString(R.string.there_is_some_problem_while_deleting_video_please_try_after_some_time);
		waitForAlert(error);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		loginYouTube(DRIVER);
		deleteRow(home, 0);
		Thread.sleep(300);
		waitForAlert(error);
		assertEquals(1, adapter(home).getCount());
		// The other account's video must still exist on the server.
		assertTrue(server.hasVideo(notOurs));

		// the network fails while the token is refreshed
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Closing the server makes the token refresh fail over the network.
		server.close();
		deleteRow(home, 0);
		Thread.sleep(300);
		waitForAlert(error);
		assertEquals(1, adapter(home).getCount());
	}

	@Test
	public void youTubeDeleteTakesEveryIdOfItsList() throws Exception {
		String userId = registerUser(DRIVER);
		loginYouTube(DRIVER);
		String first = server.addVideo(userId, DRIVER, "First", "User");
		String second = server.addVideo(userId, DRIVER, "Second", "User");
		List<String> results = new ArrayList<String>();
		OnCompleteListener listener = new OnCompleteListener() {
			@Override
			public void onSuccess(int key, Object values) {
				results.add("deleted");
			}

			@Override
			public void onError(int key, YTException error) {
				results.add("error");
			}
		};

		new YoutubeMethods(app(), false, (Handler) null).deleteRemoteVideo(List.of(first, second), listener);
		assertEquals(List.of("deleted"), results);
		assertFalse(server.hasVideo(first));
		assertFalse(server.hasVideo(second));

		new YoutubeMethods(app(), false, (Handler) null).deleteRemoteVideo(List.of(), listener);
		assertEquals(List.of("deleted", "deleted"), results);
	}
}

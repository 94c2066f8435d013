/*
 * Robolectric tests of the local video library screen of ActivityHome, and of the player, duration
 * formatting, rotation and the upload form reached from a library row. Each test copies clips into
 * the Garvelio folder under external storage, or into its savedvideo subfolder, with chosen
 * modification times. It then opens ActivityHome on the local-video screen and polls the
 * CustomLocalVideoLib adapter until it holds the expected number of rows, because rows arrive
 * after setup returns. Most row checks use views built fresh by the adapter's getView. Checks that
 * need layout or an asynchronously set thumbnail read the list's attached children instead.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.garvelio.utils.Utils;
import com.garvelio.views.CustomLocalVideoLib;
import com.garvelio.views.SettingView;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LocalLibraryTest extends AppTestBase {

	/**
	 * Root recording folder; recorded clips are copied straight into it.
	 */
	private File clips;
	/**
	 * Subfolder of clips that holds saved clips; rows from here show the folder name and a delete
	 * button.
	 */
	private File saved;

	@Before
	public void folders() {
		// Runs before every test, so both folders exist and a connected mobile network is reported
		// before any activity starts.
		clips = new File(Environment.getExternalStorageDirectory(), "Garvelio");
		saved = new File(clips, "savedvideo");
		// mkdirs also creates the clips parent, so no separate call is needed for it.
		saved.mkdirs();
		// Mobile is the default, so an upload that requires Wi-Fi is refused until a test calls
		// setNetwork with TYPE_WIFI.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// The host's native graphics set up their class references on first use, which is not safe
		// when the thumbnail threads of several rows make that first use at once; the main thread
		// makes it first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/**
	 * Makes the connectivity shadow report a connected, available network of the given
	 * ConnectivityManager type; a later call replaces the earlier one.
	 */
	private static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	/**
	 * Creates the clip file through copyClip and stamps its modification time, which decides each
	 * clip's place in the newest-first list.
	 */
	private File clip(File folder, String name, long lastModified) throws Exception {
		File file = copyClip(new File(folder, name));
		file.setLastModified(lastModified);
		return file;
	}

	/**
	 * WHICH_SCREEN carries the local-video button id, which makes ActivityHome show the library;
	 * setup runs the activity through its lifecycle until it is visible.
	 */
	private ActivityHome openLocal() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_local_video)).setup().get();
		return home;
	}

	/** The library with one recorded clip, VID_a.mp4, listed. */
	private ActivityHome openWithOneClip() throws Exception {
		// The current time makes this clip the newest one.
		clip(clips, "VID_a.mp4", System.currentTimeMillis());
		ActivityHome home = openLocal();
		titles(home, 1);
		return home;
	}

	/**
	 * Reads the private customLocalVideoLib field by reflection, so the result is whichever
	 * library instance the activity holds at the moment of the call.
	 */
	private static CustomLocalVideoLib lib(ActivityHome home) {
		return ReflectionHelpers.getField(home, "customLocalVideoLib");
	}

	/**
	 * Polls for up to five seconds until exactly count rows exist, sleeps 100 ms, and then idles
	 * the main looper so work posted after the count settled has run. It then reads each row's
	 * title from a freshly built row. The list comes back in adapter order, so index 0 is the top
	 * row.
	 */
	private static List<String> titles(ActivityHome home, int count) throws Exception {
		CustomLocalVideoLib lib = lib(home);
		waitUntil(count + " rows", 5, () -> lib.getAdapter().getCount() == count);
		Thread.sleep(100);
		idle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lib.getAdapter().getCount(); i++) {
			titles.add(row(home, i).<TextView>findViewById(R.id.txtVideoTitle).getText().toString());
		}
		return titles;
	}

	private static View row(ActivityHome home, int position) {
		CustomLocalVideoLib lib = lib(home);
		// No convertView is passed, so every call inflates a new row that reflects the adapter's
		// current data; lib.view is the list it is parented to.
		return lib.getAdapter().getView(position, null, lib.view);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void libraryListsRecordedAndSavedClipsNewestFirstWithTheirDetails() throws Exception {
		long now = System.currentTimeMillis();
		clip(clips, "VID_old.mp4", now - 30000);
		clip(saved, "VID_saved.mp4", now - 20000);
		clip(clips, "VID_new.mp4", now - 10000);
		ActivityHome home = openLocal();

		assertEquals(List.of("VID_new.mp4", "VID_saved.mp4", "VID_old.mp4"), titles(home, 3));
		// Position 1 holds the saved clip, so it shows the folder name savedvideo and the only
		// visible delete button.
		View savedRow = row(home, 1);
		assertEquals("savedvideo", savedRow.<TextView>findViewById(R.id.txtBelongsTo).getText().toString());
		assertEquals(View.VISIBLE, savedRow.findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.GONE, row(home, 0).findViewById(R.id.btn_delete).getVisibility());
		// The copied clip lasts 65 seconds, shown in HH:mm:ss form.
		assertEquals("00:01:05", savedRow.<TextView>findViewById(R.id.txtVideoDuration).getText().toString());
		assertFalse(savedRow.<TextView>findViewById(R.id.txtVideoTime).getText().toString().isEmpty());
		// the stub is 96x64; the media provider's thumbnail is square
		ImageView thumbnail = lib(home).view.getChildAt(1).findViewById(R.id.thumbnailBack);
		waitUntil("the thumbnail", 3, () -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth()
				== ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp-port")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyRowButtonStandsWholeOnANarrowScreen() throws Exception {
		long now = System.currentTimeMillis();
		clip(clips, "VID_20261215_101010.mp4", now);
		clip(saved, "VID_20261215_090909.mp4", now - 10000);
		ActivityHome home = openLocal();
		titles(home, 2);
		for (int i = 0; i < 2; i++) {
			// Attached children are used because getLineCount and getRight need a laid-out view,
			// and rows built by getView have no layout.
			View row = lib(home).view.getChildAt(i);
			for (int id : new int[] { R.id.btn_play_video, R.id.btn_rotate, R.id.btn_save, R.id.btn_delete }) {
				TextView button = row.findViewById(id);
				// Hidden buttons, such as delete on the recorded row, are skipped.
				if (button.getVisibility() == View.VISIBLE) {
					assertEquals(1, button.getLineCount());
					assertTrue(button.getRight() <= ((View) button.getParent()).getWidth());
				}
			}
		}
	}

	@Test
	public void emptyLibraryShowsItsText() throws Exception {
		// With no clips at all, the library's empty_text view must come to read No local video
		// within three seconds.
		ActivityHome home = openLocal();
		TextView empty = lib(home).findViewById(R.id.empty_text);
		waitUntil("the empty text", 3, () -> "No local video".contentEquals(empty.getText()));
	}

	@Test
	public void listShowsTheKeptCountOfRecordedClipsBesideEverySavedOne() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 2; i++) {
			// now - 100000 + i makes both saved clips older than every recorded clip, so if
			// pruning counted saved clips it would remove these first.
			clip(saved, "VID_s" + i + ".mp4", now - 100000 + i);
		}
		for (int i = 0; i < 7; i++) {
			clip(clips, "VID_r" + i + ".mp4", now - 50000 + i);
		}
		ActivityHome home = openLocal();
		// clips kept: 5; the two oldest recorded ones are pruned before the list loads
		List<String> titles = titles(home, 7);
		// VID_r6 is the newest recorded clip, so it heads the list: 2 saved + 5 kept recorded = 7
		// rows.
		assertEquals("VID_r6.mp4", titles.get(0));
		assertTrue(titles.containsAll(List.of("VID_s0.mp4", "VID_s1.mp4", "VID_r2.mp4")));
		// VID_r1 is gone, and so is VID_r0, the oldest.
		assertFalse(titles.contains("VID_r1.mp4"));
	}

	@Test
	public void playOpensThePlayerOnTheClipsContentUri() throws Exception {
		// The single clip is the first media-store row, so the player must receive the external
		// video content URI ending in /1.
		ActivityHome home = openWithOneClip();
		row(home, 0).findViewById(R.id.btn_play_video).performClick();
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", play.getDataString());
	}

	@Test
	public void playerTouchTogglesTheDockWhichHidesAfterThreeSecondsAndCloseEnds() throws Exception {
		// The player is started directly with this content URI as its intent data, without going
		// through the library.
		android.net.Uri uri = android.net.Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
		ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class,
				new Intent(app(), ActivityPlayer.class).setData(uri)).setup().get();
		android.widget.VideoView video = player.findViewById(R.id.videoView);
		assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
		View dock = player.findViewById(R.id.dockLayout);

		long down = SystemClock.uptimeMillis();
		// A touch shows the dock.
		shadowOf(video).getOnTouchListener().onTouch(video, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, dock.getVisibility());
		// Sleeps just past the three-second hide delay, then idles so the delayed hide has run and
		// the dock is INVISIBLE rather than GONE.
		Thread.sleep(3300);
		idle();
		assertEquals(View.INVISIBLE, dock.getVisibility());

		// Touches again to show the dock once more before close is pressed.
		shadowOf(video).getOnTouchListener().onTouch(video, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		player.findViewById(R.id.close).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playerWithoutUriShowsItsToast() {
		// Without a data URI the player shows its Video not found toast.
		Robolectric.buildActivity(ActivityPlayer.class, new Intent(app(), ActivityPlayer.class)).setup();
		assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveMovesTheClipIntoTheSavedFolderAndDeleteRemovesIt() throws Exception {
		File recorded = new File(clips, "VID_a.mp4");
		ActivityHome home = openWithOneClip();

		row(home, 0).findViewById(R.id.btn_save).performClick();
		File moved = new File(saved, "VID_a.mp4");
		// Polls until the file has moved, the list still has exactly one row, and that row shows
		// delete, which only saved rows do.
		waitUntil("the saved row", 3, () -> moved.exists() && lib(home).getAdapter().getCount() == 1
				&& row(home, 0).findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
		assertFalse(recorded.exists());

		row(home, 0).findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Delete asks for confirmation first; nothing is removed until the positive button is
		// clicked.
		assertEquals(home.getString(R.string.are_you_sure_you_want_to_delete_this_video), alertMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the row to go", 3, () -> lib(home).getAdapter().getCount() == 0);
		assertFalse(moved.exists());
	}

	@Test
	public void theListOnScreenWhenDrivingStartsStillRemovesADeletedRow() throws Exception {
		clip(saved, "VID_a.mp4", System.currentTimeMillis());
		installApp(GMAPS);
		setGps(true);
		ActivityHome home = openLocal();
		titles(home, 1);
		// Kept in a local so later steps use this instance even if the activity's field changes
		// after recording starts.
		CustomLocalVideoLib shown = lib(home);

		home.findViewById(R.id.btn_recording).performClick();
		shown.getAdapter().getView(0, null, shown.view).findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the row to go", 3, () -> shown.getAdapter().getCount() == 0);
	}

	@Test
	public void homeOpensTheScreenLastChosenWhateverTheHandleOrANewIntentDid() throws Exception {
		ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_settings)).setup();
		ActivityHome home = controller.get();
		home.findViewById(R.id.btn_recording).performClick();
		// A new intent with the local-video id must replace what the recording click left on
		// screen.
		controller.newIntent(new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_local_video));
		ViewGroup screen = home.findViewById(R.id.layout_for_video_list);
		assertTrue(screen.getChildAt(0) instanceof CustomLocalVideoLib);

		home.findViewById(R.id.btn_settings).performClick();
		assertTrue(screen.getChildAt(0) instanceof SettingView);

		home.findViewById(R.id.handle).performClick();
		// No extra is given, so the screen must come from the stored last choice.
		ActivityHome again = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertTrue(again.<ViewGroup>findViewById(R.id.layout_for_video_list).getChildAt(0) instanceof SettingView);
	}

	@Test
	public void durationFormatTakesTheOffsetOfItsOwnDate() {
		TimeZone before = TimeZone.getDefault();
		// a zone in summer time now that had none at the start of 1970
		TimeZone zone = TimeZone.getTimeZone("Australia/Sydney");
		// Sydney and Berlin keep summer time in opposite halves of the year, so one of the two is
		// in it now.
		if (!zone.inDaylightTime(new Date())) {
			zone = TimeZone.getTimeZone("Europe/Berlin");
		}
		TimeZone.setDefault(zone);
		try {
			assertEquals("00:01:30", Utils.getDateInGivenFormat(90000, "HH:mm:ss", Locale.ROOT));
		} finally {
			// Restores the default zone even when the assertion fails, so later tests keep theirs.
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void rotateTurnsTheTracksBackAQuarterTurn() throws Exception {
		File recorded = new File(clips, "VID_a.mp4");
		ActivityHome home = openWithOneClip();

		row(home, 0).findViewById(R.id.btn_rotate).performClick();
		// Polls up to six seconds; startsWith allows text after the success message.
		waitUntil("the toast", 6, () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(home.getString(R.string.video_rotated_successfully)));
		Dialog progress = ReflectionHelpers.getField(home, "pDialog");
		assertFalse(progress.isShowing());
		// try-with-resources closes the IsoFile, so the file is released before the test ends.
		try (IsoFile iso = new IsoFile(recorded.getPath())) {
			TrackBox track = iso.getMovieBox().getBoxes(TrackBox.class).get(0);
			assertEquals(Matrix.ROTATE_270, track.getTrackHeaderBox().getMatrix());
		}
	}

	/**
	 * Waits for the one row, clicks its upload/share button and returns the latest dialog. That is
	 * the upload form only if the click passed its network check.
	 */
	private Dialog openUploadDialog(ActivityHome home) throws Exception {
		titles(home, 1);
		row(home, 0).findViewById(R.id.btn_upload_share).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void uploadFormChecksCategoryThenAccountThenTitleThenHandsTheClipOn() throws Exception {
		Settings.getInstanceOf(app()).setUploadToNavCam(false);
		clip(clips, "VID_a.mp4", System.currentTimeMillis());
		ActivityHome home = openLocal();
		Dialog form = openUploadDialog(home);
		TextView error = form.findViewById(R.id.tv_error);
		View ok = form.findViewById(R.id.btn_continues);
		// Only the NavCam account box is offered here; the YouTube and Dropbox boxes are hidden.
		assertEquals(View.GONE, form.findViewById(R.id.cb_utube).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.cb_dbx).getVisibility());

		ok.performClick();
		assertEquals(home.getString(R.string.please_select_a_category_to_upload), error.getText().toString());
		form.<CheckBox>findViewById(R.id.cb_weird).setChecked(true);
		ok.performClick();
		assertEquals(home.getString(R.string.please_select_an_account_to_upload), error.getText().toString());
		form.<CheckBox>findViewById(R.id.cb_navcam).setChecked(true);
		// A title of spaces only counts as missing, and this error appears as a toast, not in
		// tv_error.
		form.<EditText>findViewById(R.id.tv_video_title).setText("  ");
		ok.performClick();
		assertEquals(home.getString(R.string.please_provide_a_video_title_before_uploading), ShadowToast.getTextOfLatestToast());

		form.<EditText>findViewById(R.id.tv_video_title).setText("Trip");
		ok.performClick();
		final Intent[] upload = new Intent[1];
		// An array holds the intent because a lambda cannot assign a local variable; the service
		// start is polled for because it does not happen at once.
		waitUntil("the upload", 3, () -> (upload[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(3, upload[0].getIntExtra("toWhichAcnt", 0));
		assertEquals("Trip", upload[0].getStringExtra("title"));
		// Ticking cb_weird yields the single tag Weird.
		assertEquals(List.of("Weird"), upload[0].getStringArrayListExtra("tag"));
		// app_file is the original clip path, and upload_file must name a file that exists.
		assertEquals(new File(clips, "VID_a.mp4").getPath(), upload[0].getStringExtra("app_file"));
		assertTrue(new File(upload[0].getStringExtra("upload_file")).exists());
		assertFalse(form.isShowing());
	}

	@Test
	public void uploadNeedsWifiWhenSetAndAtMostSixUploads() throws Exception {
		clip(clips, "VID_a.mp4", System.currentTimeMillis());
		Settings.getInstanceOf(app()).setUploadingStartsOnWifiOnly(true);
		ActivityHome home = openLocal();
		titles(home, 1);
		row(home, 0).findViewById(R.id.btn_upload_share).performClick();
		assertEquals("Wifi is not Connected!", ShadowToast.getTextOfLatestToast());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		Dialog form = openUploadDialog(home);
		assertTrue(form.isShowing());
		// Sets the static counter by reflection.
		ReflectionHelpers.setStaticField(com.garvelio.youtube.YoutubeService.class, "task", 5);
		form.<CheckBox>findViewById(R.id.cb_funny).setChecked(true);
		form.<CheckBox>findViewById(R.id.cb_navcam).setChecked(true);
		Settings.getInstanceOf(app()).setDropboxAccount(true);
		com.garvelio.utils.Utils.uploadVideo(home, new File(clips, "VID_a.mp4").getPath(), new ArrayList<String>(), "Trip", true, true, false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(home.getString(R.string.maximum_uploading_limit_reached)));
	}
}

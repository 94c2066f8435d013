/*
 * Runs the home screen: screen buttons swap a settings view, a local video list or a remote video
 * list into one container, while the recording button checks the chosen map app and GPS before
 * opening the map and starting a recording service. The static key keeps the last chosen screen id
 * across instances, so the WHICH_SCREEN extra is read only while key is 0. Dialogs go through the
 * deprecated showDialog and onCreateDialog pair, with a Bundle carrying paths, ids and messages.
 * Dropbox sign-in is completed in onResume, and an interstitial ad loaded in onCreate is shown
 * once it has loaded.
 */
package com.garvelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garvelio.dropbox.DropBox;
import com.garvelio.loader.AbsListViewBaseActivity;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;
import com.garvelio.views.CustomLocalVideoLib;
import com.garvelio.views.CustomRemoteVideoLib;
import com.garvelio.views.SettingView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is also the click listener for the screen buttons and drawer handle, the
 * checked-change listener for the upload dialog's boxes, and the callback for its own handler, so
 * each of those entry points is a method here.
 */
public class ActivityHome extends AbsListViewBaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, Handler.Callback {
	public static final String TAG = "ActivityHome";
	public static final String WHICH_SCREEN = "WHICH_SCREEN";
	private View btnRecording, btnSettings, btnLocalVideo, btnRemoteVideo;
	private SlidingDrawer slidingDrawer;
	/**
	 * Three states: true while the local list is shown, false for the remote list, null for
	 * settings. onClick tests for null before comparing, because unboxing a null Boolean would
	 * throw.
	 */
	private Boolean isLocalVideoShown = true;
	public CustomRemoteVideoLib customRemoteVideoLib;
	private CustomLocalVideoLib customLocalVideoLib;
	private TextView tvDialogError;
	private UiLifecycleHelper uiHelper = null;
	/**
	 * Set by the upload dialog's continue button from the checkbox states and read straight after
	 * to pick which error, if any, to show.
	 */
	protected boolean isAccountSelected = false, isCategorySelected = false;
	/**
	 * The only what value handleMessage acts on; any other message falls through to the default
	 * case.
	 */
	private static final int UPLOAD_VIDEO = 1;
	/**
	 * Static, so it outlives this instance: it holds the id of the last screen button clicked, and
	 * is 0 after back, after recording, or before any click. While it is nonzero it wins over the
	 * intent extra in onCreate and onNewIntent.
	 */
	private static int key;
	private Context context;
	private Handler handler;
	/**
	 * Created by the dialogid_progressbar branch and kept so dismissProgressDialog can close it
	 * from the result dialogs and handleMessage; null until the first progress dialog is built.
	 */
	private ProgressDialog pDialog = null;
	private InterstitialAd interstitialAd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_home);
		context = this;
		// Facebook's UiLifecycleHelper; each lifecycle method below forwards to it (create,
		// resume, pause, activity result, save state, destroy). With a null callback no session
		// changes are reported back here.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		// Must run before the switch, which calls setSelected on the button fields this assigns.
		initViews();
		// Messages sent to this handler arrive in handleMessage on the creating thread's looper.
		handler = new Handler(this);
		// Example: a first launch with key 0 and an extra of btn_remote_video sets key to that id;
		// if the activity is recreated after settings was clicked, key is already btn_settings and
		// the extra is ignored. A missing extra means the local list.
		if (key == 0) {
			key = getIntent().getIntExtra(WHICH_SCREEN, R.id.btn_local_video);
		}
		switch (key) {
		case R.id.btn_settings:
			// null marks settings as the shown screen, the same meaning onClick relies on.
			isLocalVideoShown = null;
			addViewToListLayout(new SettingView(ActivityHome.this));
			btnSettings.setSelected(true);
			break;
		case R.id.btn_local_video:
			// isLocalVideoShown is already true from its initializer, so this case only builds and
			// attaches the local list.
			customLocalVideoLib = new CustomLocalVideoLib(ActivityHome.this);
			addViewToListLayout(customLocalVideoLib);
			btnLocalVideo.setSelected(true);
			break;
		case R.id.btn_remote_video:
			isLocalVideoShown = false;
			if (customRemoteVideoLib == null) {
				customRemoteVideoLib = new CustomRemoteVideoLib(
						ActivityHome.this);
			}
			addViewToListLayout(customRemoteVideoLib);
			// The remote view must be attached first, since findViewById searches the activity's
			// hierarchy; the found list becomes the base class's listView before
			// applyScrollListener wires scrolling to it.
			listView = (AbsListView) findViewById(CustomRemoteVideoLib.list_remote);
			applyScrollListener();
			btnRemoteVideo.setSelected(true);
			break;

		default:
			break;
		}
		// The listener is attached in initAds before the load starts, so onAdLoaded can show the
		// ad as soon as it arrives.
		initAds();
		loadInterstitialAds(interstitialAd);
	}

	// Initialize the interstitial ad.
	private void initAds() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
		interstitialAd.setAdListener(new InterstitialAdListener());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	/**
	 * Listen for any new intents and respond to them.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clears all four buttons so only the one for the screen chosen below ends up selected.
		unselectButton();
		Log.d(TAG, "onNewIntent");
		// When key is already nonzero, the new intent's extra is not read and the last clicked
		// screen is shown again. Unlike onCreate, the local case also resets the flag to true and
		// always replaces any kept local list with a new one.
		if (key == 0) {
			key = intent.getIntExtra(WHICH_SCREEN, R.id.btn_local_video);
		}
		switch (key) {
		case R.id.btn_settings:
			isLocalVideoShown = null;
			addViewToListLayout(new SettingView(ActivityHome.this));
			btnSettings.setSelected(true);
			break;
		case R.id.btn_local_video:
			isLocalVideoShown = true;
			customLocalVideoLib = new CustomLocalVideoLib(ActivityHome.this);
			addViewToListLayout(customLocalVideoLib);
			btnLocalVideo.setSelected(true);
			break;
		case R.id.btn_remote_video:
			isLocalVideoShown = false;
			if (customRemoteVideoLib == null) {
				customRemoteVideoLib = new CustomRemoteVideoLib(
						ActivityHome.this);
			}
			addViewToListLayout(customRemoteVideoLib);
			listView = (AbsListView) findViewById(CustomRemoteVideoLib.list_remote);
			applyScrollListener();
			btnRemoteVideo.setSelected(true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Opened here and closed in onStop, so each Flurry session spans one visible period of the
		// activity.
		FlurryAgent.onStartSession(this,
				getString(R.string.flurry_app_key));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		uiHelper.onResume();
		// Dropbox's Android sign-in leaves the app and comes back through onResume, so checking on
		// every resume catches its completion.
		finishDropBoxAuth();
	}

	private void finishDropBoxAuth() {
		DropBox dropbox = DropBox.getInstanceOf(this);
		DropboxAPI<AndroidAuthSession> dropboxApiHandler = dropbox
				.getDropBoxApiHandler();
		AndroidAuthSession session = dropboxApiHandler.getSession();
		// authenticationSuccessful is true only after a sign-in round has just returned; on an
		// ordinary resume the block is skipped.
		if (session.authenticationSuccessful()) {
			// Looked up up front; it may not be in the current hierarchy, so it is null-checked
			// before use.
			CheckBox checkBox = (CheckBox) findViewById(R.id.btn_dbx);
			try {
				// finishAuthentication has to come before getAccessTokenPair; a failed sign-in
				// surfaces as IllegalStateException, which the catch turns into a toast.
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				Log.d(TAG, "Dropbox tokens received");
				// The key and secret go to DropBox for storage and the settings flag marks the
				// account as linked; the upload dialog hides its Dropbox box while that flag is
				// false.
				dropbox.storeKeys(tokens.key, tokens.secret);
				Settings.getInstanceOf(this).setDropboxAccount(true);
				if (checkBox != null) {
					checkBox.setChecked(true);
				}
			} catch (IllegalStateException e) {
				Utils.showToast(this, "Couldn't authenticate with Dropbox");
				Log.d(TAG, "Excption authenticating dbx");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Initializing Views
	 */
	private void initViews() {
		btnSettings = findViewById(R.id.btn_settings);
		btnRecording = findViewById(R.id.btn_recording);
		btnLocalVideo = findViewById(R.id.btn_local_video);
		btnRemoteVideo = findViewById(R.id.btn_remote_video);
		// Handle clicks reach onClick, which keeps the handle's id out of key.
		findViewById(R.id.handle).setOnClickListener(this);
		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		// The drawer opens on each creation; every screen switch in onClick closes it again.
		slidingDrawer.animateOpen();

		btnSettings.setOnClickListener(this);
		btnRecording.setOnClickListener(this);
		btnLocalVideo.setOnClickListener(this);
		btnRemoteVideo.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing key after leaving lets the next launch take its screen from the intent extra
		// again.
		key = 0;
	}

	@Override
	@SuppressLint("NewApi")
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == context.getResources().getInteger(
				R.integer.dialogid_gmaps_download)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(R.string.gmap_download_content)
					.setCancelable(false)
					.setPositiveButton(R.string.download_gmaps,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The negative button of this dialog has no listener and just
									// closes it.
									Utils.downloadGMaps(context);
								}
							})
					.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
		} else if (id == context.getResources().getInteger(
				R.integer.dialogid_waze_download)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(R.string.alert_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.download_waze,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Opens the store listing for Waze through the market URI
									// scheme.
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.waze"));
									context.startActivity(intent);

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									((RadioButton) findViewById(R.id.radio_googleMap))
											.setChecked(true);
									Settings.getInstanceOf(context)
											.setDefaultMap("googleMap");
								}
							});
			dialog = builder.create();
		} else if (id == context.getResources().getInteger(
				R.integer.dialogid_gps)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(R.string.please_turn_on_the_gps)
					.setCancelable(false)
					.setPositiveButton(R.string.turn_on_gps,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The location settings screen is tried first; if no activity
									// handles it, the general settings screen is opened. Results
									// with request code 0 only reach onActivityResult, which logs
									// and forwards them.
									try {
										startActivityForResult(
												new Intent(
														"android.settings.LOCATION_SOURCE_SETTINGS"),
												0);
									} catch (ActivityNotFoundException ex) {
										startActivityForResult(new Intent(
												"android.settings.SETTINGS"), 0);
									}
								}
							}).setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
		} else if (id == getResources().getInteger(R.integer.dialogid_upload)) {
			// Built by the showDialog(String) overload below from the path stored under
			// "app_file".
			final String app_file = args.getString("app_file");
			dialog = showDialog(app_file);
		} else if (id == getResources().getInteger(R.integer.dialogid_delete)) {
			// Captured as final so the background thread below can use it.
			final String filePathToDelete = args.getString("app_file");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(R.string.are_you_sure_you_want_to_delete_this_video)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The file is deleted off the UI thread. The local list's
									// handler is then told the data set changed, and only if
									// that list exists.
									new Thread(new Runnable() {
										@Override
										public void run() {
											Log.d(TAG, "filePathToDelete = "
													+ filePathToDelete);
											File file = new File(
													filePathToDelete);
											if (file.exists()) {
												file.delete();
											}
											// Null when launchMap dropped the local list or it was
											// never built; then there is no list to refresh.
											if (customLocalVideoLib != null) {
												customLocalVideoLib
														.getHandler()
														.sendEmptyMessage(
																CustomLocalVideoLib.VIDEO_DELETE_NOTIFY_DATASET_CHANGED);
											}
										}
									}).start();
									// Runs at once without waiting for the thread. Removing,
									// rather than dismissing, discards the managed dialog, so the
									// next delete rebuilds it with its own path instead of reusing
									// this captured one.
									removeDialog(getResources().getInteger(
											R.integer.dialogid_delete));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(getResources().getInteger(
											R.integer.dialogid_delete));
								}
							});
			dialog = builder.create();
		} else if (id == getResources().getInteger(
				R.integer.dialogid_delete_upload)) {
			final String belongsTo = args.getString("belongsTo");
			final String videoId = args.getString("videoId");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(R.string.are_you_sure_you_want_to_delete_this_video)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Log.d(TAG, "videoId = " + videoId
											+ ", belongsTo = " + belongsTo);
									// Example: a belongsTo matching R.string.navcam in any letter
									// case calls deleteVideo(true, videoId); any other owner calls
									// deleteVideo(false, videoId).
									if (belongsTo
											.equalsIgnoreCase(ActivityHome.this
													.getString(R.string.navcam))) {
										customRemoteVideoLib.deleteVideo(true,
												videoId);
									} else {
										customRemoteVideoLib.deleteVideo(false,
												videoId);
									}

									removeDialog(getResources().getInteger(
											R.integer.dialogid_delete_upload));
									// The confirmation is removed, then a progress dialog shows
									// the deleting message; the delete error or success dialog
									// later closes it through dismissProgressDialog.
									Bundle bundle = new Bundle();
									bundle.putString("msg",
											getString(R.string.deleting));
									showDialog(
											getResources()
													.getInteger(
															R.integer.dialogid_progressbar),
											bundle);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(getResources().getInteger(
											R.integer.dialogid_delete_upload));
								}
							});
			dialog = builder.create();
		} else if (id == getResources().getInteger(
				R.integer.dialogid_delete_error)) {

			// The error, success and share dialogs each close any progress dialog first, then show
			// the message stored under "msg" with a single OK that removes the dialog so the next
			// message builds a fresh one.
			dismissProgressDialog();
			Log.d(TAG, "oncreate dialog args = " + args);
			String msg = args.getString("msg");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(getResources().getInteger(
											R.integer.dialogid_delete_error));
								}
							});
			dialog = builder.create();
		} else if (id == getResources().getInteger(
				R.integer.dialogid_delete_success)) {
			dismissProgressDialog();
			String msg = args.getString("msg");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(getResources()
											.getInteger(
													R.integer.dialogid_delete_success));
								}
							});
			dialog = builder.create();
		} else if (id == getResources().getInteger(R.integer.dialogid_fbshare)) {
			dismissProgressDialog();
			String msg = args.getString("msg");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityHome.this);
			builder.setTitle(R.string.alert)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(getResources().getInteger(
											R.integer.dialogid_fbshare));
								}
							});
			dialog = builder.create();
		} else if (id == getResources().getInteger(
				R.integer.dialogid_progressbar)) {
			String msg = args.getString("msg");
			// ProgressDialog.show already displays an indeterminate, non-cancelable dialog; the
			// field keeps it so it can be dismissed later.
			pDialog = ProgressDialog.show(context, null, msg, true, false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();

		} else if (id == getResources().getInteger(
				R.integer.dialogid_remove_progressbar)) {
			// This id builds nothing; it only closes the progress dialog.
			dismissProgressDialog();
		}
		return dialog;
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Before any managed dialog is shown again, an open progress dialog is closed so it does
		// not stay behind it.
		dismissProgressDialog();
	}

	/**
	 * Dismissing the progress bar
	 */
	public void dismissProgressDialog() {
		// The reference is kept after dismissal, so it is null only before the first progress
		// dialog exists.
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Remembering the clicked screen's id lets a recreated activity reopen the same screen. The
		// recording case sets it back to 0 right away; the drawer's handle is no screen.
		if (v.getId() != R.id.handle) {
			key = v.getId();
		}
		switch (v.getId()) {
		// key was just set to this id; clearing it keeps recording from being the screen restored
		// on recreation.
		case R.id.btn_recording:
			Log.d(TAG, "btn_recording clicked");
			key = 0;
			launchMap();
			break;
		case R.id.btn_settings:
			unselectButton();
			btnSettings.setSelected(true);
			Log.d(TAG, "btn_settings clicked");
			// When settings is already shown (null) nothing is rebuilt; otherwise a new
			// SettingView replaces whatever was on screen.
			if (isLocalVideoShown != null) {
				slidingDrawer.animateClose();
				isLocalVideoShown = null;
				addViewToListLayout(new SettingView(ActivityHome.this));
			}
			break;
		case R.id.btn_local_video:
			unselectButton();
			btnLocalVideo.setSelected(true);
			// Stops early when the local list is already shown, after the button has still been
			// selected. Otherwise the kept CustomLocalVideoLib is reused, or a new one is built
			// when launchMap dropped it.
			if (isLocalVideoShown != null && isLocalVideoShown == true) {
				break;
			}
			Log.d(TAG, "customLocalVideoLib = " + customLocalVideoLib);
			if (customLocalVideoLib == null) {
				customLocalVideoLib = new CustomLocalVideoLib(
						ActivityHome.this);
			}
			slidingDrawer.animateClose();
			isLocalVideoShown = true;
			addViewToListLayout(customLocalVideoLib);
			break;
		case R.id.btn_remote_video:
			unselectButton();
			btnRemoteVideo.setSelected(true);
			// Mirrors the local case, but the remote view is built once and then reused.
			if (isLocalVideoShown != null && isLocalVideoShown == false) {
				break;
			}
			slidingDrawer.animateClose();
			isLocalVideoShown = false;
			if (customRemoteVideoLib == null) {
				customRemoteVideoLib = new CustomRemoteVideoLib(
						ActivityHome.this);
			}
			addViewToListLayout(customRemoteVideoLib);
			listView = (AbsListView) findViewById(CustomRemoteVideoLib.list_remote);
			applyScrollListener();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves no button selected, so each caller can then select exactly one.
	 */
	private void unselectButton() {
		btnSettings.setSelected(false);
		btnRecording.setSelected(false);
		btnRemoteVideo.setSelected(false);
		btnLocalVideo.setSelected(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG + ".java  onActivityResult", "");
		// Forwarded so the Facebook helper sees the results of flows it started.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode = " + requestCode + " ,resultCode = "
				+ resultCode + " ,data = " + data);
	}

	/**
	 * Add Views to the list layout
	 * 
	 * @param view
	 */
	private void addViewToListLayout(View view) {
		ViewGroup llListLayout = (ViewGroup) findViewById(R.id.layout_for_video_list);
		// Nothing changes when the view is already the first child. Otherwise the container is
		// emptied and, if the view still sits in another parent, that parent is emptied too,
		// because addView throws IllegalStateException for a view that already has a parent.
		if (view != llListLayout.getChildAt(0)) {
			llListLayout.removeAllViews();
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
			llListLayout.addView(view);
		}
	}

	/**
	 * Check whether google map or waze map installed or not.If not then prompt
	 * user to download the google map or waze map .
	 */
	private void launchMap() {
		// The stored default map picks the package to check and the download dialog to show.
		// Example: "wazeMap" sets whichMap to the Waze package, and if it is not installed only
		// the Waze dialog appears. A value that is neither "googleMap" nor "wazeMap" leaves
		// whichMap null and takes the Google Maps path.
		boolean hasDialogBeenShown = false;
		String whichMap = null;
		if (Settings.getInstanceOf(context).getDefaultMap()
				.equalsIgnoreCase("googleMap")) {
			Log.d("ActivityHome_launch", "googlemap");

			whichMap = context.getString(R.string.gmaps_package_name);

		} else {
			Log.d("ActivityHome_launch", "wazemap");
			if (Settings.getInstanceOf(context).getDefaultMap()
					.equalsIgnoreCase("wazeMap")) {
				whichMap = context.getString(R.string.waze_package_name);
			}
		}
		if (Settings.getInstanceOf(context).getDefaultMap()
				.equalsIgnoreCase("wazeMap")) {
			if (!Utils.isGoogleMap_Or_Waze_Installed(context, whichMap)) {
				showDialog(
						getResources().getInteger(
								R.integer.dialogid_waze_download), null);
				hasDialogBeenShown = true;
			}
		} else {
			if (!Utils.isGoogleMap_Or_Waze_Installed(context, whichMap)) {
				showDialog(getResources().getInteger(
						R.integer.dialogid_gmaps_download), null);
				hasDialogBeenShown = true;
			}
		}
		// only start the service if Maps are installed and GPS is Enabled

		if (!hasDialogBeenShown) {
			// With the map app present, GPS off shows the GPS dialog; the map opens and recording
			// starts only when both checks pass.
			if (!Utils.isGPSEnabled(context)) {
				showDialog(
						getResources().getInteger(R.integer.dialogid_gps),
						null);
			} else {

				Utils.launchGoogle_Or_waze_Maps(true, " ", this, whichMap);
				// The recording service is started from a new thread with an intent built on the
				// application context.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Intent serviceIntent = new Intent(
								context.getApplicationContext(),
								RecordingService.class);
						startService(serviceIntent);

					}
				}).start();
				Log.d("launch", "ActivityHome page:whichmap=" + whichMap);
				// Dropped, unless it is the list on screen, so the next local-video click builds a
				// fresh CustomLocalVideoLib instead of reusing the old one.
				if (!Boolean.TRUE.equals(isLocalVideoShown)) {
					customLocalVideoLib = null;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Facebook helper saves its own state into the same bundle.
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Destroying the activity and its Facebook UI helper.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		Log.d(TAG, "onDestroy called");
	}

	/**
	 * Show the Dialog for Uploading the video to the server.
	 * 
	 * @param app_file
	 * @return
	 */
	public Dialog showDialog(final String app_file) {
		// Builds a plain Dialog from the alert_dialog layout and returns it to onCreateDialog.
		// tvDialogError is stored in a field so onCheckedChanged can hide it, which means it
		// always points at the most recently built upload dialog.
		final File file = new File(app_file);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setTitle(R.string.alert);
		dialog.setCancelable(false);
		tvDialogError = (TextView) dialog.findViewById(R.id.tv_error);
		CheckBox cbFunny = (CheckBox) dialog.findViewById(R.id.cb_funny);
		CheckBox cbWeird = (CheckBox) dialog.findViewById(R.id.cb_weird);
		CheckBox cbCloseCall = (CheckBox) dialog
				.findViewById(R.id.cb_close_call);
		CheckBox dropBox = (CheckBox) dialog.findViewById(R.id.cb_dbx);
		CheckBox you_tube = (CheckBox) dialog.findViewById(R.id.cb_utube);
		CheckBox navcam = (CheckBox) dialog.findViewById(R.id.cb_navcam);
		final EditText text = (EditText) dialog
				.findViewById(R.id.tv_video_title);
		// The title field is prefilled with the file name only when the file exists.
		if (file.exists()) {
			text.setText(file.getName());
		}
		cbFunny.setOnCheckedChangeListener(this);
		cbWeird.setOnCheckedChangeListener(this);
		cbCloseCall.setOnCheckedChangeListener(this);
		dropBox.setOnCheckedChangeListener(this);
		you_tube.setOnCheckedChangeListener(this);
		navcam.setOnCheckedChangeListener(this);
		// The Dropbox and YouTube choices are hidden when no account is linked (Dropbox flag
		// false, YouTube account null or blank); the NavCam box is prechecked from the stored
		// upload preference.
		if (!Settings.getInstanceOf(context).isDropBoxAccount()) {
			dropBox.setVisibility(View.GONE);
		}
		if (Settings.getInstanceOf(context).getYoutubeAccount() == null
				|| Settings.getInstanceOf(context).getYoutubeAccount().trim()
						.length() == 0) {
			you_tube.setVisibility(View.GONE);
		}
		if (!Settings.getInstanceOf(context).isUploadToNavCam()) {
			navcam.setChecked(false);
		} else {
			navcam.setChecked(true);
		}
		View ok = dialog.findViewById(R.id.btn_continues);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Tags are the texts of the checked boxes among ll_checkbox's children.
				ViewGroup group = (ViewGroup) dialog
						.findViewById(R.id.ll_checkbox);
				ArrayList<String> tags = getArrayOfCheckedItems(group);
				String title = text.getText().toString();
				// The file is checked again on press; if it is gone, the dialog is removed and a
				// toast is shown.
				if (!file.exists()) {
					ActivityHome.this.removeDialog(getResources().getInteger(
							R.integer.dialogid_upload));
					Toast.makeText(ActivityHome.this,
							R.string.file_not_found_to_share, Toast.LENGTH_LONG)
							.show();
				} else {
					Log.d(TAG, "filepath = " + file.getAbsolutePath());
					// checked categories
					if (!cbFunny.isChecked() && !cbWeird.isChecked()
							&& !cbCloseCall.isChecked()) {
						isCategorySelected = false;
					} else {
						isCategorySelected = true;
					}
					// checked accounts
					if (!dropBox.isChecked() && !you_tube.isChecked()
							&& !navcam.isChecked()) {
						isAccountSelected = false;
					} else {
						isAccountSelected = true;
					}

					// Checks run in order: category, then account, then a non-blank title, and
					// only the first failure is reported. Example: with no category and no
					// account, only the category message shows. On a failure the dialog stays
					// open; only a started upload removes it.
					if (!isCategorySelected) {
						tvDialogError.setVisibility(View.VISIBLE);
						tvDialogError
								.setText(getString(R.string.please_select_a_category_to_upload));
					} else if (!isAccountSelected) {
						tvDialogError.setVisibility(View.VISIBLE);
						tvDialogError
								.setText(getString(R.string.please_select_an_account_to_upload));
					} else if (title == null || title.trim().length() < 1) {
						Utils.showToast(context,
								R.string.please_provide_a_video_title_before_uploading);
					} else {

						Utils.uploadVideo(context, file.getAbsolutePath(),
								tags, title, you_tube.isChecked(),
								navcam.isChecked(), dropBox.isChecked());
						// Removed rather than dismissed, so the next upload request rebuilds the
						// dialog for its own file.
						ActivityHome.this.removeDialog(getResources().getInteger(
								R.integer.dialogid_upload));
					}

				}
			}

			/**
			 * Get an arraylist of the selected hashtags
			 * 
			 * @param group
			 * @return
			 */
			public ArrayList<String> getArrayOfCheckedItems(ViewGroup group) {
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < group.getChildCount(); i++) {
					// Each child is cast to CheckBox, so ll_checkbox must hold only CheckBoxes.
					CheckBox cb = (CheckBox) group.getChildAt(i);
					if (cb.isChecked()) {
						arrayList.add(cb.getText().toString());
					}
				}
				return arrayList;
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Cancel removes the dialog without starting an upload.
						ActivityHome.this.removeDialog(getResources()
								.getInteger(R.integer.dialogid_upload));
						

					}
				});
		return dialog;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking any category or account box hides the error line; unchecking leaves it as it
		// is. Both groups behave the same.
		switch (buttonView.getId()) {
		case R.id.cb_funny:
		case R.id.cb_weird:
		case R.id.cb_close_call:
			if (isChecked) {
				tvDialogError.setVisibility(View.INVISIBLE);
			}
			break;

		case R.id.cb_dbx:
		case R.id.cb_utube:
		case R.id.cb_navcam:
			if (isChecked) {
				tvDialogError.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Reads the upload options from the message's data Bundle under the keys below and passes
		// them to Utils.uploadVideo in its argument order: YouTube, NavCam, Dropbox. Returning
		// false lets Handler.handleMessage run as well, which does nothing for a plain Handler.
		switch (msg.what) {
		case UPLOAD_VIDEO:
			Bundle bundle = msg.getData();
			boolean isUploadToDropBox = bundle.getBoolean("isUploadToDropBox");
			boolean isUploadToYouTube = bundle.getBoolean("isUploadToYouTube");
			boolean isUploadToNavcam = bundle.getBoolean("isUploadToNavcam");
			ArrayList<String> tags = bundle.getStringArrayList("tags");
			String title = bundle.getString("title");
			String filepath = bundle.getString("filepath");
			Utils.uploadVideo(context, filepath, tags, title, isUploadToYouTube,
					isUploadToNavcam, isUploadToDropBox);
			dismissProgressDialog();
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Listener for the interstitial ads
	 * 
	 */
	private class InterstitialAdListener extends AdListener {
		@Override
		public void onAdLoaded() {
			Log.d(TAG, "onAdLoaded");
			// Shows the ad as soon as it is ready; the ad is loaded only once, in onCreate.
			if (interstitialAd != null) {
				showInterstitialAds(interstitialAd);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			
			// Example: ERROR_CODE_NO_FILL logs "onAdFailedToLoad (No fill)". The failure is only
			// logged and no new load is started.
			String message = String.format("onAdFailedToLoad (%s)",
					getErrorReason(errorCode));
			Log.d(TAG, message);
		}

		@Override
		public void onAdOpened() {
			Log.d(TAG, "onAdOpened");
		}

		@Override
		public void onAdClosed() {
			Log.d(TAG, "onAdClosed");
		}

		@Override
		public void onAdLeftApplication() {
			Log.d(TAG, "onAdLeftApplication");
		}

		private String getErrorReason(int errorCode) {
			String errorReason = "";
			// The four AdRequest error constants map to text, and any other code gives "Unknown
			// error".
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			default:
				errorReason = "Unknown error";
				break;

			}
			return errorReason;
		}
	}

	/**
	 * This method shows the InterstitialAds
	 */
	public void showInterstitialAds(InterstitialAd publisherInterstitialAd) {

		// isLoaded keeps show from being called before a load has finished.
		if (publisherInterstitialAd != null
				&& publisherInterstitialAd.isLoaded()) {
			publisherInterstitialAd.show();
		}
	}

	/**
	 * This method loads the InterstitialAds
	 */
	public void loadInterstitialAds(InterstitialAd publisherInterstitialAd) {
		// A null ad is skipped; otherwise a default AdRequest with no targeting is sent.
		if (publisherInterstitialAd != null) {
			AdRequest publisherAdRequest = new AdRequest.Builder().build();
			publisherInterstitialAd.loadAd(publisherAdRequest);
		}
	}
}

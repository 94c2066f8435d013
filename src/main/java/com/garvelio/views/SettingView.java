/*
 * A settings screen that inflates R.layout.acc into itself, loads current values from the Settings
 * singleton into checkboxes, spinners and map radio buttons, and writes each change back to
 * Settings right away. Clicks on the Google, YouTube, Facebook and Dropbox checkboxes start
 * register, login or logout flows. Some of these finish later: the background Google task, or the
 * login helpers that report through notify. Those then set the checkbox from the real outcome
 * rather than from the tap. The map radio group can fall back to Google Maps and offer a store
 * page when Waze is not installed.
 */
package com.garvelio.views;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.dropbox.DropBox;
import com.garvelio.facebook.UtilsFacebook;
import com.garvelio.utils.Log;
import com.garvelio.utils.NotifyBack;
import com.garvelio.utils.Utils;
import com.garvelio.youtube.TokenCareTaker;
import com.garvelio.youtube.YoutubeMethods;

/**
 * Acts as its own listener for spinners, clicks, radio changes and asynchronous login results, so
 * every callback branches on the id of the view involved.
 */
public class SettingView extends ViewGroup implements AdapterView.OnItemSelectedListener, NotifyBack, View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Used for Settings lookups, dialogs and starting activities; the Facebook and Dropbox
	 * branches cast it to Activity, so this view must be built with an Activity context.
	 */
	private Context context;
	/**
	 * Created in initAccounts and used only when YouTube has no credentials, passing this view as
	 * the callback.
	 */
	private YoutubeMethods service;
	RadioGroup group;
	SharedPreferences.Editor editor;
	SharedPreferences pref_default_map;
	RadioButton radio_map,radio_waze;
	
	
	public static final String MY_MAP_PREF = "my_map_pref";
	/**
	 * Stored map value for Google Maps; stored values are compared with it case-insensitively.
	 */
	public static final String DEFAULT_MAP = "googleMap";
	
	public SettingView(Context context) {
		super(context);

		this.context = context;
		
		final LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated before init, because init looks up every child by id.
		inflater.inflate(R.layout.acc, this);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measures children with the parent's specs, then takes exactly the spec sizes whatever
		// their mode, so an UNSPECIFIED spec whose size is 0 gives a zero-size view.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec
				.getSize(heightMeasureSpec));
	}

	private void init() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_usr_accounts);
		
		// Orientation is adapted only when Google Maps is the stored default; otherwise the layout
		// keeps its XML orientation.
		if(Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase(DEFAULT_MAP)) {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layout.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				layout.setOrientation(LinearLayout.VERTICAL);
			}
		}
		// Map selection radio buttons
			radio_map= (RadioButton)findViewById(R.id.radio_googleMap);
			radio_waze= (RadioButton)findViewById(R.id.radio_wazeMap);
			group = (RadioGroup)findViewById(R.id.group_map_radio);
			
		// The radio is set before the listener is attached (below), so this initial check does not
		// run onCheckedChanged and rewrite the setting.
		if(Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase(DEFAULT_MAP)) {
			radio_map.setChecked(true);
		}else
			radio_waze.setChecked(true);
		
		Spinner spin_video_len = (Spinner) findViewById(R.id.spin_video_len);
		// The listener is attached before the selection is restored, so a selection event the
		// Spinner reports for the restored index writes that same index back to Settings.
		spin_video_len.setOnItemSelectedListener(this);
		spin_video_len.setSelection(Settings.getInstanceOf(context).getMaxVideoRecordingLengthIndex());

		Spinner spin_video_stored = (Spinner) findViewById(R.id.spin_video_stored);
		spin_video_stored.setOnItemSelectedListener(this);
		spin_video_stored.setSelection(Settings.getInstanceOf(context).getMaxVideoStoredIndex());
		group.setOnCheckedChangeListener(this);
		
		initCheckBoxes();
		initAccounts();
	}

	private void initCheckBoxes() {
		CheckBox cb_shake_to_upload = (CheckBox) findViewById(R.id.cb_shake_upload);
		cb_shake_to_upload.setChecked(Settings.getInstanceOf(context).isAutoRecordStartOnShake());

		CheckBox cb_upload_to_navcam = (CheckBox) findViewById(R.id.cb_upload_on_navcam);
		cb_upload_to_navcam.setChecked(Settings.getInstanceOf(context).isUploadToNavCam());
		
		CheckBox cb_upload_on_wifi = (CheckBox) findViewById(R.id.cb_upload_on_wifi);
		cb_upload_on_wifi.setChecked(Settings.getInstanceOf(context).isUploadingStartsOnWifiOnly());
		
		// The four account entries are CheckBoxes too (initAccounts casts them), so a click
		// toggles them before onClick sees them.
		findViewById(R.id.btn_google).setOnClickListener(this);
		findViewById(R.id.btn_youtube).setOnClickListener(this);
		findViewById(R.id.btn_dbx).setOnClickListener(this);
		findViewById(R.id.btn_facebook).setOnClickListener(this);
		findViewById(R.id.cb_shake_upload).setOnClickListener(this);
		findViewById(R.id.cb_upload_on_navcam).setOnClickListener(this);
		findViewById(R.id.cb_upload_on_wifi).setOnClickListener(this);
	}
	
	/**
	 * Sets each account checkbox from stored state only: Google is checked when a user id exists,
	 * YouTube when TokenCareTaker holds credentials.
	 */
	private void initAccounts() {
		service = new YoutubeMethods(context, false, null);
		Settings s = Settings.getInstanceOf(context);
		// init google acc. checkbox
		CheckBox cb = (CheckBox) findViewById(R.id.btn_google);
		boolean isGoogleAccountNotRegistered = s.getUserId(true)==null;
		cb.setChecked(!isGoogleAccountNotRegistered);
		
		// init youtube acc. checkbox
		cb = (CheckBox) findViewById(R.id.btn_youtube);
		TokenCareTaker info = TokenCareTaker.getInstanceOf();
		cb.setChecked(info.isCredendialAvail());

		// init facebook acc. checkbox
		cb = (CheckBox) findViewById(R.id.btn_facebook);
		cb.setChecked(s.isFaceBookAccount());
		
		// init dropbox acc. checkbox
		cb = (CheckBox) findViewById(R.id.btn_dbx);
		cb.setChecked(s.isDropBoxAccount());
	}

	@Override
	public void onClick(final View v) {
		// cb stays null for views that are not CheckBoxes, and isChecked then stays false; the
		// Facebook and Dropbox branches call cb directly, so those ids must be CheckBoxes.
		CheckBox cb = null;
		boolean isChecked = false;
		if(v instanceof CheckBox){
			cb = (CheckBox) v;
			// A CheckBox has already toggled before its click listener runs, so this is the new
			// state the user chose.
			isChecked = cb.isChecked();
		}
		switch (v.getId()) {
			case R.id.cb_upload_on_wifi:
				Settings.getInstanceOf(context).setUploadingStartsOnWifiOnly(isChecked);
				break;
				
			case R.id.cb_shake_upload:
				Settings.getInstanceOf(context).setAutoUploadStartOnShake(isChecked);
				break;
				
			case R.id.cb_upload_on_navcam:
				Settings.getInstanceOf(context).setUploadToNavCam(isChecked);
				break;
				
			case R.id.btn_google:
				Log.d("SettingView", "checked = "+isChecked);
				String googleUserId = Settings.getInstanceOf(context).getUserId(true);
				// Not registered: registers in the background with the first Google account on the
				// device, and the checkbox keeps its toggled state until onPostExecute corrects
				// it.
				if(googleUserId == null) {
					final Account googleAccounts[] = Utils.getGoogleAccount(context);
					if(googleAccounts.length > 0) {
						new AsynTaskForGoogle().execute(new String[] { googleAccounts[0].name });
					}else {
						
						Utils.showToast(context,R.string.your_account_is_not_registered);
						((CheckBox)v).setChecked(false);
					}
				}else {
					((CheckBox)v).setChecked(true);
					String googleAccount = Settings.getInstanceOf(context).getGoogleAccount();
					if(googleAccount != null ) {
						Utils.showToast(context,context.getString(R.string.you_are_registerd_on_navcam_as)+" "+googleAccount);
						
					}else {
						Utils.showToast(context,R.string.your_account_is_not_registered);
					}
				}
				break;
				
			case R.id.btn_youtube:
				//login or logout from the account
				String userId = Settings.getInstanceOf(context).getUserId(true); 
				// YouTube needs a Google registration first; without one the tap is undone and the
				// user is told to register.
				if(userId==null) {
					new AlertDialog.Builder(getContext())
					.setTitle("Alert")
					.setMessage("Please register with the navcam. And then login using that email id")
					.setPositiveButton("OK", null)
					.create()
					.show();
					((CheckBox)v).setChecked(false);
				}else{
					final TokenCareTaker info = TokenCareTaker.getInstanceOf();
					if(info.isCredendialAvail()) {
						AlertDialog.Builder alertDBuilder = new AlertDialog.Builder(context);
						android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Only "Yes" logs out and clears the stored YouTube account; "No"
								// restores the check the tap removed.
								if(which==DialogInterface.BUTTON_POSITIVE){
									info.logout();
									Settings.getInstanceOf(context).resetYoutubeAccount();
									((CheckBox)v).setChecked(false);
									
								}else {
									((CheckBox)v).setChecked(true);
								}
							}
						};
						alertDBuilder.setMessage("Do you really want to remove this account?")
							.setTitle("Removing Account")
							.setPositiveButton("Yes", listener)
							.setNegativeButton("No", listener);
						alertDBuilder.show();
					}else {
						// No credentials: the box stays unchecked until service.build reports
						// success through notify, which checks it.
						cb.setChecked(false);
						service.build(this);
						Settings.getInstanceOf(context).resetYoutubeAccount();
					}
				}
				break;
				
			case R.id.btn_facebook:
				// Logged in: the tap logs out. Logged out: login starts and the box is unchecked
				// until notify sets it from the result.
				if(UtilsFacebook.isLoggedIn()) {
					UtilsFacebook.logout();
					Settings.getInstanceOf(context).setFaceBookAccount(false);
					cb.setChecked(false);
					
				}else {
					UtilsFacebook.loginUser((Activity)context,true,this);
					cb.setChecked(false);
				}
				break;
				
			case R.id.btn_dbx:
				// After a Dropbox login starts, nothing in this class checks the box again; it
				// reflects login only when initAccounts next runs.
				if(DropBox.getInstanceOf(context).isLogedIn()) {
					DropBox.getInstanceOf(context).logoutUser();
					Settings.getInstanceOf(context).setDropboxAccount(false);
					cb.setChecked(false);
				}else {
					DropBox.getInstanceOf(context).loginUser((Activity)context);
					cb.setChecked(false);
				}
				break;
		}
	}
	
	/**
	 * Set to true when the stored-video limit really changes; this class never sets it back to
	 * false.
	 */
	static public boolean isVideoStoredChanged = false;
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The spinner position is what Settings stores, as an index.
		parent.setSelection(pos);
		switch (parent.getId()) {
			case R.id.spin_video_len:
				Settings.getInstanceOf(context).setMaxVideoRecordingLength(pos);
				break;
			case R.id.spin_video_stored:
				int videoStoredLocallyBeforeSave = Settings.getInstanceOf(context).getMaxNumOfVideosStoredLocally();
				Settings.getInstanceOf(context).setMaxNumOfVideosStoredLocally(pos);
				int videoStoredLocallyAfterSave = Settings.getInstanceOf(context).getMaxNumOfVideosStoredLocally();
				Log.d("SettingView", "SettingView.isVideoStoredChanged, videoStoredLocallyBeforeSave = "+videoStoredLocallyBeforeSave+", videoStoredLocallyAfterSave = "+ videoStoredLocallyAfterSave);
				// Reads the stored value before and after the save, so picking the position
				// already stored leaves the two values equal and the flag untouched.
				if(videoStoredLocallyAfterSave != videoStoredLocallyBeforeSave){
					isVideoStoredChanged = true;
				}
				Log.d("SettingView", "SettingView.isVideoStoredChanged = "+isVideoStoredChanged);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Runs the Google registration call off the UI thread and updates the UI afterwards on the UI
	 * thread.
	 */
	class AsynTaskForGoogle extends AsyncTask<String,Void,Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return Settings.getInstanceOf(context).setUserId();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(context, "Your Account Registration is "+(result?"Successful!":"Failed!"), Toast.LENGTH_SHORT).show();
			View cb = findViewById(R.id.btn_google);
			((CheckBox)cb).setChecked(Settings.getInstanceOf(context).getUserId(true)!=null);
		}
	}

	@Override
	public void notify(final boolean isSuccess,final int id,final Bundle bundle) {
		Log.d("SettingView.java  notify",""+isSuccess);
		final CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.post(new Runnable() {
			@Override
			public void run() {
				checkBox.setChecked(isSuccess);
				if(bundle!=null){
					String text = null;
					// Bundle keys are the YoutubeMethods constants turned into strings; when
					// neither key is present, text stays null and the dialog shows no message.
					if(bundle.containsKey(YoutubeMethods.KEY_CHANNEL_FAILED + "")) {
						text = bundle.getString(YoutubeMethods.KEY_CHANNEL_FAILED + "");
						
					}else if(bundle.containsKey(YoutubeMethods.KEY_USER_LOGIN_DIFFERENT_USERNAME + "")){
						text = bundle.getString(YoutubeMethods.KEY_USER_LOGIN_DIFFERENT_USERNAME + "");
					}
					
					new AlertDialog.Builder(getContext())
					.setTitle("Alert")
					.setMessage(text)
					.setPositiveButton("OK",null) 
					.create()
					.show();
				}	
			}
			
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first child, the root of the inflated layout, is placed at the origin at its
		// measured size; any other child is never laid out.
		View child = getChildAt(0);
		child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkid) {
		Log.d("Radio","Inside listner");
		if(R.id.radio_googleMap==checkid) {
			Settings.getInstanceOf(getContext()).setDefaultMap(DEFAULT_MAP);
			Log.d("radio_map","checked");
		}else{
			Log.d("radio_waze","checked");
			// Waze is chosen: the setting is stored only if the Waze package is installed;
			// otherwise the choice is rolled back.
			boolean flag = Utils.isGoogleMap_Or_Waze_Installed(context, context.getString(R.string.waze_package_name));
			if(flag) {
				Settings.getInstanceOf(getContext()).setDefaultMap("wazeMap");
				// Waze is already checked here, so this call fires no second change event.
				radio_waze.setChecked(true);
				Log.d("prewaze value", Settings.getInstanceOf(getContext()).getDefaultMap());
			}else {
				
				Settings.getInstanceOf(getContext()).setDefaultMap("wazeMap");
				// Checking the Google button runs this method again with radio_googleMap, which
				// stores DEFAULT_MAP and replaces the "wazeMap" value written just above.
				radio_map.setChecked(true);
				
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setTitle(context.getString(R.string.alert_msg));
				build.setPositiveButton("Yes", alertListener);
				build.setNegativeButton("Cancel", alertListener);
				build.create().show();		
				
			}
		}
	
	}
	
	/**
	 * Shared by both buttons of the missing-Waze dialog: "Yes" opens the Play Store listing for
	 * the Waze package, and any other button stores Google Maps as the default again.
	 */
	DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				final String appPackageName = "com.waze";
				Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + appPackageName));
				context.startActivity(intent);
				
				break;

			default:
				Settings.getInstanceOf(getContext()).setDefaultMap(DEFAULT_MAP);
				break;
			}
			
		}
	};
}

/*
 * Start screen with five buttons. Two of them hand off to a map app and start a recording service,
 * and the other three open the home screen on a chosen section. Each press first checks the stored
 * terms acceptance. Until the terms are accepted, the pressed button's id goes to the terms screen
 * instead, which routes it the same way after acceptance. Before launching the map, the code
 * checks that the chosen map app is installed and then that GPS is on. It shows a dialog for the
 * first check that fails. onCreateDialog builds those dialogs under ids read from integer
 * resources.
 */
package com.garvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.flurry.android.FlurryAgent;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;

public class ActivitySplashScreen extends Activity implements OnClickListener
{

	/**
	 * Set to this activity in onCreate. The dialog buttons and the service thread use it for
	 * resources and for the service intent.
	 */
	Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		context = this;

		findViewById(R.id.btn_destination).setOnClickListener(this);
		findViewById(R.id.btn_recording).setOnClickListener(this);
		findViewById(R.id.btn_settings).setOnClickListener(this);
		findViewById(R.id.btn_local_video).setOnClickListener(this);
		findViewById(R.id.btn_remote_video).setOnClickListener(this);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_key));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void launchMap()
	{
		String splash_whichMap=null;
		// Chooses a package name from the stored default map, ignoring letter case. A stored value
		// that matches neither name leaves the package null for the checks below.
		if (Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase("googleMap"))
		{
			splash_whichMap=context.getString(R.string.gmaps_package_name);
		}
		else if (Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase("wazeMap"))
		{
			splash_whichMap=context.getString(R.string.waze_package_name);
		}
			
		
		
		if (!Utils.isGoogleMap_Or_Waze_Installed(context,splash_whichMap))
		{
			showDialog(getResources().getInteger(R.integer.dialogid_gmaps_download), null);
		}
		else if (!Utils.isGPSEnabled(context))
		{
			showDialog(getResources().getInteger(R.integer.dialogid_gps), null);
		}
		else
		{
			Utils.launchGoogle_Or_waze_Maps(true, " ", this, splash_whichMap);

			Log.d("ActivitySplashScreen", "Launching google maps");

			// The service starts on a separate thread after a 2000 ms pause, so the map launch
			// goes ahead first without the UI thread waiting. An interrupted sleep is only
			// printed, and the service still starts.
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					Log.d("ActivitySplashScreen", "Launching Recording service");
					Intent serviceIntent = new Intent(context.getApplicationContext(), RecordingService.class);
					startService(serviceIntent);
				}
			}).start();

		}
		Log.d("ActivitySplashScreen", "ActivitySplashScreen page:whichmap="+splash_whichMap);

	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int pid, Bundle args)
	{
		Dialog dialog = null;

		Log.d("ActivitySplashScreen", "creating dialog");

		// The dialog ids are resource values rather than constants, so they are compared with
		// if/else instead of a switch. An id matching neither check returns null.
		if (pid == context.getResources().getInteger(R.integer.dialogid_gmaps_download))
		{

			AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);

			alterDialog.setTitle(R.string.alert).setMessage(R.string.gmap_download_content).setCancelable(false)
					.setPositiveButton(R.string.download_gmaps, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							Utils.downloadGMaps(context);
						}
					}).setNegativeButton(R.string.cancel, null);

			dialog = alterDialog.create();
		}
		else if (pid == context.getResources().getInteger(R.integer.dialogid_gps))
		{

			AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);

			alterDialog.setTitle(R.string.alert).setMessage(R.string.please_turn_on_the_gps).setCancelable(false)
					.setPositiveButton(R.string.turn_on_gps, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{

							try
							{
								// Falls back to the general settings screen when no activity
								// handles the location settings action.
								startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
							}
							catch (ActivityNotFoundException e)
							{
								startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
							}
						}
					}).setNegativeButton(R.string.cancel, null);

			dialog = alterDialog.create();

		}

		return dialog;
	}

	public void onClick(View v)
	{
		// Acceptance is read on every press, so once the terms screen stores it, later presses
		// route directly.
		if(Settings.getInstanceOf(this).isTermsAndConditionAccepted())
		{
		
		switch (v.getId())
		{

		case R.id.btn_recording:
		case R.id.btn_destination:
			launchMap();
			break;

		case R.id.btn_settings:
		case R.id.btn_local_video:
		case R.id.btn_remote_video:
			// The clicked button's own view id is the section selector passed to the home screen.
			launchActivityHome(v.getId());
			break;

		default:
			break;
		}
		}else
		{
			// The button id travels under the home screen's key, so the terms screen can read it
			// back and route the same press after acceptance.
			launchTermConditionScreen(v.getId());
		}
	}

	private void launchActivityHome(int whichScreen)
	{

		Intent intent = new Intent(context, ActivityHome.class);
		intent.putExtra(ActivityHome.WHICH_SCREEN, whichScreen);
		startActivity(intent);
	}
	
	
	private void launchTermConditionScreen(int whichScreen)
	{

		Intent intent = new Intent(context, ActivityTerms.class);
		intent.putExtra(ActivityHome.WHICH_SCREEN, whichScreen);
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("ActivitySplashScreen", "onDestroy called");
		
	}
}

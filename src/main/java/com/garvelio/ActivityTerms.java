/*
 * Shows the terms and conditions page in a web view and lets the user accept it with a checkbox
 * before going on to the screen they first asked for. Page loading drives the UI through the web
 * view client. A page start shows a blocking progress dialog. A finished load enables the checkbox
 * and removes that dialog. An error disables the checkbox and sets a flag. The continue button
 * checks the flag first and the checkbox second. On acceptance it saves that fact and routes the
 * button id from the launching intent either to the map flow or to the home screen. Cancelling
 * either map dialog closes this screen.
 */
package com.garvelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;

public class ActivityTerms extends Activity implements OnClickListener
{
    /**
     * Assigned at the end of onCreate. The client callbacks and the dialog code read resources
     * through it.
     */
    Context context = null;
    /**
     * Set when any load error is reported and never cleared in this class. After an error, the
     * continue button only offers to close the screen.
     */
    private boolean isRecievedErrorOnPageLoad;
    private WebViewClient client = new WebViewClient()
    {

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String,
         * java.lang.String)
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Disabling the checkbox stops it from being ticked on a page that failed to load.
            isRecievedErrorOnPageLoad = true;
            findViewById(R.id.acceptTerms).setEnabled(false);
        }
        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(android.webkit.WebView view, String url)
        {
            Log.d("ActivityTerms", "Page load finished");
            // The checkbox is enabled here when a load completes. Any state before that comes from
            // the layout.
            findViewById(R.id.acceptTerms).setEnabled(true);
            // removeDialog also drops the managed instance, so the next page start builds a fresh
            // progress dialog in onCreateDialog.
            removeDialog(context.getResources().getInteger(R.integer.dialogid_webview_progress));
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
         * android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
        {
            // The id comes from an integer resource and must match the progress branch in
            // onCreateDialog.
            showDialog(context.getResources().getInteger(R.integer.dialogid_webview_progress));
        }
    };

    /**
     * The annotation silences the lint warning that enabling JavaScript below would raise.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);

        WebView w = (WebView) findViewById(R.id.webView1);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(client);
        // A wide viewport with overview mode fits the page to the screen width on load. Zoom
        // controls let the user enlarge it, and the single-column layout reflows text to that
        // width.
        w.getSettings().setUseWideViewPort(true);
        w.getSettings().setLoadWithOverviewMode(true);
        w.getSettings().setBuiltInZoomControls(true);
        w.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Loading is asynchronous, and the client callbacks report its progress and outcome.
        w.loadUrl(getString(R.string.url_terms_condition));
        findViewById(R.id.continues).setOnClickListener(this);
        context = this;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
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

    public void onClick(View view)
    {
        CheckBox cb = (CheckBox) findViewById(R.id.acceptTerms);
        // The error flag is checked before the checkbox, so after a failed load even a ticked box
        // saves nothing.
        if (isRecievedErrorOnPageLoad)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_no_internet_connection)
                    .setTitle(R.string.msg_title_error);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                    // User clicked OK button
                }
            });

            // Create the AlertDialog
            builder.show();
        }
        else if (cb.isChecked())
        {
            // Acceptance is stored before routing, so later presses on the start screen skip this
            // page.
            Settings.getInstanceOf(context).setTermsAndCondition();
            // Without the extra, the local-video id is used, which routes to the home screen.
            int whichScreen = getIntent().getIntExtra(ActivityHome.WHICH_SCREEN, R.id.btn_local_video);
            switch (whichScreen)
            {
                case R.id.btn_recording:
                case R.id.btn_destination:
                    launchMap();
                    break;
                case R.id.btn_settings:
                case R.id.btn_local_video:
                case R.id.btn_remote_video:
                    launchActivityHome(whichScreen);
                    break;
                default:
                    break;
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_ask_for_acceptence)
                    .setTitle(R.string.msg_title_error);
            builder.setPositiveButton(R.string.ok, null);

            // Create the AlertDialog
            builder.show();
        }
    }

    private void launchActivityHome(int whichScreen)
    {
        Intent intent = new Intent(context, ActivityHome.class);
        intent.putExtra(ActivityHome.WHICH_SCREEN, whichScreen);
        startActivity(intent);
    }

    /**
     * Runs the same installed-app and GPS checks as the start screen's map flow. Here, though, the
     * service starts without a delay and the screen finishes once the map launches. When a check
     * fails, the screen stays open behind the dialog.
     */
    private void launchMap()
    {
        String activity_terms_whichMap = null;
        if (Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase("googleMap"))
        {
            activity_terms_whichMap = context.getString(R.string.gmaps_package_name);
        }
        else if (Settings.getInstanceOf(context).getDefaultMap().equalsIgnoreCase("wazeMap"))
        {
            activity_terms_whichMap = context.getString(R.string.waze_package_name);
        }

        if (!Utils.isGoogleMap_Or_Waze_Installed(context, activity_terms_whichMap))
        {
            showDialog(getResources().getInteger(R.integer.dialogid_gmaps_download), null);
        }
        else if (!Utils.isGPSEnabled(context))
        {
            showDialog(getResources().getInteger(R.integer.dialogid_gps), null);
        }
        else
        {
            Utils.launchGoogle_Or_waze_Maps(true, " ", this, activity_terms_whichMap);
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    Intent serviceIntent = new Intent(context.getApplicationContext(),
                            RecordingService.class);
                    startService(serviceIntent);
                }
            }).start();
            // Finishing removes this screen from the back stack, so leaving the map does not
            // return to the terms page.
            finish();
        }
        Log.d("ActivityTerms", "ActivityTerms page:whichmap=" + activity_terms_whichMap);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int pid, Bundle args)
    {
        Dialog dialog = null;

        Log.d("ActivitySplashScreen", "creating dialog");
        // The translucent theme with no title bar keeps the page visible around the progress
        // layout. The dialog cannot be cancelled, so it stays until onPageFinished removes it.
        if (pid == context.getResources().getInteger(R.integer.dialogid_webview_progress))
        {
            dialog = new Dialog(this,
                    android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.progress_dialog);
            dialog.setCancelable(false);
        }
        else if (pid == context.getResources().getInteger(R.integer.dialogid_gmaps_download))
        {

            AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);

            alterDialog.setTitle(R.string.alert)
                    .setMessage(R.string.gmap_download_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.download_gmaps,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Utils.downloadGMaps(context);
                                }

                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling the download offer closes this screen. On the start
                            // screen, cancel only dismisses the dialog.
                            finish();
                        }
                    });

            dialog = alterDialog.create();
        }
        else if (pid == context.getResources().getInteger(R.integer.dialogid_gps))
        {

            AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);

            alterDialog
                    .setTitle(R.string.alert)
                    .setMessage(R.string.please_turn_on_the_gps)
                    .setCancelable(false)
                    .setPositiveButton(R.string.turn_on_gps, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {

                            try
                            {
                                startActivityForResult(new Intent(
                                        "android.settings.LOCATION_SOURCE_SETTINGS"), 0);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // Falls back to the general settings screen when no activity
                                // handles the location settings action.
                                startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining closes the screen, but acceptance has already been saved,
                            // so the next press on the start screen goes straight to the map
                            // checks.
                            finish();
                        }
                    });

            dialog = alterDialog.create();

        }

        // Any id not handled above returns null.
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("ActivityTerms", "onDestroy called");
    }
}

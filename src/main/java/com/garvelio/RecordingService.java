/*
 * Shows a floating window over other apps while a chosen navigation app is in the foreground, and
 * stops itself once that app has left memory. onStartCommand mutes audio and starts one polling
 * thread. That thread checks the foreground app and posts ADD_VIEW or REMOVE_VIEW to
 * serviceHandler, which adds or removes the window on the main thread. isFloatingViewAdded and
 * killService are shared between the poller and the main thread. The display rotation is passed to
 * the floating window when it appears and on each configuration change.
 */
package com.garvelio;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.garvelio.utils.Log;
import com.garvelio.utils.SensorManagerUtils;
import com.garvelio.utils.Utils;
import com.garvelio.views.FloatingWindow;
import com.garvelio.views.FloatingWindowListener;

public class RecordingService extends Service implements FloatingWindowListener {

	private WindowManager windowManager;
	private FloatingWindow floatingWindow;
	private Thread thread;
	private final int ADD_VIEW = 0;
	private final int REMOVE_VIEW = 1;
	/**
	 * Written only by the handler on the main thread and read by the poller, so it changes only
	 * after a posted message has been handled; the isShown checks in the handler turn a repeated
	 * message into a no-op.
	 */
	private boolean isFloatingViewAdded;
	/**
	 * Checked at the top of each polling pass; the poller sets it back to false when it exits, so
	 * a later thread starts with it cleared.
	 */
	private boolean killService = false;
	private onServiceOrientationChangeListener serviceOrientationChangeListener = null;

	public interface onServiceOrientationChangeListener {
		public void onServiceOrientationChange(int displayRotation);
	}

	/**
	 * Created without a Looper, so it binds to the thread that constructs the service, the main
	 * thread, where addView and removeView must run.
	 */
	Handler serviceHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Log.d("RecordingService", "msg.what = " + msg.what);
			switch (msg.what) {
			case ADD_VIEW:
				if (floatingWindow != null && !floatingWindow.floatingView.isShown()) {
                    // Params are rebuilt on every add, so the window always reappears at its
                    // starting position rather than where it was last moved.
                    floatingWindow.params = getWindowParams();
					windowManager.addView(floatingWindow.floatingView, floatingWindow.params);
					// Sensors are started with the window's recorder helper each time the view is
					// added.
					SensorManagerUtils.getInstance(RecordingService.this, floatingWindow.mediaRecorderHelper).initSensor(RecordingService.this);
                    // Rotation is pushed at the moment the window appears, because configuration
                    // changes made while it was hidden were sent to it too, but it was not on
                    // screen.
                    serviceOrientationChangeListener.onServiceOrientationChange(getDefaultDisplayRotation());
					isFloatingViewAdded = true;
				}
				break;
			case REMOVE_VIEW:
				if (floatingWindow != null && floatingWindow.floatingView.isShown()) {
					windowManager.removeView(floatingWindow.floatingView);
					isFloatingViewAdded = false;
				}

				break;
			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it offers no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("RecordingService", "onCreate");
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingWindow = new FloatingWindow(this, this);
        // The window is also the orientation listener, so both the handler and
        // onConfigurationChanged reach it through this field.
        serviceOrientationChangeListener = floatingWindow;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("RecordingService", "service LowMemory");
	}

	

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("RecordingService", "onStartCommand");
		// Every start command mutes again, but a new poller is created only when none is alive, so
		// repeated starts never run two loops.
		startAppMonitoring();
		// START_STICKY has the system recreate the service after a kill and call this again with a
		// null intent, which is not read here.
		return START_STICKY;
	}

    /**
     * Not focusable, so key input keeps going to the app underneath. y is 60 dp in pixels: at
     * density 2.0 it is 120 px from the top.
     */
    private WindowManager.LayoutParams getWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        params.x = 0;
        params.y = (int) (60 * metrics.density);
        return params;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        serviceOrientationChangeListener.onServiceOrientationChange(getDefaultDisplayRotation());
	}

	@Override
	public boolean onUnbind(Intent intent) {		
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The polling thread ends and the window leaves the screen with the service; a message
		// still on its way finds no window.
		killService = true;
		if (thread != null) {
			thread.interrupt();
		}
		if (floatingWindow != null && floatingWindow.floatingView.isShown()) {
			windowManager.removeView(floatingWindow.floatingView);
		}
		floatingWindow = null;
	}

	private void startAppMonitoring() {		
		Utils.setMute(true, this);// Mute
		if (thread == null || !thread.isAlive()) {
			initThread();
			thread.start();
		}
	}

	private void initThread() {
		thread = new Thread() {
			public void run() {
				while (true) {
					// After onDestroy interrupts a sleep, the empty catch lets the loop come back
					// here and leave through this flag.
					if (killService) {
						killService = false;
						break;
					}
					
					Log.d("preference outside value", Settings.getInstanceOf(RecordingService.this).getDefaultMap() );
					// An unset preference returns its default, which matches, so the first branch
					// is taken unless another map was chosen.
					if (Settings.getInstanceOf(RecordingService.this).getDefaultMap().equalsIgnoreCase("googleMap")) {
					
						Log.d("preference  value", Settings.getInstanceOf(RecordingService.this).getDefaultMap() );
					if (Utils.isGoogleMaps_Or_Waze_InForeGround(RecordingService.this,
								getString(R.string.gmaps_package_name))) {							
							if (isFloatingViewAdded == false)
							{
								Log.d("RecordingService", "sending msg to add view");
								serviceHandler.sendEmptyMessage(ADD_VIEW);
								Log.d("RecordingService", "msg sent to add view");
							}
							
							try {
								// One-second polling while the app is in front keeps the window in
								// step with it.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								
							}
						} else {
							if (isFloatingViewAdded == true){
								Log.d("RecordingService", "sending msg to remove view");
								serviceHandler.sendEmptyMessage(REMOVE_VIEW);
								Log.d("RecordingService", "msg sent to remove view");
							}
							// The app is still in memory but not in front, so the poller checks
							// less often, every five seconds.
							if (Utils.isGoogleMapsInMemory(RecordingService.this, getString(R.string.gmaps_package_name))) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
							} else {
								// Once the app is gone from memory, the loop ends and the service
								// stops itself.
								killService = true;
								Log.d("RecordingService", "maps or navcam not in memory = " + killService);
								break;
							}
						}
					
					} else
					{
						if (Utils.isGoogleMaps_Or_Waze_InForeGround(RecordingService.this,
								getString(R.string.waze_package_name))) {							
							if (isFloatingViewAdded == false)
							{
								Log.d("RecordingService", "sending msg to add view");
								serviceHandler.sendEmptyMessage(ADD_VIEW);
								Log.d("RecordingService", "msg sent to add view");
							}
							
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								
							}
						} else {
							if (isFloatingViewAdded == true){
								Log.d("RecordingService", "sending msg to remove view");
								serviceHandler.sendEmptyMessage(REMOVE_VIEW);
								Log.d("RecordingService", "msg sent to remove view");
							}
							if (Utils.isGoogleMapsInMemory(RecordingService.this, getString(R.string.waze_package_name))) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
							} else {
								killService = true;
								Log.d("RecordingService", "maps or navcam not in memory = " + killService);
								break;
							}
							
						}
					}
				}
				
				Log.d("RecordingService", "stoping service");
				// Called from the poller thread; the service then goes through onDestroy on the
				// main thread.
				stopSelf();
			}
		};
	}

    @Override
    @SuppressLint("NewApi")
    public void updateView() {
        // Reached through FloatingWindowListener after the window changes its own params, for
        // example when it is moved.
        windowManager.updateViewLayout(floatingWindow.floatingView, floatingWindow.params);
    }

    Display getDefaultDisplay() {
        return windowManager != null ? windowManager.getDefaultDisplay() : null;
    }

    /**
     * Returns one of the Surface rotation constants, 0 to 3; 0, the natural orientation, is also
     * used when there is no window manager yet.
     */
    private int getDefaultDisplayRotation() {
        int rotation = 0;
        Display display = getDefaultDisplay();
        if (display != null) {
            Log.d("RecordingService", "display.getRotation() = " + display.getRotation());
            rotation = display.getRotation();
        } else
            Log.d("RecordingService", "display null, rotation = 0");
        return rotation;
    }
}

/*
 * Process-wide accelerometer listener that turns a shake into a clip split on the recorder.
 * getInstance must run before any sensor event, because onSensorChanged reads both context and
 * mediaRecorderHelper. Each getInstance call replaces those two fields. onSensorChanged computes
 * total acceleration in g and debounces with lastShakeTime. Only then does it check the setting
 * and recording state before stopping and restarting the recorder.
 */
package com.garvelio.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvelio.Settings;
import com.garvelio.views.MediaRecorderHelper;

/**
 * Listens to the accelerometer. While the shake setting is on, a shake keeps the running clip and
 * starts the next one, as a tap on the record button does.
 */
public class SensorManagerUtils implements SensorEventListener {

	/**
	 * Acceleration, in units of gravity, above which a movement counts as a shake.
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	/**
	 * Minimum gap between two counted shakes. Readings above the threshold within this gap are
	 * ignored.
	 */
	private static final long SHAKE_INTERVAL_MS = 1000;

	private static SensorManagerUtils sensorManagerUtils;
	private Context context;
	private MediaRecorderHelper mediaRecorderHelper;
	private long lastShakeTime;

	private SensorManagerUtils() {
	}

	/**
	 * Returns the one instance and rebinds it to the latest context and recorder on every call, so
	 * shakes go to the last caller's recorder.
	 */
	public static SensorManagerUtils getInstance(Context context, MediaRecorderHelper mediaRecorderHelper) {
		if (sensorManagerUtils == null) {
			sensorManagerUtils = new SensorManagerUtils();
		}
		sensorManagerUtils.context = context;
		sensorManagerUtils.mediaRecorderHelper = mediaRecorderHelper;
		return sensorManagerUtils;
	}

	/**
	 * Registers for accelerometer events; registering again has no effect.
	 */
	public void initSensor(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.unregisterListener(this);
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Example: a device at rest reads about (0, 0, 9.81), giving gForce 1.0, below 2.5. A jolt
		// of (25, 0, 9.81) gives sqrt(2.55² + 0 + 1²), about 2.74, which counts as a shake.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		long now = System.currentTimeMillis();
		// lastShakeTime advances on any strong reading past the gap, even when the setting is off
		// or nothing is recording. The one-second window therefore applies to every shake.
		if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShakeTime > SHAKE_INTERVAL_MS) {
			lastShakeTime = now;
			if (Settings.getInstanceOf(context).isAutoRecordStartOnShake() && mediaRecorderHelper.isRecording) {
				Log.d("SensorManagerUtils", "shake, keeping the running clip");
				// The current recorder is stopped before a new one is started, within the same
				// sensor callback.
				mediaRecorderHelper.stopMediaRecorder(true);
				mediaRecorderHelper.startMediaRecorder();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

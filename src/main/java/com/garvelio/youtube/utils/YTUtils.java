package com.garvelio.youtube.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.garvelio.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YTUtils {

	public static String makeJSON(ArrayList<NameValuePair> params) {
		JSONObject jsonObj = new JSONObject();
		for (int i = 0; i < params.size(); i++) {
			final NameValuePair param = params.get(i);
			// Each pair becomes one key, so a repeated name keeps the later value. A pair that put
			// rejects is logged and skipped while the rest are still added.
			try {
				jsonObj.put(param.getName(), param.getValue());
			} catch (JSONException e) {
				Log.stacktrace(e);
			}
		}
		return jsonObj.toString();
	}

	/**
	 * Stops status bar notification
	 * 
	 * @param notifyId
	 *            - notification unique ID
	 */
	public static void stopNotification(Context context, int notifyId) {
		final String LOG_TAG = "YTUtils";
		Log.d(LOG_TAG, "stopNotification, id = " + notifyId);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notifyId);
	}

	/**
	 * Sends status bar notification
	 * 
	 * @param notifyId
	 *            - notification unique ID
	 * @param contentTitle
	 *            - notification title
	 * @param contentText
	 *            - notification main text
	 * @param smallIconID
	 *            - notification small icon
	 * @param progress
	 *            - indicates progress (values 0..100) or no progress (progress
	 *            = -1)
	 */
	public static void sendNotification(Context context, boolean ongoing,
			int notifyId, String contentTitle, String contentText,
			int smallIconID, int progress) {
		final String LOG_TAG = "YTUtils";
		Log.d(LOG_TAG, "startNotification, id = " + notifyId);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setOngoing(ongoing);
		mBuilder.setSmallIcon(smallIconID);
		if (contentTitle != null) {
			mBuilder.setContentTitle(contentTitle);
		}
		if (contentText != null) {
			mBuilder.setContentText(contentText);
		}
		// A value of -1 hides the bar. Any other value is drawn against a maximum of 100, so 42
		// shows a bar at 42/100 with the text "42 %". The range is not checked.
		if (progress != -1) {
			mBuilder.setProgress(100, progress, false);
			mBuilder.setContentInfo(progress + " %");
		}
		// Posting again with the same notifyId replaces the shown notification. This is how
		// progress is updated, and stopNotification cancels it with that id.
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	public static String makeJSONArray(String arrayTag, ArrayList<String> values) {
		// Builds {"arrayTag":[...]} in list order. For example, tag "ids" with values a and b
		// gives {"ids":["a","b"]}.
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.size(); i++) {
			jsonArray.put(values.get(i));
		}
		try {
			jsonObj.put(arrayTag, jsonArray);
		} catch (JSONException e) {
			Log.stacktrace(e);
		}
		return jsonObj.toString();
	}

	/**
	 * Returns a String value for key tag from JSON string representation.
	 * 
	 * @param jsonStr
	 *            JSON string representation
	 * @param tag
	 *            the name of the desired field
	 * @return a String value for key tag from JSON string representation.
	 * @throws JSONException
	 *             when the string is not valid JSON or the value does not
	 *             exist
	 */
	public static String getJsonStringAtKey(String jsonStr, String tag)
			throws JSONException {
		// Throws JSONException for invalid JSON or a missing key.
		JSONObject json = new JSONObject(jsonStr);
		return getJsonStringAtKey(json, tag);
	}

	/**
	 * Returns a String value for key tag from a JSON object.
	 * 
	 * @param json
	 *            the json object
	 * @param tag
	 *            the name of the desired field
	 * @return a String value for key tag from the JSON object.
	 * @throws JSONException
	 *             when the value does not exist
	 */
	public static String getJsonStringAtKey(JSONObject json, String tag)
			throws JSONException {
		return json.getString(tag);
	}

	/**
	 * Copies the given file into the external cache directory under the given
	 * name.
	 */
	public static void writeToFile(Context context, String fileName, File origFile) {
		// Overwrites any existing file of this name, copying 1024 bytes at a time. Errors are
		// logged and not thrown, so callers cannot tell a failed or partial copy apart.
		byte[] buff = new byte[1024];
		int read = 0;
		FileOutputStream out = null;
		FileInputStream in = null;

		try {
			final File dest = new File(context.getExternalCacheDir(), fileName);
			out = new FileOutputStream(dest);
			in = new FileInputStream(origFile);
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			Log.stacktrace(e);
		} catch (IOException e) {
			Log.stacktrace(e);
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.stacktrace(e);
			}
		}
	}

	/**
	 * Returns a File object in the external cache directory.
	 * 
	 * @param context
	 * @param fileName
	 * @return a File object.
	 */
	public static File getFile(Context context, String fileName) {
		return new File(context.getExternalCacheDir(), fileName);
	}

	/**
	 * Deletes every entry in the external cache directory, not one named file. It keeps going
	 * after a failed delete and returns false if any delete failed. A non-empty subdirectory
	 * counts as a failure.
	 */
	public static boolean deleteFile(Context context) {
		File cache = context.getExternalCacheDir();
		File[] files = cache.listFiles();
		boolean result = true;
		for (File item : files) {
			result &= item.delete();
		}
		return result;
	}

	/**
	 * Serializes the object into a private app file, replacing any existing
	 * one.
	 * 
	 * @param context
	 */
	public static void saveFile(Context context, String fileName, Object map) {
		// MODE_PRIVATE truncates any existing file of this name. The object must be Serializable;
		// otherwise the resulting IOException is only logged.
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			fileOutputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(map);
			objectOutputStream.flush();
		} catch (FileNotFoundException e) {
			Log.stacktrace(e);
		} catch (IOException e) {
			Log.stacktrace(e);
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					Log.stacktrace(e);
				}
			}
		}
	}

	/**
	 * Returns null for a null stream. Otherwise it reads to the end and decodes with the platform
	 * default charset. The stream is left open for the caller.
	 */
	public static String convert2String(InputStream is) throws IOException {
		String result = null;
		if (is != null) {
			byte[] buff = new byte[1024];
			int read = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((read = is.read(buff)) != -1) {
				baos.write(buff, 0, read);
			}
			result = new String(baos.toByteArray());
		}
		return result;
	}

	/**
	 * Reads a serialized object from a private app file and returns it, or
	 * null on failure.
	 * 
	 * @param context
	 */
	public static Object retrieveFile(Context context, String fileName) {
		// Returns null on any read or class-lookup failure, and also when the stored object was
		// itself null. Callers cast the result to the type that saveFile stored.
		ObjectInputStream objectInputStream = null;
		InputStream fileInputStream = null;
		Object result = null;
		try {
			fileInputStream = context.openFileInput(fileName);
			objectInputStream = new ObjectInputStream(fileInputStream);
			result = objectInputStream.readObject();
		} catch (FileNotFoundException e) {
			Log.stacktrace(e);
		} catch (StreamCorruptedException e) {
			Log.stacktrace(e);
		} catch (IOException e) {
			Log.stacktrace(e);
		} catch (ClassNotFoundException e) {
			Log.stacktrace(e);
		} finally {
			// Closing the object stream closes the file too; without one the file is closed itself.
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				} else if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.stacktrace(e);
			}
		}
		return result;
	}
}

/*
 * Links the user's Dropbox account, keeps the access token pair in private shared preferences, and
 * uploads local files into the app folder, replacing any file of the same name. A single lazily
 * created instance holds only the application context. Every API call builds a fresh session from
 * the app key string resources plus whatever token pair is stored, so link state lives in
 * preferences rather than in memory. isLogedIn can report true only while both token halves are
 * stored. Upload progress goes out as messages to YoutubeService's static handler.
 */
package com.garvelio.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.garvelio.R;
import com.garvelio.utils.Log;
import com.garvelio.youtube.YoutubeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropBox {
	/**
	 * getAccessKeys, storeKeys and clearKeys all use this one preferences file and these two
	 * entries.
	 */
	final static private String ACCOUNT_PREFS_NAME = "dbx_prefs";
	final static private String ACCESS_KEY_NAME = "dbx_access_key";
	final static private String ACCESS_SECRET_NAME = "dbx_access_secret";
	/**
	 * With app-folder access, a path such as "/clip.mp4" names an entry inside the app's own
	 * folder.
	 */
	private final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	private static DropBox dropBox;
	public static final int RESULT_SUCCESS = 420;
	private Context context = null;

	private DropBox() {

	}

	/**
	 * On every call the shared instance's context is replaced with the application context, so an
	 * Activity passed in is never kept.
	 */
	public static DropBox getInstanceOf(Context context) {
		if (dropBox == null) {
			dropBox = new DropBox();
		}
		dropBox.context = context.getApplicationContext();
		return dropBox;
	}

	/**
	 * The title plays no part; the path is wrapped in a File and handed to the File overload.
	 */
	public boolean uploadFile(String title, String uploadingFilePath) {
		boolean isSuccess = false;
		File uploadingFile = new File(uploadingFilePath);
		isSuccess = uploadFile(uploadingFile);
		return isSuccess;
	}

	/**
	 * Returns true only when upload() returns without throwing; each caught Dropbox error and a
	 * missing file give false. The input stream is closed in the finally block in every case.
	 */
	public boolean uploadFile(File uploadingFile) {
		boolean isSuccess = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(uploadingFile);
			// Only the file name is kept, so "/sdcard/v/clip.mp4" becomes "/clip.mp4" at the root
			// of the app folder.
			String path = File.separator + uploadingFile.getName();
			Log.d("DropBox", " uploadingFile to path = " + path);
			DropboxAPI<AndroidAuthSession> dropboxApi = getDropBoxApiHandler();
			DropboxAPI.UploadRequest uploadRequest = dropboxApi
							.putFileOverwriteRequest(path,
											fis,
											uploadingFile.length(),
											new ProgressListener() {
												private int currentProgressPercentage;
												private int lastProgress = -1;

												@Override
												public long progressInterval() {
													// Asks the SDK to report progress at most about once
													// every 1000 ms.
													return 1000;
												}

												@Override
												public void onProgress(long bytes,long total) {
													// For example, 512000 bytes of a 2048000-byte file
													// gives (100 * 512000) / 2048000 = 25.
													currentProgressPercentage = (int) ((100 * bytes) / total);
													Log.d("DropBox", " currentProgressPercentage = "+ currentProgressPercentage);
													// A message is forwarded only when the percentage
													// has risen at least one point since the last one
													// sent, so a repeated 25 is not sent twice.
													// lastProgress starting at -1 lets 0 through.
													if (currentProgressPercentage >= (lastProgress + 1)) {
														lastProgress = currentProgressPercentage;
														Log.d("DropBox", " % transferred = "+ lastProgress);
														Bundle data = new Bundle();
														Message msg = Message.obtain();
														// The service's handler shows the percentage as the
														// upload's progress.
														msg.what = YoutubeService.SHOW_PROGRESS;
														data.putInt(YoutubeService.FILE_TRANSFERED, lastProgress);
														msg.setData(data);
														YoutubeService.handler.sendMessage(msg);
													}
												}
											});
			if (uploadRequest != null) {
				// upload() returns only when the transfer has finished, so this method blocks its
				// caller for the whole upload.
				uploadRequest.upload();
				isSuccess = true;
			}
		} catch (DropboxUnlinkedException e) {
			isSuccess = false;
		} catch (DropboxFileSizeException e) {
			isSuccess = false;
		} catch (DropboxPartialFileException e) {
			isSuccess = false;
		} catch (DropboxServerException e) {
			// Whatever the status code and error text, a server error leaves the result false.
			if (e.error == DropboxServerException._401_UNAUTHORIZED
							|| e.error == DropboxServerException._403_FORBIDDEN
							|| e.error == DropboxServerException._404_NOT_FOUND) {
				// 401 Unauthorized, 403 Forbidden or 404 Not Found
			} else {
				// There was an error communicating with the Dropbox servers.
				// Check status code and error
				// content for more details.
				int mStatusCode = e.error;
			}
			String mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				// If no user message, then use the general one.
				mErrorMsg = e.body.error;
			}

			isSuccess = false;

		} catch (DropboxIOException e) {
			isSuccess = false;
		} catch (DropboxParseException e) {
			isSuccess = false;
		} catch (DropboxException e) {
			// Unknown error
			isSuccess = false;
		} catch (FileNotFoundException e) {
			isSuccess = false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSuccess;

	}

	// check if the user is currently logged into their Dropbox account
	public boolean isLogedIn() {
		boolean isLogged = false;
		AndroidAuthSession session = null;
		// The account counts as linked only if both token halves are stored and a session built
		// from them reports isLinked.
		String[] stored = getAccessKeys();
		if (stored != null) {
			session = getDropBoxApiHandler().getSession();
			isLogged = session.isLinked();
		}
		return isLogged;
	}

	/**
	 * Starts the SDK's authentication flow from the given activity. The session that starts it is
	 * not kept here, and no tokens are saved; later sessions are linked only once storeKeys has
	 * been given the token pair.
	 */
	public void loginUser(Activity activity) {
		AndroidAuthSession session = getDropBoxApiHandler()
						.getSession();
		session.startAuthentication(activity);
	}

	/**
	 * Unlinks a freshly built session, then wipes the stored tokens; the result is always true.
	 */
	public boolean logoutUser() {
		AndroidAuthSession session = getDropBoxApiHandler()
						.getSession();
		session.unlink();
		clearKeys();
		return true;
	}

	/**
	 * Nothing is cached: each call makes a new session and a new API object around it.
	 */
	public DropboxAPI<AndroidAuthSession> getDropBoxApiHandler() {
		AndroidAuthSession session = buildSession();
		DropboxAPI<AndroidAuthSession> dBxApi = new DropboxAPI<AndroidAuthSession>(
						session);
		return dBxApi;
	}

	@SuppressWarnings("deprecation")
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(
						context.getString(R.string.app_key_dbx),
						context.getString(R.string.app_secret_dbx));
		AndroidAuthSession session = null;
		String[] stored = getAccessKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
							stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
							accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}
		return session;
	}

	/**
	 * Returns the stored access key and secret, or null if either of them is
	 * not stored.
	 */
	private String[] getAccessKeys() {
		String[] ret = null;
		SharedPreferences prefs = context.getSharedPreferences(
						ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		// If only one of the two halves is stored, null is returned.
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}
		return ret;
	}

	public void storeKeys(String key, String secret) {
		Log.d("DropBox", "Storing the dbx tokens");
		// Save the access key for later
		SharedPreferences prefs = context.getSharedPreferences(
						ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		// commit() writes both values before returning, so a session built right afterwards sees
		// them.
		edit.commit();
	}

	public void clearKeys() {
		SharedPreferences prefs = context.getSharedPreferences(
						ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Removes every entry in this preferences file, that is, both token halves.
		edit.clear();
		edit.commit();
	}
}

/*
 * Static helpers around the Facebook SDK's active Session: checking login, opening the session,
 * asking for publish permission and posting a YouTube link to the user's feed. loginUser stores a
 * NotifyBack listener in a static field and opens the session. When the session reaches OPENED or
 * OPENED_TOKEN_UPDATED, the callback notifies that listener, marks the account in Settings and, if
 * a video id was given, shares it. shareVideo posts only when the session already holds
 * publish_actions; otherwise it requests that permission. The post runs asynchronously, with a
 * progress dialog and then a result dialog, shown only when the context is an Activity.
 */
package com.garvelio.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.utils.Log;
import com.garvelio.utils.NotifyBack;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UtilsFacebook {
	private static final String TAG = "UtilsFacebook";
	private static final String EMAIL = "email";
	private static final String PUBLISH_ACTIONS = "publish_actions";
	/**
	 * Set by loginUser and kept across calls, so loginUserAndShare called directly reports to
	 * whichever listener was stored last.
	 */
	private static NotifyBack notifyBack;

	/**
	 * False when there is no active session, or when its state is anything other than OPENED or
	 * OPENED_TOKEN_UPDATED.
	 */
	public static boolean isLoggedIn() {
		boolean result = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			if (session.getState() == SessionState.OPENED
							|| session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * A new mutable list is built on each call.
	 */
	public static List<String> getReadPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(EMAIL);
		return permissions;
	}

	public static List<String> getWritePermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(PUBLISH_ACTIONS);
		return permissions;
	}

	/**
	 * Posts the bare link, with no message or description.
	 */
	private static void shareLink(final Context context, final String link) {
		shareLink(context, link, null, null);
	}

	@SuppressWarnings("deprecation")
	private static void shareLink(final Context context, final String link, final String name, final String description) {
		Bundle params = new Bundle();
		params.putString("link", link);
		if (name != null) {
			params.putString("message", name);
			params.putString("description", description);
		}
		Log.d(TAG, "permisions = " + Session.getActiveSession().getPermissions());
		Request shareRequest = new Request(Session.getActiveSession(),
						"me/feed",
						params,
						HttpMethod.POST);
		Request.Callback fbCallback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				String message = "";
				Log.d(TAG,"response error = "+response.getError());
				Log.d(TAG,"is response id from cache = "+response.getIsFromCache());
				// A response without an error picks the success text; any error picks the
				// network-error text.
				if (response.getError() == null) {
					message = context.getString(R.string.posted_on_your_facebook_wall);
				} else {
					message = context.getString(R.string.network_error_please_try_sharing_again_after_some);
				}
				Bundle bundle = new Bundle();
				bundle.putString("msg", message);
				// The result dialog id comes from an integer resource and carries the text under
				// "msg". A Context that is not an Activity gets no dialog.
				if(context instanceof Activity){
					((Activity) context).showDialog(context.getResources().getInteger(R.integer.dialogid_fbshare), bundle);
				}
			
			}
		};
		shareRequest.setCallback(fbCallback);
		// executeAsync returns at once, so the progress dialog below appears before the callback's
		// result dialog.
		shareRequest.executeAsync();
		if(context instanceof Activity){
			Bundle bundle = new Bundle();
			bundle.putString("msg", context.getString(R.string.sharing_to_your_facebook_wall));
			((Activity)context).showDialog(context.getResources().getInteger(R.integer.dialogid_progressbar), bundle);
		}
	}
 
	/**
	 * Requests only publish_actions from the activity. If the SDK throws
	 * UnsupportedOperationException, a short toast is shown instead.
	 */
	public static void getPublishPermission(Activity activity, Context context) {
		Session currentSession = Session.getActiveSession();
		List<String> permissions = new ArrayList<String>();
		permissions.addAll(getWritePermissions());
		permissions.addAll(getReadPermissions());
		try {
			currentSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, getWritePermissions()));
		} catch (UnsupportedOperationException e) {
			Toast.makeText(context, "Getting permission to post on the wall", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same request as the two-argument overload, but an UnsupportedOperationException is dropped
	 * without any message.
	 */
	public static void getPublishPermission(Activity activity) {
		Session currentSession = Session.getActiveSession();
		List<String> permissions = new ArrayList<String>();
		permissions.addAll(getWritePermissions());
		permissions.addAll(getReadPermissions());
		try {
			currentSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, getWritePermissions()));
		} catch (UnsupportedOperationException e) {
		}
	}

	/**
	 * Keeps the listener, then opens the session with no video to share.
	 */
	public static void loginUser(Activity activity, boolean force, NotifyBack notifyBack) {
		UtilsFacebook.notifyBack = notifyBack;
		loginUserAndShare(activity, force, null, null);
	}

	/**
	 * force is passed as the SDK's allowLoginUI flag. The status callback can run on each state
	 * change; both opened states do the same three things, and any other state, including a failed
	 * login, is ignored without telling the listener.
	 */
	public static synchronized void loginUserAndShare(final Activity activity, boolean force, final String videoId, final String videoTitle) {
		Session.openActiveSession(activity, force, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "Activity sessionStatusCallback,state = " + state);
				if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
					Log.d(TAG, "sharing link");
					UtilsFacebook.sendCallBack(true);
					Settings.getInstanceOf(activity).setFaceBookAccount(true);
					if (videoId != null) {
						shareVideo(activity, videoId, videoTitle);
					}
				} else if (state.equals(SessionState.OPENED)) {
					Log.d(TAG, "sharing link");
					UtilsFacebook.sendCallBack(true);
					Settings.getInstanceOf(activity).setFaceBookAccount(true);
					if (videoId != null) {
						shareVideo(activity, videoId, videoTitle);
					}
				}
			}
		});
	}

	/**
	 * Does nothing for a null id. Without publish_actions it only requests the permission and
	 * posts nothing, so the share has to be started again after the grant.
	 */
	public static void shareVideo(final Activity activity, final String videoId, final String videoTitle) {
		if (videoId != null) {
			Log.d(TAG, "session permission = " + Session.getActiveSession().getPermissions());
			if (Session.getActiveSession().getPermissions().containsAll(getWritePermissions())) {
				// A null title gives the prefix "Shared "; a title "Trip" gives "Trip - ". The
				// message is prefix plus the shared-using text, two line separators and the
				// download text; the description is prefix plus the description text.
				String description = "";
				if (videoTitle == null) {
					description += "Shared ";
				} else {
					description += videoTitle + " - ";
				}
				shareLink(activity, "http://www.youtube.com/watch?v=" + videoId, description + activity.getString(R.string.shared_using_navcam_msg)
								+ System.getProperty("line.separator")
								+ System.getProperty("line.separator")
								+ activity.getString(R.string.download_navcam),
								description + activity.getString(R.string.shared_using_navcam_desc));
			} else {
				getPublishPermission(activity);
			}
		}
	}

	/**
	 * Reports through the stored listener, if any, tagged with the Facebook button's id.
	 */
	private static void sendCallBack(boolean isSuccess) {
		if (notifyBack != null) {
			notifyBack.notify(isSuccess, R.id.btn_facebook, null);

		}
	}

	/**
	 * For each signing certificate of the package named "com.garvelio", logs the Base64 SHA-1
	 * digest of that certificate. A missing package or algorithm is only logged.
	 */
	public static void hashKey(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo("com.garvelio", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.stacktrace(e);
		} catch (NoSuchAlgorithmException e) {
			Log.stacktrace(e);
		}
	}

	/**
	 * Issues an asynchronous /me request and logs the email and name when a user comes back.
	 */
	static void getUserAccountInfo(Session session) {
		// make request to the /me API
		Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					String email = (String) user.asMap().get("email");
					String name = user.getName();
					Log.d(TAG, "User email id = " + email + ", user name = " + name);
				}
			}
		}).executeAsync();
	}

	/**
	 * Closes the active session and clears its cached token; with no active session nothing
	 * happens.
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Log.d(TAG, "logged out");
		}

	}
}

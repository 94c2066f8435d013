package com.garvelio.youtube;

import android.content.Context;

import com.garvelio.Settings;
import com.garvelio.utils.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read Google JSON responses.
 */
public class JsonBuilder {

	/**
	 * Saves every key of the token response into the token store.
	 * 
	 * @return true if the response held at least three entries
	 */
	public static boolean parseAndSaveAccessToken(String json,
			OnCompleteListener listener, int error_id) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> iterator = jsonObject.keys();
			// A response with fewer than three keys is reported to the listener as errorId and
			// nothing is stored.
			if (jsonObject.length() >= 3) {
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Keys are stored under their JSON names, so they match TokenInfo's keys.
					// Numbers become strings, which getLong parses back. A key absent from the
					// response, such as refresh_token on a refresh, keeps its old value.
					String value = jsonObject.getString(key);

					Store.getInstance(GoogleConstants.FILENAME)
							.setString(key, value);
					// Each commit writes the whole root store file, once per key.
					Store.getInstance(GoogleConstants.FILENAME).commit();
				}

				return true;
			} else {
				listener.onError(error_id, new YTException());
			}
		} catch (JSONException e) {
			listener.onError(error_id, new YTException());
			Log.stacktrace(e);
		}

		return false;
	}

	/**
	 * True only when the first element of "items" has brandingSettings. Malformed JSON or no items
	 * gives false.
	 */
	public static boolean checkForBrandingSetting(String json) {

		try {
			JSONObject object = new JSONObject(json);
			if (object.has("items")) {
				JSONArray items = object.getJSONArray("items");
				if (items.length() >= 1) {
					JSONObject currItem = (JSONObject) items.get(0);
					if (currItem.has("brandingSettings")) {
						return true;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	
	public static boolean checkForLogedInUser(String userDetail,Context context) {

		Log.d("JsonBuilder", "LogedInUser detail = " + userDetail);
		// Expects a form-encoded body starting "email=", the email ending at the first '&' or at
		// the end. Null or any other shape gives false.
		if(userDetail!=null && userDetail.startsWith("email=")){
			int end = userDetail.indexOf("&");
			String logedin_email_id = userDetail.substring(userDetail.indexOf("=")+1, end < 0 ? userDetail.length() : end);
			Log.d("JsonBuilder", "logedin_email_id = "+ logedin_email_id);
			
			String navcamAcnt = Settings.getInstanceOf(context).getGoogleAccount();
			// Case is ignored when comparing to the configured Google account.
			if(logedin_email_id.equalsIgnoreCase(navcamAcnt)){
				return true;
			}
		}

		return false;
	}
	
	

}

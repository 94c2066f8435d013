/*
 * Process-wide singleton that reads and writes the app's settings in the default
 * SharedPreferences. Most keys come from string resources, and the default-map key is a literal.
 * Reads return a default when a key is unset, and writes commit synchronously. Numeric choices are
 * stored as text indexes, which getInt parses and the list getters map through resource arrays.
 * The account email and the user ID are cached on first use: getUserId calls setUserId, which
 * sends the account from getGoogleAccount to ApiService and stores the "ID" field of the JSON
 * reply.
 */
package com.garvelio;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;
import com.garvelio.youtube.api.ApiService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    /**
     * Holds the first context it is given for the rest of the process.
     */
    private static Settings settings;
    private Context context;

    private Settings() {

    }

    private Settings(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; the argument of every later call is ignored.
     */
    public static Settings getInstanceOf(Context context) {
        if (settings == null) {
            settings = new Settings(context);
        }
        return settings;
    }

    public boolean isUploadToNavCam() {
        // Defaults to true, so uploading is on until the user turns it off.
        return getBoolean(context.getString(R.string.key_uploadnavcam), true);
    }

    public void setUploadToNavCam(boolean uploadToNavCam) {
        setBoolean(context.getString(R.string.key_uploadnavcam), uploadToNavCam);
    }

    public boolean isTermsAndConditionAccepted() {
        return getBoolean(context.getString(R.string.key_Terms_Condition), false);
    }

    public String getGoogleAccount() {

        String googleAccountEmail;

        // A stored email wins; the device's accounts are queried only when none is saved.
        googleAccountEmail = getString(context.getString(R.string.key_google), null);
        if (googleAccountEmail == null) {

            Account[] accounts = Utils.getGoogleAccount(context);

            String account = (accounts.length > 0) ? accounts[0].name : null;
            // If the device has no account, null is written, which removes the key, so the next
            // call looks up the accounts again.
            setGoogleAccount(account);

            return account;
        }
        return googleAccountEmail;
    }

    public String getUserId(boolean fromCheckOut) {
        String id = getString(context.getString(R.string.key_user_id), null);
        // With fromCheckOut true, this only reads the stored ID and never asks the server.
        if (!fromCheckOut && id == null) {
            setUserId();
            id = getString(context.getString(R.string.key_user_id), null);
        }
        return id;
    }

    public boolean setUserId() {
        String data = null;
        try {
            // Runs the network request on the calling thread and blocks it until ApiService
            // returns or throws.
            data = ApiService.getInstanceOf().getUserId(getGoogleAccount());
            if (data != null) {
                // getString throws JSONException when "ID" is absent, which ends up returning
                // false below.
                String _id = new JSONObject(data).getString("ID");
                if (_id != null) {
                    setString(context.getString(R.string.key_user_id), _id);
                    return true;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on any failure, logging the raw response, or null if the request threw.
        Log.d("Settings.java  setUserId", "---->" + data);

        // false means no ID was stored, so a later getUserId(false) tries the server again.
        return false;
    }

    public void setGoogleAccount(String account) {
        setString(context.getString(R.string.key_google), account);
    }

    public String getYoutubeAccount() {
        return getString(context.getString(R.string.key_youtube), null);

    }

    public void setYoutubeAccount() {
        // Only a fixed marker is stored; getYoutubeAccount returning non-null means the account is
        // linked.
        setString(context.getString(R.string.key_youtube), "yt");
    }

    public void resetYoutubeAccount() {
        setString(context.getString(R.string.key_youtube), null);
    }

    public boolean isFaceBookAccount() {
        return getBoolean(context.getString(R.string.key_facebook), false);
    }

    public void setFaceBookAccount(boolean faceBookAccount) {
        setBoolean(context.getString(R.string.key_facebook), faceBookAccount);
    }

    public void resetFaceBookAccount() {
        // Writing null removes the key, so isFaceBookAccount falls back to its default false.
        setString(context.getString(R.string.key_facebook), null);
    }

    private String getString(String key, String defValue) {
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        return userDetails.getString(key, defValue);
    }

    private void setString(String key, String value) {
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = userDetails.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void setTermsAndCondition() {
        setBoolean(context.getString(R.string.key_Terms_Condition), true);
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        return userDetails.getBoolean(key, defValue);
    }

    public int getMaxNumOfVideosStoredLocally() {
        String[] value = context.getResources().getStringArray(R.array.pref_video_stored_value);
        // The stored index selects an entry of the resource array: a stored "1" reads value[1] and
        // parses it. An index past the end of the array throws.
        return Integer.parseInt(value[getMaxVideoStoredIndex()]);
    }

    public int getMaxVideoStoredIndex() {
        return getInt(context.getString(R.string.key_videoslocally), 0);
    }

    public void setMaxNumOfVideosStoredLocally(int maxVideoToBeSaved) {
        // Stored as text because getInt reads it with getString and parses it.
        setString(context.getString(R.string.key_videoslocally), "" + maxVideoToBeSaved);
    }

    public int getMaxVideoRecordingLength() {
        String[] value = context.getResources().getStringArray(R.array.pref_capture_video_length_value);
        return Integer.parseInt(value[getMaxVideoRecordingLengthIndex()]);
    }

    public int getMaxVideoRecordingLengthIndex() {
        return getInt(context.getString(R.string.key_vlength), 0);
    }

    public void setMaxVideoRecordingLength(int length) {

        setString(context.getString(R.string.key_vlength), "" + length);
    }

    public boolean isAutoRecordStartOnShake() {
        return getBoolean(context.getString(R.string.key_autorecord), false);
    }

    public void setAutoUploadStartOnShake(boolean startsOnShake) {
        setBoolean(context.getString(R.string.key_autorecord), startsOnShake);
    }

    public boolean isUploadingStartsOnWifiOnly() {
        return getBoolean(context.getString(R.string.key_wifiupload), false);
    }

    public void setUploadingStartsOnWifiOnly(boolean startsOnWifiOnly) {
        setBoolean(context.getString(R.string.key_wifiupload), startsOnWifiOnly);
    }

    private int getInt(String key, int defValue) {
        // The default goes through the same parse path as stored text: an unset key with default 0
        // reads "0" and returns 0. Stored text that is not a number throws NumberFormatException.
        String defaultText = "" + defValue;
        return Integer.parseInt(getString(key, defaultText));
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = userDetails.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public boolean isDropBoxAccount() {

        return getBoolean(context.getString(R.string.key_dropbox), false);
    }

    public void setDropboxAccount(boolean dropBoxAccount) {
        setBoolean(context.getString(R.string.key_dropbox), dropBoxAccount);
    }

    public void saveVideoToUpload(String videoPath) {
        setString(context.getString(R.string.key_video_to_upload), videoPath);
    }
    public void setDefaultMap(String mapName) {
        // Both the key and its default are the same literal, and RecordingService compares the
        // value against it ignoring case.
        setString( "googleMap", mapName);
    }
    
    
    public String getDefaultMap() {
        return getString("googleMap", "googleMap");
    }
}

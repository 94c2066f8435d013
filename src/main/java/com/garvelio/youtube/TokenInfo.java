/*
 * Reads and writes the OAuth token fields as strings in the Store sub-store under FILENAME, and
 * one more access token under NAVCAMFILENAME. Each setter commits, which writes the whole store
 * file. The tokens live in Store, not in this map's own entries.
 */
package com.garvelio.youtube;

import com.garvelio.utils.Log;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Gives access to the stored OAuth tokens.
 */
public class TokenInfo extends HashMap<String, Object> implements Serializable  {
	
	private static final long serialVersionUID = 8253951720093606333L;
	
	private static final String NAVCAM_ACCESSTOKEN = "navcam_access_token";
	
	
	/**
	 * These keys match the fields of the token response, so the values JsonBuilder saves are read
	 * back here.
	 */
	private static final String ACCESSTOKEN = "access_token";
	private static final String EXPIRES_IN_SEC = "expires_in";
	private static final String REFRESHTOKEN = "refresh_token"; 
	
	/**
	 * Ten seconds, returned only through getThreshold_time_sec.
	 */
	private static final long THRESHOLD_TIME_SEC = 10;
	
	/**
	 * Kept in memory in seconds, not written to Store.
	 */
	private long refreshTime_sec;
	
	public String getNavcamAccessToken() {
		return Store.getInstance(GoogleConstants.NAVCAMFILENAME).getString(
				NAVCAM_ACCESSTOKEN, null);
	}

	public void setNavcamAccessToken(String accessToken) {
		Store.getInstance(GoogleConstants.NAVCAMFILENAME).setString(
				NAVCAM_ACCESSTOKEN, accessToken);
		Store.getInstance(GoogleConstants.NAVCAMFILENAME).commit();
	}

	
	protected long getThreshold_time_sec() {
		return THRESHOLD_TIME_SEC;
	}
	
	protected String getAccessToken(){
		return Store.getInstance(GoogleConstants.FILENAME).getString(ACCESSTOKEN, null);
	}
	
	protected void setAccessToken(String accessToken){
		Store.getInstance(GoogleConstants.FILENAME).setString(ACCESSTOKEN, accessToken);
		Store.getInstance(GoogleConstants.FILENAME).commit();
	}
	
	protected String getRefreshToken(){
		return Store.getInstance(GoogleConstants.FILENAME).getString(REFRESHTOKEN, null);
	}
	
	protected void setRefreshToken(String refreshToken){
		Store.getInstance(GoogleConstants.FILENAME).setString(REFRESHTOKEN, refreshToken);
		Store.getInstance(GoogleConstants.FILENAME).commit();
	}
	
	protected long getExpires_in(){
		// expires_in is stored as a string and parsed with Long.parseLong. A missing key gives 0,
		// and a non-numeric value throws NumberFormatException.
		return Store.getInstance(GoogleConstants.FILENAME).getLong(EXPIRES_IN_SEC, 0l);
	}
	
	protected void setExpires_in(long expires_in_sec){
		Store.getInstance(GoogleConstants.FILENAME).setLong(EXPIRES_IN_SEC, expires_in_sec);
		Store.getInstance(GoogleConstants.FILENAME).commit();
	}
	
	/**
	 * Clears all the stored Google tokens.
	 */
	public void logout(){
		// Only the FILENAME sub-store is cleared, so the NAVCAMFILENAME token stays.
		Store.getInstance(GoogleConstants.FILENAME).clearAll();
	}
	
	public boolean isCredendialAvail() {
		boolean avail = false;
		long expires_in = getExpires_in();
		String refreshToken = getRefreshToken();
		String accessToken = getAccessToken();
		// All three values must be present and expires_in must be above zero. Whether the token
		// has already expired is not checked.
		avail = expires_in > 0 && refreshToken != null && accessToken != null;
		return avail;
	}

	public boolean isNavCamCredendialAvail() {

		boolean avail = false;
		String navcamAccessToken = getNavcamAccessToken();
		// Logs only whether the token is null, masking its value.
		Log.d("TokenInfo.java  isNavCamCredendialAvail",  (navcamAccessToken == null ? "null" : "****"));
		Log.d("TokenInfo.java  isNavCamCredendialAvail",  "navcamAccessToken != null = "+(navcamAccessToken != null) );
		avail = navcamAccessToken != null ;
		return avail;
	}
	
	
	protected long getRefreshTime() {
		return refreshTime_sec;
	}

	protected void setRefreshTime() {
		 // Whole seconds from milliseconds. For example, 1234567890123 ms becomes 1234567890.
		 this.refreshTime_sec = System.currentTimeMillis()/1000;
	}

	
	
}

/*
 * Builds the name-value lists for each kind of request. The two token requests get form fields,
 * and the upload and delete calls get header pairs. getListForPostRequest picks the builder from
 * the PostRequestType and passes along the varargs strings by position.
 */
package com.garvelio.youtube;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequiredListQueryForPost implements GoogleConstants{

	
	/**
	 * What the strings mean depends on the type. AccessToken reads the authorization code at [0]
	 * and RefreshToken reads the refresh token at [0]. UploadRequest reads the access token at [0]
	 * and the content length at [1], and UploadVideo and DeleteVideo read only the access token at
	 * [0]. Passing fewer strings than the type reads throws ArrayIndexOutOfBoundsException.
	 */
	public static ArrayList<NameValuePair> getListForPostRequest(PostRequestType requestType,String... refreshTokenValueOrCodeValue){
		ArrayList<NameValuePair> pairs = null;
		
		switch (requestType) {
		case AccessToken:
			pairs = getListOfNameValueForAccessToken(refreshTokenValueOrCodeValue[0]);
			break;
		case RefreshToken:
			pairs = getListOfNameValueForRefreshToken(refreshTokenValueOrCodeValue[0]);
			break;
		case UploadRequest:
			pairs = getListOfNameValueForUploadRequest(refreshTokenValueOrCodeValue);
			break;
		case UploadVideo:
			pairs = getListOfNameValueForUploadVideo(refreshTokenValueOrCodeValue);
			break;
		case DeleteVideo:
			pairs = getListOfNameValueForDeleteRequest(refreshTokenValueOrCodeValue);
			break;
		// All five constants have a case, so this branch runs only for a constant added without
		// one, and it returns null.
		default:
			break;
		}
		
		return pairs;
	}
	
	private static ArrayList<NameValuePair> getListOfNameValueForAccessToken(String code){
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(KEY_C_ID, Client_ID));
		values.add(new BasicNameValuePair(KEY_C_SECRET, CLIENT_SECRET));
		values.add(new BasicNameValuePair(KEY_CODE, code));
		// The code-for-token exchange. Under OAuth 2.0 its redirect_uri must match the one sent in
		// URL_OATH.
		values.add(new BasicNameValuePair(KEY_G_TYPE, "authorization_code"));
		values.add(new BasicNameValuePair(KEY_R_URI, GoogleConstants.REDIRECT_URI));
		return values;
	}
	
	
	private static ArrayList<NameValuePair> getListOfNameValueForRefreshToken(String refreshToken){
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(KEY_C_ID, Client_ID));
		values.add(new BasicNameValuePair(KEY_C_SECRET, CLIENT_SECRET));
		// The refresh grant sends only the client credentials and the refresh token, with no
		// redirect_uri.
		values.add(new BasicNameValuePair(KEY_refresh, refreshToken));
		values.add(new BasicNameValuePair(KEY_G_TYPE, "refresh_token"));
		return values;
	}
	

	/**
	 * Headers for starting a resumable upload.
	 * 
	 * @param codes access token and content length
	 */
	private static ArrayList<NameValuePair> getListOfNameValueForUploadRequest(String[] codes){
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("Authorization", "Bearer "+codes[0]));
		values.add(new BasicNameValuePair("Content-Type", "application/json; charset=UTF-8"));
		// The total byte count of the video as a decimal string. For example, a 1 MiB file gives
		// "1048576".
		values.add(new BasicNameValuePair("X-Upload-Content-Length", codes[1]));
		values.add(new BasicNameValuePair("X-Upload-Content-Type", "video/*"));
		return values;
	}
	
	
	private static ArrayList<NameValuePair> getListOfNameValueForUploadVideo(String[] codes){
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("Authorization", "Bearer "+codes[0]));
		values.add(new BasicNameValuePair("Content-Type", "video/*"));
		return values;
	}
	

	private static ArrayList<NameValuePair> getListOfNameValueForDeleteRequest(String[] codes){
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("Authorization", "Bearer "+codes[0]));
		return values;
	}
	
	

	
	public static enum PostRequestType{
		AccessToken,
		RefreshToken,
		UploadRequest,
		UploadVideo,
		DeleteVideo
	}
	
	
	
	
}

/*
 * Sends token requests to the token endpoint and, after a first login, checks the account. The
 * flow exchanges the code, fetches the user's email, compares it with the configured account, then
 * fetches the user's channel and requires brandingSettings on it. JsonBuilder saves the returned
 * tokens into Store before these checks run, so each failed check reports onError and calls logout
 * to clear them. The class extends TokenInfo and is used as one shared instance, so it reads the
 * same stored tokens. Store.getInstance throws NullPointerException until Store.newInstance has
 * run.
 */
package com.garvelio.youtube;

import android.content.Context;

import com.garvelio.utils.Log;
import com.garvelio.youtube.utils.NetUtils;
import com.garvelio.youtube.utils.YTUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class TokenCareTaker extends TokenInfo {

	private static final long serialVersionUID = -3131140760579589964L;

	// error keys reported when the account checks after login fail
	private static final int KEY_USER_FAILED = 6;
	private static final int KEY_CHANNEL_FAILED = 5;

	private static TokenCareTaker careTaker;

	private TokenCareTaker() {
	}

	public static TokenCareTaker getInstanceOf() {
		if (careTaker == null) {
			careTaker = new TokenCareTaker();
		}
		return careTaker;
	}

	/**
	 * Requests a token; a fresh access token is also checked against the
	 * configured account and its channel.
	 */
	public boolean requestForToken(RequiredListQueryForPost.PostRequestType requestType,OnCompleteListener listener, String codes, int errorID,Context cntx) {
		try {
			
			// A single string is passed, so it lands at index 0. That fits the AccessToken and
			// RefreshToken builders.
			ArrayList<NameValuePair> pairs = RequiredListQueryForPost.getListForPostRequest(requestType, codes);
			UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(pairs);
			HttpResponse response = NetUtils.getResponseUsingPostOrPut(null,listener, GoogleConstants.URL_TOKEN, NetUtils.UploadType.POST, entity);
			// Any status below 400 counts as success.
			if (response != null && response.getStatusLine().getStatusCode()<400) {
				InputStream inputStream = response.getEntity().getContent();
				if (inputStream != null) {
					String json = YTUtils.convert2String(inputStream);
					// parseAndSaveAccessToken stores every field of the response and accepts only
					// three or more fields. When it returns false, control leaves the try block
					// and reaches the shared failure path at the end.
					boolean gotAccessToken = JsonBuilder.parseAndSaveAccessToken(json, listener, errorID);
					if(gotAccessToken){
						switch (requestType) {
						case AccessToken:
							
							// The form-field list is reused as the header list, now holding only
							// the Bearer header. The channel request below sends the same list.
							pairs.clear();
							pairs.add(new BasicNameValuePair("Authorization", "Bearer "+getAccessToken()));
							
							response = NetUtils.getResponseUsingGetOrDelete(GoogleConstants.URL_USERINFO_EMAIL,
									NetUtils.DownLoadType.GET, pairs);
							if (response != null && response.getStatusLine().getStatusCode()<400) {
								inputStream = response.getEntity().getContent();
								if (inputStream != null) {
									json = YTUtils.convert2String(inputStream);
									// Passes only when the body starts with "email=" and the
									// address matches the account in Settings, ignoring case.
									boolean isLogedInUser = JsonBuilder.checkForLogedInUser(json,cntx);
									if (isLogedInUser) {
										response = NetUtils.getResponseUsingGetOrDelete(GoogleConstants.URL_CHANNEL_LIST,
												NetUtils.DownLoadType.GET, pairs);
										if (response != null && response.getStatusLine().getStatusCode()<400) {
											inputStream = response.getEntity().getContent();
											if (inputStream != null) {
												json = YTUtils.convert2String(inputStream);
												boolean isBrandingSettingAvailable = JsonBuilder.checkForBrandingSetting(json);
												// An empty items array, or a first item without
												// brandingSettings, fails the login in the same way.
												if(!isBrandingSettingAvailable){
													// failed
													listener.onError(KEY_CHANNEL_FAILED, new YTException());
													logout();
													return false;
												}
											}else{
												// failed
												listener.onError(KEY_CHANNEL_FAILED, new YTException());
												logout();
												return false;
											}
										}else{
											// failed
											listener.onError(KEY_CHANNEL_FAILED, new YTException());
											logout();
											return false;
										}
									}else{
										// failed
										listener.onError(KEY_USER_FAILED, new YTException());
										logout();
										return false;
									}
								}else{
									// failed
									listener.onError(KEY_USER_FAILED, new YTException());
									logout();
									return false;
								}
							}else{
								// failed
								listener.onError(KEY_USER_FAILED, new YTException());
								logout();
								return false;
							}
							// Reached only when all three checks pass, so control goes on to the
							// success report.
							break;

						default:
							break;
						}
						// The errorID is passed as the request code, and this instance as the
						// result, so the listener can read the new tokens.
						listener.onSuccess(errorID, this);
						return true;
					}
				}else{
					// failed
					listener.onError(errorID, new YTException());
					return false;
				}
			}else{
				// failed
				listener.onError(errorID, new YTException());
				return false;
			}
		} catch (IllegalStateException e) {
			Log.stacktrace(e);
		} catch (UnsupportedEncodingException e) {
			Log.stacktrace(e);
		} catch (IOException e) {
			Log.stacktrace(e);
		}
		// A request that fails on the way, the network for one, fails as a refused one does; a
		// login's tokens, saved before its account checks, are dropped.
		listener.onError(errorID, new YTException());
		// Only a login clears the store here. A failed refresh keeps the tokens it had.
		if (requestType == RequiredListQueryForPost.PostRequestType.AccessToken) {
			logout();
		}
		return false;
	}
	

	/**
	 * The RefreshToken type skips the account checks. Its response is merged into the same store,
	 * so it overwrites the access token and expires_in.
	 */
	public boolean refreshAccessToken(OnCompleteListener listener){
		// A refresh never reads the context, which only the AccessToken branch uses. The error id
		// is KEY_REFRESHTOKEN.
		return requestForToken(RequiredListQueryForPost.PostRequestType.RefreshToken, listener, getRefreshToken(), YoutubeMethods.KEY_REFRESHTOKEN,null);
	}
	

}

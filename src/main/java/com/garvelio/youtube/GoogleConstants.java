/*
 * Holds the fixed strings shared by the OAuth 2.0 login and the YouTube Data API calls: form field
 * names, permission scopes, redirect settings, client credentials and endpoint addresses. Classes
 * that implement the interface, such as RequiredListQueryForPost, use the names without qualifying
 * them. URL_OATH and the list and delete URLs are built from the other constants when the
 * interface is loaded.
 */
package com.garvelio.youtube;

public interface GoogleConstants {
	/**
	 * Names of the Store sub-stores. TokenInfo keeps the OAuth token fields under FILENAME and a
	 * separate access token under NAVCAMFILENAME.
	 */
	public static final String FILENAME="TOKEN_FILE";
	public static final String NAVCAMFILENAME="NAVCAM_TOKEN_FILE";
	public static final String API_KEY = "YOUR_API_KEY";

	public static final String KEY_G_TYPE = "grant_type";
	public static final String KEY_R_URI = "redirect_uri";
	public static final String KEY_refresh = "refresh_token";
	public static final String KEY_CODE = "code";
	/**
	 * Query-string parameter names on the redirect back from the authorization page. Under OAuth
	 * 2.0 the redirect carries "error" when the user cancels and "code" when the user grants
	 * access.
	 */
	public static final String QS_CANCEL = "error";
	public static final String QS_Success = "code";

	public static final String SCOPE_READ_ONLY = "https://www.googleapis.com/auth/youtube.readonly";
	public static final String SCOPE_UPLOAD_MANAGE = "https://www.googleapis.com/auth/youtube.upload";
	public static final String SCOPE_MANAGE_ONLY = "https://www.googleapis.com/auth/youtube";
	public static final String SCOPE_YOUTUBE_PARTNER_MANAGE = "https://www.googleapis.com/auth/youtubepartner";
	public static final String SCOPE_USER_INFO = "https://www.googleapis.com/auth/userinfo.email";

	public static final String REDIRECT_URI = "http://localhost";
	/**
	 * Asking for offline access is what lets the token response carry a refresh token, which
	 * TokenInfo.isCredendialAvail requires.
	 */
	public static final String ACCESS_TYPE = "offline";
	public static final String RESPONSE_TYPE = "code";
	public static final String CONTENT_ENCODING_TYPE = "application/x-www-form-urlencoded";
	public static final String Client_ID = "YOUR_CLIENT_ID";
	public static final String KEY_C_ID = "client_id";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String KEY_C_SECRET = "client_secret";

	/**
	 * Asks for the signed-in user's own channel with its id and brandingSettings parts.
	 * JsonBuilder.checkForBrandingSetting reads the response.
	 */
	public static final String URL_CHANNEL_LIST = "https://www.googleapis.com/youtube/v3/channels?part=id%2CbrandingSettings&mine=true&key="+API_KEY;
	/**
	 * The %s is filled with String.format, with the part list for the upload.
	 */
	public static final String URL_UPLOAD = "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=%s";
	/**
	 * The %s takes the id of the video to delete.
	 */
	public static final String URL_DELETE = "https://www.googleapis.com/youtube/v3/videos?id=%s&key="+API_KEY;
	public static final String URL_USERINFO_EMAIL = "https://www.googleapis.com/userinfo/email";
	
	public static final String URL_TOKEN = "https://accounts.google.com/o/oauth2/token";
	/**
	 * The query joins the client id and the redirect URI, then the five scopes separated by '+',
	 * then response_type=code and access_type=offline.
	 */
	public static final String URL_OATH = 
			"https://accounts.google.com/o/oauth2/auth?" + 
					KEY_C_ID + "=" + Client_ID + "&" + 
					KEY_R_URI + "=" + REDIRECT_URI + "&" 
					+ "scope=" + SCOPE_USER_INFO + "+"
					+ SCOPE_MANAGE_ONLY + "+"
					+ SCOPE_READ_ONLY + "+"
					+ SCOPE_UPLOAD_MANAGE
					+ "+" + SCOPE_YOUTUBE_PARTNER_MANAGE
					+ "&" + "response_type" + "=" + RESPONSE_TYPE + "&"
					+ "access_type" + "=" + ACCESS_TYPE;

}

/*
 * Uploads a local video to YouTube and deletes remote videos, using either the user's own OAuth
 * tokens or a token fetched from the app's server, chosen by isUploadingDeletingNavCamVideo. An
 * upload takes two HTTP steps: a POST of JSON metadata answers with a Location header, and a PUT
 * to that address sends the file bytes, after which the PUT response is passed to ApiService. The
 * class is also the OnCompleteListener for its own token and upload requests: onSuccess and
 * onError switch on the key constants, set flags such as isTokenRefreshRequestSuccessFul and
 * isChannelCreated, and may post a Handler message so that handleMessage retries the upload of the
 * stored file. The counter field counts upload attempts and, together with MAX_REQUEST_COUNT,
 * decides which error statuses start another token renewal.
 */
package com.garvelio.youtube;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.utils.Log;
import com.garvelio.utils.NotifyBack;
import com.garvelio.youtube.api.ApiService;
import com.garvelio.youtube.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class YoutubeMethods implements Handler.Callback ,OnCompleteListener {

	private static int MAX_REQUEST_COUNT=5;
	private NotifyBack back;
	private static String VIDEO_FILE_FORMAT = "video/*";
	private  boolean isUploadingDeletingNavCamVideo;
	/**
	 * Incremented once per doInBackground call and not reset in this class; startUploading reads
	 * it to decide how a failing status is handled.
	 */
	private int counter;
	private Context context;
	public static final int RESULT_ERROR=0;
	public static final int RESULT_SUCCESS=1;
	public static final int RESULT_ERROR_CHANNEL_NOT_AVAIL=2;
	public static final int RESULT_ERROR_FILE_NOT_AVAIL=3;
	public static final int RESULT_ERROR_NO_INTERNET_CONNECTION=4;
	public static final int KEY_CHANNEL_FAILED=5;
	public static final int KEY_USER_LOGIN_DIFFERENT_USERNAME=6;
	/**
	 * Key and result constants share numbers (3 is also RESULT_ERROR_FILE_NOT_AVAIL, 4 is also
	 * RESULT_ERROR_NO_INTERNET_CONNECTION), so a value only means something once you know whether
	 * it arrived as a callback key or as a result code.
	 */
	public static final int KEY_NAVCAM_ACCESSTOKEN=3;
	static final int KEY_ACCESSTOKEN = 1;
	public static final int KEY_DELETING_REQUEST = 7; 
	static final int KEY_REFRESHTOKEN = 2;
	static final int KEY_INIT_ACCESSTOKEN = 0;
	public static final int KEY_UPLOADING_REQUEST=4;
	private static final String KEY_ACTION = "ACTION";
	static final String KEY_RESULT = "result";
	/**
	 * Set by onSuccess(KEY_REFRESHTOKEN) and consumed by onPostExecute, which clears it and starts
	 * one more upload each time it is found set.
	 */
	private boolean isTokenRefreshRequestSuccessFul;
	/**
	 * Kept so that onPostExecute and handleMessage can retry the same upload; handleMessage does
	 * nothing while it is null.
	 */
	private File file;
	private Handler handler;
	public static final String TOKEN_INFO="tokeninfo";
	private static final int ACTION_FRESH_ACCESS_TOKEN = 0;
	private ArrayList<String> tags;
	private String title;

	/**
	 * With this constructor, token messages go to the caller's handler instead of this class's
	 * handleMessage, and title and tags stay null, so the metadata uses the file name and only the
	 * app-name tag.
	 */
	public YoutubeMethods(Context context, boolean isUploadingDeletingNavCamVideo, Handler handler) {
		this.isUploadingDeletingNavCamVideo=isUploadingDeletingNavCamVideo;
		Store.newInstance(context, GoogleConstants.FILENAME);
		this.context=context;
		this.handler=handler;
	}
	
	public YoutubeMethods(Context context, boolean isUploadingDeletingNavCamVideo, ArrayList<String> tags, String title) {
		this.isUploadingDeletingNavCamVideo=isUploadingDeletingNavCamVideo;
		this.tags=tags;
		this.title=title;
		Store.newInstance(context, GoogleConstants.FILENAME);
		this.context=context;
		// Handler(Callback) binds to the Looper of the constructing thread, so this constructor
		// must run on a thread that has one; messages built in onSuccess and onError then reach
		// handleMessage.
		handler=new Handler(this);
	}

	/**
	 * Starts true and is set false by startUploading on a 401 from a repeated user upload;
	 * onPostExecute then returns RESULT_ERROR_CHANNEL_NOT_AVAIL.
	 */
	private boolean isChannelCreated=true;

	public void build(NotifyBack back) {
		this.back=back;
		build();
	}

	/**
	 * Both branches pass this object as the listener, so their results arrive through onSuccess
	 * and onError rather than as a return value.
	 */
	public void build() {
		if (!isUploadingDeletingNavCamVideo) {
			String YOUTUBE_SCOPES="https://www.googleapis.com/auth/userinfo.email+https://www.googleapis.com/auth/youtube+https://www.googleapis.com/auth/youtube.readonly+https://www.googleapis.com/auth/youtube.upload+https://www.googleapis.com/auth/youtubepartner";
			// The consent page asks for a code with offline access, and
			// onSuccess(KEY_INIT_ACCESSTOKEN) exchanges that code for tokens.
			WebDialog webDialog = new WebDialog(context, "https://accounts.google.com/o/oauth2/auth?client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&redirect_uri=http://localhost&scope="+YOUTUBE_SCOPES+"&response_type=code&access_type=offline"  ,android.R.style.Theme_Translucent_NoTitleBar,this);
			webDialog.show();
		} else {
			ApiService.getInstanceOf().getAccessTokenFromServer(this);
		}
	}

	/**
	 * Returns a result code synchronously; when user credentials are missing it only starts login
	 * and returns 0, and the upload resumes later through handleMessage once KEY_ACCESSTOKEN
	 * succeeds.
	 */
	public int upload(File file) {
		this.file=file;
		int result=0;
		final TokenCareTaker tokenCareTaker=TokenCareTaker.getInstanceOf();
		if (!isUploadingDeletingNavCamVideo) {
			if (tokenCareTaker.isCredendialAvail()) {
				result=uploadOnYoutube(file);
			} else {
				build();
			}
		} else {
			result=uploadOnYoutube(file);
		}
		return result;
	}
	
	/**
	 * Always returns 0 at once; the real outcome reaches onCompleteListener after the token step
	 * and the delete requests.
	 */
	public int deleteRemoteVideo(final List<String> listOfVideos, final OnCompleteListener onCompleteListener) {
		if (isUploadingDeletingNavCamVideo) {
			Log.d("YoutubeMethods", "get accesstoken from server");
			ApiService.getInstanceOf().getAccessTokenFromServer(new OnCompleteListener() {
				
				@Override
				public void onSuccess(int Key, Object values) {
					switch (Key) {
					case KEY_NAVCAM_ACCESSTOKEN:
						Log.d("YoutubeMethods", "KEY_NAVCAM_ACCESSTOKEN received");
						TokenCareTaker.getInstanceOf().setNavcamAccessToken(String.valueOf(values));
						break;

					default:
						break;
					}
					Log.d("YoutubeMethods", "server token saved");
					// The delete runs for any key; only KEY_NAVCAM_ACCESSTOKEN also stores the
					// token in TokenCareTaker.
					deleteYouTubeVideo(listOfVideos, String.valueOf(values), onCompleteListener);
				}
				
				@Override
				public void onError(int Key, YTException error) {
					Log.d("YoutubeMethods", "error getting server tokens");
					onCompleteListener.onError(Key, error);
				}
			});
		} else {
			final TokenCareTaker tokenCareTaker = TokenCareTaker.getInstanceOf();
			Log.d("YoutubeMethods", "refresh user tokens");
			tokenCareTaker.refreshAccessToken(new OnCompleteListener() {
				
				@Override
				public void onSuccess(int Key, Object values) {
					Log.d("YoutubeMethods", "user tokens refreshed");
					// The refresh result is not used directly; the delete reads the refreshed
					// token back from TokenCareTaker.
					deleteYouTubeVideo(listOfVideos, tokenCareTaker.getAccessToken(), onCompleteListener);
				}
				
				@Override
				public void onError(int Key, YTException error) {
					Log.d("YoutubeMethods", "error refreshing user tokens");
					onCompleteListener.onError(Key, error);
				}
			});
		}
		return 0;
	}
	
	protected void deleteYouTubeVideo (List<String> listOfVideos, String curToken,  OnCompleteListener onCompleteListener) {
		// The token query list is built once and reused for each video id in the loop.
		ArrayList<NameValuePair> listForGetOrDeleteRequest = RequiredListQueryForPost
				.getListForPostRequest(RequiredListQueryForPost.PostRequestType.DeleteVideo, curToken);
		Log.d("YoutubeMethods", "list = "+listForGetOrDeleteRequest);
		try {
			// Every id in the list is deleted in turn, and success is reported once all are gone;
			// the first failure is reported and ends the deleting. An empty list deletes nothing.
			for (String videoId : listOfVideos) {
				HttpResponse response = NetUtils.getResponseUsingGetOrDelete(String.format(GoogleConstants.URL_DELETE, videoId), NetUtils.DownLoadType.DELETE, listForGetOrDeleteRequest);
				Log.d("YoutubeMethods", "delete video request executed");
				if (response == null) {
					onCompleteListener.onError(RESULT_ERROR, new YTException());
					return;
				}
				Log.d("YoutubeMethods", "response not null");
				int statusCode = response.getStatusLine().getStatusCode();
				Log.d("YoutubeMethods", "status code = "+statusCode);
			
				// A 404 also counts as deleted, so a video that is already gone does not fail the
				// delete.
				if (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_NOT_FOUND) {
					continue;
				} else if (statusCode == HttpStatus.SC_UNAUTHORIZED
						&& counter <= MAX_REQUEST_COUNT) {
					onCompleteListener.onError(KEY_DELETING_REQUEST, new YTException());
				} else {
					onCompleteListener.onError(KEY_DELETING_REQUEST, new YTException());
				}
				// Any status other than 204 or 404 reports KEY_DELETING_REQUEST and stops the
				// loop; ids deleted before it stay deleted.
				return;
			}
			onCompleteListener.onSuccess(RESULT_SUCCESS, "You tube deleted");
		} catch (IllegalStateException e) {
			Log.stacktrace(e);
			onCompleteListener.onError(KEY_DELETING_REQUEST, new YTException());
		} catch (IOException e) {
			Log.stacktrace(e);
			onCompleteListener.onError(KEY_DELETING_REQUEST, new YTException());
		}
	}
	
	/**
	 * Runs both phases on the calling thread, so the code returned reflects any retries that
	 * onPostExecute started.
	 */
	private int uploadOnYoutube(File file) {
		int result=0;
		String executeResp = doInBackground(file);
		Log.d("YoutubeMethods", "result of upload = "+executeResp);
		result = onPostExecute(executeResp);
		
		return result;
	}

	protected String doInBackground(File file) {
		counter++;
		String msg="";
		
		TokenCareTaker tokenCareTaker=TokenCareTaker.getInstanceOf();
		
		Log.d("YoutubeMethods.java  doInBackground", isUploadingDeletingNavCamVideo+"    "+!tokenCareTaker.isNavCamCredendialAvail());

		// For server-token uploads without a stored token it asks for one, then checks again; the
		// upload goes ahead only if the token was stored by the time build returned.
		if(isUploadingDeletingNavCamVideo&&!tokenCareTaker.isNavCamCredendialAvail())
		{
			Log.d("YoutubeMethods.java  doInBackground", "Requesting Accesstoken");
			build();
			if (!tokenCareTaker.isNavCamCredendialAvail()) {
				// This string never equals upload_successful, so onPostExecute yields 0 unless a
				// refresh flag or the channel flag decides first.
				return context.getString(R.string.uploading_failed);
			}
		}
		
		if (startUploading(this,file,isUploadingDeletingNavCamVideo)) {
			Log.d("YoutubeMethods", "file upload successfully");
			msg =context.getString(R.string.upload_successful);
		} else {
			Log.d("YoutubeMethods", "unknown error");
			msg = context.getString(R.string.unknown_error);
		}
		
		return msg;
	}

	/**
	 * The order of checks matters: a pending token refresh wins and restarts upload, so a missing
	 * channel or a failed result is only reported when no retry is due. Example with server tokens
	 * and a 500 on every POST: tries 1 to 5 call onError(KEY_UPLOADING_REQUEST), which clears the
	 * token and sets the flag, so each retries; on try 6 counter exceeds 5, no flag is set, and
	 * the result is 0.
	 */
	protected int onPostExecute(String result) {
		int resultCode=0;
		if (isTokenRefreshRequestSuccessFul) {
			isTokenRefreshRequestSuccessFul=false;
			resultCode=upload(file);
		} else if (!isChannelCreated) {
			resultCode=RESULT_ERROR_CHANNEL_NOT_AVAIL;
		} else if (result.equalsIgnoreCase(context.getString(R.string.upload_successful))) {
			resultCode=RESULT_SUCCESS;
		}
		else {
			Log.d("YoutubeMethods", "onPostExecute result error ");
		}
		return resultCode;
	} 
	

	/**
	 * Returns true only when the POST returns a status of 205 or lower and the PUT returns a
	 * response; a PUT status of 400 or more still returns true but skips the server report.
	 */
	public boolean startUploading(OnCompleteListener onCompleteListener, File file,boolean isNavCamVideo) {
		boolean isResponseValid = false;
		try {
			final String videoParameters = getVideoParametersJSONString(file,title,tags);
			final String accessToken;
			if (isNavCamVideo) {
				accessToken=TokenCareTaker.getInstanceOf().getNavcamAccessToken();
			} else {
				accessToken=TokenCareTaker.getInstanceOf().getAccessToken();
			}
			Log.d("YoutubeMethods", "startUploading with accesstoken");
			ArrayList<NameValuePair> listForPostRequest = RequiredListQueryForPost
					.getListForPostRequest(RequiredListQueryForPost.PostRequestType.UploadRequest, accessToken,file.length()+"");
			StringEntity stringEntity = NetUtils.getStringEntity(videoParameters);
			HttpResponse responseUsingPostOrPut = NetUtils.getResponseUsingPostOrPut(listForPostRequest, onCompleteListener,
					String.format(GoogleConstants.URL_UPLOAD,
							"snippet,status,contentDetails"),NetUtils.UploadType.POST, stringEntity);

			if (responseUsingPostOrPut == null) {
				isResponseValid = false;
				return isResponseValid;
			} else if (responseUsingPostOrPut != null) {
				isResponseValid = true;
			}
			int statusCode=responseUsingPostOrPut.getStatusLine().getStatusCode();
			// For user uploads a 401 on the first try goes to the next branch and starts a token
			// refresh; a 401 on a later try is taken to mean the account has no channel.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED
					&& counter>1&&!isNavCamVideo ) {
				isChannelCreated=false;
				isResponseValid = false;
			} else if (statusCode > HttpStatus.SC_RESET_CONTENT
					&& counter <= MAX_REQUEST_COUNT) {
				onCompleteListener.onError(KEY_UPLOADING_REQUEST, new YTException());
				isResponseValid = false;
			} else if (statusCode > HttpStatus.SC_RESET_CONTENT) {
				isResponseValid = false;
			} else {
				// the Location header carries the resumable upload location
				Header locationHeader = responseUsingPostOrPut.getFirstHeader("Location");
				String uploadURL = locationHeader.getValue();
				ArrayList<NameValuePair> listForPutRequest = RequiredListQueryForPost
						.getListForPostRequest(RequiredListQueryForPost.PostRequestType.UploadVideo, accessToken,file.length()+"");
				FileEntity fileEntity = NetUtils.getFileEntity(file, VIDEO_FILE_FORMAT);
				
				Log.d("YoutubeMethods.java  startUploading using url = ", uploadURL+"");
				HttpResponse responseUsingPut = NetUtils.getResponseUsingPostOrPut(listForPutRequest, onCompleteListener,
						uploadURL,NetUtils.UploadType.PUT, fileEntity);
				
				if (responseUsingPut == null) {
					isResponseValid = false;
					return isResponseValid;
				} else if (responseUsingPut != null) {
					isResponseValid = true;
				}
				
				if (isResponseValid && responseUsingPut.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
					// The PUT response body is forwarded with the user id and a "Navcam" or "User"
					// label.
					ApiService.getInstanceOf().sendUploadingDetailsToServer(
							ApiService.getInstanceOf(), 
							responseUsingPut.getEntity().getContent(), 
							Settings.getInstanceOf(context).getUserId(false),
							isNavCamVideo ? "Navcam":"User");
				}
			}

		} catch (IOException e) {
			Log.stacktrace(e);
			isResponseValid = false;
		}
		return isResponseValid;
	}

	/**
	 * This builds a list of JSON strings, comma-separated without a trailing comma, e.g. [A, b]
	 * gives "A","b". An empty list gives an empty string.
	 */
	private String getTags(ArrayList<String> tags) {
		String tagList="";
		for (int i = 0; i < tags.size(); i++) {
			tagList+=JSONObject.quote(tags.get(i));
			if (i!=(tags.size()-1)) {
				tagList+=",";
			}
		}
		return tagList;
	}

	/**
	 * Only title and tags need quoting here; the other values are fixed literals. Example: title
	 * null, file a.mp4, tags [x] gives tags "<app name>","x" and title "a.mp4", with privacy
	 * unlisted. A null file gives null.
	 */
	private String getVideoParametersJSONString(File file,String passedTitle,ArrayList<String> userTags) {
		String result = null;
		if (file == null) {
			result = null;
		} else {
			String pattern = "{\"snippet\":{\"categoryId\":\"%s\", \"description\":\"%s\", \"tags\":[%s], \"title\":%s}, \"status\":{\"privacyStatus\":\"%s\"}}";
			final String title;
			// A null or blank title falls back to the file name.
			if (passedTitle==null||passedTitle.trim().length()<1) {
				title = "" + file.getName();	
			} else {
				title=passedTitle;
			}
			// The account is only logged; it is not put into the JSON.
			final String email = Settings.getInstanceOf(context).getGoogleAccount();
			final String description = "description";
			Log.d("YoutubeMethods.java  setVideoParameters", ""+email);
			ArrayList<String> list=new ArrayList<String>();
			list.add(context.getString(R.string.app_name));
			if (userTags != null) {
				// User tags follow the app-name tag, which is always first.
				list.addAll(list.size(),userTags);
			}
			String tags = getTags(list);
			String categoryId = "22";
			final String status = "unlisted";
			result = String.format(pattern, categoryId, description, tags, JSONObject.quote(title), status);
		}

		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result=true;
		Bundle bundle = msg.getData();
		
		if (this.file==null) {
			result= false;
		} else {
			switch (bundle.getInt(KEY_ACTION)) {
			case KEY_ACCESSTOKEN:
			case KEY_NAVCAM_ACCESSTOKEN:
				if (bundle.getInt(KEY_RESULT)==RESULT_SUCCESS) {
					upload(file);
				}
				break;
	
			default:
				break;
			}
		}
		return result;
	}

	@Override
	public void onSuccess(final int Key, final Object values) {
		Log.d("YoutubeMethods.java  onSuccess", "");
		switch (Key) {
		case YoutubeMethods.KEY_INIT_ACCESSTOKEN:
			// The auth code from the dialog is exchanged on a new thread, and the result comes
			// back here as KEY_ACCESSTOKEN.
			new Thread(new Runnable() {
				@Override
				public void run() {
					TokenCareTaker.getInstanceOf().requestForToken(RequiredListQueryForPost.PostRequestType.AccessToken,YoutubeMethods.this, String.valueOf(values), KEY_ACCESSTOKEN, context);
				}
			}).start();
			break;
			
		case YoutubeMethods.KEY_ACCESSTOKEN:
			Message msg=new Message();
			Bundle data=new Bundle();
			data.putInt(KEY_ACTION, Key);
			data.putInt(KEY_RESULT, RESULT_SUCCESS);
			msg.setData(data);
			// Marks the account and notifies NotifyBack before posting, so the caller learns of
			// the login even if no file is waiting to upload.
			Settings.getInstanceOf(context).setYoutubeAccount();
			sendCallBack(true,null);
			if (handler!=null) {
				handler.sendMessage(msg);
			}
			break;
		case YoutubeMethods.KEY_REFRESHTOKEN:
			// Only sets the flag; onPostExecute acts on it after the current attempt ends.
			isTokenRefreshRequestSuccessFul=true;
			break;
			
		case YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN:
			TokenCareTaker.getInstanceOf().setNavcamAccessToken(String.valueOf(values));
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onError(final int Key, YTException error) {
		Log.d("YoutubeMethods.java  onError", "");
		switch (Key) {
		case YoutubeMethods.KEY_INIT_ACCESSTOKEN:
			sendCallBack(false,null);
			break;
		case YoutubeMethods.KEY_ACCESSTOKEN:
			Message msg=new Message();
			Bundle data=new Bundle();
			data.putInt(KEY_ACTION, KEY_INIT_ACCESSTOKEN);
			data.putInt(KEY_RESULT, RESULT_ERROR);
			msg.setData(data);
			sendCallBack(false,null);
			if (handler!=null) {
				handler.sendMessage(msg);
			}
			break;
			
		case YoutubeMethods.KEY_REFRESHTOKEN:
			isTokenRefreshRequestSuccessFul=false;
			break;
			
		case YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN:
			TokenCareTaker.getInstanceOf().setNavcamAccessToken(null);
			break;
			
		case YoutubeMethods.KEY_UPLOADING_REQUEST:
			// Upload failures reported by startUploading lead to a token renewal before
			// onPostExecute decides whether to retry.
			generateValidAccessToken();
			break;
		case KEY_CHANNEL_FAILED:
			Bundle bundle = new Bundle();
			// The message is keyed by the constant turned into text, so the receiver looks it up
			// with "5".
			bundle.putString(KEY_CHANNEL_FAILED + "", context.getString(R.string.it_seems_like_you_have_not_created_a_channel_please_create_a_channel_first_and_login_again));
			sendCallBack(false,bundle);
			break;
		case KEY_USER_LOGIN_DIFFERENT_USERNAME:
			Bundle bundle2 = new Bundle();
			bundle2.putString(KEY_USER_LOGIN_DIFFERENT_USERNAME + "", "Please login with the gmail account you register with the navcam.");
			sendCallBack(false,bundle2);
			break;
		default:
			break;
		}
	}

	/**
	 * User tokens are refreshed and the result comes back through onSuccess or onError; for server
	 * tokens the stored token is cleared and the refresh counted as successful right away, so the
	 * next doInBackground fetches a new one.
	 */
	private void generateValidAccessToken() {
		if (!isUploadingDeletingNavCamVideo) {
			TokenCareTaker.getInstanceOf().refreshAccessToken(this);
		} else {
			TokenCareTaker.getInstanceOf().setNavcamAccessToken(null);
			onSuccess(KEY_REFRESHTOKEN, null);
		}
	}
	
	/**
	 * Does nothing unless build(NotifyBack) supplied a receiver; results are reported against
	 * R.id.btn_youtube.
	 */
	private void sendCallBack(boolean status,Bundle bundle) {
		if (back != null) {
			back.notify(status,R.id.btn_youtube,bundle);
		}
	}

}

/*
 * Sends form-encoded POST requests to the single HOST endpoint through NetUtils and hands the
 * outcome to an OnCompleteListener, keeping one shared instance. Each request is told apart by its
 * form fields, such as "action", "register" or "getAccessToken", with nested parameters packed as
 * JSON text. The paging values next and total are set from outside with setNext and setTotal and
 * read by getVideoDetailsFromServer to choose which page to ask for. Most methods log
 * IllegalStateException and IOException and report them through onError, while getUserId throws
 * them to its caller.
 */
package com.garvelio.youtube.api;

import com.garvelio.utils.Log;
import com.garvelio.youtube.OnCompleteListener;
import com.garvelio.youtube.YTException;
import com.garvelio.youtube.YoutubeMethods;
import com.garvelio.youtube.utils.NetUtils;
import com.garvelio.youtube.utils.YTUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ApiService implements OnCompleteListener{
	
	/**
	 * host url
	 */
	private static final String HOST = "https://www.appservice.example/api/";
	
	static final int KEY_ACCESSTOKEN = 1;

    private static ApiService service;

	
	/**
	 * key value pair in posting data to server
	 */
	public static final String BELONG_TO = "belong_to"; 
	
	/**
	 * Paging state: next is the page cursor sent with the next video request, and an empty next
	 * means no page is left to fetch; total is sent only on a refresh.
	 */
	private String next = "1", total = "0";
	
	private ApiService(){
		//Constructor to prevent instantiation from other class
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ApiService getInstanceOf(){
		if(service == null){
            service = new ApiService();
        }
		return service;
	}
	
	/**
	 * send uploading details of the youtube video to server  
	 * @param streams stream holding the upload details
	 * @param values user id and the belong_to value
	 * @return true if a user id was given
	 */
	public boolean sendUploadingDetailsToServer(OnCompleteListener listener,
            InputStream streams, String... values)
	{
		// Becomes true whenever values[0] is non-null, even if the request or reading its response
		// fails, because those exceptions are only logged.
		boolean result = false;
		
		ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		
		// values needs at least one entry, and a second one whenever the first is non-null, or the
		// array access throws.
		if(values[0] != null){
			
			valuePairs.add(new BasicNameValuePair("USER_ID", values[0]));
			valuePairs.add(new BasicNameValuePair(BELONG_TO, values[1]));
			
			Log.d("ApiService.java  sendUploadingDetailsToServer", ""+valuePairs);
			
			try {
				// The whole stream is read into one string and sent as the "data" field beside the
				// user id and belong_to.
				String jsonString = YTUtils.convert2String(streams);
				valuePairs.add(new BasicNameValuePair("data", jsonString));
				Log.d("ApiService.java", "sendUploadingDetailsToServer = "+jsonString);
				UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(valuePairs);
				HttpResponse httpResponse = NetUtils.getResponseUsingPostOrPut(null, listener, HOST, NetUtils.UploadType.POST, entity);
				Log.d("ApiService.java" , "Server Response = "+YTUtils.convert2String(httpResponse.getEntity().getContent()));
			} catch (IllegalStateException e) {
				Log.stacktrace(e);
			} catch (IOException e) {
				Log.stacktrace(e);
			}
		    
			result = true;
		}
		return result;
	}
	
	public void setNext(String value){
		next = value;
	}
	
	public void setTotal(String value){
		total = value;
	}
	
	public void sendVideoDetailsForDeletion(OnCompleteListener listener, ArrayList<String> values){
		// The ids become one JSON array under key "id", sent as the "query" field with action
		// deleteVideos.
		String jsonArray = YTUtils.makeJSONArray("id", values);
		
		ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("action", "deleteVideos"));
		valuePairs.add(new BasicNameValuePair("query", jsonArray));
		
		Log.d("ApiService.java  sendUploadingDetailsForDeletion", ""+jsonArray);
		
		try {
			UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(valuePairs);
			HttpResponse httpResponse = NetUtils.getResponseUsingPostOrPut(null, listener, HOST, NetUtils.UploadType.POST, entity);
			// A null response counts as failure, and every outcome is reported with key -1.
			if(httpResponse == null){
				listener.onError(-1, new YTException());
			}else{
				String result = YTUtils.convert2String(httpResponse.getEntity().getContent());
				Log.d("ApiService", "Video Deletion response = "+result);
				listener.onSuccess(-1, result);
			}
		} catch (IllegalStateException e) {
			Log.stacktrace(e);
			listener.onError(-1, new YTException());
		} catch (IOException e) {
			Log.stacktrace(e);
			listener.onError(-1, new YTException());
		}
	}

	public void getVideoDetailsFromServer(OnCompleteListener listener,
            String userId, String belongs_To, boolean isAppRefresh)
	{
		String jsonParams ="";

		Log.d("ApiService", "page loading = "+next);

		// Asks the server only on a refresh or while a next page remains; for example, with next
		// set to "" and isAppRefresh false, no request is made and onSuccess gets a null body.
		if(isAppRefresh || !next.trim().equalsIgnoreCase(""))
		{
			if(userId == null) 
			{
				// A missing user id is reported with a null error object, unlike the YTException
				// used for the other failures.
				listener.onError(-1, null);
			}
			else
			{
				ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
				valuePairs.add(new BasicNameValuePair("USER_ID", userId));
				
				if(belongs_To != null)
				{
					valuePairs.add(new BasicNameValuePair(BELONG_TO, belongs_To));
				}
				
				// The user id and optional belong_to are packed into one JSON string for the
				// "query" field, then the list is cleared so it can hold the outer form fields.
				jsonParams = YTUtils.makeJSON(valuePairs);
				valuePairs.clear();
	
				// A refresh sends the stored total and an empty next; otherwise the current cursor
				// goes out, so after setNext("3") the request posts next=3.
				if(isAppRefresh)
				{
					Log.d("ApiService", "totalVideos = "+total);
					valuePairs.add(new BasicNameValuePair("totalVideos", total));
					valuePairs.add(new BasicNameValuePair("next", ""));
				}
				else if(!next.trim().equalsIgnoreCase(""))
				{
					// Reached only when not refreshing, where the outer test already ensured next
					// is non-empty.
					valuePairs.add(new BasicNameValuePair("next", next));
				}
				
				valuePairs.add(new BasicNameValuePair("action", "getVideos"));
				valuePairs.add(new BasicNameValuePair("query", jsonParams));
				
				Log.d("ApiService.java  sendUploadingDetailsToServer", ""+jsonParams);
				
				try 
				{
					UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(valuePairs);
					HttpResponse httpResponse = NetUtils.getResponseUsingPostOrPut(null, listener, HOST, NetUtils.UploadType.POST, entity);
					if(httpResponse == null){
						listener.onError(-1, new YTException());
					}else{
						String body = YTUtils.convert2String(httpResponse.getEntity().getContent());
						// The raw body goes to the listener unparsed, before it is logged.
						listener.onSuccess(-1, body);
						Log.d("ApiService", ""+body);
					}
				} catch (IllegalStateException e) {
					Log.stacktrace(e);
					listener.onError(-1, new YTException());
				} catch (IOException e) {
					Log.stacktrace(e);
					listener.onError(-1, new YTException());
				}
			}
		}
		else
		{
			listener.onSuccess(-1, null);
		}
	}
	
	/**
	 * get user id from server
	 * @param emailId email id of the user
	 * @return user id
	 * @throws IOException 
	 * @throws IllegalStateException 
	 */
	public String getUserId(String emailId) throws IllegalStateException, IOException{
		
		String result = null;
		// A null email returns null without any request.
		if(emailId != null)
		{
			ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
			valuePairs.add(new BasicNameValuePair("register", "1"));
			valuePairs.add(new BasicNameValuePair("email", emailId));
	
			UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(valuePairs);
			// This instance is passed as the listener, so any callback from NetUtils here only
			// logs.
			HttpResponse httpResponse = NetUtils.getResponseUsingPostOrPut(null, this, HOST, NetUtils.UploadType.POST, entity);
			InputStream inputStream = null;
			if(httpResponse != null){
				inputStream = httpResponse.getEntity().getContent();
			}
			// The whole response body is returned as the user id string, with no parsing.
			result = YTUtils.convert2String(inputStream);
		}
		return result;
	}

	public void getAccessTokenFromServer(OnCompleteListener listener){
		try {
			Log.d("ApiService.java  getAccessToken", "1");
			ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
			valuePairs.add(new BasicNameValuePair("getAccessToken", "1"));
			
			UrlEncodedFormEntity entity = NetUtils.getURLEncodeEntity(valuePairs);
			HttpResponse httpResponse = NetUtils.getResponseUsingPostOrPut(null, listener, HOST, NetUtils.UploadType.POST, entity);
			InputStream inputStream = null;
			// Status 400 and above counts as failure, e.g. 401 ends in onError with
			// KEY_NAVCAM_ACCESSTOKEN.
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() < 400){
				inputStream = httpResponse.getEntity().getContent();
			}
			if(inputStream != null)
			{
				try
				{
					Log.d("ApiService", "getAccessToken 3");
					String result = YTUtils.convert2String(inputStream);
					// Only the access_token field of the JSON body is passed on; a JSONException
					// falls through to the onError below.
					String accessToken = YTUtils.getJsonStringAtKey(result, "access_token");
					Log.d("ApiService", "getAccessToken received");
					// KEY_NAVCAM_ACCESSTOKEN marks the access-token result in both callbacks. The
					// return skips the trailing onError.
					listener.onSuccess(YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN, accessToken);
					return;
				} catch (JSONException e) 
				{
					Log.stacktrace(e);
				}
			}
			listener.onError(YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN, new YTException());
		} catch (IllegalStateException e) {
			Log.stacktrace(e);
			listener.onError(YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN, new YTException());
		} catch (IOException e) {
			Log.stacktrace(e);
			listener.onError(YoutubeMethods.KEY_NAVCAM_ACCESSTOKEN, new YTException());
		}
	}
	
	/**
	 * These callbacks only log, since the instance serves as its own listener in getUserId.
	 */
	@Override
	public void onSuccess(int Key, Object values)
	{
		Log.d("ApiService", "onSuccess");
	}

	@Override
	public void onError(int Key, YTException error)
	{
		Log.d("ApiService", "onError");
	}
}

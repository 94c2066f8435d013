/*
 * Holds three video stream URLs read from a JSON object under the keys "1", "5" and "6", returned
 * by the RTSP_1, HTTP and RTSP_2 getters that Data.getContent chooses between.
 */
package com.garvelio.youtube.model;

import com.garvelio.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Content {
	public enum ContentType{
		RTSP_1,
		HTTP,
		RTSP_2

	}
	private String videoContentRtspUrl1;
	private String videoContentUrl;
	private String videoContentRtspUrl2;

	/**
	 * A missing or non-string key is logged rather than thrown, so that URL and any read after it
	 * stay null.
	 */
	public Content(JSONObject content) {
		try {
			setData(content);
		} catch (JSONException e) {
			Log.stacktrace(e);
		}
	}

	public String getVideoContentRtspUrl1() {
		return videoContentRtspUrl1;
	}

	public String getVideoContentRtspUrl2(){
		return videoContentRtspUrl2;
	}

	public String getVideoContentUrl() {
		return videoContentUrl;
	}

	private void setData(JSONObject content) throws JSONException {
		videoContentRtspUrl1 = content.getString("1");
		videoContentUrl = content.getString("5");
		videoContentRtspUrl2 = content.getString("6");
	}
}

/*
 * Reads a small and a high thumbnail URL from JSON. In the data layout it takes sqDefault and
 * hqDefault; in the other layout it takes the url of the medium and high objects. Thumbs chooses
 * between the two in Data.getThumbnails.
 */
package com.garvelio.youtube.model;

import com.garvelio.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnails {
	private String thumbnail_small;
	private String thumbnail_high;

	public Thumbnails(JSONObject thumbnails,boolean setData) {
		try {
			if(setData){
				setData(thumbnails);	
			}else{
				setDump(thumbnails);
			}
		} catch (JSONException e) {
			// A failure is logged, and the URLs not yet read stay null.
			Log.stacktrace(e);
		}
	}

	public String getThumbnail_high() {
		return thumbnail_high;
	}

	public String getThumbnail_small() {
		return thumbnail_small;
	}

	private void setData(JSONObject thumbnails) throws JSONException {
		this.thumbnail_small = thumbnails.getString("sqDefault");
		this.thumbnail_high = thumbnails.getString("hqDefault");
		
	}
	private void setDump(JSONObject thumbnails) throws JSONException {
		thumbnail_small = thumbnails.getJSONObject("medium").getString("url");
		thumbnail_high = thumbnails.getJSONObject("high").getString("url");
	}
public enum Thumbs{
	SMALL,HIGH
}
}

/*
 * Parses one video entry from JSON in one of two layouts, chosen by the setData flag, and serves
 * its fields plus its stream and thumbnail URLs through the Content and Thumbnails enums. With the
 * flag set, the fields come from a nested "data" object that also carries duration and content.
 * Without it, they come from a top-level id plus a "snippet" object, and duration and content stay
 * null. Unlike Content and Thumbnails, a parse failure here reaches the caller as a JSONException.
 */
package com.garvelio.youtube.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {
	private Content content;
	private Thumbnails thumbnails;
	private String duration;
	public String getDuration() {
		return duration;
	}

	private String title;
	private String id;
	private String updated;
	private String belongsTo;
	public Data(JSONObject complete, String belongsTo, boolean setData) throws JSONException {
		if(setData){
			setData(complete.getJSONObject("data"), belongsTo, setData);
		}
		else{
			setDump(complete, belongsTo, setData);
		}
	}

	/**
	 * Reads content, which only the data layout sets.
	 */
	public String getContent(Content.ContentType type) {
		String val = null;
		switch (type) {
		case RTSP_1:
			val = content.getVideoContentRtspUrl1();
			break;
		case RTSP_2:
			val = content.getVideoContentRtspUrl2();
			break;
		case HTTP:
			val = content.getVideoContentUrl();
			break;

		}
		return val;
	}

	public String getId() {
		return id;
	}

	public String getThumbnails(Thumbnails.Thumbs type) {
		String val = null;
		switch (type) {
		case SMALL:
			val = thumbnails.getThumbnail_small();
			break;
		case HIGH:
			val = thumbnails.getThumbnail_high();
			break;

		}
		return val;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdated() {
		return updated;
	}

	/**
	 * For belongsTo, "Navcam" in any letter case keeps the caller's spelling, so "navcam" stays
	 * "navcam"; any other non-null value, even a blank one, becomes "YouTube"; and null becomes
	 * "????".
	 */
	private void setData(JSONObject complete, String belongsTo, boolean setData) throws JSONException {
		id = complete.getString("id");
		title = complete.getString("title");
		duration = complete.getString("duration");
		updated = complete.getString("uploaded");
		JSONObject content = complete.getJSONObject("content");
		this.content = new Content(content);
		JSONObject thumbnails = complete.getJSONObject("thumbnail");
		this.thumbnails = new Thumbnails(thumbnails,setData);
		if(belongsTo != null && belongsTo.equalsIgnoreCase("Navcam")){
			this.belongsTo = belongsTo;
		}else if(belongsTo != null){
			this.belongsTo = "YouTube";
		}else{
			this.belongsTo = "????";
		}
	}

	private void setDump(JSONObject complete, String belongsTo, boolean setData) throws JSONException {
		id = complete.getString("id");
		JSONObject snippet = complete.getJSONObject("snippet");
		title = snippet.getString("title");
		updated = snippet.getString("publishedAt");
		JSONObject thumbnails = snippet.getJSONObject("thumbnails");
		this.thumbnails = new Thumbnails(thumbnails,setData);
		// In this layout a null or blank belongsTo leaves the field null instead of setting
		// "????".
		if(belongsTo != null && belongsTo.equalsIgnoreCase("Navcam")){
			this.belongsTo = belongsTo;
		}else if(belongsTo != null && belongsTo.trim().length()>0){
			this.belongsTo = "YouTube";
		}
	}
	public String getBelongsTo(){
		return belongsTo;
	}
}

package com.lz.social.model;

import org.json.JSONObject;

/**
 * A magazine entered in an activity (hotList/newList of activity/detail.json, activity/hot_more
 * and last_more).
 */
public class ActivityItem2 {
	public String mid;
	public String title;
	public String imageUrl;
	public String path;
	public int viewCount;

	public ActivityItem2 parse(JSONObject json) {
		mid = json.optString("mid");
		title = json.optString("title");
		imageUrl = json.optString("imageUrl");
		path = json.optString("path");
		viewCount = json.optInt("viewCount");
		return this;
	}
}

/*
 * Reads one carousel page from JSON: fromJson fills every field and returns this. For an ad page
 * only imageUrl has content, so the other strings come back empty and the three counts 0.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * One page of the home carousel (magazine/marquee.json); ad pages carry only imageUrl.
 */
public class MarqueeItem {
	public String id;
	public String imageUrl;
	public String url;
	public String title;
	public String nickName;
	public String date;
	public int viewCount;
	public int favoriteCount;
	public int commentCount;

	public MarqueeItem fromJson(JSONObject json) {
		id = json.optString("id");
		imageUrl = json.optString("imageUrl");
		url = json.optString("url");
		title = json.optString("title");
		nickName = json.optString("nickName");
		date = json.optString("date");
		viewCount = json.optInt("viewCount");
		favoriteCount = json.optInt("favoriteCount");
		commentCount = json.optInt("commentCount");
		return this;
	}
}

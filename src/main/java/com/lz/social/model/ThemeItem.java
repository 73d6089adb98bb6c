package com.lz.social.model;

import org.json.JSONObject;

/**
 * One magazine of magazine/theme.json and theme/more.json; items sharing a themeId form one row.
 * Ad items are built locally with mediaUrl set instead of a mid.
 */
public class ThemeItem {
	public String themeId;
	public String themeName;
	public String mid;
	public String title;
	public String imageUrl;
	public int viewCount;
	public String tag;
	public String path;
	public String mediaUrl;

	public ThemeItem parse(JSONObject json) {
		themeId = json.optString("themeId");
		themeName = json.optString("themeName");
		mid = json.optString("mid");
		title = json.optString("title");
		imageUrl = json.optString("imageUrl");
		viewCount = json.optInt("viewCount");
		tag = json.optString("tag");
		path = json.optString("path");
		return this;
	}

	public ThemeItem fromJson(JSONObject json) {
		return parse(json);
	}
}

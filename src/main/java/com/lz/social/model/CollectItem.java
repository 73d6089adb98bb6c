/*
 * Copies one magazine row's JSON keys into public fields, one key per field, and parse returns
 * this so a row can be built and filled in one expression. Missing string keys give empty strings
 * and missing counts give 0.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * A magazine in a user's list (user/magazine.json, user/favorite.json, album/magazine.json).
 */
public class CollectItem {
	public String mid;
	public String title;
	public String cover;
	public String path;
	public String date;
	public int viewCount;
	public int favorCount;
	public int commentCount;
	public String authorUid;
	public String authorName;
	public String authorAvatar;

	public CollectItem parse(JSONObject json) {
		mid = json.optString("mid");
		title = json.optString("title");
		cover = json.optString("cover");
		path = json.optString("path");
		date = json.optString("date");
		viewCount = json.optInt("viewCount");
		favorCount = json.optInt("favorCount");
		commentCount = json.optInt("commentCount");
		authorUid = json.optString("authorUid");
		authorName = json.optString("authorName");
		authorAvatar = json.optString("authorAvatar");
		return this;
	}
}

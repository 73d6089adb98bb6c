package com.lz.social.model;

import org.json.JSONObject;

/**
 * One ranked magazine of magazine/ranking.json. The ad row is built locally with media set and
 * no mid.
 */
public class PostInfo {
	public String mid;
	public String title;
	public String imageUrl;
	public String path;
	public String nickName;
	public String authorId;
	public String authorBgUrl;
	public int viewCount;
	public String media;

	public PostInfo parse(JSONObject json) {
		mid = json.optString("mid");
		title = json.optString("title");
		imageUrl = json.optString("imageUrl");
		path = json.optString("path");
		nickName = json.optString("nickName");
		authorId = json.optString("authorId");
		authorBgUrl = json.optString("authorBgUrl");
		viewCount = json.optInt("viewCount");
		return this;
	}

	public PostInfo fromJson(JSONObject json) {
		return parse(json);
	}
}

package com.lz.social.model;

import org.json.JSONObject;

/**
 * One magazine of magazine/hot.json. type (and itemType, which the list groups on) 10 is a
 * full-width row; ad rows are built locally with mediaPath set instead of an id.
 */
public class HotItem {
	public String id;
	public String title;
	public String imagePath;
	public int type;
	public int itemType;
	public String date;
	public int viewCount;
	public int flCount;
	public int plCount;
	public String avatarPath;
	public String nickName;
	public String url;
	public String userId;
	public String mediaPath;

	public HotItem parse(JSONObject json) {
		id = json.optString("id");
		title = json.optString("title");
		imagePath = json.optString("imagePath");
		type = json.optInt("type");
		itemType = type;
		date = json.optString("date");
		viewCount = json.optInt("viewCount");
		flCount = json.optInt("flCount");
		plCount = json.optInt("plCount");
		avatarPath = json.optString("avatarPath");
		nickName = json.optString("nickName");
		url = json.optString("url");
		userId = json.optString("userId");
		return this;
	}
}

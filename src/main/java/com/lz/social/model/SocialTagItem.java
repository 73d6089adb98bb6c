package com.lz.social.model;

import org.json.JSONObject;

/**
 * A theme tag found by theme/search.json, with its magazine count.
 */
public class SocialTagItem {
	public String name;
	public int count;

	public SocialTagItem fromJson(JSONObject json) {
		name = json.optString("name");
		count = json.optInt("count");
		return this;
	}
}

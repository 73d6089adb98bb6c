/*
 * Reads a result's id, name and imageUrl with optString, so missing keys become empty strings;
 * fromJson calls parse, and both return this.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * An activity (event) found by activity/search.json.
 */
public class ActivityItem {
	public String id;
	public String name;
	public String imageUrl;

	public ActivityItem parse(JSONObject json) {
		id = json.optString("id");
		name = json.optString("name");
		imageUrl = json.optString("imageUrl");
		return this;
	}

	public ActivityItem fromJson(JSONObject json) {
		return parse(json);
	}
}

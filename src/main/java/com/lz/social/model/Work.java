/*
 * Reads one magazine search hit (id, title, image and link url) from JSON, with missing keys
 * becoming empty strings.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * A magazine found by magazine/search.json.
 */
public class Work {
	public String id;
	public String title;
	public String imageUrl;
	public String url;

	public Work fromJson(JSONObject json) {
		id = json.optString("id");
		title = json.optString("title");
		imageUrl = json.optString("imageUrl");
		url = json.optString("url");
		return this;
	}
}

/*
 * Reads one author search hit from its JSON object; a missing key leaves that field an empty
 * string.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * A user found by author/search.json.
 */
public class Author {
	public String uid;
	public String nickName;
	public String avatarUrl;

	public Author fromJson(JSONObject json) {
		uid = json.optString("uid");
		nickName = json.optString("nickName");
		avatarUrl = json.optString("avatarUrl");
		return this;
	}
}

/*
 * Fills the featured author's four fields from its JSON object, with missing keys left as empty
 * strings.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * The featured author of magazine/daren_new.json.
 */
public class DarenInfo {
	public String userId;
	public String nickName;
	public String avatarUrl;
	public String signature;

	public DarenInfo parse(JSONObject json) {
		userId = json.optString("userId");
		nickName = json.optString("nickName");
		avatarUrl = json.optString("avatarUrl");
		signature = json.optString("signature");
		return this;
	}

	/**
	 * Delegates to parse, so both names fill the same fields and return this.
	 */
	public DarenInfo fromJson(JSONObject json) {
		return parse(json);
	}
}

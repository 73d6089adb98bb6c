package com.lz.social.model;

import org.json.JSONObject;

/**
 * One binding of user/sns_bindings.json: type 10 WeChat, 20 Sina, 30 QQ, 40 mobile; status 1 =
 * bound; accountId the bound account (the number for mobile).
 */
public class SnsStatus {
	public int type;
	public int status;
	public String accountId;

	public SnsStatus fromJson(JSONObject json) {
		type = json.optInt("type");
		status = json.optInt("status");
		accountId = json.optString("accountId");
		return this;
	}
}

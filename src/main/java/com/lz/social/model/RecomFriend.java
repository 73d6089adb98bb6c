package com.lz.social.model;

import org.json.JSONObject;

/**
 * A recommended user of focus/recommend.json. type is the SNS the user came from (sourceType),
 * snsNick the name there (sourceName).
 */
public class RecomFriend {
	public String userId;
	public String nick;
	public String nickName;
	public String avatar;
	public int type;
	public int relation;
	public String snsNick;
	public String sourceName;
	public int sourceType;
	public int fromType;
	public String msg;
	public boolean unchecked;
	public boolean checked;
	public boolean focused;

	public RecomFriend fromJson(JSONObject json) {
		userId = json.optString("userid");
		nick = nickName = json.optString("nick");
		avatar = json.optString("avatar");
		type = sourceType = json.optInt("type");
		relation = json.optInt("relation");
		snsNick = sourceName = json.optString("sns_nick");
		return this;
	}
}

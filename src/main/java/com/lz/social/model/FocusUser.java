package com.lz.social.model;

import com.bravilin.data.vo.BaseObject;

import org.json.JSONObject;

/**
 * A followed user, fan or new friend (user/focus.json, user/fans.json, focus/recommend.json,
 * me/newfriends.json, magazine likes). The screens read the same values under different names,
 * so uid/userId/userid, nick/name and avatar/avatarUrl are filled alike. attention holds the
 * follow label code ("10", "20" mutual, "0"), relation the profile code ("10", "20", "50").
 */
public class FocusUser extends BaseObject<FocusUser> {
	public String uid;
	public String userId;
	public String userid;
	public String nick;
	public String name;
	public String avatar;
	public String avatarUrl;
	public String attention;
	public String relation;
	public String focused;
	public String createTime;

	@Override
	public FocusUser JsonToObject(JSONObject obj) {
		uid = userId = userid = optString(obj, "uid", optString(obj, "userid", optString(obj, "userId", "")));
		nick = name = optString(obj, "nick", optString(obj, "name", ""));
		avatar = avatarUrl = optString(obj, "avatar", optString(obj, "avatarUrl", ""));
		attention = optString(obj, "attention", "");
		relation = optString(obj, "relation", "");
		focused = optString(obj, "focused", "");
		createTime = optString(obj, "createTime", "");
		return this;
	}

	public FocusUser fromJson(JSONObject obj) {
		return JsonToObject(obj);
	}
}

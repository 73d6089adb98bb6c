/*
 * Turns a login or register answer into a token, an image base, a new-user flag and a nested User
 * read from the profile object.
 */
package com.lz.social.model;

import org.json.JSONObject;

/**
 * Answer of the login and register endpoints: {"profile":{user}, "token", "imagebase",
 * "new_user"}. new_user "1" marks a just-created account.
 */
public class LoginResult {
	public User user;
	public String token;
	public String imageBase;
	public String newUser;

	public LoginResult parse(JSONObject json) {
		// The answer must hold a profile object: optJSONObject returns null without one, and
		// User.parse calls optString on what it gets.
		user = new User().parse(json.optJSONObject("profile"));
		token = json.optString("token");
		imageBase = json.optString("imagebase");
		newUser = json.optString("new_user");
		return this;
	}

	public static class User {
		public String uid;
		public String username;
		public String nick;
		public String avatar;
		public String signature;
		public String sex;
		public String type;

		public User parse(JSONObject json) {
			uid = json.optString("uid");
			username = json.optString("username");
			nick = json.optString("nick");
			avatar = json.optString("avatar");
			signature = json.optString("signature");
			sex = json.optString("sex");
			type = json.optString("type");
			return this;
		}
	}
}

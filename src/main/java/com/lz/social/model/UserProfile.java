/*
 * Splits a profile answer into six parts, each parsed by its own nested class from the sub-object
 * under its key. part swaps a missing key for an empty JSONObject, so every nested parse still
 * runs and all six fields end up non-null, holding empty strings and zero counts. CompanyInfo also
 * turns its focusUsers array into FocusUser objects.
 */
package com.lz.social.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * user/profile.json. Each screen reads its own part: account and detail (own center),
 * userInfo and userDetail (a user's page; userType 10 is a person, others a business), basic
 * and company (a business page). A missing part is parsed as empty.
 */
public class UserProfile {
	public UserInfo account;
	public Detail detail;
	public UserInfo userInfo;
	public UserDetail userDetail;
	public BasicInfo basic;
	public CompanyInfo company;

	public UserProfile parse(JSONObject json) {
		account = new UserInfo().parse(part(json, "account"));
		detail = new Detail().parse(part(json, "detail"));
		userInfo = new UserInfo().parse(part(json, "userInfo"));
		userDetail = new UserDetail().parse(part(json, "userDetail"));
		basic = new BasicInfo().parse(part(json, "basic"));
		company = new CompanyInfo().parse(part(json, "company"));
		return this;
	}

	/**
	 * optJSONObject returns null for an absent key and for a value that is not an object; the
	 * empty replacement lets the nested parse methods read keys without a null check.
	 */
	private static JSONObject part(JSONObject json, String key) {
		JSONObject obj = json.optJSONObject(key);
		return obj == null ? new JSONObject() : obj;
	}

	public static class UserInfo {
		public String bravilinId;
		public String followState;
		public int userType;

		public UserInfo parse(JSONObject json) {
			bravilinId = json.optString("bravilinId");
			followState = json.optString("followState");
			userType = json.optInt("userType");
			return this;
		}
	}

	/**
	 * Same shape as UserDetail but under the own-center keys (fans, focus, avatar, background).
	 */
	public static class Detail {
		public String nick;
		public String signature;
		public int sex;
		public int fans;
		public int focus;
		public String avatar;
		public String background;

		public Detail parse(JSONObject json) {
			nick = json.optString("nick");
			signature = json.optString("signature");
			sex = json.optInt("sex");
			fans = json.optInt("fans");
			focus = json.optInt("focus");
			avatar = json.optString("avatar");
			background = json.optString("background");
			return this;
		}
	}

	public static class UserDetail {
		public String name;
		public String signature;
		public int sex;
		public int fansCount;
		public int focusCount;
		public String avatarUrl;
		public String backgroundUrl;

		public UserDetail parse(JSONObject json) {
			name = json.optString("name");
			signature = json.optString("signature");
			sex = json.optInt("sex");
			fansCount = json.optInt("fansCount");
			focusCount = json.optInt("focusCount");
			avatarUrl = json.optString("avatarUrl");
			backgroundUrl = json.optString("backgroundUrl");
			return this;
		}
	}

	public static class BasicInfo {
		public String focusStatus;

		public BasicInfo parse(JSONObject json) {
			focusStatus = json.optString("focusStatus");
			return this;
		}
	}

	public static class CompanyInfo {
		public String nick;
		public String avatar;
		public String background;
		public String signature;
		public int fansCount;
		public String link;
		/**
		 * Starts empty and parse only appends to it, so parsing twice into one object adds the
		 * users a second time.
		 */
		public List<FocusUser> focusUsers = new ArrayList<FocusUser>();

		public CompanyInfo parse(JSONObject json) {
			nick = json.optString("nick");
			avatar = json.optString("avatar");
			background = json.optString("background");
			signature = json.optString("signature");
			fansCount = json.optInt("fansCount");
			link = json.optString("link");
			// A missing focusUsers array leaves the list empty; each element goes through
			// FocusUser.fromJson, which tries several alternative key names for the id, nick and
			// avatar.
			JSONArray arr = json.optJSONArray("focusUsers");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				focusUsers.add(new FocusUser().fromJson(arr.optJSONObject(i)));
			}
			return this;
		}
	}
}

/*
 * Collects the string constants the settings code shares: lowercase request parameter names such
 * as client_id, redirect_uri and scope, the application key and callback URL, and SCOPE, one
 * comma-separated permission list joined from its parts at compile time.
 */
package com.lz.setting.util;

public interface ConstantS {

	public static final String CLIENT_ID = "client_id";
	public static final String DISPLAY = "display";
	public static final String KEY_HASH = "key_hash";

	public static final String APP_KEY = "YOUR_APP_KEY"; // 应用的APP_KEY
	public static final String REDIRECT_URL = "http://redirect.example"; // 应用的回调页
	public static final String PACKAGE_NAME = "packagename";
	public static final String RESPONSE_TYPE = "response_type";
	public static final String USER_REDIRECT_URL = "redirect_uri";
	public static final String USER_SCOPE = "scope";
	// 应用申请的高级权限
	public static final String SCOPE = "email,"
			+ "direct_messages_read," + "direct_messages_write,"
			+ "friendships_groups_read," + "friendships_groups_write,"
			+ "statuses_to_me_read," + "follow_app_official_microblog,"
			+ "invitation_write";

}

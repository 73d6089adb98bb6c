/*
 * registerPush enables the push agent and records the uid with the current registration id in
 * private preferences; removePush only drops the stored alias and leaves device_token in place.
 */
package com.bravilin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

/**
 * 推送别名：登录后把用户 uid 绑定到本设备的推送 token，退出登录时解除。
 * 绑定关系保存在 SharedPreferences "umeng_push" 中(alias、device_token)。
 */
public class UMengUtils {

	private static final String PREFS = "umeng_push";

	/** 开启推送并把 uid 作为本设备的别名；uid 为空时不处理 */
	public static void registerPush(Context context, String uid) {
		if (StringUtils.isEmpty(uid)) {
			return;
		}
		PushAgent.getInstance(context).enable();
		String token = UmengRegistrar.getRegistrationId(context);
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("alias", uid).putString("device_token", token).commit();
		LogUtils.d(null, "push alias " + uid + " -> " + token);
	}

	/** 解除别名；uid 为空时解除当前的任意别名，否则只在与当前别名相同时解除 */
	public static void removePush(Context context, String uid) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String alias = sp.getString("alias", null);
		// Example: with stored alias "42", removePush(ctx, "7") keeps it, while removePush(ctx,
		// null) or removePush(ctx, "42") removes it.
		if (alias != null && (StringUtils.isEmpty(uid) || uid.equals(alias))) {
			sp.edit().remove("alias").commit();
		}
	}
}

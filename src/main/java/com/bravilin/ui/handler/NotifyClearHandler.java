package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 清除我的消息的数量通知，包括关注我，赞过我，评论我
 */
public class NotifyClearHandler extends BaseHandler {

	public final static String CLEAR_FRIEND = "10"; // 清除关注我的好友未读数
	public final static String CLEAR_COMMENT = "20"; // 清除评论我的未读数
	public final static String CLEAR_LIKE = "30"; // 清除赞过我的未读数

	private String result;

	public boolean isClearOK() {
		return result.equals("ok");
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null) {
				return;
			}
			result = json.optString("result", "");
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) {
		super.request(context, "http://api.app.example:6060/notify/clear.json", bundle,
				callBack);
	}
}

/*
 * Fetches unread counts for fans, comments, likes and private messages: request sends no bundle,
 * and handleMessage stores the raw text and the four counts for the getters.
 */
package com.bravilin.ui.handler;

import android.content.Context;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 获取我的消息的提示数量列表，包括关注我，赞过我，评论我，私信
 */
public class NotifyCountHandler extends BaseHandler {

	private int fansCount;
	private int commentsCount;
	private int likesCount;
	private int messagesCount;

	public int getCommentsCount() {
		return commentsCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public int getMessagesCount() {
		return messagesCount;
	}

	private String jsontxt;

	public String getJsontxt() {
		return jsontxt;
	}

	/**
	 * { "comments":10, "likes":10, "fans":10, "messages":10 }
	 */
	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null) {
				// A null response returns without logging and keeps the previous counts.
				return;
			}
			jsontxt = json.toString();
			// optInt gives 0 for an absent or non-numeric key, so {"likes":3} sets likes to 3 and
			// the other three counts to 0.
			fansCount = json.optInt("fans", 0); // 关注我的人的数量
			commentsCount = json.optInt("comments", 0); // 评论我的通知数
			likesCount = json.optInt("likes", 0); // 赞过我的通知数
			messagesCount = json.optInt("messages", 0); // 私信数
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, IRequestCallBack callBack) {
		super.request(context, "http://api.app.example:6060/notify/counts.json", null, callBack);
	}
}

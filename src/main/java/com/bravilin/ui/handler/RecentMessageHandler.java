/*
 * Loads recent private-message sessions: request sends the bundle through the superclass, and
 * handleMessage turns each "list" element into a ChatSessionModel appended to recentMessageList
 * for the getter.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.message.ChatSessionModel;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 我获取到的最近的私信会话列表
 */
public class RecentMessageHandler extends BaseHandler {

	private List<ChatSessionModel> recentMessageList = new ArrayList<ChatSessionModel>();

	public List<ChatSessionModel> getRecentMessageList() {
		return recentMessageList;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null response or one whose text lacks "list" is ignored without a log entry.
			if (json != null && json.toString().contains("list")) {
				JSONArray listJsons = json.getJSONArray("list");
				if (listJsons != null && listJsons.length() > 0) {
					for (int i = 0; i < listJsons.length(); i++) {
						// Nothing clears the list, so repeated responses on one handler accumulate
						// sessions.
						recentMessageList.add(new ChatSessionModel()
								.JsonToObject(listJsons.getJSONObject(i)));
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		super.request(context, "http://api.app.example:6060/message/session.json", bundle,
				callBack);
	}
}

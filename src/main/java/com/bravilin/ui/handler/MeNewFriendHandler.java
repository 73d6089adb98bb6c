/*
 * Loads users who newly followed the user: request sends the bundle and records status for
 * getStatus, and handleMessage builds a FocusUser from each "list" element into friendList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.FocusUser;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 我获取到的新关注我的朋友列表
 */
public class MeNewFriendHandler extends BaseHandler {

	private List<FocusUser> friendList = new ArrayList<FocusUser>();

	public List<FocusUser> getFriendList() {
		return friendList;
	}

	private int status;

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null or list-less response is ignored without a log entry.
			if (json != null && json.toString().contains("list")) {
				JSONArray listJsons = json.getJSONArray("list");
				if (listJsons != null && listJsons.length() > 0) {
					for (int i = 0; i < listJsons.length(); i++) {
						// If one element fails to parse, the exception ends the loop and the users
						// already added remain in friendList.
						friendList
								.add(new FocusUser().fromJson(listJsons
										.getJSONObject(i)));
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		super.request(context, "http://api.app.example:6060/me/newfriends.json", bundle,
				callBack);
		this.status = status;
	}
}

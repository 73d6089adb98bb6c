/*
 * Loads users recommended for the user to follow: request sends the bundle and records status for
 * getStatus, and handleMessage parses each "list" element into a RecomFriend added to
 * recomFriendList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.RecomFriend;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 获取推荐给我关注的用户列表
 */
public class RecomFriendHandler extends BaseHandler {

	private int status;

	public int getStatus() {
		return status;
	}

	private List<RecomFriend> recomFriendList = new ArrayList<RecomFriend>();

	public List<RecomFriend> getrecommendFriendList() {
		return recomFriendList;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null or list-less response is logged and leaves the list unchanged.
			if (json == null || json.toString().indexOf("list") == -1) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}

			JSONArray listJsons = json.getJSONArray("list");
			if (listJsons != null && listJsons.length() > 0) {
				for (int i = 0; i < listJsons.length(); i++) {
					// An element that fails to parse ends the loop; recommendations added before
					// it stay in the list.
					recomFriendList.add(new RecomFriend().fromJson(listJsons
							.getJSONObject(i)));
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		super.request(context, "http://api.app.example:6060/focus/recommend.json", bundle,
				callBack);
		this.status = status;
	}
}

/*
 * Fetches the paired friend list from one user endpoint and turns each element of the response's
 * "list" array into a MineSNSFriends via JsonToObject, appending it to the list read through
 * getFriends.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.vo.MineSNSFriends;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinaFriendHandler extends BaseHandler {
	private List<MineSNSFriends> friendsList = new ArrayList<MineSNSFriends>();

	public List<MineSNSFriends> getFriends() {
		return friendsList;
	}

	@Override
	public void handleMessage(JSONObject result) {

		try {
			if (result == null) {
				LogUtils.e(null, "json data is null");
				return;
			}
			// A response without "list" makes getJSONArray throw; the catch logs it and the friend
			// list stays as it was.
			JSONArray jsonArray = result.getJSONArray("list");

			if ((jsonArray != null) && (jsonArray.length() > 0)) {
				for (int i = 0; i < jsonArray.length(); i++) {
					MineSNSFriends item = new MineSNSFriends();
					item = item.JsonToObject(jsonArray.getJSONObject(i));
					friendsList.add(item);
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle param, IRequestCallBack callback) {
		super.request(context, "http://api.magazine.example:6060/user/sinapair.json", param, callback);
	}
}

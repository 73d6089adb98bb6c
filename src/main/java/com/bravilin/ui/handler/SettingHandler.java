/*
 * Talks to two user endpoints: one binds a social network account and the other lists the current
 * bindings. When a response has a "list" key holding an array, each element is parsed into an
 * SnsStatus and appended to snsList, which keeps growing across calls.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.SnsStatus;
import com.bravilin.ui.activity.setting.SocialActivity;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingHandler extends BaseHandler {
	/**
	 * Set by requestSnsBind before the request is sent, so callers can tell from the callback
	 * which binding was asked for.
	 */
	private SocialActivity.BindSns bindSns;

	private List<SnsStatus> snsList = new ArrayList<SnsStatus>();

	public SocialActivity.BindSns getBindSns() {
		return bindSns;
	}

	public List<SnsStatus> getSnsList() {
		return snsList;
	}

	@Override
	public void handleMessage(JSONObject result) {
		try {
			if ((result == null) || (result.toString().indexOf("list") == -1)) {
				LogUtils.e(null, "not expected json data(" + result);
				return;
			}

			// This point is reached whenever "list" appears anywhere in the text; only a real
			// top-level key is parsed, and otherwise the body is just logged at debug level.
			if (result.has("list")) {
				JSONArray jsonArray = result.getJSONArray("list");
				if ((jsonArray != null) && (jsonArray.length() > 0)) {
					for (int i = 0; i < jsonArray.length(); i++) {
						SnsStatus snsBinding = new SnsStatus();
						snsBinding = snsBinding.fromJson(jsonArray.getJSONObject(i));
						snsList.add(snsBinding);
					}
				}
			} else {
				LogUtils.d(null, result.toString());
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void requestSnsBind(Context context, Bundle param, SocialActivity.BindSns bindSns,
			IRequestCallBack callback) {
		this.bindSns = bindSns;
		super.request(context, "http://api.magazine.example:6060/user/bind_sns.json", param, callback);
	}

	public void requestSnsList(Context context, Bundle param, IRequestCallBack callback) {
		super.request(context, "http://api.magazine.example:6060/user/sns_bindings.json", param, callback);
	}

}

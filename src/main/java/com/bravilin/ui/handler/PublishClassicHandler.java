/*
 * Reads mid and url from the publish or draft response; request sends the bundle under
 * PUBLISH_CLASSIC, and the getters hold those values once handleMessage has run.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 发布经典杂志(flag=1)或保存为草稿(flag=0)
 */
public class PublishClassicHandler extends BaseHandler {

	private String mid; // "mid": 杂志ID
	private String url; // "url": 杂志页面地址

	public String getMid() {
		return mid;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null response leaves mid and url null; a response lacking a key gives "" for it.
			if (json == null) {
				LogUtils.e(null, "json data is null");
				return;
			}
			mid = json.optString("mid", "");
			url = json.optString("url", "");
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle, IRequestCallBack callBack) {
		super.request(context, PUBLISH_CLASSIC, bundle, callBack);
	}
}

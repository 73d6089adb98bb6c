/*
 * Requests the version update endpoint and keeps the whole response object unparsed for the caller
 * to read through getResult.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class VersionUpdateHandler extends BaseHandler {

	public static final String RESULT_OK = "ok";

	private JSONObject result;

	public JSONObject getResult() {
		return result;
	}

	@Override
	public void handleMessage(JSONObject result) {

		try {
			// A null response leaves any earlier result in place rather than clearing it.
			if (result == null) {
				LogUtils.e(null, "json data is null");
				return;
			}
			this.result = result;
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle param, IRequestCallBack callback) {
		super.request(context, "http://api.magazine.example:6060/version/update.json", param, callback);
	}
}

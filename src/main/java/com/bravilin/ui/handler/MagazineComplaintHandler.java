/*
 * Submits a magazine complaint and keeps the server's reply: handleMessage copies the "result" and
 * "txt_msg" strings that getResult and getMsg return, and RESULT_OK is the string to compare
 * getResult with.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 杂志投诉
 */
public class MagazineComplaintHandler extends BaseHandler {

	public final static String RESULT_OK = "ok";

	private String result;
	private String msg;

	public String getMsg() {
		return msg;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null) {
				LogUtils.e(null, "json data is null");
				return;
			}

			// A missing key yields an empty string, not null; both fields stay null only until a
			// non-null response arrives.
			result = json.optString("result", "");
			msg = json.optString("txt_msg", "");

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) {
		super.request(context, "http://api.app.example:6060/magazine/complaint.json", bundle,
				callBack);
	}

}

/*
 * Posts to DEL_MAGAZINE_API and keeps the reply's result and txt_msg strings, which default to ""
 * when absent. Callers compare getResult with RESULT_OK.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class DelMagazineHandler extends BaseHandler{

	public static final String RESULT_OK = "ok";
	
	private String result = "";
	private String msg = "";
	
	
	public String getMsg() {
		return msg;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			if (jsonObject == null) {
				LogUtils.e(null, "json data is null");
			}
			else {
				// The "" fallbacks keep both fields non-null, so getResult().equals(RESULT_OK)
				// cannot throw.
				result = jsonObject.optString("result", "");
				msg = jsonObject.optString("txt_msg", "");
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	public void request(Context context, Bundle data, IRequestCallBack callBack) {
		super.request(context, DelMagazineHandler.DEL_MAGAZINE_API, data, callBack);
	}
}

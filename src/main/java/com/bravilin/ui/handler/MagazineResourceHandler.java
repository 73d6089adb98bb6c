/*
 * Fetches the list of image resources: handleMessage stores the complete response object as text
 * in msg, so getMsg returns unparsed JSON.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 取到图片资源列表
 */
public class MagazineResourceHandler extends BaseHandler {

	public final static String RESULT_OK = "ok";

	private String msg = "";

	public String getMsg() {
		return msg;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null response leaves msg as it was, the empty string on a fresh handler.
			if (json == null) {
				LogUtils.e(null, "json data is null");
				return;
			}

			msg = json.toString();

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) { // 取到图片资源列表
		super.request(context, "http://api.app.example:6060/magazine/resource.json", bundle,
				callBack);
	}

}

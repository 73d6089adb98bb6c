/*
 * Searches magazine music: handleMessage keeps the whole response object as text in msg, so getMsg
 * returns the raw JSON text rather than parsed fields.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 杂志搜索音乐
 */
public class MagazineMusicHandler extends BaseHandler {

	public final static String RESULT_OK = "ok";

	/**
	 * Starts as an empty string, so getMsg never returns null, even before any response.
	 */
	private String msg = "";

	public String getMsg() {
		return msg;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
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
			IRequestCallBack callBack) { // 搜索音乐
		super.request(context, "http://api.app.example:6060/magazine/music.json", bundle,
				callBack);
	}

}

/*
 * Sends one of four delete or cancel operations and keeps the server's reply; request picks the
 * endpoint from the type argument, and handleMessage stores the "result" and "txt_msg" strings for
 * getResult and getMsg.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 删除杂志内容
 */
public class MagazineDeleteHandler extends BaseHandler {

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

			result = json.optString("result", "");
			msg = json.optString("txt_msg", "");

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int type) {
		// Only types 1 to 4 send anything; for example type 2 goes to the favorite-cancel
		// endpoint, while type 0 or 5 sends no request and the callback is not passed on.
		if (type == 1) {
			// 删除杂志
			super.request(context, "http://api.app.example:6060/magazine/delete.json",
					bundle, callBack);
		} else if (type == 2) {
			// 取消收藏
			super.request(context, "http://api.app.example:6060/favorite/cancel.json", bundle,
					callBack);
		} else if (type == 3) {
			// 取消往期杂志(删除往期杂志)
			super.request(context, "http://api.app.example:6060/album/delete.json", bundle,
					callBack);
		} else if (type == 4) {
			// 删除杂志草稿
			super.request(context, "http://api.app.example:6060/draft/delete.json", bundle,
					callBack);
		}

	}
}

/*
 * Reports whether the user has liked and favorited a magazine: handleMessage stores both integer
 * flags from the response, and isLiked and isFavorited compare them with DONE.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 杂志的操作：赞、收藏
 */
public class MagazineActionHandler extends BaseHandler {

	private final static int UNDONE = 0;
	private final static int DONE = 1;

	private int liked; // 1:赞过, 0:未赞过
	private int favorited; // 1:收藏过, 0:未收藏过

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}

			// getInt throws on a missing key, so a response lacking "liked" leaves both flags
			// unchanged.
			liked = json.getInt("liked");
			favorited = json.getInt("favorited");

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public boolean isLiked() {
		// Only exactly 1 is true; 0 or 2 give false.
		return liked == DONE ? true : false;
	}

	public boolean isFavorited() {
		return favorited == DONE ? true : false;
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) {
		super.request(context, "http://api.app.example:6060/magazine/action.json", bundle,
				callBack);
	}

}

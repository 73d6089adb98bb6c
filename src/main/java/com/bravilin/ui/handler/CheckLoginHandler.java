/*
 * Calls TOKEN_CHECK_API with appclient set to "40" and ignores the reply body, so callers rely on
 * the base error fields.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class CheckLoginHandler extends BaseHandler {

	@Override
	public void handleMessage(JSONObject jsonObject) {
	}

	/**
	 * data must be non-null, because putString runs before the base null check.
	 */
	public void request(Context context, Bundle data, IRequestCallBack callBack) {
		data.putString("appclient", "40");
		super.request(context, TOKEN_CHECK_API, data, callBack);
	}
}

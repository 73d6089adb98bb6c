/*
 * Sends login and registration requests to several endpoints and, from any response that has a
 * profile key, parses a LoginResult that getProfile returns. Every request method adds the same
 * appclient value to the caller's Bundle before handing it to the base request, so the caller's
 * Bundle is changed.
 */
package com.lz.social.mine.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.LoginResult;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class UserAuthHandler extends BaseHandler {

	private LoginResult profile;

	public LoginResult getProfile() {
		return profile;
	}
	
	public void registerSns(Context context, Bundle params,
			IRequestCallBack requestCallBack) {
		params.putString("appclient", "40");
		super.request(context, "http://api.service.example:6060/user/register_sns.json", params,
				requestCallBack);
	}

	public void loginAccount(Context context, Bundle params,
			IRequestCallBack requestCallBack) {
		params.putString("appclient", "40");
		super.request(context, "http://api.service.example:6060/user/login_app.json", params,
				requestCallBack);
	}

	public void loginBravilin(Context context, Bundle params,
			IRequestCallBack requestCallBack) {
		params.putString("appclient", "40");
		// The endpoint constants used here and in registerBravilin are inherited, not declared in
		// this class.
		super.request(context, LOGIN_BRAVILIN_API, params, requestCallBack);
	}

	public void registerBravilin(Context context, Bundle params,
			IRequestCallBack requestCallBack) {
		params.putString("appclient", "40");
		super.request(context, REGISTER_BRAVILIN_API, params, requestCallBack);
	}

	public void registerAccount(Context context, Bundle params,
			IRequestCallBack requestCallBack) {
		params.putString("appclient", "40");
		super.request(context, "http://api.service.example:6060/user/register_app.json", params,
				requestCallBack);
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// Responses without a profile key leave profile unchanged, and it stays null if no
			// earlier response set it. The whole response object, not only its profile entry, is
			// passed to parse.
			if (json == null) {
				LogUtils.e(null, "not expected json data(" + json);
			} else if (json.has("profile")) {
				profile=new LoginResult().parse(json);
			} 
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

}

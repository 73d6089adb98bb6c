/*
 * Caches a single upload token from the server's upload-token endpoint and reuses it until it is
 * within three minutes of expiring. getUploadToken sends a synchronous GET with the requested
 * function and parses the JSON reply. On success it stores a new UploadToken holding the token, an
 * absolute expiry in milliseconds and the base value. When the server reports that the user is not
 * logged in, it shows a toast, opens RegisterActivity for a result and returns null.
 */
package com.bravilin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravilin.network.SyncHttpClient;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.ui.handler.BaseHandler;

import org.json.JSONObject;

public class UploadUtils {
	
	/**
	 * Request code given to startActivityForResult, so the calling activity's onActivityResult can
	 * recognise the return from the login screen.
	 */
	public static final int BRAVILIN_LOGIN_CODE = 1101;

	/**
	 * Static cache shared by every caller; null until the first successful fetch.
	 */
	private static UploadToken uploadToken = null;
	
	public static UploadToken getUploadToken(Context context, String function)
			throws Exception {
		// The refresh margin is 180000 ms, or three minutes. A token that expires 179 s from now
		// is fetched again. A cached token is returned whatever function is asked for.
		if (uploadToken == null
				|| uploadToken.getExpired() - System.currentTimeMillis() <= 180000) {

			Bundle data = new Bundle();
			data.putString("function", function);
			SyncHttpClient client = new SyncHttpClient();
			byte[] jsonBytes = client.getData(context, "GET",
					BaseHandler.UPLOAD_TOKEN, data);
			JSONObject json = new JSONObject(new String(jsonBytes));
			if (StringUtils.isEmpty(json.optString("token"))) {
				if (BaseHandler.NO_LOGIN_ERROR == json.optInt("error_code")) {
					// In this branch the context must be an Activity, or the cast throws
					// ClassCastException.
					Activity activity = (Activity)context;
					DialogUtils.showShortToast(activity, "请登录后再操作");
					Intent intent = new Intent();
					intent.putExtra("from", "other");
					intent.setClass(activity, RegisterActivity.class);
					activity.startActivityForResult(intent, BRAVILIN_LOGIN_CODE);
					// Null means the user was sent to log in. Callers must handle that apart from
					// an exception.
					return null;
				} else {
					// Any other error becomes an Exception whose message is the server's "error"
					// text.
					throw new Exception(json.optString("error"));
				}
			} else {
				uploadToken = new UploadToken();
				uploadToken.setToken(json.optString("token"));
				// expire is in seconds: expire=3600 sets an expiry 3,600,000 ms after now.
				uploadToken.setExpired(System.currentTimeMillis()
						+ json.optInt("expire") * 1000);
				uploadToken.setBase(json.optString("base"));
				return uploadToken;
			}
		} else {
			return uploadToken;
		}
	}
	
	/**
	 * Plain holder; expired is an absolute wall-clock time in milliseconds.
	 */
	public static class UploadToken {

		private String base;
		private long expired = 0;
		private String token = null;
		
		public UploadToken() {
		}
		
		public String getBase() {
			return base;
		}
		
		public long getExpired() {
			return expired;
		}

		public String getToken() {
			return token;
		}

		public void setBase(String base) {
			this.base = base;
		}

		public void setExpired(long expired) {
			this.expired = expired;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}
	
}

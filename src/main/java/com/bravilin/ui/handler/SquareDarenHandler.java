/*
 * Fetches one DarenInfo. It keeps both the raw response text and the object parsed from it, plus
 * an integer status tag supplied by the caller.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.DarenInfo;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class SquareDarenHandler extends BaseHandler {

	private DarenInfo daren;

	private String jsontxt;

	private int status;

	public DarenInfo getDaren() {
		return daren;
	}

	public String getJsontxt() {
		return jsontxt;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject result) {
		try {
			// Any response whose text lacks "nick" is rejected before parsing, which leaves daren
			// and jsontxt from an earlier response untouched.
			if ((result == null) || (result.toString().indexOf("nick") == -1)) {
				LogUtils.e(null, "not expected json data(" + result);
				return;
			}
			jsontxt = result.toString();
			DarenInfo daren = new DarenInfo();
			daren = daren.fromJson(result);
			setDaren(daren);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * status is kept only for getStatus; the base request receives just the params and the
	 * callback.
	 */
	public void request(Context context, Bundle param, int status, IRequestCallBack callback) {
		super.request(context, "http://api.magazine.example:6060/magazine/daren_new.json", param, callback);
		this.status = status;
	}

	public void setDaren(DarenInfo daren) {
		this.daren = daren;
	}
}

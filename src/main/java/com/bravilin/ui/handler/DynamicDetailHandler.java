/*
 * Requests MAGAZINE_DETAIL_API and parses the reply into a Magazine, then stamps it with the mid
 * that request read from the Bundle.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.vo.Magazine;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class DynamicDetailHandler extends BaseHandler {

	String mid;
	Magazine magazine;
	
	public Magazine getMagazine() {
		return magazine;
	}

	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			if (jsonObject == null) {
				LogUtils.e(null, "not expected json data(" + jsonObject.toString());
			} 
			else {
				magazine = new Magazine().JsonToObject(jsonObject);
				// setMid receives the value captured in request, not anything read from the reply.
				magazine.setMid(mid);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * data must be non-null, since mid is read from it first.
	 */
	public void request(Context context, Bundle data, IRequestCallBack callBack) {
		mid = data.getString("mid");
		super.request(context, MAGAZINE_DETAIL_API, data, callBack);
	}		

}

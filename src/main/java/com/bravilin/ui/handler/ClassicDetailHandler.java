/*
 * Requests MAGAZINE_DETAIL_API for the mid in the Bundle and parses the object reply into a
 * MagazineClassic, returned by getMagazine. A parse exception is logged and leaves magazine
 * unchanged.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.magazine.classic.MagazineClassic;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class ClassicDetailHandler extends BaseHandler {

	String mid;
	MagazineClassic magazine;
	
	public MagazineClassic getMagazine() {
		return magazine;
	}

	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			if (jsonObject == null) {
				LogUtils.e(null, "not expected json data(" + jsonObject.toString());
			} 
			else {
				magazine = new MagazineClassic().JsonToObject(jsonObject);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * data must be non-null, since mid is read from it before the base request runs.
	 */
	public void request(Context context, Bundle data, IRequestCallBack callBack) {
		mid = data.getString("mid");
		super.request(context, MAGAZINE_DETAIL_API, data, callBack);
	}		

}

/*
 * Loads a list of FocusUser from one of three endpoints chosen by friendType. Every element of the
 * reply's list array is appended to focusList, which getFocusListList returns.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.FocusUser;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusHandler extends BaseHandler {

	/**
	 * Not cleared between requests, so entries from each handled reply are added after the earlier
	 * ones.
	 */
	private List<FocusUser> focusList = new ArrayList<FocusUser>();
	
	private int status;
	
	public List<FocusUser> getFocusListList() {
		return focusList;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			// The substring test accepts "list" anywhere in the text. A missing list key then
			// makes getJSONArray throw, which is logged and adds nothing.
			if (jsonObject != null && jsonObject.toString().indexOf("list") != -1) {
				JSONArray tempJsonArray = jsonObject.getJSONArray("list");
				if(tempJsonArray != null && tempJsonArray.length() > 0){
					for(int i = 0; i < tempJsonArray.length(); i++){
						JSONObject tempJsonObj = tempJsonArray.getJSONObject(i);
						FocusUser tempFocusUser = new FocusUser();
						tempFocusUser = tempFocusUser.JsonToObject(tempJsonObj);
						focusList.add(tempFocusUser);		
					}
				}
			} else {
				LogUtils.e(null, "not expected json data(" + jsonObject.toString());
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	/**
	 * A friendType of 0 selects USER_FOCUS_API and 1 selects USER_FANS_API. Any other value, for
	 * example 2 or -1, selects FOCUS_RECOMMEND_API.
	 */
	public void request(Context context, Bundle data, IRequestCallBack callBack, int status, int friendType) {
		if (friendType == 0) {
			super.request(context, USER_FOCUS_API, data, callBack);
		} else if (friendType == 1) {
			super.request(context, USER_FANS_API, data, callBack);
		} else {
			super.request(context, FOCUS_RECOMMEND_API, data, callBack);
		}
		// status is assigned only after super.request returns, so a listener that runs before then
		// reads the previous value.
		this.status = status;
	}	
}

/*
 * Fetches a user's magazines into CollectItem objects and also keeps the full response text, which
 * getRawJson returns. The type passed to requestMagazines is stored only for getType.
 */
package com.lz.social.mine.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.CollectItem;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagazineListHandler extends BaseHandler{
	private List<CollectItem> magazines = new ArrayList<CollectItem>();
	private int type;
	private String rawJson;

	public List<CollectItem> getMagazines() {
		return magazines;
	}
	
	public void requestMagazines(Context context, Bundle params,
			IRequestCallBack requestCallBack, int type) {
		super.request(context, "http://api.service.example:6060/user/magazine.json", params,
				requestCallBack);
		this.type=type;
	}
	
	public int getType(){
		return type;
	}

	public String getRawJson() {
		return rawJson;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null || json.toString().indexOf("list")==-1) {
				LogUtils.e(null, "not expected json data(" + json);
			} else {
				// rawJson is captured before the array is read, so it is set even if parsing the
				// list fails later; it stays null when the response is rejected.
				rawJson = json.toString();
				
				JSONArray arr = json.getJSONArray("list");
				
				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						magazines.add((new CollectItem()).parse(arr
								.getJSONObject(i)));
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
}

/*
 * Fetches one page of themes from the theme-more endpoint and parses the "list" array into
 * ThemeItem objects. MorThemeActivity creates one per request, passing page and theme in the
 * bundle and an operation code as requestType. On callback it reads getItems and getRequestType to
 * choose between appending and replacing its grid data.
 */
package com.lz.social.square.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.ThemeItem;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取更多主题数据
 * 
 */
public class ThemeMoreHandler extends BaseHandler {
	private List<ThemeItem> items = new ArrayList<ThemeItem>();

	public List<ThemeItem> getItems() {
		return items;
	}

	private int requestType;

	public void requestMore(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, int requestType) {
		super.request(activity, "http://api.app.example:6060/theme/more.json", bundle, dialogCallBack);
		// requestType is only a tag echoed back by getRequestType; it changes neither the URL nor
		// the bundle.
		this.requestType = requestType;
	}

	public int getRequestType() {
		return requestType;
	}

	@Override
	public void handleMessage(JSONObject jsonobj) {
		try {
			if (null != jsonobj && jsonobj.toString().indexOf("list") != -1) {
				JSONArray listObj = jsonobj.getJSONArray("list");

				if (listObj != null && listObj.length() > 0) {
					for (int i = 0; i < listObj.length(); i++) {
						items.add(new ThemeItem().parse(listObj.getJSONObject(i)));
					}
				}
			} else {
				LogUtils.e(null, "not expected json data(" + jsonobj);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
}

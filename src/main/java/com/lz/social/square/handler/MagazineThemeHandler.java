/*
 * Requests the magazine theme endpoint and parses the response's "list" array into ThemeItem
 * objects, keeping the whole response text for getRawData. The requestType passed to request is
 * handed back unchanged by getStatus, so callers can tell their requests apart when reading
 * getResultList.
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
 * 获取杂志主题数据
 * 
 */
public class MagazineThemeHandler extends BaseHandler {
	private List<ThemeItem> items = new ArrayList<ThemeItem>();
	private String rawJson;

	public List<ThemeItem> getResultList() {
		return items;
	}

	private int requestType;

	public void request(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, int requestType) {
		super.request(activity, "http://api.app.example:6060/magazine/theme.json", bundle, dialogCallBack);
		this.requestType = requestType;
	}

	public int getStatus() {
		return requestType;
	}

	public String getRawData() {
		return rawJson;
	}

	@Override
	public void handleMessage(JSONObject jsonobj) {
		try {
			if (null != jsonobj && jsonobj.toString().indexOf("list") != -1) {
				rawJson = jsonobj.toString();
				JSONArray listObj = jsonobj.getJSONArray("list");

				// An empty array adds nothing, so getResultList stays empty while getRawData still
				// holds the response.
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

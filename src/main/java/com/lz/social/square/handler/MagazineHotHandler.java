/*
 * Requests the hot magazine endpoint and turns the response's "list" array into HotItem objects,
 * keeping the whole response text for getJson. The caller tags the request with requestType and
 * reads it back through getType alongside getList once its callback fires. Items accumulate across
 * responses on one instance.
 */
package com.lz.social.square.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.HotItem;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取热门杂志数据
 * 
 */
public class MagazineHotHandler extends BaseHandler {
	private List<HotItem> items = new ArrayList<HotItem>();
	private String rawJson;

	public List<HotItem> getList() {
		return items;
	}

	private int requestType;

	public void request(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, int requestType) {
		super.request(activity, "http://api.app.example:6060/magazine/hot.json", bundle, dialogCallBack);
		this.requestType = requestType;
	}

	public int getType() {
		return requestType;
	}

	public String getJson() {
		return rawJson;
	}

	@Override
	public void handleMessage(JSONObject jsonobj) {
		try {
			if (null != jsonobj && jsonobj.toString().indexOf("list") != -1) {
				// The text is stored before parsing, so getJson still returns it when an element
				// fails to parse and the loop stops part way.
				rawJson = jsonobj.toString();
				JSONArray listObj = jsonobj.getJSONArray("list");

				if (listObj != null && listObj.length() > 0) {
					for (int i = 0; i < listObj.length(); i++) {
						items.add(new HotItem().parse(listObj.getJSONObject(i)));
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

/*
 * Fetches more activity items from the hottest or newest endpoint and parses the response's "list"
 * array into ActivityItem2 objects. The caller passes a callback and a requestType tag, then reads
 * getList and getType after the callback fires. Items accumulate across responses on one instance.
 */
package com.lz.social.square.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.ActivityItem2;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取更多活动数据
 * 
 */
public class ActivityListHandler extends BaseHandler {
	private List<ActivityItem2> items = new ArrayList<ActivityItem2>();

	public List<ActivityItem2> getList() {
		return items;
	}

	/**
	 * Set only after the request is issued. Callers read it back through getType to decide
	 * how to use the items.
	 */
	private int requestType;

	public void requestHottest(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, int requestType) {
		super.request(activity, "http://api.app.example:6060/activity/hot_more.json", bundle, dialogCallBack);
		this.requestType = requestType;
	}

	public int getType() {
		return requestType;
	}

	public void requestNewest(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, int requestType) {
		super.request(activity, "http://api.app.example:6060/activity/last_more.json", bundle, dialogCallBack);
		this.requestType = requestType;
	}

	@Override
	public void handleMessage(JSONObject jsonobj) {
		try {
			// The text "list" is searched for anywhere in the serialized object, so a value
			// containing it also passes. If "list" is then absent or not an array, getJSONArray
			// throws and the catch below logs it.
			if (null != jsonobj && jsonobj.toString().indexOf("list") != -1) {
				JSONArray listObj = jsonobj.getJSONArray("list");

				if (listObj != null && listObj.length() > 0) {
					for (int i = 0; i < listObj.length(); i++) {
						items.add(new ActivityItem2().parse(listObj.getJSONObject(i)));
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

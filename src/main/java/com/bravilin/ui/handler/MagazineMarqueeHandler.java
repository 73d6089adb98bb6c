/*
 * Loads the square's marquee items: handleMessage keeps the full response text in jsontxt and
 * parses each "list" element into a MarqueeItem appended to squareMarqueeList, both read through
 * the getters.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.MarqueeItem;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 广场上的跑马灯页面
 */
public class MagazineMarqueeHandler extends BaseHandler {

	private List<MarqueeItem> squareMarqueeList = new ArrayList<MarqueeItem>();

	public List<MarqueeItem> getSquareMarqueeList() {
		return squareMarqueeList;
	}

	private String jsontxt;

	public String getJsontxt() {
		return jsontxt;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// The substring test scans the whole serialized text, so "list" inside a value also
			// passes it; getJSONArray then throws if the key is absent and the exception is
			// logged.
			if (json == null || json.toString().indexOf("list") == -1) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}
			// Stored before parsing, so the raw text is kept even when reading the array then
			// throws.
			jsontxt = json.toString();
			JSONArray listJsons = json.getJSONArray("list");

			if (listJsons != null && listJsons.length() > 0) {
				for (int i = 0; i < listJsons.length(); i++) {
					squareMarqueeList.add(new MarqueeItem().fromJson(listJsons
							.getJSONObject(i)));
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) {
		super.request(context, "http://api.app.example:6060/magazine/marquee.json", bundle,
				callBack);
	}
}

/*
 * Fetches updated single pages of a magazine: request adds reqver to the bundle and sends it, and
 * handleMessage stores the version, splits the deleted ids and turns each "pages" element into a
 * PageData for the getters.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.magazine.PageData;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 杂志单个页set
 */
public class MagazineSingleHandler extends BaseHandler {

	private List<PageData> pageList = new ArrayList<PageData>();
	private String[] deleteIdList;
	private String version = "";

	public String[] getDeleteIdList() {
		return deleteIdList;
	}

	public List<PageData> getPageList() {
		return pageList;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null || json.toString().indexOf("pages") == -1) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}

			version = json.optString("version", "");
			String deletes = json.optString("deleted", "").trim();
			if (!StringUtils.isEmpty(deletes)) {
				// Splitting on commas: "p1,p2" gives two ids; the field stays null when the value
				// is empty.
				deleteIdList = deletes.split(",");
			}
			JSONArray listJsons = json.getJSONArray("pages");
			if (listJsons != null && listJsons.length() > 0) {
				for (int i = 0; i < listJsons.length(); i++) {
					PageData page = new PageData().JsonToObject(listJsons
							.getJSONObject(i));
					// Unlike the multi-page parser, entries for which JsonToObject returns null
					// are skipped rather than added, so the list holds no nulls from this loop.
					if (page != null) {
						pageList.add(page);
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack) {
		bundle.putInt("reqver", 4200);// 请求的API版本号

		super.request(context, "http://api.app.example:6060/magazine/singlepage.json", bundle,
				callBack);
	}
}

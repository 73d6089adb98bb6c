/*
 * Loads the user's magazine drafts: request sends the bundle to the draft endpoint and records the
 * caller's status, and handleMessage parses each element of the "list" array into a DraftData
 * appended to draftList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.magazine.DraftData;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 获取杂志草稿箱的页面
 */
public class MagazineDraftHandler extends BaseHandler {

	private List<DraftData> draftList = new ArrayList<DraftData>();

	public List<DraftData> getDraftList() {
		return draftList;
	}

	private int status;

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null || json.toString().indexOf("list") == -1) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}

			JSONArray listJsons = json.getJSONArray("list");
			if (listJsons != null && listJsons.length() > 0) {
				for (int i = 0; i < listJsons.length(); i++) {
					// Entries are appended without clearing, so a second response on the same
					// handler adds to the first; a failure mid-array keeps the drafts added before
					// it.
					draftList.add(new DraftData().JsonToObject(listJsons
							.getJSONObject(i)));
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		super.request(context, "http://api.app.example:6060/draft/get.json", bundle,
				callBack);
		this.status = status;
	}
}

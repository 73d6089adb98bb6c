/*
 * Fetches the post ranking, stores the raw response text and appends one PostInfo to rankingList
 * for each element of the "list" array. The caller's status tag is kept alongside for getStatus.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.PostInfo;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareRankHandler extends BaseHandler {

	private String jsontxt;

	private int status;

	/**
	 * Package-private and never cleared, so repeated responses on one instance append after
	 * earlier entries.
	 */
	List<PostInfo> rankingList = new ArrayList<PostInfo>();

	public String getJsontxt() {
		return jsontxt;
	}

	public List<PostInfo> getRankingList() {
		return rankingList;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject result) {
		try {
			if ((result == null) || (result.toString().indexOf("list") == -1)) {
				LogUtils.e(null, "not expected json data(" + result);
				return;
			}
			// The raw text is saved before the array is read, so it is kept even if parsing a
			// later element throws.
			jsontxt = result.toString();
			JSONArray jsonArray = result.getJSONArray("list");
			if ((jsonArray != null) && (jsonArray.length() > 0)) {
				for (int i = 0; i < jsonArray.length(); i++) {
					PostInfo ranking = new PostInfo();
					ranking = ranking.fromJson(jsonArray.getJSONObject(i));
					rankingList.add(ranking);
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle param, int status, IRequestCallBack callback) {
		super.request(context, "http://api.magazine.example:6060/magazine/ranking.json", param, callback);
		this.status = status;
	}
}

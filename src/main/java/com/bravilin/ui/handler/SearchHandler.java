/*
 * Requests one of four search endpoints, chosen by the search type given at construction, and
 * parses the returned "list" array into model objects of the matching kind. request picks the URL
 * from that type, sends the call through the base handler and records the caller's status tag.
 * handleMessage later appends each parsed entry to the list that callers read with getResultList.
 * The list is never cleared here, so one reused instance keeps results from earlier searches.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.ActivityItem;
import com.lz.social.model.Author;
import com.lz.social.model.SocialTagItem;
import com.lz.social.model.Work;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHandler extends BaseHandler {

	/**
	 * Holds Work, Author, SocialTagItem or ActivityItem objects depending on searchType; it is a
	 * raw list, so callers cast on read.
	 */
	private List resultList = new ArrayList();

	private int searchType = -1;// 1=magazine, 2=author, 3=theme, 4=activity

	private int status;

	public SearchHandler(int searchType) {
		this.searchType = searchType;
	}

	/**
	 * A type outside 1 to 4 throws here, before the base request is made, so request fails without
	 * sending anything.
	 */
	private String getSearchUrl() {

		if (searchType == 1) {
			return "http://api.magazine.example:6060/magazine/search.json";
		} else if (searchType == 2) {
			return "http://api.magazine.example:6060/author/search.json";
		} else if (searchType == 3) {
			return "http://api.magazine.example:6060/theme/search.json";
		} else if (searchType == 4) {
			return "http://api.magazine.example:6060/activity/search.json";
		} else {
			throw new IllegalArgumentException("SearchHandler wrong data searchType : " + searchType);
		}
	}

	/**
	 * Each element goes through the model's fromJson and is appended in array order; an unknown
	 * type leaves the list unchanged.
	 */
	private void progressJsonData(JSONArray jsonArray) throws JSONException {
		switch (searchType) {
			case 1 : {
				for (int i = 0; i < jsonArray.length(); i++) {
					Work work = new Work();
					work = work.fromJson(jsonArray.getJSONObject(i));
					resultList.add(work);
				}
				break;
			}
			case 2 : {
				for (int i = 0; i < jsonArray.length(); i++) {
					Author author = new Author();
					author = author.fromJson(jsonArray.getJSONObject(i));
					resultList.add(author);
				}
				break;
			}
			case 3 : {
				for (int i = 0; i < jsonArray.length(); i++) {
					SocialTagItem tag = new SocialTagItem();
					tag = tag.fromJson(jsonArray.getJSONObject(i));
					resultList.add(tag);
				}
				break;
			}
			case 4 : {
				for (int i = 0; i < jsonArray.length(); i++) {
					ActivityItem activityItem = new ActivityItem();
					activityItem = activityItem.fromJson(jsonArray.getJSONObject(i));
					resultList.add(activityItem);
				}
				break;
			}
		}
	}

	public List getResultList() {
		return resultList;
	}

	public int getSearchType() {
		return searchType;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject result) {

		try {
			// The check searches the whole serialized text, so a "list" that appears only inside a
			// value passes it; getJSONArray then throws and the catch logs the error.
			if ((result == null) || (result.toString().indexOf("list") == -1)) {
				LogUtils.e(null, "not expected json data(" + result);
				return;
			}
			JSONArray jsonArray = result.getJSONArray("list");

			if ((jsonArray != null) && (jsonArray.length() > 0)) {
				progressJsonData(jsonArray);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle param, IRequestCallBack callback, int status) {
		super.request(context, getSearchUrl(), param, callback);
		this.status = status;
	}
}

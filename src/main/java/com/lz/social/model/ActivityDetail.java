/*
 * fromJson copies every string field with optString, so a missing key gives an empty string. It
 * appends one ActivityItem2 per element of the hotList and newList arrays and returns this for
 * chaining.
 */
package com.lz.social.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * activity/detail.json: the activity page with its hottest and newest magazines.
 */
public class ActivityDetail {
	public String title;
	public String name;
	public String date;
	public String imageUrl;
	public String logoUrl;
	public String joinUrl;
	public String pageUrl;
	public String businessUid;
	public String awards;
	public String partake;
	public String partakeHighlight;
	public String todayCount;
	public String totalCount;
	/**
	 * fromJson appends to these lists without clearing them first.
	 */
	public List<ActivityItem2> hotList = new ArrayList<ActivityItem2>();
	public List<ActivityItem2> newList = new ArrayList<ActivityItem2>();

	public ActivityDetail fromJson(JSONObject json) {
		title = json.optString("title");
		name = json.optString("name");
		date = json.optString("date");
		imageUrl = json.optString("imageUrl");
		logoUrl = json.optString("logoUrl");
		joinUrl = json.optString("joinUrl");
		pageUrl = json.optString("pageUrl");
		businessUid = json.optString("businessUid");
		awards = json.optString("awards");
		partake = json.optString("partake");
		partakeHighlight = json.optString("partakeHighlight");
		todayCount = json.optString("todayCount");
		totalCount = json.optString("totalCount");
		readList(json.optJSONArray("hotList"), hotList);
		readList(json.optJSONArray("newList"), newList);
		return this;
	}

	private static void readList(JSONArray arr, List<ActivityItem2> list) {
		// optJSONArray gives null for a missing key or a non-array value, and the loop condition
		// then adds nothing.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			list.add(new ActivityItem2().parse(arr.optJSONObject(i)));
		}
	}
}

package com.lz.social.model;

import org.json.JSONObject;

/**
 * One activity of a business account (user/activity.json). activityId/id, cover/imageUrl and
 * total/joinCount are the same values under the names the different screens read.
 */
public class ActivityInfo {
	public String activityId;
	public String id;
	public String cover;
	public String imageUrl;
	public int total;
	public int joinCount;
	public String status;
	public String subject;

	public ActivityInfo parse(JSONObject json) {
		activityId = id = json.optString("activityid");
		cover = imageUrl = json.optString("cover");
		total = joinCount = json.optInt("total");
		status = json.optString("status");
		subject = json.optString("subject");
		return this;
	}
}

/*
 * Fetches an activity's details: request sends the caller's bundle to the activity detail endpoint
 * through the superclass, and handleMessage turns the response object into an ActivityDetail that
 * getActivityDetail then returns.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.ActivityDetail;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 活动详情
 */
public class HuoDongHandler extends BaseHandler {

	private ActivityDetail activityDetail;
	
	
	
	public ActivityDetail getActivityDetail() {
		return activityDetail;
	}



	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null ) {
				LogUtils.e(null, "not expected json data(" + json);
				return;
			}
			// Replaces any previously stored detail; if fromJson throws, the exception is logged
			// and the old value stays.
			setActivityDetail(new ActivityDetail().fromJson(json));
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	
	
	public void request(Context context, Bundle bundle, IRequestCallBack callBack) {
        super.request(context, "http://api.app.example:6060/activity/detail.json", bundle, callBack);
    }



	public void setActivityDetail(ActivityDetail activityDetail) {
		this.activityDetail = activityDetail;
	}
}

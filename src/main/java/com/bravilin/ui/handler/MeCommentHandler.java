/*
 * Loads comments the user has received: request sends the bundle and records the caller's status
 * for getStatus, and handleMessage parses each "list" element into a NoticeCommentModel appended
 * to commentList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.message.NoticeCommentModel;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 我获取到的评论列表
 */
public class MeCommentHandler extends BaseHandler {

	private List<NoticeCommentModel> commentList = new ArrayList<NoticeCommentModel>();

	public List<NoticeCommentModel> getCommentList() {
		return commentList;
	}

	private int status;

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null or list-less response is ignored without logging, leaving commentList
			// unchanged.
			if (json != null && json.toString().contains("list")) {
				JSONArray listJsons = json.getJSONArray("list");
				if (listJsons != null && listJsons.length() > 0) {
					for (int i = 0; i < listJsons.length(); i++) {
						// Elements are appended, never cleared, so the list grows with each
						// response on the same handler.
						commentList.add(new NoticeCommentModel()
								.JsonToObject(listJsons.getJSONObject(i)));
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		super.request(context, "http://api.app.example:6060/me/comments.json", bundle, callBack);
		this.status = status;
	}
}

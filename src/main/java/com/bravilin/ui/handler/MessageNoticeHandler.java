/*
 * Loads the user's notification list: request sends the bundle and keeps status, and handleMessage
 * saves the raw response text in jsontxt and parses each "list" element into a MessageNoticeModel
 * added to messageNoticeModelList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.message.MessageNoticeModel;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类说明 我收到的消息提示列表
 */
public class MessageNoticeHandler extends BaseHandler {

	private String jsontxt;

	public String getJsontxt() {
		return jsontxt;
	}

	private List<MessageNoticeModel> messageNoticeModelList = new ArrayList<MessageNoticeModel>();

	public List<MessageNoticeModel> getMessageNoticeModelList() {
		return messageNoticeModelList;
	}

	private int status;

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json != null && json.toString().contains("list")) {
				// jsontxt is set only when the response passes the "list" check, and before
				// parsing, so it holds the text even if the array then fails.
				jsontxt = json.toString();
				JSONArray listJsons = json.getJSONArray("list");
				if (listJsons != null && listJsons.length() > 0) {
					for (int i = 0; i < listJsons.length(); i++) {
						// The list is appended to, not replaced, across responses.
						messageNoticeModelList.add(new MessageNoticeModel()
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
		super.request(context, "http://api.app.example:6060/bravilin/notify.json", bundle, callBack);
		this.status = status;
	}
}

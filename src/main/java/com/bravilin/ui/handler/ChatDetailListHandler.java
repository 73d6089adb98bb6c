/*
 * Fetches one message conversation from MESSAGE_LIST and parses it into a ChatDetailModel. status
 * is an integer the caller passes in and reads back with getStatus; it is not added to the request
 * data.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.message.ChatDetailModel;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class ChatDetailListHandler extends BaseHandler {

	private ChatDetailModel chatDetailModel;
	private int status = -1;
	
	public ChatDetailModel getChatDetailModel() {
		return chatDetailModel;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			// Matches "list" anywhere in the serialized text. If it is absent, chatDetailModel
			// keeps its previous value.
			if (jsonObject != null && jsonObject.toString().contains("list")) {
				chatDetailModel = new ChatDetailModel().JsonToObject(jsonObject);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	public void request(Context context, Bundle data, IRequestCallBack callBack, int status) {
		this.status = status;
		super.request(context, MESSAGE_LIST, data, callBack);
	}	
}

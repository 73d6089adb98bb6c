/*
 * Requests DYNAMIC_FRIEND_API and turns each element of the reply's list array into a
 * DynamicFriend appended to dataList. status is stored by request for callers to read back and is
 * not sent to the server.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.vo.DynamicFriend;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicFriendHandler extends BaseHandler {

	/**
	 * Never cleared here, so items from successive successful replies accumulate in one list.
	 */
	private List<DynamicFriend> dataList = new ArrayList<DynamicFriend>();
	private int status;
	
	public List<DynamicFriend> getDataList() {
		return dataList;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			// The text search passes for "list" anywhere in the serialized object. If the key
			// itself is missing, getJSONArray throws, the exception is logged and nothing is
			// added.
			if (jsonObject != null && jsonObject.toString().indexOf("list") != -1) {
				JSONArray tempJsonArray = jsonObject.getJSONArray("list");
				if(tempJsonArray != null && tempJsonArray.length() > 0){
					for(int i = 0; i < tempJsonArray.length(); i++){
						JSONObject tempJsonObj = tempJsonArray.getJSONObject(i);
						DynamicFriend tempDynamic = new DynamicFriend();
						// If element i fails to parse, the exception ends the loop, and the
						// elements added before it stay in dataList.
						tempDynamic = tempDynamic.JsonToObject(tempJsonObj);
						dataList.add(tempDynamic);		
					}
				}
			} else {
				LogUtils.e(null, "not expected json data(" + jsonObject.toString());
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	public void request(Context context, Bundle data, int status, IRequestCallBack callBack) {
		this.status = status;
		super.request(context, DYNAMIC_FRIEND_API, data, callBack);
	}	
}

/*
 * Requests DYNAMIC_HUODONG_API and converts each object in the reply's list array into a
 * DynamicHuodong added to dataList. status is kept only for getStatus and is not part of the
 * request.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.data.vo.DynamicHuodong;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicHuodongHandler extends BaseHandler {

	/**
	 * Appended to by every handled reply and never emptied here, so two replies of 10 items leave
	 * 20 entries.
	 */
	List<DynamicHuodong> dataList = new ArrayList<DynamicHuodong>();
	private int status;
	
	public List<DynamicHuodong> getDataList() {
		return dataList;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public void handleMessage(JSONObject jsonObject) {
		try {
			// "list" can match as any key or value text. If no list key exists, getJSONArray
			// throws and the exception is logged without any change to dataList.
			if (jsonObject != null && jsonObject.toString().indexOf("list") != -1) {
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				if(jsonArray != null && jsonArray.length() > 0){
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject tempJsonObj = jsonArray.getJSONObject(i);
						DynamicHuodong tempDynamic = new DynamicHuodong();
						// A failure on one element stops the loop, so only the elements before it
						// are kept.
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
		super.request(context, DYNAMIC_HUODONG_API, data, callBack);
	}	
}

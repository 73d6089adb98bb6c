/*
 * Fetches a user's album list and parses each element of the response's list array into an
 * AlbumInfo appended to albums. The type given to requestAlbums is kept only for getType.
 */
package com.lz.social.mine.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.AlbumInfo;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListHandler extends BaseHandler {
	private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
	private int type;

	public List<AlbumInfo> getAlbums() {
		return albums;
	}

	public void requestAlbums(Context context, Bundle params,
			IRequestCallBack requestCallBack, int type) {
		super.request(context, "http://api.service.example:6060/user/album.json", params,
				requestCallBack);
		this.type=type;
	}

	public int getType(){
		return type;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			// A null response, or one whose text lacks list, is logged and leaves albums as it
			// was; an empty array adds nothing.
			if (json == null || json.toString().indexOf("list")==-1) {
				LogUtils.e(null, "not expected json data(" + json);
			} else {
				JSONArray arr = json.getJSONArray("list");
				
				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						albums.add((new AlbumInfo()).parse(arr
								.getJSONObject(i)));
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
}

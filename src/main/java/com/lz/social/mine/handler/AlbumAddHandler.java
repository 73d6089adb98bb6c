/*
 * Sends a create-album request and keeps both the parsed response and the name the caller chose,
 * which getResult and getAlbumName return once the request completes.
 */
package com.lz.social.mine.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.AlbumAddResponse;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class AlbumAddHandler extends BaseHandler {

	private AlbumAddResponse result = new AlbumAddResponse();
	private String albumName;

	public AlbumAddResponse getResult() {
		return result;
	}

	public void addAlbum(Context context, Bundle params,
			IRequestCallBack requestCallBack, String name) {
		super.request(context, "http://api.service.example:6060/album/add.json", params,
				requestCallBack);
		albumName = name;
	}

	public String getAlbumName() {
		return albumName;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {

			if (json == null) {
				LogUtils.e(null, "not expected json data(" + json);
			} else {
				// Parses into the result object made at construction, so getResult never returns
				// null.
				result.parse(json);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

}

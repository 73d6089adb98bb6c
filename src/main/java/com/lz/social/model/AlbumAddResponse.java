package com.lz.social.model;

import org.json.JSONObject;

/**
 * Answer of album/add.json (status, albumId) and of the album/favorite/magazine deletes
 * (result, txt_msg).
 */
public class AlbumAddResponse {
	public String status;
	public String albumId;
	public String result;
	public String txtMsg;

	public AlbumAddResponse parse(JSONObject json) {
		status = json.optString("status");
		albumId = json.optString("albumId");
		result = json.optString("result");
		txtMsg = json.optString("txt_msg");
		return this;
	}
}

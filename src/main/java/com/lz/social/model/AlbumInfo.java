package com.lz.social.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One album of user/album.json with up to six cover urls. id/albumId and name/title are the same
 * values under the names the different screens read.
 */
public class AlbumInfo {
	public String id;
	public String albumId;
	public String name;
	public String title;
	public ArrayList<String> covers = new ArrayList<String>();

	public AlbumInfo parse(JSONObject json) {
		id = albumId = json.optString("id");
		name = title = json.optString("name");
		JSONArray arr = json.optJSONArray("covers");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			covers.add(arr.optString(i));
		}
		return this;
	}
}

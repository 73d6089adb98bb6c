/*
 * Holds one multi-page entry that ORMLite stores in the multipage table, with pid as its primary
 * key. It is built either from JSON through JsonToObject or from a database row followed by
 * jsonToArray. Both paths turn the "pages" array into PageData objects in pageDataList, which is
 * not a database column. The raw array text is kept in pageDataJson so that a loaded row can
 * rebuild the list. getUpdate copies another instance's values onto this one and shares its page
 * list.
 */
package com.bravilin.data.magazine;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bravilin.data.vo.BaseObject;
import com.bravilin.util.LogUtils;
import com.bravilin.util.PageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "multipage")
public class MultiPageData extends BaseObject<MultiPageData> implements Serializable {

	private static final long serialVersionUID = 4481484335267060312L;
	@DatabaseField(id = true, columnName = "pid")
	public String pid;
	@DatabaseField
	public String version;
	@DatabaseField
	public String click;
	@DatabaseField
	public String title;
	@DatabaseField
	public String category;
	@DatabaseField
	public String cover;
	@DatabaseField
	public String bgmusic;
	@DatabaseField
	public int seq;
	@DatabaseField(columnName = "pagejson")
	public String pageDataJson;

	public List<PageData> pageDataList = new ArrayList<PageData>();

	@Override
	public MultiPageData JsonToObject(JSONObject jData) {
		MultiPageData data;
		try {
			data = this;
			data.pid = optString(jData, "pid", "");
			data.version = optString(jData, "version", "");
			data.click = optString(jData, "click", "");
			data.title = optString(jData, "title", "");
			data.category = optString(jData, "category", "");
			data.cover = optString(jData, "cover", "");
			data.bgmusic = optString(jData, "bgmusic", "");
			data.seq = optInt(jData, "seq", 0);

			JSONArray arrPages = jData.getJSONArray("pages");
			// The array text is stored before parsing, so the database column keeps every page,
			// including any page whose PageData parse returns null.
			data.pageDataJson = arrPages.toString();
			// Pages are appended to whatever pageDataList already holds, so a second call on the
			// same instance adds them again.
			for (int j = 0; j < arrPages.length(); j++) {
				JSONObject jPage = arrPages.getJSONObject(j);

				PageData pageData = new PageData();
				PageData parsedPage = pageData.JsonToObject(jPage);
				// PageData.JsonToObject returns null when a page lacks its picture, paragraph or
				// shape array; such pages are dropped instead of failing the whole entry.
				if (parsedPage != null) {
					data.pageDataList.add(parsedPage);
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
			data = null;
		}

		return data;
	}

	public void getUpdate(MultiPageData data) {
		pid = data.pid;
		version = data.version;
		click = data.click;
		title = data.title;
		category = data.category;
		cover = data.cover;
		bgmusic = data.bgmusic;
		seq = data.seq;

		pageDataJson = data.pageDataJson;
		// Assigns the same list object, so later changes through either instance are seen by both.
		pageDataList = data.pageDataList;
	}

	/**
	 * 将从数据库获取到的json转换成具体的对象数组(从数据库获取的时候用)
	 */
	public void jsonToArray() {
		// A null or empty pageDataJson leaves the list untouched and skips the PageUtil call.
		if (pageDataJson != null && pageDataJson.length() > 0) {
			try {
				JSONArray jPages = new JSONArray(pageDataJson);
				for (int i = 0; i < jPages.length(); ++i) {
					JSONObject jPage = jPages.getJSONObject(i);
					PageData pageData = new PageData();
					PageData parsedPage = pageData.JsonToObject(jPage);
					if (parsedPage != null) {
						pageDataList.add(parsedPage);
					}
				}
			} catch (JSONException e) {
			}

			// Runs even after a parse error, so the pages parsed before the bad element are still
			// passed on.
			PageUtil.sortPageListInMultiPageBySeq(pageDataList);
		}
	}

}

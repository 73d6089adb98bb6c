/*
 * Holds one page that ORMLite stores in the page table, together with its pictures, paragraphs and
 * shapes. JsonToObject reads the scalar fields and the three required arrays "picture",
 * "paragraph" and "shape". It keeps each array's text in a database column and puts its parsed
 * elements in a list that is not persisted. After a row is loaded, jsonToArray rebuilds the three
 * lists from those columns through the private helpers. getUpdate copies another page onto this
 * one and shares its lists.
 */
package com.bravilin.data.magazine;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bravilin.data.vo.BaseObject;
import com.bravilin.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "page")
public class PageData extends BaseObject<PageData> implements Serializable {

	private static final long serialVersionUID = -7012038076689308480L;
	@DatabaseField(id = true, columnName = "pid")
	public String pid;
	@DatabaseField
	public String version;
	@DatabaseField
	public String cover;
	@DatabaseField
	public String name;
	@DatabaseField
	public int pagetype;
	@DatabaseField
	public int pagestyle;
	@DatabaseField
	public String footfg;
	@DatabaseField
	public String footbg;
	@DatabaseField
	public String tumo;
	@DatabaseField
	public int animation;
	@DatabaseField
	public String bgcolor;
	@DatabaseField
	public String bgimage;
	@DatabaseField
	public String category;
	@DatabaseField
	public int seq;
	@DatabaseField(columnName = "picturejson")
	public String pictureDataListJson;
	@DatabaseField(columnName = "paragraphjson")
	public String paragraphDataListJson;
	@DatabaseField(columnName = "shapejson")
	public String shapeDataListJson;

	/**
	 * These three lists are not database fields; they start empty and are filled by JsonToObject
	 * or jsonToArray, or replaced by getUpdate.
	 */
	public List<PictureData> pictureDataList = new ArrayList<PictureData>();
	public List<ParagraphData> paragraphDataList = new ArrayList<ParagraphData>();
	public List<ShapeData> shapeDataList = new ArrayList<ShapeData>();

	/**
	 * Appends one ParagraphData per element of paragraphDataListJson, and null or empty text adds
	 * nothing. A malformed string or a non-object element throws JSONException to the caller, and
	 * entries added before it stay in the list.
	 */
	private void paragraphJsonToArray() throws JSONException {
		if (paragraphDataListJson != null && paragraphDataListJson.length() > 0) {
			JSONArray arrParagraphs = new JSONArray(paragraphDataListJson);
			for (int k = 0; k < arrParagraphs.length(); ++k) {
				JSONObject jParagraph = arrParagraphs.getJSONObject(k);

				ParagraphData paragraphData = new ParagraphData();
				paragraphDataList.add(paragraphData.JsonToObject(jParagraph));
			}
		}
	}

	/**
	 * Same pattern for pictures: it appends to pictureDataList without clearing it, so a repeated
	 * call duplicates entries.
	 */
	private void pictureJsonToArray() throws JSONException {
		if (pictureDataListJson != null && pictureDataListJson.length() > 0) {
			JSONArray arrPictures = new JSONArray(pictureDataListJson);
			for (int i = 0; i < arrPictures.length(); ++i) {
				JSONObject jPicture = arrPictures.getJSONObject(i);
				PictureData pictureData = new PictureData();
				pictureDataList.add(pictureData.JsonToObject(jPicture));
			}
		}
	}

	/**
	 * Same pattern for shapes, appending to shapeDataList.
	 */
	private void shapeJsonToArray() throws JSONException {
		if (shapeDataListJson != null && shapeDataListJson.length() > 0) {
			JSONArray arrShapes = new JSONArray(shapeDataListJson);
			for (int j = 0; j < arrShapes.length(); ++j) {
				JSONObject jShape = arrShapes.getJSONObject(j);
				ShapeData shapeData = new ShapeData();
				shapeDataList.add(shapeData.JsonToObject(jShape));
			}
		}
	}

	@Override
	public PageData JsonToObject(JSONObject jData) {
		PageData data;
		try {
			data = this;
			data.pid = optString(jData, "pid", "");
			data.version = optString(jData, "version", "");
			data.cover = optString(jData, "cover", "");
			data.name = optString(jData, "name", "");
			data.pagetype = optInt(jData, "pagetype", 0);
			data.pagestyle = optInt(jData, "pagestyle", 0);
			data.footfg = optString(jData, "footfg", "");
			data.footbg = optString(jData, "footbg", "");
			data.tumo = optString(jData, "tumo", "");
			data.animation = optInt(jData, "animation", 0);
			data.bgcolor = optString(jData, "bgcolor", "");
			data.bgimage = optString(jData, "bgimage", "");
			data.category = optString(jData, "category", "");
			data.seq = optInt(jData, "seq", 0);

			// Each array is required: getJSONArray throws if the key is absent, which sends
			// control to the catch. The array text is kept for its database column before its
			// elements are parsed.
			JSONArray arrPictures = jData.getJSONArray("picture");
			data.pictureDataListJson = arrPictures.toString();
			for (int j = 0; j < arrPictures.length(); j++) {
				JSONObject jPicture = arrPictures.getJSONObject(j);

				PictureData pictureData = new PictureData();
				// The child JsonToObject methods always return the instance they were called on,
				// so no null check is needed here.
				data.pictureDataList.add(pictureData.JsonToObject(jPicture));
			}

			JSONArray arrParagraphs = jData.getJSONArray("paragraph");
			data.paragraphDataListJson = arrParagraphs.toString();
			for (int k = 0; k < arrParagraphs.length(); ++k) {
				JSONObject jParagraph = arrParagraphs.getJSONObject(k);

				ParagraphData paragraphData = new ParagraphData();
				data.paragraphDataList.add(paragraphData.JsonToObject(jParagraph));
			}

			JSONArray arrShapes = jData.getJSONArray("shape");
			data.shapeDataListJson = arrShapes.toString();
			for (int j = 0; j < arrShapes.length(); ++j) {
				JSONObject jShape = arrShapes.getJSONObject(j);
				ShapeData shapeData = new ShapeData();
				data.shapeDataList.add(shapeData.JsonToObject(jShape));
			}
		} catch (Exception e) {
			LogUtils.e(e);
			data = null;
		}
		return data;
	}

	public void getUpdate(PageData data) {
		pid = data.pid;
		version = data.version;
		cover = data.cover;
		name = data.name;
		pagetype = data.pagetype;
		pagestyle = data.pagestyle;
		footfg = data.footfg;
		footbg = data.footbg;
		tumo = data.tumo;
		animation = data.animation;
		bgcolor = data.bgcolor;
		bgimage = data.bgimage;
		category = data.category;
		seq = data.seq;

		pictureDataListJson = data.pictureDataListJson;
		paragraphDataListJson = data.paragraphDataListJson;
		shapeDataListJson = data.shapeDataListJson;

		// The lists are assigned, not copied, so afterwards this page and data share the same
		// three list objects.
		pictureDataList = data.pictureDataList;
		paragraphDataList = data.paragraphDataList;
		shapeDataList = data.shapeDataList;

	}

	/**
	 * 将从数据库获取到的json转换成具体的对象数组(从数据库获取的时候用)
	 */
	public void jsonToArray() {
		try {
			// The helpers run in this order inside one try. A JSONException from pictures skips
			// paragraphs and shapes, a failure in paragraphs skips shapes, and entries already
			// added stay.
			pictureJsonToArray();
			paragraphJsonToArray();
			shapeJsonToArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

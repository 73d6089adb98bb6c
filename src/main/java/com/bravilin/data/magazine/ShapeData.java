/*
 * Holds one drawn shape on a page, which JsonToObject reads from JSON and getCopy duplicates. The
 * geometry fields x1, y1, w, h and r are strings defaulting to "0". The fields color, seq, speed
 * and picture default to empty.
 */
package com.bravilin.data.magazine;

import com.bravilin.data.vo.BaseObject;

import java.io.Serializable;

import org.json.JSONObject;

public class ShapeData extends BaseObject<ShapeData> implements Serializable {

	private static final long serialVersionUID = 4674589982847867123L;

	public int type;
	public String x1;
	public String y1;
	public String w;
	public String h;
	public String r;
	public int style;
	public String color;
	public String seq;
	public String speed;
	public String picture;
	
	@Override
	public ShapeData JsonToObject(JSONObject jData) {
		type = optInt(jData, "type", 0);
		x1 = optString(jData, "x1", "0");
		y1 = optString(jData, "y1", "0");
		w = optString(jData, "w", "0");
		h = optString(jData, "h", "0");
		r = optString(jData, "r", "0");
		style = optInt(jData, "style", 0);
		color = optString(jData, "color", "");
		seq = optString(jData, "seq", "");
		speed = optString(jData, "speed", "");
		picture = optString(jData, "picture", "");
		
		return this;
	}
	
	/**
	 * Copies all eleven fields into a new instance, so reassigning a field on the copy leaves the
	 * original unchanged.
	 */
	public ShapeData getCopy() {
		ShapeData data = new ShapeData();
		data.type = this.type;
		data.x1 = this.x1;
		data.y1 = this.y1;
		data.w = this.w;
		data.h = this.h;
		data.r = this.r;
		data.style = this.style;
		data.color = this.color;
		data.seq = this.seq;
		data.speed = this.speed;
		data.picture = this.picture;
		return data;
	}
}

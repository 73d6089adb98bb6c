/*
 * Holds one image placed on a page, which JsonToObject reads from JSON and getCopy duplicates.
 * Coordinates and size are strings defaulting to "0".
 */
package com.bravilin.data.magazine;

import com.bravilin.data.vo.BaseObject;
import com.bravilin.data.vo.Page;

import java.io.Serializable;

import org.json.JSONObject;

public class PictureData extends BaseObject<PictureData> implements Serializable {

	private static final long serialVersionUID = -2286773379065963051L;
	public int type;
	public String url;
	public String degreeImgUrl;		//旋转过的图片url
	public String x1;
	public String y1;
	public String w;
	public String h;
	public int style;
	public int bw;
	public String bc;
	public String seq;
	public String speed;
	public int degree;				//旋转角度
	/**
	 * Transient, so it is excluded from Java serialization.
	 */
	public transient Page page;
	
	@Override
	public PictureData JsonToObject(JSONObject jData) {
		type = optInt(jData, "type", 0);
		url = optString(jData, "url", "");
		x1 = optString(jData, "x1", "0");
		y1 = optString(jData, "y1", "0");
		w = optString(jData, "w", "0");
		h = optString(jData, "h", "0");
		style = optInt(jData, "style", 0);
		bw = optInt(jData, "bw", 0);
		bc = optString(jData, "bc", "");
		seq = optString(jData, "seq", "");
		speed = optString(jData, "speed", "");
		degree = optInt(jData, "degree", 0);
		
		return this;
	}
	
	/**
	 * Copies the same twelve fields that JsonToObject sets, so degreeImgUrl and page are null on
	 * the copy.
	 */
	public PictureData getCopy() {
		PictureData data = new PictureData();
		data.type = this.type;
		data.url = this.url;
		data.x1 = this.x1;
		data.y1 = this.y1;
		data.w = this.w;
		data.h = this.h;
		data.style = this.style;
		data.bw = this.bw;
		data.bc = this.bc;
		data.seq = this.seq;
		data.speed = this.speed;
		data.degree = this.degree;
		return data;
	}
}

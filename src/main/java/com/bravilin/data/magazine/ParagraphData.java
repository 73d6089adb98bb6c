/*
 * Holds one text block of a page, which JsonToObject parses from a JSON object and getCopy
 * duplicates. Position and size (x, y, w, h) are kept as strings defaulting to "0". Other strings
 * default to empty and numbers default to 0.
 */
package com.bravilin.data.magazine;

import com.bravilin.data.vo.BaseObject;
import com.bravilin.data.vo.Page;

import java.io.Serializable;

import org.json.JSONObject;

public class ParagraphData extends BaseObject<ParagraphData> implements Serializable {

	private static final long serialVersionUID = 2918847244767426996L;

	public String txt;
	public String url1;
	public int degree;
	public int rows;
	public int max;
	public String font;
	public int size;
	public String color;
	public int type;
	public int style;
	public String x;
	public String y;
	public String w;
	public String h;
	public String seq;
	public int align;
	public int maxw;
	public String speed;
	public int rowmax;
	/**
	 * Transient, so Java serialization skips it; neither JsonToObject nor getCopy sets it.
	 */
	public transient Page page;
	
	@Override
	public ParagraphData JsonToObject(JSONObject jData) {
		txt = optString(jData, "txt", "");
		url1 = optString(jData, "url1", "");
		degree = optInt(jData, "degree", 0);
		rows = optInt(jData, "rows", 0);
		max = optInt(jData, "max", 0);
		font = optString(jData, "font", "");
		size = optInt(jData, "size", 0);
		color = optString(jData, "color", "");
		type = optInt(jData, "type", 0);
		style = optInt(jData, "style", 0);
		x = optString(jData, "x", "0");
		y = optString(jData, "y", "0");
		w = optString(jData, "w", "0");
		h = optString(jData, "h", "0");
		seq = optString(jData, "seq", "");
		align = optInt(jData, "align", 0);
		maxw = optInt(jData, "maxw", 0);
		speed = optString(jData, "speed", "");
		rowmax = optInt(jData, "rowmax", 0);
		
		return this;
	}
	
	/**
	 * Builds a new instance with the same nineteen values. String fields share references with the
	 * original, and page is left null on the copy.
	 */
	public ParagraphData getCopy() {
		ParagraphData data = new ParagraphData();
		data.txt = this.txt;
		data.url1 = this.url1;
		data.degree = this.degree;
		data.rows = this.rows;
		data.max = this.max;
		data.font = this.font;
		data.size = this.size;
		data.color = this.color;
		data.type = this.type;
		data.style = this.style;
		data.x = this.x;
		data.y = this.y;
		data.w = this.w;
		data.h = this.h;
		data.seq = this.seq;
		data.align = this.align;
		data.maxw = this.maxw;
		data.speed = this.speed;
		data.rowmax = this.rowmax;
		return data;
	}
}

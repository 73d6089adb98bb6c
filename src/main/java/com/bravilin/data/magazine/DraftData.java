package com.bravilin.data.magazine;

import com.bravilin.data.vo.BaseObject;

import org.json.JSONObject;

/**
 * 草稿箱中的一项(draft/get.json 的 list 元素).
 */
public class DraftData extends BaseObject<DraftData> {

	private static final long serialVersionUID = 1L;

	/** mid:杂志ID, 含 classic 或 dynamic */
	public String mid;

	/** 标题 */
	public String title;

	/** 封面照片URL */
	public String coverURL;

	/** 保存时间 yyyy-MM-dd HH:mm:ss */
	public String date;

	@Override
	public DraftData JsonToObject(JSONObject obj) {
		mid = optString(obj, "mid", "");
		title = optString(obj, "title", "");
		coverURL = optString(obj, "cover", "");
		date = optString(obj, "date", "");
		return this;
	}
}

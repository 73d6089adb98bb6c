/*
 * Has the server render text as an image: request adds the reqver field to the bundle and sends
 * it, and handleMessage stores the returned text, image address and size for the getters.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

/**
 * @类说明 将文字在服务器转为图片
 */
public class MagazineFontPngHandler extends BaseHandler {

	private String text; // "txt": 文本
	private String url; // "png": 该文本转为图片后图片的地址
	private int width; // "width": 图片宽度
	private int height; // "height": 图片高度

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private int status;

	public int getStatus() {
		return status;
	}

	@Override
	public void handleMessage(JSONObject json) {
		try {
			if (json == null) {
				LogUtils.e(null, "json data is null");
				return;
			}

			// Absent keys fall back to an empty string or 0, so a width of 0 means the response
			// carried no usable width.
			text = json.optString("txt", "");
			url = json.optString("png", "");
			width = json.optInt("width", 0);
			height = json.optInt("height", 0);

		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void request(Context context, Bundle bundle,
			IRequestCallBack callBack, int status) {
		// The caller's bundle is modified in place and must not be null.
		bundle.putInt("reqver", 4200);// 请求的API版本号

		super.request(context, "http://api.app.example:6060/magazine/fontpng.json", bundle,
				callBack);
		this.status = status;
	}

}

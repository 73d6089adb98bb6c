/*
 * Shows a grid of selected pictures, one ImageView for each map in the list, where an empty
 * "image" string marks the add-picture slot. Each map supplies an "image" value and an "index"
 * value, and the index is stored as the image's tag. The list field starts null, so setListData
 * must run first. addObject and removeObject change that list in place and refresh, and getView
 * inflates a new row every time instead of reusing convertView.
 */
package com.bravilin.ui.adapter.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;

import java.util.List;
import java.util.Map;

public class PictureSelectAdapter extends BaseAdapter {

	private Context context;

	private List<Map<String, Object>> list;

	private DisplayImageOptions options;

	public PictureSelectAdapter(Context context) {
		super();
		this.context = context;
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void addObject(Map<String, Object> obj) {
		list.add(obj);
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Map<String, Object> getItem(int arg0) {
		return list.get(arg0);
	}

	public long getItemId(int arg0) {
		// The id equals the position, so it shifts when entries are removed.
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.mult_picture_item, null);
		ImageView mImageView = (ImageView) view.findViewById(R.id.image);
		Map<String, Object> map = getItem(position);
		// "image" must be a non-null String. An empty string draws the addpic icon with 10 px of
		// right padding instead of loading a picture.
		if (((String) map.get("image")).length() == 0) {
			mImageView.setImageResource(R.drawable.addpic);
			mImageView.setPadding(0, 0, 10, 0);//内边距

		} else {
			String imgUrl = (String) map.get("image");
			if (imgUrl.startsWith("http://")) {
				imgUrl = imgUrl + "?imageView2/2/w/100";
			}
			ImageLoader.getInstance().displayImage(imgUrl, mImageView, options);
		}

		// The map's "index" value, not the position, is stored on the view.
		mImageView.setTag(map.get("index"));

		return view;
	}

	public void removeObject(int index) {
		// Removes by position from the list shared with the caller, then redraws.
		list.remove(index);
		notifyDataSetChanged();
	}

	public void setListData(List<Map<String, Object>> list) {
		this.list = list;
	}

}

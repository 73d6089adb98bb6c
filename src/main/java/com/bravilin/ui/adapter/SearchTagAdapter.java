/*
 * Binds search-result tags to rows that show the tag name and a count line, reusing row views
 * through a ViewHolder kept in the view tag. Tapping a row opens MorThemeActivity with the tag
 * name as the "theme" extra. setDataSetChanged only replaces the list reference, so callers must
 * call notifyDataSetChanged themselves.
 */
package com.bravilin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.SocialTagItem;
import com.lz.social.square.ui.MorThemeActivity;

import java.util.List;

public class SearchTagAdapter extends BaseAdapter {

	private Context mContext;
	private List<SocialTagItem> mTagList;
	private LayoutInflater inflater;

	public SearchTagAdapter(Context context, List<SocialTagItem> tagList) {
		this.mContext = context;
		this.mTagList = tagList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mTagList.size();
	}

	@Override
	public SocialTagItem getItem(int position) {
		return mTagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id cannot tell tags apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tag_item, null);
			viewHolder.m_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.m_count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final String name = getItem(position).name;
		int count = getItem(position).count;
		viewHolder.m_name.setText(name);
		// For example, a count of 5 shows "已有5篇微杂志".
		viewHolder.m_count.setText("已有" + count + "篇微杂志");
		// The whole row is clickable, and the listener is reset on every bind so a recycled row
		// opens its current tag.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, MorThemeActivity.class);
				intent.putExtra("theme", name);
				mContext.startActivity(intent);
				// Applies the slide animation resources after the new screen starts.
				ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		return convertView;
	}

	/**
	 * 数据刷新
	 */
	public void setDataSetChanged(List<SocialTagItem> tagList) {
		// Does not notify observers, so the list keeps showing old rows until notifyDataSetChanged
		// is called.
		this.mTagList = tagList;
	}

	/**
	 * 控件封装类
	 */
	private class ViewHolder {
		TextView m_name;
		TextView m_count;
	}
}

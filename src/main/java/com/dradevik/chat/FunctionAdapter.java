/*
 * Feeds a list or grid with FunctionItem entries, each shown as an icon and a name inflated from
 * function_item. The first time a row is built, its views are found once and kept in a
 * FunctionHolder stored in the view's tag. Recycled rows take the holder back from the tag, and
 * only the icon and text are rebound.
 */
package com.dradevik.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.R;

import java.util.List;

public class FunctionAdapter extends BaseAdapter {

	private int count = 0;
	private LayoutInflater inflater;

	private List<FunctionItem> items;

	public FunctionAdapter(Context context, List<FunctionItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		// The count is a snapshot taken at construction; later changes to items do not change
		// getCount.
		this.count = items.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FunctionItem functionItem = items.get(position);
		FunctionHolder holder = null;
		if (convertView == null) {
			holder = new FunctionHolder();
			convertView = inflater.inflate(R.layout.function_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iconImageView);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.nameTextView);
			convertView.setTag(holder);
		} else {
			holder = (FunctionHolder) convertView.getTag();
		}

		// Every bind overwrites both fields, so a recycled row never keeps the previous item's
		// icon or text.
		holder.icon.setImageDrawable(functionItem.getIcon());
		holder.nameView.setText(functionItem.getName());

		return convertView;
	}

	class FunctionHolder {
		public ImageView icon;
		public TextView nameView;
	}
}

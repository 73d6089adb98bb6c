/*
 * Lets the user choose whether a share shows a title, a location and EXIF data, and which EXIF
 * entries to include. The chosen entries are held in selects as indexes into exifList, and the
 * master exif box and the item boxes keep each other in step. dismiss turns the indexes back into
 * items in the caller's list and reports the three flags through ThemeSettingListener.
 */
package com.lz.communityshare;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lz.R;
import com.lz.imageview.share.ImageExifInfo.ExifItem;

import java.util.ArrayList;

public class ThemeSettingDialog extends Dialog {

	GobackView back;

	/** 标题 */
	CheckBox title;
	/** 地理位置标签 */
	CheckBox location;

	/** exif */
	CheckBox exif;
	/** exif列表 */
	GridView gridView;
	ExifAdapter adapter;
	/** 选中的exif位置 */
	ArrayList<Integer> selects = new ArrayList<Integer>();
	/** exif数据 */
	ArrayList<ExifItem> exifList = new ArrayList<ExifItem>();
	/**
	 * Same list object the caller passed in; dismiss refills it, so the caller sees the final
	 * selection there.
	 */
	ArrayList<ExifItem> exifSelects = new ArrayList<ExifItem>();

	/** 设置参数回调 接口 */
	ThemeSettingListener settingListener;

	boolean titleChecked;
	boolean locationChecked;
	boolean exifChecked;
	boolean itemEnabled = true;

	/**
	 * 1 marks an exif check made by an item click, so the box listener adds no default entries;
	 * the listener sets it back to 0.
	 */
	int tag = 0;

	public ThemeSettingDialog(Context context, ArrayList<ExifItem> exifList, ArrayList<ExifItem> list, ThemeSettingListener settingListener, boolean title, boolean location, boolean exif) {
		super(context, R.style.ContentOverlay);

		this.exifList = exifList;
		this.exifSelects = list;
		this.settingListener = settingListener;
		this.titleChecked = title;
		this.locationChecked = location;
		this.exifChecked = exif;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_theme_setting);

		back = (GobackView) findViewById(R.id.share_theme_setting_back);
		back.setOnClickListener(listener);

		/** 标题 */
		title = (CheckBox) findViewById(R.id.share_theme_setting_tag);
		title.setChecked(titleChecked);
		location = (CheckBox) findViewById(R.id.share_theme_setting_location);
		location.setChecked(locationChecked);

		/** exif */
		exif = (CheckBox) findViewById(R.id.share_theme_setting_exif);
		exif.setChecked(exifChecked);
		// The listener is attached after the initial setChecked, so restoring the saved state adds
		// no default entries.
		exif.setOnCheckedChangeListener(changeListener);
		gridView = (GridView) findViewById(R.id.share_theme_exif_list);

		/** 传进来选中的list 变换成选中的位置List */
		for (int i = 0; i < exifSelects.size(); i++) {
			// indexOf matches by equals; saved items not found in exifList are dropped.
			int index = exifList.indexOf(exifSelects.get(i));
			if (index > -1) {
				selects.add(index);
			}
		}
		adapter = new ExifAdapter();
		gridView.setAdapter(adapter);

		if (exifList.size() == 0) {
			exif.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			exifChecked = false;
		} else {
			exif.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismiss() {
		// Rebuilds the list in the order the items were ticked; for example, selects [2, 0] gives
		// exifList items 2 then 0. With no selection the list is emptied and exif is reported off
		// even if its box is ticked.
		if (selects.size() != 0) {
			exifSelects.clear();
			for (int i = 0; i < selects.size(); i++) {
				ExifItem exifItem = exifList.get(selects.get(i));
				exifSelects.add(exifItem);
			}
		}
		if (selects.size() == 0) {
			exifSelects.clear();
		}
		if (settingListener != null) {
			if (selects.size() == 0) {
				settingListener.back(title.isChecked(), location.isChecked(), false);
			} else {
				settingListener.back(title.isChecked(), location.isChecked(), exif.isChecked());
			}
		}
		super.dismiss();
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_theme_setting_back:
				ThemeSettingDialog.this.dismiss();
				break;
			default:
				break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			itemEnabled = isChecked;
			if (isChecked) {
				// 直接勾选 exif 时默认选中前三项
				if (tag == 0) {
					// Stops at the list size, so with two entries only 0 and 1 are added.
					for (int i = 0; i < 3 && i < exifList.size(); i++) {
						selects.add(i);
					}
				}
			} else {
				// Unticking the master box drops every selection; the refresh below then unticks
				// each item.
				selects.clear();
			}
			adapter.notifyDataSetChanged();
			tag = 0;
		}
	};

	class ExifAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return exifList.size();
		}

		@Override
		public Object getItem(int position) {
			return exifList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			class MyHolder {
				CheckBox checkBox;
			}

			MyHolder holder;
			LinearLayout layout;
			if (convertView == null) {
				layout = new LinearLayout(getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(layoutParams);

				holder = new MyHolder();
				holder.checkBox = createCheckBox();
				layout.addView(holder.checkBox);
				layout.setTag(holder);
			} else {
				layout = (LinearLayout) convertView;
				holder = (MyHolder) layout.getTag();
			}

			final CheckBox checkBox = holder.checkBox;
			checkBox.setText(exifList.get(position).getName() + exifList.get(position).getValue());

			if (!itemEnabled) {
				checkBox.setChecked(false);
			}
			// Each box is set from selects on every bind, because a recycled view may still show
			// another position's state.
			if (selects.contains(position)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			// The listener is replaced on every bind so that a recycled box reports its current
			// position.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A CheckBox toggles itself before its click listener runs, so isChecked here
					// is already the new state.
					if (!checkBox.isChecked()) {
						checkBox.setChecked(false);
						// indexOf finds the slot holding this position, and remove(int) drops that
						// slot rather than a matching value.
						int index = selects.indexOf(position);
						if (index > -1) {
							selects.remove(index);
						}
					} else {
						checkBox.setChecked(true);
						selects.add(position);
					}
					// Keeps the master box in step: with no items it is unticked; otherwise tag is
					// set first so that checking it adds no defaults.
					if (selects.size() == 0) {
						exif.setChecked(false);
					} else {
						tag = 1;
						exif.setChecked(true);
					}
				}
			});

			return layout;
		}

		/**
		 * 创建exif checkbox
		 */
		private CheckBox createCheckBox() {
			CheckBox checkBox = new CheckBox(getContext());
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			checkBox.setLayoutParams(layoutParams);
			checkBox.getPaint().setTextSize(dip2px(14));
			checkBox.setTextColor(0xff474747);
			checkBox.setSingleLine();
			checkBox.setButtonDrawable(R.drawable.exif_checked_selector);
			return checkBox;
		}

		/**
		 * Scales dp by screen density and adds 0.5; at density 2.0, 14 dp gives 28.5 px, passed to
		 * the paint as a float.
		 */
		private float dip2px(float dipValue) {
			final float scale = getContext().getResources().getDisplayMetrics().density;
			return dipValue * scale + 0.5f;
		}
	}

	/**
	 * Called once from dismiss with the final title, location and exif flags.
	 */
	public interface ThemeSettingListener {

		/**
		 * @param title_tag ： 有无标题
		 * @param location_tag : 有无位置
		 * @param exif_tag : 有无exif
		 */
		public void back(boolean title_tag, boolean location_tag, boolean exif_tag);

	}
}

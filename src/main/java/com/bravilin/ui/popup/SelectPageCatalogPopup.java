/*
 * Lets the user pick a page catalog from a grid whose first cell means all, followed by the
 * entries of one of PageUtil's lists chosen by type. The cell matching the current selection is
 * drawn red and the others white. Tapping a cell stores its value (VALUE_ALL for the first cell)
 * and dismisses the popup, so callers read getSelectCatalog after dismissal.
 */
package com.bravilin.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.util.PageUtil;
import com.bravilin.util.PageUtil.EffectItem;

import java.util.List;

public class SelectPageCatalogPopup extends PopupWindow {

	/**
	 * This value marks the leading all cell and is stored when that cell is chosen.
	 */
	public static final String VALUE_ALL = "-1";

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;

	private int type;
	private String selectValue;

	private GridView m_gv_catalog;

	private PageCatalogAdapter adapter;

	/**
	 * The grid compares val with equals when drawing each cell, so it must not be null.
	 */
	public SelectPageCatalogPopup(Context context, int type, String val) {
		super(context);
		this.type = type;
		this.selectValue = val;
		inflateView(context);
	}

	private void findViewById(View view) {
		m_gv_catalog = (GridView) view.findViewById(R.id.gv_page_catalog);
		m_gv_catalog.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the extra cell that no list item backs; getItem(0) would ask the
				// list for index -1.
				if (position == 0) {
					selectValue = VALUE_ALL;
				} else {
					selectValue = adapter.getItem(position).value;
				}
				SelectPageCatalogPopup.this.dismiss();
			}
		});
	}

	private void inflateView(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_select_page_catalog, null);
		setContentView(view);

		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);

		findViewById(view);
		// This must run after findViewById, because it sets the adapter on m_gv_catalog.
		setGridView(context);
	}

	private void setGridView(Context context) {
		// TYPE_SINGLE uses the single list, and any other type falls back to the multi list.
		if (type == TYPE_SINGLE) {
			adapter = new PageCatalogAdapter(context, PageUtil.singlecatItems);
		} else {
			adapter = new PageCatalogAdapter(context, PageUtil.multcatItems);
		}

		m_gv_catalog.setAdapter(adapter);
	}

	public String getSelectCatalog(){
		return selectValue;
	}
	
	class PageCatalogAdapter extends BaseAdapter {

		private Context mContext;
		private List<EffectItem> catalogItems;

		public PageCatalogAdapter(Context context, List<EffectItem> items) {
			this.mContext = context;
			this.catalogItems = items;
		}

		@Override
		public int getCount() {
			// One extra cell is counted for the leading all cell. For example, 5 items give 6
			// cells, and position 3 maps to list index 2.
			return catalogItems.size() + 1;
		}

		@Override
		public EffectItem getItem(int position) {
			return catalogItems.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, and the click handler uses position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			// A recycled view keeps its old colour, so both branches below set the colour
			// explicitly to avoid stale highlights.
			if (convertView == null) {
				view = new TextView(mContext);
				view.setGravity(Gravity.CENTER);
			} else {
				view = (TextView) convertView;
			}

			if (position == 0) {
				if (selectValue.equals(VALUE_ALL)) {
					view.setTextColor(Color.RED);
				} else {
					view.setTextColor(Color.WHITE);
				}
				view.setText("全部");

			} else {
				// A cell is highlighted by matching its value, not its name, against the current
				// selection.
				if (selectValue.equals(getItem(position).value)) {
					view.setTextColor(Color.RED);
				} else {
					view.setTextColor(Color.WHITE);
				}
				view.setText(getItem(position).name);
			}
			return view;
		}

	}

}

/*
 * A popup grid of preset background colours: swatches come from an integer resource array, and the
 * reported value comes from a string array at the same index. Tapping a cell marks it, setColor
 * preselects by value, and OK sends the selected string under "color" to the completion listener
 * before dismissing; Cancel only dismisses.
 */
package com.bravilin.ui.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lz.R;
import com.bravilin.util.MainUtils;

/**
 * 背景色选择
 */
public class BackgroundColorPopup extends PopupWindow{
	
	MyAdapter adapter;
	private Button btn_cancel,btn_ok;
	private GridView gridView;
	private View conentView;
	private Activity context;
	
	/**
	 * Read as parallel arrays: the grid shows colors.length cells and complete() reads colorValues
	 * at the same index, so both resources need equal length.
	 */
	private int[] colors;
	private String[] colorValues;
	/**
	 * Stays -1 until a cell is tapped or setColor matches; OK at -1 sends nothing.
	 */
	private int currentItem = -1;
	/**
	 * Side of each square swatch, set in initView.
	 */
	private int columWidth = 0;
	MagazineMenuPopup.MyCompleteListener completeListener; 
	
	public BackgroundColorPopup(Activity context) {
		super(context);
		this.context = context;
		inflateView();
	}
	
	private void complete(){
		if (completeListener!=null && currentItem >= 0) {
			Bundle bundle = new Bundle();
			bundle.putString("color",colorValues[currentItem]);
			completeListener.onComplete(bundle);
		}
		dismiss();
	}
	
	private void initView(){
		gridView = (GridView) conentView.findViewById(R.id.magazine_bgcolor_gridview);
		btn_cancel = (Button) conentView.findViewById(R.id.magazine_bgcolor_cancel);
		btn_ok = (Button) conentView.findViewById(R.id.magazine_bgcolor_ok);
		
		colors = context.getResources().getIntArray(R.array.magazine_bgcolor_list);
		colorValues = context.getResources().getStringArray(R.array.magazine_bgcolor_value_list);
		
		// With MainUtils.wWidth 1080, padding is 90 and columWidth is (1080 − 5×90)/4 = 157: five
		// paddings cover two outer edges and three gaps between four columns. The grid's column
		// width is a quarter of wWidth (270), larger than the swatch.
		int padding = (int) (MainUtils.wWidth/12.0f);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		gridView.setPadding(padding, padding, padding, padding);
		columWidth = (int) ((MainUtils.wWidth-padding*5)/4.0f);
		gridView.setColumnWidth((int) (MainUtils.wWidth/4.0f));
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currentItem = position;
				adapter.notifyDataSetChanged();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				complete();
			}
		});
	}
	
	protected void inflateView(){
		conentView = LayoutInflater.from(context).inflate(R.layout.pop_magazine_bgcolor,null);
		setContentView(conentView);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);
		initView();
	}
	
	/**
	 * The first matching value is selected; with no match the previous selection stays. The grid
	 * refreshes either way.
	 */
	public void setColor(String color){
		for (int i = 0; i < colorValues.length; i++) {
			if (colorValues[i].equals(color)) {
				currentItem = i;
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	public void setCompleteListener(MagazineMenuPopup.MyCompleteListener completeListener) {
		this.completeListener = completeListener;
	}
	
	public class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public Object getItem(int position) {
			return colors[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view==null) {
				view = LayoutInflater.from(context).inflate(R.layout.pop_magazine_bgcolor_item, null);
			}
			
			LinearLayout layout_itemParent = (LinearLayout) view.findViewById(R.id.magazine_bgcolor_item_border);
			// Sizes the border square on every new or recycled cell.
			layout_itemParent.setLayoutParams(new RelativeLayout.LayoutParams(columWidth, columWidth));
			View itemView  = view.findViewById(R.id.magazine_bgcolor_item_view);
			itemView.setBackgroundColor(colors[position]);
			
			// The selected cell gets a white border; others turn transparent so recycled views
			// lose a stale highlight.
			if (position==currentItem) {
				layout_itemParent.setBackgroundColor(Color.WHITE);
			}else {
				layout_itemParent.setBackgroundColor(Color.TRANSPARENT);
			}
			view.setTag(position);
			return view;
		}
	}
}

/*
 * Adapter that draws each HotSoftItem as a row with icon, name, introduction and a download
 * button. Icons decoded from each item's path are cached per position as soft references, so
 * memory pressure can drop them. getView reuses a cached icon or decodes it again. getItemBitmap
 * lets the detail dialog show the same bitmap. recycle, called from the activity's onDestroy,
 * clears visible rows found by tag and recycles every cached bitmap.
 */
package com.lz.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/*
 * 应用推荐列表的适配器
 */

public class RecommendAdapter extends BaseAdapter{

	Context context;
	
	//hotsoft数据
	ArrayList<RecommendActivity.HotSoftItem> hotsofts = new ArrayList<RecommendActivity.HotSoftItem>();	
	//保存icon的软链表
	ArrayList<SoftReference<Bitmap>> bmpList = new ArrayList<SoftReference<Bitmap>>();
	ListView listView;
	
	public RecommendAdapter(Context context, ArrayList<RecommendActivity.HotSoftItem> hotsofts, ListView listView) {
		this.context = context;
		this.hotsofts = hotsofts;
		this.listView = listView;
	}
	
	
	@Override
	public int getCount() {
		return hotsofts.size();
	}

	@Override
	public Object getItem(int position) {
		return hotsofts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.recommend_list_item, null);	
		}

		// The position tag is what recycle uses with findViewWithTag to find the row showing a
		// given index.
		convertView.setTag(position);
		//icon、软件名称、软件介绍、下载按钮
		ImageView icon = (ImageView)convertView.findViewById(R.id.recommend_item_icon);
		TextView  name = (TextView)convertView.findViewById(R.id.recommend_item_name);
		TextView descrip = (TextView)convertView.findViewById(R.id.recommend_item_description);
		Button download = (Button)convertView.findViewById(R.id.recommend_item_download);
		
		Bitmap iconBmp = null;
		
		// The cache can be shorter than position when later rows are drawn before earlier ones.
		if (position < bmpList.size()) {
			iconBmp = bmpList.get(position).get();
		}
		
		// A missing, reclaimed or recycled icon is decoded again. If decodeFile cannot read the
		// file it returns null, which is cached and retried on the next draw.
		if (iconBmp == null || iconBmp.isRecycled()) {
			iconBmp = BitmapFactory.decodeFile(hotsofts.get(position).path);
			
			SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(iconBmp);
			// 已有位置则替换，保证下标与position对应
			if (position < bmpList.size()) {
				bmpList.set(position, bmp);
			} else {
				// Keeps list index equal to position: with size 2 and position 5, empty references
				// fill indexes 2 to 4 and the bitmap goes at 5.
				while (bmpList.size() < position) {
					bmpList.add(new SoftReference<Bitmap>(null));
				}
				bmpList.add(bmp);
			}
		}
	
		icon.setImageBitmap(iconBmp);
		name.setText(hotsofts.get(position).softName);				
		descrip.setText(hotsofts.get(position).introduce);
		// Copied into a final local so the click listener captures this row's url rather than
		// reading the list later.
		final String url = hotsofts.get(position).url;
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Uri uri=Uri.parse(url);			
				// Opening the url casts context to Activity, so the adapter must be built with an
				// Activity.
				Intent intent = new Intent("android.intent.action.VIEW",uri);				
				((Activity)context).startActivity(intent);					
			}
		});
		
		return convertView;
	}
	
	public Bitmap getItemBitmap(int position) {
		Bitmap bmp = null;
		
		// Returns null when the position was never drawn or its soft reference has been cleared.
		if (position < bmpList.size()) {
			bmp = bmpList.get(position).get();
		}
		
		return bmp;	
	}
	
	// 回收图片资源, Activity销毁时调用
	public void recycle() {
		for (int i=0; i<bmpList.size(); i++) {
			// Rows that are off screen or reused for another position are not found by tag, and
			// only their bitmap is recycled.
			View view = listView.findViewWithTag(i);
			if (view != null) {

				ImageView iconView = (ImageView)view.findViewById(R.id.recommend_item_icon);
				// The image is detached first so a visible ImageView never draws a bitmap that has
				// already been recycled.
				iconView.setImageBitmap(null);
			}
			
			Bitmap bmpRecy = bmpList.get(i).get();
			if (bmpRecy != null) {
				bmpRecy.recycle();
			}
		}
	}

}

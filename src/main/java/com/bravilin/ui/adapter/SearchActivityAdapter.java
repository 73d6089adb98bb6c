/*
 * Binds search-result activity items to rows, each showing an image and a name, and reuses row
 * views through a ViewHolder kept in the view tag. Each image loads through the shared ImageLoader
 * from the item's imageUrl plus a size suffix for half the screen width, and a placeholder is
 * shown while loading, for an empty URI or on failure. Tapping the image opens
 * HuoDongDetailActivity with the item id. setDataSetChanged only swaps the list, so callers must
 * call notifyDataSetChanged afterward.
 */
package com.bravilin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.ActivityItem;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;

import java.util.List;

public class SearchActivityAdapter extends BaseAdapter {

	private Context mContext;
	private List<ActivityItem> mActivityList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public SearchActivityAdapter(Context context, List<ActivityItem> activityList) {
		this.mContext = context;
		this.mActivityList = activityList;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		// Memory and disk caching are on, and RGB_565 with in-sample scaling keeps decoded bitmaps
		// small.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return mActivityList.size();
	}

	@Override
	public ActivityItem getItem(int position) {
		return mActivityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id cannot distinguish items.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_search_activity_result, null);
			viewHolder.m_image = (ImageView) convertView.findViewById(R.id.search_activity_image);
			viewHolder.m_title = (TextView) convertView.findViewById(R.id.activity_name);
			// Makes the image square at half the screen width, e.g. 540x540 on a 1080-wide screen.
			// It is set only when a row is created, and recycled rows keep it.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MainUtils.wWidth / 2, MainUtils.wWidth / 2);
			viewHolder.m_image.setLayoutParams(lp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The size suffix is built from the same half-width value used for the view's layout.
		final String imageUrl = getItem(position).imageUrl + ImageUtils.getCustomImageUrl(
				MainUtils.wWidth / 2, MainUtils.wWidth / 2);
		final String name = getItem(position).name;
		final String aid = getItem(position).id;

		imageLoader.displayImage(imageUrl, viewHolder.m_image, options);
		viewHolder.m_title.setText(name);
		// The listener is replaced on every bind, so a recycled row opens the item it now shows.
		viewHolder.m_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, HuoDongDetailActivity.class);
				intent.putExtra("activityid", aid);
				mContext.startActivity(intent);
				// Applies the slide-in and slide-out animation resources right after starting the
				// detail screen.
				ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		return convertView;
	}

	/**
	 * 数据刷新
	 */
	public void setDataSetChanged(List<ActivityItem> activityList) {
		// Does not notify observers; the list view keeps its old rows until notifyDataSetChanged
		// is called.
		this.mActivityList = activityList;
	}

	/**
	 * 控件封装类
	 */
	private class ViewHolder {
		ImageView m_image;
		TextView m_title;
	}
}

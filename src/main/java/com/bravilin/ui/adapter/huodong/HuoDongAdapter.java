/*
 * Binds a list of ActivityItem2 entries to rows that each show a square image, a title and a view
 * count. getView reuses recycled rows through a ViewHolder kept in the row's tag. It loads each
 * image through the shared ImageLoader with options built once in the constructor, and sets an
 * image click that opens WebpagePreview for that entry. updateMagazineList swaps the list that
 * getCount, getItem and the click handlers all read.
 */
package com.bravilin.ui.adapter.huodong;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.ActivityItem2;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;

import java.util.List;

public class HuoDongAdapter extends BaseAdapter {

	private List<ActivityItem2> squareMagazineList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Context context;

	public HuoDongAdapter(Context context,
			List<ActivityItem2> squareMagazineList) {
		this.context = context;
		this.squareMagazineList = squareMagazineList;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// One options object serves every row. The same placeholder shows while loading, for an
		// empty URI and on failure. Images are cached in memory and on disk, and are decoded as
		// RGB_565 with integer subsampling, which uses less memory per bitmap than ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return squareMagazineList.size();
	}

	@Override
	public ActivityItem2 getItem(int position) {
		return squareMagazineList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		ImageView m_imageView;
		TextView m_title;
		TextView m_liulan;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_magazine_item,
					null);

			viewHolder.m_imageView = (ImageView) convertView
					.findViewById(R.id.image_view);
			viewHolder.m_title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.m_liulan = (TextView) convertView.findViewById(R.id.liulan);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The request URL is the bare imageUrl plus whatever ImageUtils.getCustomImageUrl returns
		// for half of MainUtils.wWidth on both sides. With wWidth 1080, both arguments are 540,
		// which matches the 540 by 540 size set on the image below.
		String m_avatarUrl = getItem(position).imageUrl + ImageUtils.getCustomImageUrl(MainUtils.wWidth / 2, MainUtils.wWidth / 2);
		viewHolder.m_title.setText(getItem(position).title);
		viewHolder.m_liulan.setText(getItem(position).viewCount + "人浏览");
		
		// RelativeLayout.LayoutParams replace the size the row layout gave the image, so its
		// parent must be a RelativeLayout for them to apply.
		viewHolder.m_imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				MainUtils.wWidth / 2, MainUtils.wWidth / 2));

		// only reload when the view shows a different image
		if (null == viewHolder.m_imageView.getTag() || !viewHolder.m_imageView.getTag().equals(getItem(position).imageUrl)) {
			imageLoader.displayImage(m_avatarUrl, viewHolder.m_imageView, options);
			// The tag keeps the bare imageUrl rather than m_avatarUrl, because the check above
			// compares against the bare URL; a recycled row showing the same entry skips the
			// reload.
			viewHolder.m_imageView.setTag(getItem(position).imageUrl);
		} 
		// The listener is replaced on each bind so it uses this row's position. getItem runs at
		// click time, so after updateMagazineList it reads the new list at that index.
		viewHolder.m_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 Intent intent = new Intent(context, WebpagePreview.class);
	                Bundle bundle = new Bundle();
	                bundle.putString("path", getItem(position).path);
	                bundle.putInt("type", 1);
	                bundle.putString("title", getItem(position).title);
	                bundle.putString("mid", getItem(position).mid);
	                intent.putExtras(bundle);
	                context.startActivity(intent);
	                ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		return convertView;
	}

	/**
	 * Only swaps the reference; call notifyDataSetChanged afterwards so the view asks again for
	 * counts and rows.
	 */
	public void updateMagazineList(List<ActivityItem2> squareMagazineList) {
		this.squareMagazineList = squareMagazineList;
	}

}

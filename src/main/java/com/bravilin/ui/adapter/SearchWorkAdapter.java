/*
 * Shows Work search results as rows with a square thumbnail and a title, and opens WebpagePreview
 * when the thumbnail is tapped. Each row is recycled through a ViewHolder tag. The thumbnail's
 * edge is half of MainUtils.wWidth, and the same size goes into the image URL so the loaded
 * picture matches the view. setDataSetChanged replaces the backing list read by getCount, getItem
 * and getView.
 */
package com.bravilin.ui.adapter;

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

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.Work;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;

import java.util.List;

public class SearchWorkAdapter extends BaseAdapter
{
	private Context mContext;

	private List<Work> mWorkList;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public SearchWorkAdapter(Context context, List<Work> workList)
	{
		this.mContext = context;
		this.mWorkList = workList;

		inflater = LayoutInflater.from(mContext);

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_loadimg).showImageForEmptyUri(R.drawable.default_loadimg).showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount()
	{
		return mWorkList.size();
	}

	@Override
	public Work getItem(int position)
	{
		return mWorkList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder mHolder;
		if (convertView == null)
		{
			mHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_search_work_result, null);

			mHolder.m_image = (ImageView) convertView.findViewById(R.id.item_search_work_image);
			mHolder.m_title = (TextView) convertView.findViewById(R.id.item_search_work_title);

			// Sized once at inflation because recycled rows keep these params; with wWidth 1080
			// the thumbnail is 540 by 540 pixels.
			mHolder.m_image.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth / 2, MainUtils.wWidth / 2));

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}

		// The request URL is the item's imageUrl plus a suffix that ImageUtils.getCustomImageUrl
		// builds from the same half-width dimensions, so the requested size matches the view.
		final String murl = getItem(position).imageUrl + ImageUtils.getCustomImageUrl(MainUtils.wWidth / 2, MainUtils.wWidth / 2);
		final String mid = getItem(position).id;
		final String twitterUrl = getItem(position).url;
		final String title = getItem(position).title;

		imageLoader.displayImage(murl, mHolder.m_image, options);
		mHolder.m_title.setText(title);

		// Only the thumbnail is clickable, not the title. The values above are final locals, so
		// each listener keeps the item bound at this call even if the list changes later.
		mHolder.m_image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, WebpagePreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", twitterUrl);
				bundle.putInt("type", 1);
				bundle.putString("title", title);
				bundle.putString("mid", mid);
				bundle.putString("content", "");
				intent.putExtras(bundle);
				mContext.startActivity(intent);

				// Runs after startActivity and passes the slide-in-from-right and
				// slide-out-to-left animation resources for the transition.
				ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		return convertView;
	}

	/**
	 * Replaces the list reference only; notifyDataSetChanged is still needed for the view to
	 * refresh.
	 */
	public void setDataSetChanged(List<Work> workList)
	{
		this.mWorkList = workList;
	}

	private class ViewHolder
	{
		ImageView m_image;
		TextView m_title;
	}
}

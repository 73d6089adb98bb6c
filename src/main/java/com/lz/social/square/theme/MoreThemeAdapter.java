/*
 * Shows theme items as square thumbnails with a title and tag, and a tap opens the web preview for
 * that item. getView reuses rows through a ViewHolder stored as the row tag. Images load through
 * the shared Universal Image Loader instance with memory and disk caching.
 */
package com.lz.social.square.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.ThemeItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.List;

public class MoreThemeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ThemeItem> items;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public MoreThemeAdapter(Context context, List<ThemeItem> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// The same placeholder covers loading, an empty uri and failure. RGB_565 takes two bytes
		// per pixel instead of ARGB_8888's four.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg).showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public ThemeItem getTheme(int index) {
		return items.get(index);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getTheme(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_theme_more, null);
			holder.image = (RoundAngleImageView) convertView
					.findViewById(R.id.image_view);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.viewCountView = (TextView) convertView
					.findViewById(R.id.liulan);
			holder.tagText = (TextView) convertView
					.findViewById(R.id.biaoqian_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The suffix requests a square image half of MainUtils.wWidth on each side, e.g. 1080
		// gives 540 by 540.
		String url = getTheme(index).imageUrl
				+ ImageUtils.getCustomImageUrl(MainUtils.wWidth/2, MainUtils.wWidth/2);
		holder.titleView.setText(getTheme(index).title);
		holder.tagText.setText(getTheme(index).tag);
		holder.image.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth/2, MainUtils.wWidth/2));
		// The tag holds the bare imageUrl without the size suffix. A recycled row restarts the
		// load only when it now shows a different item, so rebinding the same item does not flash
		// the placeholder.
		if (holder.image.getTag() == null
				|| !holder.image.getTag()
						.equals(getTheme(index).imageUrl)) {
			imageLoader.displayImage(url, holder.image, displayOptions);
			holder.image.setTag(getTheme(index).imageUrl);
		}
		// The listener is replaced on every bind so it reads the current index, not the one the
		// recycled row first showed.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						WebpagePreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", getTheme(index).path);
				bundle.putInt("type", 1);
				bundle.putString("title", getTheme(index).title);
				bundle.putString("mid", getTheme(index).mid);
				bundle.putString("content", "");
				intent.putExtras(bundle);
				context.startActivity(intent);
				ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		return convertView;
	}

	/**
	 * Caches the child lookups once per inflated row so rebinding skips findViewById.
	 */
	private class ViewHolder {
		RoundAngleImageView image;
		TextView titleView;
		TextView viewCountView;
		TextView tagText;
	}

}

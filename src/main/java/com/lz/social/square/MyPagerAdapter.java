/*
 * Feeds a ViewPager with a fixed list of prebuilt page views and binds each one to the featured
 * magazine at the same index. getCount reports Integer.MAX_VALUE, and instantiateItem and
 * destroyItem reduce every position modulo pageViews.size(), so the pages repeat as the user
 * swipes on. items must hold at least as many entries as pageViews. Each instantiation rebinds
 * that page's views, starts its banner load through the async ImageLoader, and makes a tap open
 * the web preview for that magazine.
 */
package com.lz.social.square;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.social.model.FeaturedMagazine;
import com.bravilin.network.ImageLoader;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;

import java.util.ArrayList;

public class MyPagerAdapter extends PagerAdapter {
	/**
	 * Indexed in parallel with pageViews: entry i supplies the data for page view i.
	 */
	ArrayList<FeaturedMagazine> items;
	Context context;
	/**
	 * These view fields are overwritten on every instantiateItem call, so they only ever point at
	 * the most recently bound page.
	 */
	TextView viewCountView, likeCountView, commentCountView, authorView,
			dateView, titleView;
	ImageView imageView;
	int width;
	ImageLoader imageLoader;
	ViewPager viewPager;

	private ArrayList<View> pageViews;

	public MyPagerAdapter(Context context, ViewPager viewPager, ArrayList<View> pageViews,
			ArrayList<FeaturedMagazine> items, int width) {
		this.context = context;
		this.viewPager = viewPager;
		this.pageViews = pageViews;
		this.items = items;
		this.width = width;
		imageLoader = new ImageLoader();
	}

	@Override
	public int getCount() {
		// Reporting the largest int lets the pager keep scrolling; the real page comes from the
		// modulo in instantiateItem and destroyItem.
		return Integer.MAX_VALUE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same modulo as instantiateItem, so the view removed is the one that was added.
		// With 3 pages, position 7 maps to page 1. An empty pageViews list makes this modulo
		// throw.
		position %= pageViews.size();
		container.removeView(pageViews.get(position));
	}

	@Override
	public boolean isViewFromObject(android.view.View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(android.view.View arg0, int arg1) {
		arg1 %= pageViews.size();
		View view = pageViews.get(arg1);
		((ViewPager) arg0).addView(view);

		imageView = (ImageView) view.findViewById(R.id.image_view);
		viewCountView = (TextView) view.findViewById(R.id.liulan);
		likeCountView = (TextView) view.findViewById(R.id.fl_id);
		commentCountView = (TextView) view.findViewById(R.id.pl_id);
		authorView = (TextView) view.findViewById(R.id.auther_name);
		dateView = (TextView) view.findViewById(R.id.date);
		titleView = (TextView) view.findViewById(R.id.title);

		String url = items.get(arg1).imageUrl + ImageUtils.getHorizontalImageUrl();
		final String mid = items.get(arg1).mid;
		final String title = items.get(arg1).title;
		String date = items.get(arg1).date;
		int viewCount = items.get(arg1).viewCount;
		int likeCount = items.get(arg1).likeCount;
		int commentCount = items.get(arg1).commentCount;
		final String nickName = items.get(arg1).nickName;
		final String path = items.get(arg1).path;

		// The height is nine sixteenths of the width in integer math, e.g. width 720 gives 405.
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(width , width *9/16));
		// The callback below finds the target ImageView by this url tag, so a late image is only
		// applied to a page still tagged with the same url.
		imageView.setTag(url);
		Drawable cachedImage = imageLoader.loadDrawable(context, url,
				new ImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) viewPager
								.findViewWithTag(imageUrl);
						Log.i("test", "Drawable cachedImage = asyncImageLoader.loadDrawable( )-->");
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// A non-null return is shown at once; on null the placeholder stays until the callback
		// supplies the drawable.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.default_loadimg);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
		// The listener captures this page's final locals, so each page opens its own magazine.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebpagePreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("nickName", nickName);
				bundle.putString("path", path);
				bundle.putInt("type", 1);
				bundle.putString("title", title);
				bundle.putString("mid", mid);
				bundle.putString("content", "");
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		titleView.setText(title);
		dateView.setText(date);
		viewCountView.setText(viewCount + "次浏览");
		likeCountView.setText(likeCount + "");
		commentCountView.setText(commentCount + "");
		authorView.setText("作者:" + nickName);
		return pageViews.get(arg1);
	}
}

/*
 * Feeds a ViewPager marquee from a fixed list of prebuilt views. It reports Integer.MAX_VALUE
 * pages so swiping seems endless, and maps each pager position onto the views by modulo. Each page
 * is filled from the MarqueeItem at the same index. Items whose id ImageUtils2.isAdId accepts take
 * their headline, body and logo from adResponses at that index; other items get a title, date,
 * counts, an author and a click that opens WebpagePreview. The finder fields are shared and
 * rebound on every instantiateItem call, so they only refer to the page set up last.
 * setAdResponses must be called before pages are built for ad text to appear.
 */
package com.bravilin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.hubcloud.adhubsdk.internal.network.ServerResponse;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.MarqueeItem;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;

public class SquareMarqueePageAdapter extends PagerAdapter {
	private Context context;
	private List<View> viewList;
	/**
	 * Starts empty, so the size check in instantiateItem skips ad text until setAdResponses
	 * supplies data. It is indexed in step with marqueeDataList.
	 */
	List<NativeAdResponse> adResponses = new ArrayList<NativeAdResponse>();

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageView image_view;
	private RoundAngleImageView adhub_icon_view;
	private TextView liulan;
	private TextView title;
	private TextView pl_id;
	private TextView fl_id;
	private TextView auther_name;
	private TextView adhub_descrip;
	private TextView adhub_title;
	private TextView date;

	private List<MarqueeItem> marqueeDataList;

	public SquareMarqueePageAdapter(Context context, List<View> viewList,
			List<MarqueeItem> marqueeDataList) {
		this.context = context;
		this.viewList = viewList;
		this.marqueeDataList = marqueeDataList;

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Leaves pages attached to the container. instantiateItem detaches a view from its current
	 * parent before adding it again, so the same few views are reused for every position.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public int getCount() {
		// The pager sees an effectively unbounded page count, while the real content repeats every
		// viewList.size() positions.
		return Integer.MAX_VALUE;
	}

	// 初始化position位置的界面
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		int newPosition;

		// Maps the pager position onto a view: with three views, position 7 becomes 1. viewList
		// must not be empty, because a remainder by zero throws ArithmeticException.
		newPosition = position % viewList.size();

		// Java's remainder keeps the sign of the dividend, so a negative result has the size added
		// back.
		if (newPosition < 0) {
			newPosition = newPosition + viewList.size();
		}

		View view = viewList.get(newPosition);

		// When the data list is null or shorter than this index, the view is returned without
		// being added to the container.
		if (marqueeDataList != null && newPosition < marqueeDataList.size()) {
			String imgpath = marqueeDataList.get(newPosition).imageUrl
					+ ImageUtils.getHorizontalImageUrl();
			final String mid = marqueeDataList.get(newPosition).id;

			// Ad entries use the adhub views in the page layout and get no click listener here.
			if (ImageUtils2.isAdId(mid)) {
				image_view = (ImageView) view.findViewById(R.id.adhub_image);
				adhub_icon_view = (RoundAngleImageView) view
						.findViewById(R.id.adhub_icon);
				adhub_title = (TextView) view.findViewById(R.id.adhub_title);
				adhub_descrip = (TextView) view
						.findViewById(R.id.adhub_descrip);
				// Ad text and logo are filled only when a response exists at this same index.
				if (adResponses != null && newPosition < adResponses.size()) {
					ServerResponse.AdLogoInfo logoInfo = adResponses.get(newPosition)
							.getlogoUrl();
					imageLoader.displayImage(logoInfo.getAdurl(),
							adhub_icon_view, options);
					adhub_title.setText(adResponses.get(newPosition)
							.getHeadline());
					adhub_descrip.setText(adResponses.get(newPosition)
							.getBody());
				}

				// The height is nine sixteenths of the screen width by integer division, so a
				// width of 1080 gives 607.
				image_view.setLayoutParams(new RelativeLayout.LayoutParams(
						MainUtils.wWidth, MainUtils.wWidth * 9 / 16));

				// A View can have only one parent, and addView throws if it already has one. The
				// page is therefore detached first, which also covers a view still attached from
				// an earlier position.
				ViewParent vp = view.getParent();

				if (vp != null) {
					ViewGroup parent = (ViewGroup) vp;
					parent.removeView(view);
				}

				container.addView(view);

				imageLoader.displayImage(imgpath, image_view, options);
			} else {

				image_view = (ImageView) view.findViewById(R.id.image_view);
				liulan = (TextView) view.findViewById(R.id.liulan);
				fl_id = (TextView) view.findViewById(R.id.fl_id);
				pl_id = (TextView) view.findViewById(R.id.pl_id);
				auther_name = (TextView) view.findViewById(R.id.auther_name);
				date = (TextView) view.findViewById(R.id.date);
				title = (TextView) view.findViewById(R.id.title);

				if (image_view != null) {
					image_view.setLayoutParams(new RelativeLayout.LayoutParams(
							MainUtils.wWidth, MainUtils.wWidth * 9 / 16));
				} else {
					image_view = (ImageView) view.findViewById(R.id.image_view);
				}

				ViewParent vp = view.getParent();

				if (vp != null) {
					ViewGroup parent = (ViewGroup) vp;
					parent.removeView(view);
				}
				container.addView(view);

				// These final copies are read after the page is attached and are captured by the
				// click listener below.
				final String titletx = marqueeDataList.get(newPosition).title;
				String datetx = marqueeDataList.get(newPosition).date;
				final int liulantx = marqueeDataList.get(newPosition).viewCount;
				final int flidtx = marqueeDataList.get(newPosition).favoriteCount;
				final int plidtx = marqueeDataList.get(newPosition).commentCount;
				final String nick = marqueeDataList.get(newPosition).nickName;
				final String murl = marqueeDataList.get(newPosition).url;

				imageLoader.displayImage(imgpath, image_view, options);

				// The listener passes the values captured at this call, including mid, to
				// WebpagePreview with type 1 and empty content.
				image_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								WebpagePreview.class);
						Bundle bundle = new Bundle();
						bundle.putString("nickName", nick);
						bundle.putString("path", murl);
						bundle.putInt("type", 1);
						bundle.putString("title", titletx);
						bundle.putString("mid", mid);
						bundle.putString("content", "");
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});

				title.setText(titletx);
				date.setText(datetx);
				// Counts become strings by concatenation, because setText with a bare int would be
				// taken as a resource id.
				liulan.setText(liulantx + "次浏览");
				fl_id.setText("" + flidtx);
				pl_id.setText("" + plidtx);
				auther_name.setText("作者:" + nick);
			}
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	/**
	 * Replaces the list used by instantiateItem. Pages already built keep their text until they
	 * are instantiated again.
	 */
	public void setAdResponses(List<NativeAdResponse> adResponse) {
		this.adResponses = adResponse;
	}
}

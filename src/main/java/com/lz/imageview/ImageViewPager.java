/*
 * Builds the list of photos from the intent extras, then shows it in a pager whose pages carry
 * their position as tag, so a page can be found again by index. The static handler, timer and
 * timerTask are set in onCreate, and onDestroy cancels and clears them. Loading the full image
 * goes through message 1 of the handler, or straight from the page-change listener when there is
 * only one item. A page's ImageView tag holds the url already requested, so repeated triggers do
 * not start a second load.
 */
package com.lz.imageview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lz.R;
import com.lz.imageview.share.MyPager;
import com.lz.share.PhotoInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen pager over device photos. From the thumbnail grid (extra road 1) it pages through
 * ThumbGridActive.mediaItems starting at selectIndex (photoName, folderDir, type); from the file
 * list it shows the single PhotoInfo in ezFile. Pages show the thumbnail at once; the full image
 * of the current page is loaded when paging has rested for a second (MyPager schedules timerTask
 * on release). Videos (type 1) open in another app on a tap.
 */
public class ImageViewPager extends Activity {
	/** what 1: load the current page; what 2: the device went away, close. */
	public static Handler handler;
	/**
	 * True before onCreate has passed its checks and again after onDestroy; false while a pager is
	 * showing.
	 */
	public static boolean isActiveFinish = true;
	/**
	 * True for a list of fewer than two items; then selecting a page loads its full image at once.
	 */
	public static boolean timerDisabled = false;
	public static Timer timer;
	/**
	 * Nulled on destroy together with the timer; newTimerTask makes tasks that post message 1.
	 */
	public static TimerTask timerTask;

	private MyPager pager;
	private TextView titleView;
	private List<PhotoInfo> items = new ArrayList<PhotoInfo>();
	private int type;
	private String folderDir;
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * The task reads handler into a local when it runs, so a handler cleared by onDestroy in
	 * between is not used and the task does nothing.
	 */
	public static TimerTask newTimerTask() {
		return new TimerTask() {
			public void run() {
				Handler h = handler;
				if (h != null)
					h.sendEmptyMessage(1);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_image_pager);
		Bundle extras = getIntent().getExtras();
		int index = extras.getInt("selectIndex", 0);
		type = extras.getInt("type", 0);
		folderDir = extras.getString("folderDir");
		if (extras.getInt("road", 0) == 1) {
			// selectIndex counts in mediaItems; photoName decides when the list has changed since.
			List<PhotoInfo> source = ThumbGridActive.mediaItems;
			String photoName = extras.getString("photoName");
			int start = -1, byName = -1;
			// Null entries are skipped, so positions in items can be lower than in the source:
			// with source [A, null, B] and selectIndex 2, start becomes 1.
			for (int i = 0; source != null && i < source.size(); i++) {
				PhotoInfo p = source.get(i);
				if (p == null)
					continue;
				if (i == index)
					start = items.size();
				if (byName < 0 && p.getName().equals(photoName))
					byName = items.size();
				items.add(p);
			}
			// The entry at selectIndex is kept only when photoName is absent or names it;
			// otherwise the first entry with that name is used. If neither exists, index is -1 and
			// the check below closes the screen.
			index = start >= 0 && (photoName == null || photoName.equals(items.get(start).getName())) ? start : byName;
		} else if (extras.getSerializable("ezFile") != null) {
			items.add((PhotoInfo) extras.getSerializable("ezFile"));
		}
		// This returns before any static field is set, so an empty or stale list leaves the shared
		// state as it was.
		if (index < 0 || index >= items.size()) {
			finish();
			return;
		}
		isActiveFinish = false;
		timerDisabled = items.size() < 2;
		timer = new Timer();
		handler = new PagerHandler();
		titleView = (TextView) findViewById(R.id.image_pager_title);
		pager = (MyPager) findViewById(R.id.image_pager);
		pager.setTouchIntercept(true);
		pager.setAdapter(new PhotoAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
				if (timerDisabled)
					loadFull(position);
			}
		});
		pager.setCurrentItem(index);
		// ViewPager does not report a selection when the current item is unchanged, for example
		// index 0, so the first title is set here.
		showTitle(index);
		// after the first layout, which makes the pages loadFull looks for
		pager.post(new Runnable() {
			public void run() {
				if (handler != null)
					handler.sendEmptyMessage(1);
			}
		});
	}

	private void showTitle(int position) {
		String name = items.get(position).getName();
		titleView.setText((folderDir != null ? folderDir + "/" : "") + name + "  " + (position + 1) + "/" + items.size());
	}

	class PagerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadFull(pager.getCurrentItem());
				break;
			case 2:
				finish();
				break;
			}
		}
	}

	/** Replaces the thumbnail of a photo page by the full image, sized to the screen. */
	private void loadFull(int position) {
		// A video list keeps its thumbnails, because type applies to every item.
		if (type == 1 || position >= items.size())
			return;
		// The Integer tag set in instantiateItem is matched by equals. The result is null when
		// that page has not been built yet.
		View page = pager.findViewWithTag(position);
		if (page == null)
			return;
		final ImageView image = (ImageView) page.findViewById(R.id.pager_image);
		final ProgressBar loading = (ProgressBar) page.findViewById(R.id.pager_loading);
		String url = items.get(position).getImgUrl();
		// The first line of a successful load keeps the url as tag, which stops reloads. A failure
		// clears the tag, so the next trigger tries again.
		if (url == null || url.length() == 0 || url.equals(image.getTag()))
			return;
		image.setTag(url);
		loading.setVisibility(View.VISIBLE);
		// This stops a pending thumbnail displayImage on the same view from overwriting the full
		// image later.
		ImageLoader.getInstance().cancelDisplayTask(image);
		ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				loading.setVisibility(View.GONE);
				if (bitmap != null)
					image.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loading.setVisibility(View.GONE);
				image.setTag(null);
			}
		});
	}

	class PhotoAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final PhotoInfo item = items.get(position);
			// The page is inflated without a parent and added below. It is also the returned key
			// object, which isViewFromObject compares by identity.
			View page = LayoutInflater.from(ImageViewPager.this).inflate(R.layout.card_image_pager_item, null);
			page.setTag(position);
			ImageView image = (ImageView) page.findViewById(R.id.pager_image);
			String thumb = item.getThumbUrl();
			if (thumb != null && thumb.length() > 0)
				ImageLoader.getInstance().displayImage(thumb, image, options);
			if (type == 1) {
				page.findViewById(R.id.pager_play).setVisibility(View.VISIBLE);
				page.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(item.getImgUrl()), "video/*");
						// Any failure to start a player, such as no matching app, shows a toast
						// instead of crashing.
						try {
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(ImageViewPager.this, "No app can play this video", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onDestroy() {
		// These are cleared so that timer tasks and other code holding the static fields stop
		// reaching this finished screen.
		isActiveFinish = true;
		handler = null;
		if (timer != null)
			timer.cancel();
		timer = null;
		timerTask = null;
		super.onDestroy();
	}
}

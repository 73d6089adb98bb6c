/*
 * Shows a user's activity entries as a paged list, fetched from the server on background threads
 * and drawn by an inner adapter. onCreate reads the user id from the intent and starts the first
 * load, and onMore loads each further page after a pause. loadData asks for the next page and
 * undoes the page step when nothing comes back. New rows are appended to enterPriseList on the UI
 * thread, and the adapter holds that same list. The adapter is built on the first page, and later
 * pages only notify it.
 */
package com.lz.social.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.social.model.ActivityInfo;
import com.lz.social.square.PullDownView;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpRequest;
import com.bravilin.network.ImageLoader;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class EnterPriseAct extends BaseActivity implements PullDownView.OnPullDownListener {

	/**
	 * Pull-to-load container; listView is the list it hosts and is taken from it in onCreate.
	 */
	PullDownView pullDownView;
	ListView listView;
	EnterPriseAdapter adapter;

	/**
	 * Set once in onCreate; screenWidth sizes every row and image in the adapter.
	 */
	int screenWidth;
	int screenHeight;

	String userId;

	/**
	 * Number of the last page that loaded rows; 0 means none yet. loadData raises it before the
	 * request and lowers it again when the request yields nothing.
	 */
	int page = 0;

	boolean fromCenter = false;

	/**
	 * Shared by reference with the adapter. It is only appended to inside runOnUiThread, so the
	 * list and the adapter change on the same thread.
	 */
	ArrayList<ActivityInfo> enterPriseList = new ArrayList<ActivityInfo>();

	/**
	 * Runs loadData off the main thread, because the request inside it returns its result
	 * synchronously.
	 */
	class LoadDataRunnable implements Runnable {
		@Override
		public void run() {
			loadData();
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onMore() {
		// On its own thread this waits 2 seconds, ends the pull view's load-more state, then
		// fetches the next page.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pullDownView.notifyDidMore();
				loadData();
			}
		}).start();
	}

	/**
	 * Must run off the UI thread. Example: first call moves page 0 to 1; an empty result moves it
	 * back to 0, so the next call asks for page 1 again.
	 */
	public void loadData() {
		HttpRequest req = new HttpRequest();
		try {
			page++;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			map.put("userid", userId);
			final ArrayList<ActivityInfo> loaded = req.getMineEnterPriceData(map, this);
			if (loaded == null || loaded.size() == 0) {
				page--;
				return;
			}
			// Appending and adapter work go to the UI thread because the adapter reads
			// enterPriseList while drawing.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < loaded.size(); i++) {
						enterPriseList.add(loaded.get(i));
					}
					// page 1 is the first batch, so the adapter is created and bound here. The
					// pull view gets auto fetch off, its footer shown and its header hidden.
					if (page == 1) {
						adapter = new EnterPriseAdapter(EnterPriseAct.this,
								listView, enterPriseList);
						listView.setAdapter(adapter);
						pullDownView.enableAutoFetchMore(false, 1);
						pullDownView.showFooter();
						pullDownView.hideHeader();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			});

		} catch (JSONException e) {
			// The guard keeps page from going below 0.
			if (page > 0)
				page--;
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_view);

		pullDownView = (PullDownView) findViewById(R.id.hot_list);
		listView = pullDownView.getListView();

		Display display = this.getWindowManager().getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();

		listView.setDividerHeight(0);
		pullDownView.setOnPullDownListener(this);
		if (getIntent() != null) {
			// The launching intent must carry extras; a missing userid leaves userId null.
			userId = getIntent().getExtras().getString("userid");
			fromCenter = getIntent().getExtras().getBoolean("isfromcenter");
		}

		Thread loadData = new Thread(new LoadDataRunnable());
		loadData.start();

	}

	/**
	 * Inflates a new row on every getView call. Each row is as wide as the screen and 9/16 as
	 * tall, e.g. width 1080 gives 1080*9/16 = 607 px.
	 */
	class EnterPriseAdapter extends BaseAdapter {
		RoundAngleImageView avatarView;
		TextView subjectView;
		TextView statusView;
		TextView totalView;
		Context context;
		ListView listView;
		ArrayList<ActivityInfo> items;

		ImageLoader imageLoader;

		public EnterPriseAdapter(Context context, ListView listview,
				ArrayList<ActivityInfo> items) {
			this.context = context;
			this.listView = listview;
			this.items = items;
			imageLoader = new ImageLoader();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View contentview, ViewGroup group) {

			String urlString = items.get(position).imageUrl;
			final String id = items.get(position).activityId;
			String status = items.get(position).status;
			String subject = items.get(position).subject;
			int total = items.get(position).total;

			View view = LayoutInflater.from(context).inflate(
					R.layout.act_item, null);

			view.setLayoutParams(new AbsListView.LayoutParams(screenWidth, screenWidth * 9 / 16));
			view.setPadding(16, 9, 16, 9);

			avatarView = (RoundAngleImageView) view
					.findViewById(R.id.image_view);
			RelativeLayout.LayoutParams ipl = new RelativeLayout.LayoutParams(screenWidth,
					screenWidth * 9 / 16);
			avatarView.setLayoutParams(ipl);

			// The URL tag lets the async callback find this image with findViewWithTag; if no view
			// in the list has that tag, the image is dropped.
			avatarView.setTag(urlString);
			Drawable cachedImage = imageLoader.loadDrawable(context,
					urlString, new ImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							Log.i("test",
									"Drawable cachedImage = asyncImageLoader.loadDrawable( )-->");
							if (imageViewByTag != null
									&& imageDrawable != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// A null result means the image is still loading, so a placeholder shows until the
			// callback sets it.
			if (cachedImage == null) {
				avatarView.setImageResource(R.drawable.default_loadimg);
			} else {
				avatarView.setImageDrawable(cachedImage);
			}
			// Tapping the image opens the detail screen, passing this row's activity id as
			// activityid.
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(EnterPriseAct.this,
							HuoDongDetailActivity.class);
					intent.putExtra("activityid", id);
					startActivity(intent);
				}
			});

			subjectView = (TextView) view.findViewById(R.id.subject);
			subjectView.setText(subject);

			totalView = (TextView) view.findViewById(R.id.total);
			// The participant count is followed by a fixed Chinese suffix.
			totalView.setText(total + "人参与");

			statusView = (TextView) view.findViewById(R.id.status);
			statusView.setText(status);
			return view;
		}
	}


}

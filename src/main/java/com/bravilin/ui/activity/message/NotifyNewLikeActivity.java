/*
 * Shows the like notices in a pull-to-refresh list, one row per like with the liker's avatar,
 * name, time and a cover image. onCreate builds the views, sends a clear request with function
 * "30" and loads page 1; later pulls reload page 1 or fetch the next page. Request callbacks post
 * their handler to the activity's handler, and handlerMessage merges the reply into likeList, the
 * list object the adapter also holds. Tapping a cover opens WebpagePreview with the item's click
 * path and mid, while tapping another user's avatar or name goes through UserProfileHandler.
 */
package com.bravilin.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.data.message.NoticeLikeModel;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MeLikeHandler;
import com.bravilin.ui.handler.NotifyClearHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class NotifyNewLikeActivity extends BaseActivity {
	/**
	 * Message codes for the activity's handler (REQUEST_DATA, REQUEST_CLEAR_DATA) and the flags a
	 * page request carries (INIT, MORE).
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int MORE = 3;
	private static final int REQUEST_CLEAR_DATA = 4;

	private NewLikeAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Next page a pull-up asks for; it starts at 1 and only grows when a page comes back
	 * non-empty.
	 */
	private int page = 1;

	/**
	 * The adapter holds this same reference, so it is only ever changed in place.
	 */
	private List<NoticeLikeModel> likeList;

	/**
	 * Its reply is posted as REQUEST_CLEAR_DATA, which handlerMessage ignores.
	 */
	private void clearLikeNotify() {
		NotifyClearHandler handler = new NotifyClearHandler();
		Bundle bundle = new Bundle();
		bundle.putString("function", "30");
		handler.request(NotifyNewLikeActivity.this,
				bundle, new BaseHandler.IRequestCallBack() {

					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(REQUEST_CLEAR_DATA,
										handler));
					}

				});
	}

	/**
	 * INIT sends page 1, MORE the current page; the callback posts the handler itself as
	 * REQUEST_DATA for handlerMessage to read.
	 */
	private void getLikeData(int flag) {
		MeLikeHandler handler = new MeLikeHandler();
		Bundle bundle = new Bundle();
		bundle.putInt("page", flag == INIT ? 1 : page);
		handler.request(NotifyNewLikeActivity.this, bundle,
				new BaseHandler.IRequestCallBack() {

					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(REQUEST_DATA,
										handler));
					}

				}, flag);
	}

	/**
	 * Only the top layout is selected, so these labels apply to pull-down alone.
	 */
	private void initIndicator() {
		ILoadingLayout proxy = mListView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel("下拉刷新...");
		proxy.setRefreshingLabel("正在刷新...");
		proxy.setReleaseLabel("松开刷新...");
	}

	/**
	 * Creates likeList and mAdapter, which handlerMessage needs, so onCreate calls it before any
	 * request.
	 */
	private void initView() {
		((TextView) this.findViewById(R.id.title)).setText("新的点赞");
		this.findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		likeList = new ArrayList<NoticeLikeModel>();
		mListView = (PullToRefreshListView) this
				.findViewById(R.id.message_notice_list);
		initIndicator();
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// INIT requests page 1. page and the old rows stay until the reply succeeds
						// and INIT resets them.
						getLikeData(INIT);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getLikeData(MORE);
					}
				});
		// Unlike the friend list, this adapter keeps no per-row state, so it does not need the
		// ListView.
		mAdapter = new NewLikeAdapter(this,likeList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// onRefreshComplete runs on both branches so the pull indicator always stops.
		case REQUEST_DATA:
			MeLikeHandler handler = (MeLikeHandler) msg.obj;
			int flag = handler.getStatus();
			// Only an empty error message counts as success; on error the list and page are left
			// unchanged.
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<NoticeLikeModel> dataList = handler.getLikeList();
				// An empty page keeps page as it is (INIT first resets it to 1), so the next
				// pull-up repeats it. A non-empty page 1 moves it to 2.
				if (flag == INIT) {
					page = 1;
					likeList.clear();
				}
				if (dataList.size() > 0) {
					page++;
					likeList.addAll(dataList);
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			} else {
				DialogUtils.showLongToast(NotifyNewLikeActivity.this,
						handler.getErrorMsg());
				mListView.onRefreshComplete();
			}
			break;
		// The clear-notice reply needs no screen update.
		case REQUEST_CLEAR_DATA:
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_list);
		initView();
		clearLikeNotify();
		getLikeData(INIT);
	}

	class NewLikeAdapter extends BaseAdapter {
		private Context context;
		private List<NoticeLikeModel> likeList;
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public NewLikeAdapter(Context context,List<NoticeLikeModel> likeList) {
			this.context = context;
			this.likeList = likeList;
			mInflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
			// No loading, empty-URI or failure images are set here, unlike the friend adapter's
			// face drawable.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return likeList.size();
		}

		@Override
		public NoticeLikeModel getItem(int position) {
			return likeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder mHolder;
			// Rows are recycled: children are looked up once per inflated view and cached in the
			// ViewHolder tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_notify_like,
						null);
				mHolder.auther_bg = (CircularImage) convertView
						.findViewById(R.id.auther_bg);
				mHolder.cover = (ImageView) convertView
						.findViewById(R.id.cover);
				mHolder.auther_name = (TextView) convertView
						.findViewById(R.id.auther_name);
				mHolder.create_time = (TextView) convertView
						.findViewById(R.id.create_time);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// uid and mid are copied into finals so the click listeners, created anew on each
			// bind, act on this row's item and not on a recycled row's old one.
			final String uid = getItem(position).userid;
			final String mid = getItem(position).mid;
			imageLoader.displayImage(getItem(position).avatar,mHolder.auther_bg, options);
			imageLoader.displayImage(getItem(position).cover, mHolder.cover, options);
			mHolder.auther_name.setText(getItem(position).nick);
			mHolder.create_time.setText(getItem(position).create_time);
			mHolder.auther_bg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user's own id is skipped; any other id is put in a bundle and handed to
					// UserProfileHandler.
					if(!HttpUtil.getInstance().isUserLoginId(uid)){
						Bundle bundle = new Bundle();
						bundle.putString("userid", uid);
						new UserProfileHandler(context,bundle, uid);
					}
				}
				
			});
			mHolder.auther_name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!HttpUtil.getInstance().isUserLoginId(uid)){
						Bundle bundle = new Bundle();
						bundle.putString("userid", uid);
						new UserProfileHandler(context,bundle, uid);
					}
				}
			});
			// The cover tap passes this item's click value as "path", its mid, and "from" set to
			// "4" in one bundle.
			final String path = getItem(position).click;
			mHolder.cover.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent(context,WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("mid",mid);
					bundle.putString("from", "4");
					data.putExtras(bundle);
					context.startActivity(data);
					ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
				}
			});
			return convertView;
		}

		private class ViewHolder {

			CircularImage auther_bg;
			ImageView cover;
			TextView auther_name;
			TextView create_time;
		}
	}
}

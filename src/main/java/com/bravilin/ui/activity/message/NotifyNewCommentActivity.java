/*
 * Shows the paged list of new comment notifications. On creation it sends a clear-notification
 * request and loads page 1; pull-down resets page to 1 and reloads with INIT, pull-up requests the
 * current page with MORE. Each request callback posts its handler object to the activity's message
 * handler, and handlerMessage merges REQUEST_DATA results into commentList, the same list instance
 * the inner NewCommentAdapter reads from. The adapter binds avatar, cover, name, time and comment
 * text, and wires taps to a user profile, a page preview or the page's comment list.
 */
package com.bravilin.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.data.message.NoticeCommentModel;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.classic.WebpageComments;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MeCommentHandler;
import com.bravilin.ui.handler.NotifyClearHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的评论
 */
public class NotifyNewCommentActivity extends BaseActivity {

	/**
	 * Message codes for the activity handler; INIT and MORE are also passed as the load status and
	 * read back through getStatus.
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int MORE = 3;
	private static final int REQUEST_CLEAR_DATA = 4;
	private PullToRefreshListView mListView;
	private NewCommentAdapter mAdapter;
	private List<NoticeCommentModel> commentList;
	/**
	 * Next page number to request; it starts at 1, is reset by pull-down and advances only after a
	 * non-empty page.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_list);
		initView();
		clearCommentNotify();
		getCommentData(INIT);
	}

	private void initView() {
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText("新的评论");
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Created before the adapter so both the activity and the adapter hold the same list;
		// handlerMessage changes it in place.
		commentList = new ArrayList<NoticeCommentModel>();
		mListView = (PullToRefreshListView) this.findViewById(R.id.message_notice_list);
		initIndicator();
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				getCommentData(INIT);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getCommentData(MORE);
			}

		});
		mAdapter = new NewCommentAdapter(this, commentList);
		mListView.setAdapter(mAdapter);

	}

	private void initIndicator() {
		// Proxy for the pull-down header only (start true, end false), so only its labels are
		// customised.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");

	}

	private void clearCommentNotify() {
		final NotifyClearHandler handler = new NotifyClearHandler();
		Bundle args = new Bundle();
		args.putString("function", "20");
		handler.request(this, args, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				// Posting to the activity handler passes the result on as a message rather than
				// acting on it inside the callback.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_CLEAR_DATA, handler));
			}
		});
	}

	private void getCommentData(final int status) {
		final MeCommentHandler handler = new MeCommentHandler();
		Bundle args = new Bundle();
		args.putInt("page", page);
		// The status argument travels with the request and comes back via getStatus, telling
		// handlerMessage whether to replace or append.
		handler.request(this, args, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, status);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA:
			MeCommentHandler handler = (MeCommentHandler) msg.obj;
			int status = handler.getStatus();
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<NoticeCommentModel> data = handler.getCommentList();
				// A fresh load (first open or pull-down) replaces the list, even with an empty
				// page. A MORE load appends to it.
				if (status == INIT) {
					commentList.clear();
				}
				// Only a non-empty page advances the page counter. An empty MORE result leaves page
				// and the shown list unchanged, so the next pull-up asks for the same page again.
				if (data.size() > 0) {
					page++;
					commentList.addAll(data);
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			} else {
				// On error the list is left unchanged, but onRefreshComplete is still called so
				// the pull indicator stops spinning.
				DialogUtils.showLongToast(NotifyNewCommentActivity.this, handler.getErrorMsg());
				mListView.onRefreshComplete();
			}
			break;
		}
	}

	class NewCommentAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Same list instance as the activity's commentList, so notifyDataSetChanged there is
		 * enough to refresh the rows.
		 */
		private List<NoticeCommentModel> commentList;
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private Resources res;

		private class ViewHolder {
			CircularImage auther_bg;
			ImageView cover;
			TextView comment_name;
			TextView comment_str;
			TextView create_time;
			TextView comment;
		}

		public NewCommentAdapter(Context context, List<NoticeCommentModel> commentList) {
			res = context.getResources();
			this.context = context;
			this.commentList = commentList;
			mInflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
			// Caches images in memory and on disk, downsamples by a power of two, and decodes as
			// RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888.
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return this.commentList.size();
		}

		@Override
		public NoticeCommentModel getItem(int position) {
			return this.commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_notify_comment, null);
				holder.auther_bg = (CircularImage) convertView.findViewById(R.id.auther_bg);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				holder.comment_name = (TextView) convertView.findViewById(R.id.comment_name);
				holder.comment_str = (TextView) convertView.findViewById(R.id.comment_str);
				holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			imageLoader.displayImage(getItem(position).avatar, holder.auther_bg, options);
			imageLoader.displayImage(getItem(position).cover, holder.cover, options);
			holder.comment_name.setText(getItem(position).nick);

			String atid = getItem(position).atid;
			// The alternate label is chosen only when atid is non-empty and matches the logged-in
			// user; a missing atid always gets the standard label.
			if (StringUtils.isEmpty(atid) || !HttpUtil.getInstance().isUserLoginId(atid)) {
				holder.comment_str.setText(res.getString(R.string.notify_comment_str));
			} else {
				// @的是当前登录用户
				holder.comment_str.setText(res.getString(R.string.notify_comment_echostr));
			}
			holder.create_time.setText(getItem(position).create_time);
			// When a mention exists, "@" plus atnick is inserted into the comment at atpos and
			// painted black. Example: comment "hi there", atpos 3, atnick "Bo" gives "hi
			// @Bothere", with the span from 3 to 3+2+1=6 covering "@Bo". atpos must parse as an
			// integer between 0 and the comment length, or parseInt or substring throws here
			// uncaught.
			if (!StringUtils.isEmpty(atid)) {
				int atpos = Integer.parseInt(getItem(position).atpos);
				String atNickName = getItem(position).atnick;
				String comment = getItem(position).comment;
				StringBuilder strBuff = new StringBuilder(comment.substring(0, atpos));
				strBuff.append("@").append(atNickName);
				strBuff.append(comment.substring(atpos));
				SpannableString spanCommnet = new SpannableString(strBuff.toString());
				spanCommnet.setSpan(new ForegroundColorSpan(Color.BLACK), atpos, atpos + atNickName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.comment.setText(spanCommnet);
			} else {
				holder.comment.setText(getItem(position).comment);
			}

			// Listeners are set anew on every bind, so a recycled row always acts on the user,
			// page and title of its current item.
			final String uid = getItem(position).userid;
			holder.auther_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the avatar or name opens a profile only for other users; tapping
					// your own does nothing.
					if (!HttpUtil.getInstance().isUserLoginId(uid)) {
						Bundle args = new Bundle();
						args.putString("userid", uid);
						new UserProfileHandler(context, args, uid);
					}
				}
			});

			holder.comment_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!HttpUtil.getInstance().isUserLoginId(uid)) {
						Bundle args = new Bundle();
						args.putString("userid", uid);
						new UserProfileHandler(context, args, uid);
					}
				}
			});

			final String path = getItem(position).click;
			final String mid = getItem(position).mid;
			holder.cover.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cover opens the page preview with its click path, mid and a from value
					// of "4".
					Intent intent = new Intent(context, WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("mid", mid);
					bundle.putString("from", "4");
					intent.putExtras(bundle);
					context.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
				}
			});

			final String title = getItem(position).title;
			holder.comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(context, WebpageComments.class);
					it.putExtra("mid", mid);
					it.putExtra("title", title);
					// Uses the enclosing activity's startActivity, since this adapter is a
					// non-static inner class, while the cover tap goes through context.
					startActivity(it);
				}
			});

			return convertView;
		}

	}
}

/*
 * Shows the new-friend notices in a pull-to-refresh list and lets the user follow or unfollow each
 * person from their row. onCreate builds the views, sends a clear request with function "10" and
 * loads page 1; later pulls reload page 1 or fetch the next page. Each request callback posts its
 * handler to the activity's handler, and handlerMessage merges the reply into friendList, the same
 * list object the adapter draws from. The row's follow button starts addfocus or deletefocus on a
 * new thread, and the result comes back through Myhandle, which updates the item and the button
 * text.
 */
package com.bravilin.ui.activity.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.FocusResult;
import com.lz.social.model.FocusUser;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpRequest;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MeNewFriendHandler;
import com.bravilin.ui.handler.NotifyClearHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class NotifyNewFriendActivity extends BaseActivity {
	/**
	 * REQUEST_DATA and REQUEST_CLEAR_DATA are message codes for the activity's handler, while INIT
	 * and MORE are the flag values a page request carries and handlerMessage reads back from
	 * getStatus().
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int MORE = 3;
	private static final int REQUEST_CLEAR_DATA = 4;

	private newFriendAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Next page a pull-up asks for; it starts at 1 and only grows when a page comes back
	 * non-empty.
	 */
	private int page = 1;

	/**
	 * The adapter keeps this same reference, so handlerMessage must change it in place with clear
	 * and addAll rather than assign a new list, or the adapter would keep drawing the old one.
	 */
	private List<FocusUser> friendList;

	/**
	 * Its reply is posted as REQUEST_CLEAR_DATA, which handlerMessage ignores, so success or
	 * failure of the clear changes nothing on screen.
	 */
	private void clearFriendNotify() {
		NotifyClearHandler handler = new NotifyClearHandler();
		Bundle bundle = new Bundle();
		bundle.putString("function", "10");
		handler.request(NotifyNewFriendActivity.this,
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
	 * INIT sends page 1 whatever page holds, MORE sends the current page. The callback posts the
	 * handler object itself as REQUEST_DATA so handlerMessage can read its list, error message and
	 * status.
	 */
	private void getFriendData(int flag) {
		MeNewFriendHandler handler = new MeNewFriendHandler();
		Bundle bundle = new Bundle();
		bundle.putInt("page", flag == INIT ? 1 : page);
		handler.request(NotifyNewFriendActivity.this, bundle,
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
	 * getLoadingLayoutProxy(true, false) selects only the top layout, so these labels apply to
	 * pull-down and the pull-up footer keeps its own.
	 */
	private void initIndicator() {
		ILoadingLayout proxy = mListView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel("下拉刷新...");
		proxy.setRefreshingLabel("正在刷新...");
		proxy.setReleaseLabel("松开刷新...");
	}

	/**
	 * Must run before the first request: it creates friendList and mAdapter, which handlerMessage
	 * uses, which is why onCreate calls it before clearFriendNotify and getFriendData.
	 */
	private void initView() {
		((TextView) this.findViewById(R.id.title)).setText("新的朋友");
		this.findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		friendList = new ArrayList<FocusUser>();
		mListView = (PullToRefreshListView) this
				.findViewById(R.id.message_notice_list);
		initIndicator();
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// INIT always asks for page 1. page and the shown rows are reset only
						// when that reply succeeds.
						getFriendData(INIT);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getFriendData(MORE);
					}
				});
		// The adapter gets the inner ListView, not the pull-to-refresh wrapper, so Myhandle can
		// search its rows for a tagged button.
		mAdapter = new newFriendAdapter(this,mListView.getRefreshableView(),friendList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// Both branches call onRefreshComplete, so the pull indicator stops whether the reply
		// carried data or an error message.
		case REQUEST_DATA:
			MeNewFriendHandler handler = (MeNewFriendHandler) msg.obj;
			int flag = handler.getStatus();
			// A reply counts as successful only when its error message is empty; otherwise the
			// list and page stay as they were and the message is shown.
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<FocusUser> dataList = handler.getFriendList();
				// An empty MORE page leaves page unchanged, so the next pull-up asks for the same page
				// again. For example, after pages 1 and 2 load, page is 3; pull-down asks for page 1,
				// and its reply clears the list (even when empty) and a non-empty one sets it to 2.
				if (flag == INIT) {
					page = 1;
					friendList.clear();
				}
				if (dataList.size() > 0) {
					page++;
					friendList.addAll(dataList);
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			} else {
				DialogUtils.showLongToast(NotifyNewFriendActivity.this,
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
		clearFriendNotify();
		getFriendData(INIT);
	}

	/**
	 * Draws one row per FocusUser from the activity's list and handles each row's follow button;
	 * getCount reads the shared list, so notifyDataSetChanged after a merge is enough to show new
	 * rows.
	 */
	class newFriendAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Row of the most recently tapped follow button. addfocus and deletefocus read it to find
		 * the item, and Myhandle reads it to find its view.
		 */
		private int currpostion;
		private ListView listview;
		private List<FocusUser> friendList;
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		/**
		 * Built in the constructor, which runs from onCreate on the main thread, so messages sent
		 * to it by the request threads are handled on the UI thread where Toasts and view changes
		 * are allowed.
		 */
		private Handler myhandle;

		public newFriendAdapter(Context context,ListView listview,List<FocusUser> friendList) {
			this.context = context;
			this.listview = listview;
			this.friendList = friendList;
			mInflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.face)
					.showImageForEmptyUri(R.drawable.face)
					.showImageOnFail(R.drawable.face)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			myhandle = new Myhandle();
		}
		
		/**
		 * Runs the request off the main thread. On "ok" code 4 is sent with the item, and Myhandle
		 * sets its relation to "20", so later redraws agree with the button. A null or other
		 * reply, or a JSON exception, sends 2.
		 */
		public void addfocus(final String userid) {
			// The item is fixed here, before the thread starts, so a later tap on another row
			// cannot change which item gets the new relation; the label in Myhandle, though, is
			// found from currpostion when the reply arrives.
			final FocusUser user = friendList.get(currpostion);
			new Thread(new Runnable() {
				public void run() {
					HttpRequest hrequest = new HttpRequest();
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userids", userid);
					FocusResult result = null;
					try {
						result = hrequest.addfocus(params,context);
						if (result == null) {
							myhandle.sendEmptyMessage(2);
						} else {
							if (result.result.equals("ok")) {
								myhandle.sendMessage(myhandle.obtainMessage(4, user));
							} else {
								myhandle.sendEmptyMessage(2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myhandle.sendEmptyMessage(2);
					}
				}
			}).start();
		}

		/**
		 * 取消好友
		 * 
		 * @param userid
		 */
		public void deletefocus(final String userid) {
			// Same flow as addfocus: "ok" sends 1 with the item, whose relation then becomes "10",
			// and null or other replies and exceptions send 0.
			final FocusUser user = friendList.get(currpostion);
			new Thread(new Runnable() {
				public void run() {
					HttpRequest hrequest = new HttpRequest();
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userids", userid);
					FocusResult result = null;
					try {
						result = hrequest.deletefocus(params,context);
						if (result == null) {
							myhandle.sendEmptyMessage(0);
						} else {
							if (result.result.equals("ok")) {
								myhandle.sendMessage(myhandle.obtainMessage(1, user));
							} else {
								myhandle.sendEmptyMessage(0);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myhandle.sendEmptyMessage(0);
					}
				}
			}).start();
		}

		@Override
		public int getCount() {
			return friendList.size();
		}

		@Override
		public FocusUser getItem(int position) {
			return friendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder mHolder;
			// Rows are recycled: a view is inflated and its children cached in a ViewHolder only
			// when convertView is null, otherwise the holder is read back from the tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_notify_newfriend,
						null);
				mHolder.auther_bg = (CircularImage) convertView
						.findViewById(R.id.auther_bg);
				mHolder.auther_name = (TextView) convertView
						.findViewById(R.id.auther_name);
				mHolder.create_time = (TextView) convertView
						.findViewById(R.id.create_time);
				mHolder.attention = (TextView) convertView
						.findViewById(R.id.attention_id);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final String uid = getItem(position).userid;
			String avatar = getItem(position).avatar;
			String nickName = getItem(position).nick;
			String createTime = getItem(position).createTime;
			String relation = getItem(position).relation;
			imageLoader.displayImage(avatar,mHolder.auther_bg, options);
			mHolder.auther_name.setText(nickName);
			mHolder.create_time.setText(createTime);
			//10:未关注  20：互相关注
			if(relation.equals("10")){
				mHolder.attention.setText("关注");
			}else{
				mHolder.attention.setText("互相关注");
			}
			// The position as a string tag lets Myhandle find this button with findViewWithTag;
			// since views are reused, the tag is set again on every bind so it always names the
			// row now shown.
			mHolder.attention.setTag(position + "");
			mHolder.attention.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currpostion = position;
					TextView attentionView = (TextView) v;
					// The action follows the button's current text, not the item's relation, so
					// after Myhandle relabels the button the next tap does the opposite action
					// even before a redraw.
					if (attentionView.getText().toString().equals("互相关注")) {
						deletefocus(uid);
					} else {
						addfocus(uid);
					}
				}
			});
			mHolder.auther_bg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on the user's own avatar or name do nothing; any other id is put in a
					// bundle and handed to UserProfileHandler.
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
			return convertView;
		}

		public class Myhandle extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// Codes 0 and 1 are unfollow failure and success, 2 and 4 follow failure and
				// success; only the success codes carry the item in msg.obj.
				switch (msg.what) {
				case 0:
					Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					((FocusUser) msg.obj).relation = "10";
					Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
					// The button is located by currpostion, the row tapped last, while the
					// relation change goes to the item carried in the message, so the two can
					// differ when two taps overlap.
					TextView text = (TextView) listview.findViewWithTag(currpostion + "");
					// the row may have been scrolled out of view meanwhile
					if (text != null) {
						text.setText("关注");
					}
					break;
				case 2:
					Toast.makeText(context, "添加关注失败", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					((FocusUser) msg.obj).relation = "20";
					Toast.makeText(context, "添加关注成功", Toast.LENGTH_SHORT).show();
					TextView text1 = (TextView) listview.findViewWithTag(currpostion + "");
					if (text1 != null) {
						text1.setText("互相关注");
					}
					break;
				default:
					break;
				}
			}
		}

		private class ViewHolder {

			CircularImage auther_bg;
			TextView auther_name;
			TextView create_time;
			TextView attention;
		}
	}
}

/*
 * Shows one activity, chosen by the "activityid" extra, with a grid of entries under a hot tab and
 * a newest tab. onCreate binds the views and calls getData. The HuoDongHandler reply comes back
 * through the base activity's handler as REQUEST_DATA, and showData then fills the texts, images
 * and both lists and installs pull-to-refresh. Each pull calls getPageData; its
 * ActivityListHandler reply returns as REQUEST_MAGAZINE with arg1 marking the hot tab, and
 * GetDataTask merges that page into the tab's list. The click listener and the request path share
 * hotestSelected, page, newPage, hotMagazine and newMagazine.
 */
package com.bravilin.ui.activity.huodong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.ActivityDetail;
import com.lz.social.model.ActivityItem2;
import com.lz.social.square.MGridView;
import com.lz.social.square.handler.ActivityListHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.mine.BusinessActivity;
import com.bravilin.ui.activity.setting.SimpleWebView;
import com.bravilin.ui.adapter.huodong.HuoDongAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.HuoDongHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;

public class HuoDongDetailActivity extends BaseActivity {
	/**
	 * These are message codes posted to getHandler() and dispatched in handlerMessage; each one
	 * carries its reply handler in msg.obj, except MOVE_HEADER, which only scrolls to the top.
	 */
	private static final int REQUEST_MAGAZINE = 10001;// 活动作品列表
	private static final int REQUEST_DATA = 10002;// 刷新数据
	private static final int MOVE_HEADER = 10003;// 回滚滚动条
	/**
	 * REFRESH and MORE are handed to ActivityListHandler as the request type and read back through
	 * getType() in doHandlerRequest, which chooses between replacing the list and appending to it.
	 */
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	/**
	 * Stays null until a REQUEST_DATA reply has no error; the join click checks for null, while
	 * the logo and image listeners are only attached in showData, after it is set.
	 */
	private ActivityDetail activityDetail;
	/**
	 * Next page of the hot list to request. It becomes 2 once the detail arrives, because the
	 * detail already carries the first page. It only advances when a page returns items.
	 */
	private int page = 1;
	/**
	 * Next page of the newest list to request, counted the same way as page.
	 */
	private int newPage = 1;
	private String activityid;// 活动ID
	private Button join;// 直接参与
	private RoundAngleImageView image_view_logo;// 公司标志
	private ImageView image_view;// 活动类型图片
	private TextView name;// 名称
	private TextView subject; // 活动主题说明
	private TextView date;// 活动时间
	private TextView partake;// 参与方式说明
	private TextView awards; // 奖项设置
	private TextView total; // 参与总人
	private DisplayImageOptions options;
	private RelativeLayout hottest; // 最热
	private RelativeLayout newest; // 最新
	private MGridView mGridView; // 列表控件
	private HuoDongAdapter mAdapter; // Grid Adapter
	private View view1;
	private View view2;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Decides which list the adapter shows, which page counter getPageData sends and which request
	 * method it calls.
	 */
	private boolean hotestSelected = true;
	/**
	 * Both lists are replaced by the detail's own lists in showData, so these empty ones only
	 * serve until then; refresh and more later change the current lists in place.
	 */
	private List<ActivityItem2> hotMagazine = new ArrayList<ActivityItem2>();
	private List<ActivityItem2> newMagazine = new ArrayList<ActivityItem2>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.square_huodong_detail);

		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Without extras there is no activity id to request, so the screen closes before any view
		// is bound.
		if (getIntent() == null || getIntent().getExtras() == null) {
			DialogUtils.showShortToast(HuoDongDetailActivity.this, "没有必须参数");
			finish();
			return;
		}

		activityid = getIntent().getExtras().getString("activityid");
		findViewById(R.id.btn_back).setOnClickListener(click);

		join = (Button) findViewById(R.id.join);
		join.setOnClickListener(click);
		image_view_logo = (RoundAngleImageView) findViewById(R.id.image_logo);
		image_view = (ImageView) findViewById(R.id.image_view);
		name = (TextView) findViewById(R.id.name);
		subject = (TextView) findViewById(R.id.subject);
		date = (TextView) findViewById(R.id.date);
		partake = (TextView) findViewById(R.id.partake);
		awards = (TextView) findViewById(R.id.awards);
		total = (TextView) findViewById(R.id.total);

		hottest = (RelativeLayout) findViewById(R.id.rl_hottest);
		hottest.setOnClickListener(click);
		newest = (RelativeLayout) findViewById(R.id.rl_newest);
		newest.setOnClickListener(click);

		// 作品列表
		mGridView = (MGridView) findViewById(R.id.magazine_list);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.activity_scrollview);

		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);

		// Both lists are still empty here, and the hot one is picked because hotestSelected starts
		// true.
		List<ActivityItem2> mList = getMagazineList();

		mAdapter = new HuoDongAdapter(HuoDongDetailActivity.this, mList);
		mGridView.setAdapter(mAdapter);

		// The pull-to-refresh listener is only set once this request succeeds, inside showData.
		getData();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key through back() so it plays the same exit animation as the on-screen
		// back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HuoDongDetailActivity.this.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				back();
				break;
			case R.id.join:
				// If the user is not logged in, they are sent to login. Otherwise a non-empty
				// joinUrl opens in SimpleWebView with login and activity parameters added by
				// getWebURL.
				if (activityDetail != null) {
					if (!HttpUtil.getInstance().ISLOGIN) {
						moveToLogin();
						return;
					}
					if (activityDetail != null
							&& !StringUtils.isEmpty(activityDetail.joinUrl)) {
						// 外部URL
						Intent intent = new Intent();
						intent.setClass(HuoDongDetailActivity.this,
								SimpleWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("weburl",
								getWebURL(activityDetail.joinUrl));
						bundle.putString("title", activityDetail.title);
						intent.putExtras(bundle);
						startActivity(intent);
						ScreenSize.setSize(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {
						// With no joinUrl, the id is left in EZApplication.sessionId,
						// MainActivity's handler is asked to switch to the INDEX_VMOOK tab, and
						// this screen closes.
						EZApplication.sessionId = activityid;
						MainActivity.instance
								.getHandler()
								.sendMessage(
										MainActivity.instance.getHandler()
												.obtainMessage(MainActivity.SET_TO_TAB, MainActivity.INDEX_VMOOK, -1));
						finish();
					}
				}
				break;
			// Reached only after showData has attached this listener, which happens only once
			// activityDetail is set.
			case R.id.image_logo:
				Intent intent = new Intent();
				intent.setClass(HuoDongDetailActivity.this,
						BusinessActivity.class);
				intent.putExtra("attentionUid", activityDetail.businessUid);
				startActivity(intent);
				break;
			case R.id.image_view:
				// 预览活动页面
				Intent toWebpage = new Intent(HuoDongDetailActivity.this,
						WebpagePreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", activityDetail.pageUrl);
				bundle.putInt("type", 1);
				toWebpage.putExtras(bundle);
				startActivity(toWebpage);
				break;
			// Switching tabs sends no request; it only moves the red underline and shows the list
			// already stored for that tab.
			case R.id.rl_hottest:
				hotestSelected = true;
				hottest.setSelected(true);
				newest.setSelected(false);
				view1.setBackgroundColor(Color.parseColor("#fd2144"));
				view2.setBackgroundColor(Color.parseColor("#ffffff"));
				mAdapter.updateMagazineList(hotMagazine);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.rl_newest:
				hotestSelected = false;
				hottest.setSelected(false);
				newest.setSelected(true);
				view1.setBackgroundColor(Color.parseColor("#ffffff"));
				view2.setBackgroundColor(Color.parseColor("#fd2144"));
				mAdapter.updateMagazineList(newMagazine);
				mAdapter.notifyDataSetChanged();
				break;

			}
		}
	};

	/**
	 * Returns the stored list itself, so whatever the caller hands to the adapter is the same list
	 * that later pages change.
	 */
	private List<ActivityItem2> getMagazineList() {
		return hotestSelected ? hotMagazine : newMagazine;
	}

	// 获取详情信息
	private void getData() {
		Bundle bundle = new Bundle();
		bundle.putString("activityid", activityid);
		final HuoDongHandler handler = new HuoDongHandler();
		handler.request(HuoDongDetailActivity.this.getApplicationContext(),
				bundle, new BaseHandler.IRequestCallBack() {
					// The callback does not read the reply; it posts the handler object to the UI
					// handler, and handlerMessage reads the result from msg.obj.
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(REQUEST_DATA,
										handler));
					}
				});
	}

	// 分页获取作品列表
	private void getPageData(int type) {
		Bundle bundle = new Bundle();
		// Uses the selected tab's counter. The tab is also fixed into arg1 (1 for hot, 0 for
		// newest), so a reply still goes to the tab that asked for it even if the user switches
		// tabs meanwhile.
		bundle.putInt("page", hotestSelected ? page : newPage);
		bundle.putString("activityid", activityid);
		final ActivityListHandler handler = new ActivityListHandler();
		if (hotestSelected) {
			handler.requestHottest(HuoDongDetailActivity.this.getApplicationContext(),
					bundle, new BaseHandler.IRequestCallBack() {
						@Override
						public void doingCallBack() {
							getHandler().sendMessage(
									getHandler().obtainMessage(REQUEST_MAGAZINE, 1, 0,
											handler));
						}
					}, type);
		} else {
			handler.requestNewest(HuoDongDetailActivity.this.getApplicationContext(),
					bundle, new BaseHandler.IRequestCallBack() {
						@Override
						public void doingCallBack() {
							getHandler().sendMessage(
									getHandler().obtainMessage(REQUEST_MAGAZINE, 0, 0,
											handler));
						}
					}, type);
		}
	}

	// 获取WEB URL
	private String getWebURL(String url) {
		// If "?" occurs past index 0, the parameters are joined with "&", otherwise with "?". For
		// example, "join?x=1" becomes "join?x=1&uid=U&aid=A&device=40". A url that starts with "?"
		// takes the second branch.
		return url.indexOf("?") > 0 ? url + "&uid="
				+ HttpUtil.getInstance().getLoginUserId() + "&aid="
				+ activityid + "&device=40" : url + "?uid="
				+ HttpUtil.getInstance().getLoginUserId() + "&aid="
				+ activityid + "&device=40";
	}

	// 返回
	private void back() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * The (true, false) proxy labels the pull-down header, and the (false, true) proxy labels the
	 * pull-up footer.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshScrollView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");

		ILoadingLayout endLabels = mPullRefreshScrollView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("加载更多中...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	private void initProgress() {
		initPullRefreshScrollView();
	}

	private void initPullRefreshScrollView() {
		initIndicator();

		// OnRefreshListener2 gives pull-down and pull-up their own callbacks, which map to REFRESH
		// and MORE.
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// 最后更新时间
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-down starts again from page 1. A non-empty result replaces the
						// selected list and sets that tab's page to 2.
						if (hotestSelected) {
							page = 1;
						} else {
							newPage = 1;
						}
						getPageData(REFRESH);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-up sends the selected tab's current counter without resetting it,
						// so it asks for the page after the last one that returned items.
						getPageData(MORE);
					}
				});

		// Called after the first page of each list has already been shown, so the listener only
		// exists once there is data to refresh.
		mAdapter.notifyDataSetChanged();
	}

	private void showData() {
		if (activityDetail == null) {
			DialogUtils.showShortToast(HuoDongDetailActivity.this, "数据获取异常");
			finish();
			return;
		}

		// Each labelled line makes chars 0..5 bold, which is the four-character label plus its
		// colon but not the space after it.
		name.setText(activityDetail.name);

		String text1 = String.format("活动主题: %1$s", activityDetail.title);
		SpannableStringBuilder style1 = new SpannableStringBuilder(text1);
		style1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE); // 设置指定位置字体粗体
		subject.setText(style1);

		String text2 = String.format("活动时间: %1$s", activityDetail.date);
		SpannableStringBuilder style2 = new SpannableStringBuilder(text2);
		style2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		date.setText(style2);

		String text3 = String.format("参与方式: %1$s", activityDetail.partake);
		SpannableStringBuilder style3 = new SpannableStringBuilder(text3);
		style3.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// If partakeHighlight is not in the text, a zero-length span at 0 colours nothing. For
		// example, with partake "扫码参与" and highlight "扫码", the label "参与方式: " is 6 chars long, so
		// red covers chars 6..8.
		int index = text3.indexOf(activityDetail.partakeHighlight);
		if (index == -1) {
			style3.setSpan(new ForegroundColorSpan(Color.RED), 0, 0,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			style3.setSpan(
					new ForegroundColorSpan(Color.RED),
					index,
					index + activityDetail.partakeHighlight.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		partake.setText(style3);

		String text4 = String.format("奖项设置: %1$s", activityDetail.awards);
		SpannableStringBuilder style4 = new SpannableStringBuilder(text4);
		style4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		awards.setText(style4);

		String text5 = String.format("已有%1$s人参与, 今日新增%2$s人",
				activityDetail.totalCount, activityDetail.todayCount);

		// Because the total always starts at index 2, right after "已有", the first match is the
		// total itself. The today count is searched with "新增" in front so that it cannot match the
		// same digits inside the total. With total "120" and today "5", the red spans are 2..5 and
		// 14..15.
		int[] indexs = new int[2];
		indexs[0] = text5.indexOf(activityDetail.totalCount);
		indexs[1] = text5.indexOf("新增" + activityDetail.todayCount);

		SpannableStringBuilder style5 = new SpannableStringBuilder(text5);
		style5.setSpan(new ForegroundColorSpan(Color.RED), indexs[0], indexs[0] + activityDetail.totalCount.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		style5.setSpan(
				new ForegroundColorSpan(Color.RED),
				indexs[1] + 2,
				indexs[1] + 2 + activityDetail.todayCount.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		total.setText(style5);

		ImageLoader.getInstance().displayImage(activityDetail.imageUrl, image_view,
				options);
		image_view.setOnClickListener(click);

		ImageLoader.getInstance().displayImage(activityDetail.logoUrl,
				image_view_logo, options);
		image_view_logo.setOnClickListener(click);

		// The adapter switches to the detail's own list objects, so later refreshes and loads
		// change these lists.
		hotMagazine = activityDetail.hotList;
		newMagazine = activityDetail.newList;
		mAdapter.updateMagazineList(hotMagazine);
		mAdapter.notifyDataSetChanged();

		// The detail already carries the first page of both lists, so both counters move to 2.
		page++;
		newPage++;
		initProgress();
		// This delayed scroll to the top follows the immediate MOVE_HEADER that handlerMessage
		// sends once showData returns.
		getHandler().sendEmptyMessageDelayed(MOVE_HEADER, 4000);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA:
			HuoDongHandler handler1 = (HuoDongHandler) msg.obj;
			// An empty error message means success. On failure only a toast appears, and the
			// pull-to-refresh listener is never installed.
			if (StringUtils.isEmpty(handler1.getErrorMsg())) {
				activityDetail = handler1.getActivityDetail();
				showData();
			} else {
				DialogUtils.showLongToast(HuoDongDetailActivity.this,
						handler1.getErrorMsg());
			}

			getHandler().sendEmptyMessage(MOVE_HEADER);
			break;
		case REQUEST_MAGAZINE:
			ActivityListHandler handler2 = (ActivityListHandler) msg.obj;
			if (StringUtils.isEmpty(handler2.getErrorMsg())) {
				// arg1 1 means the request was made for the hot tab, and that tab is the one whose
				// list and counter get updated.
				new GetDataTask(msg.arg1 == 1).execute(handler2);
			} else {
				DialogUtils.showLongToast(HuoDongDetailActivity.this,
						handler2.getErrorMsg());
				// GetDataTask does not run on error, so the refresh indicator has to be stopped
				// here.
				mPullRefreshScrollView.onRefreshComplete();
			}
			// Each list reply, whether it succeeded or failed, scrolls the view back to the top.
			getHandler().sendEmptyMessage(MOVE_HEADER);
			break;
		case MOVE_HEADER:
			mPullRefreshScrollView.scrollTo(0, 0);
			break;
		}
	}

	/**
	 * doInBackground only passes the handler through, so the list changes in onPostExecute run on
	 * the UI thread.
	 */
	private class GetDataTask extends
			AsyncTask<ActivityListHandler, Void, ActivityListHandler> {
		private final boolean hot;

		GetDataTask(boolean hot) {
			this.hot = hot;
		}

		@Override
		protected ActivityListHandler doInBackground(ActivityListHandler... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(ActivityListHandler handler) {
			doHandlerRequest(handler, hot);
			// Shows the currently selected tab's list, which may differ from the tab whose page
			// just arrived.
			List<ActivityItem2> mList = getMagazineList();
			// 更新数据
			mAdapter.updateMagazineList(mList);
			mAdapter.notifyDataSetChanged();

			mPullRefreshScrollView.onRefreshComplete();
		}

	}

	// 获取处理的数据
	private void doHandlerRequest(ActivityListHandler handler, boolean hot) {
		List<ActivityItem2> array = handler.getList();
		// An empty or null page leaves both the list and the page number unchanged. The page
		// goes to the list and page number of the tab that asked for it.
		if (array != null && array.size() > 0) {
			List<ActivityItem2> mList = hot ? hotMagazine : newMagazine;
			if (hot) {
				page++;
			} else {
				newPage++;
			}
			// A type other than REFRESH or MORE still advances the counter but leaves the list
			// unchanged.
			switch (handler.getType()) {
			case REFRESH:
				// 下拉刷新
				refreshProgress(mList, array);

				break;
			case MORE:
				// 上拉加载更多
				moreProgress(mList, array);

				break;
			}
		}
	}

	// 上拉加载更多
	private void moreProgress(List<ActivityItem2> mList, List<ActivityItem2> array) {
		// Appends the page after the items already loaded, in server order.
		mList.addAll(array);
	}

	// 下拉刷新
	private void refreshProgress(List<ActivityItem2> mList, List<ActivityItem2> array) {
		// Clearing before adding makes the list hold exactly the first page again.
		mList.clear();
		mList.addAll(array);
	}
}

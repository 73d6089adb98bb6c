/*
 * Shows a pull-to-refresh list of activity items that loads page by page. onCreateView inflates
 * the layout once, builds the adapter over listData and sends an INIT request. Pulling down sends
 * REFRESH and pulling up sends MORE. Each request's callback posts REQUEST_DATA with its handler,
 * and handlerMessage reads the type back from getStatus(), updates page and listData, then calls
 * updateAdataper. That method swaps the loading panel for the list on INIT and starts GetDataTask,
 * which ends the refresh animation, waiting two seconds first for INIT and REFRESH requests that
 * answered in under two seconds.
 */
package com.bravilin.ui.fragment.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.data.vo.DynamicHuodong;
import com.bravilin.data.vo.User;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.dynamic.HuodongAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.DynamicHuodongHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态活动列表
 */
public class HuodongFragment extends BaseFragment {
	private PullToRefreshListView mPullDownView;
	private HuodongAdapter listAdapter;
	private ArrayList<DynamicHuodong> listData; // 动态页面数据源
	/**
	 * Next page for INIT and MORE requests; it starts at 1 and only moves when a response holds at
	 * least one item.
	 */
	private int page = 1;// 页数
	/**
	 * These are sent as the request type; handlerMessage compares the value returned by
	 * getStatus() against them.
	 */
	private static final int INIT = 2;
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	private static final int REQUEST_DATA = 10003;// 请求活动列表
	private LinearLayout progress_bar;// 启动加载页面
	/**
	 * Set when each request is sent; GetDataTask measures elapsed time from it.
	 */
	private long startTime;
	private Activity mContext;
	/**
	 * getInstance() hands out this one shared fragment; onDestroy clears it only if it still
	 * refers to the fragment being destroyed.
	 */
	private static HuodongFragment instance;
	private View mView;

	private void getHuodongList(int type) {
		startTime = System.currentTimeMillis();
		Bundle bundle = new Bundle();
		// REFRESH always asks for page "1"; INIT and MORE send the current page, e.g. INIT sends
		// 1, a non-empty reply makes page 2, the next MORE sends 2 and leaves page at 3.
		bundle.putString("page", (type == REFRESH ? 1 : page) + "");

		final DynamicHuodongHandler handler = new DynamicHuodongHandler();
		handler.request(mContext, bundle, type,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						// Posting the handler object as msg.obj passes the finished request to
						// handlerMessage, which casts it back.
						getHandler().sendMessage(
								getHandler().obtainMessage(REQUEST_DATA,
										handler));
					}
				});
	}

	public static HuodongFragment getInstance() {
		if (instance == null) {
			instance = new HuodongFragment();
		}
		return instance;
	}

	/**
	 * 初始化刷新条
	 */
	private void initIndicator() {
		// (true, false) targets only the pull-down header labels, (false, true) only the pull-up
		// footer labels.
		ILoadingLayout startLabels = mPullDownView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");
		ILoadingLayout endLabels = mPullDownView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("加载更多中...");
		endLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * 初始化 listview
	 */
	private void initListView() {
		progress_bar.setVisibility(View.GONE);
		mPullDownView.setVisibility(View.VISIBLE);
		initIndicator();
		mPullDownView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(mContext,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Refreshing asks for the first page; after a non-empty response page
						// becomes 2, ready for the next load-more request.
						// 下拉刷新
						getHuodongList(REFRESH);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载更多
						getHuodongList(MORE);
					}
				});
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// The adapter keeps this same list, so handlerMessage changes it in place and only
		// notifies the adapter.
		listData = new ArrayList<DynamicHuodong>();
		mPullDownView = (PullToRefreshListView) mView
				.findViewById(R.id.dynamic_list);
		SharedPreferences sp = mContext.getSharedPreferences("reginf",
				Context.MODE_PRIVATE);
		User user = new User();
		if (sp != null) {
			user.uid = sp.getString("uid", null);
			user.nick = sp.getString("nick", null);
			user.avatar = sp.getString("avatar", null);
		}
		int screenWidth = mContext.getWindowManager().getDefaultDisplay()
				.getWidth();
		listAdapter = new HuodongAdapter(mContext, listData, screenWidth,
				mContext.getSharedPreferences("reginf", Context.MODE_PRIVATE)
						.getString("uid", ""));
		mPullDownView.setAdapter(listAdapter);
		// The list stays hidden behind progress_bar until the first response reaches initListView
		// through updateAdataper(INIT).
		mPullDownView.setVisibility(View.GONE);
		progress_bar = (LinearLayout) mView.findViewById(R.id.progress_bar);
		progress_bar.setVisibility(View.VISIBLE);
	}

	/*
	 * 刷新页面中widget和adapter数据
	 */
	private void updateAdataper(int type) {
		// 每次获取到新的数据都执行该方法进行展示
		if (type == INIT) {
			initListView();
		}
		new GetDataTask().execute(type);
	}

	// 异步刷新ListView数据
	private class GetDataTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... type) {
			// 非加载更多时，若请求不足2秒则等待2秒
			if (type[0] != MORE) {
				long elapsedTime = System.currentTimeMillis() - startTime;
				if (elapsedTime < 2000) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			listAdapter.notifyDataSetChanged();
			// Stops the header or footer refresh animation started by the pull.
			mPullDownView.onRefreshComplete();
		}
	}

	@Override
	public void onAttach(Activity mContext) {
		super.onAttach(mContext);
		// Kept for requests, preferences, screen size and toasts.
		this.mContext = mContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On later calls the cached view is returned as is, so the list keeps its data and no new
		// INIT request is sent.
		if (mView == null) {
			mView = inflater.inflate(R.layout.dynamic_view, container, false);
			initView();
			getHuodongList(INIT);
		}
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 处理请求结果消息
	 */
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA: {
			DynamicHuodongHandler huodongHandler = (DynamicHuodongHandler) msg.obj;
			int type = huodongHandler.getStatus();
			// An empty error message counts as success; the unread flag is then cleared and the
			// main screen's badge refreshed.
			if (StringUtils.isEmpty(huodongHandler.getErrorMsg())) {
				EZApplication.instance.hasNewActivity = false;
				MainActivity.instance.showUnread();
				List<DynamicHuodong> datas = huodongHandler.getDataList();
				// 请求活动后的处理
				if (datas != null && datas.size() > 0) {
					// Resetting to 1 before the increment makes a refresh always leave page at 2.
					if (type == REFRESH) {
						page = 1;
					}
					page++;
					switch (type) {
					case INIT:
						// 初始化数据
						listData.clear();
						listData.addAll(datas);
						break;
					case REFRESH:
						// 下拉刷新清空数据
						listData.clear();
						listData.addAll(datas);
						break;
					case MORE:
						// 上拉刷新加载数据
						listData.addAll(datas);
						break;
					}
					listAdapter.notifyDataSetChanged(); // the list saw the change at once, not after the task's wait
				}
				updateAdataper(type);
			} else {
				DialogUtils.showLongToast(mContext, huodongHandler.getErrorMsg());
				// Failures still go through updateAdataper so an INIT failure reveals the list and
				// any refresh animation ends.
				updateAdataper(type);
			}
			break;
		}
		}
	}

}

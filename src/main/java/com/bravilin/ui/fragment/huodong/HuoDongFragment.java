/*
 * Fetches a paged activity list through SearchHandler, keeps it in mActivityList shared with the
 * grid adapter, and shows a progress bar, the grid or an empty layout depending on results. Each
 * request carries a status (INIT, REFRESH or MORE) that comes back with the handler in
 * handlerMessage and decides whether the list is replaced or extended. The inflated view is kept
 * across onCreateView calls so the first load happens once.
 */
package com.bravilin.ui.fragment.huodong;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.R;
import com.lz.social.model.ActivityItem;
import com.bravilin.BaseFragment;
import com.bravilin.ui.adapter.SearchActivityAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SearchHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动：所有活动的列表（activity/search.json 不带关键字），两列图片加名称，下拉刷新、上拉加载更多；
 * 点一个活动打开 HuoDongDetailActivity（活动详情和它的最热/最新作品）。
 */
public class HuoDongFragment extends BaseFragment {
	/**
	 * The what code for search results; INIT, REFRESH and MORE are request statuses.
	 */
	private static final int REQUEST_DATA = 10001;
	private static final int INIT = 2;
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	private Activity mActivity;
	private View mView;
	private PullToRefreshGridView mPullRefreshGridView;
	private LinearLayout progress_bar;
	private LinearLayout null_layout;
	private SearchActivityAdapter mAdapter;
	private List<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	/**
	 * Next page to request: 1 before any data, and one past the last page received after that.
	 */
	private int page = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Later calls return the kept view with its list, without reloading.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_huodong, container, false);
			initView();
			getActivityList(INIT);
		}
		return mView;
	}

	private void initView() {
		progress_bar = (LinearLayout) mView.findViewById(R.id.progress_bar);
		null_layout = (LinearLayout) mView.findViewById(R.id.huodong_layout_null);
		mPullRefreshGridView = (PullToRefreshGridView) mView.findViewById(R.id.huodong_gridview);
		mAdapter = new SearchActivityAdapter(mActivity, mActivityList);
		mPullRefreshGridView.setAdapter(mAdapter);
		ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");
		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("加载更多中...");
		endLabels.setReleaseLabel("松开刷新...");
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Shows the time of this pull as the last-updated text.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getActivityList(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getActivityList(MORE);
			}
		});
		// Until the first response only the progress bar shows.
		mPullRefreshGridView.setVisibility(View.GONE);
		null_layout.setVisibility(View.GONE);
		progress_bar.setVisibility(View.VISIBLE);
	}

	private void getActivityList(int type) {
		Bundle bundle = new Bundle();
		bundle.putString("searchkey", "");
		// REFRESH always restarts at page 1; INIT and MORE use page, which is 1 on the first load.
		bundle.putString("page", (type == REFRESH ? 1 : page) + "");
		final SearchHandler handler = new SearchHandler(4);
		handler.request(mActivity, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA: {
			SearchHandler handler = (SearchHandler) msg.obj;
			int type = handler.getStatus();
			progress_bar.setVisibility(View.GONE);
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<ActivityItem> datas = handler.getResultList();
				if (datas != null && datas.size() > 0) {
					// Trace: REFRESH with 8 items clears the list and sets page to 1, then 2; MORE
					// with 8 more appends them and page becomes 3. An empty INIT or REFRESH result
					// keeps the old list.
					if (type != MORE) {
						mActivityList.clear();
						page = 1;
					}
					page++;
					mActivityList.addAll(datas);
				} else if (type == MORE) {
					DialogUtils.showShortToast(mActivity, BaseHandler.TOAST_NOMORE_DATA);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
			}
			// Runs after success or error: the grid becomes visible, the empty layout follows the
			// list size, and the pull indicator stops.
			mPullRefreshGridView.setVisibility(View.VISIBLE);
			null_layout.setVisibility(mActivityList.isEmpty() ? View.VISIBLE : View.GONE);
			mPullRefreshGridView.onRefreshComplete();
			break;
		}
		}
	}
}

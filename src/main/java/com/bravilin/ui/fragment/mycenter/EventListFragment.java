/*
 * Shows a user's activities in a pull-to-refresh list, loaded from the server page by page. The
 * user id is read from the host activity's intent at attach time and sent with every request.
 * getData issues an ActivityListHandler request whose callback posts REQUEST_DATA. handlerMessage
 * then merges the result according to the request type the handler returns, moving the page cursor
 * only when items arrive.
 */
package com.bravilin.ui.fragment.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.ActivityInfo;
import com.lz.social.mine.adapter.ActivityListAdapter;
import com.lz.social.mine.handler.ActivityListHandler;
import com.bravilin.BaseFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EventListFragment extends BaseFragment{
	
	/**
	 * REQUEST_DATA is the only msg.what value. INIT, REFRESH and MORE are request types echoed
	 * back by getType.
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	
	private Activity mActivity;
	private PullToRefreshListView mPullRefreshListView;
	private View mView;
	private ActivityListAdapter mAdapter;
	/**
	 * Read from the attentionUid extra. It stays null when the intent has no extras or no such
	 * key, and is sent as userid either way.
	 */
	private String uid;
	private List<ActivityInfo> mEventList = new ArrayList<ActivityInfo>();
	private int page = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		// Runs at attach, so uid is set before onCreateView issues the first request.
		getIntentData();
	}
	
	private void getIntentData() {
		if (mActivity.getIntent() != null
				&& mActivity.getIntent().getExtras() != null) {
			Intent intent = mActivity.getIntent();
			Bundle bundle = intent.getExtras();
			uid = bundle.getString("attentionUid");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view and list are built once. The adapter and refresh listener are rebuilt on each
		// call around the current mEventList.
		if(mView == null){
			mView = inflater.inflate(R.layout.layout_hot_view,container, false);
			mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.hot_pull_refresh_list);
			mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		}
		initPullRefreshListView();
		// When earlier items survive, the list is put into its refreshing state with a fresh
		// timestamp instead of a plain INIT load.
		if(mEventList.size() > 0){
			setRefreshLabel();
			mPullRefreshListView.setRefreshing();
		}else{
			getData(INIT);
		}
		
		return mView;
	}
	
	private void initPullRefreshListView() {
		initIndicator();
		mAdapter = new ActivityListAdapter(mActivity, mEventList);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
	
				setRefreshLabel();
				// The refresh reloads from the first page; page goes back to 1 only when it arrives.
				getData(REFRESH);
			}
				
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Requests the page held in page, which only non-empty results advance.
				getData(MORE);
			}

		});
	}
	
	private void setRefreshLabel(){
		String label = DateUtils.formatDateTime(mActivity,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	}
	
	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载更多中...");// 加载时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}
	
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
			case REQUEST_DATA:{
				ActivityListHandler handler = (ActivityListHandler) msg.obj;
				String errorMsg = handler.getErrorMsg();
				if(StringUtils.isEmpty(errorMsg)){
					List<ActivityInfo> activities = handler.getActivities();
					// An empty or null list changes only the pull state. page stays where it is
					// and no end-of-data notice is shown, even for REFRESH.
					if(activities != null && activities.size() > 0){
						// Example: INIT with items moves page from 1 to 2, and MORE with items
						// moves it to 3. A non-empty REFRESH resets it to 1 and then 2, matching
						// the page 1 it fetched.
						if(handler.getType() == REFRESH){
							page = 1;
						}
						page++;
						switch (handler.getType()) {
							case INIT:
								mEventList = activities;
								mAdapter.setActivities(mEventList);
								break;
							case REFRESH:
								mEventList = activities;
								mAdapter.setActivities(mEventList);
								break;
							case MORE:
								// MORE appends in place to mEventList, which after INIT or REFRESH
								// is the list object the handler returned.
								mEventList.addAll(activities);
								mAdapter.setActivities(mEventList);
								break;
						}
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();
					} else {
						mPullRefreshListView.onRefreshComplete();
					}
				}else{
					DialogUtils.showLongToast(mActivity,errorMsg);
					mPullRefreshListView.onRefreshComplete();
				}
			}break;
		}
	}
	
	private void getData(int status){
		final Bundle bundle = new Bundle();
		// REFRESH always requests page 1. The status travels with the request and comes back
		// through getType.
		bundle.putInt("page", status == REFRESH ? 1 : page);
		bundle.putString("userid", uid);
		final ActivityListHandler handler = new ActivityListHandler();
		handler.requestActivities(mActivity, bundle, new BaseHandler.IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, status);
	}

	
}

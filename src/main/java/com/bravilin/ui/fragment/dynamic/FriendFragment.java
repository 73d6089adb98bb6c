/*
 * Shows the friend feed as a pull-to-refresh list that loads page by page. getFriendList sends a
 * DynamicFriendHandler request tagged INIT, REFRESH or MORE; its callback posts the handler to the
 * fragment's handler as REQUEST_DATA. handlerMessage merges the page into listData, which
 * FriendsAdapter reads directly, then calls updateAdataper. On INIT that swaps the progress bar
 * for the list and installs the pull listeners, and it always runs GetDataTask, which may wait and
 * then ends the refresh animation.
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
import com.bravilin.data.vo.DynamicFriend;
import com.bravilin.data.vo.User;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.dynamic.FriendsAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.DynamicFriendHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendFragment extends BaseFragment{
	
	/**
	 * getInstance returns this one object until it is destroyed, so listData, page and mView carry
	 * over whenever the host fragment adds it again.
	 */
	private static FriendFragment instance ;
	private Activity mContext ;
	private View mView ;
	private DynamicFragment cFragment;
	
	/**
	 * Start time of the latest request; GetDataTask compares it with the current time to decide
	 * whether to wait.
	 */
	private long startTime;
	private PullToRefreshListView mPullDownView;
	
	private LinearLayout progress_bar;
	/**
	 * Shared with listAdapter by reference, so after the adapter is built it is changed in place
	 * with clear and addAll rather than replaced.
	 */
	private ArrayList<DynamicFriend> listData;
	private FriendsAdapter listAdapter;
	
	private final static int INIT = 2;
	private final static int REFRESH = 3;
	private final static int MORE = 4;
	/**
	 * Next page to request. It advances only when a non-empty page arrives; a non-empty pull-down
	 * page first restarts it from 1. For example, after the first load page=2; if page 2 comes
	 * back empty, the next pull-up asks for page 2 again.
	 */
	private int page=1;
	private static final int REQUEST_DATA = 10003;
	
	private void initIndicator() {
		// (true, false) selects the header labels for pulling down; (false, true) below selects
		// the footer labels for pulling up.
		ILoadingLayout startLabels = mPullDownView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示
		// 设置上拉刷新文本
		ILoadingLayout endLabels = mPullDownView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载更多中...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}
	
	private void getFriendList(int type){
		startTime=System.currentTimeMillis();
		Bundle data=new Bundle();
		// REFRESH asks for page 1, while INIT and MORE ask for the stored page; for example, after
		// two loaded pages page is 3, so MORE sends "3" and REFRESH sends "1".
		data.putString("page", (type == REFRESH ? 1 : page) + "");
		final DynamicFriendHandler handler = new DynamicFriendHandler();
		// The type travels with the request and is read back through getStatus, which
		// handlerMessage uses to choose between replacing and appending.
		handler.request(mContext, data, type, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		});
	}
	public static FriendFragment getInstance(){
		if(instance==null){
			instance=new FriendFragment();
		}
		return instance;
	}
	
	private void initListView() {
		progress_bar.setVisibility(View.GONE);
		mPullDownView.setVisibility(View.VISIBLE);
		initIndicator();
		// 刷新监听
		mPullDownView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Labels the pull-down header with the current date and time, abbreviated,
						// as the last update.
						String label = DateUtils.formatDateTime(mContext,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_ABBREV_ALL);

						// 显示最后更新的时间
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						getFriendList(REFRESH);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 更多
						getFriendList(MORE);
					}
				});

	}
	
	private void initView(){
		listData = new ArrayList<DynamicFriend>();
		mPullDownView = (PullToRefreshListView) mView.findViewById(R.id.dynamic_list);
		
		// Reads the saved uid from the "reginf" preferences; FriendsAdapter receives the screen
		// width and that uid, with "" when none is stored.
		SharedPreferences reginfPre = mContext.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		User user = new User();
		if (reginfPre != null) {
			user.uid = reginfPre.getString("uid", null);
			user.nick = reginfPre.getString("nick", null);
			user.avatar = reginfPre.getString("avatar", null);
		}
		listAdapter = new FriendsAdapter(mContext, listData,
				mContext.getWindowManager().getDefaultDisplay()
						.getWidth(), mContext
						.getSharedPreferences("reginf", Context.MODE_PRIVATE).getString("uid", ""));
		
		mPullDownView.setAdapter(listAdapter);
		// The list stays hidden behind progress_bar until initListView runs on the INIT reply.
		mPullDownView.setVisibility(View.GONE);
		
		progress_bar = (LinearLayout) mView.findViewById(R.id.progress_bar);
		progress_bar.setVisibility(View.VISIBLE);
		
	}

	private void updateAdataper(int opt) {
		// An INIT reply reaches this point whether it succeeded or failed, so the spinner gives
		// way to the list even when the first load returns an error.
		if (opt == INIT) {
			
			// 初始化数据之后运行
			initListView();
		}
		// GetDataTask runs for every reply, so the pull animation ends on success, on an empty
		// page and on error alike.
		new GetDataTask().execute(opt);
	}
	
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA:
			DynamicFriendHandler friendHandler = (DynamicFriendHandler) msg.obj;
			int status = friendHandler.getStatus();
			if (StringUtils.isEmpty(friendHandler.getErrorMsg())) {
				// Any reply without an error clears the new-feed flag and asks MainActivity to
				// refresh its unread marks, even when the page is empty.
				EZApplication.instance.hasNewFeed=false;
				MainActivity.instance.showUnread();
				
				List<DynamicFriend> list = friendHandler.getDataList();
				// A null or empty page leaves listData and page unchanged.
				if (list != null && list.size() > 0) {
					if (status == REFRESH) {
						page = 1;
					}
					page = page + 1;
					switch (status) {
					case INIT:
						listData.clear();
						listData.addAll(list);
						break;
					case REFRESH:
						listData.clear();
						listData.addAll(list);
						break;
					case MORE:
						listData.addAll(list);
						break;
					}
					listAdapter.notifyDataSetChanged(); // the list saw the change at once, not after the task's wait
				}
				updateAdataper(status);
			} else {
				DialogUtils.showLongToast(mContext,
						friendHandler.getErrorMsg());
				updateAdataper(status);
			}
			break;
		}
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext=activity;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup and the first request happen only on the first onCreateView; later calls reuse
		// mView and the data already loaded.
		if(mView==null){
			mView=inflater.inflate(R.layout.dynamic_view, container ,false);
			initView();
			getFriendList(INIT);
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
		// The static reference is cleared only when it still points to this object, so a newer
		// instance made by getInstance is left in place.
		if (instance == this) {
			instance = null;
		}
	}
	
	private class GetDataTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// MORE finishes without waiting; INIT and REFRESH sleep a full 2000 ms when the reply
			// came within 2000 ms of the request. For example, a reply after 500 ms ends the
			// refresh at about 2500 ms, while one after 2100 ms ends it at once. An interrupt ends
			// the wait early.
			if (params[0] == MORE) {// 加载更多
			} else {
				if (System.currentTimeMillis() - startTime < 2000) {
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
			// Runs on the main thread after any wait, then closes the header or footer spinner.
			listAdapter.notifyDataSetChanged();// 数据更新
			mPullDownView.onRefreshComplete();// 数据更新后，刷新完成时，调用关闭刷新
		}
	}
	
}

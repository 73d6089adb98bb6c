/*
 * Shows items fetched by FavoriteListHandler in a pull-to-refresh list, loading them page by page.
 * getData requests a page, and its callback posts REQUEST_DATA to the fragment's handler.
 * handlerMessage shows any error as a toast, or else passes the handler to GetDataTask, whose
 * onPostExecute folds the items into mVmookList through doHandlerRequest. The first load starts in
 * onAttach, while the adapter and refresh listeners are set up in onCreateView.
 */
package com.bravilin.ui.fragment.mycenter;

import android.app.Activity;
import android.os.AsyncTask;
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
import com.lz.social.model.CollectItem;
import com.lz.social.mine.adapter.MagazineListAdapter;
import com.lz.social.mine.handler.FavoriteListHandler;
import com.bravilin.BaseFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectFragment extends BaseFragment{
	/**
	 * REQUEST_DATA is the message code for a finished request; INIT, REFRESH and MORE are load
	 * modes matched again in doHandlerRequest through getType().
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int REFRESH=3;
	private static final int MORE=4;
	/**
	 * Message code posted when a MORE load returns nothing.
	 */
	private static final int NOMORE_DATA=-1;
	private PullToRefreshListView mPullRefreshListView;
	private MagazineListAdapter mAdapter;
	private List<CollectItem> mVmookList=new ArrayList<CollectItem>();
	/**
	 * Next page for INIT and MORE; REFRESH always requests 1, but this field is reset only when
	 * that refresh brings items.
	 */
	private int page=1;
	private static CollectFragment instance;
	private Activity mActivity;
	private View  mView;
	private CenterFragment cFragment;

	/**
	 * Builds a new fragment on each call and does not store it in instance.
	 */
	public static CollectFragment getInstance(CenterFragment mFragment){
		CollectFragment fragment=new CollectFragment();
		fragment.cFragment=mFragment;
		return fragment;
	}

	/**
	 * Runs in GetDataTask.onPostExecute. page advances only on a non-empty result. Example:
	 * INIT loads 1 and leaves 2, a pull-up loads 2 and leaves 3, and a pull-down loads 1 and
	 * then leaves 2.
	 */
	private void doHandlerRequest(FavoriteListHandler handler){

		List<CollectItem> mItemList = handler.getFavorites() ;
		if(mItemList != null && mItemList.size()>0){
			// Example: with page at 4, a non-empty pull-down sets it to 1 and then to 2; an empty
			// one skips this branch and leaves it at 4.
			if(handler.getType() == REFRESH)
				page=1;
			page++ ;
			switch (handler.getType()) {
			case INIT:
				initProgress(mItemList) ;
				break;
			case REFRESH:
				refreshProgress(mItemList);
				break;
			case MORE:
				moreProgress(mItemList) ;
				break ;
			default:
				break;
			}
		}else{
			// Empty INIT or REFRESH results change nothing and show no message.
			if(handler.getType() == MORE){
				getHandler().sendEmptyMessage(NOMORE_DATA) ;
			}
		}
	}
	
	private void initProgress(List<CollectItem> mList){
		// The handler's list itself is kept, so later MORE loads append into it.
		mVmookList = mList ;
		mAdapter.setItems(mVmookList);
	}
	
	private void moreProgress(List<CollectItem> mList){
		mVmookList.addAll(mList) ;
		mAdapter.setItems(mVmookList);
	}
	
	private void refreshProgress(List<CollectItem> mList){
		mVmookList = mList ;
		mAdapter.setItems(mVmookList);
	}
	
	private class GetDataTask extends AsyncTask<FavoriteListHandler, Void, FavoriteListHandler> {

		@Override
		protected FavoriteListHandler doInBackground(FavoriteListHandler... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(FavoriteListHandler handler) {
			// Runs on the main thread: the list is replaced or extended, then the adapter notified.
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();
			mAdapter.clearButtons();
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	private void initIndicator(){
		// Header labels for pull-down come first, then footer labels for pull-up.
		ILoadingLayout refreshabel=mPullRefreshListView.getLoadingLayoutProxy(true, false);
		refreshabel.setPullLabel("下拉刷新...");
		refreshabel.setRefreshingLabel("正在刷新...");
		refreshabel.setReleaseLabel("松开刷新...");
		ILoadingLayout refreshMoreabel = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		refreshMoreabel.setPullLabel("上拉刷新...");
		refreshMoreabel.setRefreshingLabel("加载更多中...");
		refreshMoreabel.setReleaseLabel("松开刷新...");
	}
	
	private void initPullRefreshListView(){
		initIndicator();
		
		// The adapter starts with mVmookList; initProgress and refreshProgress later give it a new
		// list through setItems.
		mAdapter = new MagazineListAdapter(mActivity, mVmookList,2);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// No page reset here; getData itself sends page 1 for REFRESH.
				getData(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData(MORE);
			}
		});
	}
	
	private void getData(int mode){
		if(mode==INIT)
			showProgress(mActivity);
		Bundle params=new Bundle();
		params.putInt("page", mode==REFRESH ? 1 : page);
		final FavoriteListHandler handler=new FavoriteListHandler();
		handler.requestFavorites(mActivity, params, new BaseHandler.IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				// The callback posts the handler to this fragment's message handler, where
				// handlerMessage continues.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		},mode);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
		// The first load starts at attach, before onCreateView builds the list and adapter; its
		// result arrives later through the message queue.
		getData(INIT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is reused, but the adapter and listeners are rebuilt on each
		// onCreateView.
		if(mView == null)
			mView = inflater.inflate(R.layout.layout_hot_view, null);
		mPullRefreshListView=(PullToRefreshListView) mView.findViewById(R.id.hot_pull_refresh_list);
		/**
		 * 设置列表的滚动监听
		 */
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true,true));
		initPullRefreshListView();
		return mView;
	}
	
	@Override
	public void handlerMessage(Message msg) {
		// Any message closes the progress dialog opened for INIT.
		dismissDialog();
		switch (msg.what){
		case REQUEST_DATA:
			FavoriteListHandler handler=(FavoriteListHandler) msg.obj;
			// Success means an empty error message; on error the pull animation is stopped here,
			// because GetDataTask is skipped.
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				new GetDataTask().execute(handler);
			}else{
				DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
				mPullRefreshListView.onRefreshComplete();
			}
			break;
		case NOMORE_DATA:
			DialogUtils.showLongToast(mActivity, "没有更多数据了!");
			break ;
		default:
			break;
		}
	}
}

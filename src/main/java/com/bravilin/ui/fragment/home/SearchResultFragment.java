/*
 * Shows one kind of search result (works, authors, tags or activities) and pages through it with
 * pull-up loading. getResultData sends the key and current page through a SearchHandler, and its
 * callback posts REQUEST_DATA to the fragment's handler. handlerMessage checks for an error, then
 * GetDataTask hands the same handler back on the UI thread. There doHandlerRequest replaces the
 * matching list (INIT) or appends to it (MORE) and advances the page. The kind comes from mBundle,
 * which must be set before onCreateView runs, either by getInstance or from the arguments in
 * onAttach. The lists are fields that outlive the view, so onResume only fetches while the list
 * for the kind is empty.
 */
package com.bravilin.ui.fragment.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.ActivityItem;
import com.lz.social.model.Author;
import com.lz.social.model.SocialTagItem;
import com.lz.social.model.Work;
import com.bravilin.BaseFragment;
import com.bravilin.ui.adapter.SearchActivityAdapter;
import com.bravilin.ui.adapter.SearchAuthorAdapter;
import com.bravilin.ui.adapter.SearchTagAdapter;
import com.bravilin.ui.adapter.SearchWorkAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SearchHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果通用界面
 */
public class SearchResultFragment extends BaseFragment {
	public static final int ECHO_SEARCH = 2;
	public static final int HOME_SEARCH = 1;
	/**
	 * REQUEST_DATA, NOTIFY_ADAPTER and NOMORE_DATA are message codes for handlerMessage. INIT and
	 * MORE are the request status: it is passed to SearchHandler.request, read back through
	 * getStatus and carried as arg1 of NOMORE_DATA.
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int MORE = 3;
	/**通知adapter说数据完成**/
	private static final int NOTIFY_ADAPTER = 4;
	/**
	 * Posted when a page comes back null or empty; arg1 holds the status, so a first load with no
	 * hits can be told apart from an exhausted result set.
	 */
	private static final int NOMORE_DATA = -1;
	private static SearchResultFragment instance;
	/**view**/
	private View mView;
	/**context**/
	private Activity mActivity;
	private PullToRefreshListView mRefreshListView;
	private PullToRefreshGridView mRefreshGridView;
	private LinearLayout m_null_result_layout;//没有搜索结果
	/**页数**/
	private int page = 1;
	/** 参数类 **/
	private SearchBundle mBundle;
	/** 搜索到作品适配器 **/
	private SearchWorkAdapter mWorkAdapter;
	/**
	 * The lists exist before any data arrives so the adapters can be built over them. initProgress
	 * replaces the list object, which is why each adapter is handed the new list through
	 * setDataSetChanged.
	 */
	private List<Work> mWorkList = new ArrayList<>();
	/** 搜索到作者适配器 **/
	private SearchAuthorAdapter mAuthorAdapter;
	private List<Author> mAuthorList = new ArrayList<>();
	/** 搜索到标签适配器 **/
	private SearchTagAdapter mTagAdapter;
	private List<SocialTagItem> mTagList = new ArrayList<>();
	/** 搜索到活动适配器 **/
	private SearchActivityAdapter mActivityAdapter;
	private List<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	public SearchResultFragment(){}
	/**
	 * search_type selects the source: 1 works, 2 authors, 3 tags, 4 activities. mBundle is set
	 * here and restored from the arguments in onAttach. Without arguments it stays null.
	 */
	public static SearchResultFragment getInstance(int search_type, int from, String search_key) {
		SearchResultFragment fragment = new SearchResultFragment();
		fragment.mBundle = new SearchBundle(search_type, from, search_key);
		// The values are also stored as arguments so onAttach can rebuild mBundle when the
		// fragment is recreated through the empty constructor.
		Bundle args = new Bundle();
		args.putInt("search_type", search_type);
		args.putInt("from", from);
		args.putString("search_key", search_key);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	/**
	 * Holds the search type, the origin passed on to the author adapter, and the search text for
	 * the fragment's whole life.
	 */
	private static class SearchBundle {
		/** 查询类型 **/
		int searchType;
		/** 来着fragment类型 **/
		int fromWhere;
		/** 查询关键字 **/
		String searchText;
		public SearchBundle(int type, int from, String key) {
			searchType = type;
			fromWhere = from;
			searchText = key;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		Bundle args = getArguments();
		// Only fills a missing bundle, so a bundle set directly by getInstance is kept.
		if (mBundle == null && args != null) {
			mBundle = new SearchBundle(args.getInt("search_type"), args.getInt("from"), args.getString("search_key"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept. Adapters and listeners are rebuilt on every call
		// over the same lists, so loaded data stays visible. Inflated against the container so it
		// keeps its match_parent size: a wrap_content pull-to-refresh view that starts empty stays
		// 0 high.
		if (mView == null) {
			mView = inflater.inflate(R.layout.new_search_result_layout, container, false);
			m_null_result_layout = (LinearLayout) mView.findViewById(R.id.search_detail_layout_null);
			//ListView
			mRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.search_detail_refresh_list);
			//GridView --作品和活动
			mRefreshGridView = (PullToRefreshGridView) mView.findViewById(R.id.search_detail_refresh_gridview);
		}
		// Builds a fresh adapter for the type over the current list, so results loaded before the
		// view was rebuilt show again.
		initPullRefreshView(mBundle.searchType);
		showViewVisible(mBundle.searchType);
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() == null) 
			return;
		if (mBundle == null) throw new NullPointerException("search bundle can not be null!");
		// Loads page one only while the list for the type is empty; isDataInit returns false for
		// any type outside 1 to 4.
		if (!isDataInit(mBundle.searchType)) 
			getResultData(INIT);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * 预先控制view显示效果
	 * @param type
	 */
	private void showViewVisible(int type) {
		// Works (1) and activities (4) use the grid; every other type uses the list.
		if (type != 1 && type != 4) {
			mRefreshListView.setVisibility(View.VISIBLE);
			mRefreshGridView.setVisibility(View.GONE);
		} else {
			mRefreshGridView.setVisibility(View.VISIBLE);
			mRefreshListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_DATA:
			// Closes the progress dialog that getResultData opens for INIT. An empty error message
			// counts as success.
			dismissDialog();
			SearchHandler searchHandler = (SearchHandler) msg.obj;
			if (StringUtils.isEmpty(searchHandler.getErrorMsg())) {
				new GetDataTask().execute(searchHandler);
			}else{
				DialogUtils.showLongToast(mActivity, searchHandler.getErrorMsg());
				// GetDataTask does not run on failure, so the pull indicator has to be stopped
				// here.
				refreshComplete();
			}
			break;
		case NOMORE_DATA:
			// A first load with no hits swaps in the empty-result layout; an empty MORE page only
			// shows a toast.
			if (msg.arg1 == INIT) {
				showNoDataView();
			}else{
				DialogUtils.showLongToast(mActivity,"没有更多数据了!");
			}
			break;
		case NOTIFY_ADAPTER:
			adapterNotifyDataSetChanged();
			break;
		}
	}

	/*
	 * 获取数据任务
	 */
	private class GetDataTask extends AsyncTask<SearchHandler, Void, SearchHandler> {
		@Override
		protected SearchHandler doInBackground(SearchHandler... params) {
			// Returns the handler unchanged; the real work happens in onPostExecute on the UI
			// thread.
			return params[0];
		}
		/**
		 * Updates the list on the UI thread (a list laid out while its adapter changes off it
		 * throws). NOTIFY_ADAPTER is queued, so the adapter is notified after refreshComplete
		 * returns.
		 */
		@Override
		protected void onPostExecute(SearchHandler result) {
			doHandlerRequest(result);
			getHandler().sendEmptyMessage(NOTIFY_ADAPTER);
			refreshComplete();
		}
	}
	
	/**
	 * 更新页数，处理解析后的数据
	 */
	@SuppressWarnings("rawtypes")
	private void doHandlerRequest(SearchHandler searchHandler) {
		List resultList = searchHandler.getResultList();
		int searchType = searchHandler.getSearchType();
		if (resultList != null && resultList.size() > 0) {
			// The page advances only on a non-empty result. For example, INIT asks for page 1,
			// gets hits and moves page to 2, so the next pull-up asks for page 2. An empty or
			// failed request leaves page unchanged.
			++page;
			switch (searchHandler.getStatus()) {
				case INIT:// 初始化获取数据
					initProgress(resultList, searchType);
					break;
				case MORE:// 加载更多
					moreProgress(resultList, searchType);
					break;
			}
		}else{
			// A null or empty list changes no data; the status goes along in arg1.
			Message msg = new Message();
			msg.what = NOMORE_DATA;
			msg.arg1 = searchHandler.getStatus();
			getHandler().sendMessage(msg);
		}
	}
	
	/**
	 * 搜索结果没有数据，--没有搜索结果
	 */
	private void showNoDataView() {
		mRefreshListView.setVisibility(View.GONE);
		mRefreshGridView.setVisibility(View.GONE);
		m_null_result_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 初始化获取数据
	 */
	private void initProgress(@SuppressWarnings("rawtypes") List result, int searchType) {
		// Undoes showNoDataView, in case an earlier empty result hid both views.
		m_null_result_layout.setVisibility(View.GONE);
		showViewVisible(searchType);
		switch (searchType) {
			case 1:
				// The field now points to the handler's own result list (raw type). The adapter is
				// notified later, through the queued NOTIFY_ADAPTER.
				mWorkList = result;
				if (mWorkAdapter != null) mWorkAdapter.setDataSetChanged(mWorkList);
				break;
			case 2:
				mAuthorList = result;
				if (mAuthorAdapter != null) mAuthorAdapter.setDataSetChanged(mAuthorList);
				break;
			case 3:
				mTagList = result;
				if (mTagAdapter!= null) mTagAdapter.setDataSetChanged(mTagList);
				break;
			case 4:
				mActivityList = result;
				if (mActivityAdapter != null) mActivityAdapter.setDataSetChanged(mActivityList);
				break;
		}
	}
	/**
	 * 加载更多
	 */
	@SuppressWarnings("rawtypes")
	private void moreProgress(List result, int searchType) {
		switch (searchType) {
		case 1:
			// Appends to whatever list the field holds, which after an INIT is the handler's
			// result list.
			mWorkList.addAll(result);
			if (mWorkAdapter != null) mWorkAdapter.setDataSetChanged(mWorkList);
			break;
		case 2:
			mAuthorList.addAll(result);
			if (mAuthorAdapter != null) mAuthorAdapter.setDataSetChanged(mAuthorList);
			break;
		case 3:
			mTagList.addAll(result);
			if (mTagAdapter!= null)  mTagAdapter.setDataSetChanged(mTagList);
			break;
		case 4:
			mActivityList.addAll(result);
			if (mActivityAdapter != null) mActivityAdapter.setDataSetChanged(mActivityList);
			break;
		}
	}
	
	/**
	 * 初始化上拉更新、下拉刷新
	 */
	private void initPullRefreshView(int currentType) {
		// Authors (2) and tags (3) use the list view; every other type uses the grid.
		if (currentType== 3 
				|| currentType == 2 ) {
			//ListView
			initPullRefreshListView(currentType);
		} else {
			//GridView -- 作品和活动
			initPullRefreshGridView(currentType);
		}
	}
	
	/**
	 * TAG\AUTHOR采用PullToRefreshListView
	 * @param type
	 */
	private void initPullRefreshListView(int type) {
		// Only pulling from the end is enabled, so loading the next page is the only gesture.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		initListViewIndicator();
		if (type == 2) {
			mAuthorAdapter = new SearchAuthorAdapter(mActivity, mAuthorList, mBundle.fromWhere);
			mRefreshListView.setAdapter(mAuthorAdapter);
		}else{
			mTagAdapter = new SearchTagAdapter(mActivity, mTagList);
			mRefreshListView.setAdapter(mTagAdapter);
		}
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> listView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> listView) {
				// Asks for the current page, which doHandlerRequest already advanced past the last
				// loaded page.
				getResultData(MORE);
			}
		});
	}
	
	
	/**
	 * 作品和活动采用PullToRefreshGridView
	 * @param type
	 */
	private void initPullRefreshGridView(int type) {
		mRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		initGridViewIndicator();
		if (type == 1) {
			mWorkAdapter = new SearchWorkAdapter(mActivity, mWorkList);
			mRefreshGridView.setAdapter(mWorkAdapter);
		}else{
			mActivityAdapter = new SearchActivityAdapter(mActivity, mActivityList);
			mRefreshGridView.setAdapter(mActivityAdapter);
		}
		
		mRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> listView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> listView) {
				getResultData(MORE);
			}
		});
	}
	
	/**
	 * 获取数据
	 */
	private void getResultData(final int opt) {
		// The progress dialog is shown only for the first load; pull-up loading relies on the
		// footer indicator.
		if (opt == INIT) {
			showProgress(mActivity);
		}
		Bundle data = new Bundle();
		data.putString("searchkey", mBundle.searchText);
		data.putInt("page", page);//添加页数
		// A new handler is made per request, so its result list, status and error belong to that
		// call alone.
		final SearchHandler handler = new SearchHandler(mBundle.searchType);
		handler.request(mActivity, data, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// The handler itself travels as msg.obj to handlerMessage.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, opt);
	}
	
	/**
	 * 刷新完成
	 */
	private void refreshComplete() {
		// Completes whichever view is visible; while the empty-result layout shows, both are gone
		// and neither is completed.
		if (mRefreshListView.getVisibility() == View.VISIBLE) {
			mRefreshListView.onRefreshComplete();
		}else if(mRefreshGridView.getVisibility() == View.VISIBLE){
			mRefreshGridView.onRefreshComplete();
		}
	}
	
	/**
	 * 初始化ListView上拉更新、下拉刷新的样式
	 */
	private void initListViewIndicator() {
		com.handmark.pulltorefresh.library.ILoadingLayout footLoadingLayout = 
				mRefreshListView.getLoadingLayoutProxy(false, true);
		footLoadingLayout.setPullLabel("上拉刷新...");// 刚下拉时，显示的提示
		footLoadingLayout.setRefreshingLabel("加载更多中...");// 刷新时
		footLoadingLayout.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示
	}
	
	private void initGridViewIndicator() {
		com.handmark.pulltorefresh.library.ILoadingLayout footLoadingLayout = 
				mRefreshGridView.getLoadingLayoutProxy(false, true);
		footLoadingLayout.setPullLabel("上拉刷新...");// 刚下拉时，显示的提示
		footLoadingLayout.setRefreshingLabel("加载更多中...");// 刷新时
		footLoadingLayout.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示
	}
	
	/**
	 * @param currentType 当前调用的数据源类型
	 * @return true 数据已经初始化 false 未初始化
	 */
	@SuppressWarnings("rawtypes")
	private boolean isDataInit(int currentType) {
		// An unknown type leaves result null, which counts as not initialised.
		boolean isInit = false;
		List result = null;
		switch (currentType) {
			case 1:
				result = mWorkList;
				break;
			case 2:
				result = mAuthorList;
				break;
			case 3:
				result = mTagList;
				break;
			case 4:
				result = mActivityList;
				break;
		}
		if (result != null && result.size() > 0) 
			isInit = true;
		return isInit;
	}
	
	/**
	 * 更新数据
	 */
	private void adapterNotifyDataSetChanged(){
		// Only the adapter matching the fragment's type is notified.
		switch (mBundle.searchType) {
			case 1:
				if (mWorkAdapter != null) 
					mWorkAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (mAuthorAdapter != null) {
					mAuthorAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				if (mTagAdapter != null)
					mTagAdapter.notifyDataSetChanged();
				break;
			case 4:
				if (mActivityAdapter != null) 
					mActivityAdapter.notifyDataSetChanged();
				break;
		}
	}
}

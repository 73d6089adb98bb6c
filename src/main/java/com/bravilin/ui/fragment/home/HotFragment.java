/*
 * Shows a pull-to-refresh list of hot items fetched page by page, grouped into rows of one or two
 * items, plus one native ad row. getData starts a MagazineHotHandler request whose callback posts
 * REQUEST_DATA with that handler to this fragment's handler. handlerMessage checks for an error,
 * caches the raw JSON and schedules FETCH_AD, then hands the handler to a GetDataTask. Its
 * onPostExecute runs doHandlerRequest, which replaces or appends rows and advances page. On the
 * first load the cached JSON is shown before the network answers, and touch events forwarded by
 * MainActivity drive onScroll, which collapses or expands the HomeFragment top bar.
 */
package com.bravilin.ui.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hubcloud.adhubsdk.NativeAd;
import com.hubcloud.adhubsdk.NativeAdListener;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.HotItem;
import com.lz.social.square.handler.MagazineHotHandler;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpDownload;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.HotViewAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotFragment extends BaseFragment implements GestureDetector.OnGestureListener {
	private View mView;
	private PullToRefreshListView mPullRefreshListView;
	private HotViewAdapter mAdapter;
	/**
	 * Each inner list is one adapter row: one or two regular items, or a single item of itemType
	 * 10. Several methods replace this reference, so the adapter is always handed the new list
	 * through setDataChanged.
	 */
	private ArrayList<ArrayList<HotItem>> mSquareHotList = new ArrayList<ArrayList<HotItem>>();
	private Activity mActivity;
	/**
	 * Overwritten by every getInstance call, so it holds the most recently created fragment.
	 */
	private static HotFragment instance = null;

	/**
	 * REQUEST_DATA, FETCH_AD and NOMORE_DATA are message codes for handlerMessage. INIT, REFRESH
	 * and MORE are request modes passed to the handler and read back with getType.
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	public static final int FETCH_AD = 5;
	private static final int NOMORE_DATA = -1;
	/**
	 * Next page to ask for on INIT and MORE. REFRESH always asks for page 1. Example: after the
	 * first load page is 2, a MORE asks for 2 and leaves 3, and a refresh asks for 1 and resets it
	 * to 2.
	 */
	private int page = 1;
	private MainActivity.MyOntouchListener listener;
	private GestureDetector gestureDetector;
	private HomeFragment sFragment;
	/**
	 * Set from onHiddenChanged so that onResume does not restart video in a hidden tab.
	 */
	boolean isHidden = false;

	/**
	 * Read by initAdId. When it is empty, no ad is requested.
	 */
	String adv4_id;
	
	@Override
	public void handlerMessage(Message msg) {
		// Runs for every message type, not only data responses.
		dismissDialog();
		switch (msg.what) {
		case REQUEST_DATA:
			MagazineHotHandler rHandler = (MagazineHotHandler) msg.obj;
			String errorMsg = rHandler.getErrorMsg();
			if (StringUtils.isEmpty(errorMsg)) {
				setErrorBackground(mView, false);
			} else {
				// Only a failed first load shows the error background. A failed refresh or more
				// request keeps the rows already shown.
				if (rHandler.getType() == INIT) {
					setErrorBackground(mView, true);
				}
				DialogUtils.showLongToast(mActivity, errorMsg);// 提示错误:
				// GetDataTask normally stops the pull indicator, but it is not started on error,
				// so it is stopped here.
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			// Only INIT and REFRESH responses cache the JSON and fetch an ad. MORE pages are only
			// appended.
			if (rHandler.getType() != MORE) {
				if (!ImageUtils2.isEmpty(adv4_id)) {
					this.getHandler().sendEmptyMessageDelayed(FETCH_AD, 500);
				}
				// 保存缓存
				String json = rHandler.getJson();
				// Uses the same 100 character threshold that showCache applies when it reads the
				// value back.
				if (json != null && json.trim().length() > 100) {
					SharedPreferences shareSharedPreferences = mActivity
							.getSharedPreferences("cachedata", Context.MODE_PRIVATE);
					if (shareSharedPreferences != null) {
						SharedPreferences.Editor editor = shareSharedPreferences
								.edit();
						editor.putString("cachedata_hot", json);
						editor.commit();
					}
				}
			}
			// doInBackground only returns its argument, so the task's real effect is that
			// doHandlerRequest runs later in onPostExecute on the UI thread.
			GetDataTask task = new GetDataTask();
			task.execute(rHandler);
			break;
		case NOMORE_DATA:
			// 没有了数据
			DialogUtils.showLongToast(mActivity, "没有更多数据了!");
			break;
		case FETCH_AD:
			fetchAd();
			break;
		}
	}

	/**
	 * Creates a new fragment on each call and links it to the parent HomeFragment, which onScroll
	 * uses.
	 */
	public static HotFragment getInstance(HomeFragment fragment) {
		instance = new HotFragment();
		instance.sFragment = fragment;
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// MainActivity forwards its touch events through this listener to the detector, which
		// calls onScroll. onResume registers the listener and onPause unregisters it.
		gestureDetector = new GestureDetector(mActivity, this);
		listener = new MainActivity.MyOntouchListener() {
			@Override
			public void onTouchEvent(MotionEvent event) {
				gestureDetector.onTouchEvent(event);
			}
		};
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initAdId(){
		SharedPreferences shareSharedPreferences = getContext().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE);
		adv4_id = shareSharedPreferences.getString("adv4", "");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and reused when the fragment's view is recreated. The adapter
		// and listeners are set up again on each call.
		if (null == mView) {
			mView = inflater.inflate(R.layout.layout_hot_view, container, false);
		}
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.hot_pull_refresh_list);
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		
		
		initPullRefreshListView();
		
		// Read before getData so that the first response already sees the ad id.
		initAdId();
		
		// 加载数据
		if (mSquareHotList.size() <= 0) {
			getData(INIT);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		return mView;
	}

	/**
	 * 初始化下拉刷新组件文字指示器
	 */
	private void initIndicator() {
		// 下拉刷新
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		// 加载更多
		ILoadingLayout endLabels = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载更多中...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 松开加载更多
	}

	/**
	 * 初始化下拉刷新组件和加载更多
	 */
	private void initPullRefreshListView() {
		initIndicator();
		mAdapter = new HotViewAdapter(mActivity, mSquareHotList,
				mPullRefreshListView.getRefreshableView());
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 发异步
				getData(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉更多
				getData(MORE);
			}
		});

	}

	/**
	 * In INIT mode the cached rows are shown first. The mode goes into the request so that the
	 * response's getType can tell handlerMessage and doHandlerRequest which case to apply.
	 */
	private void getData(int mode) {
		if (mode == INIT) {
			showCache();
		}
		Bundle paramsBundle = new Bundle();
		paramsBundle.putInt("page", mode == REFRESH ? 1 : page);
		final MagazineHotHandler handler = new MagazineHotHandler();
		handler.request(mActivity, paramsBundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// The callback only posts the message. All UI work happens later in
				// handlerMessage.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, mode);
	}

	/**
	 * Parses the cached "list" array into HotItems and shows them as rows. Any parse error is
	 * swallowed, so the list stays as it was until the network answers.
	 */
	private void showCache() {
		try {
			SharedPreferences shareSharedPreferences = mActivity
					.getSharedPreferences("cachedata", Context.MODE_PRIVATE);
			if (shareSharedPreferences != null) {
				String cacheData = shareSharedPreferences.getString(
						"cachedata_hot", null);
				if (cacheData != null && cacheData.trim().length() > 100) {
					List<HotItem> cacheDataList = new ArrayList<HotItem>();
					JSONObject jsonObject = new JSONObject(cacheData);
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							HotItem hotItem = new HotItem().parse(json);
							cacheDataList.add(hotItem);
						}
					}
					if (cacheDataList.size() > 0) {
						initProgress(cacheDataList);
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		isHidden = hidden;
		if (!isHidden && mAdapter != null) {
			mAdapter.continueVideo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The cast requires the host to be a MainActivity.
		if (listener != null && getActivity() != null) {
			((MainActivity) mActivity).unRegisterListener(listener);
		}
		if (mAdapter != null)
			mAdapter.stopVideo();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() == null) {
			return;
		}
		if (listener != null) {
			((MainActivity) mActivity).registerListener(listener);
		}
		if (!isHidden && mAdapter != null) {
			mAdapter.continueVideo();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean actionOK = false;
		// Without a live parent fragment there is no bar to move, so the gesture is ignored.
		if ((sFragment == null || sFragment.isDetached())) {
			return false;
		}
		// distanceY is the previous Y minus the current Y, so above 20 means the finger moved up
		// by more than 20 pixels. isMoving stops repeat messages while the bar animates, and only
		// the hot tab (INDEX_HOT) reacts.
		if (distanceY > 20 && !sFragment.isUP && !sFragment.isMoving
				&& sFragment.tabIndex == HomeFragment.INDEX_HOT) {
			sFragment.isMoving = true;
			// 收起顶部栏
			sFragment.getHandler().sendEmptyMessage(HomeFragment.SCROLL_TO_UP);
			actionOK = true;
		} else if (distanceY < -20 && sFragment.isUP && !sFragment.isMoving
				&& !mPullRefreshListView.getRefreshableView().canScrollVertically(-1)
				&& sFragment.tabIndex == HomeFragment.INDEX_HOT) {
			// Reached when the finger moved down by more than 20 pixels while the bar is collapsed
			// and the list cannot scroll further up, that is, it sits at its top.
			sFragment.isMoving = true;
			// 展开顶部栏
			sFragment.getHandler().sendEmptyMessage(HomeFragment.SCROLL_TO_DOWN);
			actionOK = true;
		}
		// True only when a bar message was sent.
		return actionOK;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private void initProgress(List<HotItem> listdata) {
		mSquareHotList = progressDataList(listdata);
		mAdapter.setDataChanged(mSquareHotList);// 数据变化提示适配器加载
	}

	/**
	 * Pairs regular items into rows, with pre holding the index of a row that still has one free
	 * slot. An ad item gets its own row and leaves pre untouched. Example: A, B, C, ad X, D gives
	 * [A,B], [C,D], [X].
	 */
	private ArrayList<ArrayList<HotItem>> progressDataList(
			List<HotItem> listdata) {
		ArrayList<ArrayList<HotItem>> tempDataList = new ArrayList<ArrayList<HotItem>>();
		int pre = -1;
		for (HotItem hotItem : listdata) {
			if(hotItem.itemType==10){
				ArrayList<HotItem> iList = new ArrayList<HotItem>();
				iList.add(hotItem);
				tempDataList.add(iList);
				continue;
			}
			if (pre >= 0) {
				tempDataList.get(pre).add(hotItem);
				pre = -1;
			} else {
				ArrayList<HotItem> iList = new ArrayList<HotItem>();
				iList.add(hotItem);
				tempDataList.add(iList);
				// Records where the new single-item row went, so the next regular item joins it.
				pre = tempDataList.indexOf(iList);
			}
		}

		return tempDataList;
	}

	/**
	 * Replaces all rows, which drops any inserted ad row. handlerMessage then schedules FETCH_AD
	 * again for the refresh.
	 */
	private void refreshProgress(List<HotItem> listdata) {
		mSquareHotList = progressDataList(listdata);
		mAdapter.setDataChanged(mSquareHotList);
	}

	/**
	 * Pairing starts fresh for each page, so a last row holding one item is not filled from the
	 * next page. Example: page one gives A, B, C and page two gives D, E, which yields [A,B], [C],
	 * [D,E].
	 */
	private void moreProgress(List<HotItem> listdata) {
		mSquareHotList.addAll(progressDataList(listdata));
		mAdapter.setDataChanged(mSquareHotList);
	}

	private void doHandlerRequest(MagazineHotHandler rHandler) {
		List<HotItem> listdata = rHandler.getList();
		// An empty result leaves page unchanged. Only a MORE request shows the no-more toast.
		if (listdata == null || listdata.size() <= 0) {
			// 没有数据啦
			if (rHandler.getType() == MORE) {
				getHandler().sendEmptyMessage(NOMORE_DATA);// 加载更多无数据则提示
			}
			return;
		}
		if (rHandler.getType() == REFRESH) {
			page = 1;
		}
		// After a refresh this leaves page at 2, so the next MORE asks for the page after the one
		// just shown.
		page+=1;
		switch (rHandler.getType()) {
		case INIT:
			initProgress(listdata);
			break;
		case REFRESH:
			refreshProgress(listdata);
			break;
		case MORE:
			moreProgress(listdata);
			break;
		}

	}

	/**
	 * Requests one native ad for adv4_id. On success it builds an itemType 10 HotItem whose
	 * mediaPath is "video" or "image" followed by a file path or URL. A failed load adds nothing.
	 */
	public void fetchAd() {
		NativeAd native1 = new NativeAd(this.getActivity(), adv4_id, new NativeAdListener() {
			
			@Override
			public void onAdLoaded(NativeAdResponse response) {
				
				final ArrayList<String> imageUrls = response.getImageUrls();
				final ArrayList<String> videoUrls = response.getVedioUrls();
				final HotItem hotItem = new HotItem();
				// Video wins when the response has both video and image URLs.
				if(videoUrls.size() > 0){
					final SharedPreferences shareSharedPreferences = mActivity
							.getSharedPreferences("adhub_hot_video_paths", Context.MODE_PRIVATE);
					if (shareSharedPreferences != null) {
						// The path of the downloaded file is stored with the video URL as key, so
						// a file already on disk is reused.
						final String videoPath = shareSharedPreferences.getString(videoUrls.get(0), "");
						//加载本地path
						File videoFile  = null;
						if(!ImageUtils2.isEmpty(videoPath))
							videoFile = new File(videoPath);
						if(videoFile != null && videoFile.exists()){
							hotItem.mediaPath = "video" + videoPath;
						}else{
							// Until the download finishes, the ad item has no mediaPath set.
							new Thread(new Runnable() {
								@Override
								public void run() {
									//保存视频到本地
									File file = HttpDownload
										.getInstance().downloadAd(getContext(), videoUrls.get(0));
									if(file  != null){
										//保存本地视频path
										SharedPreferences.Editor editor = shareSharedPreferences
												.edit();
										editor.putString(videoUrls.get(0),  file.getAbsolutePath());
										editor.commit();
										final String path = file.getAbsolutePath();
										Activity activity = getActivity();
										// If the fragment has left its activity, the UI update is
										// skipped, but the saved path is still used on a later
										// load.
										if (activity != null) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													hotItem.mediaPath = "video" + path;
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}
								}
							}).start();
						}
					}
				}else if(imageUrls.size() > 0){
					hotItem.mediaPath = "image" + imageUrls.get(0);
				}
				// itemType 10 is the value progressDataList keeps in a row of its own.
				hotItem.itemType = 10;
				ArrayList<HotItem> iList = new ArrayList<HotItem>();
				iList.add(hotItem);
				// The ad goes in as the third row, or at the end of a shorter list. The background
				// download above updates the ad item itself on the UI thread.
				mSquareHotList.add(Math.min(2, mSquareHotList.size()), iList);
				mAdapter.setAdResponses(response);
				mAdapter.setDataChanged(mSquareHotList);// 数据变化提示适配器加载
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onAdFailed(int error) {
			}
		});
		native1.loadAd();
	}

	// ---下拉刷新加载数据-- --
	private class GetDataTask extends AsyncTask<MagazineHotHandler, Void, MagazineHotHandler> {
		@Override
		protected MagazineHotHandler doInBackground(MagazineHotHandler... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(MagazineHotHandler result) {
			// The rows change on the UI thread, just before the adapter is notified: a list laid
			// out between a change and its notification throws IllegalStateException.
			doHandlerRequest(result);
			mAdapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}
	}
}

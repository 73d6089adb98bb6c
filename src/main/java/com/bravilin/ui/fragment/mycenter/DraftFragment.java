/*
 * Shows the user's magazine drafts in a pull-to-refresh list and opens a draft for editing when it
 * is tapped. getData sends a page request through MagazineDraftHandler. Its callback posts
 * REQUEST_DATA to the fragment's message handler, and handlerMessage passes the result to
 * GetDataTask, whose onPostExecute applies it through doHandlerRequest and ends the pull
 * animation. The page field is the shared paging cursor: requests read it, and only
 * doHandlerRequest moves it. A tap picks a detail handler from the draft's mid, and the reply,
 * posted back as REQUEST_DYNAMIC_DETAIL or REQUEST_CLASSIC_DETAIL, starts the matching edit
 * activity.
 */
package com.bravilin.ui.fragment.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.imageview.ImageUtils2;
import com.bravilin.BaseFragment;
import com.bravilin.data.magazine.DraftData;
import com.bravilin.ui.activity.magazine.classic.WebpageEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.adapter.mycenter.MagazineDraftAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.ClassicDetailHandler;
import com.bravilin.ui.handler.DynamicDetailHandler;
import com.bravilin.ui.handler.MagazineDraftHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftFragment extends BaseFragment {
	
	/**
	 * REQUEST_DATA, NOMORE_DATA and the two detail codes are msg.what values. INIT, REFRESH and
	 * MORE are request statuses that travel with each request and come back from the handler's
	 * getStatus.
	 */
	private static final int REQUEST_DATA = 1;
	private static final int INIT = 2;
	private static final int REFRESH = 3;
	private static final int MORE = 4;
	private static final int NOMORE_DATA = -1;
	private static final int REQUEST_DYNAMIC_DETAIL = 10;
	private static final int REQUEST_CLASSIC_DETAIL = 20;
	
	private PullToRefreshListView mPullRefreshListView;
	private MagazineDraftAdapter mAdapter;
	private List<DraftData> draftList = new ArrayList<DraftData>();
	/**
	 * Next page to ask for on INIT and MORE. It starts at 1 and is bumped by each non-empty
	 * result.
	 */
	private int page = 1;
	private View mView;
	private Activity mActivity;
	/**
	 * The mid of the last tapped draft. Its text decides which detail handler is used.
	 */
	private String mid;
	private static DraftFragment instance;
	private CenterFragment cFragment;
	

	/**
	 * Always builds a new fragment.
	 */
	public static DraftFragment getInstance(CenterFragment cFragment){
		// cFragment is set straight on the field rather than through an arguments Bundle.
		DraftFragment fragment = new DraftFragment();
		fragment.cFragment = cFragment;
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept when the view is recreated, so inflation and padding happen
		// once. The list is still looked up, rewired and reloaded on every call.
		if(mView == null){
			mView = inflater.inflate(R.layout.layout_hot_view, null);
			// setPadding takes raw pixels, not dp.
			mView.setPadding(36, 9, 36, 9);
		}
		
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.hot_pull_refresh_list);
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		initPullRefreshListView();
		
		// Resetting page and issuing INIT on every view creation fetches the first page afresh,
		// behind a progress dialog.
		page = 1;
		getData(INIT);
		
		return mView;
	}
	
	private void initPullRefreshListView() {
		initIndicator();
		// The adapter wraps the current draftList, and later results are pushed to it with
		// setDataChanged.
		mAdapter = new MagazineDraftAdapter(mActivity, draftList);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
	
				String label = DateUtils.formatDateTime(mActivity,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A refresh fetches the first page again; page goes back to 1 only when it arrives.
				getData(REFRESH);
			}
				
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Loads the page held in page. When the server returns no list, doHandlerRequest
				// posts NOMORE_DATA.
				getData(MORE);
			}

		});
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The ListView's positions count its header views, so the header count is
						// subtracted to index draftList.
						mid = draftList.get(position - ((ListView) parent).getHeaderViewsCount()).mid;
						// The adapter's progress dialog stays up until a detail reply arrives or
						// the mid matches neither kind.
						mAdapter.showProgress();
						Bundle bundle = new Bundle();
						bundle.putString("mid", mid);
						// The kind is chosen by substring, and "dynamic" is checked first, so a
						// mid containing both words takes the dynamic path.
						if (mid.indexOf("dynamic") != -1) {
							DynamicDetailHandler handler = new DynamicDetailHandler();
							handler.request(mActivity, bundle,
									new BaseHandler.IRequestCallBack() {

										@Override
										public void doingCallBack() {
											// The reply is posted through the fragment's handler,
											// so handlerMessage receives it with the detail
											// handler as msg.obj.
											getHandler().sendMessage(
													getHandler().obtainMessage(
															REQUEST_DYNAMIC_DETAIL,
															handler));
										}
									});
						} else if (mid.indexOf("classic") != -1) {
							ClassicDetailHandler handler = new ClassicDetailHandler();
							handler.request(mActivity, bundle,
									new BaseHandler.IRequestCallBack() {

										@Override
										public void doingCallBack() {
											getHandler().sendMessage(
													getHandler().obtainMessage(
															REQUEST_CLASSIC_DETAIL,
															handler));
										}
									});
						} else {
							mAdapter.dismissDialog();
						}
					}
				});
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
	
	private void getData(int status){
		if(status == INIT){
			// Only the first load shows the fragment-level dialog. handlerMessage dismisses it on
			// any reply.
			showProgress(mActivity);
		}
		
		Bundle bundle = new Bundle();
		// REFRESH always asks for page 1 without touching page, so a failed refresh leaves the
		// MORE cursor where it was.
		bundle.putInt("page", status == REFRESH ? 1 : page);
		final MagazineDraftHandler handler = new MagazineDraftHandler();
		// The status is stored with the request and read back through getStatus, which tells
		// doHandlerRequest how to merge the result.
		handler.request(mActivity, bundle, new BaseHandler.IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, status);
	}
	
	@Override
	public void handlerMessage(Message msg) {
		// Runs for every message, so the INIT dialog closes whether the reply succeeded or failed.
		dismissDialog();
		switch (msg.what) {
			case REQUEST_DATA:{
				MagazineDraftHandler handler = (MagazineDraftHandler) msg.obj;
				String errorMsg = handler.getErrorMsg();
				if(StringUtils.isEmpty(errorMsg)){
					// GetDataTask returns the handler unchanged from its background step. The list
					// work happens in onPostExecute on the UI thread.
					new GetDataTask().execute(handler);
				}else{
					DialogUtils.showLongToast(mActivity,errorMsg);
					// On error the list is left as it is and only the pull animation is stopped.
					mPullRefreshListView.onRefreshComplete();
				}
			}break;
			case NOMORE_DATA:{
				DialogUtils.showLongToast(mActivity,"没有更多数据了!");
			}break;
			case REQUEST_DYNAMIC_DETAIL:{
				mAdapter.dismissDialog();
				DynamicDetailHandler handler = (DynamicDetailHandler)msg.obj;
				String errorMsg = handler.getErrorMsg();
				// The dynamic kind opens MagazineEditActivity marked as coming from a draft. The
				// classic branch below opens WebpageEditActivity with an isdraft flag instead.
				if(StringUtils.isEmpty(errorMsg) && handler.getMagazine() != null){
					Intent intent = new Intent(mActivity, MagazineEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("from", "draft");
					bundle.putSerializable("magazine", handler.getMagazine());
					intent.putExtras(bundle);
					mActivity.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
				}else{
					DialogUtils.showLongToast(mActivity,errorMsg);
				}
			}break;
			case REQUEST_CLASSIC_DETAIL:{
				mAdapter.dismissDialog();
				ClassicDetailHandler handler = (ClassicDetailHandler)msg.obj;
				String errorMsg = handler.getErrorMsg();
				if(StringUtils.isEmpty(errorMsg) && handler.getMagazine() != null){
					Intent intent = new Intent(mActivity, WebpageEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isdraft", true);
					bundle.putSerializable("magazine", handler.getMagazine());
					intent.putExtras(bundle);
					mActivity.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
				}else{
					DialogUtils.showLongToast(mActivity,errorMsg);
				}
			}
		}
	}
	
	private class GetDataTask extends AsyncTask<MagazineDraftHandler, Void, MagazineDraftHandler>{

		@Override
		protected MagazineDraftHandler doInBackground(MagazineDraftHandler... params) {
			return params[0];
		}
		
		@Override
		protected void onPostExecute(MagazineDraftHandler handler) {
			doHandlerRequest(handler);
			// The adapter is notified even when nothing was merged, and onRefreshComplete always
			// closes the pull header or footer.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	private void doHandlerRequest(MagazineDraftHandler handler){
		// Example: INIT returns 10 drafts and page goes from 1 to 2. MORE asks for page 2, gets
		// items, and page becomes 3. A non-empty REFRESH sets page to 1 and then 2. An empty
		// REFRESH leaves it at 1.
		List<DraftData> drafts = handler.getDraftList();
		if(drafts!= null){
			// A REFRESH result replaces the list, even when empty, so the cursor restarts there.
			if(handler.getStatus() == REFRESH){
				page = 1;
			}
			if(drafts.size() > 0){
				page++;
			}
			switch (handler.getStatus()) {
				case INIT:
					initProgress(drafts);
					break;
				case REFRESH:
					refreshProgress(drafts);
					break;
				case MORE:
					moreProgress(drafts);
					break;
			}
		}else{
			// A null list produces a message only on MORE. A null INIT or REFRESH result leaves
			// the list unchanged.
			if(handler.getStatus()==MORE){
				getHandler().sendEmptyMessage(NOMORE_DATA);
			}
		}
	}
	
	private void initProgress(List<DraftData> magDraftInfos){
		// draftList now refers to the list the handler returned, and a later MORE merge edits that
		// same object.
		draftList = magDraftInfos;
		mAdapter.setDataChanged(draftList);
	}
	
	private void refreshProgress(List<DraftData> magDraftInfos){
		draftList = magDraftInfos;
		mAdapter.setDataChanged(draftList);
	}
	
	private void moreProgress(List<DraftData> magDraftInfos){
		addDraftMore(magDraftInfos);
		mAdapter.setDataChanged(draftList);
	}
	
	// Inserts newer drafts before the first older existing entry, appends the rest
	private void addDraftMore(List<DraftData> mores){
		// When the current list is null or empty, mores simply becomes the list.
		if(draftList!= null && draftList.size()!= 0){
			for (int i = 0; i < mores.size(); i++) {
				DraftData more = mores.get(i);
				long i_more = (ImageUtils2.parseDate(more.date)).getTime();
				for(int j = 0;j<draftList.size();j++){
					long j_more = ImageUtils2.parseDate((draftList.get(j)).date).getTime();
					// Example: with existing [10:00, 09:00] and mores [09:30, 08:00], 09:30 is not
					// after 10:00 but is after 09:00, so it is inserted at index 1. 08:00 beats no
					// entry, stays in mores and is appended, giving [10:00, 09:30, 09:00, 08:00].
					// Equal times count as not newer, so such drafts are appended.
					if(i_more > j_more){
						draftList.add(j, more);
						// Removing the placed item shifts the next one into index i, so i steps
						// back to visit it. mores ends up holding only the items to append.
						mores.remove(i);
						i--;
						break;
					}
				}
			}
			draftList.addAll(mores);
		}else{
			draftList = mores;
		}
	}

}

/*
 * Shows a page of recommended users in a pull-up list, with shortcuts to user search, another
 * recommendation screen, and QQ or WeChat invites. Loading starts in getData, which builds a
 * FocusHandler request whose callback posts REQUEST_GET_DATA to the activity handler.
 * handlerMessage checks the error text and passes the handler through GetDataTask, whose
 * onPostExecute merges the users into focusList and advances page. onResume starts the first load
 * only while focusList is empty, and each pull from the list's end asks for the next page with
 * status MORE.
 */
package com.bravilin.ui.activity.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.FocusUser;
import com.lz.social.mine.RecommendFriends2NextActivity;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.mycenter.FocusListAdapter;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.ui.handler.FocusHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.ShareManager.ShareCallback;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友
 */
public class AddFriendActivity extends BaseActivity {
	/**请求推荐好友数据 **/
	private static final int REQUEST_GET_DATA = 101 ;
	/**请求关注操作 **/
	private static final int REQUEST_FOCUS = 102;
	/** 初始化数据 */
	private static final int INIT = 103 ;
	/** 更多数据 */
	private static final int MORE = 104 ;
	/** 没有更多数据 */
	private static final int NOMORE_DATA = -1 ;

	
	/** 当前页数 */
	private int page = 1 ;
	EditText searchfriends;
	GobackView pic_back;
	RelativeLayout search_sina_next,search_qq_next,search_weixin_next;
	/** 下拉刷新ListView */
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backing list handed to FocusListAdapter; an INIT reply replaces this reference and a MORE
	 * reply appends to it, and in both cases the adapter is given the current list again.
	 */
	private List<FocusUser> focusList = new ArrayList<FocusUser>();
	
	/** 适配器 */
	private FocusListAdapter mAdapter ;
	int currpostion = 0;

	
	int screenWidth, screenHeight;
	int recommendFriendsPageCount = 0;
	/**
	 * One listener serves the back view, the search field and three invite rows, dispatching on
	 * the clicked view id; any other id does nothing.
	 */
	OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.pic_back:
				finish();
				// Runs right after finish() so the slide-back animation applies to leaving this
				// screen.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			case R.id.search_input:
				Intent searchintent = new Intent(AddFriendActivity.this,SearchUserActivity.class);
				Bundle searchbundle = new Bundle();
				searchintent.putExtras(searchbundle);
				startActivity(searchintent);
				ScreenSize.setSize(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.search_sina_next:
				Intent Sinaintent = new Intent(AddFriendActivity.this,RecommendFriends2NextActivity.class);
				startActivity(Sinaintent);
				ScreenSize.setSize(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.search_qq_next:
				
				// The invite text fills the description resource's format placeholder with the
				// current user's nick from the shared USERINFO map.
				String title_qq = getResources().getString(R.string.bravilin_recommend_title);
				String content_qq = String.format((getResources().getString(R.string.bravilin_recommend_desc)),
						HttpUtil.getInstance().USERINFO.get("nick"));
				
				ShareManager.getInstance().inviteToQQ(AddFriendActivity.this, title_qq, content_qq,
						"http://invite.example/", null,
						new ShareCallback() {
					
					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1) {
						// Only status 200 from the share callback counts as a sent invite; any
						// other code shows the failure toast.
						if(arg1 == 200)
							DialogUtils.showShortToast(AddFriendActivity.this, "发送好友邀请成功");
						else
							DialogUtils.showShortToast(AddFriendActivity.this, "发送好友邀请失败");
					}
				});
				
				
				break;
			case R.id.search_weixin_next:
			

				
				String title_wx = getResources().getString(R.string.bravilin_recommend_title);
				String content_wx = String.format((getResources().getString(R.string.bravilin_recommend_desc)),
						HttpUtil.getInstance().USERINFO.get("nick"));
				ShareManager.getInstance().inviteToWeixin(AddFriendActivity.this,title_wx, content_wx,
						"http://invite.example/",null,
						new ShareCallback() {

							@Override
							public void onComplete(SHARE_MEDIA arg0, int arg1) {
								if(arg1 == 200)
									DialogUtils.showShortToast(AddFriendActivity.this, "发送好友邀请成功");
								else
									DialogUtils.showShortToast(AddFriendActivity.this, "发送好友邀请失败");
							}
						});
				

				break;
			
				
			
			}
		}
		
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bravilin_recommendfriends_view2);
		initView();
		
	}
	/**
	 * Labels only the end-side loading layout (getLoadingLayoutProxy(false, true)), which matches
	 * the PULL_FROM_END mode set before this is called.
	 */
	private void initIndicator() {
		 ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel("上拉刷新...");
		startLabels.setRefreshingLabel("加载更多中...");
		startLabels.setReleaseLabel("松开刷新...");
	}
	
	private void initPullRefreshListView() {
		// Only pulling from the end triggers loading, so the list moves forward through pages and
		// is not reloaded from the top.
		mPullRefreshListView.setMode(Mode.PULL_FROM_END);
		initIndicator();
		// The adapter receives the same focusList instance; setDataChanged is used later when that
		// reference is replaced.
		mAdapter = new FocusListAdapter(this, mPullRefreshListView.getRefreshableView(), focusList);
		mPullRefreshListView.setAdapter(mAdapter);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getData(MORE);
					}

				});
	}
	private void initView() {

		searchfriends = (EditText)findViewById(R.id.search_input);
		pic_back = (GobackView)findViewById(R.id.pic_back);
		search_sina_next = (RelativeLayout)findViewById(R.id.search_sina_next);
		search_qq_next = (RelativeLayout)findViewById(R.id.search_qq_next);
		search_weixin_next = (RelativeLayout)findViewById(R.id.search_weixin_next);
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.recommendfriends_list);
		searchfriends.setOnClickListener(clickListener);
		pic_back.setOnClickListener(clickListener);
		search_sina_next.setOnClickListener(clickListener);
		search_qq_next.setOnClickListener(clickListener);
		search_weixin_next.setOnClickListener(clickListener);
		// Must run after mPullRefreshListView is found, since it configures that view and builds
		// the adapter.
		initPullRefreshListView();
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Every reply closes the progress dialog first, including the one shown only for INIT
		// loads.
		dismissDialog();
		Object obj = null;
		switch (msg.what) {
		case REQUEST_GET_DATA:
			obj = msg.obj;
			FocusHandler handler = (FocusHandler)obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				setErrorBackground(mPullRefreshListView,false);
				// Successful replies go through GetDataTask, so the list merge and the end of the
				// refresh indicator both happen in its onPostExecute.
				new GetDataTask().execute(handler);
			} else {
				// Only a failed first load swaps in the error background; a failed MORE load keeps
				// the shown list and just shows a toast.
				if (handler.getStatus() == INIT) {
					setErrorBackground(mPullRefreshListView,true);
				} 
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				// Ends the pull-up indicator here because GetDataTask, which normally ends it, is
				// not run on failure.
				mPullRefreshListView.onRefreshComplete();
			}
			break ;
		case REQUEST_FOCUS:
			obj = msg.obj;
			AddFocusHandler addhandler = (AddFocusHandler)obj;
			if (StringUtils.isEmpty(addhandler.getErrorMsg())) {
				// After a successful focus request, tells MainActivity to switch tab before this
				// screen closes.
				MainActivity.instance.getHandler().sendEmptyMessage(MainActivity.SET_TO_TAB);
				finish();
			} else {
				DialogUtils.showLongToast(this, addhandler.getErrorMsg());
			}
			break ;
		case NOMORE_DATA:
			DialogUtils.showLongToast(this, "没有更多数据了!");
			break ;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loads only when nothing is shown, so returning to a filled list keeps its contents and
		// page; an empty first reply leaves the list empty, so every later resume requests again.
		if (focusList.size() <= 0) {
			getData(INIT);
		}
	}
	private void getData(int status) {
		if (status == INIT) {			
			showProgress();
		}
		Bundle bundle = new Bundle();
		// Page is sent as a string, starting at 1 and rising only after a non-empty reply: the
		// first load asks for page 1, and the next pull-up asks for page 2.
		bundle.putString("page", "" + page);
		final FocusHandler handler = new FocusHandler();
		handler.request(this, bundle,new IRequestCallBack(){
			@Override
			public void doingCallBack() {
				// Hands the finished handler to the activity's message loop, so handlerMessage
				// receives it under REQUEST_GET_DATA.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_GET_DATA, handler));
			}
		},status,2);
	}
	private void doHandlerRequest(FocusHandler handler) {
		List<FocusUser> list = handler.getFocusListList();
		// A null or empty user list leaves page unchanged and posts NOMORE_DATA for both INIT and
		// MORE, so a retry asks for the same page.
		if (list != null && list.size() > 0) {
			page++ ;
			switch (handler.getStatus()) {
				case INIT:
					// INIT replaces the list reference, which is why the adapter has to be given
					// focusList again.
					focusList = list;
					mAdapter.setDataChanged(focusList);
					break ;
				case MORE:
					focusList.addAll(list);
					mAdapter.setDataChanged(focusList);
					break ;
			}
		} else {
			getHandler().sendEmptyMessage(NOMORE_DATA);
		}
	}
	
	/**
	 * Applies the reply on the main thread. It then refreshes the adapter and ends the pull-up
	 * indicator.
	 */
	private class GetDataTask extends AsyncTask<FocusHandler, Void, FocusHandler> {
		@Override
		protected FocusHandler doInBackground(FocusHandler... param) {
			// No work happens off the main thread; the handler is only forwarded so onPostExecute
			// can apply it.
			return param[0];
		}

		@Override
		protected void onPostExecute(FocusHandler handler) {
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	
}

/*
 * Shows a paged list of recommended users that can be followed together. The first page loads when
 * the screen resumes with an empty list, and later pages load on pull-up. getData sends a request
 * whose callback posts REQUEST_GET_DATA; handlerMessage either reports the error or passes the
 * reply through GetDataTask, whose onPostExecute calls doHandlerRequest to replace or extend
 * recomFriendList. The Next button builds the ticked ids with getAllFocusIds and sends them in one
 * follow request; on success the main screen is told to switch tab and this screen closes.
 */
package com.bravilin.ui.activity.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.RecomFriend;
import com.bravilin.BaseActivity;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.common.RecomFriendAdapter;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.RecomFriendHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RecomFriendActivity extends BaseActivity {
	/**
	 * Message codes for handlerMessage; INIT and MORE are request statuses instead, and they
	 * decide whether a page replaces or extends the list.
	 */
	private final static int REQUEST_GET_DATA = 1;
	private final static int REQUEST_FOCUS = 2;
	private final static int INIT = 3;
	private final static int MORE = 4;
	private final static int NOMORE_DATA = -1;
	private RecomFriendAdapter mAdapter;
	/**
	 * Next page to request; it only advances after a page with at least one row, so an empty or
	 * failed page is asked for again on the next pull.
	 */
	private int page = 1;
	/**
	 * Shared with the adapter at construction; an INIT reply replaces it with the reply's own
	 * list, and each nonempty page passes the current list to the adapter again.
	 */
	private List<RecomFriend> recomFriendList = new ArrayList<RecomFriend>();

	private PullToRefreshListView mPullRefreshListView;
	private Button m_btn_next;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setFocus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bravilin_recommendfriends_view);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty list (first visit, or every page so far empty or failed) triggers an INIT load
		// with progress; otherwise the rows are kept and the adapter is invalidated.
		if (recomFriendList.size() <= 0) {
			getData(INIT);
		} else {
			mAdapter.notifyDataSetInvalidated();
		}
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.recommendfriends_list);				
		m_btn_next=(Button)this.findViewById(R.id.next);		
		initPullRefreshListView();
		m_btn_next.setOnClickListener(clickListener);
	}

	private void initPullRefreshListView() {
		// Only pulling from the bottom is enabled, so only onPullUpToRefresh fires and the
		// pull-down callback stays empty.
		mPullRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		initIndicator();
		mAdapter = new RecomFriendAdapter(this, this.recomFriendList);
		mPullRefreshListView.setAdapter(mAdapter);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {			

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData(MORE);
			}
			
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
	}

	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel("上拉刷新...");
		startLabels.setRefreshingLabel("加载更多中...");
		startLabels.setReleaseLabel("松开刷新...");
	}

	private void getData(int status) {
		// Only the first load shows a progress dialog; handlerMessage dismisses dialogs for every
		// message it receives.
		if (status == INIT) {
			showProgress();
		}
		Bundle data = new Bundle();
		data.putInt("page", page);
		final RecomFriendHandler handler = new RecomFriendHandler();
		// The status is passed to the request and later read back through getStatus, so the reply
		// knows whether it was INIT or MORE.
		handler.request(RecomFriendActivity.this, data, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(REQUEST_GET_DATA, handler));
			}

		}, status);
	}

	@Override
	protected void handlerMessage(Message msg) {
		dismissDialog();
		switch (msg.what) {
		case REQUEST_GET_DATA: {
			RecomFriendHandler handler = (RecomFriendHandler) msg.obj;
			if (!StringUtils.isEmpty(handler.getErrorMsg())) {
				// Only a failed first load swaps in the error background; a failed pull-up keeps
				// the rows already shown.
				if (handler.getStatus()==INIT) {
					setErrorBackground(mPullRefreshListView,true);				
				} 
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				// Ends the pull animation here because GetDataTask, which normally does it, is not
				// run on error.
				mPullRefreshListView.onRefreshComplete();
			} else {
				setErrorBackground(mPullRefreshListView,false);
				new GetDataTask().execute(new RecomFriendHandler[] { handler });
			}
			break;
		}
		case NOMORE_DATA:
			DialogUtils.showLongToast(this, "没有更多数据了!");
			break;

		case REQUEST_FOCUS: {
			AddFocusHandler handler = (AddFocusHandler) msg.obj;
			if (!StringUtils.isEmpty(handler.getErrorMsg())) {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			} else {
				MainActivity.instance.getHandler().sendEmptyMessage(MainActivity.SET_TO_TAB);
				finish();
			}
			break;
		}
		}
	}

	/**
	 * Comma-joined ids of the rows whose box is ticked (not flagged unchecked), e.g. ids 12 and 40 give
	 * "12,40". It is empty when none is ticked, and setFocus sends it anyway.
	 */
	private String getAllFocusIds() {
		StringBuffer retStr = new StringBuffer();
		for (RecomFriend friend : recomFriendList) {
			if (!friend.unchecked) {
				if (retStr.length() > 0) {
					retStr.append(",");
				}
				retStr.append(friend.userId);
			}
		}

		return retStr.toString();
	}

	private void setFocus() {
		// The dialog stays until the REQUEST_FOCUS message reaches handlerMessage.
		showProgress();
		Bundle data = new Bundle();
		data.putString("userids", getAllFocusIds());
		final AddFocusHandler handler = new AddFocusHandler();
		handler.request(RecomFriendActivity.this, data, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(REQUEST_FOCUS, handler));
			}

		});
	}

	private class GetDataTask extends
			AsyncTask<RecomFriendHandler, Void, RecomFriendHandler> {
		/**
		 * No work runs off the main thread; the handler is passed through so that onPostExecute
		 * updates the list on the UI thread.
		 */
		protected RecomFriendHandler doInBackground(RecomFriendHandler... args) {
			return args[0];
		}

		protected void onPostExecute(RecomFriendHandler handler) {
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}

	private void doHandlerRequest(RecomFriendHandler response) {
		List<RecomFriend> rets = response.getrecommendFriendList();
		// Example: an INIT reply with rows replaces the list and moves page from 1 to 2; a pull-up
		// returning 20 rows appends them and moves page to 3; an empty or null reply leaves page
		// unchanged and posts NOMORE_DATA.
		if (rets != null && rets.size() > 0) {
			page++;
			switch (response.getStatus()) {
			case INIT:
				recomFriendList = rets;
				mAdapter.setDataChanged(recomFriendList);
				break;
			case MORE:
				recomFriendList.addAll(rets);
				mAdapter.setDataChanged(recomFriendList);
				break;
			}

		} else {
			getHandler().sendEmptyMessage(NOMORE_DATA);
		}
	}

}

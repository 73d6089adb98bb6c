/*
 * Lets the user pick magazines from a paged grid and add them to the album whose id arrives in the
 * intent extras. getMagazineData requests a page through MagazineListHandler, and its callback
 * posts REQUEST_MAGAZINE_DATA. handlerMessage hands the handler to GetDataTask, whose
 * onPostExecute merges the items into magazineList and ends the refresh. The confirm button
 * collects the adapter's selected ids and sends them through AddMagazineHandler, and the
 * REQUEST_ADD_MAGAZINE reply closes the screen whether it succeeds or not.
 */
package com.bravilin.ui.activity.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.mine.handler.MagazineListHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.adapter.mycenter.AddMagazineAdapter;
import com.bravilin.ui.handler.AddMagazineHandler;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AddMagazineActivity extends BaseActivity{
	/**请求我的微杂志和添加到微杂志页面数据 **/
	private static final int REQUEST_MAGAZINE_DATA = 1 ;
	/** 请求添加微杂志到文件夹 */
	private static final int REQUEST_ADD_MAGAZINE = 2 ;
	/** 初始化数据 */
	private static final int INIT = 3 ;
	/** 更多数据 */
	private static final int MORE = 4 ;
	/** 没有更多数据 */
	private static final int NOMORE_DATA = -1 ;
	/** grid加载更多 */
	private PullToRefreshGridView mRefreshGridView;
	/** 微杂志数据 */
	private List<CollectItem> magazineList = new ArrayList<CollectItem>();
	/** 当前页数 */
	private int page = 1 ;
	/** 用户id */
	private String mUid;
	private Button m_btn_cancel;
	private Button m_btn_ok;
	/**
	 * Target album id read from the "albumid" extra and sent with every add request.
	 */
	private String m_albumId;
	private AddMagazineAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_magazine_view);
		
		// Intent data must be read before the first load, since that request sends mUid.
		getIntentData();
		initView();
		// The first page loads as INIT only after initView has created the grid and its adapter.
		getMagazineData(INIT);
	}
	
	@Override
	protected void handlerMessage(Message msg) {
		dismissDialog();
		Object obj = null;
		switch (msg.what) {
		
		case REQUEST_MAGAZINE_DATA:
			obj = msg.obj;
			MagazineListHandler handler = (MagazineListHandler)obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				new GetDataTask().execute(handler);
			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				mRefreshGridView.onRefreshComplete();
			}
			break ;
		case REQUEST_ADD_MAGAZINE:
			obj = msg.obj;
			AddMagazineHandler addHandler = (AddMagazineHandler)obj;
			String result = addHandler.getResult();
			// Success needs both an empty error and a result of "ok" in any letter case; any other
			// outcome still finishes the screen, just without RESULT_OK.
			if (StringUtils.isEmpty(addHandler.getErrorMsg()) && result.equalsIgnoreCase("ok")) {
				DialogUtils.showLongToast(this, "添加成功!");
				setResult(RESULT_OK);
				finish();
			} else {
				DialogUtils.showLongToast(this, "添加失败!");
				finish();
			}
			break ;
		case NOMORE_DATA:
			DialogUtils.showLongToast(this, "没有更多数据了!");
			break ;
		}
	}
	
	private void getIntentData() {
		// mUid comes from the shared USERINFO map, not from the intent.
		mUid = (String) HttpUtil.getInstance().USERINFO.get("uid");
		if(getIntent() != null) {
			m_albumId = getIntent().getExtras().getString("albumid");
		}
	}
	
	private void initView() {
		m_btn_cancel = (Button)findViewById(R.id.cancle);
		m_btn_ok = (Button)findViewById(R.id.queding);
		mRefreshGridView = (PullToRefreshGridView)findViewById(R.id.add_magazine_refresh_gridview);
		
		initPullRefreshGridView();
		m_btn_cancel.setOnClickListener(clickListener);
		m_btn_ok.setOnClickListener(clickListener);
	}
	
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.cancle:
				finish();
				break;
			case R.id.queding:
				// The adapter joins the selected magazine ids into one string; an empty string
				// means nothing is selected, so no request is sent.
				String midlist = mAdapter.getSelectMidList();
				if(midlist.length() > 0) {
					addMagezineData(midlist);
				} else {
					DialogUtils.showLongToast(AddMagazineActivity.this, "请选择要添加的微杂志");
				}
				break;
			}
		}
	};
	
	private void initGridViewIndicator() {
		ILoadingLayout startLabels = mRefreshGridView
				.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel("上拉刷新...");
		startLabels.setRefreshingLabel("加载更多中...");
		startLabels.setReleaseLabel("松开刷新...");
	}
	
	private void initProgress(List<CollectItem> list) {
		// Replaces the list reference, so the adapter must be given the new list.
		magazineList = list ;
		mAdapter.setDataChanged(magazineList);
	}
	
	private void moreProgress(List<CollectItem> list) {
		magazineList.addAll(list);
		mAdapter.setDataChanged(magazineList);
	}
	
	private void initPullRefreshGridView() {
		mRefreshGridView.setMode(Mode.PULL_FROM_END);
		initGridViewIndicator();
		// The adapter starts with the empty magazineList; initProgress later hands it a replaced
		// list.
		mAdapter = new AddMagazineAdapter(this, magazineList);
		mRefreshGridView.setAdapter(mAdapter);
		mRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				getMagazineData(MORE);
			}

		});
		
	}
	
	private void getMagazineData(int status) {
		if (status == INIT) {			
			showProgress();
		}
		Bundle bundle = new Bundle();
		// Page is put as an int starting at 1 and goes up by one after each non-empty reply, so
		// the first pull-up after a filled INIT asks for page 2.
		bundle.putInt("page", page);
		bundle.putString("userid", mUid);
		final MagazineListHandler handler = new MagazineListHandler();
		handler.requestMagazines(this, bundle,new IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_MAGAZINE_DATA, handler));
			}
		},status);
	}
	
	private void doHandlerRequest(MagazineListHandler handler) {
		List<CollectItem> list = handler.getMagazines();
		if (list != null && list.size() > 0) {
			page++ ;
			switch (handler.getType()) {
				case INIT:
					initProgress(list);
					break ;
				case MORE:
					moreProgress(list);
					break ;
			}
		} else if (handler.getType() == MORE) {
			getHandler().sendEmptyMessage(NOMORE_DATA);
		}
	}
	
	private void addMagezineData(String mids) {
		// This progress dialog is closed by handlerMessage when the REQUEST_ADD_MAGAZINE reply
		// arrives.
		showProgress();
		Bundle bundle = new Bundle();
		bundle.putString("albumid", m_albumId);
		bundle.putString("mids", mids);
		final AddMagazineHandler handler = new AddMagazineHandler();
		handler.request(this, bundle, new IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ADD_MAGAZINE, handler));
			}
		});
	}
	
	private class GetDataTask extends AsyncTask<MagazineListHandler, Void, MagazineListHandler> {
		@Override
		protected MagazineListHandler doInBackground(MagazineListHandler... param) {
			// No background work happens here; the reply is only forwarded to onPostExecute on the
			// main thread.
			return param[0];
		}

		@Override
		protected void onPostExecute(MagazineListHandler handler) {
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();
			mRefreshGridView.onRefreshComplete();
		}
	}
}

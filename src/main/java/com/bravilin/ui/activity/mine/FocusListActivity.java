/*
 * Shows a paged list of users, either the ones a given user follows or that user's fans, as chosen
 * by the "type" extra. onResume fetches page 1 with status INIT while the list is empty, and
 * pulling up at the list end fetches the next page with status MORE. Each FocusHandler reports
 * back through the activity handler as REQUEST_GET_DATA. handlerMessage then either shows the
 * error or runs GetDataTask, whose onPostExecute merges the page into focusList, advances page and
 * refreshes the adapter. An empty page posts NOMORE_DATA instead, which shows a toast.
 */
package com.bravilin.ui.activity.mine;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.lz.R;
import com.lz.social.model.FocusUser;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.mycenter.FocusListAdapter;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.FocusHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class FocusListActivity extends BaseActivity {
	/**
	 * REQUEST_GET_DATA and REQUEST_FOCUS are msg.what values matched in handlerMessage, while INIT
	 * and MORE are request statuses passed to FocusHandler and read back with handler.getStatus().
	 */
	private final static int REQUEST_GET_DATA = 101;
	private final static int REQUEST_FOCUS = 102;
	private static final int INIT = 103;
	private final static int MORE = 104;
	/**
	 * Posted as msg.what when a page comes back null or empty.
	 */
	private final static int NOMORE_DATA = -1;

	/**
	 * Next page to request; it starts at 1 and rises only after a non-empty page, so a failed or
	 * empty fetch asks for the same page on the next pull.
	 */
	private int page = 1;
	private PullToRefreshListView mPullRefreshListView;
	private FocusListAdapter mAdapter;

	/**
	 * Shared with the adapter: an INIT result replaces this reference and passes it to
	 * setDataChanged, while a MORE result appends to it in place.
	 */
	private List<FocusUser> focusList = new ArrayList<FocusUser>();
	
	private boolean isfromcenter;   //是否从个人中心进入

	public final static int TYPE_FOCUS=0;
	//粉丝列表
	public final static int TYPE_FANS=1;

	String uid = "";
	private int type = TYPE_FOCUS;
	
	GobackView pic_back;
	TextView title;
	
	private void initView(){
		pic_back = (GobackView) findViewById(R.id.pic_back);
		title = (TextView) findViewById(R.id.title);
		mPullRefreshListView=(PullToRefreshListView)findViewById(R.id.recommendfriends_list);
		pic_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any other type value leaves the title as set in the layout.
		if (type == TYPE_FOCUS) {
			title.setText("全部关注");
		} else if (type == TYPE_FANS) {
			title.setText("粉丝");
		}
		initPullRefreshListView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bravilin_focus_view);
		
		if(getIntent()!=null)
    	{
    		uid = getIntent().getExtras().getString("userid");
    		isfromcenter = getIntent().getExtras().getBoolean("isfromcenter");
    		// type falls back to TYPE_FOCUS when the extra is absent.
    		type = getIntent().getExtras().getInt("type",TYPE_FOCUS);
    	}
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a resume with no rows loads, so coming back from another screen with rows shown
		// does not refetch.
		if(focusList.size()<=0){
			getData(INIT);
		}
	}

	private void getData(int status){
		// The progress dialog is shown only for the first load; paged loads rely on the pull
		// indicator, and handlerMessage dismisses the dialog for every message.
		if(status==INIT){
			showProgress();
		}
		Bundle bundle=new Bundle();
		bundle.putInt("page", page);
		//非当前登录用户时才传userid
		if(!HttpUtil.getInstance().isUserLoginId(uid)){  
			bundle.putString("userid", uid);
		}
		final FocusHandler handler=new FocusHandler();
		// The callback posts the handler itself as msg.obj, so its result is read on the main
		// thread in handlerMessage; status and type go along with the request, and later code
		// switches on handler.getStatus().
		handler.request(this,bundle,new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_GET_DATA, handler));
			}
		},status, type);
	}


	/**
	 * The list is merged, then the adapter is notified and the refresh indicator stopped, all in
	 * onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<FocusHandler, Void, FocusHandler> {
		@Override
		protected FocusHandler doInBackground(FocusHandler... params) {
			// No work runs in the background: the handler already holds the result, so this only
			// hands it to onPostExecute on the main thread.
			return params[0];
		}

		@Override
		protected void onPostExecute(FocusHandler handler) {
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();//后台数据修改后更新UI ,
			mPullRefreshListView.onRefreshComplete();//停止下拉刷新控件工作状态
		}
	}

	private void doHandlerRequest(FocusHandler handler) {
		List<FocusUser> list=handler.getFocusListList();
		// A null or empty page counts as the end of the data: page is not advanced and NOMORE_DATA
		// is posted.
		if(list!=null&&list.size()>0){
			page++;
			switch (handler.getStatus()) {
			case INIT:
				// INIT replaces the list; for example, a first page of 20 rows sets page to 2 and
				// shows those 20.
				focusList=list;
				mAdapter.setDataChanged(focusList);
				break;
			case MORE:
				// MORE appends; after a second page of 20 rows, page is 3 and the list holds 40.
				focusList.addAll(list);
				mAdapter.setDataChanged(focusList);
			default:
				break;
			}
		}else{
			getHandler().sendEmptyMessage(NOMORE_DATA);
		}
	}

	private void initPullRefreshListView(){
		//设置监听。刷新动作要执行的代码 
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		initIndicator();//设置下拉，上拉刷新的状态
		mAdapter = new FocusListAdapter(this, mPullRefreshListView.getRefreshableView(),focusList);

		mPullRefreshListView.setAdapter(mAdapter);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData(MORE);
			}
		});
	}

	private void initIndicator(){
		// The arguments (false, true) pick only the end (footer) loading layout, which matches
		// PULL_FROM_END.
		ILoadingLayout proxy=mPullRefreshListView.getLoadingLayoutProxy(false, true);
		proxy.setPullLabel("上拉刷新...");
		proxy.setRefreshingLabel("加载更多中...");
		proxy.setReleaseLabel("松开刷新...");
	}

	@Override
	protected void handlerMessage(Message msg) {
		dismissDialog();
		switch (msg.what) {
		case NOMORE_DATA:
			DialogUtils.showLongToast(FocusListActivity.this, "没有更多数据了!");
			break;
		case REQUEST_GET_DATA:
			FocusHandler handler=(FocusHandler) msg.obj;
			// An empty error message means success.
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				setErrorBackground(mPullRefreshListView, false);
				new GetDataTask().execute(handler);
			}else{
				// The error background is set only for a failed first load, so a failed MORE keeps
				// the rows already shown; onRefreshComplete is called here because GetDataTask
				// does not run on this path.
				if(handler.getStatus()==INIT){
					setErrorBackground(mPullRefreshListView, true);
				}
				DialogUtils.showLongToast(FocusListActivity.this, handler.getErrorMsg());
				mPullRefreshListView.onRefreshComplete();
			}
			break;
		case REQUEST_FOCUS:
			AddFocusHandler focusHandler=(AddFocusHandler) msg.obj;
			if(StringUtils.isEmpty(focusHandler.getErrorMsg())){
				// On success, MainActivity's handler receives SET_TO_TAB before this screen
				// closes.
				MainActivity.instance.getHandler().sendEmptyMessage(MainActivity.SET_TO_TAB);
				finish();
			}else{
				DialogUtils.showLongToast(FocusListActivity.this, focusHandler.getErrorMsg());
			}
			break;
		default:
			break;
		}
	}
}

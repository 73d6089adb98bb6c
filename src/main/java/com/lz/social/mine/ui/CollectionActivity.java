/*
 * Loads a paged list of CollectItem entries from FavoriteListHandler into a pull-to-refresh list.
 * onCreate requests the first page as type 2. The reply comes back as a message with what 1, and
 * handlerMessage acts on the request type: 2 fills the list and attaches the adapter and pull
 * listeners, 3 (pull-down) replaces the items and 4 (pull-up) appends them. The items list is
 * shared with MagazineListAdapter, so changes reach the screen once the adapter is notified. The
 * static refreshHandler lets other code start a pull-down style reload.
 */
package com.lz.social.mine.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.mine.adapter.MagazineListAdapter;
import com.lz.social.mine.handler.FavoriteListHandler;
import com.bravilin.BaseActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity {
	private long requestTime;
	private MagazineListAdapter adapter;
	private PullToRefreshListView listView;
	private List<CollectItem> items = new ArrayList<CollectItem>();
	private int pageNumber=1;
	private boolean fromCenter=false;
	/**
	 * A new handler is assigned on each onCreate. Any message sent to it reloads page 1 as type 3,
	 * whatever the message holds.
	 */
	public static CollectionHandler refreshHandler;
	private void readIntent(){
		if(getIntent()!=null){ 
			fromCenter=getIntent().getExtras().getBoolean("isfromcenter");
		}
	}
	private void requestList(final int type){
		requestTime=System.currentTimeMillis();
		Bundle params=new Bundle();
		// Type 3 always asks for page 1, while types 2 and 4 ask for the current pageNumber.
		params.putInt("page", type==3?1:pageNumber);
		final FavoriteListHandler request=new FavoriteListHandler();
		request.requestFavorites(getApplicationContext(), params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(1, request));				
			}
		},type);
	}
	private void showItems(List<CollectItem> list){
		items.clear(); 
		items.addAll(list); 
		setupRefresh();
	}
	private void initListView(){
		listView=(PullToRefreshListView)this.findViewById(R.id.hot_pull_refresh_list);
		adapter=new MagazineListAdapter(this, items, 2);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
	}
	private void refreshItems(List<CollectItem> list){
		items.clear(); 
		items.addAll(list); 
		new LoadTask().execute(); 
	}
	/**
	 * The adapter and pull listeners are attached only here, which is reached from the first load
	 * (type 2) whether or not it returned items. Refreshes and appends only notify the adapter.
	 */
	private void setupRefresh(){
		setupLabels();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				requestList(3);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {  
				requestList(4);
			}
		});		
	}
	private void appendItems(List<CollectItem> list){
		items.addAll(list); 
		new LoadTask().execute(); 
	} 
	/**
	 * Only onPostExecute does work: on the UI thread it notifies the adapter, calls clearButtons
	 * on it and ends the refresh indicator.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.notifyDataSetChanged(); 
			adapter.clearButtons();
			listView.onRefreshComplete();

		}

	} 
	private void setupLabels(){ 
		com.handmark.pulltorefresh.library.ILoadingLayout proxy = listView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel("下拉刷新...");
		proxy.setRefreshingLabel("正在刷新...");
		proxy.setReleaseLabel("松开刷新...");
		com.handmark.pulltorefresh.library.ILoadingLayout proxy2 = listView.getLoadingLayoutProxy(false, true);
		proxy2.setPullLabel("上拉刷新...");
		proxy2.setRefreshingLabel("加载更多中...");
		proxy2.setReleaseLabel("松开刷新..."); 
	}
	@Override
	public void handlerMessage(Message msg) {
		switch(msg.what){
		case 1:
			FavoriteListHandler handler=(FavoriteListHandler)msg.obj;
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				List<CollectItem> list=handler.getFavorites();
				// Paging advances only on a non-empty list. For example, the first load gets page
				// 1 and leaves pageNumber at 2, a pull-up requests page 2 and leaves 3, and a
				// pull-down requests page 1, resets to 1 and leaves 2.
				if(list!=null&&list.size()>0){
					if(handler.getType()==3) pageNumber=1;
					pageNumber++;
					switch(handler.getType()){
					case 2:
						showItems(list);
						break;
					case 3:
						refreshItems(list);
						break;
					case 4:
						appendItems(list);
						break;
					}
				}else{
					// An empty result leaves the items and pageNumber untouched. On the first load
					// the listeners are still attached, so the user can pull to retry.
					if(handler.getType()==2){
						setupRefresh();
					}
					listView.onRefreshComplete();
				}
			}else{ 
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				listView.onRefreshComplete();
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_hot_view);
		refreshHandler=new CollectionHandler();
		readIntent();
		initListView();
		requestList(2);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, key events go to the parent instead of being
		// handled here.
		if(this.getParent() != null){ 
			return this.getParent().onKeyDown(keyCode, event); 
		} 
		return super.onKeyDown(keyCode, event);
	}
	@SuppressLint("HandlerLeak") 
	public class CollectionHandler extends Handler{ 
		@Override
		public void handleMessage(Message msg){
			requestList(3); 
		}
	}
	
	
}

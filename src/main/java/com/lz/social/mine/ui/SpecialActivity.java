/*
 * Shows a paged pull-to-refresh grid of AlbumInfo entries for the user id from the "userid" extra.
 * onCreate requests the current page as type 2. AlbumListHandler replies through a message with
 * what 1, and handlerMessage fills (type 2), replaces (type 3) or appends (type 4) the items list
 * shared with SpecialAlbumAdapter. requestPage always sends pageNumber, so every type 3 path first
 * resets it to 1. The static handler lets other code reload the first page, either for the current
 * user or for one passed in the message.
 */
package com.lz.social.mine.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.R;
import com.lz.social.model.AlbumInfo;
import com.lz.social.mine.adapter.SpecialAlbumAdapter;
import com.lz.social.mine.handler.AlbumListHandler;
import com.bravilin.BaseActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecialActivity extends BaseActivity {
	private long requestTime;
	private SpecialAlbumAdapter adapter;
	private PullToRefreshGridView gridView;
	private List<AlbumInfo> items = new ArrayList<AlbumInfo>();
	private int pageNumber=1;
	private boolean fromCenter=false;
	private String userId;
	/**
	 * It is reassigned on each onCreate. SpecialHandler casts msg.obj to String, so a message must
	 * carry a String or null.
	 */
	public static SpecialHandler handler;
	private void readIntent(){
		if(getIntent()!=null){
			userId=getIntent().getExtras().getString("userid");
			fromCenter=getIntent().getExtras().getBoolean("isfromcenter");
		}
	}
	private void requestPage(final int type,String user){
		requestTime=System.currentTimeMillis();
		Bundle params=new Bundle();
		// The page always comes from pageNumber; each reload path sets it to 1 before calling.
		params.putInt("page", pageNumber);
		params.putString("userid", user);
		final AlbumListHandler request=new AlbumListHandler();
		request.requestAlbums(getApplicationContext(), params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(1, request));
			}
		},type);
	}
	private void showItems(List<AlbumInfo> list){
		items.clear(); 
		items.addAll(list); 
		setupRefresh();
	}
	private void initGridView(){
		gridView=(PullToRefreshGridView)this.findViewById(R.id.special_list);
		// 3 inside the user's own centre and 5 otherwise, as AlbumsFragment makes it.
		adapter=new SpecialAlbumAdapter(this, items, userId, fromCenter ? 3 : 5);
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
	}
	private void refreshItems(List<AlbumInfo> list){
		items.clear(); 
		items.addAll(list); 
		new NotifyTask().execute();
	}
	private void setupRefresh(){
		setupLabels();
		// The adapter and pull listeners are attached only through showItems, that is, on a
		// successful first load.
		gridView.setAdapter(adapter);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				pageNumber=1;
				requestPage(3,userId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {  
				requestPage(4,userId);
			}
		});		
	}
	private void appendItems(List<AlbumInfo> list){
		items.addAll(list); 
		new NotifyTask().execute();
	} 
	/**
	 * Only onPostExecute does work: on the UI thread it notifies the adapter and ends the refresh
	 * indicator.
	 */
	private class NotifyTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.notifyDataSetChanged(); 
			gridView.onRefreshComplete();

		}

	} 
	private void setupLabels(){ 
		com.handmark.pulltorefresh.library.ILoadingLayout proxy = gridView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel("下拉刷新...");
		proxy.setRefreshingLabel("正在刷新...");
		proxy.setReleaseLabel("松开刷新...");
		com.handmark.pulltorefresh.library.ILoadingLayout proxy2 = gridView.getLoadingLayoutProxy(false, true);
		proxy2.setPullLabel("上拉刷新...");
		proxy2.setRefreshingLabel("加载更多中...");
		proxy2.setReleaseLabel("松开刷新..."); 
	}
	@SuppressLint("HandlerLeak") 
	public class SpecialHandler extends Handler{ 
		@Override
		public void handleMessage(Message msg){
			// A null obj falls back to the intent's user, so the reload stays on the current user.
			String user=(String)msg.obj;
			if(user==null){
				user=userId;
			}
			reloadForUser(user);
		}
	}
	public void reloadForUser(String user){
		pageNumber=1;
		requestPage(3,user); 
	}
	@Override
	public void handlerMessage(Message msg) {
		switch(msg.what){
		case 1:
			AlbumListHandler handler=(AlbumListHandler)msg.obj;
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				List<AlbumInfo> list=handler.getAlbums();
				// Any non-null list advances the paging. For example, the first load sends page 1
				// and leaves 2, a pull-up sends 2 and leaves 3, and a pull-down resets to 1, sends
				// 1 and leaves 2.
				if(list!=null){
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
					// A null list leaves the items and paging as they were and only ends the
					// refresh indicator.
					gridView.onRefreshComplete();
				}
			}else{ 
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				gridView.onRefreshComplete();
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_view);
		handler=new SpecialHandler();
		readIntent();
		initGridView();
		requestPage(2,userId);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(this.getParent() != null){ 
			return this.getParent().onKeyDown(keyCode, event); 
		} 
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The grid is redrawn from the current items each time the activity resumes; the null
		// check skips this until initGridView has set the adapter.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	} 
	
}

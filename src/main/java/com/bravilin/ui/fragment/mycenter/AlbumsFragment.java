/*
 * Shows a user's albums in a pull-to-refresh grid and loads them page by page. getData sends a
 * request through AlbumListHandler, and its callback posts a REQUEST_DATA message. handlerMessage
 * checks that message for an error and otherwise hands the handler to GetDataTask, whose
 * onPostExecute merges the albums into mineUserVmookAlbumList through doHandlerRequest and
 * refreshes the adapter. The page counter is shared by the initial, pull-down and pull-up loads.
 * When built with a CenterFragment, the fragment also registers with MainActivity for activity
 * results and touch events, so a single tap can clear the adapter's delete selection; when built
 * with a uid it does neither.
 */
package com.bravilin.ui.fragment.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.R;
import com.lz.social.model.AlbumInfo;
import com.lz.social.mine.adapter.SpecialAlbumAdapter;
import com.lz.social.mine.handler.AlbumListHandler;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends BaseFragment implements GestureDetector.OnGestureListener{
	public static final int REQUEST_CODE_ALBUM_DIALOG = 33;
	/**
	 * Result code checked in onActivityResult; it shares the value 1 with REQUEST_DATA, but one is
	 * compared against result codes and the other against message codes.
	 */
	public static final int RESULT_ALBUM_UPDATE = 1;
	private static final int REQUEST_DATA = 1;
	private static final int REFRESH_VIEW=2;
	/**
	 * INIT, REFRESH and MORE are load modes passed to the handler request and matched again in
	 * doHandlerRequest through getType().
	 */
	private static final int INIT = 3;
	private static final int REFRESH=4;
	private static final int MORE=5;
	/**
	 * Message code posted when a MORE load comes back empty.
	 */
	private static final int NOMORE_DATA=-1;
	/**
	 * Holds the most recent fragment made by either getInstance.
	 */
	private static AlbumsFragment instance;
	private PullToRefreshGridView mPullRefreshGridView;
	private SpecialAlbumAdapter mAdapter;
	private List<AlbumInfo>	mineUserVmookAlbumList=new ArrayList<AlbumInfo>();
	private String uid;
	/**
	 * Next page to request; it starts at 1, is raised in doHandlerRequest and is reset to 1 by a
	 * pull-down.
	 */
	private int page=1;
	private Activity mActivity;
	private CenterFragment cFragment;
	private View	mView;
	private MainActivity.MyOntouchListener listener;
	private	GestureDetector	gestureDetector;
	
	/**
	 * Key under which this fragment registers with MainActivity for activity results; onDestroy
	 * unregisters the same key.
	 */
	public static final int TAG = 5;
	
	/**
	 * doInBackground does no work and returns the handler unchanged, so the task serves to run
	 * onPostExecute, which applies the result on the main thread.
	 */
	private class GetDataTask extends AsyncTask<AlbumListHandler, Void, AlbumListHandler> {

		@Override
		protected AlbumListHandler doInBackground(AlbumListHandler... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(AlbumListHandler handler) {
			// The list is updated first so notifyDataSetChanged redraws the new data;
			// onRefreshComplete then stops the pull animation, even when no albums arrived.
			doHandlerRequest(handler);
			mAdapter.notifyDataSetChanged();
			mAdapter.exitEditMode();
			mPullRefreshGridView.onRefreshComplete();
		}
	}

	/**
	 * Builds the fragment for use inside CenterFragment; uid stays null, so getData sends no
	 * userid.
	 */
	public static AlbumsFragment getInstance(CenterFragment mFragment){
		instance=new AlbumsFragment();
		instance.cFragment=mFragment;
		return instance;
	}
	
	/**
	 * Builds the fragment for a given user; cFragment stays null, so no result or touch
	 * registration takes place.
	 */
	public static AlbumsFragment getInstance(String uid){
		
		instance = new AlbumsFragment();
		instance.uid = uid ;
		
		return instance ;
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
		
		// Only the CenterFragment-hosted fragment receives results through MainActivity, and the
		// cast requires the host to be a MainActivity.
		if(cFragment != null ){
			((MainActivity)mActivity).registerFragmentResult(TAG, this) ;
		}
	}
	
	/**
	 * Runs in GetDataTask.onPostExecute. page advances only when a non-empty list arrives, so
	 * an empty load asks for the same page again. Example: INIT fetches page 1 and leaves page at
	 * 2, a pull-up fetches 2 and leaves 3, and a pull-down resets to 1 and then leaves 2.
	 */
	private void doHandlerRequest(AlbumListHandler handler){

		List<AlbumInfo> albumList = handler.getAlbums() ;
		if(albumList != null && albumList.size()>0){
			page++ ;
			switch (handler.getType()) {
			case INIT:
				initProgress(albumList) ;
				break;
			case REFRESH:
				refreshProgress(albumList);
				break;
			case MORE:
				moreProgress(albumList) ;
				break ;
			default:
				break;
			}
		}else{
			// An empty INIT or REFRESH leaves the grid unchanged without a message; only MORE
			// tells the user there is nothing further.
			if(handler.getType() == MORE){
				getHandler().sendEmptyMessage(NOMORE_DATA) ;
			}
		}
	}
	
	private void initProgress(List<AlbumInfo> mList){
		// The handler's list itself is kept, not a copy, so a later MORE appends into this same
		// list.
		mineUserVmookAlbumList = mList ;
		mAdapter.setAlbums(mineUserVmookAlbumList);
	}
	
	private void moreProgress(List<AlbumInfo> mList){
		mineUserVmookAlbumList.addAll(mList) ;
		mAdapter.setAlbums(mineUserVmookAlbumList);
	}
	
	private void refreshProgress(List<AlbumInfo> mList){
		mineUserVmookAlbumList = mList ;
		mAdapter.setAlbums(mineUserVmookAlbumList);
	}
	
	private void initIndicator(){
		// The first proxy covers the pull-down header and the second the pull-up footer; each gets
		// its pull, refreshing and release labels.
		ILoadingLayout refreshabel=mPullRefreshGridView.getLoadingLayoutProxy(true, false);
		refreshabel.setPullLabel("下拉刷新...");
		refreshabel.setRefreshingLabel("正在刷新...");
		refreshabel.setReleaseLabel("松开刷新...");
		ILoadingLayout refreshMoreabel = mPullRefreshGridView.getLoadingLayoutProxy(false, true);
		refreshMoreabel.setPullLabel("上拉刷新...");
		refreshMoreabel.setRefreshingLabel("加载更多中...");
		refreshMoreabel.setReleaseLabel("松开刷新...");
	}
	
	private void initPullRefreshListView(){
		initIndicator();
		
		// fromkey is 5 for the uid fragment and 3 under CenterFragment; it is only forwarded to
		// the adapter.
		int fromkey = 5;
		if(cFragment != null)
			fromkey = 3 ;
		
		mAdapter = new SpecialAlbumAdapter(mActivity, mineUserVmookAlbumList,uid , fromkey);
		mPullRefreshGridView.setAdapter(mAdapter);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reset before getData so the refresh asks for page 1; doHandlerRequest then moves
				// it to 2 if albums arrive.
				page=1;
				getData(REFRESH,uid);
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getData(MORE,uid);
			}
		});
	}
	
	private void getData(int mode,String uid){
		// Only the first load shows a progress dialog; handlerMessage dismisses it on any message.
		if(mode==INIT)
			showProgress(mActivity);
		Bundle params=new Bundle();
		params.putInt("page", page);
		
		// userid is sent only for someone other than the logged-in user; with a null uid or the
		// user's own id, the request goes out without it.
		if(uid != null){
			
			if(!HttpUtil.getInstance().isUserLoginId(uid)){
				
				params.putString("userid", uid);
			}
		}
		
		final AlbumListHandler handler=new AlbumListHandler();
		handler.requestAlbums(mActivity, params, new BaseHandler.IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				// Posting the handler as a message moves the result onto this fragment's handler,
				// where handlerMessage picks it up.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		},mode);
	}
	
	@Override
	public void handlerMessage(Message msg) {
		dismissDialog();
		switch (msg.what){
		case REQUEST_DATA:
			AlbumListHandler handler=(AlbumListHandler) msg.obj;
			// An empty error message means success. Otherwise a toast shows the error and the pull
			// animation is stopped here, because GetDataTask will not run.
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				new GetDataTask().execute(handler);
			}else{
				DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
				mPullRefreshGridView.onRefreshComplete();
			}
			break;
		case REFRESH_VIEW:
			// Rebinds the list after changeAlbumTitle has edited an item in place.
			mAdapter.setAlbums(mineUserVmookAlbumList);
			mAdapter.notifyDataSetChanged();
			break;
		case NOMORE_DATA:
			DialogUtils.showLongToast(mActivity, "没有更多数据了!");
			break ;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreations, but the adapter, the listeners and an
		// INIT load are set up again each time.
		if(mView == null){
			mView = inflater.inflate(R.layout.special_view, null);
		}
		
		mPullRefreshGridView=(PullToRefreshGridView) mView.findViewById(R.id.special_list);
		
		/**
		 * 设置列表的滚动监听
		 */
		mPullRefreshGridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(),true,true));
		initPullRefreshListView();
		// Loading starts only after the grid and adapter exist, so GetDataTask has an adapter to
		// update.
		getData(INIT,uid);
		
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Gesture handling exists only under CenterFragment; otherwise listener stays null, which
		// onResume and onPause check.
		if(cFragment != null){
			gestureDetector = new GestureDetector(mActivity, this) ;
			listener = new MainActivity.MyOntouchListener() {
				
				@Override
				public void onTouchEvent(MotionEvent event) {
					// Touch events that MainActivity forwards feed the detector, which calls back
					// onSingleTapUp below.
					gestureDetector.onTouchEvent(event) ;
				}
			};
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts from resume to pause, so touches reach the detector only while the
		// fragment is resumed.
		if(getActivity() != null && listener != null &&cFragment != null){
			((MainActivity)mActivity).registerListener(listener) ;
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(listener != null && cFragment != null && getActivity() != null)
			((MainActivity)mActivity).unRegisterListener(listener) ;
	}
	
	@Override
	public void onDestroy() {
		if(cFragment != null && getActivity() != null)
			((MainActivity)mActivity).unregisterFragmentResult(TAG) ;
		// A later getInstance may have replaced instance, so it is cleared only if it still refers
		// to this fragment.
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
	
	/**
	 * Renames the first album with a matching id and stops. No match changes nothing. Uses id and
	 * name, the fields SpecialAlbumAdapter sets for a new album and shows.
	 */
	private void changeAlbumTitle(String albumid,String title){
		
		for (AlbumInfo albumInfo : mineUserVmookAlbumList) {
			
			if(albumid.equals(albumInfo.id)){
				
				albumInfo.name = title ;
				break ;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switches on resultCode, not requestCode, so any result carrying RESULT_ALBUM_UPDATE
		// triggers the rename.
		switch (resultCode) {
		
		case RESULT_ALBUM_UPDATE:
			
			changeAlbumTitle(data.getExtras().getString("albumid"), data.getExtras().getString("name")) ;
			// The redraw goes through REFRESH_VIEW in handlerMessage.
			getHandler().sendEmptyMessage(REFRESH_VIEW) ;
			break ;
		default:
			break;
			
		}
	}

	/**
	 * This and the other gesture callbacks except onSingleTapUp ignore the event and return false.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	/**
	 * A tap while the adapter is in edit mode with items selected for deletion clears the
	 * selection and redraws; returning false leaves the tap unconsumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		if(mAdapter != null) {
			if (!mAdapter.isDeleteSelectionEmpty() && mAdapter.editMode) {
				mAdapter.resetDeleteState();
				mAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}
}

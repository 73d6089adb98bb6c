/*
 * Shows a pull-to-refresh list of magazine items for one user, either the signed-in user's own
 * centre page (built with a CenterFragment) or another user's page (built with a user id and
 * source code). Attaching starts a first-page request; pull-down reloads page one and pull-up asks
 * for the next page. Each request goes through a MagazineListHandler whose callback posts it to
 * this fragment's message handler, and then a GetDataTask applies the result to the shared item
 * list and adapter. On the own-centre page the last first-page JSON is cached in SharedPreferences
 * and shown at start-up, and vertical swipes are forwarded to the CenterFragment to collapse or
 * expand its header.
 */
package com.bravilin.ui.fragment.mycenter;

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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.mine.adapter.MagazineListAdapter;
import com.lz.social.mine.handler.MagazineListHandler;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagazineFragment extends BaseFragment implements GestureDetector.OnGestureListener {
  private Activity mActivity;
  /**
   * Each getInstance call builds a new fragment and overwrites this static reference with it.
   */
  private static MagazineFragment instance;
  private View mView;
  private PullToRefreshListView mPullRefreshListView;
  private MagazineListAdapter mAdapter;

  private List<CollectItem> mVmookList = new ArrayList<CollectItem>();

  private static final int REQUEST_DATA = 1;
  private static final int INIT = 2;
  private static final int REFRESH = 3;
  private static final int MORE = 4;
  private static final int NOMORE_DATA = -1;
  /**
   * Next page to request; it starts at 1 and is advanced only after a response with a non-null
   * list.
   */
  private int page = 1;
  /**
   * Set from outside; onResume on the own-centre page consumes it by clearing it and starting a
   * REFRESH, and onAttach resets it.
   */
  public static boolean refreshData = false;
  private GestureDetector gestureDetector;
  private MainActivity.MyOntouchListener listener;
  /**
   * Passed to the adapter; the onResume refresh also requires it to equal 1.
   */
  private int fromWhere = 1;
  /**
   * Non-null only when built through getInstance(CenterFragment), and this is what turns on the
   * cache, the gesture forwarding and the onResume refresh.
   */
  private CenterFragment cFragment;
  /**
   * Key for both the request and the cache entry; on the own-centre page it is replaced in
   * onAttach by the uid in the signed-in user info.
   */
  private String uid;

  public static MagazineFragment getInstance(CenterFragment cFragment) {
    instance = new MagazineFragment();
    instance.cFragment = cFragment;
    return instance;
  }

  public static MagazineFragment getInstance(String userId, int fromWhere) {
    instance = new MagazineFragment();
    instance.uid = userId;
    instance.fromWhere = fromWhere;
    return instance;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The detector and listener exist only for the own-centre page, so onResume and onPause skip
    // registration on other pages.
    if (cFragment != null) {
      gestureDetector = new GestureDetector(mActivity, this);
      listener = new MainActivity.MyOntouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
          gestureDetector.onTouchEvent(event);
        }

      };
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
    refreshData = false;

    if (cFragment != null && HttpUtil.getInstance().USERINFO != null) {
      uid = (String) HttpUtil.getInstance().USERINFO.get("uid");
    }
    // The first request starts at attach time, before onCreateView has built the list view.
    getData(INIT);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated view is kept and reused when the view is recreated, but the list is looked up
    // and set up again each time.
    if (mView == null) {
      mView = inflater.inflate(R.layout.layout_hot_view, null);
    }
    mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.hot_pull_refresh_list);
    // Pauses image loading while the list scrolls or flings.
    mPullRefreshListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), true, true));

    initPullRefreshListView();

    return mView;
  }

  private void initPullRefreshListView() {
    initIndicator();
    mAdapter = new MagazineListAdapter(mActivity, mVmookList, fromWhere);
    mPullRefreshListView.setAdapter(mAdapter);

    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The last-updated label is stamped when the pull begins, not when the data arrives.
        String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        getData(REFRESH);
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        getData(MORE);
      }
    });
  }

  private void initIndicator() {
    ILoadingLayout proxy = mPullRefreshListView.getLoadingLayoutProxy(true, false);
    proxy.setPullLabel("下拉刷新...");// 刚下拉时。显示的提示
    proxy.setRefreshingLabel("正在刷新...");// 刷新时
    proxy.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

    proxy = mPullRefreshListView.getLoadingLayoutProxy(false, true);
    proxy.setPullLabel("上拉刷新...");// 刚上拉时。显示的提示
    proxy.setRefreshingLabel("加载更多中...");// 刷新时
    proxy.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
  }

  /**
   * Sends one page request tagged with mode, and the handler carries that tag back so
   * doHandlerRequest can choose how to merge the result; only INIT shows a progress dialog and
   * cached items.
   */
  private void getData(int mode) {
    if (mode == INIT) {
      showProgress(mActivity);
      if (cFragment != null) {
        showCache();
      }
    }

    Bundle bundle = new Bundle();
    // REFRESH always asks for page 1, and INIT and MORE use the stored counter; after INIT
    // succeeds page is 2, so the first pull-up requests page 2.
    bundle.putInt("page", mode == REFRESH ? 1 : page);
    bundle.putString("userid", uid);

    final MagazineListHandler handler = new MagazineListHandler();
    handler.requestMagazines(mActivity, bundle, new BaseHandler.IRequestCallBack() {
      @Override
      public void doingCallBack() {
        // The network callback does not touch views itself; it posts the finished handler as a
        // REQUEST_DATA message to this fragment's handler.
        getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
      }
    }, mode);
  }

  /**
   * Fills the list from the cached first-page JSON while the network request is still in flight.
   */
  private void showCache() {
    // Any failure while reading or parsing the cache is caught and ignored, so the screen just
    // waits for the network result.
    try {
      SharedPreferences preferences = mActivity.getSharedPreferences("cachedata", Context.MODE_PRIVATE);
      if (preferences != null) {
        String rawJson = preferences.getString("cachedata_magazine_" + uid, null);
        // Entries of 100 characters or fewer after trimming are ignored, matching the rule used
        // when the cache is written.
        if (rawJson != null && rawJson.trim().length() > 100) {
          List<CollectItem> list = new ArrayList<CollectItem>();
          JSONObject jsonObject = new JSONObject(rawJson);
          JSONArray jsonArray = jsonObject.getJSONArray("list");
          if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
              list.add(new CollectItem().parse(jsonArray.getJSONObject(i)));
            }
          }
          if (list.size() > 0) {
            initProgress(list);
          }
        }
      }
    } catch (Throwable t) {
    }
  }

  @Override
  public void handlerMessage(Message msg) {
    // Whatever the message, the progress dialog is closed first.
    dismissDialog();

    switch (msg.what) {
    case REQUEST_DATA:
      MagazineListHandler handler = (MagazineListHandler) msg.obj;
      // An empty error message counts as success; on failure the error is shown and the pull
      // indicator is stopped so the list does not stay in the refreshing state.
      if (StringUtils.isEmpty(handler.getErrorMsg())) {
        new GetDataTask().execute(handler);
      } else {
        DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
        mPullRefreshListView.onRefreshComplete();
      }
      break;
    case NOMORE_DATA:
      DialogUtils.showLongToast(mActivity, "没有更多数据了!");
      break;
    }
  }

  /**
   * Replaces the list field with the given list instead of copying it, so later MORE pages are
   * appended to that same object.
   */
  private void initProgress(List<CollectItem> mVmookList) {
    this.mVmookList = mVmookList;
    mAdapter.setItems(this.mVmookList);
  }

  /**
   * Appends to whatever list is current, which may be the cache list or a previous response list.
   */
  private void moreProgress(List<CollectItem> mVmookList) {
    this.mVmookList.addAll(mVmookList);
    mAdapter.setItems(this.mVmookList);
  }

  private void refreshProgress(List<CollectItem> mVmookList) {
    this.mVmookList = mVmookList;
    mAdapter.setItems(this.mVmookList);
  }

  /**
   * doInBackground only returns the handler unchanged, so the work that matters is onPostExecute,
   * which applies the result and stops the pull indicator on the UI thread.
   */
  private class GetDataTask extends AsyncTask<MagazineListHandler, Void, MagazineListHandler> {
    @Override
    protected MagazineListHandler doInBackground(MagazineListHandler... handlers) {
      return handlers[0];
    }

    @Override
    protected void onPostExecute(MagazineListHandler handler) {
      doHandlerRequest(handler);
      mAdapter.notifyDataSetChanged();
      mAdapter.clearButtons();
      mPullRefreshListView.onRefreshComplete();
    }

  }

  /**
   * Merges one response according to its mode. A null list means no data: for MORE this raises
   * NOMORE_DATA, and for INIT or REFRESH it leaves the screen as it is.
   */
  private void doHandlerRequest(MagazineListHandler handler) {
    List<CollectItem> list = handler.getMagazines();
    if (list != null) {
      if (handler.getType() == REFRESH) {
        page = 1;
      }
      // REFRESH resets the counter to 1 before this increment, so after any successful refresh
      // page is 2; a MORE with page 3 moves it to 4, even when the returned list is empty.
      page++;
      switch (handler.getType()) {
      case INIT:
        String rawJson = handler.getRawJson();
        if (rawJson != null && rawJson.trim().length() > 100) {
          SharedPreferences preferences = mActivity.getSharedPreferences("cachedata", Context.MODE_PRIVATE);
          if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // INIT and REFRESH both overwrite the per-user cache entry, but only the own-centre
            // page ever reads it back.
            editor.putString("cachedata_magazine_" + uid, rawJson);
            editor.commit();
          }
        }

        initProgress(list);
        break;
      case REFRESH:
        refreshProgress(list);
        rawJson = handler.getRawJson();
        if (rawJson != null && rawJson.trim().length() > 100) {
          SharedPreferences preferences = mActivity.getSharedPreferences("cachedata", Context.MODE_PRIVATE);
          if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("cachedata_magazine_" + uid, rawJson);
            editor.commit();
          }
        }
        break;
      case MORE:
        // An empty page appends nothing, and no NOMORE_DATA message is sent in that case.
        if (list.size() > 0) {
          moreProgress(list);
        }
        break;
      }
    } else {
      // Only a MORE request with a null list triggers the no-more-data toast.
      if (handler.getType() == MORE) {
        getHandler().sendEmptyMessage(NOMORE_DATA);
      }
    }
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    boolean result = true;
    // distanceY is positive when the finger moves up. Once the move passes 20 pixels, the header
    // collapses if it is not already up and the magazine tab is current. It expands on a downward
    // move only when the list cannot scroll further toward its top. isMoving is set to stop
    // repeated messages; this class never clears it.
    if (distanceY > 20 && !cFragment.isUP && !cFragment.isMoving && cFragment.tabIndex == CenterFragment.INDEX_MAGAZINE) {
      cFragment.isMoving = true;
      cFragment.getHandler().sendEmptyMessage(CenterFragment.SCROLL_TO_UP);
    } else if (distanceY < -20 && cFragment.isUP && !cFragment.isMoving && !mPullRefreshListView.getRefreshableView().canScrollVertically(-1)
        && cFragment.tabIndex == CenterFragment.INDEX_MAGAZINE) {
      cFragment.isMoving = true;
      cFragment.getHandler().sendEmptyMessage(CenterFragment.SCROLL_TO_DOWN);
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The touch listener is registered only while the fragment is resumed, and onPause removes it
    // again.
    if (getActivity() != null) {
      if (listener != null && cFragment != null) {
        ((MainActivity) mActivity).registerListener(listener);
      }
      // A pending refresh is run at most once, because the flag is cleared before the request
      // starts.
      if (refreshData && fromWhere == 1 && cFragment != null) {
        refreshData = false;
        getData(REFRESH);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (listener != null && cFragment != null && getActivity() != null) {
      ((MainActivity) mActivity).unRegisterListener(listener);
    }
  }
}

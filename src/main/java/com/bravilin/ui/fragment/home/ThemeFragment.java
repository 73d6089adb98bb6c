/*
 * Shows themes in a pull-to-refresh list, grouped by themeId, with a cached copy and an optional
 * native ad. getData requests a page through MagazineThemeHandler, and its callback posts
 * REQUEST_DATA. handlerMessage caches the raw data of non-MORE loads and schedules the ad fetch,
 * then GetDataTask applies the result on the UI thread through doHandlerRequest. The flat
 * mThemeSrcList is the source of truth: every change regroups all of it with progressDataList and
 * gives the groups to ThemeListAdapter. On INIT, showCache fills the list from SharedPreferences
 * before the network answer arrives, and the adapter's video follows onResume, onPause and
 * onHiddenChanged.
 */
package com.bravilin.ui.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hubcloud.adhubsdk.NativeAd;
import com.hubcloud.adhubsdk.NativeAdListener;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.ThemeItem;
import com.lz.social.square.handler.MagazineThemeHandler;
import com.lz.social.square.theme.ThemeListAdapter;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpDownload;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeFragment extends BaseFragment {

    /**
     * REQUEST_DATA, NOMORE_DATA and FETCH_AD are message codes. INIT, REFRESH and MORE are the
     * request status handed to MagazineThemeHandler.request and read back through getStatus.
     */
    private static final int REQUEST_DATA = 1;
    private static final int NOMORE_DATA = -1;
    private static final int INIT = 2;
    private static final int REFRESH = 3;
    private static final int MORE = 4;
    public static final int FETCH_AD = 5;

    private PullToRefreshListView mPullRefreshListView;

    private Activity mActivity;

    private View mView;
    private static ThemeFragment instance;
    private ThemeListAdapter mAdapter;
    private LinearLayout progress_bar;
    /**
     * Flat list of every loaded item; the grouped lists the adapter shows are always rebuilt from
     * it.
     */
    private List<ThemeItem> mThemeSrcList = new ArrayList<>();

    /**
     * The adapter is first built over this empty list; later groupings reach it through setThemes.
     */
    private ArrayList<ArrayList<ThemeItem>> mSquareThemeList = new ArrayList<>();

    /**
     * Page that the next INIT or MORE request asks for; REFRESH always asks for page 1.
     */
    private int page = 1;

    /**
     * Ad unit id read in initAdId; when it is blank, no ad is fetched.
     */
    String adv5_id;

    public ThemeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            // Inflated only once, so the progress bar is shown only on the first creation;
            // handlerMessage hides it on the first response.
            mView = inflater.inflate(R.layout.theme_view, container, false);

            progress_bar = (LinearLayout) mView.findViewById(R.id.progress_bar);
            progress_bar.setVisibility(View.VISIBLE);
        }
        mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_list);
        // Image loading is paused while the list scrolls or flings.
        mPullRefreshListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        initPullRefreshListView();
        // Read here, before any data arrives, so handlerMessage can decide whether to schedule the
        // ad.
        initAdId();
        return mView;
    }

    /**
     * 访问到缓存Theme数据
     */
    private void showCache() {
        // Any failure reading or parsing the cache is swallowed; the fragment then just waits for
        // the network.
        try {
            final SharedPreferences preferences = mActivity.getSharedPreferences("cachedata",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final String data = preferences.getString("cachedata_theme", null);
                // Uses the same more-than-100-characters check as the write in handlerMessage, so
                // short or blank payloads are neither stored nor read.
                if (data != null && data.trim().length() > 100) {
                    List<ThemeItem> result = new ArrayList<>();
                    JSONObject json = new JSONObject(data);
                    JSONArray list = json.getJSONArray("list");
                    if (list != null) {
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject itemJson = list.getJSONObject(i);
                                ThemeItem item = new ThemeItem().fromJson(itemJson);
                                result.add(item);
                            }
                        }
                    }
                    // Only a non-empty cache is shown; it goes through initProgress and is
                    // replaced when the network result arrives.
                    if (result.size() > 0) {
                        //有数据可以展示
                        initProgress(result);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 初始化获取数据
     */
    private void initProgress(List<ThemeItem> result) {
        // Takes the result list object itself as the new source, then regroups it from scratch.
        this.mThemeSrcList = result;
        mAdapter.setThemes(progressDataList(mThemeSrcList));
    }

    /**
     * 初始化上拉更新、下拉刷新
     */
    private void initPullRefreshListView() {
        initIndicator();
        mAdapter = new ThemeListAdapter(mActivity, mSquareThemeList);
        mPullRefreshListView.setAdapter(mAdapter);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listView) {
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_ALL);
                // 更新最近刷新时间标签
                listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // REFRESH fetches page 1 and replaces the whole list; page is reset only when
                // that page arrives.
                getData(REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listView) {
                getData(MORE);
            }


        });

    }

    /**
     * 初始化ListView上拉更新、下拉刷新的样式
     */
    private void initIndicator() {
        com.handmark.pulltorefresh.library.ILoadingLayout headerLoadingLayout = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        headerLoadingLayout.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        headerLoadingLayout.setRefreshingLabel("正在刷新...");// 刷新时
        headerLoadingLayout.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

        com.handmark.pulltorefresh.library.ILoadingLayout footLoadingLayout = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);
        footLoadingLayout.setPullLabel("上拉刷新...");// 刚下拉时，显示的提示
        footLoadingLayout.setRefreshingLabel("加载更多中...");// 刷新时
        footLoadingLayout.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

    }

    /**
     * 更新页数，处理解析后的数据
     */
    private void doHandlerRequest(MagazineThemeHandler themeHandler) {
        List<ThemeItem> result = themeHandler.getResultList();
        if (result != null && result.size() > 0) {
            // REFRESH resets page to 1 and the increment makes it 2, so the next MORE asks for
            // page 2. INIT likewise moves page from 1 to 2.
            if (themeHandler.getStatus() == REFRESH) page = 1;
            ++page;
            switch (themeHandler.getStatus()) {
                case INIT:// 初始化获取数据
                    initProgress(result);
                    break;
                case REFRESH:// 刷新
                    refreshProgress(result);
                    break;
                case MORE:// 加载更多
                    moreProgress(result);
                    break;
            }
        }else{
        	// An empty INIT or REFRESH result changes nothing and shows no message; only MORE
        	// reports that no data is left.
        	if (themeHandler.getStatus() == MORE) {
				getHandler().sendEmptyMessage(NOMORE_DATA);
			}
        }
    }

    /**
     * 刷新
     */
    private void refreshProgress(List<ThemeItem> result) {
        this.mThemeSrcList = result;
        mAdapter.setThemes(progressDataList(mThemeSrcList));
    }

    /**
     * 加载更多
     */
    private void moreProgress(List<ThemeItem> result) {
        // The whole list is regrouped after appending, so a later page's item whose themeId was
        // already seen joins the earlier group instead of starting a new one.
        mThemeSrcList.addAll(result);
        mAdapter.setThemes(progressDataList(mThemeSrcList));
    }

    /**
     * 处理被包裹住的Theme数据
     */
    private ArrayList<ArrayList<ThemeItem>> progressDataList(List<ThemeItem> result) {
        // Groups keep the order in which each themeId first appears, and mListTag index i names
        // group i. For example, themeIds A, B, A give [[A1, A2], [B1]]. A null themeId forms its
        // own group like any other value.
        ArrayList<ArrayList<ThemeItem>> mList = new ArrayList<>();
        List<String> mListTag = new ArrayList<>();
        // 轮询归类数据
        for (ThemeItem bean : result) {
            String pid = bean.themeId;
            if (mListTag.contains(pid)) {
                ArrayList<ThemeItem> myList = mList.get(mListTag.indexOf(pid));
                // 之前存在过相同themeid
                myList.add(bean);
            } else {
                ArrayList<ThemeItem> myList = new ArrayList<>();
                myList.add(bean);
                mList.add(myList);
                mListTag.add(pid);
            }
        }
        return mList;
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case REQUEST_DATA:
                // The first response of any kind removes the initial progress bar.
                if (progress_bar.getVisibility() == View.VISIBLE)
                    progress_bar.setVisibility(View.GONE);
                MagazineThemeHandler magazineThemeHandler = (MagazineThemeHandler) msg.obj;
                if (StringUtils.isEmpty(magazineThemeHandler.getErrorMsg())) {
                    setErrorBackground(mView, false);// 隐藏掉error背景

                    // After a successful INIT or REFRESH, the ad fetch is scheduled 500 ms later
                    // and the raw response becomes the new cache. MORE pages are neither cached
                    // nor followed by an ad.
                    if (magazineThemeHandler.getStatus() != MORE) {
                        if (!ImageUtils2.isBlank(adv5_id)) {//广告id
                            getHandler().sendEmptyMessageDelayed(FETCH_AD, 500);
                        }
                        String rawData = magazineThemeHandler.getRawData();
                        if(rawData!=null&&rawData.trim().length()>100){
                            final SharedPreferences preferences = mActivity.getSharedPreferences("cachedata",
                                    Context.MODE_PRIVATE);
                            if (preferences != null) {
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putString("cachedata_theme", rawData);
                                edit.commit();
                            }
                        }
                    }

                    new GetDataTask().execute(magazineThemeHandler);
                } else {
                    // On failure only INIT shows the error background; a failed refresh or MORE
                    // keeps the current list. In every case the pull indicator is stopped.
                    if (magazineThemeHandler.getStatus() == INIT) {
                        setErrorBackground(mView, true);
                    }
                    DialogUtils.showLongToast(mActivity, magazineThemeHandler.getErrorMsg());
                    mPullRefreshListView.onRefreshComplete();
                }
                break;
            case NOMORE_DATA:
                DialogUtils.showLongToast(mActivity, "没有更多数据了!");
                break;
            case FETCH_AD:
                fetchAd();
                break;
        }
    }

    private void getData(final int opt) {
        if (opt == INIT) {
            // Cached themes appear at once; the network answer then replaces them through
            // initProgress.
            showCache();//先展示缓存数据
        }
        Bundle data = new Bundle();
        data.putInt("page", opt == REFRESH ? 1 : page);// 添加页数
        // A new handler per request keeps each request's status, result and raw data separate; the
        // callback posts that handler as msg.obj.
        final MagazineThemeHandler handler = new MagazineThemeHandler();
        handler.request(mActivity, data, new BaseHandler.IRequestCallBack() {

            @Override
            public void doingCallBack() {
                getHandler().sendMessage(
                        getHandler().obtainMessage(REQUEST_DATA, handler));
            }
        }, opt);
    }

    /**
     * 获取数据任务
     */
    private class GetDataTask extends
            AsyncTask<MagazineThemeHandler, Void, MagazineThemeHandler> {

        @Override
        protected MagazineThemeHandler doInBackground(MagazineThemeHandler... params) {
            // Returns the handler unchanged; the data is applied in onPostExecute.
            return params[0];
        }

        @Override
        protected void onPostExecute(MagazineThemeHandler result) {
            // The adapter's themes are set on the UI thread, just before notifyDataSetChanged: a
            // list laid out between a change and its notification throws IllegalStateException.
            doHandlerRequest(result);
            mAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    }
    /**
     * Tracks onHiddenChanged so that onResume restarts video only while the fragment is shown.
     */
    boolean isHidden = false;
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null)
            return;
        // An empty source list triggers a first load; otherwise the existing groups are just
        // redrawn.
        if (mThemeSrcList.size() <= 0) {
            getData(INIT);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if(!isHidden&&mAdapter!=null){
        	mAdapter.resumeVideo();
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	isHidden= hidden;
    	if(!isHidden&&mAdapter!=null){
    		mAdapter.resumeVideo();
    	}
    }
    @Override
    public void onPause() {
    	super.onPause();
    	// Video stops whenever the fragment pauses; onResume or onHiddenChanged restarts it.
    	mAdapter.stopVideo();
    }

    private void initAdId(){
        SharedPreferences preferences = getContext().getSharedPreferences("cachedata_adhub",
                Context.MODE_PRIVATE);
           // The default is empty, which isBlank treats as no ad.
           adv5_id  =   preferences.getString("adv5", "");
    }

    /**
     * theme 插入广告
     */
    public void fetchAd(){

        // The ad becomes the third entry of the first group; a first group of fewer than two
        // items gets no ad.
        NativeAd nativeAd = new NativeAd(getActivity(), adv5_id, new NativeAdListener() {
            @Override
            public void onAdLoaded(final NativeAdResponse response) {
                final ArrayList<String> picUrls = response.getImageUrls();
                final ArrayList<String> videoUrls = response.getVedioUrls();
                    final ThemeItem adTheme = new ThemeItem();// 建一个标签为ad
                    // Video wins over images. The local path of each video is kept in preferences
                    // under its URL, so a file that was already downloaded is reused.
                    if(videoUrls.size()>0){//视频
                        final SharedPreferences sp = mActivity.getSharedPreferences("adhub_theme_video_paths",Context.MODE_PRIVATE);
                        if(sp!=null){
                            String path = sp.getString(videoUrls.get(0), "");
                            File file=null;
                            if(!ImageUtils2.isBlank(path)){
                                file = new File(path);
                            }
                            if(file!=null&&file.exists()){
                                // mediaUrl carries the kind as a prefix ("video" or "image")
                                // followed by the file path or image URL.
                                adTheme.mediaUrl ="video"+path;
                            }else {
                                //下载
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                     // The download runs off the UI thread, and the ad is inserted
                                     // without waiting for it; mediaUrl is filled in once the file
                                     // is saved.
                                     final File  file1 = HttpDownload.getInstance().downloadAd(getContext(),videoUrls.get(0));
                                        if(file1!=null){//下载完成
                                            SharedPreferences.Editor edit = sp.edit();
                                            edit.putString(videoUrls.get(0), file1.getAbsolutePath());
                                            edit.commit();
                                            // The ad item itself is updated on the UI thread.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adTheme.mediaUrl = "video"+file1.getAbsolutePath();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                    }else if(picUrls.size()>0){
                        adTheme.mediaUrl = "image"+picUrls.get(0);
                    }
                    if (mAdapter.getThemes().size() <= 0 || mAdapter.getThemes().get(0).size() < 2) {
                        return;
                    }
                    mAdapter.getThemes().get(0).add(2,adTheme);//广告position为3
                    // The adapter keeps the response alongside the inserted item.
                    mAdapter.setNativeAd(response);
                    mAdapter.notifyDataSetChanged();
                }

            @Override
            public void onAdFailed(int errorCode) {
                }
        });
        // Starts loading; the listener is called back when it ends.
        nativeAd.loadAd();
    }

}

/*
 * Shows a pull-to-refresh ranked list of posts whose first row also carries a featured-user
 * (daren) record, and can insert a native ad row at position 1. getData sends a rank request and,
 * except when paging, a daren request. Each answer comes back through the fragment's handler to
 * handlerMessage, which merges posts into mRankList, stores the daren, caches INIT payloads in
 * shared preferences and sets rankOk or darenOk. Once both flags are set, GetDataTask rebuilds
 * rankDatas on the UI thread and then creates or notifies the adapter. onResume starts the first
 * load and shows cached data meanwhile through showCache.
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.hubcloud.adhubsdk.NativeAd;
import com.hubcloud.adhubsdk.NativeAdListener;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.DarenInfo;
import com.lz.social.model.PostInfo;
import com.lz.social.model.RankItem;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpDownload;
import com.bravilin.ui.adapter.home.SquareRankAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SquareDarenHandler;
import com.bravilin.ui.handler.SquareRankHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankFragment extends BaseFragment {
    
    /**
     * Message code for loading the native ad; handlerMessage sends it 500 ms after an INIT or
     * REFRESH page with more than two posts.
     */
    public static final int FETCH_AD = 5;
    /**上拉和初始化*/
    private final static int REFRESH = 3, INIT = 2, MORE = 4;
    
    /**
     * These codes are used as msg.what, and the finished request handler travels as msg.obj so
     * handlerMessage can read its status, error and data.
     */
    private static final int REQUEST_RANK = 10001;//排行列表
    private static final int REQUEST_DAREN = 10002;//达人
    
    private static RankFragment instance;
    
    private View mView;
    
    private Activity mActivity;
    
    /**排行列表*/
    private PullToRefreshListView mRankListView;
    
    /**进度条*/
    private LinearLayout progress_bar;
    
    /**
     * Rows backing the adapter, which holds this same list, so every clear or add must be followed
     * by creating or notifying the adapter; row 0 pairs the daren with the first post.
     */
    private ArrayList<RankItem> rankDatas = new ArrayList<RankItem>();
    /**排行列表adapter*/
    private SquareRankAdapter rankAdapter;
    
    /**排行数据列表*/
    private ArrayList<PostInfo> mRankList = new ArrayList<PostInfo>();
    
    /**达人*/
    private DarenInfo mDaren;
    
    /***请求页数*/
    private int page = 1;
    
    /***排行数据是否加载完成*/
    private boolean rankOk = false;
    /***达人数据是否加载完成*/
    private boolean darenOk = false;
    /**
     * Mirrors the last onHiddenChanged value so that onResume does not restart video in a hidden
     * fragment.
     */
    boolean isHidden = false;
    /**
     * 获取数据
     * */
    private void getData(int requestType){
        // The progress bar appears only for the first load; initListView hides it again once data
        // arrives.
        if (requestType == INIT){
            progress_bar.setVisibility(View.VISIBLE);
        }
        
        Bundle bundle = new Bundle();
        // REFRESH always asks for page 1, while INIT and MORE send the current counter; after one
        // non-empty INIT page, page is 2, so the next pull-up asks for page 2.
        bundle.putInt("page", requestType == REFRESH ? 1 : page);
        final SquareRankHandler rankHandler = new SquareRankHandler();
        // requestType is handed to the handler and read back through getStatus, which picks the
        // merge branch in handlerMessage.
        rankHandler.request(mActivity, bundle, requestType, new BaseHandler.IRequestCallBack() {
            
            @Override
            public void doingCallBack() {
                // The callback does no processing itself; it queues the finished handler so that
                // handlerMessage does all merging in one place.
                getHandler().sendMessage(getHandler().obtainMessage(REQUEST_RANK, rankHandler));
            }
        });
        // Paging fetches only more posts and keeps the current daren; INIT and REFRESH rebuild the
        // list without the old ad row, so the adapter's ad response is dropped first.
        if(requestType!=MORE){
            if(rankAdapter != null){
                rankAdapter.setAdResponses(null);
            }
            final SquareDarenHandler darenHandler = new SquareDarenHandler();
            darenHandler.request(mActivity, new Bundle(), requestType, new BaseHandler.IRequestCallBack() {
                
                @Override
                public void doingCallBack() {
                    getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DAREN, darenHandler));
                }
            });
        }
    }

    /**广告码*/
    String adv6_id;
    private void initAdId(){
        // An empty string means no ad id is cached, and handlerMessage then never schedules
        // FETCH_AD.
        adv6_id = getContext().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE).getString("adv6", "");
    }
    
    /**
     * 初始化PullToRefreshListView Indicator
     * */
    private void initIndicator(){
        /**下拉刷新Indicator*/
        ILoadingLayout downIndicator = mRankListView.getLoadingLayoutProxy(true, false);
        // Labels for pulling down from the top; the second proxy below covers pulling up from the
        // bottom.
        downIndicator.setPullLabel("下拉刷新...");
        downIndicator.setRefreshingLabel("正在刷新...");
        downIndicator.setReleaseLabel("松开刷新...");
        /**上拉加载更多Indicator*/
        ILoadingLayout upIndicator = mRankListView.getLoadingLayoutProxy(false, true);
        upIndicator.setPullLabel("上拉刷新...");
        upIndicator.setRefreshingLabel("加载更多中...");
        upIndicator.setReleaseLabel("松开刷新...");
    }
    
    /**
     * PullToRefreshListView 初始
     * */
    private void initListView(){
        // Runs from GetDataTask with status INIT, once data from the cache or the network is ready
        // to show.
        if (progress_bar.getVisibility() == View.VISIBLE) progress_bar.setVisibility(View.GONE);
        initIndicator();
        initAdId();
        // The adapter receives the rankDatas list itself and the inner ListView, not copies.
        rankAdapter = new SquareRankAdapter(mActivity, rankDatas, mRankListView.getRefreshableView());
        mRankListView.setAdapter(rankAdapter);
        mRankListView.setVisibility(View.VISIBLE);
        mRankListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the current date and time as the last-updated label before asking for
                // page 1 again.
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getData(REFRESH);
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(MORE);
            }
        });
    }
    
    /**
     * 从缓存中获取数据
     * */
    @SuppressWarnings("static-access")
    private void showCache(){
        // Rebuilds the list from the INIT responses stored in handlerMessage; it goes on only if
        // both the rank entry (over 100 characters) and the daren entry (over 50) exist and parse,
        // and any exception returns silently.
        try {
            SharedPreferences sp =  mActivity.getSharedPreferences("cachedata", mActivity.MODE_PRIVATE);
            boolean isrankok = false,isdarenok = false;
            if(sp != null){
                String rankdata = sp.getString("cachedata_ranking", null);
                if (rankdata!=null&&rankdata.trim().length()>100) {
                    List<PostInfo> rankList = new ArrayList<PostInfo>();
                    JSONArray array = new JSONObject(rankdata).getJSONArray("list");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Each element of the cached "list" array becomes one PostInfo.
                            rankList.add(new PostInfo().parse((array.getJSONObject(i))));
                        }
                    }
                    // A cached list with no entries leaves mRankList untouched, but still counts
                    // as present.
                    if (rankList.size() > 0) {
                        mRankList.clear();
                        mRankList.addAll(rankList);
                    }
                    isrankok=true;
                }
                rankdata = sp.getString("cachedata_daren", null);
                if (rankdata!=null&&rankdata.trim().length()>50) {
                    mDaren =  new DarenInfo().parse(new JSONObject(rankdata));
                    isdarenok=true;
                }
            }
            
            // Both parts are required because row 0 combines the daren with the first post.
            if(!isrankok||!isdarenok){
                return;
            }
        } catch (Throwable e) {
            return;
        }
        // Running with INIT makes onPostExecute call initListView, which builds a new adapter over
        // the cached rows.
        new GetDataTask().execute(INIT);
    }
    
    /**
     * No background work is done; doInBackground only records the status, so the rebuild in
     * onPostExecute runs on the UI thread after any queued messages.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, Void>{
        private int status;
        @Override
        protected Void doInBackground(Integer... params) {
            status = params[0];
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // rankDatas is rebuilt on the UI thread, then the adapter is created (INIT) or
            // notified: a list laid out between a change and its notification throws.
            updateRankAdataper(status);
            if (status==INIT) {
                initListView();
            }else{
               rankAdapter.notifyDataSetChanged();
            }
            // Stops the pull indicator whichever direction started the request.
            mRankListView.onRefreshComplete();
        }
        
    }
    
    /**
     * 更新排行列表
     * */
    private void updateRankAdataper(int requestType){
        // Row 0 is always added, even with no posts, holding the daren, which may be null; posts 1
        // and up each get their own row, so 3 posts give rows [daren+post0, post1, post2].
        rankDatas.clear();
        RankItem mDarenRankItem = new RankItem();
        mDarenRankItem.setDaren(mDaren);
        if(mRankList.size() > 0) mDarenRankItem.setPost(mRankList.get(0));
        rankDatas.add(mDarenRankItem);
        int size = mRankList.size();
        if(size > 1){
            for (int i = 1; i < size; i++) {
                RankItem mRankItem = new RankItem();
                mRankItem.setPost(mRankList.get(i));
                rankDatas.add(mRankItem);
            }
        }
    }
    
    /**
     * 获取广告
     * */
    public void fetchAd(){
        // Loads one native ad for adv6_id; on success it builds a PostInfo whose media is "video"
        // plus a local file path or "image" plus the first image URL, and inserts it at index 1.
        // Video is preferred over images.
        NativeAd nativeAd = new NativeAd(getActivity(), adv6_id, new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAdResponse response) {
                ArrayList<String> imgUrls = response.getImageUrls();
                final ArrayList<String> videoUrls = response.getVedioUrls();
                final PostInfo mAdPost = new PostInfo();
                if (videoUrls.size() > 0){
                    final SharedPreferences sp = mActivity.getSharedPreferences("adhub_rank_video_paths", Context.MODE_PRIVATE);
                    if (sp != null){
                        // The preferences map each video URL to the absolute path of its
                        // downloaded file; an empty default means it has not been downloaded.
                        String videoPath = sp.getString(videoUrls.get(0),"");
                        File videoFile = null;
                        if(!ImageUtils2.isEmpty(videoPath)){
                            videoFile = new File(videoPath);
                        }
                        // The stored path counts only if the file still exists; otherwise the
                        // video is downloaded again and the map entry is overwritten.
                        if (videoFile!=null&&videoFile.exists()) {
                            mAdPost.media = "video" + videoPath;
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    File file = HttpDownload.getInstance().downloadAd(getContext(), videoUrls.get(0));
                                    if (file != null) {
                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.putString(videoUrls.get(0), file.getAbsolutePath());
                                        edit.commit();
                                        // The ad post is inserted at index 1 below; its video
                                        // path is filled in on the UI thread after the download
                                        // finishes.
                                        final String downloadedPath = file.getAbsolutePath();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mAdPost.media = "video" + downloadedPath;
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                } else if (imgUrls.size() > 0){
                    mAdPost.media = "image" + imgUrls.get(0);
                }
                final RankItem mAdItem = new RankItem();
                mAdItem.setPost(mAdPost);
                // Index 1 puts the ad right after the daren row; row 0 always exists after a
                // rebuild, and FETCH_AD is only sent when more than two posts were loaded.
                rankDatas.add(1, mAdItem);
                mRankList.add(1, mAdPost);
                // The response stays with the adapter until the next INIT or REFRESH request
                // clears it in getData.
                rankAdapter.setAdResponses(response);
                rankAdapter.notifyDataSetChanged();
             }
            @Override
            public void onAdFailed(int errorCode) {
                
            }
         });
        nativeAd.loadAd();
    }
    
    /**
     * 在onCreateView之前调用
     * */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept for preferences, toasts, the adapter and the post-refresh date
        // label.
        mActivity = activity;
    }
    
     
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so the list, adapter and listeners survive later
        // onCreateView calls.
        if(mView == null){
            mView = inflater.inflate(R.layout.square_rank, container, false);
            progress_bar = (LinearLayout)mView.findViewById(R.id.progress_bar);
            mRankListView = (PullToRefreshListView)mView.findViewById(R.id.rank_list);
            // Pauses image loading while the list is scrolled or flung.
            mRankListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        }
        return mView;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        
        // Resumes video playback when the fragment is shown again after being hidden.
        if (!isHidden && rankAdapter!=null) {
            rankAdapter.continueVideo();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (rankAdapter!=null) {
            // Video is stopped on every pause, whether or not the fragment is hidden.
            rankAdapter.stopVideo();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            boolean needUpdate = true;
            // First resume: no adapter yet, so data is requested with INIT. Later, if posts or daren
            // are missing, a REFRESH request is sent (a REFRESH answer before the adapter exists
            // would notify a null adapter). The cache is shown meanwhile.
            if(rankAdapter == null){
                getData(INIT);
                needUpdate = false;
            }
            else if(mRankList.size() <= 0 || mDaren == null ){
                getData(REFRESH);
                needUpdate = false;
            }
            
            // With posts and daren both present, only a notify is needed; otherwise the cached
            // data is shown while the request is pending.
            if(needUpdate){
                rankAdapter.notifyDataSetChanged();
            }else{
                showCache();
            }
            if (!isHidden && rankAdapter!=null) {
                rankAdapter.continueVideo();
            }
        }
    }
    
   
    
    @Override
    public void handlerMessage(Message msg) {
        // Stays -1 for FETCH_AD and for failed answers, so if both flags are already set, the
        // finally block runs GetDataTask on its non-INIT path, which only notifies.
        int status = -1;
        try {
            switch (msg.what) {
                case FETCH_AD://广告请求
                     fetchAd();
                    break;
                case REQUEST_RANK://排行列表
                    SquareRankHandler rankHandler = (SquareRankHandler) msg.obj;
                    status = rankHandler.getStatus();
                    // An empty error message marks success.
                    if(StringUtils.isEmpty(rankHandler.getErrorMsg())){
                        List<PostInfo> rankList = rankHandler.getRankingList();
                        if (rankList != null && rankList.size() > 0) {
                            // page advances only when a non-empty page arrives. It restarts from 1
                            // only when a REFRESH page replaces the list.
                            if (status == REFRESH) page = 1;
                            page++;
                            switch (status) {
                                case INIT:
                                    String jsontext = rankHandler.getJsontxt();
                                    // Only the INIT payload is cached, and only when it is long
                                    // enough to pass the 100-character check in showCache.
                                    if (jsontext!=null&&jsontext.trim().length()>100) {
                                        SharedPreferences sp = mActivity.getSharedPreferences("cachedata", mActivity.MODE_PRIVATE);
                                        if(sp != null){
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("cachedata_ranking", jsontext);
                                            editor.commit();
                                        }
                                    }
                                    mRankList.clear();
                                    mRankList.addAll(rankList);
                                    // An ad is requested only when an ad id is configured and the
                                    // page has more than two posts.
                                    if(!ImageUtils2.isEmpty(adv6_id) && rankList.size() > 2){
                                        getHandler().sendEmptyMessageDelayed(FETCH_AD, 500);
                                    }
                                    break;
                                case REFRESH:
                                    mRankList.clear();
                                    mRankList.addAll(rankList);
                                    if(!ImageUtils2.isEmpty(adv6_id) && rankList.size() > 2){
                                        getHandler().sendEmptyMessageDelayed(FETCH_AD, 500);
                                    }
                                    break;
                                case MORE:
                                    // MORE appends to the existing posts instead of replacing
                                    // them.
                                    mRankList.addAll(rankList);
                                    break;
                                default:
                                    break;
                            }
                        }else{
                            // An empty page leaves both page and the list unchanged but still sets
                            // rankOk.
                            DialogUtils.showLongToast(mActivity, "没有更多数据了!");
                        }
                        // rankOk is set only on success and never reset, so once both flags are
                        // set, every later answer triggers a rebuild.
                        rankOk = true;
                    }else{
                        DialogUtils.showLongToast(mActivity, rankHandler.getErrorMsg());
                    }
                    break;
                case REQUEST_DAREN:
                    SquareDarenHandler handlerDaren = (SquareDarenHandler) msg.obj;
                    status = handlerDaren.getStatus();
                    if(StringUtils.isEmpty(handlerDaren.getErrorMsg())){
                        String jsontxt = handlerDaren.getJsontxt();
                        // As with posts, the daren payload is cached only for the INIT request.
                        if (status==INIT) {
                            if (jsontxt!=null&&jsontxt.trim().length()>100) {
                                SharedPreferences sp = mActivity.getSharedPreferences("cachedata", mActivity.MODE_PRIVATE);
                                if(sp != null){
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("cachedata_daren", jsontxt);
                                    editor.commit();
                                }
                            }
                        }
                        // Each successful daren answer replaces the previous daren.
                        mDaren = handlerDaren.getDaren();
                        darenOk = true;
                    }else{
                        DialogUtils.showLongToast(mActivity, handlerDaren.getErrorMsg());
                    }
                    break;
            }
        }finally{
            // finally runs after every message, including failures and FETCH_AD, so once both
            // loads have succeeded at least once, any message rebuilds the rows with that
            // message's status.
            if(darenOk&&rankOk){
                new GetDataTask().execute(status);
            }
        }
    }
}

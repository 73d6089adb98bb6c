/*
 * Runs the square page: a looping banner carousel at the top, a tab row that swaps child fragments
 * (hot, theme, rank, search) below it, and native ads placed first in the carousel. onCreateView
 * builds the view once, picks a tab and starts loading banners, first from the SharedPreferences
 * cache and then from a MagazineMarqueeHandler request whose result comes back through
 * handlerMessage. A successful load may queue FETCH_AD, and each loaded ad is inserted at the head
 * of marqueeDataList, which rebuilds the pages. Two handlers share the work: the inherited
 * getHandler() carries data, ad and tab-slide messages, while ViewPageHandler drives the
 * carousel's timed page changes.
 */
package com.bravilin.ui.fragment.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hubcloud.adhubsdk.NativeAd;
import com.hubcloud.adhubsdk.NativeAdListener;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdEventListener;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdUtil;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.MarqueeItem;
import com.lz.social.square.CustomIndicator;
import com.bravilin.BaseFragment;
import com.bravilin.ui.adapter.SquareMarqueePageAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineMarqueeHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广场页
 * 
 */
public class HomeFragment extends BaseFragment {

    /**
     * Root view, inflated once and returned again on later onCreateView calls, so initView and
     * initAdIds run only once per instance.
     */
    private View mView;

    /**
     * Items shown by the carousel; loaded ads are inserted at index 0, so ad items come before
     * server items.
     */
    private List<MarqueeItem> marqueeDataList = new ArrayList<MarqueeItem>();

    /**
     * One inflated page per marqueeDataList entry, in the same order, handed to
     * SquareMarqueePageAdapter together with that list.
     */
    private List<View> pageViewList = new ArrayList<View>();

    /**
     * What handlerMessage receives once the banner request's callback fires; msg.obj is the
     * MagazineMarqueeHandler that made the request.
     */
    public static final int REQUEST_MARQUEE_DATA = 1;

    private RelativeLayout mMarqueeLayout;

    /**
     * Public because ViewPageHandler moves it from its static context through the weak reference.
     */
    public ViewPager mViewPager;

    /**
     * Its count is set to the real item count, and page positions are reduced modulo that count.
     */
    private CustomIndicator indicator;

    /**
     * Set in onAttach; the SharedPreferences reads, inflater and adapter all use it, so onAttach
     * must run first.
     */
    private Activity mActivity;

    private Resources res;

    private Button m_hot_btn, m_theme_btn, m_rank_btn;

    // 搜索按钮
    private ImageView m_search_btn;

    private LinearLayout mTabLayout;

    /**
     * mAnimLayout is the block that the tab-slide animations move by its own height; mBtnLayout
     * holds the three tab buttons and is hidden while search is open.
     */
    private LinearLayout mAnimLayout, mBtnLayout;

    /**
     * Underline bars under the three tab buttons; white means unselected.
     */
    private View m_hot_view, m_theme_view, m_rank_view;

    private HotFragment hotFragment; // 热门页面

    private ThemeFragment themeFragment; // 主题页面

    private RankFragment rankFragment; // 排行榜页面

    private SearchFragment searchFragment;

    /**
     * Null means the pages must be rebuilt on the next refresh; non-null lets a plain refresh only
     * call notifyDataSetChanged.
     */
    private SquareMarqueePageAdapter mAdapter;

    /**
     * Tab codes used by setTabSelection; INDEX_SEARCH has no underline or text colour of its own.
     */
    public static final int INDEX_HOT = 1;

    public static final int INDEX_THEME = 2;

    public static final int INDEX_RANK = 3;

    public static final int INDEX_SEARCH = 4;

    /**
     * Carousel timer; it holds the fragment only weakly, so messages still queued after the
     * fragment is gone are ignored.
     */
    public ViewPageHandler handler = new ViewPageHandler(new WeakReference<HomeFragment>(this));

    /**
     * The tab that was open before search was entered; stays -1 until the first switch into
     * search.
     */
    public int lastTabIndex = -1;

    /**
     * -1 until onCreateView first picks a tab; after that it is restored when the view is created
     * again.
     */
    public int tabIndex = -1;

    /**
     * True once the slide-up animation has ended; it also chooses the sign that myInterpolator
     * uses when moving the tab layout.
     */
    public boolean isUP = false;

    /**
     * Set before a slide is queued and cleared when it ends or cannot run, so rapid clicks start
     * only one animation.
     */
    public boolean isMoving = false;

    /**
     * Slide codes for getHandler() and handlerMessage; they are separate from ViewPageHandler's
     * codes even though the numbers overlap.
     */
    public static final int SCROLL_TO_UP = 2;

    public static final int SCROLL_TO_DOWN = 3;

    /**
     * AdHub ad ids read from the cache; holds at most two, adv2 then adv3.
     */
    List<String> adhub_ids = new ArrayList<String>();

    /**
     * Ad items from the current fetch round; its size is the number of leading carousel pages that
     * use the ad layout.
     */
    private List<MarqueeItem> adHubList = new ArrayList<MarqueeItem>();

    /**
     * Queued 500 ms after a successful banner load, and only when at least one ad id exists.
     */
    public static final int FETCH_AD = 4;

    /**
     * Timer for the looping carousel. currentItem tracks the page index, which can be far past the
     * item count, and every message it processes first drops any queued auto-advance, so at most
     * one stays pending.
     */
    @SuppressLint("HandlerLeak")
    private static class ViewPageHandler extends Handler {
        /** 轮播间隔时间 */
        protected static final long MSG_DELAY = 3000;

        /** 图片自动轮换 */
        protected static final int MSG_UPDATE_IMAGE = 1;

        /** 拖动时暂停轮播 */
        protected static final int MSG_KEEP_SILENT = 2;

        /**
         * Restarts auto-advance one MSG_DELAY after it arrives; refresh sends it after another
         * MSG_DELAY, so the first automatic page turn comes about 6000 ms after the pages are
         * built.
         */
        protected static final int MSG_BREAK_SILENT = 3;

        /**
         * Carries the page the pager selected in arg1, so the next auto-advance continues from a
         * page the user swiped to.
         */
        protected static final int MSG_PAGE_CHANGED = 4;

        /**
         * Page index of the carousel, not an item index; refresh starts it at size*100.
         */
        private int currentItem = 0;

        private WeakReference<HomeFragment> weakReference;

        protected ViewPageHandler(WeakReference<HomeFragment> weakReference) {
            this.weakReference = weakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null result means the fragment was collected, and the message is then ignored.
            HomeFragment homeFragment = weakReference.get();
            if (homeFragment != null) {

                // 检查消息队列并移除未发送的消息
                if (homeFragment.handler.hasMessages(MSG_UPDATE_IMAGE)) {
                    homeFragment.handler.removeMessages(MSG_UPDATE_IMAGE);
                }
                // Because of the removal above, MSG_KEEP_SILENT needs no case: sending it while
                // the user drags simply cancels the pending advance until the pager goes idle.
                switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    // Moves to the next page index without wrapping; the adapter maps it to an
                    // item.
                    currentItem++;
                    homeFragment.mViewPager.setCurrentItem(currentItem);
                    // 准备下次播放
                    homeFragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
                            MSG_DELAY);
                    break;
                case MSG_BREAK_SILENT:
                    homeFragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
                            MSG_DELAY);
                    break;
                case MSG_PAGE_CHANGED:
                    // 记录当前的页号
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Handles messages from the inherited handler: the banner request result, the two tab slides
     * and the delayed ad fetch.
     */
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
        case REQUEST_MARQUEE_DATA: {
            dismissDialog();
            MagazineMarqueeHandler marqueeHandler = (MagazineMarqueeHandler) msg.obj;
            List<MarqueeItem> list = marqueeHandler.getSquareMarqueeList();
            // An error message, a null list and an empty list all count as failure; cached pages
            // from showCache stay in marqueeDataList.
            if (!StringUtils.isEmpty(marqueeHandler.getErrorMsg()) || (list == null || list.size() <= 0)) {
                // 加载失败
                setErrorBackground(mMarqueeLayout, true);
                // Clearing the adapter makes the next refresh rebuild the pages instead of only
                // notifying.
                mAdapter = null;
                DialogUtils.showLongToast(mActivity, marqueeHandler.getErrorMsg());
            } else {
                setErrorBackground(mMarqueeLayout, false);
                String txt = marqueeHandler.getJsontxt();
                // Uses the same 100-character trimmed minimum that showCache checks, so only text
                // that showCache would accept is written.
                if (txt != null && txt.trim().length() > 100) {
                    SharedPreferences preferences = mActivity.getSharedPreferences(
                            "cachedata", Activity.MODE_PRIVATE);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("cachedata_marquee", txt);
                        editor.commit();
                    }
                }
                // 加载成功
                marqueeDataList.clear();
                marqueeDataList.addAll(list);
                // Pages and indicator built for the cached list are rebuilt for this one.
                mAdapter = null;
                // Ads are fetched only after the server list is in place, so ad items get
                // prepended to the fresh list.
                if (adhub_ids.size() > 0) {
                    getHandler().sendEmptyMessageDelayed(FETCH_AD, 500);
                }
                refreshSquareMarqueeView();
            }
            break;
        }
        // Both slides move mAnimLayout; myInterpolator moves mTabLayout along with it.
        case SCROLL_TO_UP:
            scrollToUp(mAnimLayout);
            break;
        case SCROLL_TO_DOWN:
            scrollToDown(mAnimLayout);
            break;
        case FETCH_AD:
            fetchAd();
            break;
        default:
            break;
        }
    }


    /** 根据滚动切换方向 上下移动tab */
    class myInterpolator implements Interpolator {
        /**
         * Last y given to the tab layout; kept only for the next frame's computation.
         */
        private float currentY;

        // top 相对于 父View 上边距离的距离
        private float startY, distanceH;

        private View view;

        public myInterpolator(View view, float startY, float distanceH) {
            this.startY = startY;
            this.distanceH = distanceH;
            this.view = view;
        }

        @Override
        public float getInterpolation(float arg0) {

            // Uses the interpolation callback to move a second view in step with the animated one.
            // y = startY - distanceH * t; with height h, slide up gives h down to 0 and slide down
            // gives 0 down to -h.
            currentY = startY - distanceH * arg0;

            // isUP is still false during slide up and still true during slide down, so the
            // negation turns the slide-down range 0..-h into 0..h.
            if (!isUP)
                view.setY(currentY);
            else
                view.setY(-currentY);

            view.invalidate();

            // Clears the flag on the final frame as well as in the end listener.
            if (arg0 == 1)
                isMoving = false;

            // Returns the input unchanged, so the main animation itself runs linearly.
            return arg0;
        }

    }

    /** 向上滚动消失 */
    private void scrollToUp(final View view) {
        // Without a view no animation ends to clear isMoving, so it is reset here or later clicks
        // could never slide again.
        if (view == null) {
            isMoving = false;
            return;
        }
        // The slide distance is the layout's own height, so it ends just above its original top.
        int h = view.getHeight();

        // Animates from y 0 to -h over 1000 ms; it assumes the layout starts at y 0.
        ObjectAnimator appearAnim = ObjectAnimator.ofFloat(view, "y", 0, -h)
                .setDuration(1000);
        appearAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Marked up only at the end; clicks during the slide are held off by isMoving
                // instead.
                isUP = true;
                isMoving = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        // Tab layout goes from y h to 0, ending where mAnimLayout's top was.
        appearAnim.setInterpolator(new myInterpolator(mTabLayout, h, h));
        appearAnim.start();
    }

    /** 向下滚动出现 */
    private void scrollToDown(View view) {
        // Same early reset as scrollToUp so isMoving cannot stay set.
        if (view == null) {
            isMoving = false;
            return;
        }

        int h = view.getHeight();

        // Reverse slide, from -h back to 0 over 1000 ms.
        ObjectAnimator appearAnim = ObjectAnimator.ofFloat(view, "y", -h, 0)
                .setDuration(1000);
        appearAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing isUP lets the next non-hot click slide the layout up again.
                isUP = false;
                isMoving = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        // Tab layout goes from y 0 back to h, staying under mAnimLayout.
        appearAnim.setInterpolator(new myInterpolator(mTabLayout, 0, h));
        appearAnim.start();
    }

    /**
     * 顶部tab按钮设置点击事件；当点击热门不处理，点击其它的时候，发送一个动画消失的消息
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every button except hot triggers the slide-up, and only when the layout is down and
            // idle; isMoving is set before queueing so a second click cannot queue another.
            if (v.getId() != R.id.hot) {
                if (!isUP && !isMoving) {
                    isMoving = true;
                    getHandler().sendEmptyMessage(SCROLL_TO_UP);
                }
            }
            switch (v.getId()) {
            case R.id.hot:
                tabIndex = INDEX_HOT;
                setTabSelection(INDEX_HOT);
                break;
            case R.id.theme:
                tabIndex = INDEX_THEME;
                setTabSelection(INDEX_THEME);
                break;
            case R.id.rank:
                tabIndex = INDEX_RANK;
                setTabSelection(INDEX_RANK);
                break;
            case R.id.search:
                // Repeated search clicks keep the earlier tab instead of storing INDEX_SEARCH.
                if (tabIndex != INDEX_SEARCH) {
                    lastTabIndex = tabIndex;
                }
                tabIndex = INDEX_SEARCH;
                setTabSelection(INDEX_SEARCH);
                break;
            }
        }
    };

    /** 用于向getChildFragmentManager().beginTransaction()隐藏所有fragment */
    private void hideFragments(FragmentTransaction transaction) {
        // Fragments not yet created were never added, so they are skipped; after this only the
        // fragment chosen next is visible.
        if (hotFragment != null) {
            transaction.hide(hotFragment);
        }
        if (themeFragment != null) {
            transaction.hide(themeFragment);
        }
        if (rankFragment != null) {
            transaction.hide(rankFragment);
        }
        if (searchFragment != null) {
            transaction.hide(searchFragment);
        }
    }

    /** 将所有按钮下面的灰条背景置为白色 */
    private void clearSelection() {
        // Reset step before setSelectionView; it only recolours, so with search both lists stay
        // unselected.
        m_hot_btn.setTextColor(res.getColor(R.color.square_tab_unselected));
        m_theme_btn.setTextColor(res.getColor(R.color.square_tab_unselected));
        m_rank_btn.setTextColor(res.getColor(R.color.square_tab_unselected));

        m_hot_view.setBackgroundColor(res.getColor(R.color.white));
        m_theme_view.setBackgroundColor(res.getColor(R.color.white));
        m_rank_view.setBackgroundColor(res.getColor(R.color.white));
    }

    /** 将选中的按钮 底下条 置为选中颜色 */
    private void setSelectionView(int index) {
        // INDEX_SEARCH has no case, so no tab is highlighted while search is shown.
        switch (index) {
        case INDEX_HOT:
            m_hot_btn.setTextColor(res.getColor(R.color.square_tab_selected));
            m_hot_view.setBackgroundColor(res
                    .getColor(R.color.square_tab_selected));
            break;
        case INDEX_THEME:
            m_theme_btn.setTextColor(res.getColor(R.color.square_tab_selected));
            m_theme_view.setBackgroundColor(res
                    .getColor(R.color.square_tab_selected));
            break;
        case INDEX_RANK:
            m_rank_btn.setTextColor(res.getColor(R.color.square_tab_selected));
            m_rank_view.setBackgroundColor(res
                    .getColor(R.color.square_tab_selected));
            break;
        }
    }

    /** 根据Tab索引来导航fragment */
    public void setTabSelection(int index) {
        // Search replaces the tab buttons, so the button row is hidden for it and shown for every
        // other index.
        if (index == INDEX_SEARCH) {
            mBtnLayout.setVisibility(View.GONE);
        } else {
            mBtnLayout.setVisibility(View.VISIBLE);
        }

        clearSelection();    // 清除所有选择
        setSelectionView(index); // 设置选中情况

        // Uses the child manager because the four pages live inside this fragment's
        // ll_square_content container.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        switch (index) {
        case INDEX_HOT:
            // Each page is created and added on its first selection and only shown afterwards; the
            // tags are the names onCreateView looks up after recreation.
            if (hotFragment == null) {
                hotFragment = HotFragment.getInstance(this);
                transaction.add(R.id.ll_square_content, hotFragment, "hot");
            } else {
                transaction.show(hotFragment);
            }
            break;
        case INDEX_THEME:
            if (themeFragment == null) {
                themeFragment = new ThemeFragment();
                transaction.add(R.id.ll_square_content, themeFragment, "theme");
            } else {
                transaction.show(themeFragment);
            }
            break;
        case INDEX_RANK:
            if (rankFragment == null) {
                rankFragment = new RankFragment();
                transaction.add(R.id.ll_square_content, rankFragment, "rank");
            } else {
                transaction.show(rankFragment);
            }
            break;
        case INDEX_SEARCH:
            if (searchFragment == null) {
                searchFragment = SearchFragment.getInstance(this);
                transaction.add(R.id.ll_square_content, searchFragment, "search");
            } else {
                transaction.show(searchFragment);
            }
            break;
        }
        // All hides plus the one add or show go in one transaction.
        transaction.commit(); // 重要
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resources are taken here so the tab colour methods can run before the view exists.
        mActivity = activity;
        res = mActivity.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On later calls the cached view is reused, so views and ad ids are not set up again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_square, container,
                    false);
            initView();
            initAdIds();
        }
        // 重建时取回系统已恢复的子Fragment，避免重复添加。热门和搜索页对本页的引用只由getInstance设置，
        // 恢复的实例没有，所以移除它们，由setTabSelection重新创建
        if (savedInstanceState != null) {
            FragmentManager fm = getChildFragmentManager();
            themeFragment = (ThemeFragment) fm.findFragmentByTag("theme");
            rankFragment = (RankFragment) fm.findFragmentByTag("rank");
            FragmentTransaction transaction = fm.beginTransaction();
            for (String tag : new String[] { "hot", "search" }) {
                Fragment restored = fm.findFragmentByTag(tag);
                if (restored != null) {
                    transaction.remove(restored);
                }
            }
            transaction.commit();
        }
        // First creation opens the hot tab; after that the tab last selected is shown again.
        if (tabIndex < 0) {
            tabIndex = INDEX_HOT;
            setTabSelection(INDEX_HOT);
        } else {
            setTabSelection(tabIndex);
        }

        // Reuses existing pages when data is already loaded; otherwise starts the
        // cache-then-network load.
        if (mAdapter != null && marqueeDataList.size() > 0) {
            mAdapter.notifyDataSetChanged();
        } else {
            getSquareMarqueeData();
        }

        return mView;
    }

    /** 初始化广告id列表 */
    private void initAdIds() {
        // Rebuilt from the cache each call; an empty or missing value adds nothing, so the list
        // may end up empty and ads are then never fetched.
        adhub_ids = new ArrayList<String>();
        SharedPreferences sp = getContext().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE);
        String adv2 = sp.getString("adv2", "");
        String adv3 = sp.getString("adv3", "");
        if (!ImageUtils2.isNullOrEmpty(adv2)) {
            adhub_ids.add(adv2);
        }
        if (!ImageUtils2.isNullOrEmpty(adv3)) {
            adhub_ids.add(adv3);
        }
    }

    /** 初始化View及相关操作 */
    private void initView() {
        mMarqueeLayout = (RelativeLayout) mView
                .findViewById(R.id.layout_marquee);
        mViewPager = (ViewPager) mView.findViewById(R.id.whatsnew_viewpager);
        indicator = (CustomIndicator) mView.findViewById(R.id.indicator);
        mTabLayout = (LinearLayout) mView.findViewById(R.id.square_tab_layout);
        mAnimLayout = (LinearLayout) mView.findViewById(R.id.square_anim_layout);
        mBtnLayout = (LinearLayout) mView.findViewById(R.id.square_btn_layout);

        m_hot_btn = (Button) mView.findViewById(R.id.hot);
        m_theme_btn = (Button) mView.findViewById(R.id.theme);
        m_rank_btn = (Button) mView.findViewById(R.id.rank);
        m_search_btn = (ImageView) mView.findViewById(R.id.search);

        m_hot_view = mView.findViewById(R.id.view1);
        m_theme_view = mView.findViewById(R.id.view2);
        m_rank_view = mView.findViewById(R.id.view3);

        // Gives the carousel a 16:9 box at the width in MainUtils.wWidth; for 1080 that is
        // 9*1080/16 = 607 in integer division.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainUtils.wWidth, 9 * MainUtils.wWidth / 16);
        mMarqueeLayout.setLayoutParams(params);

        // Places the tab layout just below the carousel plus 40 dp.
        mTabLayout.setY((9 * MainUtils.wWidth / 16) + MainUtils.dip2px(40));

        m_hot_btn.setOnClickListener(onClick);
        m_theme_btn.setOnClickListener(onClick);
        m_rank_btn.setOnClickListener(onClick);
        m_search_btn.setOnClickListener(onClick);
    }

    @Override
    public void onDestroy() {
        // Drops every queued carousel message so no timed page change runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the private mChildFragmentManager field of the support Fragment by reflection; if
        // the field is missing or access fails, detaching throws instead of carrying on.
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);

            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // These go to the carousel handler, not getHandler(): there SCROLL_TO_UP has
        // MSG_KEEP_SILENT's value, so pausing stops auto-advance.
        if (handler != null && !isUP)
            handler.sendEmptyMessage(SCROLL_TO_UP);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SCROLL_TO_DOWN has MSG_BREAK_SILENT's value on this handler, so resuming queues a new
        // auto-advance after MSG_DELAY.
        if (getActivity() != null && handler != null && !isUP)
            handler.sendEmptyMessage(SCROLL_TO_DOWN);
    }

    public void fetchAd() {
        // Emptying the responses marks a new round, so the first ad to load then clears adHubList.
        adResponses.clear();
        for (int i = 0; i < adhub_ids.size(); i += 1) {
            loadAd(i);
        }
    }

    /**
     * Loaded ad responses, newest first; index i pairs with adHubList and carousel page i.
     */
    final List<NativeAdResponse> adResponses = new ArrayList<NativeAdResponse>();

    private void loadAd(int index) {
        // One request per id; results can come back in any order and each one triggers its own
        // refresh.
        NativeAd nativeAd = new NativeAd(getActivity(), adhub_ids
                .get(index),
                new NativeAdListener() {

                    @Override
                    public void onAdFailed(int code) {
                        LogUtils.d("adhub failed", "errorcode " + code);
                        // A failed ad only refreshes; with an adapter present that is just a
                        // notify.
                        refreshSquareMarqueeView();
                    }

                    @Override
                    public void onAdLoaded(NativeAdResponse response) {
                        // First success of the round: ad items from the previous round are dropped
                        // from adHubList.
                        if (adResponses.size() == 0) {
                            adHubList.clear();
                        }

                        ArrayList<String> urls = response.getImageUrls();
                        MarqueeItem item = new MarqueeItem();
                        // Only the first image of the response is shown.
                        item.imageUrl = urls.get(0);

                        // Prepending to adHubList, adResponses and marqueeDataList together keeps
                        // index i of each pointing at the same ad.
                        adHubList.add(0, item);

                        adResponses.add(0, response);

                        marqueeDataList.add(0, item);
                        // Passing the responses forces a full rebuild so the new ad page gets its
                        // view and tracking.
                        refreshSquareMarqueeView(adResponses);

                        LogUtils.d("adhub success", "url : "
                                + item.imageUrl);
                    }
                });
        nativeAd.loadAd();
    }

    private void getSquareMarqueeData() {
        // Cached pages appear at once, then the network result replaces them.
        showCache();
        // Kept as a final local so the callback can pass it as msg.obj; it hides the carousel
        // field of the same name.
        final MagazineMarqueeHandler handler = new MagazineMarqueeHandler();
        handler.request(mActivity, null,
                new BaseHandler.IRequestCallBack() {
                    // Posts to the inherited handler, so the result is handled by handlerMessage.
                    public void doingCallBack() {
                        getHandler().sendMessage(
                                getHandler().obtainMessage(
                                        REQUEST_MARQUEE_DATA, handler));
                    }
                });
    }

    private void showCache() {
        try {
            SharedPreferences preferences = mActivity.getSharedPreferences("cachedata",
                    Activity.MODE_PRIVATE);
            if (preferences != null) {
                List<MarqueeItem> list = new ArrayList<MarqueeItem>();
                String jsontxt = preferences.getString("cachedata_marquee", null);
                // Text of 100 trimmed characters or fewer is treated as no cache.
                if (jsontxt != null && jsontxt.trim().length() > 100) {
                    JSONObject object = new JSONObject(jsontxt);
                    JSONArray jsonArray = object.getJSONArray("list");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MarqueeItem item = new MarqueeItem()
                                    .fromJson(jsonArray.getJSONObject(i));
                            list.add(item);
                        }
                    }
                }
                // The list is filled completely before marqueeDataList is touched, so a parse
                // error thrown midway leaves the current items unchanged.
                if (list.size() > 0) {
                    marqueeDataList.clear();
                    marqueeDataList.addAll(list);
                    refreshSquareMarqueeView();
                }
            }
        } catch (Throwable e) {

        }
    }

    private void refreshSquareMarqueeView() {
        refreshSquareMarqueeView(null);
    }

    @SuppressLint("InflateParams") private void refreshSquareMarqueeView(
            List<NativeAdResponse> adResponses) {
        // A null argument with an existing adapter only notifies; a non-null argument always
        // rebuilds pages and adapter.
        if (mAdapter != null && adResponses == null) {
            mAdapter.notifyDataSetChanged();
        } else {
            // Pages are rebuilt one per item: the first adHubList.size() use the ad layout, the
            // rest the banner layout.
            pageViewList.clear();
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (int i = 0; i < marqueeDataList.size(); i++) {
                View v;
                if (i < adHubList.size()) {
                    v = inflater.inflate(R.layout.adhub_home_item, null);
                    // Tracking is registered only when responses are passed, and response i
                    // belongs to ad page i.
                    if (adResponses != null) {
                        NativeAdUtil.registerTracking(adResponses
                                .get(i), v, new NativeAdEventListener() {

                            @Override
                            public void onAdWillLeaveApplication() {
                            }

                            @Override
                            public void onAdWasClicked() {
                            }
                        });
                    }
                } else {
                    v = inflater.inflate(R.layout.whats_news_gallery_one,
                            null);
                }
                pageViewList.add(v);
            }
            // With no items the pages stay empty and no adapter or listener is set.
            if (marqueeDataList.size() != 0) {
                indicator.setCount(marqueeDataList.size());
                indicator.setVisibility(View.VISIBLE);
                mAdapter = new SquareMarqueePageAdapter(mActivity,
                        pageViewList, marqueeDataList);
                mViewPager.setAdapter(mAdapter);
                // The adapter gets the responses too; a null list means no ad tracking data.
                mAdapter.setAdResponses(adResponses);

                mViewPager
                        .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                                // Dragging cancels the pending advance; going idle queues the next
                                // one after MSG_DELAY.
                                switch (arg0) {
                                case ViewPager.SCROLL_STATE_DRAGGING:
                                    handler.sendEmptyMessage(
                                            ViewPageHandler.MSG_KEEP_SILENT);
                                    break;
                                case ViewPager.SCROLL_STATE_IDLE:
                                    handler.sendEmptyMessageDelayed(
                                            ViewPageHandler.MSG_UPDATE_IMAGE,
                                            ViewPageHandler.MSG_DELAY);
                                    break;
                                default:
                                    break;
                                }
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageSelected(int arg0) {
                                // The page index grows past the item count, so it is reduced; with
                                // 5 items, page 503 marks item 3.
                                indicator.setCurrentPosition(arg0
                                        % indicator.getCount());

                                // 更新指示器并记录当前页
                                handler.sendMessage(Message.obtain(handler, ViewPageHandler.MSG_PAGE_CHANGED, arg0, 0));
                            }
                        });
                // Starts far from index 0 at a multiple of the count; with 5 items page 500 maps
                // to item 0, which the indicator shows.
                mViewPager.setCurrentItem(marqueeDataList.size() * 100);
                // Restarts the timer; the pending advance it queues is cleared again by any later
                // carousel message.
                handler.sendEmptyMessageDelayed(ViewPageHandler.MSG_BREAK_SILENT,
                        ViewPageHandler.MSG_DELAY);
            }
        }
    }
}

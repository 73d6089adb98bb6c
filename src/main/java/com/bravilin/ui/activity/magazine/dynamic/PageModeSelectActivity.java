/*
 * Hosts two tabs, a single-page list fragment and a multi-page list fragment, and swaps them by
 * hiding one and showing or adding the other in a single fragment transaction. The starting tab
 * and whether the multi tab is offered come from the "index" and "showtype" intent extras. A
 * catalog button opens SelectPageCatalogPopup; when that popup closes, the chosen catalog is
 * stored for the current tab and pushed to that tab's fragment so it reloads its list. After
 * recreation the fragments restored by the system are looked up by tag and reused, not added
 * again.
 */
package com.bravilin.ui.activity.magazine.dynamic;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.ui.fragment.magazine.MultiPageFragment;
import com.bravilin.ui.fragment.magazine.SinglePageFragment;
import com.bravilin.ui.popup.SelectPageCatalogPopup;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;

public class PageModeSelectActivity extends BaseActivity {
    /**
     列表显示方式：单页和多页都显示
     */
    public static final int SHOW_BOTH = 1;
    /**
     列表显示方式：只显示单页
     */
    public static final int SHOW_SINGLE_ONLY = 2;

    private Resources res;
    private ImageView m_back;
    private TextView m_text_back;
    private TextView m_single_page;
    private TextView m_multi_page;
    private View m_single_view;
    private View m_multi_view;
    private Button m_btn_pageCatalog;

    /**
     * Values for selectIndex; any value other than INDEX_SINGLE is treated as the multi tab.
     */
    public static final int INDEX_SINGLE = 1;
    public static final int INDEX_MULTI = 2;
    /**
     * Stays 0 when the intent has no extras, which behaves like SHOW_BOTH because only
     * SHOW_SINGLE_ONLY is tested.
     */
    private int showType; // 参数

    private SinglePageFragment singleFragment;
    private MultiPageFragment multiFragment;
    /**
     * True while the catalog popup is open; kept in step with the catalog button's pressed
     * background.
     */
    private boolean isShowPageCatalog = false;
    private SelectPageCatalogPopup pageCatalogPopup;

    private String selectSingleCataValue="-1"; //默认”-1“为全部
    private String selectMultiCataValue="-1"; //默认”-1“为全部

    private int selectIndex=INDEX_SINGLE; // 默认选中SinglePageFragment

    private void getIntentData() {
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            // Missing keys fall back to the single tab and to showing both tabs.
            selectIndex=bundle.getInt("index", INDEX_SINGLE);
            showType=bundle.getInt("showtype", SHOW_BOTH);
        }

    } // getIntentData()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagemode_select);

        res=getResources();

        getIntentData();

        // 重建时取回系统已恢复的Fragment，避免重复添加
        if (savedInstanceState!=null) {
            // The tags here must match those used in setTabSelection's add calls; otherwise a
            // recreated activity would add a second copy of each fragment.
            FragmentManager fm=getSupportFragmentManager();
            singleFragment=(SinglePageFragment)fm.findFragmentByTag("single_page");
            multiFragment=(MultiPageFragment)fm.findFragmentByTag("multi_page");
        }

        // Views must be bound before setTabSelection, which changes their colours and visibility.
        initView();

        // 按当前选中项显示tab
        setTabSelection();

    }

    private void initView() {
        m_back=(ImageView)findViewById(R.id.back);
        m_text_back=(TextView)findViewById(R.id.text_back);
        m_single_page=(TextView)findViewById(R.id.btn_single_page);
        m_multi_page=(TextView) findViewById(R.id.btn_multi_page);
        m_single_view=findViewById(R.id.view_single_page);
        m_multi_view=findViewById(R.id.view_multi_page);
        m_btn_pageCatalog=(Button)findViewById(R.id.btn_page_catalog);

        m_back.setOnClickListener(clickListener);
        m_text_back.setOnClickListener(clickListener);

        // 只显示单页
        m_single_page.setOnClickListener(clickListener);
        // In single-only mode the multi tab is hidden and loses its listener, so it cannot be
        // selected.
        if (showType==SHOW_SINGLE_ONLY){
            m_multi_page.setVisibility(View.INVISIBLE);
            m_multi_view.setVisibility(View.INVISIBLE);
            m_multi_page.setOnClickListener(null);
        } else {
            m_multi_page.setOnClickListener(clickListener);
        }
        m_btn_pageCatalog.setOnClickListener(clickListener);
    } // initView()

    // 所有跳转按钮点击事件
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                case R.id.text_back:
                    finish();
                    break;
                case R.id.btn_single_page:// 单页 按钮点击事件
                    selectIndex=INDEX_SINGLE;
                    // setTabSelection makes the catalog button visible; this check runs
                    // afterwards, so the button is hidden again when PageUtil has no single-page
                    // categories.
                    setTabSelection();
                    // 单页情况下显示“单页分类”按钮
                    if (PageUtil.singlecatItems.size() > 0) {
                        m_btn_pageCatalog.setVisibility(View.VISIBLE);
                    } else {
                        m_btn_pageCatalog.setVisibility(View.GONE);
                    }
                    break;
                case R.id.btn_multi_page:// 多页 按钮点击事件
                    selectIndex=INDEX_MULTI;
                    setTabSelection();
                    // 多页情况下隐藏“单页分类”按钮
                    m_btn_pageCatalog.setVisibility(View.GONE);
                    break;
                case R.id.btn_page_catalog:
                    // A second tap while the popup is open closes it; the return skips building a
                    // new popup.
                    if (isShowPageCatalog) {
                        // 关闭“单页分类”显示
                        isShowPageCatalog=false;
                        m_btn_pageCatalog.setBackgroundResource(R.drawable.btn_page_catalog);
                        if (pageCatalogPopup!=null && pageCatalogPopup.isShowing()) {
                            pageCatalogPopup.dismiss();
                        }
                        return;
                    }
                    // 打开“单页分类”显示
                    isShowPageCatalog=true;
                    m_btn_pageCatalog.setBackgroundResource(R.drawable.btn_page_catalog_click);
                    // 设置显示数据源，及默认选择的项
                    int showTimes=selectIndex==INDEX_SINGLE?1:2;
                    String selectCatalog =selectIndex==INDEX_SINGLE?selectSingleCataValue:selectMultiCataValue;
                    pageCatalogPopup=new SelectPageCatalogPopup(PageModeSelectActivity.this, showTimes, selectCatalog);
                    // The popup spans the width held in MainUtils.wWidth and drops down below the
                    // catalog button.
                    pageCatalogPopup.setWidth(MainUtils.wWidth);
                    pageCatalogPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    pageCatalogPopup.showAsDropDown(v);

                    // 恢复“单页分类”按钮状态，改变Fragment展示效果
                    pageCatalogPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Runs however the popup closes, by the button or by touching outside,
                            // so the flag and background are reset in both cases.
                            isShowPageCatalog=false;
                            m_btn_pageCatalog.setBackgroundResource(R.drawable.btn_page_catalog);
                            // 重新加载数据列表
                            String catalog= pageCatalogPopup.getSelectCatalog();
                            // An empty selection keeps the previous catalog and leaves the list as
                            // it is.
                            if (StringUtils.isEmpty(catalog)) {
                                return;
                            }
                            if(selectIndex==INDEX_SINGLE) {
                                // The choice is stored and applied only if the tab's fragment
                                // exists; otherwise the old value stays.
                                if(singleFragment!=null) {
                                    selectSingleCataValue=catalog;
                                    singleFragment.setDataChangedByCatalog(selectSingleCataValue);
                                }
                            } else {
                                if(multiFragment!=null) {
                                    selectMultiCataValue=catalog;
                                    multiFragment.setDataChangedByCatalog(selectMultiCataValue);
                                }
                            }

                        }
                    }); // setOnDismissListener()
                    break;
                default:
                    break;
            } // switch
        } // onClick()
    }; // clickListener

    private void setTabSelection() {
        setTabSelectionView();

        // One transaction hides every existing fragment and then shows or adds the selected one,
        // so only one tab's fragment is visible after commit.
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction transaction=fm.beginTransaction();
        // 先隐藏所有Fragment
        hideFragments(transaction);

        if (selectIndex==INDEX_SINGLE) {
            // 单页时，显示“单页分类”按钮
            m_btn_pageCatalog.setVisibility(View.VISIBLE);
            if (singleFragment==null) {
                // Created on first use only; the flag tells the single-page fragment whether the
                // activity is in single-only mode.
                singleFragment=SinglePageFragment.getInstance(showType==SHOW_SINGLE_ONLY);
                transaction.add(R.id.ll_pagemode_select, singleFragment, "single_page");
            } else {
                transaction.show(singleFragment);
            }
        } else {
            // 多页时，隐藏“单页分类”按钮
            m_btn_pageCatalog.setVisibility(View.GONE);
            if (multiFragment==null) {
                multiFragment=new MultiPageFragment();
                transaction.add(R.id.ll_pagemode_select, multiFragment, "multi_page");
            } else {
                transaction.show(multiFragment);
            }
        }

        transaction.commit();
    }

    /**
     * 隐藏所有的Fragment
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Fragments not yet created are skipped, so the first switch to a tab only adds it.
        if (singleFragment!=null) {
            transaction.hide(singleFragment);
        }
        if (multiFragment!=null) {
            transaction.hide(multiFragment);
        }
    }

    /**
     * 先清除所有tab的选中状态，再设置选中tab
     */
    private void setTabSelectionView() {
        // Resetting both tabs first means only the selected tab ends up highlighted, whichever tab
        // was active before.
        clearSelection();
        setSelectionView();
    }

    /**
     * 设置选中tab文字
     */
    private void setSelectionView() {
        if (selectIndex==INDEX_SINGLE) {
            m_single_page.setTextColor(res.getColor(R.color.square_tab_selected));
            m_single_view.setBackgroundColor(res.getColor(R.color.square_tab_selected));
        } else {
            m_multi_page.setTextColor(res.getColor(R.color.square_tab_selected));
            m_multi_view.setBackgroundColor(res.getColor(R.color.square_tab_selected));
        }
    }

    /**
     * 清除所有tab文字颜色为灰色
     */
    private void clearSelection() {
        // Unselected tabs get the grey text colour and a white underline view.
        m_single_page.setTextColor(res.getColor(R.color.square_tab_unselected));
        m_multi_page.setTextColor(res.getColor(R.color.square_tab_unselected));
        m_single_view.setBackgroundColor(res.getColor(R.color.white));
        m_multi_view.setBackgroundColor(res.getColor(R.color.white));
    }

} // PageModeSelectActivity

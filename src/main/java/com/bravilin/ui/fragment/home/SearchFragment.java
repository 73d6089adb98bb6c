/*
 * Drives a search screen made of a text field, a four-way type selector, a detail row that offers
 * to search for the typed text, and a child container that holds a SearchResultFragment. Typing or
 * switching type relabels the detail row and posts HIDE_RESULT, which removes any shown result.
 * Tapping the detail row posts SHOW_RESULT, which puts a new result fragment for the current
 * tabIndex and text into the container. Cancel hides the keyboard and hands control back to the
 * HomeFragment or DynamicFragment given to getInstance.
 */
package com.bravilin.ui.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.ui.fragment.dynamic.DynamicFragment;

/**
 * 搜索
 * 
 * */
public class SearchFragment extends BaseFragment {
    /**
     * These values are passed to SearchResultFragment.getInstance as the search type; tabIndex
     * starts on works to match the default hint.
     */
    public static final int INDEX_WORK = 1;
    public static final int INDEX_AUTHOR = 2;
    public static final int INDEX_TAG = 3;
    public static final int INDEX_ACTIVITY = 4;
    private int tabIndex = INDEX_WORK;

    private static SearchFragment instance;
    private View mView;
    private Activity mActivity;
    /**
     * The child manager keeps the result fragment inside this fragment's own container.
     */
    private FragmentManager fManager;
    private SearchResultFragment resultFragment;

    /** 搜索框 */
    private EditText m_input;

    /***
     * 取消搜索和搜索明细标题
     */
    private TextView m_return, m_detail;

    /***
     * 搜索类型
     */
    private RadioGroup m_searchtype;

    /***
     * 清楚搜索文本按钮
     */
    private TextView m_clear_input;

    /***
     * 搜索明细
     */
    private LinearLayout m_detail_layout;

    private RelativeLayout search_result_list;
    /**
     * The owner set by getInstance; its type decides what cancel does in doCancelBack.
     */
    private BaseFragment sFragment;
    /**
     * Result show and hide go through the handler as messages, not as direct calls from the
     * listeners.
     */
    private static final int SHOW_RESULT = 1;
    private static final int HIDE_RESULT = 2;

    /**
     * Creates a new fragment on every call and records the owner directly in a field.
     */
    public static SearchFragment getInstance(BaseFragment fragment) {
        SearchFragment instance = new SearchFragment();
        instance.sFragment = fragment;
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        fManager = getChildFragmentManager();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.search_return:
                doCancelBack();
                break;
            case R.id.clear_input:
                // Clearing the text also fires the TextWatcher, which hides the detail row and
                // posts HIDE_RESULT as well.
                m_input.setText("");
                m_detail_layout.setVisibility(View.GONE);
                getHandler().sendEmptyMessage(HIDE_RESULT);
                break;
            case R.id.search_detail:
                // The keyboard is closed before results are shown so it does not cover them.
                closeSoftInputSystem();
                m_detail_layout.setVisibility(View.GONE);
                getHandler().sendEmptyMessage(SHOW_RESULT);
                break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.new_square_search_view, container, false);
            m_return = (TextView) mView.findViewById(R.id.search_return);
            m_clear_input = (TextView) mView.findViewById(R.id.clear_input);
            m_detail = (TextView) mView.findViewById(R.id.search_detail);
            m_input = (EditText) mView.findViewById(R.id.search_input);
            m_searchtype = (RadioGroup) mView.findViewById(R.id.search_radiogroup);
            m_detail_layout = (LinearLayout) mView.findViewById(R.id.search_detail_layout);
            search_result_list = (RelativeLayout) mView.findViewById(R.id.search_result_list);
            // Listeners are set once, when the view is first inflated; a reused view keeps them.
            setListener();
        }
        return mView;
    }

    private void setListener() {
        m_return.setOnClickListener(clickListener);
        m_clear_input.setOnClickListener(clickListener);
        m_detail.setOnClickListener(clickListener);
        m_searchtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch sets tabIndex and the hint; if text is present, it relabels the
                // detail row for the new type and hides results that belong to the old type.
                switch (checkedId) {
                case R.id.search_works:
                    tabIndex = INDEX_WORK;
                    m_input.setHint(R.string.search_works);
                    if (m_input.length() > 0) {
                        m_detail.setText("搜索“" + m_input.getText().toString() + "”相关作品");
                        m_detail_layout.setVisibility(View.VISIBLE);
                        getHandler().sendEmptyMessage(HIDE_RESULT);
                    }
                    break;
                case R.id.search_author:
                    tabIndex = INDEX_AUTHOR;
                    m_input.setHint(R.string.search_author);
                    if (m_input.length() > 0) {
                        m_detail.setText("搜索“" + m_input.getText().toString() + "”相关作者");
                        m_detail_layout.setVisibility(View.VISIBLE);
                        getHandler().sendEmptyMessage(HIDE_RESULT);
                    }
                    break;
                case R.id.search_tag:
                    tabIndex = INDEX_TAG;
                    m_input.setHint(R.string.search_tag);
                    if (m_input.length() > 0) {
                        m_detail.setText("搜索“" + m_input.getText().toString() + "”相关标签");
                        m_detail_layout.setVisibility(View.VISIBLE);
                        getHandler().sendEmptyMessage(HIDE_RESULT);
                    }
                    break;
                case R.id.search_activity:
                    tabIndex = INDEX_ACTIVITY;
                    m_input.setHint(R.string.search_activity);
                    if (m_input.length() > 0) {
                        m_detail.setText("搜索“" + m_input.getText().toString() + "”相关活动");
                        m_detail_layout.setVisibility(View.VISIBLE);
                        getHandler().sendEmptyMessage(HIDE_RESULT);
                    }
                    break;
                default:
                    break;
                }
            }
        });

        m_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit drops the shown result, so results appear only after the detail row
                // is tapped again.
                getHandler().sendEmptyMessage(HIDE_RESULT);
                if (s.length() == 0) {
                    m_detail_layout.setVisibility(View.GONE);
                } else {
                    m_detail_layout.setVisibility(View.VISIBLE);
                    // The label follows the current type; with the works tab selected and the text
                    // "cat", the row offers a works search for "cat".
                    switch (tabIndex) {
                    case INDEX_WORK:
                        m_detail.setText("搜索“" + s + "”相关作品");
                        break;
                    case INDEX_AUTHOR:
                        m_detail.setText("搜索“" + s + "”相关作者");
                        break;
                    case INDEX_TAG:
                        m_detail.setText("搜索“" + s + "”相关标签");
                        break;
                    case INDEX_ACTIVITY:
                        m_detail.setText("搜索“" + s + "”相关活动");
                        break;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
        case SHOW_RESULT:
            showSearchResult();
            break;
        case HIDE_RESULT:
            hideSearchResult();
            break;
        }
    }

    /**
     * Each tap builds a new result fragment for the current type and text; replace removes the
     * previous one from the container.
     */
    private void showSearchResult() {
        search_result_list.setVisibility(View.VISIBLE);
        FragmentTransaction ft = fManager.beginTransaction();
        resultFragment = SearchResultFragment.getInstance(tabIndex, SearchResultFragment.HOME_SEARCH, m_input.getText().toString());
        ft.replace(R.id.search_result_list, resultFragment);
        ft.commit();
    }

    private void hideSearchResult() {
        // Skips a fragment already being removed; commitAllowingStateLoss lets the removal go
        // ahead even after the activity has saved its state.
        if (resultFragment != null && !resultFragment.isRemoving()) {
            FragmentTransaction ft = fManager.beginTransaction();
            ft.remove(resultFragment);
            ft.commitAllowingStateLoss();
            resultFragment = null;
            // The container is hidden only when a fragment was actually removed.
            search_result_list.setVisibility(View.GONE);
        }
    }

    /***
     * 取消搜索，返回上一个Fragment
     */
    private void doCancelBack() {
        closeSoftInputSystem();
        // A HomeFragment owner goes back to its last tab, a DynamicFragment owner moves to its
        // last page, and any other owner only loses the keyboard.
        if (sFragment instanceof HomeFragment) {
            HomeFragment hFragment = (HomeFragment) sFragment;
            hFragment.tabIndex = hFragment.lastTabIndex;
            hFragment.setTabSelection(hFragment.lastTabIndex);
        } else if (sFragment instanceof DynamicFragment) {
            DynamicFragment dFragment = (DynamicFragment) sFragment;
            dFragment.moveToLast();
        }
    }

    /*** 隐藏输入法键盘 */
    private void closeSoftInputSystem() {
        if (m_input != null) {
            // The keyboard is hidden using the input field's window token; the null check covers
            // calls made before the view exists.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_input.getWindowToken(), 0);

        }
    }

}

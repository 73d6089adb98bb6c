/*
 * Searches authors by typed text and pages through the results, loading more on pull-up. Typing
 * shows a row that offers to search for the text. Tapping that row hides the keyboard, empties the
 * list, resets the page counter and calls getData(INIT). The request callback posts
 * REQUEST_GET_DATA; handlerMessage shows the error or runs GetDataTask, whose onPostExecute calls
 * doHandlerRequest to replace or extend authorList.
 */
package com.bravilin.ui.activity.mine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.model.Author;
import com.bravilin.BaseActivity;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.SearchAuthorAdapter;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SearchHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity {
	/**
	 * Message codes for handlerMessage; INIT and MORE are request statuses that choose between
	 * replacing and extending the list.
	 */
	private final static int REQUEST_GET_DATA = 101;
	private final static int REQUEST_FOCUS = 102;
	private final static int INIT = 103;
	private final static int MORE = 104;
	private final static int NOMORE_DATA = -1;
	TextView search_return;
	EditText search_txt;
	TextView search_detail;
	/**
	 * Page to request next; it only rises after a reply with rows, and it is set to 0 when a new
	 * search starts.
	 */
	int pagcount = 1;
	/**
	 * Search text of the results currently listed; MORE requests reuse it.
	 */
	private String searchKey = "";
	int screenWidth, screenHeight;
	ImageView clear_input;
	LinearLayout search_detail_layout, search_detail_layout_null;

	ListView defaut_list;
	/**
	 * Handed to the adapter at construction and passed again through setDataSetChanged after each
	 * nonempty page; an INIT reply replaces it with the reply's list.
	 */
	private List<Author> authorList = new ArrayList<Author>();
	private SearchAuthorAdapter adapter;
	private PullToRefreshListView mPullRefreshListView;
	ListView result_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_search_view);

		initView();
	}

	private void initView() {

		search_return = (TextView) findViewById(R.id.search_return);
		clear_input = (ImageView) findViewById(R.id.clear_input);
		search_detail_layout_null = (LinearLayout) findViewById(R.id.search_detail_layout_null);
		search_detail_layout = (LinearLayout) findViewById(R.id.search_detail_layout);
		search_detail = (TextView) findViewById(R.id.search_detail);
		search_txt = (EditText) findViewById(R.id.search_input);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.recommendfriends_list);

		search_return.setOnClickListener(click);
		clear_input.setOnClickListener(click);
		search_detail.setOnClickListener(click);
		search_txt.setOnClickListener(click);
		search_txt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int befroe,
					int count) {
				// Empty text hides the search row; any text hides the empty-result layout and
				// shows the row with the typed text quoted in its label.
				if (s.length() == 0) {
					search_detail_layout.setVisibility(View.GONE);
				} else {
					search_detail_layout_null.setVisibility(View.GONE);
					search_detail_layout.setVisibility(View.VISIBLE);
					search_detail.setText("搜索“" + s + "”相关作者");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		initPullRefreshListView();
	}

	private void initPullRefreshListView() {
		// Only pulling from the bottom is enabled; pull-up fetches the next page of the same
		// search.
		mPullRefreshListView
				.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		initIndicator();
		adapter = new SearchAuthorAdapter(this, this.authorList, 1);
		mPullRefreshListView.setAdapter(adapter);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData(MORE);
			}

			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
	}

	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel("上拉刷新...");
		startLabels.setRefreshingLabel("加载更多中...");
		startLabels.setReleaseLabel("松开刷新...");
	}

	/**
	 * The key is read from the field on INIT and kept, so a pull-up after editing the text pages
	 * the search that is listed. No progress dialog is shown here, even for INIT.
	 */
	private void getData(int status) {
		Bundle data = new Bundle();
		if (status == INIT) {
			searchKey = search_txt.getText().toString();
		}
		data.putString("searchkey", searchKey);
		data.putInt("page", pagcount);
		final SearchHandler handler = new SearchHandler(2);
		// The status is passed to the request and read back through getStatus, which routes the
		// reply to replace or append.
		handler.request(SearchUserActivity.this, data, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(REQUEST_GET_DATA, handler));
			}

		}, status);
	}

	private void doCancelBack() {

		// Hides the keyboard from the search field's window before the activity finishes.
		if (search_txt != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search_txt.getWindowToken(), 0);
		}
		finish();
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_return:
				doCancelBack();
				break;
			case R.id.search_detail:
				if (search_txt != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search_txt.getWindowToken(), 0);
				}
				// Starts a new search. The counter goes to 0, and the list is emptied and redrawn
				// before the INIT request, so old results are gone even if the request fails.
				pagcount = 0;
				search_detail_layout.setVisibility(View.GONE);
				authorList.clear();
				adapter.notifyDataSetChanged();
				getData(INIT);
				break;
			case R.id.clear_input:
				// Setting empty text also fires onTextChanged with length 0, which hides the row
				// as well.
				search_txt.setText("");
				search_detail_layout.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void handlerMessage(Message msg) {
		// Every message dismisses any open dialog first.
		dismissDialog();
		switch (msg.what) {
		case REQUEST_GET_DATA: {
			SearchHandler handler = (SearchHandler) msg.obj;
			if (!StringUtils.isEmpty(handler.getErrorMsg())) {
				// A failed new search shows the error background; a failed pull-up only shows the
				// message.
				if (handler.getStatus() == INIT) {
					setErrorBackground(mPullRefreshListView, true);
				}
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				// Stops the pull indicator here because GetDataTask, which normally does it, is
				// skipped on error.
				mPullRefreshListView.onRefreshComplete();
			} else {
				setErrorBackground(mPullRefreshListView, false);
				new GetDataTask().execute(new SearchHandler[] { handler });
			}
			break;
		}
		case NOMORE_DATA:
			DialogUtils.showLongToast(this, "没有更多数据了!");
			break;
		case REQUEST_FOCUS: {
			AddFocusHandler handler = (AddFocusHandler) msg.obj;
			if (!StringUtils.isEmpty(handler.getErrorMsg())) {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			} else {
				// After a successful follow, the main screen switches tab and this screen closes;
				// on error it stays open.
				MainActivity.instance.getHandler().sendEmptyMessage(MainActivity.SET_TO_TAB);
				finish();
			}
			break;
		}
		}
	}

	/**
	 * The list is updated in onPostExecute, which then refreshes the adapter and ends the pull
	 * indicator, including after an empty page.
	 */
	private class GetDataTask extends AsyncTask<SearchHandler, Void, SearchHandler> {
		protected SearchHandler doInBackground(SearchHandler... args) {
			return args[0];
		}

		protected void onPostExecute(SearchHandler handler) {
			doHandlerRequest(handler);
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}

	private void doHandlerRequest(SearchHandler response) {
		List<Author> rets = response.getResultList();
		// Example: after a tap, pagcount is 0. A reply with rows replaces authorList and makes the
		// counter 1. The next pull-up asks for page 1; if it has rows, they are appended and the
		// counter becomes 2. An empty or null reply keeps the counter and posts NOMORE_DATA, which
		// shows a toast.
		if (rets != null && rets.size() > 0) {
			pagcount++;
			switch (response.getStatus()) {
			case INIT:
				authorList = rets;
				adapter.setDataSetChanged(authorList);
				break;
			case MORE:
				authorList.addAll(rets);
				adapter.setDataSetChanged(authorList);
				break;
			}
		} else {
			getHandler().sendEmptyMessage(NOMORE_DATA);
		}
	}

}

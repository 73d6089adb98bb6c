/*
 * Shows a pull-to-refresh grid of themes for the theme named in the launching intent, loading
 * pages through ThemeMoreHandler. Each request carries an operation code: 2 for the first load
 * from onCreate, 3 for pull-down (page 1, replace the list) and 4 for pull-up (current page,
 * append). The handler's callback posts message 1, and handlerMessage then updates page and the
 * shared themes list the adapter shows. ThemeRefreshTask notifies the adapter and ends the refresh
 * animation, waiting first if the request was recent.
 */
package com.lz.social.square.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.R;
import com.lz.social.model.ThemeItem;
import com.lz.social.square.handler.ThemeMoreHandler;
import com.lz.social.square.theme.MoreThemeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.bravilin.BaseActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题浏览
 * 
 */
public class MorThemeActivity extends BaseActivity implements View.OnClickListener {
	private GobackView backView;

	private String theme = "";

	private PullToRefreshGridView gridView;

	private List<ThemeItem> themes = new ArrayList<ThemeItem>();

	private MoreThemeAdapter adapter;

	/**
	 * Set at each request and read by ThemeRefreshTask to decide whether to delay the refresh.
	 */
	private long lastRequestTime;

	private void readThemeExtra() {
		if (getIntent() == null) {
			return;
		}

		Bundle bundle = getIntent().getExtras();
		// The extras are read without a null check, so the launching intent must carry a bundle.
		// The theme string is sent with every request.
		theme = bundle.getString("theme");
	}

	private void initViews() {
		backView = (GobackView) findViewById(R.id.pic_back);
		gridView = (PullToRefreshGridView) findViewById(R.id.pull_grid_theme_more);
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				true, true));
		backView.setOnClickListener(this);
	}

	private void setupList() {
		setupPullLabels();

		// The adapter wraps the themes list itself, so later additions to that list appear once
		// notifyDataSetChanged runs.
		adapter = new MoreThemeAdapter(this, themes);
		gridView.setAdapter(adapter);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Pull-down requests page 1 and replaces the list (operation 3). page is reset only
				// when that page arrives.
				requestThemes(3);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				requestThemes(4);
			}
		});
	}

	private void setupPullLabels() {
		ILoadingLayout startLabels = gridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = gridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载更多中...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * Next page to ask for on operations 2 and 4; it advances only after a successful response
	 * with items.
	 */
	private int page = 1;

	private void requestThemes(int operation) {
		lastRequestTime = System.currentTimeMillis();

		Bundle bundle = new Bundle();
		bundle.putInt("page", operation == 3 ? 1 : page);
		bundle.putString("theme", theme);

		final ThemeMoreHandler handler = new ThemeMoreHandler();
		handler.requestMore(getApplicationContext(), bundle, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				// Passes the finished handler to the activity as message 1, so the result is
				// processed in handlerMessage's case 1.
				getHandler().sendMessage(getHandler().obtainMessage(1, handler));
			}
		}, operation);
	}

	private void replaceThemes(List<ThemeItem> items) {
		themes.clear();
		themes.addAll(items);
		new ThemeRefreshTask().execute();
	}

	private void appendThemes(List<ThemeItem> items) {
		themes.addAll(items);
		// The first load is where setupList runs, so the adapter and the pull listeners exist only
		// after a first page with items has arrived.
		setupList();
	}

	private void appendMoreThemes(List<ThemeItem> items) {
		themes.addAll(items);
		new ThemeRefreshTask().execute();
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case 1:
			ThemeMoreHandler handler = (ThemeMoreHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<ThemeItem> items = handler.getItems();
				// An empty page only stops the refresh indicator. page and the list stay as they
				// were, so the next pull-up asks for the same page again.
				if (items == null || items.size() <= 0) {
					gridView.onRefreshComplete();
					return;
				}
				// Example: after the first load, page is 2. A pull-up requests page 2 and moves
				// page to 3. A pull-down requests page 1, resets page to 1 here and then to 2, so
				// the next pull-up asks for page 2.
				if (handler.getRequestType() == 3)
					page = 1;
				page++;
				switch (handler.getRequestType()) {
				case 2:
					appendThemes(items);
					break;
				case 3:
					replaceThemes(items);
					break;
				case 4:
					appendMoreThemes(items);
					break;
				}

			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
				gridView.onRefreshComplete();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_back:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_theme_view);
		readThemeExtra();
		initViews();
		requestThemes(2);
	}

	/**
	 * 距上次请求不足两秒时先等待，再刷新列表并结束下拉状态
	 */
	private class ThemeRefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The wait is a full two seconds, not the remaining time. A response arriving 500 ms
			// after its request therefore finishes refreshing about 2.5 s after that request.
			if (System.currentTimeMillis() - lastRequestTime < 2 * 1000) {
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					// ugly do nothing
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			adapter.notifyDataSetChanged();
			gridView.onRefreshComplete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

package com.lz.social.square;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down header and a "more" footer. Pulling the list down from its top and
 * releasing asks the listener to refresh; tapping the footer (or, with auto fetch, scrolling to the
 * end) asks it for more. The notify methods may be called from any thread.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private static final int PULL_DISTANCE = 60; // dp

	private final TextView header;
	private final TextView footer;
	private final ListView listView;
	private OnPullDownListener listener;
	private boolean headerEnabled = false;
	private boolean autoFetchMore = false;
	private int autoFetchIndex = 1;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private float downY = -1;

	public PullDownView(Context context) {
		this(context, null);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int pad = dp(12);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(pad, pad, pad, pad);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(context);
		addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(pad, pad, pad, pad);
		footer.setText("更多");
		footer.setVisibility(GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchMore();
			}
		});
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (autoFetchMore && total > 0 && first + visible >= total - autoFetchIndex + 1)
					fetchMore();
			}
		});
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		this.listener = listener;
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * With enable, reaching the last {@code index} rows of the list fetches more by itself;
	 * otherwise more comes only from a tap on the footer.
	 */
	public void enableAutoFetchMore(boolean enable, int index) {
		autoFetchMore = enable;
		autoFetchIndex = Math.max(1, index);
	}

	/** Allows pulling down to refresh. */
	public void showHeader() {
		headerEnabled = true;
	}

	public void hideHeader() {
		headerEnabled = false;
		header.setVisibility(GONE);
	}

	public void showFooter() {
		footer.setVisibility(VISIBLE);
	}

	public void hideFooter() {
		footer.setVisibility(GONE);
	}

	/** Ends the refresh started by a pull. */
	public void notifyDidRefresh() {
		post(new Runnable() {
			@Override
			public void run() {
				refreshing = false;
				header.setVisibility(GONE);
			}
		});
	}

	/** Ends the fetch started from the footer. */
	public void notifyDidMore() {
		post(new Runnable() {
			@Override
			public void run() {
				loadingMore = false;
				footer.setText("更多");
			}
		});
	}

	private void fetchMore() {
		if (loadingMore || listener == null)
			return;
		loadingMore = true;
		footer.setText("加载中...");
		listener.onMore();
	}

	private boolean atTop() {
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (headerEnabled && !refreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && atTop())
					downY = ev.getY();
				if (downY >= 0 && ev.getY() - downY > dp(10)) {
					header.setVisibility(VISIBLE);
					header.setText(ev.getY() - downY > dp(PULL_DISTANCE) ? "松开刷新..." : "下拉刷新...");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downY >= 0 && ev.getY() - downY > dp(PULL_DISTANCE) && listener != null) {
					refreshing = true;
					header.setText("正在刷新...");
					listener.onRefresh();
				} else if (!refreshing) {
					header.setVisibility(GONE);
				}
				downY = -1;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}

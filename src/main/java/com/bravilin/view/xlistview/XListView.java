/*
 * The header height, kept in headerContent's layout params, is the state the touch handler drives.
 * Moves at the top of the list grow or shrink it. On release it either settles at the refresh
 * height and calls onRefresh, or collapses. While refreshing is set, pulls are ignored until
 * stopRefresh resets the height and the hint. pullLoading likewise blocks footer taps until
 * stopLoadMore.
 */
package com.bravilin.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down header and a load-more footer. Pulling the list down from its top
 * past the header's height and releasing asks the listener to refresh (the chat loads older
 * messages this way); with pull-load enabled, a tap on the footer asks it to load more. The header
 * shows a hint (one text while pulling, another once a release will refresh) and the time of the
 * last refresh.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Damps the pull: a 90 px finger move grows the header by 90 / 1.8 = 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int REFRESH_HEIGHT = 60; // dp

	private IXListViewListener listener;
	private final LinearLayout headerContent;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	private String hintNormal = "下拉刷新";
	private String hintReady = "松开刷新数据";
	private boolean pullLoading = false;
	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	/**
	 * -1 means no gesture is tracked; the next event's raw y becomes the starting point.
	 */
	private float lastY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setText(hintNormal);
		headerTime = new TextView(context);
		headerContent.addView(headerHint);
		headerContent.addView(headerTime);
		// The header starts at height 0, so it takes no space until pulled.
		header.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so the header isn't treated as a clickable list item.
		addHeaderView(header, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int pad = dp(12);
		footer.setPadding(pad, pad, pad, pad);
		footer.setText("查看更多");
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footerWrap = new LinearLayout(context);
		footerWrap.setGravity(Gravity.CENTER);
		footerWrap.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(footerWrap, null, false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setHeaderHintVisibility(boolean visible) {
		headerHint.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHeaderTimeVisibility(boolean visible) {
		headerTime.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** normal: shown while pulling; ready: shown once a release will refresh. */
	public void setRefreshHint(String normal, String ready) {
		hintNormal = normal;
		hintReady = ready;
		headerHint.setText(normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		// Height and hint are reset even when no refresh was running.
		if (refreshing) {
			refreshing = false;
		}
		setHeaderHeight(0);
		headerHint.setText(hintNormal);
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			footer.setText("查看更多");
		}
	}

	private void startLoadMore() {
		// onLoadMore fires once per load; further taps are ignored until stopLoadMore clears
		// pullLoading.
		if (!pullLoadEnable || pullLoading)
			return;
		pullLoading = true;
		footer.setText("正在加载...");
		if (listener != null)
			listener.onLoadMore();
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Clamped at 0, so an upward drag can't make the height negative.
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1)
			lastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulls only when the first row is showing. Once the header is open, upward moves
			// shrink it too: a 40 px header with a delta of -90 gives 40 - 50, which is clamped to
			// 0.
			if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				headerHint.setText(getHeaderHeight() > dp(REFRESH_HEIGHT) ? hintReady : hintNormal);
				// Keeps the list on its first row while the header changes. Returning true stops
				// ListView from also scrolling for this move.
				setSelection(0);
				return true;
			}
			break;
		// Up, cancel and any other action end the gesture and reset lastY.
		default:
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				// Past 60 dp (180 px at density 3), the header settles at exactly that height
				// while refreshing. Below it, the header collapses without calling the listener.
				if (getHeaderHeight() > dp(REFRESH_HEIGHT)) {
					refreshing = true;
					setHeaderHeight(dp(REFRESH_HEIGHT));
					if (listener != null)
						listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Moves that don't pull the header, and all other actions, still reach ListView for normal
		// scrolling.
		return super.onTouchEvent(ev);
	}
}

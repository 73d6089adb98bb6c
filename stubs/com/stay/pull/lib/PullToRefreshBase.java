// Stand-in for the pull-to-refresh list library: a frame around a list or grid; a downward drag from its top calls the refresh listener.
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends AbsListView> extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final T refreshableView;
    private final int pullDistance;
    private Runnable refreshListener;
    private boolean pullEnabled = true, allowScroll = true, refreshing, downAtTop;
    private float downY;

    PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, 0, 0, 0); // the attrs' padding goes to the inner view
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        refreshListener = listener == null ? null : listener::onRefresh;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /** false: drags neither scroll the list nor pull (taps still go through). */
    public void setAllowScroll(boolean allow) {
        allowScroll = allow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            downAtTop = isAtTop();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!allowScroll)
                return true;
            break;
        case MotionEvent.ACTION_UP:
            // Unlike the library, no pull header or loading view is added and nothing moves while
            // dragging; only a release more than four touch slops below the press, begun with the
            // list at its top, calls the listener.
            if (pullEnabled && allowScroll && downAtTop && !refreshing && refreshListener != null
                    && ev.getY() - downY > pullDistance) {
                refreshing = true;
                refreshListener.run();
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        T v = refreshableView;
        return v.getChildCount() == 0
                || (v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop());
    }
}

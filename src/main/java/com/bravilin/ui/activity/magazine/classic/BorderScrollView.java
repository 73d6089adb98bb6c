/*
 * ScrollView subclass that, on every scroll change, compares the scroll offset with its first
 * child's height and calls the border listener.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when a scroll reaches the top or the bottom of its content.
 */
public class BorderScrollView extends ScrollView {

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	private OnBorderListener onBorderListener;

	public BorderScrollView(Context context) {
		super(context);
	}

	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBorderListener(OnBorderListener onBorderListener) {
		this.onBorderListener = onBorderListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onBorderListener == null || getChildCount() == 0)
			return;
		View content = getChildAt(0);
		// Example: a child of 1000 px in a 400 px view at t=600 gives onBottom. A child no taller
		// than the view reaches onBottom even at t=0, so onTop is not called then; both fire again
		// on each scroll event at a border.
		if (t + getHeight() >= content.getMeasuredHeight())
			onBorderListener.onBottom();
		else if (t == 0)
			onBorderListener.onTop();
	}
}

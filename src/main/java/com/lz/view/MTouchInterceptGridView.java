package com.lz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A GridView shown inside a list or grid cell (the covers of an album). It takes no touches, so a
 * tap or long press on it reaches the cell around it.
 */
public class MTouchInterceptGridView extends GridView {

	public MTouchInterceptGridView(Context context) {
		super(context);
	}

	public MTouchInterceptGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MTouchInterceptGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}

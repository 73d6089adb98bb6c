package com.bravilin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.lz.R;

/**
 * Page canvas of the dynamic-magazine editor. It holds the shown page at index 0 and at most the
 * page being left at index 1. A fling asks the listener for the neighbouring page and slides it in:
 * right to left for the next page, left to right for the previous one.
 */
public class PageViewFlipper extends ViewFlipper {

	public interface OnViewFlipperListener {
		View getNextView();

		View getPreviousView();
	}

	private OnViewFlipperListener listener;

	/** Fed by the hosting screen, which receives the touch events. */
	public GestureDetector.SimpleOnGestureListener myGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (listener == null || e1 == null || e2 == null)
				return false;
			float dx = e2.getX() - e1.getX();
			if (Math.abs(dx) < 50 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
				return false;
			if (dx < 0)
				flip(listener.getNextView(), R.anim.in_from_right, R.anim.out_to_left);
			else
				flip(listener.getPreviousView(), R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
	};

	public PageViewFlipper(Context context) {
		super(context);
	}

	public PageViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewListener(OnViewFlipperListener listener) {
		this.listener = listener;
	}

	private void flip(View page, int inAnim, int outAnim) {
		// null: no page on that side
		if (page == null)
			return;
		if (getChildCount() == 2)
			removeViewAt(1);
		if (page.getParent() != null)
			((android.view.ViewGroup) page.getParent()).removeView(page);
		setInAnimation(getContext(), inAnim);
		setOutAnimation(getContext(), outAnim);
		addView(page, 0);
		setDisplayedChild(0);
	}
}

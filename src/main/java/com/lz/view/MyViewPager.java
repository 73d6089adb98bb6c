package com.lz.view;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * A pager that can block swipes per direction and ignore touches unless setTouchIntercept(true)
 * was called.
 */
public class MyViewPager extends ViewPager{
	/**是否拦截右滑*/
	private boolean left = true;
	/**是否拦截左滑*/
	private boolean right = true;
		
	public MyViewPager(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
	}
	
	float startPoint;
	float endPoint;
	private boolean willIntercept = false;
	@Override ///ViewPager是继承ViewGroup 所以这个方法是ViewGroup的
	public boolean onInterceptTouchEvent (MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	startPoint = event.getX();
	    	endPoint = startPoint;
	        break;
	    case MotionEvent.ACTION_MOVE:
	    case MotionEvent.ACTION_UP:
	    	endPoint = event.getX();
			break;
	    }
		// Direction comes from the DOWN x and the latest MOVE or UP x positions. A finger moving right (endPoint >
		// startPoint) is gated by left, and moving left by right. DOWN is always passed on.
		if (event.getAction() == MotionEvent.ACTION_DOWN || endPoint > startPoint && left == true ||endPoint < startPoint && right == true) {
			try {
				result = super.onInterceptTouchEvent(event);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Returns true even when not forwarding, so touches are consumed without paging.
		boolean result = true;
		try {
			if(willIntercept)
				result =  super.onTouchEvent(event);

		} catch (Exception e) {}
		return result;
	}
	
	public void setStartPoint(float startPoint){
		this.startPoint = startPoint;
	}
	
	public void setTouchIntercept(boolean bool){
		willIntercept = bool;
	}
	
	public boolean isTouchIntercept(){
		return willIntercept;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}
}

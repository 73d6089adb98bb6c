/*
 * A ViewPager whose paging can be switched off entirely or limited to one swipe direction, and
 * whose touch releases restart ImageViewPager's shared timer task. onInterceptTouchEvent tracks
 * the swipe's start and latest x to decide whether the pager may claim the gesture. onTouchEvent
 * forwards events to ViewPager only while setTouchIntercept(true) is in effect.
 */
package com.lz.imageview.share;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lz.imageview.ImageViewPager;

public class MyPager extends ViewPager {
	private boolean interceptEnabled;
	/**
	 * Shared static flag: 1 right after an UP handled here, 0 after any other event; it is only
	 * updated while interception is on and the ImageViewPager timer is enabled.
	 */
	public static int releaseFlag=0;
	private boolean leftEnabled,rightEnabled;
	public MyPager(Context context) {
		super(context);
		interceptEnabled=false;
		leftEnabled=true;
		rightEnabled=true;
	}

	public MyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		interceptEnabled=false;
		leftEnabled=true;
		rightEnabled=true;
	}

	public boolean isLeftEnabled() {
		return leftEnabled;
	}
	float startX,endX;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result=false;
		switch ( event.getAction()){
		case MotionEvent.ACTION_DOWN: 
			startX=event.getX(); 
			break; 
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP: 
			endX=event.getX(); 
			break; 
		}
		// Direction comes from the last DOWN x position and the latest MOVE or UP x position.
		// DOWN always reaches the pager. Swipes toward a disabled side are never
		// intercepted.
		if(event.getAction()==MotionEvent.ACTION_DOWN||endX>startX&&leftEnabled||endX<startX&&rightEnabled){
			try{
				result=super.onInterceptTouchEvent(event);
			}catch(Exception e){
				
			}
		}
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With interception off, every event is reported as consumed but never reaches ViewPager,
		// so the page cannot be dragged.
		boolean handled=true;
		try{
			if(interceptEnabled){
				if(!ImageViewPager.timerDisabled){
					// Each release cancels any pending task and schedules a new one 1000 ms later,
					// so the task runs one second after the last release.
					if(event.getAction()==MotionEvent.ACTION_UP){
						releaseFlag=1;
						if (ImageViewPager.timerTask != null) {
							ImageViewPager.timerTask.cancel();
						}
						ImageViewPager.timerTask=ImageViewPager.newTimerTask();
						ImageViewPager.timer.schedule(ImageViewPager.timerTask, 1000);
					}else{
						releaseFlag=0;
					}
				}
				handled=super.onTouchEvent(event);
			}
		}catch(Exception e){
		}
		return handled;
	}

	public void setTouchIntercept(boolean arg){
		interceptEnabled=arg;
	}
	public void setLeft(boolean arg){
		leftEnabled=arg;
	}
	
	public void setRight(boolean arg){
		rightEnabled=arg;
	}
	
	/**
	 * Overrides the start x used by the direction test in onInterceptTouchEvent.
	 */
	public void setStartPoint(float arg){
		startX=arg;
	}

}

/*
 * Linear layout that copies its own touch state onto the children tagged "icon" and "text": both
 * are pressed on touch down and released on up or cancel.
 */
package com.bravilin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuItemLayout extends LinearLayout {
	ImageView icon;
	TextView text;

	
	public MenuItemLayout(Context context) {
		super(context);
		
	}
	
	public MenuItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initVew() {
		icon = (ImageView) findViewWithTag("icon");
		text = (TextView) findViewWithTag("text");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The children are looked up by tag on the first touch down and kept from then on.
			if(icon == null || text == null) {
				initVew();
			}
			icon.setPressed(true);
			text.setPressed(true);
		}

	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			icon.setPressed(false);
			text.setPressed(false);
		}
		return super.onTouchEvent(event);
	}
	
}

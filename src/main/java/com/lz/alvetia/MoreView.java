/*
 * Custom view that shows a "more" text label with an icon to its right, built in code, and swaps
 * text color, icon and background while it is pressed. Both constructors build the children
 * through initViews, and onTouchEvent only restyles before passing the event on.
 */
package com.lz.alvetia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;

/**
 * 显示“更多”文字，带图标
 */
public class MoreView extends RelativeLayout {

	ImageView icon;
	TextView label;
	
	public MoreView(Context context) {
		super(context);
		this.initViews(context);
	}

	public MoreView(Context context, AttributeSet atts) {
		super(context, atts);
		this.initViews(context);
	}

	// Method to handle translating from DP to PX
	private float dpToPx(float input) {
		Resources r = getResources();
		return input * r.getDisplayMetrics().density + 0.5f;
	}

	
	private void initViews(Context context) {

		// Create the "more" text label
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		label = new TextView(context);
		// Fixed ids let the icon's RIGHT_OF rule point at the label, so this id must be set before
		// params2 is built.
		label.setId(401);
		label.setLayoutParams(params);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.rgb(71, 71, 71));
		label.getPaint().setTextSize(dpToPx(16));
		label.setText(R.string.more_vmook);
		label.setPadding(3, 3, 3, 3);
		label.setFocusable(false);
		label.setFocusableInTouchMode(false);

		// Create layout parameters
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.RIGHT_OF, label.getId());
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Create the "more" icon right of the label
		icon = new ImageView(context);
		icon.setId(402);
		icon.setLayoutParams(params2);
		icon.setScaleType(ScaleType.CENTER_INSIDE);
		icon.setImageResource(R.drawable.more);
		icon.setFocusable(false);
		icon.setFocusableInTouchMode(false);
		icon.setClickable(false);

		this.addView(label);
		this.addView(icon);

		// Alpha 0, so the unpressed view is fully transparent; onTouchEvent restores this same
		// value on release.
		setBackgroundColor(Color.argb(0, 255, 255, 255));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Pressed look. Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change it.
			label.setTextColor(Color.rgb(255, 255, 255));
			icon.setImageResource(R.drawable.more_click);
			setBackgroundResource(R.drawable.goback_style);
		}
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			label.setTextColor(Color.rgb(71, 71, 71));
			icon.setImageResource(R.drawable.more);
			setBackgroundColor(Color.argb(0, 255, 255, 255));
		}
		// Passing the event to the superclass keeps normal click handling after the restyling.
		return super.onTouchEvent(event);
	}

}

/*
 * A back button assembled in code: an icon with a text label to its right, the icon stretched to
 * the label's top and bottom edges. Touches switch the label colour, icon and background to a
 * pressed look on down and restore the resting look on up or cancel. Every event is then passed to
 * the RelativeLayout handling, so click detection still runs.
 */
package com.lz.communityshare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;

public class GobackView extends RelativeLayout {
	TextView title;
	ImageView logoView;
	TextView textView ;
	ImageView checkedView;
	ImageView imageView;
	TextView statusView;
	int status = 0;
	boolean checked = false;
	public GobackView(Context context) {
		super(context);
		this.initView(context);
	}
	
	public GobackView(Context context, AttributeSet atts ) {
		super(context,atts);
		this.initView(context);
	}
	
	private void initView (Context context){
		RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView = new ImageView(context);
		// Fixed ids let the RIGHT_OF and ALIGN_TOP/ALIGN_BOTTOM rules below refer to the two
		// children.
		imageView.setId(41);
		imageView.setLayoutParams(iParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.go_back_click_up);
		imageView.setFocusable(false);
		imageView.setFocusableInTouchMode(false);
		imageView.setClickable(false);

		
		RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		textView = new TextView(context);
		textView.setId(42);		
		textView.setLayoutParams(tParams);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.rgb(71, 71, 71));
		textView.getPaint().setTextSize(dip2px(16));
		textView.setText(R.string.back);
		textView.setPadding(3, 3, 3, 3);
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		// These rules go onto iParams after the label has its id; iParams is already attached to
		// the icon, so they apply at the next layout.
		iParams.addRule(RelativeLayout.ALIGN_TOP,textView.getId());
		iParams.addRule(RelativeLayout.ALIGN_BOTTOM,textView.getId());

		
		this.addView(imageView);
		this.addView(textView);
		setBackgroundColor(Color.argb(0, 255, 255, 255));
	}

	/**
	 * Scales by screen density and adds 0.5 without truncating, so 16 dip at density 2.0 gives
	 * 32.5 pixels.
	 */
	private float dip2px(float dipValue) {
		float scale = this.getResources().getDisplayMetrics().density;
		return dipValue * scale + 0.5f;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			textView.setTextColor(Color.rgb(255, 255, 255));
			imageView.setImageResource(R.drawable.go_back_onclick);
			this.setBackgroundResource(R.drawable.goback_style);
		}
		
		
		// Cancel is handled too, so the pressed look is cleared when the gesture is aborted.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			textView.setTextColor(Color.rgb(71, 71, 71));
			imageView.setImageResource(R.drawable.go_back_click_up);
		
			setBackgroundColor(Color.argb(0, 255, 255, 255));
		}
		return super.onTouchEvent(event);
	}
}

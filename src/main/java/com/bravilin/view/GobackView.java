/*
 * Builds a back button out of an icon with a text label placed to its right. While the button is
 * touched, the icon switches to a pressed image and the label turns red. Each constructor sets the
 * image and text resource ids and then calls initView, which needs those ids already in place.
 */
package com.bravilin.view;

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

	public int pressImgId;
	public int normalImgId;
	public int textId;
	public ImageView imageView;
	public TextView textView;

	public GobackView(Context context, int normalImgId, int pressImgId,
			int resId) {

		super(context);
		this.normalImgId = normalImgId;
		this.pressImgId = pressImgId;
		this.textId = resId;
		initView(context);

	}

	public GobackView(Context context) {
		super(context);
		this.normalImgId = R.drawable.go_back_click_up;
		this.pressImgId = R.drawable.go_back_onclick;
		this.textId = R.string.back;
		initView(context);
	}
	
	public GobackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.normalImgId = R.drawable.go_back_click_up;
		this.pressImgId = R.drawable.go_back_onclick;
		this.textId = R.string.back;
		initView(context);
	}
	
	/**
	 * Adds 0.5 as a rounding offset but returns a float. Example: 13 dip at density 2.0 gives 26.5
	 * px.
	 */
	private float dip2px(float dipValue){
		float scale = getResources().getDisplayMetrics().density;
		return dipValue * scale + 0.5f;
	}

	private void initView(Context context) {

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageView = new ImageView(context);
		// The fixed ids 41 and 42 let the RelativeLayout rules point at these children.
		imageView.setId(41);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(normalImgId);
		imageView.setFocusable(false);
		imageView.setFocusableInTouchMode(false);
		// Neither child takes focus or clicks, so touches reach this layout's onTouchEvent.
		imageView.setClickable(false);

		RelativeLayout.LayoutParams tparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tparams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		textView = new TextView(context);
		textView.setId(42);
		textView.setLayoutParams(tparams);
		textView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.parseColor("#666666"));
		// Paint.setTextSize works in pixels, which is why the dip value is converted first.
		textView.getPaint().setTextSize(dip2px(13));
		textView.setText(textId);
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		// Aligning to the text's top and bottom makes the icon exactly as tall as the label. These
		// rules are added after setLayoutParams but still apply, because they change the same
		// params object.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
		params.addRule(RelativeLayout.ALIGN_TOP, textView.getId());

		addView(imageView);
		addView(textView);
		setBackgroundColor(Color.argb(0, 255, 255, 255));

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			textView.setTextColor(Color.parseColor("#c11924"));
			imageView.setImageResource(pressImgId);

		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			textView.setTextColor(Color.parseColor("#666666"));
			imageView.setImageResource(normalImgId);

		}

		// Passing the event to super keeps normal click handling working.
		return super.onTouchEvent(event);
	}

	/**
	 * Replaces all three ids and shows the normal image right away, even in the middle of a press.
	 */
	public void setBtnIds(int normalImgId, int pressImgId, int resId) {
		this.normalImgId = normalImgId;
		this.pressImgId = pressImgId;
		this.textId = resId;
		imageView.setImageResource(normalImgId);
		textView.setText(textId);
	}

	public void setTextId(int resId) {
		this.textId = resId;
		textView.setText(textId);
	}
}

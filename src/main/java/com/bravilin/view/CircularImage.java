/*
 * Clips the ImageView's normal drawing to the largest circle centred in the view.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片(头像)：内容裁剪为内切于视图的圆。
 */
public class CircularImage extends ImageView {

	private final Path mClip = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Before layout the size is zero, and nothing is drawn.
		if (w == 0 || h == 0) {
			return;
		}
		mClip.reset();
		// Example: a 100×60 view gives a circle centred at (50,30) with radius 30.
		mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

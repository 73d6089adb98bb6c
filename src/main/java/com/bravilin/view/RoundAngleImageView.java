/*
 * Clips the image's drawing to a rounded rectangle. The radius is fixed in pixels at construction,
 * and each draw rebuilds the clip path from the view's current size before the image paints.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：四个角裁剪为半径 5dp 的圆角。
 */
public class RoundAngleImageView extends ImageView {

	private final Path mClip = new Path();
	private final RectF mRect = new RectF();
	private float mRadius;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 5 dp in pixels; at density 3 this gives a 15 px radius.
		mRadius = 5 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// With a zero width or height the view returns early, so nothing is drawn.
		if (w == 0 || h == 0) {
			return;
		}
		mRect.set(0, 0, w, h);
		mClip.reset();
		mClip.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		// Save and restore keep the clip from affecting later drawing on the shared canvas.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

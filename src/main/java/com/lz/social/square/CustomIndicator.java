/*
 * Draws count dots of radius 3dp, 8dp apart, centred in one row; the dot at currentPosition is
 * opaque white and the rest half-transparent white. Setting the count also resets the position and
 * re-measures, while setting the position only redraws.
 */
package com.lz.social.square;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 广场轮播图的页码圆点：count 个点居中一行，当前页的点高亮。
 */
public class CustomIndicator extends View {

	private int count;
	private int currentPosition;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private float space;

	public CustomIndicator(Context context) {
		this(context, null);
	}

	public CustomIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 3 * density;
		space = 8 * density;
	}

	public int getCount() {
		return count;
	}

	/** 设置点数，当前页回到第一页 */
	public void setCount(int count) {
		this.count = count;
		this.currentPosition = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int position) {
		this.currentPosition = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the dots plus the gaps between them: with count 3 at density 2 that is 3*12 +
		// 2*16 = 68px plus padding. Math.max keeps the gap term at 0 when count is 0.
		int width = (int) (count * 2 * radius + Math.max(0, count - 1) * space) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		float total = count * 2 * radius + (count - 1) * space;
		// Starts at the first dot's centre, using the actual width, which can differ from the
		// measured one, so the row stays centred.
		float x = (getWidth() - total) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPosition ? Color.WHITE : 0x80FFFFFF);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + space;
		}
	}
}

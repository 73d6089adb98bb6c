package com.bravilin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture frame of a template page: the picture fills the view, with a border of the page's
 * width and colour drawn inside its edges (no border while the width is 0).
 */
public class AdvancedImageView extends ImageView {
	private final Paint borderPaint = new Paint();
	private int borderWidth = 0;

	public AdvancedImageView(Context context) {
		this(context, null);
	}

	public AdvancedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (borderWidth > 0) {
			float half = borderWidth / 2f;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
		}
	}
}

/*
 * Fills the view with one background colour and draws a line of text in a given colour, using a
 * Paint supplied by the caller.
 */
package com.lz.pintu.posterView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class PosterUnitView extends View {

	private Context context;
	private Paint paint;
	private String text;
	private int backGroundColor;
	private int width;
	private int height;
	private int textColor;

	public PosterUnitView(Context context, String text, Paint paint, int backGroudColor, int width, int height, int textColor) {
		super(context);
		this.context = context;
		this.text = text;
		this.paint = paint;
		this.backGroundColor = backGroudColor;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		setWillNotDraw(false);
	}
	
	/**
	 * No redraw is requested here, so the new text appears on the next draw.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(backGroundColor);
		// This changes the colour of the caller's own Paint object. The y value given to drawText
		// is the baseline, so drawing at height puts the text on the view's bottom edge.
		paint.setColor(textColor);
		// 绘文字
		canvas.drawText(text, 0, height, paint);
	}

}

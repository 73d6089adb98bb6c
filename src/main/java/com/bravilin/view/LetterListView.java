/*
 * Draws 27 labels evenly down the view and maps each touch position to a label index. choose
 * remembers the last reported index, so the listener fires only when it changes. choose resets
 * when the finger lifts or the gesture is cancelled.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar of the letters A to Z and "#" (the group of names with no letter). Touching or
 * sliding over it reports the letter under the finger each time it changes.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means nothing is selected, so the first touch inside the bar reports its letter.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public LetterListView(Context context) {
		this(context, null);
	}

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
			// Each baseline sits at the bottom of its slot: with height 540 each slot is 20 px, so
			// "A" sits on y=20 and "#" on y=540.
			canvas.drawText(LETTERS[i], x, singleHeight * i + singleHeight, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Example: with height 540, y=65 gives 65/540*27 = 3.25, so index 3, which is "D"; an
		// index past 26, as from a touch below the view, is ignored below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			return true;
		}
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (listener != null)
				listener.onTouchingLetterChanged(LETTERS[index]);
		}
		return true;
	}
}

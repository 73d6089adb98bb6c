/*
 * Moves a RelativeLayout to given edges and keeps it there across later layout passes.
 */
package com.bravilin.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class MoveRelativeLayout extends RelativeLayout {

	public MoveRelativeLayout(Context context) {
		super(context);
	}
	
	public void setMoveEvent(int left, int top, int right, int bottom){
		layout(left, top, right, bottom);
		// layout() moves the view at once, and the margins hold the same left and top so the next
		// layout pass keeps it there. The right and bottom edges apply only to this call. The cast
		// needs a RelativeLayout parent.
		LayoutParams lp = (LayoutParams) getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		setLayoutParams(lp);
	}
}

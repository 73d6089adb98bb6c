/*
 * A RelativeLayout with no added behaviour, offering the three standard constructors so it can be
 * built in code or inflated from XML.
 */
package com.bravilin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PageSingleLayout extends RelativeLayout {

	public PageSingleLayout(Context context) {
		super(context);
	}

	public PageSingleLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSingleLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

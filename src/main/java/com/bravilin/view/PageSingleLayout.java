package com.bravilin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with no added behaviour. The three constructors cover creation from code and
 * from XML.
 */
public class PageSingleLayout extends RelativeLayout {

	public PageSingleLayout(Context paramContext) {
		super(paramContext);
	}

	public PageSingleLayout(Context paramContext,
			AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public PageSingleLayout(Context paramContext,
			AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

}

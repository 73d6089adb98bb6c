package com.lz.social.square;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MGridView extends GridView {

	public MGridView(Context context) {
		this(context, null);
	}

	public MGridView(Context context, AttributeSet attr) {
		super(context, attr, 0);
	}

	public MGridView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public boolean wrapHeight=true;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits, leaving only 30 bits for the size.
		if(wrapHeight){
			// let the grid take the full height of its rows so it can sit inside a scrolling parent
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

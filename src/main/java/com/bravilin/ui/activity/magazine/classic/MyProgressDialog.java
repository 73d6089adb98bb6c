package com.bravilin.ui.activity.magazine.classic;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog whose number line can be given a style: STYLE_COUNT (1002, for counting items)
 * shows only "done/max" without the percentage; any other value keeps both.
 */
public class MyProgressDialog extends ProgressDialog {
	public static final int STYLE_COUNT = 1002;

	public MyProgressDialog(Context context) {
		super(context);
	}

	public void setSpannableStringStyle(int style) {
		if (style == STYLE_COUNT)
			setProgressPercentFormat(null);
	}
}

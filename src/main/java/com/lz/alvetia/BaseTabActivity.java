/*
 * Wraps the base context through MultiLanguageUtil before attaching it, so tab activities
 * extending this class use its locale.
 */
package com.lz.alvetia;

import android.app.TabActivity;
import android.content.Context;

import com.lz.util.MultiLanguageUtil;

public class BaseTabActivity extends TabActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		MultiLanguageUtil.getInstance();
		super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase, ""));
	}
}

package com.lz.util;

import android.util.Log;

/** The app's debug log. */
public class EZLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

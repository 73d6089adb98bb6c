/*
 * Thin wrappers over android.util.Log that use the default TAG when the tag is null and turn a
 * null message into the text "null" through String.valueOf.
 */
package com.bravilin.util;

import android.util.Log;

/**
 * 日志输出。tag 为 null 时使用默认 TAG。
 */
public class LogUtils {

	public static final String TAG = "LogUtils";

	private static String tag(String tag) {
		return tag == null ? TAG : tag;
	}

	public static void d(String tag, String msg) {
		Log.d(tag(tag), String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		// The throwable's own toString becomes the message, always under the default TAG.
		Log.e(TAG, String.valueOf(tr), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag(tag), String.valueOf(msg), tr);
	}
}

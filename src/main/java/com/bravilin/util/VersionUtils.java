/*
 * Wraps the API-level check so callers need not compare SDK_INT directly.
 */
package com.bravilin.util;

import android.os.Build;

/**
 * 系统版本判断
 */
public class VersionUtils {

	/** Android 3.0 (API 11) 及以上 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}

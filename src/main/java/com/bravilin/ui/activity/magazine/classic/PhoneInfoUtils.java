/*
 * Static helpers that read the package version, build a User-Agent string from package name,
 * version, Android release and model, pick a device id with a fallback, and classify the active
 * network into one of three int codes.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备与应用信息：请求头用的 User-Agent、版本号、设备号、网络状态。
 */
public class PhoneInfoUtils {

	/** 无网络 */
	public static final int NETWORK_NONE = 0;
	/** WIFI */
	public static final int NETWORK_WIFI = 1;
	/** 移动网络 */
	public static final int NETWORK_MOBILE = 2;

	/** 应用的 versionName，取不到时为 "" */
	public static String getAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 例如 "com.lz/2.1.0 (Android 4.4.2; MI 3)" */
	public static String getUserAgent(Context context) {
		return context.getPackageName() + "/" + getAppVersion(context) + " (Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** 手机 IMEI；取不到(无权限、无电话模块)时用 ANDROID_ID */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			// getDeviceId can throw without phone permission; any exception is swallowed and the
			// ANDROID_ID fallback below is used.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Both sources may be null, so callers always get a non-null string.
		return id == null ? "" : id;
	}

	/**
	 * 当前网络：0 无网络，1 WIFI，2 移动网络(及其他已连接的网络)
	 */
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Returns 0 when no network is active or the active one is not yet connected, for example
		// while still connecting.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}

/*
 * Holds screen metrics and a density factor for dp-to-px conversion. wWidth, wHeight and
 * wRecHeight are plain public statics that callers fill in. The density starts from the system
 * display metrics and can be replaced through setDevicePer. getWidth, getHeight and getRectHeight
 * query the activity's window on each call instead of reading those fields.
 */
package com.bravilin.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与密度。MainActivity 启动时填入 wWidth、wHeight、wRecHeight 和密度。
 */
public class MainUtils {

	/** 屏幕宽度(px) */
	public static int wWidth;
	/** 屏幕高度(px) */
	public static int wHeight;
	/** 状态栏高度(px) */
	public static int wRecHeight;

	/** 未设置前取系统的显示密度 */
	private static float devicePer = Resources.getSystem().getDisplayMetrics().density;

	public static void setDevicePer(float density) {
		devicePer = density;
	}

	/** 屏幕密度(dp 到 px 的倍数) */
	public static float getDevicePer() {
		return devicePer;
	}

	/** dp 转 px，四舍五入 */
	public static int dip2px(int dip) {
		// Adding 0.5 before the int cast rounds to nearest for non-negative results: 3 dp at
		// density 1.5 is 4.5, plus 0.5 gives 5.0, cast to 5.
		return (int) (dip * devicePer + 0.5f);
	}

	public static int getWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 状态栏高度：取窗口可见区域的顶部；窗口尚未布局(为 0)时取系统的 status_bar_height。
	 */
	public static int getRectHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		if (frame.top > 0) {
			return frame.top;
		}
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}

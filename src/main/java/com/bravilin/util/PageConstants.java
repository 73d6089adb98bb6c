/*
 * Holds fixed lookup tables for a page editor: font choices with two drawables each, text colors
 * as hex strings with matching color resources, numbered animation effects with display names, and
 * integer shape codes. Everything is static and built when the class loads, so callers read the
 * arrays and constants directly and nothing needs initializing first.
 */
package com.bravilin.util;

import com.lz.R;

public class PageConstants {
	/**
	 * Fixed two-element pair, 640 at index 0 and 1008 at index 1.
	 */
	public static final int[] PAGE_WH = { 640, 1008 };
	/**
	 * Pairs a font name with two drawable ids; in pageFontArray, picId takes each fontNN drawable
	 * and picClickId takes its fontNN_push counterpart.
	 */
	public static class PageFont {
		private String value;
		private int picId;
		private int picClickId;

		public PageFont(String value, int picId, int picClickId) {
			super();

			this.value = value;
			this.picId = picId;
			this.picClickId = picClickId;
		}

		public int getPicClickId() {
			return picClickId;
		}

		public int getPicId() {
			return picId;
		}

		public String getValue() {
			return value;
		}

	}

	/**
	 * Six fonts in display order; entry i uses drawable font0(i+1) and its _push variant, so index
	 * 0 maps to font01 and font01_push, and index 5 maps to font06 and font06_push.
	 */
	public static final PageFont[] pageFontArray = {
			new PageFont("宋体", R.drawable.font01, R.drawable.font01_push),
			new PageFont("思源黑体CN-Bold", R.drawable.font02, R.drawable.font02_push),
			new PageFont("思源黑体CN-Medium", R.drawable.font03, R.drawable.font03_push),
			new PageFont("思源黑体CN-Regular", R.drawable.font04, R.drawable.font04_push),
			new PageFont("站酷快乐体", R.drawable.font05, R.drawable.font05_push),
			new PageFont("站酷高端黑", R.drawable.font06, R.drawable.font06_push) };

	/**
	 * Pairs a six-digit lowercase hex color string, written without a leading '#', with the
	 * Android color resource used to show it.
	 */
	public static class PageColor {
		private String value;
		private int colorId;

		public PageColor(String value, int colorId) {
			this.value = value;
			this.colorId = colorId;
		}

		public int getColorId() {
			return colorId;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Twelve colors; the hex values and resources follow the same order, so index 0 is "ffffff"
	 * with text_edit_color1 and index 11 is "0070c0" with text_edit_color12.
	 */
	public static final PageColor[] pageColorArray = {
			new PageColor("ffffff", R.color.text_edit_color1),
			new PageColor("ffff00", R.color.text_edit_color2),
			new PageColor("585757", R.color.text_edit_color3),
			new PageColor("ffc000", R.color.text_edit_color4),
			new PageColor("000000", R.color.text_edit_color5),
			new PageColor("92d050", R.color.text_edit_color6),
			new PageColor("c00000", R.color.text_edit_color7),
			new PageColor("00b050", R.color.text_edit_color8),
			new PageColor("ff0000", R.color.text_edit_color9),
			new PageColor("00b0f0", R.color.text_edit_color10),
			new PageColor("eb6100", R.color.text_edit_color11),
			new PageColor("0070c0", R.color.text_edit_color12) };

	/**
	 * Associates an integer effect code with its display name.
	 */
	public static class PageAnimation {
		private int value;
		private String name;
		
		public PageAnimation(int value, String name) {
			super();
			this.value = value;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public int getValue() {
			return value;
		}
	}

	/**
	 * Twenty-six effects whose codes run 1 to 26 in array order, so an element's code is its index
	 * plus one: index 12 holds code 13.
	 */
	public static final PageAnimation[] pageAnimationArray = {
			new PageAnimation(1, "上飞入"),
			new PageAnimation(2, "下飞入"),
			new PageAnimation(3, "左飞入"),
			new PageAnimation(4, "右飞入"),
			new PageAnimation(5, "上浮现"),
			new PageAnimation(6, "下浮现"),
			new PageAnimation(7, "左浮现"),
			new PageAnimation(8, "右浮现"),
			new PageAnimation(9, "上弹入"),
			new PageAnimation(10, "下弹入"),
			new PageAnimation(11, "左弹入"),
			new PageAnimation(12, "右弹入"),
			new PageAnimation(13, "淡入"),
			new PageAnimation(14, "放大"),
			new PageAnimation(15, "缩小"),
			new PageAnimation(16, "远近翻转"),
			new PageAnimation(17, "曲线向上"),
			new PageAnimation(18, "落下抖动"),
			new PageAnimation(19, "回旋"),
			new PageAnimation(20, "闪烁"),
			new PageAnimation(21, "抖动"),
			new PageAnimation(22, "弹性"),
			new PageAnimation(23, "挂摆"),
			new PageAnimation(24, "果冻"),
			new PageAnimation(25, "钟摆"),
			new PageAnimation(26, "得瑟") };
	/**
	 * Shape codes are consecutive integers from 0 to 6, one per constant.
	 */
	public static final int SHAPE_DECORATIVE = 0;
	public static final int SHAPE_RECTANGLE = 1;
	public static final int SHAPE_ROUND = 2;
	public static final int SHAPE_TOPHALF_ROUND = 3;
	public static final int SHAPE_BOTTOMHALF_ROUND = 4;
	public static final int SHAPE_LEFTHALF_ROUND = 5;
	public static final int SHAPE_RIGHTHALF_ROUND = 6;
}

/*
 * Null-tolerant helpers for checking input and normalizing editor text.
 */
package com.bravilin.util;

/**
 * 字符串工具
 */
public class StringUtils {

	/** null 或长度为 0 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** null、长度为 0 或只含空白字符 */
	public static boolean isBlank(CharSequence s) {
		// trim also strips tabs and newlines, so "\t\n" counts as blank.
		return s == null || s.toString().trim().length() == 0;
	}

	/**
	 * 去掉 "\r"。页面文字中的软换行存为 "\r\n"，编辑框里只显示 "\n"。
	 */
	public static String removeReturnString(String s) {
		return s == null ? "" : s.replace("\r", "");
	}

	/**
	 * 编辑框文字提交生成图片前的整理：换行统一为 "\n"，去掉末尾的空行。
	 */
	public static String formatPageEditText(String s) {
		String txt = removeReturnString(s);
		int end = txt.length();
		// Example: "a\r\nb\n\n" becomes "a\nb\n\n", then "a\nb".
		while (end > 0 && txt.charAt(end - 1) == '\n') {
			end--;
		}
		return txt.substring(0, end);
	}
}

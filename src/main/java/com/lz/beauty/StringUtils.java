/*
 * Static helpers for deriving a folder path and checking image file names.
 */
package com.lz.beauty;

import java.io.File;

public class StringUtils {

	/**
	 * Example: "/sdcard/DCIM/Camera/a.jpg" with "Camera" gives "/sdcard/DCIM/"; if the name is
	 * absent, substring throws and the file's parent is used.
	 */
	public static String getBucketPath(String filePath, String bucketName) {
		
		String bucketPath;

		try {
			bucketPath = filePath.substring(0,
					filePath.lastIndexOf(bucketName));
		} catch (Exception e) {
			File file = new File(filePath);
			bucketPath = file.getParent();

		}

		return bucketPath;
	}

	public static boolean isNull(String str) {
		if (str == null || str.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * Case-insensitive on the text from the last dot; .png also passes.
	 */
	public static boolean isJPG(String str) {

		if (isNull(str))
			return false;
		int dotIndex = str.lastIndexOf(".");
		// 没有扩展名
		if (dotIndex < 0)
			return false;
		String suff = str.substring(dotIndex);
		if (suff != null && suff.length() > 0
				&& (suff.equalsIgnoreCase(".jpg") || suff.equalsIgnoreCase(".jpeg") || suff.equalsIgnoreCase(".png")))
			return true;
		return false;
	}

}

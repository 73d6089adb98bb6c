/*
 * Holds the download-manager permission name as a string constant for code to reference.
 */
package com.lz;

/** 是否有权限文件 **/
public final class Manifest {
	public static final class permission {
		public static final String ACCESS_DOWNLOAD_MANAGER = "android.permission.ACCESS_DOWNLOAD_MANAGER";
	}
}

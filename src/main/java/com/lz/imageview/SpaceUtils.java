package com.lz.imageview;

import android.os.StatFs;

public class SpaceUtils {

	/** Bytes free for the app on the file system holding path. */
	public static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}

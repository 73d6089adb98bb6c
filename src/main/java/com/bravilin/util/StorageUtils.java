/*
 * Resolves the app's directories and creates any that are missing. Most are named subfolders of
 * the image loader's cache directory, built by subDirectory. The database directory comes from the
 * context's database path. getExtSDCacheDir picks a secondary-card cache folder, with fallbacks.
 * The result of mkdirs is not checked, so a returned File may not exist if creation failed.
 */
package com.bravilin.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * 应用用到的各个目录。除数据库目录外都在图片加载库的缓存目录(有外部存储时在其上)之下，不存在时创建。
 */
public class StorageUtils {

	/** 应用缓存目录，与图片加载库使用的是同一个 */
	public static File getCacheDirectory(Context context) {
		return com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context);
	}

	private static File subDirectory(Context context, String name) {
		File dir = new File(getCacheDirectory(context), name);
		// mkdirs also creates a missing parent cache directory along the way.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** alvetia.db 所在的目录(应用的 databases 目录) */
	public static File getDatabaseDirectory(Context context) {
		// getDatabasePath yields the path even before the database exists, so its parent locates
		// the databases folder without opening alvetia.db.
		File dir = context.getDatabasePath("alvetia.db").getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** RAW 图片解出的缩略图 */
	public static File getRawCacheDirectory(Context context) {
		return subDirectory(context, "raw");
	}

	/** 消息中心下载的内容 */
	public static File getInfoCenterDirectory(Context context) {
		return subDirectory(context, "infocenter");
	}

	/** 展览(大图浏览)缓存 */
	public static File getExhibitCacheDirectory(Context context) {
		return subDirectory(context, "exhibit");
	}

	/** 微杂志缓存 */
	public static File getVmookCacheDirectory(Context context) {
		return subDirectory(context, "vmook");
	}

	/** 微杂志上传前的临时文件 */
	public static File getVmookTmpDirectory(Context context) {
		return subDirectory(context, "vmook_tmp");
	}

	/** 预览页临时文件，WebpagePreview 关闭时清空 */
	public static File getWebPreviewTmpDirectory(Context context) {
		return subDirectory(context, "webpreview_tmp");
	}

	/** 编辑微杂志时的缓存，每次打开编辑器时清空 */
	public static File getWebpageCacheDirectory(Context context) {
		return subDirectory(context, "webpage");
	}

	/** 广告图片和视频 */
	public static File getAdhubCacheDirectory(Context context) {
		return subDirectory(context, "adhub");
	}

	/**
	 * 第二张存储卡上本应用的缓存目录(Android 4.4 起应用只能写这里)；没有第二张卡时用外部缓存目录，
	 * 再没有时用应用缓存目录。
	 */
	public static File getExtSDCacheDir(Context context) {
		File dir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = context.getExternalCacheDirs();
			// Index 0 of getExternalCacheDirs is the primary external storage; index 1, when
			// present, is the secondary card, and an unavailable slot comes back as null, hence
			// the check.
			if (dirs != null && dirs.length > 1 && dirs[1] != null) {
				dir = dirs[1];
			}
		}
		if (dir == null) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = getCacheDirectory(context);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}

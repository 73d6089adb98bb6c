/*
 * File helpers: a size lookup, and a copy step that gives files with unusual names a plain
 * timestamp name in the web preview temp directory.
 */
package com.bravilin.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

	/** 文件大小(字节)，文件不存在时为 0 */
	public static long getFileSize(String path) {
		File file = new File(path);
		// A directory also returns 0.
		return file.isFile() ? file.length() : 0;
	}

	/**
	 * 文件名只含字母、数字、"."、"_"、"-" 时原样返回路径；否则复制到预览临时目录，
	 * 用时间戳加原扩展名命名，返回副本的路径(网页上传控件处理不了中文等文件名)。
	 */
	public static String getSimpleFilePath(String path, Context context) throws IOException {
		File file = new File(path);
		String name = file.getName();
		if (name.matches("[A-Za-z0-9._\\-]+")) {
			return path;
		}
		int dot = name.lastIndexOf('.');
		// Example: "my photo.JPG" fails the name check because of the space and keeps ".JPG"; a
		// name with no dot gets no extension.
		String ext = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		File target = new File(StorageUtils.getWebPreviewTmpDirectory(context),
				System.currentTimeMillis() + ext);
		InputStream in = new FileInputStream(file);
		OutputStream out;
		// If the output cannot be opened, the input is closed before the exception is rethrown.
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		return target.getPath();
	}
}

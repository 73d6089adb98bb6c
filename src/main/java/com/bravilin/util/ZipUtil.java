/*
 * Builds a zip archive from a directory's files, flat or with subfolders. zipFiles opens the
 * output stream and closes it in finally. addDir walks the tree and prefixes entry names with the
 * subfolder path.
 */
package com.bravilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtil {

	/**
	 * 把目录 dir 中的文件压缩成 zipFile(条目名为相对 dir 的路径)；recursive 为 true 时连同子目录。
	 * zipFile 可以就在 dir 中，它自身不会被压进去；旧的同名文件被覆盖。
	 */
	public static void zipFiles(File dir, File zipFile, boolean recursive) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addDir(out, dir, "", zipFile, recursive);
		} finally {
			out.close();
		}
	}

	private static void addDir(ZipOutputStream out, File dir, String prefix, File zipFile, boolean recursive)
			throws IOException {
		// listFiles gives null when dir is not a readable directory, and then that level adds
		// nothing.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		byte[] buffer = new byte[8192];
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive)
					addDir(out, file, prefix + file.getName() + "/", zipFile, true);
			} else if (!file.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int len;
					while ((len = in.read(buffer)) > 0)
						out.write(buffer, 0, len);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}
}

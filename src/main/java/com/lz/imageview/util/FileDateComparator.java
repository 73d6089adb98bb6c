/*
 * Orders files by File.lastModified, oldest first when ascending; descending negates the result,
 * so equal times still tie.
 */
package com.lz.imageview.util;

import java.io.File;
import java.util.Comparator;

/** Local files by modification time. */
public class FileDateComparator implements Comparator<File> {
	private boolean ascending;

	public FileDateComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(File a, File b) {
		int v = Long.compare(a.lastModified(), b.lastModified());
		return ascending ? v : -v;
	}
}

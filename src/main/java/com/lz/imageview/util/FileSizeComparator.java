/*
 * Orders files by File.length, smallest first when ascending; negating the comparison gives
 * descending order while ties stay equal.
 */
package com.lz.imageview.util;

import java.io.File;
import java.util.Comparator;

/** Local files by length in bytes. */
public class FileSizeComparator implements Comparator<File> {
	private boolean ascending;

	public FileSizeComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(File a, File b) {
		int v = Long.compare(a.length(), b.length());
		return ascending ? v : -v;
	}
}

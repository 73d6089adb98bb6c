/*
 * Orders PhotoInfo entries by getSize as a long comparison, smallest first when ascending, with
 * the sign flipped for descending.
 */
package com.lz.imageview.util;

import com.lz.share.PhotoInfo;

import java.util.Comparator;

/** Device entries by size in bytes. */
public class SizeComparator implements Comparator<PhotoInfo> {
	private boolean ascending;

	public SizeComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(PhotoInfo a, PhotoInfo b) {
		int v = Long.compare(a.getSize(), b.getSize());
		return ascending ? v : -v;
	}
}

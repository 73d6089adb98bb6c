/*
 * Both names are lower-cased before the default-locale Collator compares them, so "b.jpg" and
 * "B.JPG" tie; descending simply negates the result.
 */
package com.lz.imageview.util;

import com.lz.share.PhotoInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/** Device entries by name in the current locale's order, case ignored. */
public class PhotoNameComparator implements Comparator<PhotoInfo> {
	private boolean ascending;
	private Collator collator = Collator.getInstance(Locale.getDefault());

	public PhotoNameComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(PhotoInfo a, PhotoInfo b) {
		int v = collator.compare(a.getName().toLowerCase(), b.getName().toLowerCase());
		return ascending ? v : -v;
	}
}

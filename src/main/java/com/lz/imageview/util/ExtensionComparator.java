package com.lz.imageview.util;

import com.lz.share.PhotoInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Device entries by extension, the text after the last dot. Folders (type 3) come before files in
 * ascending order.
 */
public class ExtensionComparator implements Comparator<PhotoInfo> {
	private boolean ascending;
	private Collator collator = Collator.getInstance(Locale.getDefault());

	public ExtensionComparator(boolean ascending) {
		this.ascending = ascending;
	}

	static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public int compare(PhotoInfo a, PhotoInfo b) {
		boolean folderA = a.getType() == 3, folderB = b.getType() == 3;
		int v;
		if (folderA == folderB)
			v = folderA ? 0 : collator.compare(extension(a.getName()), extension(b.getName()));
		else
			v = folderA ? -1 : 1;
		return ascending ? v : -v;
	}
}

package com.lz.imageview.util;

import com.lz.share.PhotoInfo;

import java.util.Comparator;

/** Device entries by createTime, a packed DOS date and time; text order when it is no number. */
public class DateComparator implements Comparator<PhotoInfo> {
	private boolean ascending;

	public DateComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(PhotoInfo a, PhotoInfo b) {
		int v;
		try {
			v = Long.compare(Long.parseLong(a.getCreateTime().trim()), Long.parseLong(b.getCreateTime().trim()));
		} catch (Exception e) {
			v = String.valueOf(a.getCreateTime()).compareTo(String.valueOf(b.getCreateTime()));
		}
		return ascending ? v : -v;
	}
}

/*
 * Holds a display name and an icon, both set once at construction, for FunctionAdapter to show.
 */
package com.dradevik.chat;

import android.graphics.drawable.Drawable;

public class FunctionItem {

	private String name;
	private Drawable icon;

	public FunctionItem(String name, Drawable icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}


	public Drawable getIcon() {
		return icon;
	}


}

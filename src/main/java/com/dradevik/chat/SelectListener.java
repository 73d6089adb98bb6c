/*
 * Callback that receives the name of a selected item.
 */
package com.dradevik.chat;

public interface SelectListener {
	public void onSelect(String name);
}

/*
 * Callback through which progress is reported as a value out of a maximum.
 */
package com.lz.util;

public interface PostProgressInterface {
	public abstract void onProgressChanged(int progress,
			int max);
	
}

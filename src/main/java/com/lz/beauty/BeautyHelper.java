package com.lz.beauty;

import android.content.Context;

/**
 * Sets up BeautyManager when the application starts: the manager instance and the thumbnail
 * loader, which uses the application context for the disk thumbnail cache.
 */
public class BeautyHelper {

	public BeautyHelper(Context context) {
		BeautyManager.instance = new BeautyManager();
		BeautyManager.thumbnailLoader = new ThumbnailLoader(context.getApplicationContext());
	}
}

package com.lz.beauty;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared state of the local photo picker: the bundle keys and values passed to the picker
 * (MeituFolderSelectActivity) and back, the request codes of the screens that start it, and the
 * thumbnail loader and bitmap registry of the album grids. Set up by BeautyHelper at application
 * start.
 */
public class BeautyManager {

	/** Key of the "from" value in the picker bundle. */
	public static final String KEY_FROM = "beauty_from";
	/** Key of the picked image path handed back by the picker. */
	public static final String KEY_PATH = "beauty_image_path";
	public static final String KEY_IMAGE_PATH = KEY_PATH;

	/** The bundle is passed on to the picker's handler unchanged. */
	public static final String FROM_FORWARD = "1";
	/** Pick one photo and return its path (sharing). */
	public static final String FROM_PICK_PHOTO = "2";
	/** Pick one photo and return its path (magazine editor). */
	public static final String FROM_PICK_PHOTO_ALT = "3";
	public static final String FROM_WEBPAGE = FROM_PICK_PHOTO_ALT;

	public static final int REQUEST_SELECT_IMAGE = 101;
	public static final int REQUEST_INSERT_IMAGE = 102;
	public static final int REQUEST_EDIT_IMAGE = 103;
	public static final int REQUEST_BACKGROUND = 104;
	public static final int REQUEST_PREVIEW = 105;
	public static final int REQUEST_SHARE = 106;
	/** Result code of ClassicalBackground. */
	public static final int BACKGROUND_RESULT_CODE = 201;

	public static BeautyHelper helper;
	public static BeautyManager instance;
	public static ThumbnailLoader thumbnailLoader;
	public static final ImageRegistry imageRegistry = new ImageRegistry();

	/** Frees the registered thumbnails. */
	public void release() {
		imageRegistry.clear();
	}

	/** Thumbnails in use, by image path, held softly. */
	public static class ImageRegistry {
		private final Map<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();

		/** The registered bitmap of path, or null if none or recycled. */
		public synchronized Bitmap get(String path) {
			SoftReference<Bitmap> ref = bitmaps.get(path);
			Bitmap bitmap = ref == null ? null : ref.get();
			return bitmap == null || bitmap.isRecycled() ? null : bitmap;
		}

		public synchronized void put(String path, Bitmap bitmap) {
			bitmaps.put(path, new SoftReference<Bitmap>(bitmap));
		}

		/** Forgets path and returns its bitmap (not recycled), or null. */
		public synchronized Bitmap release(String path) {
			SoftReference<Bitmap> ref = bitmaps.remove(path);
			return ref == null ? null : ref.get();
		}

		/** Forgets all paths and recycles their bitmaps. */
		public synchronized void clear() {
			for (SoftReference<Bitmap> ref : bitmaps.values()) {
				Bitmap bitmap = ref.get();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmaps.clear();
		}
	}
}

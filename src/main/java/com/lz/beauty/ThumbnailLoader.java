package com.lz.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bravilin.util.ImageUtils;
import com.lz.imageview.ImageUtils2;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local images for the album grids. A bitmap already in BeautyManager.imageRegistry
 * is returned at once; otherwise it is made on a background thread (from the disk thumbnail cache
 * shared with ImageGridAdapter, else decoded and saved there), registered, and handed to the
 * callback on the main thread.
 */
public class ThumbnailLoader {

	public interface Callback {
		void onLoaded(Bitmap bitmap);
	}

	/** Size used when the caller passes 0 for width or height. */
	public static final int DEFAULT_SIZE = 200;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	public ThumbnailLoader(Context context) {
		this.context = context;
	}

	public Bitmap loadThumbnail(final String path, final Callback callback, int width, int height) {
		Bitmap bitmap = BeautyManager.imageRegistry.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		final int w = width > 0 ? width : DEFAULT_SIZE;
		final int h = height > 0 ? height : DEFAULT_SIZE;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = decode(path, w, h);
				if (bm == null) {
					return;
				}
				BeautyManager.imageRegistry.put(path, bm);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null && !bm.isRecycled()) {
							callback.onLoaded(bm);
						}
					}
				});
			}
		});
		return null;
	}

	private Bitmap decode(String path, int width, int height) {
		try {
			long hash = ImageUtils2.pathHash(path);
			long modified = new File(path).lastModified();
			Bitmap bm = ImageUtils2.loadCachedThumbnail(context, hash, modified, true);
			if (bm == null) {
				bm = ImageUtils.getImageThumbnail(path, width, height);
				if (bm != null) {
					ImageUtils2.saveCachedThumbnail(context, hash, modified, bm, true);
				}
			}
			return bm;
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/** Drops the registered bitmap of path and recycles it. */
	public void recycleBitmap(String path) {
		Bitmap bitmap = BeautyManager.imageRegistry.release(path);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}

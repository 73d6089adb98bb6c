/*
 * Builds thumbnail bitmaps for local files and caches them by path under soft references that the
 * runtime may clear under memory pressure. loadImageBitmap() returns a live cached bitmap, or a
 * placeholder drawable when the file is gone. Otherwise it picks a source: a video thumbnail, the
 * preview embedded in a RAW file extracted with Dcraw, or a MediaStore thumbnail with a
 * downsampled decode as fallback. Only live bitmaps are cached, and destroy() recycles and evicts
 * an entry.
 */
package com.lz.dowload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.anthonymandra.dcraw.Dcraw;
import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SyncImageLoader {
	private HashMap<String, SoftReference<Bitmap>> imageCache;

	public SyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with
	 * inSampleSize. Scale is the ceiling of the larger size ratio, so 1000x750 into 90x90 gives
	 * ratios 11.1 and 8.3 and a scale of 12. With no positive target it is width / 300: 1200 gives
	 * 4, and widths under 300 give 0, which the decoder treats as 1. An unreadable or missing file
	 * yields null.
	 */
	public Bitmap loadImageFromUrl(String path, int desWidth, int desHeight)
			throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
		if (width_tmp > 0 && height_tmp > 0) {
			int scale = 1;
			if (desWidth > 0 && desHeight > 0) {
				float wfa = (float) width_tmp / (float) desWidth;
				float hfa = (float) height_tmp / (float) desHeight;
				if (wfa <= hfa) {
					if ((int) hfa < hfa)
						scale = (int) hfa + 1;
					else
						scale = (int) hfa;
				} else {
					if ((int) wfa < wfa)
						scale = (int) wfa + 1;
					else
						scale = (int) wfa;
				}
			} else {
				scale = opts.outWidth / 300;
			}
			opts.inSampleSize = scale;
			return BitmapFactory.decodeFile(path, opts);
		} else
			return null;
	}

	public Bitmap loadImageBitmap(Context mContext, int mIfVideo, File mSdCache,
			ImageView imageview) {
		Bitmap bitmap = null;

		if (imageCache.containsKey(mSdCache.getPath())) {
			SoftReference<Bitmap> softReference = imageCache.get(mSdCache
					.getPath());
			bitmap = softReference.get();
			// A deleted file returns the placeholder and drops its entry; the placeholder itself
			// is never cached here.
			if (!mSdCache.exists()) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.bg_img_delete);
				imageCache.remove(mSdCache.getPath());
				return bitmap;
			} else {
				if (bitmap == null || bitmap.isRecycled()) {
					imageCache.remove(mSdCache.getPath());
				} else
					return bitmap;
			}
		}
		if (bitmap == null || bitmap.isRecycled()) {
			// A nonzero flag selects the video path, and any failure there leaves bitmap null.
			if (mIfVideo != 0) {
				try {
					bitmap = ThumbnailUtils.createVideoThumbnail(
							mSdCache.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
				} catch (Exception e) {
				}
			} else {
				String filename = mSdCache.getName();
				if (!mSdCache.exists()) {
					bitmap = BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.bg_img_delete);
					return bitmap;
				}
				if (EZApplication.alveTia.isRAW(filename)) {
					try {
						File cacheDir = StorageUtils
								.getRawCacheDirectory(mContext);
						// The thumbnail name uses the text before the first dot. "IMG_1.CR2"
						// becomes "IMG_1.thumb.jpg". Files sharing that prefix would share one
						// thumbnail, so an existing one is removed and extracted again.
						String[] sp = mSdCache.getName().split("\\.");
						File cacheFile = new File(cacheDir, sp[0]
								+ ".thumb.jpg");
						if (cacheFile.exists()) {
							cacheFile.delete();
						}
						// If the extract leaves no file at cacheFile, the decode returns null and
						// the rawimage drawable is used instead.
						Dcraw.ExtractThumb(mSdCache.getPath(),
								cacheDir.getPath());
						// The size comes from the view's layout params; a MATCH_PARENT width of -1
						// sends loadImageFromUrl to its width / 300 fallback.
						if (imageview != null)
							bitmap = loadImageFromUrl(cacheFile.getPath(),
									imageview.getLayoutParams().width,
									imageview.getLayoutParams().height);
						else
							bitmap = loadImageFromUrl(cacheFile.getPath(), 90,
									90);
						if (bitmap == null || bitmap.isRecycled()) {
							bitmap = BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.rawimage);
						}
					} catch (Exception e1) {
					}
				} else {
					try {
						try {
							String type = Build.MODEL;

							// HTC devices bypass the media store thumbnails
							if (type == null || type.toLowerCase().contains("htc")) {
								if (imageview != null)
									bitmap = loadImageFromUrl(
											mSdCache.getPath(),
											imageview.getLayoutParams().width,
											imageview.getLayoutParams().height);
								else
									bitmap = loadImageFromUrl(
											mSdCache.getPath(), 100, 100);
								
							} else {
								// A MediaStore thumbnail is used only when the file is indexed
								// with the same path and byte length.
								long imageId = getImageId(
										mContext.getContentResolver(), mSdCache);
								if (imageId != -1) {
									bitmap = MediaStore.Images.Thumbnails
											.getThumbnail(
													mContext.getContentResolver(),
													imageId,
													MediaStore.Images.Thumbnails.MICRO_KIND,
													null);
								} else {
									if (imageview != null)
										bitmap = loadImageFromUrl(
												mSdCache.getPath(),
												imageview.getLayoutParams().width,
												imageview.getLayoutParams().height);
									else
										bitmap = loadImageFromUrl(
												mSdCache.getPath(), 100, 100);
									// The file is not indexed yet, so it is decoded directly and a
									// scan is requested so later calls can find it.
									mContext.sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.fromFile(mSdCache)));
								}
							}
						} catch (Exception e1) {
						}
					} catch (OutOfMemoryError e) {

					}
				}
			}
			// Only live bitmaps are cached, and the rawimage placeholder counts as one.
			if (bitmap == null || bitmap.isRecycled())
				bitmap = null;
			else
				imageCache.put(mSdCache.getPath(), new SoftReference<Bitmap>(
						bitmap));
		}
		return bitmap;
	}

	/**
	 * Returns column 0 of the first row whose path and byte length match, cut to int, or -1 when
	 * the query returns no cursor or no row.
	 */
	private long getImageId(ContentResolver resolver, File file) {
		long imgId = -1;
		String where = "_data = ? and _size = ?";
		String[] whereParams = { file.getPath(), String.valueOf(file.length()) };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, where, whereParams, null);
		if (cursor != null) {
			imgId = -1;
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					imgId = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return imgId;
	}

	/**
	 * The bitmap is recycled before eviction, so any view still showing it must stop using it.
	 */
	public void destroy(String mImageUrl) {
		if (imageCache.containsKey(mImageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(mImageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			imageCache.remove(mImageUrl);
		}
	}
}

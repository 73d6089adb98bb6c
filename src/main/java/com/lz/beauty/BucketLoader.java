/*
 * Builds the photo-folder list for the gallery from the MediaStore. loadBuckets reads every image
 * row, drops rows with no usable file, attaches thumbnails from queryThumbnails keyed by image id,
 * groups images by parent directory into Folder objects, then orders them with the app cache
 * folder first, folders named ez_edit after it and the rest sorted by sortBucketsByName. The
 * static buckets list is the shared list that FoldGridAdapter reads; loadBuckets returns its
 * result rather than storing it there.
 */
package com.lz.beauty;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.MediaStore;

import com.lz.EZApplication;
import com.lz.alvetia.CrashHandler;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BucketLoader {

	/**
	 * Shared folder list read by FoldGridAdapter for its count, items and thumbnail release;
	 * positions in it are the grid positions.
	 */
	public static List<Folder> buckets = new ArrayList<Folder>();

	public BucketLoader() {
	}

	// Sorts the buckets from index start on by folder name (newer folder first
	// on equal names); the buckets before start keep their place.
	private static List<Folder> sortBucketsByName(int start,
			List<Folder> lstAlbums) {
		// Works on a copy of the tail from start on; lstName holds the matching paths and is
		// swapped in step with mList so both stay aligned.
		List<Folder> mList = new ArrayList<Folder>();
		for (int i = start; i < lstAlbums.size(); i++) {
			mList.add(lstAlbums.get(i));
		}
		String[] lstName = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++) {
			lstName[i] = mList.get(i).getPath();
		}
		RuleBasedCollator instance = (RuleBasedCollator) Collator.getInstance(Locale
				.getDefault());

		int length = mList.size();
		// Exchange sort: for each i from the end, any earlier j whose name sorts after i's is
		// swapped into i, so i ends holding the largest of 0..i. Example names b, a: i=1 holds a,
		// a sorts before b, the swap gives a, b.
		for (int i = length - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				// The last path segment is the folder name; split drops trailing empty strings, so
				// a path ending in a slash still yields the folder name. Names are lowercased
				// before the locale collator compares them.
				String[] pathParts = lstName[i].split("/");
				String folderName = pathParts[pathParts.length - 1];
				String[] otherPathParts = lstName[j].split("/");
				int returnval = instance.compare(folderName.toLowerCase(),
						otherPathParts[otherPathParts.length - 1].toLowerCase());
				if (returnval < 0) {
					String temp = lstName[j];
					lstName[j] = lstName[i];
					lstName[i] = temp;
					Folder gfs = mList.get(j);
					mList.set(j, mList.get(i));
					mList.set(i, gfs);
				} else if (returnval == 0) {
					// On equal names the directory with the newer lastModified moves to the
					// earlier slot; a missing directory reports 0, so it never wins a tie.
					File file = new File(lstName[i]);
					File file2 = new File(lstName[j]);
					long time = file.lastModified();
					long time2 = file2.lastModified();
					if (time > time2) {
						String temp = lstName[j];
						lstName[j] = lstName[i];
						lstName[i] = temp;
						Folder gfs = mList.get(j);
						mList.set(j, mList.get(i));
						mList.set(i, gfs);
					}
				}
			}
		}
		// Puts back the first start folders unchanged; inserting from start-1 down to 0 at index 0
		// keeps their order, e.g. start 2 prepends item 1 and then item 0.
		for (int i = start - 1; i >= 0; i--) {
			mList.add(0, lstAlbums.get(i));
		}
		return mList;
	}

	public static List<Folder> loadBuckets(Context context) {
		List<Folder> lstAlbums = new ArrayList<Folder>();
		String[] items = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DESCRIPTION,
				MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.IS_PRIVATE,
				MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.MINI_THUMB_MAGIC, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// The sort order is null, so rows come in the provider's default order.
		Cursor cur = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, null, null, null);
		// A null query result becomes an empty cursor with the same columns, so the index lookups
		// below still work and the loop adds nothing.
		if (cur == null)
			cur = new MatrixCursor(items);

		int baseID = cur.getColumnIndex(MediaStore.Images.Media._ID);
		int basePATH = cur.getColumnIndex(MediaStore.Images.Media.DATA);
		int baseSize = cur.getColumnIndex(MediaStore.Images.Media.SIZE);
		int baseDispName = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
		int baseMime = cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
		int baseTitle = cur.getColumnIndex(MediaStore.Images.Media.TITLE);
		int baseAdd = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
		int baseModify = cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
		int baseDesc = cur.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
		int basePicasa = cur.getColumnIndex(MediaStore.Images.Media.PICASA_ID);
		@SuppressWarnings("deprecation")
		int basePrivate = cur.getColumnIndex(MediaStore.Images.ImageColumns.IS_PRIVATE);
		int baseLat = cur.getColumnIndex(MediaStore.Images.Media.LATITUDE);
		int baseLong = cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
		int baseDateTaken = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
		int baseOrin = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
		int baseThumbMagic = cur.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC);
		int baseBType = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
		int baseBDisp = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		List<ImageInfo> lstPhotos = new ArrayList<ImageInfo>();
		if (cur != null) {
			while (cur.moveToNext()) {
				ImageInfo info = new ImageInfo();
				info.setImageId(cur.getInt(baseID));
				info.setPath(cur.getString(basePATH));
				info.setSize(cur.getInt(baseSize));
				info.setDisplayName(cur.getString(baseDispName));
				info.setMimeType(cur.getString(baseMime));
				info.setTitle(cur.getString(baseTitle));
				info.setDateAdded(cur.getLong(baseAdd));
				info.setDateModified(cur.getLong(baseModify));
				info.setDescription(cur.getString(baseDesc));
				info.setPicasaId(cur.getString(basePicasa));
				info.setIsPrivate(cur.getInt(basePrivate));
				info.setLatitude(cur.getFloat(baseLat));
				info.setLongitude(cur.getFloat(baseLong));
				info.setDateTaken(cur.getLong(baseDateTaken));
				info.setOrientation(cur.getInt(baseOrin));
				info.setMiniThumbMagic(cur.getInt(baseThumbMagic));
				info.setBucketId(cur.getString(baseBType));
				info.setBucketDisplayName(cur.getString(baseBDisp));
				// Skips rows with a blank path, a path PathUtils does not take as an image, a
				// non-positive size in the store, or a file on disk that is empty or missing
				// (File.length gives 0 for both).
				if (PathUtils.isBlank(info.getPath()) || !PathUtils.isImageFile(info.getPath())
						|| info.getSize() <= 0 || new File(info.getPath()).length() <= 0) {
					continue;
				}

				// Inserting at the front reverses the cursor order, so each folder lists its
				// images in reverse query order.
				lstPhotos.add(0, info);
			}

			cur.close();
		}

		// Thumbnails are keyed by the image id as a string, matching the lookup just below.
		Hashtable<String, ThumbnailInfo> htThumb = queryThumbnails(context);
		Hashtable<String, Folder> ht = new Hashtable<String, Folder>();
		for (int i = 0; i < lstPhotos.size(); i++) {
			ImageInfo gfs = lstPhotos.get(i);
			ThumbnailInfo t = htThumb.get(String.valueOf(gfs.getImageId()));
			if (t != null) {
				gfs.setThumbnail(t);
			}

			// Images are grouped by the parent path from PathUtils, not by bucket id; the first
			// image seen for a folder gives it its display name.
			Folder bucket = ht.get(PathUtils
					.getParentPath(gfs.getPath(), gfs.getDisplayName()));
			if (bucket != null) {
				bucket.addImage(gfs);
			} else {
				bucket = new Folder();
				bucket.setName(gfs.getBucketDisplayName());
				bucket.setPath(PathUtils.getParentPath(gfs.getPath(), gfs.getDisplayName()));
				bucket.addImage(gfs);
				ht.put(PathUtils.getParentPath(gfs.getPath(), gfs.getDisplayName()), bucket);
			}
		}

		// The cache folder goes first, "ez_edit" folders right after it,
		// the rest are sorted by name behind them.
		Folder bucket;
		// Hashtable iteration order is unspecified, so the order folders are appended here carries
		// no meaning until the sort.
		Iterator<Map.Entry<String, Folder>> iter = ht.entrySet().iterator();
		boolean isCacheDirFound = false;
		// Counts the leading folders kept out of the name sort: 1 for the cache folder plus 1 per
		// ez_edit folder.
		int ezIndex = 1;
		String cacheDir = EZApplication.cacheDir.getPath();
		while (iter.hasNext()) {
			Map.Entry<String, Folder> entry = iter.next();
			bucket = entry.getValue();
			// cacheDir gets a trailing slash when bucket paths carry one, so the equals test below
			// compares paths in the same form.
			if (bucket.getPath().endsWith("/") && !cacheDir.endsWith("/")) {
				cacheDir += "/";
			}
			// A folder with a null name is logged and, unless its path is the cache folder, left
			// out of the list.
			if (bucket.getName() == null) {
				CrashHandler.writeLog("bucket.getName() is null：" + bucket.toString());
			}
			if (bucket.getPath().equals(cacheDir)) {
				lstAlbums.add(0, bucket);
				isCacheDirFound = true;
			} else {
				if (bucket.getName() != null && bucket.getName().equals("ez_edit")) {
					if (isCacheDirFound) {
						// Index 1 keeps the cache folder at 0; without it the folder goes to 0 and
						// is pushed to 1 when the cache folder or its placeholder is inserted
						// later.
						lstAlbums.add(1, bucket);
					} else {
						lstAlbums.add(0, bucket);
					}
					ezIndex++;
				} else if (bucket.getName() != null) {
					lstAlbums.add(bucket);
				}
			}
		}
		// With no images in the cache directory a placeholder folder is still listed first; its
		// image list holds one null entry, which FoldGridAdapter checks for before loading a
		// thumbnail.
		if (!isCacheDirFound) {
			bucket = new Folder();
			bucket.setName(EZApplication.cacheDir.getName());
			bucket.setPath(EZApplication.cacheDir.getPath());
			bucket.addImage(null);
			lstAlbums.add(0, bucket);
		}

		// Example: the cache folder plus two ez_edit folders gives ezIndex 3, so indexes 0 to 2
		// stay put and the rest are sorted by name.
		lstAlbums = sortBucketsByName(ezIndex, lstAlbums);

		return lstAlbums;
	}

	/**
	 * Maps image id, as a string, to its row from the MediaStore thumbnail table; a null cursor
	 * yields an empty map. When one image has several thumbnail rows, the later row in cursor
	 * order replaces the earlier one.
	 */
	public static Hashtable queryThumbnails(Context context) {
		Hashtable<String, ThumbnailInfo> list = new Hashtable<String, ThumbnailInfo>();

		String[] items = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND,
				MediaStore.Images.Thumbnails.WIDTH, MediaStore.Images.Thumbnails.HEIGHT };
		Cursor cur = context.getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, items, null, null, null);
		if (cur == null)
			return list;

		int baseID = cur.getColumnIndex(MediaStore.Images.Thumbnails._ID);
		int basePATH = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
		int baseImageId = cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
		int baseKind = cur.getColumnIndex(MediaStore.Images.Thumbnails.KIND);
		int baseWidth = cur.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
		int baseHeight = cur.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
		if (cur != null) {
			while (cur.moveToNext()) {
				ThumbnailInfo t = new ThumbnailInfo();
				t.setThumbId(cur.getInt(baseID));
				t.setDataPath(cur.getString(basePATH));
				t.setImageId(cur.getInt(baseImageId));
				t.setKind(cur.getInt(baseKind));
				t.setWidth(cur.getInt(baseWidth));
				t.setHeight(cur.getInt(baseHeight));
				list.put(String.valueOf(cur.getInt(baseImageId)), t);
			}

			cur.close();
		}
		return list;
	}
}

/*
 * Dispatches on the scheme and, for document Uris, on the provider authority; each provider lookup
 * ends in queryData.
 */
package com.lz.imageview.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri a file picker returns into a path on local storage: file Uris directly, content
 * Uris through their _data column, and document Uris of the storage, downloads and media
 * providers through their document id. Returns null when no path can be found.
 */
public class UriPathResolver {

	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		// DocumentsContract exists only from API 19, so older devices go straight to the plain
		// content branch.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String id = DocumentsContract.getDocumentId(uri);
			// Document ids take the form type:rest. For example, primary:DCIM/a.jpg gives the
			// external storage directory plus /DCIM/a.jpg, while any other volume gives null.
			String[] split = id.split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				return "primary".equalsIgnoreCase(split[0]) && split.length > 1
						? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A raw: id carries the path itself; otherwise the id must be a number appended to
				// the public downloads Uri, and a non-number yields null.
				if (id.startsWith("raw:"))
					return id.substring(4);
				Uri content;
				try {
					content = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(id));
				} catch (NumberFormatException e) {
					return null;
				}
				return queryData(context, content, null, null);
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// An id such as image:42 selects the images table, as anything but video or audio
				// does, and looks up the row with _id 42.
				Uri content = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				return queryData(context, content, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme()))
			return queryData(context, uri, null, null);
		return null;
	}

	/**
	 * Asks only for _data; an exception, a null cursor or no rows all give null, and the cursor is
	 * closed in every case.
	 */
	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}

package com.lz.imageview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.bravilin.util.StorageUtils;
import com.lz.R;
import com.lz.imageview.download.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: strings, dp, dates and sizes, files and folders, the disk cache of thumbnails and
 * screen bitmaps, the media library (MediaStore) and content Uris.
 */
public class ImageUtils2 {

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] VIDEO_EXTENSIONS = { "mp4", "3gp", "mov", "avi", "mkv", "mts", "m4v",
			"mpg", "mpeg", "wmv", "asf", "rmvb", "flv" };
	private static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "aac", "m4a", "ogg", "flac", "amr",
			"wma", "mid" };

	/** Folder of edited and saved pictures; BucketLoader lists "ez_edit" folders first. */
	private static final String EDIT_FOLDER = "ez_edit";

	// ---------------------------------------------------------------- strings

	/** null or length 0. */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** null, length 0 or only whitespace. */
	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	/** Ads in the square marquee carry no magazine id. */
	public static boolean isAdId(String id) {
		return isEmpty(id);
	}

	public static boolean isAbsoluteUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/** "\r\n", "\r" and "\n" each become replacement. */
	public static String replaceLineBreaks(String s, String replacement) {
		if (s == null) {
			return "";
		}
		return s.replace("\r\n", "\n").replace("\r", "\n").replace("\n", replacement);
	}

	/**
	 * Undoes the page markup of a text: &lt;br/&gt; (any form) becomes a line break and &amp;nbsp;
	 * a space. Other tags, such as &lt;b&gt;, are kept.
	 */
	public static String htmlToText(String html) {
		if (html == null) {
			return "";
		}
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replace("&nbsp;", " ");
	}

	// ---------------------------------------------------------------- dp

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float dip2px(Context context, float dp) {
		return dpToPx(context, dp);
	}

	public static float dipToPx(Context context, float dp) {
		return dpToPx(context, dp);
	}

	// ---------------------------------------------------------------- dates and sizes

	/** As "yyyy-MM-dd HH:mm:ss". */
	public static String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" (or a bare "yyyy-MM-dd"); anything else gives the epoch, so it
	 * sorts as the oldest.
	 */
	public static Date parseDate(String s) {
		if (s != null) {
			String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
			for (String pattern : patterns) {
				try {
					return new SimpleDateFormat(pattern, Locale.getDefault()).parse(s.trim());
				} catch (ParseException e) {
				}
			}
		}
		return new Date(0);
	}

	/** E.g. 512 B, 1.5 KB, 12.3 MB, 1.1 GB. */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + " KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + " MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + " GB";
	}

	/** Size of a file, or of all files in a folder and its subfolders, in bytes. */
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	// ---------------------------------------------------------------- file types

	private static String extension(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static boolean hasExtension(String name, String[] extensions) {
		String ext = extension(name);
		for (String e : extensions) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isImageFile(String name) {
		return hasExtension(name, IMAGE_EXTENSIONS);
	}

	/** Video or audio. */
	public static boolean isMediaFile(String name) {
		return hasExtension(name, VIDEO_EXTENSIONS) || hasExtension(name, AUDIO_EXTENSIONS);
	}

	/**
	 * The wildcard types image, video or audio ("image" plus "/*") for those files, as the share
	 * helpers test for them; else the type known for the extension; else the any-type wildcard.
	 */
	public static String getMimeType(String name) {
		if (isImageFile(name)) {
			return "image/*";
		} else if (hasExtension(name, VIDEO_EXTENSIONS)) {
			return "video/*";
		} else if (hasExtension(name, AUDIO_EXTENSIONS)) {
			return "audio/*";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(name));
		return type == null ? "*/*" : type;
	}

	/** List icon of a file by its type. */
	public static int getFileIcon(String name) {
		if (isImageFile(name)) {
			return R.drawable.img_back;
		} else if (hasExtension(name, VIDEO_EXTENSIONS)) {
			return R.drawable.img_avplay_thumb;
		}
		return R.drawable.file_icon;
	}

	public static int getIconResource(String name) {
		return getFileIcon(name);
	}

	// ---------------------------------------------------------------- files and folders

	/** Deletes everything inside dir; dir itself stays. */
	public static void clearDirectory(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				clearDirectory(f);
			}
			f.delete();
		}
	}

	/**
	 * Deletes file, or a folder with everything in it when withSelf is true (only its contents
	 * when false). Deleted pictures and videos are also taken out of the media library. Returns
	 * whether all was deleted.
	 */
	public static boolean deleteFile(Context context, File file, boolean withSelf) {
		boolean ok = true;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					ok &= deleteFile(context, f, true);
				}
			}
			if (withSelf) {
				ok &= file.delete();
			}
		} else if (file.exists()) {
			ok = file.delete();
			if (ok && (isImageFile(file.getName()) || isMediaFile(file.getName()))) {
				deleteFromMedia(context.getContentResolver(), file);
			}
		}
		return ok;
	}

	/** Copies source to target, replacing it. Returns false on an I/O error. */
	public static boolean copyFile(Context context, File source, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = target.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/** The "ez_edit" folder in the public Pictures folder, where edited and saved pictures go. */
	public static File getSaveDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				EDIT_FOLDER);
	}

	public static File getSaveDirectory() {
		return getSaveDir();
	}

	public static File getPictureDir() {
		File dir = getSaveDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getGalleryFolder() {
		return getSaveDir();
	}

	/** Saves the download folder chosen in the settings. */
	public static void setStorageFolder(Context context, String path) {
		context.getSharedPreferences("alvetia_sdk_setting_storage", Context.MODE_PRIVATE).edit()
				.putString("alvetia_sdk_setting_sdcrad_storage", path).commit();
	}

	/**
	 * A picture picked for upload from a web page: pictures larger than 1280 px on the long side
	 * are scaled down into a JPEG in the preview temp folder; anything else is returned as is.
	 */
	public static File toUploadFile(Context context, File file) throws IOException {
		if (!isImageFile(file.getName())) {
			return file;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		if (longSide <= 1280) {
			return file;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longSide / (options.inSampleSize * 2) >= 1280) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			return file;
		}
		float scale = 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		File target = new File(StorageUtils.getWebPreviewTmpDirectory(context), "upload_"
				+ System.currentTimeMillis() + ".jpg");
		OutputStream out = new FileOutputStream(target);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
		return target;
	}

	// ---------------------------------------------------------------- disk cache

	private static final long POLY64REV = 0x95AC9329AC4BC9B5L;
	private static final long[] CRC_TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long part = i;
			for (int j = 0; j < 8; j++) {
				part = (part & 1) != 0 ? (part >>> 1) ^ POLY64REV : part >>> 1;
			}
			CRC_TABLE[i] = part;
		}
	}

	/** CRC-64 of the path's UTF-8 bytes, the key of its cached thumbnail and bitmap. */
	public static long pathHash(String path) {
		if (path == null || path.length() == 0) {
			return 0;
		}
		long crc = 0xFFFFFFFFFFFFFFFFL;
		byte[] bytes;
		try {
			bytes = path.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = path.getBytes();
		}
		for (byte b : bytes) {
			crc = CRC_TABLE[((int) crc ^ b) & 0xff] ^ (crc >>> 8);
		}
		return crc;
	}

	public static long hashPath(String path) {
		return pathHash(path);
	}

	public static long computePathHash(String path) {
		return pathHash(path);
	}

	/**
	 * The cache file of a picture: thumbnails and full screen bitmaps in their own folders, named
	 * by path hash and last-modified time, so a changed file misses the cache.
	 */
	public static File getCachedFile(Context context, long pathHash, long lastModified, boolean thumbnail) {
		File dir = new File(StorageUtils.getCacheDirectory(context), thumbnail ? "thumbs" : "bitmaps");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, Long.toHexString(pathHash) + "_" + lastModified + ".jpg");
	}

	public static File getCachedThumbnailFile(Context context, long pathHash, long lastModified, boolean thumbnail) {
		return getCachedFile(context, pathHash, lastModified, thumbnail);
	}

	/** The cached bitmap, or null when there is none or it cannot be decoded. */
	public static Bitmap loadCachedBitmap(Context context, long pathHash, long lastModified, boolean thumbnail) {
		File file = getCachedFile(context, pathHash, lastModified, thumbnail);
		if (!file.exists()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(file.getPath());
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap loadCachedThumbnail(Context context, long pathHash, long lastModified, boolean thumbnail) {
		return loadCachedBitmap(context, pathHash, lastModified, thumbnail);
	}

	/** Writes bitmap to the cache as JPEG; returns false when it could not be written. */
	public static boolean saveCachedBitmap(Context context, long pathHash, long lastModified, Bitmap bitmap,
			boolean thumbnail) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		File file = getCachedFile(context, pathHash, lastModified, thumbnail);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	public static boolean saveCachedThumbnail(Context context, long pathHash, long lastModified, Bitmap bitmap,
			boolean thumbnail) {
		return saveCachedBitmap(context, pathHash, lastModified, bitmap, thumbnail);
	}

	// ---------------------------------------------------------------- media library

	private static Uri contentUri(File file) {
		return hasExtension(file.getName(), VIDEO_EXTENSIONS) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/** The media library id of a picture or video, or -1 when it is not in the library. */
	public static int getMediaId(ContentResolver cr, File file) {
		Cursor cursor = null;
		try {
			cursor = cr.query(contentUri(file), new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return -1;
	}

	public static int queryMediaId(ContentResolver cr, File file) {
		return getMediaId(cr, file);
	}

	private static int insert(ContentResolver cr, File file, Uri table, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file.getName()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : mimeType);
		try {
			Uri uri = cr.insert(table, values);
			return uri == null ? -1 : (int) ContentUris.parseId(uri);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Adds a picture to the media library; returns its id, or -1 when that failed. */
	public static int insertImage(ContentResolver cr, File file) {
		return insert(cr, file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
	}

	public static int insertVideo(ContentResolver cr, File file) {
		return insert(cr, file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
	}

	/** Adds a picture or a video, by its extension. */
	public static int insertMedia(ContentResolver cr, File file) {
		return hasExtension(file.getName(), VIDEO_EXTENSIONS) ? insertVideo(cr, file) : insertImage(cr, file);
	}

	public static int insertIntoMedia(ContentResolver cr, File file) {
		return insertMedia(cr, file);
	}

	public static int addToMediaStore(ContentResolver cr, File file) {
		return insertMedia(cr, file);
	}

	private static void deleteFromMedia(ContentResolver cr, File file) {
		try {
			cr.delete(contentUri(file), MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
		} catch (Exception e) {
		}
	}

	/** Deletes a local file and takes it out of the media library (DownloadFinish's "delete local file"). */
	public static void removeFromMedia(Context context, LocalFile file) {
		file.delete();
		deleteFromMedia(context.getContentResolver(), new File(file.getPath()));
	}

	/** Asks the media scanner to read a file again after it was replaced. */
	public static void refreshMedia(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/** content:// Uri of a picture, adding it to the media library when it is not there yet. */
	public static Uri getImageContentUri(Activity activity, String path) {
		File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
		ContentResolver cr = activity.getContentResolver();
		int id = getMediaId(cr, file);
		if (id == -1 && file.exists()) {
			id = insertImage(cr, file);
		}
		return id == -1 ? Uri.fromFile(file)
				: ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	// ---------------------------------------------------------------- uri to path

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/** File path of a file:// or content:// Uri, or null when it has none. */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return queryData(context, uri, null, null);
	}

	/**
	 * File path of a Uri picked from a document provider or the media library; type ("image",
	 * "video" or "audio") names the media table of a media document.
	 */
	public static String getFilePathFromUri(Context context, Uri uri, String type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if (split.length > 1 && !"primary".equalsIgnoreCase(split[0])) {
					return "/storage/" + split[0] + "/" + split[1];
				}
				return split.length > 1 ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				Uri table = "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
								: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				return queryData(context, table, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
		}
		return getRealPathFromUri(context, uri);
	}
}

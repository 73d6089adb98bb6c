package com.lz.imageview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lz.R;
import com.lz.imageview.util.UriPathResolver;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers of the magazine, share and setting screens: files, media store, caches, locale. */
public class AppUtil {

	/** Asks whether to leave; yes finishes the top activity holding act (the hub for its tabs). */
	public static void QuitHintDialog(Activity act) {
		Activity top = act;
		while (top.getParent() != null)
			top = top.getParent();
		final Activity host = top;
		new AlertDialog.Builder(host).setTitle(R.string.save_setting_hint).setMessage(R.string.quit_hint)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						host.finish();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	public static String GetVersionCode(Context ctx) {
		try {
			return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "0";
		}
	}

	public static String getLanguageEnv() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountryEnv() {
		return Locale.getDefault().getCountry();
	}

	public static boolean isStrEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Replaces every line break (\r\n, \n or \r) by replacement. */
	public static String replaceEnter(String s, String replacement) {
		return s == null ? null : s.replace("\r\n", "\n").replace("\r", "\n").replace("\n", replacement);
	}

	public static String ParseDateToString(Date date, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String getCurrentDate() {
		return ParseDateToString(new Date(), "yyyy-MM-dd HH:mm");
	}

	public static float dip2px(Context ctx, float dp) {
		return dp * ctx.getResources().getDisplayMetrics().density + 0.5f;
	}

	/** Edited and saved pictures: DCIM/ez_edit, which the album list puts first. */
	public static File getEditFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ez_edit");
	}

	/** Scaled copies of pictures about to be uploaded; emptied when the upload screen closes. */
	public static File getuploadFolder() {
		return new File(Environment.getExternalStorageDirectory(), "alvetia/upload");
	}

	public static void sendLog2Server(Context ctx, String event, String label) {
		MobclickAgent.onEvent(ctx, event, label);
	}

	public static boolean copyFile(Context ctx, File src, File dst) {
		try {
			return copy(new FileInputStream(src), dst);
		} catch (Exception e) {
			return false;
		}
	}

	/** Copies the raw resource res into target. */
	public static boolean write(Context ctx, int res, File target) {
		return copy(ctx.getResources().openRawResource(res), target);
	}

	private static boolean copy(InputStream in, File dst) {
		OutputStream out = null;
		try {
			dst.getParentFile().mkdirs();
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	public static byte[] file2byte(File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Deletes what dir holds, and dir itself when self is set. */
	public static void deleteFolder(File dir, boolean self) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File f : children)
				deleteFolder(f, true);
		if (self)
			dir.delete();
	}

	/** As deleteFolder, also dropping the deleted pictures from the media store. */
	public static void deleteFolder(Context ctx, File dir, boolean self) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File f : children)
				deleteFolder(ctx, f, true);
		if (self) {
			if (dir.isFile())
				ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media.DATA + "=?", new String[] { dir.getPath() });
			dir.delete();
		}
	}

	/** Empties dir, keeping dir itself. */
	public static void deleteFolderExpPanrent(File dir) {
		deleteFolder(dir, false);
	}

	public static void clearCache(Context ctx) {
		deleteFolder(ctx.getCacheDir(), false);
		if (ctx.getExternalCacheDir() != null)
			deleteFolder(ctx.getExternalCacheDir(), false);
	}

	public static String getPath(Context ctx, Uri uri) {
		return UriPathResolver.getPath(ctx, uri);
	}

	public static String getPath(Context ctx, Uri uri, String kind) {
		return UriPathResolver.getPath(ctx, uri);
	}

	/** The media store id of the picture at file's path, or -1. */
	public static int queryUriforImage(ContentResolver cr, File file) {
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getPath() }, null);
		int id = -1;
		if (c != null) {
			if (c.moveToFirst())
				id = c.getInt(0);
			c.close();
		}
		return id;
	}

	public static Uri addToMedia(ContentResolver cr, File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.SIZE, file.length());
		values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Adds the picture to the media store and returns its id, or -1. */
	public static int addToMediaId(ContentResolver cr, File file) {
		Uri uri = addToMedia(cr, file);
		try {
			return Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A picture to upload: one longer than 1280 px is scaled down into the upload folder as JPEG;
	 * others, and any that can't be decoded, are used as they are.
	 */
	public static File handleFile(Context ctx, File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int longest = Math.max(opts.outWidth, opts.outHeight);
		if (longest <= 1280)
			return file;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (longest / (opts.inSampleSize * 2) >= 1280)
			opts.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(file.getPath(), opts);
		if (bm == null)
			return file;
		File target = new File(getuploadFolder(), file.getName().replaceAll("\\.[^.]*$", "") + ".jpg");
		try {
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			return target;
		} catch (Exception e) {
			return file;
		} finally {
			bm.recycle();
		}
	}

	/** CRC-64 (ECMA-182, reflected) of the text, the key of the share cache. */
	public static long Crc64Long(String text) {
		long crc = -1L;
		for (byte b : text.getBytes()) {
			crc ^= b & 0xff;
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xC96C5795D7870F42L : 0);
		}
		return ~crc;
	}

	/** The share cache file of the picture with this key and modification time. */
	public static File getShareCatchDir(Context ctx, long id, long modified, boolean thumb) {
		File dir = new File(ctx.getCacheDir(), "share");
		dir.mkdirs();
		return new File(dir, id + "_" + modified + (thumb ? ".thumb" : "") + ".jpg");
	}

	public static Bitmap createFromShareCache(Context ctx, long id, long modified, boolean thumb) {
		File f = getShareCatchDir(ctx, id, modified, thumb);
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}

	public static void writeToShareCache(Context ctx, long id, long modified, Bitmap bm, boolean thumb) {
		try {
			OutputStream out = new FileOutputStream(getShareCatchDir(ctx, id, modified, thumb));
			bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (Exception e) {
		}
	}
}

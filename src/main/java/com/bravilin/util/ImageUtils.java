/*
 * Static helpers for Qiniu resize suffixes, picker, camera and crop intents, and bitmap
 * conversions. The camera and crop helpers record their output locations in static fields, so a
 * caller starts one of them and reads getCropUri() or getProtraitPath() in onActivityResult; only
 * the most recent call's location is kept.
 */
package com.bravilin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片工具：七牛图片地址的缩放后缀、选图/拍照/裁剪的 Intent、Bitmap 处理。
 */
public class ImageUtils {

	/** 最近一次拍照的输出文件，作为随后裁剪的输入 */
	private static Uri cropUri;
	/** 最近一次裁剪的输出文件 */
	private static String protraitPath;

	/** 七牛缩放裁剪后缀：居中裁剪为 width x height */
	public static String getCustomImageUrl(int width, int height) {
		// Example: (640, 360) gives "?imageView2/1/w/640/h/360", which is appended to an image
		// URL.
		return "?imageView2/1/w/" + width + "/h/" + height;
	}

	/** 横图(16:9 封面、背景) */
	public static String getHorizontalImageUrl() {
		return getCustomImageUrl(640, 360);
	}

	/** 竖图 */
	public static String getVerticalImageUrl() {
		return getCustomImageUrl(360, 640);
	}

	/** 头像 */
	public static String getAvatarImageUrl() {
		return getCustomImageUrl(100, 100);
	}

	/** 从相册选择图片 */
	public static void startImagePick(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
	}

	/** 拍照，照片存到 alveTia/Portrait，其 Uri 随后由 getCropUri() 取得 */
	public static void startActionCamera(Activity activity, int requestCode) {
		// Set before the camera starts so the path is known when the result arrives; a later call
		// replaces it.
		cropUri = Uri.fromFile(newFile("camera_"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 裁剪图片：输出 outputX x outputY，宽高比 aspectX:aspectY。Android 3.0 起结果写入文件
	 * (路径由 getProtraitPath() 取得)，之前的版本在返回的 "data" 中带回 Bitmap。
	 */
	public static void startActionCrop(Activity activity, int requestCode, Uri data, int outputX,
			int outputY, int aspectX, int aspectY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// On older versions protraitPath is not updated, so getProtraitPath() still returns an
		// earlier crop's path.
		if (VersionUtils.hasHoneycomb()) {
			File file = newFile("crop_");
			protraitPath = file.getPath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("return-data", false);
		} else {
			intent.putExtra("return-data", true);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	private static File newFile(String prefix) {
		File dir = new File(Environment.getExternalStorageDirectory(), "alveTia/Portrait");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name is the prefix plus the current millisecond count plus ".jpg"; two calls in the
		// same millisecond get the same name.
		return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
	}

	/** 最近一次拍照的图片 Uri，还没有拍过照时为 null */
	public static Uri getCropUri() {
		return cropUri;
	}

	/** 最近一次裁剪结果的文件路径 */
	public static String getProtraitPath() {
		return protraitPath;
	}

	/** 通知媒体库扫描该文件 */
	public static void scanPhoto(Context context, String path) {
		if (path == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		// Sent as a broadcast; returns before any scan finishes.
		context.sendBroadcast(intent);
	}

	/** Bitmap 压缩为 JPEG(质量 100)字节 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail and gives the largest output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** 缩放为 width x height */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Scales each axis separately, so the aspect ratio can change; example: 200x100 to 100x100
		// gives factors 0.5 and 1.0.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 图片缩略图：按不小于 width x height 的最大 2 的幂次采样解码，再居中裁剪为 width x height。
	 * 解码失败时返回 null。
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			// Trace: 4000x3000 to 200x200 doubles sample to 8 (500x375 decoded) and stops because
			// 3000/16 = 187 is below 200.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// With width or height zero or less, the image is decoded at full size and returned
		// uncropped.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// The sampled bitmap is recycled here, so only the cropped thumbnail is usable afterwards.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}

package com.lz.beauty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.lz.imageview.ImageUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Base of the local photo pickers (folder grid on the left, photo list on the right, chosen photos
 * in a bottom strip). FoldGridAdapter and ImageGridAdapter ask the picker through these methods
 * which photos are chosen and add or remove them; a picker overrides them. As they stand here
 * nothing is chosen and nothing can be added.
 */
public class ParentActivity extends Activity {

	/** Folder thumbnails are loaded only while true; pickers clear it during a fling. */
	public static boolean FOLDDOWLODING = true;

	/** Photo thumbnails are loaded only while true. */
	public static boolean IMGDOWLODING = true;

	/**
	 * A third of the screen width, set in onCreate: the width of the folder column and of each
	 * photo cell, the photo list being two cells wide. A 1080 px screen gives 360.
	 */
	public int columnWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		columnWidth = getWindowManager().getDefaultDisplay().getWidth() / 3;
	}

	public boolean isContainImage(String path) {
		return false;
	}

	public void addShareImageView(ImageInfo image) {
	}

	public void removeShareImage(ImageInfo image) {
	}

	/** Paths of the chosen photos, in the order they were chosen. */
	public Vector<String> getSharefilesName() {
		return new Vector<String>();
	}

	public int getMaxImageCounts() {
		return 0;
	}

	/** True while the strip of chosen photos is shown; a tap on a photo then picks it. */
	public boolean getBottomVisible() {
		return false;
	}

	/** Index in BucketLoader.buckets of the folder whose photos are listed. */
	public int getCurrentFoldPosition() {
		return 0;
	}

	/**
	 * Opens the photo editor on path. The edited copy is written as mt_<time>.jpg to the gallery
	 * folder; the result comes back under BeautyManager.REQUEST_EDIT_IMAGE.
	 */
	public void startFeather(Uri uri, String path) {
		File folder = ImageUtils2.getGalleryFolder();
		if (!folder.exists()) {
			folder.mkdirs();
		}
		Intent intent = new Intent(this, FeatherActivity.class);
		intent.setData(uri);
		intent.putExtra("path", path);
		intent.putExtra("output", Uri.fromFile(new File(folder, "mt_" + System.currentTimeMillis() + ".jpg")));
		intent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		intent.putExtra("output-quality", 90);
		intent.putExtra("save-on-no-changes", true);
		startActivityForResult(intent, BeautyManager.REQUEST_EDIT_IMAGE);
	}

	/** Opens the poster template picker (com.lz.pintu.PosterModel) with path as its one photo. */
	public void startWish(String path) {
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File(path));
		Intent intent = new Intent();
		intent.setClassName(this, "com.lz.pintu.PosterModel");
		intent.putExtra("poster_list", files);
		startActivity(intent);
	}
}

package com.lz.beauty;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Where a thumbnail loaded in the background goes. Either a fixed ImageView, or the view carrying
 * tag inside parent, looked up when the bitmap arrives, so a grid cell reused for another folder
 * meanwhile (its tag changed) is left alone.
 */
public class ImageTarget implements ThumbnailLoader.Callback {
	private ImageView imageView;
	private View parent;
	private Object tag;
	/** Who asked: 1 the folder grid, 3 the photo list. */
	public int kind;

	public ImageTarget(ImageView imageView) {
		this(imageView, 0);
	}

	public ImageTarget(ImageView imageView, int kind) {
		this.imageView = imageView;
		this.kind = kind;
	}

	public ImageTarget(View parent, Object tag, int kind) {
		this.parent = parent;
		this.tag = tag;
		this.kind = kind;
	}

	@Override
	public void onLoaded(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		ImageView view = imageView;
		if (view == null && parent != null) {
			View found = parent.findViewWithTag(tag);
			if (found instanceof ImageView) {
				view = (ImageView) found;
			}
		}
		if (view != null) {
			view.setImageBitmap(bitmap);
		}
	}
}

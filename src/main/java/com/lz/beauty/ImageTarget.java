package com.lz.beauty;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Where a thumbnail loaded in the background goes: an ImageView, or the ImageView found by tag
 * inside a parent (a grid whose cells may have been reused meanwhile; a cell that no longer carries
 * the tag is left alone). kind is the thumbnail kind the caller names (1 or 3); it does not
 * change how the bitmap is shown.
 */
public class ImageTarget implements ThumbnailLoader.Callback {
	private ImageView imageView;
	private View parent;
	private Object tag;
	public final int kind;

	public ImageTarget(ImageView imageView) {
		this(imageView, 1);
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
		ImageView view = imageView;
		if (view == null && parent != null) {
			View found = parent.findViewWithTag(tag);
			if (found instanceof ImageView) {
				view = (ImageView) found;
			}
		}
		if (view != null && bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
		}
	}
}

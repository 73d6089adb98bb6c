/*
 * Grid adapter showing one cell per folder in BucketLoader.buckets, with the folder name, its
 * image count and a thumbnail of its first image. Cells are sized from activity.columnWidth, and
 * the activity's current fold position gets a highlighted label and is kept when
 * releaseOffscreenThumbnails frees bitmaps for cells outside the visible range. Thumbnails come
 * from BeautyManager.thumbnailLoader, with an ImageTarget naming the grid and the ImageView's tag.
 */
package com.lz.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;

public class FoldGridAdapter extends BaseAdapter {
	private ParentActivity activity;
	public static int loadingCount = 0;
	public static int loadedCount = 0;
	GridView gridView;
	private Context context;

	/**
	 * Negative bounds return at once. The first pass finds each offscreen cell by the Integer
	 * position tag set in getView and clears its bitmap; only after that does the second pass ask
	 * the loader to recycle the bitmap of each offscreen folder's first image, so no cleared view
	 * still points at it.
	 */
	public void releaseOffscreenThumbnails(int firstVisibleItem,
			int lastVisibleItem) {

		if (firstVisibleItem < 0 || lastVisibleItem < 0) {
			return;
		}

		for (int i = 0; i < getCount(); i++) {
			if ((i < firstVisibleItem || i > lastVisibleItem)
					&& i != activity.getCurrentFoldPosition()) {
				View v = gridView.findViewWithTag(i);
				if (v == null) {
					continue;
				}
				ImageView iv = (ImageView) v.findViewById(R.id.fold_first_photo);
				if (iv == null) {
					continue;
				}
				iv.setImageBitmap(null);
			}
		}
		for (int i = 0; i < getCount(); i++) {
			if ((i < firstVisibleItem || i > lastVisibleItem)
					&& i != activity.getCurrentFoldPosition()) {
				if (BucketLoader.buckets.get(i).getImages().size() > 0) {
					BeautyManager.thumbnailLoader
							.recycleBitmap(BucketLoader.buckets.get(i)
									.getImages().get(0).getPath());
				}
			}
		}
	}

	public FoldGridAdapter(ParentActivity activity, GridView gridView,boolean releaseOffscreen) {
		this.activity = activity;
		this.context = context;
		this.gridView = gridView;
	}

	public int getCount() {
		return BucketLoader.buckets.size();
	}

	public Object getItem(int position) {
		return BucketLoader.buckets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Folder Folder = null;
		// Folder stays null for a folder with no images, which selects the name(0) label below.
		if (BucketLoader.buckets.get(position).getImages().size() > 0) {
			Folder = BucketLoader.buckets.get(position);
		}
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.imageviewitem, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					activity.columnWidth,
					activity.columnWidth));
			// The 10 px side padding matches the columnWidth - 20 image width; with columnWidth
			// 200 the image is 180 by 135, a 4:3 box.
			convertView.setPadding(10, 10, 10, 0);
		}
		// The Integer tag lets releaseOffscreenThumbnails find this cell; the string tag on the
		// ImageView is the one passed to ImageTarget.
		convertView.setTag(position);
		ImageView iv = (ImageView) convertView.findViewById(R.id.fold_first_photo);
		iv.setTag("position" + position);
		TextView tv = (TextView) convertView.findViewById(R.id.fold_details);
		if (activity.getCurrentFoldPosition() == position) {
			tv.setTextColor(0xfffd4902);
		} else {
			tv.setTextColor(0xff474747);
		}
		// Reset to the placeholder first, because a reused cell may still show another folder's
		// thumbnail.
		iv.setImageDrawable(activity.getResources().getDrawable(
				R.drawable.img_back));
		iv.setLayoutParams(new RelativeLayout.LayoutParams(
				activity.columnWidth - 20,
				(activity.columnWidth - 20) * 3 / 4));
		if (Folder != null && ParentActivity.FOLDDOWLODING) {
			tv.setText(Folder.getName() + "(" + Folder.getImageCount() + ")");
			// A null first image marks the cache placeholder built by BucketLoader, which has no
			// thumbnail to load.
			if (Folder.getImages().get(0) != null) {
					ImageTarget t = new ImageTarget(gridView, "position"
							+ position, 1);
					Bitmap bitmap = BeautyManager.thumbnailLoader
							.loadThumbnail(Folder.getImages().get(0).getPath(),
									t,
									activity.columnWidth - 20,
									(activity.columnWidth - 20) * 3 / 4);
					// A null or recycled result keeps the placeholder; the target is handed to the
					// loader along with the size.
					if (bitmap != null && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
					} else {
						iv.setImageDrawable(activity.getResources().getDrawable(
								R.drawable.img_back));
					}
			}
		} else {
			Folder = Folder == null ? BucketLoader.buckets.get(position)
					: Folder;
			tv.setText(Folder.getName() + "(0)");
		}
		return convertView;
	}
}

/*
 * Backs a GridView of album buckets, drawing each bucket's first image as a square cell and
 * marking one cell as selected. Each cell is tagged with its position, so the recycle methods can
 * find on-screen views by index, blank their ImageViews, and then ask the shared Constant.loader
 * to release the cached bitmaps. refresh releases the old covers before swapping in a new bucket
 * list.
 */
package com.lz.alvetia;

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

import com.lz.R;
import com.lz.beauty.Bucket;
import com.lz.beauty.CallbackImpl;
import com.lz.beauty.Constant;
import com.lz.beauty.Images;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {
	private Context context;
	private List<Bucket> imagesList;
	/**
	 * These fields are static, so one visible window is shared by every adapter instance.
	 * isContainPosition checks it inclusively: start 4 and end 15 accept both 4 and 15.
	 */
	public static int startPostion = 0;
	public static int endPosition = 0;
	GridView gridView;
	int columnWidth = 0;
	/**
	 * Position of the bucket marked as current; -1 marks none.
	 */
	int selectItem = 0;
	int padding = 0;
	/**
	 * When false, recycleAll still blanks on-screen images but skips releasing bitmaps from the
	 * loader.
	 */
	boolean refreshable = true;

	public static boolean isContainPosition(int position) {
		if (position >= startPostion && position <= endPosition) {
			return true;
		} else {
			return false;
		}
	}

	public AlbumGridAdapter(Context context, List<Bucket> imagesList,
			GridView gridView, int widthPixels, int selectItem) {
		super();
		this.context = context;
		this.imagesList = imagesList;
		this.gridView = gridView;
		this.columnWidth = widthPixels;
		this.selectItem = selectItem;
		// Padding is 6/125 of the cell width, so a 250-pixel cell gets 250*6/125.0 = 12 pixels on
		// each side.
		padding = (int) (widthPixels * 6 / 125.0f);
	}

	@Override
	public int getCount() {
		return imagesList.size();
	}

	@Override
	public Object getItem(int position) {
		return imagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Images temp = null;
		// A bucket with no images leaves temp null, so its cell keeps the placeholder.
		if (imagesList.get(position).getImages().size() > 0) {
			temp = (Images) imagesList.get(position).getImages().get(0);
		}
		if (convertView == null) {
			convertView = (View) LayoutInflater.from(context).inflate(
					R.layout.imageitem, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth,
					columnWidth));
		}
		// recyclePart and imageClear look views up by this position tag with findViewWithTag. A
		// reused view is retagged here so it matches its new index.
		convertView.setTag(position);
		ImageView photo = (ImageView) convertView
				.findViewById(R.id.share_select_photo);
		ImageView currentImg = (ImageView) convertView
				.findViewById(R.id.share_select_folder);
		RelativeLayout layout = (RelativeLayout) convertView
				.findViewById(R.id.share_select_photo_layout);
		layout.setPadding(padding, padding, padding, padding);
		if (selectItem != -1 && selectItem == position) {
			currentImg.setVisibility(View.VISIBLE);
		} else {
			currentImg.setVisibility(View.GONE);
		}
		// Resetting to the placeholder first stops a reused cell from showing the previous
		// bucket's cover while the new one loads.
		photo.setImageResource(R.drawable.img_back);
		if (temp != null && MyAlbumActivity.ALLOWLODING) {
			CallbackImpl callback = new CallbackImpl(photo);
			// The loader gets the cover path, a callback bound to this ImageView, and the cell
			// width as the target size. A null or recycled return leaves the placeholder in place.
			Bitmap bitmap = Constant.loader.loadDrawable(temp.get_data(),
					callback, columnWidth, columnWidth);
			if (bitmap != null && !bitmap.isRecycled()) {
				photo.setImageBitmap(bitmap);
			}
		} else {
			photo.setImageResource(R.drawable.img_back);
		}
		return convertView;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public int getSelectItem() {
		return this.selectItem;
	}

	/**
	 * The given items replace the adapter's list contents in place, so the list passed to the
	 * constructor changes too.
	 */
	public void refresh(ArrayList<Bucket> bucketList) {
		recycleAll();
		imagesList.clear();
		imagesList.addAll(bucketList);
		notifyDataSetChanged();
	}

	public void recyclePart(int startPosition, int endPosition) {
		if (startPosition < 0 || endPosition < 0) {
			return;
		}
		// Only windows spanning 12 or more positions trigger recycling. Start 0 and end 12
		// qualify; start 3 and end 14 (a difference of 11) do nothing.
		if (endPosition - startPosition >= 12) {
			// Views are blanked before the loader releases their bitmaps, so no ImageView is left
			// holding one of them.
			for (int i = 0; i < getCount(); i++) {
				if (i < startPosition || i > endPosition) {
					View view = gridView.findViewWithTag(i);
					if (view != null) {
						ImageView photo = (ImageView) view
								.findViewById(R.id.share_select_photo);
						if (photo != null) {
							photo.setImageBitmap(null);
						}
					}
				}
			}
			for (int i = 0; i < getCount(); i++) {
				if (i < startPosition || i > endPosition) {
					if (imagesList.get(i).getImages().size() > 0) {
						Constant.loader.recycle(((Images) imagesList.get(i).getImages()
								.get(0)).get_data());
					}
				}
			}
		}
	}

	public void recycleAll() {
		imageClear();
		// The loop begins at index 1, so the first bucket's cover is not released here.
		for (int i = 1; i < getCount(); i++) {
			if (refreshable && imagesList.get(i).getImages().size() > 0) {
				Constant.loader.recycle(((Images) imagesList.get(i).getImages().get(0))
						.get_data());
			}
		}
	}

	public void imageClear() {
		for (int i = 0; i < getCount(); i++) {
			View view = gridView.findViewWithTag(i);
			if (view != null) {
				ImageView photo = (ImageView) view
						.findViewById(R.id.share_select_photo);
				if (photo != null) {
					photo.setImageBitmap(null);
				}
			}
		}
	}

	public boolean isRefreshable() {
		return refreshable;
	}

	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

}

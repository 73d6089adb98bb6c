/*
 * Shows up to six album cover images as small square tiles in a grid. The constructor takes the
 * shared ImageLoader and builds one set of display options, and every tile uses it. getView asks
 * the loader to fill a fresh ImageView with the cover URI at that position.
 */
package com.lz.social.mine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.bravilin.util.MainUtils;

import java.util.ArrayList;

public class AlbumCoverAdapter extends BaseAdapter {
	private ArrayList<String> covers;

	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public AlbumCoverAdapter(Context context, ArrayList<String> covers) {
		this.context = context;
		this.covers = covers;

		imageLoader = ImageLoader.getInstance();

		// Loading, empty-URI and failed images all show the same placeholder. Images are cached in
		// memory and on disk, downsampled by an integer factor and decoded as RGB_565, which uses
		// two bytes per pixel.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public String getCover(int pos) {
		return covers.get(pos);
	}

	@Override
	public int getCount() {
		// Caps the grid at six tiles: 10 covers give 6 and 4 covers give 4, so covers past index 5
		// are not shown.
		return covers.size() <=6 ? covers.size() : 6;
	}

	@Override
	public Object getItem(int position) {
		return getCover(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a new ImageView that is a seventh of
		// MainUtils.wWidth on both sides.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new AbsListView.LayoutParams(
				MainUtils.wWidth / 7,
				MainUtils.wWidth / 7));
		imageLoader.displayImage(getCover(position), imageView,
				displayOptions);
		return imageView;
	}
}

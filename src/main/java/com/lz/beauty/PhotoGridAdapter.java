/*
 * Grid adapter over a caller-supplied list of ImageInfo, drawing square cells of itemSize pixels,
 * each showing its image's thumbnail from BeautyManager.thumbnailLoader.
 */
package com.lz.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lz.R;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
	private Context context;
	public static int loadingCount = 0;
	public static int loadedCount = 0;
	int itemSize;
	private List<ImageInfo> photos;

	public PhotoGridAdapter(Context context, List<ImageInfo> photos, int itemSize) {
		this.context = context;
		this.photos = photos;
		this.itemSize = itemSize;
	}

	public int getCount() {
		return photos.size();
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageInfo image = photos.get(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.imageitem, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
		}
		convertView.setTag(position);
		ImageView iv = (ImageView) convertView.findViewById(R.id.share_select_photo);
		// The placeholder is set first so a reused cell does not keep showing the previous image
		// while the new one loads.
		iv.setImageResource(R.drawable.img_back);
		if (image != null) {
				// Null entries keep the placeholder. The loader is called with a 0 by 0 size and a
				// target wrapping this ImageView; a null return leaves the placeholder in place.
				ImageTarget t = new ImageTarget(iv);
				String path = image.getPath();
				Bitmap bitmap = BeautyManager.thumbnailLoader
						.loadThumbnail(path, t, 0, 0);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
		}
		return convertView;
	}
}

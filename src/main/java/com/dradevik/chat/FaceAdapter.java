/*
 * Feeds a list or grid with images looked up by drawable resource name, one item per name. New
 * rows are inflated from face_item, and their ImageView is kept in a holder stored in the view's
 * tag. Recycled rows reuse that holder instead of calling findViewById again, and each bind
 * resolves the name to a resource id at display time.
 */
package com.dradevik.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lz.R;

import java.util.List;

public class FaceAdapter extends BaseAdapter {
	private Context context;

	private int count = 0;
	private LayoutInflater inflater;

	private List<String> faceNames;

	public FaceAdapter(Context context, List<String> faceNames) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.faceNames = faceNames;
		// The count is taken once here, so items later added to or removed from the list are not
		// reflected in getCount.
		this.count = faceNames.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return faceNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String faceName = faceNames.get(position);
		FaceHolder holder = null;
		if (convertView == null) {
			holder = new FaceHolder();
			convertView = inflater.inflate(R.layout.face_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
			convertView.setTag(holder);
		} else {
			holder = (FaceHolder) convertView.getTag();
		}

		// getIdentifier returns 0 when no drawable has this name.
		int resId = context.getResources().getIdentifier(faceName,
				"drawable", context.getPackageName());

		holder.image.setImageResource(resId);

		return convertView;
	}

	class FaceHolder {
		public ImageView image;
	}
}

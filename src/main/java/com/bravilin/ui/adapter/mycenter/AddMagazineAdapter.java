/*
 * Shows collected items as cells with a cover image and a title, and lets the user tick several of
 * them by tapping the image. Tapping flips a check mark and adds the item's mid to selectMidList
 * or removes it. getSelectMidList turns that selection into one comma-separated string. The
 * selection lives in the adapter rather than in the views, and getView re-derives each check mark
 * from it, so ticks survive view recycling.
 */
package com.bravilin.ui.adapter.mycenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;

import java.util.ArrayList;
import java.util.List;

public class AddMagazineAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<CollectItem> userVmookList;
	/**
	 * Mids of the ticked items, in tap order. A mid is added only while its check mark is hidden,
	 * and removed only while it is shown.
	 */
	private List<String> selectMidList = new ArrayList<String>();
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public AddMagazineAdapter(Context context, List<CollectItem> userVmookList) {
		this.userVmookList = userVmookList;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// The same placeholder is used while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk and decoded as RGB_565, which uses half the bytes per pixel
		// of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return userVmookList.size();
	}

	@Override
	public CollectItem getItem(int i) {
		return userVmookList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so callers must go by position.
		return 0;
	}
	
	/**
	 * Puts a comma only between entries. For example, selected mids a, b and c give "a,b,c"; an
	 * empty selection gives "".
	 */
	public String getSelectMidList() {
		StringBuffer midStr = new StringBuffer();
		for(int i=0;i<selectMidList.size();i++){
			if(i!=0){
				midStr.append(",");
			}
			midStr.append(selectMidList.get(i));
		}
		return midStr.toString();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.add_magazine_item, null);
			holder.m_image_view = (ImageView) view.findViewById(R.id.image_view);
			holder.m_change = (ImageView) view.findViewById(R.id.change);
			holder.m_title = (TextView) view.findViewById(R.id.title);
			// Makes the image a square half the screen width wide. This is set only when the row
			// view is first inflated; recycled rows keep it.
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
					MainUtils.wWidth / 2, MainUtils.wWidth / 2);
			holder.m_image_view.setLayoutParams(mParams);
			holder.m_image_view.setPadding(3, 4, 3, 4);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// The cover URL gets a suffix built by ImageUtils.getCustomImageUrl from the same
		// half-width size as the view.
		String img = getItem(i).cover + ImageUtils.getCustomImageUrl(MainUtils.wWidth / 2, MainUtils.wWidth / 2);
		String title = getItem(i).title;
		final String mid = getItem(i).mid;
		
		imageLoader.displayImage(img, holder.m_image_view, options);
		holder.m_title.setText(title);

		// This is reset on every bind because a recycled view may still show another item's check
		// mark.
		if(selectMidList.contains(mid)){
			holder.m_change.setVisibility(View.VISIBLE);
		}else {
			holder.m_change.setVisibility(View.GONE);
		}
		
		
		// A new listener is attached on every bind, capturing this row's holder and mid. It
		// decides by the mark's current visibility, so the mark and selectMidList flip together.
		holder.m_image_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.m_change.getVisibility() == View.VISIBLE) {
					holder.m_change.setVisibility(View.GONE);
					selectMidList.remove(mid);
				} else {
					holder.m_change.setVisibility(View.VISIBLE);
					selectMidList.add(mid);
				}
			}
		});
		return view;
	}

	private class ViewHolder {
		ImageView m_image_view,m_change;
		TextView m_title;
	}
	
	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged. selectMidList is not
	 * cleared, so mids chosen from the old list stay selected.
	 */
	public void setDataChanged(List<CollectItem> userVmookList) {
		this.userVmookList = userVmookList;
	}
}

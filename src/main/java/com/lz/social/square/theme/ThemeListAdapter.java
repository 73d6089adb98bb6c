/*
 * Lists themes as rows, each with a title bar and an MGridView filled by its own
 * ThemeChildAdapter. The ad is only handled for row 0. When nativeAd is set, row 0 reuses one
 * cached child adapter so its video player survives rebinding, and stopVideo and resumeVideo
 * forward to that adapter. Every other row gets a new child adapter on each bind, and tapping a
 * row's title bar opens the full list for that theme.
 */
package com.lz.social.square.theme;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hubcloud.adhubsdk.NativeAdResponse;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.ThemeItem;
import com.lz.social.square.MGridView;
import com.lz.social.square.ui.MorThemeActivity;

import java.util.ArrayList;

public class ThemeListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ArrayList<ThemeItem>> themes;
	NativeAdResponse nativeAd = null;
	/**
	 * Created on the first bind of row 0 while an ad is set, then kept. It keeps the grid view and
	 * item list it was built with.
	 */
	ThemeChildAdapter childAdapter = null;

	public ThemeListAdapter(Context context, ArrayList<ArrayList<ThemeItem>> themes) {
		this.context = context;
		this.themes = themes;
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<ArrayList<ThemeItem>> getThemes() {
		return themes;
	}

	public ArrayList<ThemeItem> getTheme(int index) {
		return themes.get(index);
	}
	public void setNativeAd(NativeAdResponse nativeAd) {
		this.nativeAd = nativeAd;
	}
	public void setThemes(ArrayList<ArrayList<ThemeItem>> themes) {
		this.themes = themes;
	}
	/**
	 * Does nothing until an ad is set and row 0 has been bound.
	 */
	public void stopVideo(){
		if(childAdapter!=null && nativeAd!=null){
			childAdapter.releasePlayer();
		}
	}
	public void resumeVideo(){
		if(childAdapter!=null && nativeAd!=null){
			childAdapter.showVideoSurface();
		}
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		return getTheme(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThemeViewHolder holder;
		if (convertView == null) {
			holder = new ThemeViewHolder();
			convertView = inflater.inflate(R.layout.item_theme, null);
			holder.topBar = (RelativeLayout) convertView
					.findViewById(R.id.topbar);
			holder.titleView=(TextView)convertView.findViewById(R.id.theme_id);
			holder.gridView=(MGridView)convertView.findViewById(R.id.grid_view);
			convertView.setTag(holder);
		} else {
			holder = (ThemeViewHolder) convertView.getTag();
		}
		
		ThemeChildAdapter adapter;
		// Row 0 with an ad reuses the cached adapter and updates its ad, so the player state and
		// saved position carry over between binds.
		if(nativeAd!=null && position==0){
			adapter=childAdapter;
			if(adapter==null){
				adapter=new ThemeChildAdapter(context, getTheme(position),holder.gridView);
				childAdapter=adapter;
			}
			adapter.setNativeAd(nativeAd);
		}else{
			// Without an ad, or for any other row, a new adapter is built on each bind, so no
			// player state carries over.
			adapter=new ThemeChildAdapter(context, getTheme(position),holder.gridView);
		}
		holder.gridView.setAdapter(adapter);
		holder.gridView.setTag(position);
		// The theme name is taken from the first item of the row, so each inner list needs at
		// least one entry.
		final String themeName = themes.get(position).get(0).themeName;
		holder.titleView.setText(themeName);

		holder.topBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, MorThemeActivity.class);
				// MorThemeActivity receives the theme name under the extra key "theme".
				intent.putExtra("theme", themeName);
				context.startActivity(intent);
				ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		return convertView;
	}

	private class ThemeViewHolder {
		TextView titleView;
		MGridView gridView;
		RelativeLayout topBar;
	}
}

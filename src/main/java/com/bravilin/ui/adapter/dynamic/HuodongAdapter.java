/*
 * Binds a feed of event posts, one DynamicHuodong per row, using the same row height and cover
 * sizing as the friends feed. Each row shows a 16:9 cover that opens WebpagePreview, and an event
 * name that opens HuoDongDetailActivity with the item's aid. It also shows the poster's avatar and
 * nick, and the avatar leads to a profile through gotoUserHome. Titles, dates and counts are
 * copied straight from the item. Listeners are recreated on every bind and capture the item, so
 * reused rows act on their current data.
 */
package com.bravilin.ui.adapter.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.data.vo.DynamicHuodong;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.view.CircularImage;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;

public class HuodongAdapter extends ArrayAdapter<DynamicHuodong>  {

	/**
	 * Holds the holder of the row being bound and is reassigned on every getView call.
	 */
	ItemView itemView = null;
	int screenWidth;
	String ownid;
	/**
	 * Shared ImageLoader singleton, used for both the cover and the avatar.
	 */
	ImageLoader imageLoader2 = ImageLoader.getInstance();

	public HuodongAdapter(Context context, ArrayList<DynamicHuodong> data,
			int screenWidth, String ownid) {
		super(context, 0, data);
		this.screenWidth = screenWidth;
		this.ownid = ownid;
	}

	/**
	 * Passes aid through as it is, null included, under the "activityid" extra.
	 */
	private void gotoActivityHome(String aid) {
		Intent intent = new Intent();
		intent.setClass(getContext(), HuoDongDetailActivity.class);
		intent.putExtra("activityid", aid);
		getContext().startActivity(intent);
	}

	/**
	 * A null or empty id shows a toast, the current user's own id does nothing, and any other id
	 * opens a profile with the id under "userid".
	 */
	private void gotoUserHome(String userid) {
		if (userid != null && !userid.isEmpty()) {
			if (!ownid.equals(userid)) {
				Bundle bundle = new Bundle();
				bundle.putString("userid", userid);
				new UserProfileHandler(getContext(), bundle, userid);
			}
		} else
			Toast.makeText(getContext(), "无法获取用户ID", Toast.LENGTH_SHORT).show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final DynamicHuodong item = getItem(position);
		if (convertView == null) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.dynamic_huodong_unit, null);
			// Row height is 16:9 of the screen width plus dpToPx(70). For example, a 720 px screen
			// gives 720*9/16 = 405 px plus dpToPx(70).
			convertView
					.setLayoutParams(new AbsListView.LayoutParams(
							screenWidth,
							screenWidth
									* 9
									/ 16
									+ (int) ImageUtils2
											.dpToPx(getContext(),70)));
			itemView.image_view = (RoundAngleImageView) convertView
					.findViewById(R.id.trends_image_view);
			itemView.trends_name_tv = (TextView) convertView
					.findViewById(R.id.trends_name_tv);

			itemView.titletx = (TextView) convertView
					.findViewById(R.id.trends_title);
			itemView.datetx = (TextView) convertView
					.findViewById(R.id.trends_date);
			itemView.liulan = (TextView) convertView
					.findViewById(R.id.trends_liulan);
			itemView.fl_id = (TextView) convertView
					.findViewById(R.id.trends_fl_id);
			itemView.pl_id = (TextView) convertView
					.findViewById(R.id.trends_pl_id);
			itemView.author_name = (TextView) convertView
					.findViewById(R.id.trends_auther_nick);
			itemView.share_date = (TextView) convertView
					.findViewById(R.id.trends_time_tv);
			itemView.author_imageview = (CircularImage) convertView
					.findViewById(R.id.trends_auther_icon);
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}

		// With dpToPx(5) at 10, a 720 screen gives 700 wide and 700*9/16 = 393 high (393.75
		// truncated), and the URL asks for that same size.
		int width = screenWidth
				- (int) (ImageUtils2.dpToPx(getContext(),5) * 2);
		itemView.image_view
				.setLayoutParams(new RelativeLayout.LayoutParams(width, width
						* 9 / 16));
		itemView.image_view.setTag(item.cover);
		imageLoader2.displayImage(item.cover + "?imageView2/1/w/" + width + "/h/" + width * 9 / 16, itemView.image_view);
		// The transition call after startActivity requires the adapter's context to be an
		// Activity, or the cast throws.
		itemView.image_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(),
								WebpagePreview.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", item.click);
						bundle.putString("title", item.title);
						bundle.putString("mid", item.mid);
						intent.putExtras(bundle);
						getContext().startActivity(intent);
						((Activity) getContext()).overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
				});

		itemView.trends_name_tv.setText(item.activity);
		itemView.trends_name_tv.setTag(item.aid);
		// Tapping the event name opens the detail screen for the aid captured from this bind's
		// item.
		itemView.trends_name_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoActivityHome(item.aid);
			}
		});

		itemView.share_date.setText(item.share_date);

		itemView.author_imageview.setTag(item.uid);
		// The avatar is requested at 100 by 100, using the same query form as the cover.
		imageLoader2.displayImage(item.avatar + "?imageView2/1/w/100/h/100",
				itemView.author_imageview);
		itemView.author_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoUserHome(item.uid);
			}
		});

		itemView.author_name.setText(item.nick);

		itemView.share_date.setText(item.share_date);

		itemView.titletx.setText(item.title);
		itemView.datetx.setText(item.date);
		// The view count gets the 人浏览 suffix, while likes and comments are shown as bare numbers
		// through string concatenation.
		itemView.liulan.setText(item.browse + "人浏览");
		itemView.fl_id.setText(item.like + "");
		itemView.pl_id.setText(item.comment + "");
		return convertView;
	}

	/**
	 * Child views of a dynamic_huodong_unit row, found once at inflation and kept as the row's
	 * tag.
	 */
	private class ItemView {
		RoundAngleImageView image_view;
		TextView trends_name_tv;
		TextView titletx;
		TextView datetx;
		TextView liulan;
		TextView fl_id;
		TextView pl_id;
		TextView author_name;
		TextView share_date;
		CircularImage author_imageview; 
	}

}

/*
 * Binds a feed of friends' magazine activity, one DynamicFriend per row, into a list whose rows
 * are sized from the screen width given at construction. getView inflates or reuses a row, sizes a
 * cover image at 16:9 and loads the cover and avatars through the shared ImageLoader, with the
 * size carried in the URL. It also attaches click handlers: the cover opens WebpagePreview, and
 * the avatars open a user profile through gotoUserHome. The item's type decides whether the row
 * reads as a publish or a share, and whether the original author's block shows.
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
import com.bravilin.data.vo.DynamicFriend;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.view.CircularImage;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;

public class FriendsAdapter extends ArrayAdapter<DynamicFriend>{
	/**
	 * Set to the holder of the row getView is binding. It is reassigned on every call, so it is
	 * only read within one getView.
	 */
	ItemView itemView = null;
	int screenWidth;
	/**
	 * Id of the current user. gotoUserHome compares against it whenever a non-empty id is tapped,
	 * so it must be non-null by then.
	 */
	String ownid;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public FriendsAdapter(Context context, ArrayList<DynamicFriend> data,
			int screenWidth, String ownid) {
		super(context, 0, data);
		this.screenWidth = screenWidth;
		this.ownid = ownid;
	}
	
	/**
	 * Opens the profile of userid unless it is the current user's own id. A null or empty id shows
	 * a short toast and opens nothing.
	 */
	private void gotoUserHome(String userid)
	{
		if(userid != null && !userid.isEmpty())
		{
			if(!ownid.equals(userid))
			{
				Bundle bundle = new Bundle();
				bundle.putString("userid",userid);
				new UserProfileHandler(getContext(),bundle,userid);
			}
		}
		else
			Toast.makeText(getContext(), "无法获取用户ID", Toast.LENGTH_SHORT).show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DynamicFriend item = getItem(position);
		if (convertView == null) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.dynamic_friends_unit, null);
			// Row height is the 16:9 height of the screen width plus dpToPx(70). With screenWidth
			// 1080 that is 1080*9/16 = 607 px, since integer division drops the .5, plus
			// dpToPx(70).
			convertView
					.setLayoutParams(new AbsListView.LayoutParams(
							screenWidth,
							screenWidth
									* 9
									/ 16
									+ (int) ImageUtils2
											.dpToPx(getContext(),70)));
			itemView.image_view = (RoundAngleImageView) convertView
					.findViewById(R.id.image_view);
			itemView.focus_ImageView = (CircularImage) convertView
					.findViewById(R.id.dynamic_author_icon);
			// This tag is only set on first inflation. It is set again on every bind further down,
			// so a reused row still carries the current focus uid.
			itemView.focus_ImageView.setTag(item.focus.uid);
			itemView.focus_nick = (TextView) convertView
					.findViewById(R.id.dynamic_author_tv);
			itemView.content_tv = (TextView) convertView
					.findViewById(R.id.dynamic_content_tv);
			itemView.share_date = (TextView) convertView
					.findViewById(R.id.dynamic_time_tv);

			itemView.titletx = (TextView) convertView.findViewById(R.id.title);
			itemView.datetx = (TextView) convertView.findViewById(R.id.date);
			itemView.liulan = (TextView) convertView.findViewById(R.id.liulan);
			itemView.fl_id = (TextView) convertView.findViewById(R.id.fl_id);
			itemView.pl_id = (TextView) convertView.findViewById(R.id.pl_id);
			itemView.author_imageview = (CircularImage) convertView
					.findViewById(R.id.auther_icon);
			itemView.author_imageview.setTag(item.author.uid);
			itemView.author_name = (TextView) convertView
					.findViewById(R.id.auther_nick);
			itemView.author_share_info = (RelativeLayout) convertView
					.findViewById(R.id.author_share_info);
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}

		// The cover is screenWidth minus twice dpToPx(5), and its height keeps 16:9. If dpToPx(5)
		// gave 15, a 1080 screen yields 1050 wide and 1050*9/16 = 590 high, and the same two
		// numbers go into the image URL.
		int width = screenWidth
				- (int) (ImageUtils2.dpToPx(getContext(), 5 )* 2);
		itemView.image_view
				.setLayoutParams(new RelativeLayout.LayoutParams(width, width
						* 9 / 16));
		imageLoader.displayImage(item.cover + "?imageView2/1/w/" + width + "/h/" + width * 9 / 16, itemView.image_view);
		// A fresh listener is attached on each bind and captures this item, so a reused row opens
		// the current item's click path, title and mid. The cast requires the adapter's context to
		// be an Activity.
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
		// Avatars are requested at 100 by 100, using the same URL query form as the cover.
		imageLoader.displayImage(item.focus.avatar+ "?imageView2/1/w/100/h/100", itemView.focus_ImageView);
		itemView.focus_ImageView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						gotoUserHome(item.focus.uid);
					}
				});
		itemView.focus_ImageView.setTag(item.focus.uid);
		itemView.focus_nick.setText(item.focus.nick);

		String myType = item.type;
		// Type "10" is a publish, so the author block is hidden. Type "20" is a share, so the
		// original author is shown. Any other type clears the text and hides the block.
		if("10".equalsIgnoreCase(myType)){
			itemView.content_tv.setText("发布了一篇微杂志");
			itemView.author_share_info.setVisibility(View.GONE);
		}else if("20".equalsIgnoreCase(myType)){
			itemView.content_tv.setText("分享了一篇微杂志");
			itemView.author_share_info.setVisibility(View.VISIBLE);
			imageLoader.displayImage(item.author.avatar + "?imageView2/1/w/100/h/100", itemView.author_imageview);
			itemView.author_name.setText(item.author.nick);
			itemView.author_imageview.setTag(item.author.uid);
			// This listener is only set for shares. For other types the block is GONE, and a GONE
			// view receives no taps, so any listener a reused row kept cannot fire.
			itemView.author_imageview
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {		
							gotoUserHome(item.author.uid);
						}
					});
		}else{
			itemView.content_tv.setText("");
			itemView.author_share_info.setVisibility(View.GONE);
		}
		
		
		itemView.share_date.setText(item.share_date);

		itemView.titletx.setText(item.title);
		itemView.datetx.setText(item.date);
		// Counts become text by string concatenation. The view count gets the 人浏览 suffix, while
		// likes and comments show bare numbers.
		itemView.liulan.setText(item.browse + "人浏览");
		itemView.fl_id.setText(item.like + "");
		itemView.pl_id.setText(item.comment + "");

		return convertView;
	}

	/**
	 * Holds a row's child views, found once at inflation and stored as the row's tag.
	 */
	private class ItemView {
		RoundAngleImageView image_view;
		CircularImage focus_ImageView;
		CircularImage author_imageview;
		TextView focus_nick;
		TextView content_tv;
		TextView share_date;
		TextView titletx;
		TextView datetx;
		TextView liulan;
		TextView fl_id;
		TextView pl_id;
		TextView author_name;
		RelativeLayout author_share_info;
	}
}

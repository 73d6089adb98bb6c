/*
 * Renders message notices and picks one of two row layouts for each item by its type. Type "10"
 * rows show a second cover image and open their link in the in-app WebpagePreview; all other rows
 * open their link through an external ACTION_VIEW intent. In both layouts the nickname and avatar
 * open the poster's profile through UserProfileHandler, unless the poster is the logged-in user.
 * getView inflates a fresh row on every call instead of recycling convertView, and each row's
 * listeners capture the model bound to it. setDataChanged replaces the list that getCount and
 * getItem read.
 */
package com.bravilin.ui.adapter.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.data.message.MessageNoticeModel;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.message.MessageActivity;
import com.bravilin.util.FormatDataUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;

public class MessageNoticeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	ArrayList<MessageNoticeModel> list;
	private MessageActivity activity;
	ImageLoader imageLoader;

	public MessageNoticeAdapter(MessageActivity activity,
			ArrayList<MessageNoticeModel> list) {
		this.activity = activity;
		this.list = list;
		mInflater = LayoutInflater.from(activity);
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The holder is local to this call and is never stored in a tag, since each row is built
		// from scratch here.
		ViewHolderDynamic vh = new ViewHolderDynamic();
		final MessageNoticeModel model = (MessageNoticeModel) getItem(position);
		// type must be non-null because equals is called on it. The literal "10" selects the
		// cover-image layout, and any other value, including an unknown one, falls to the plain
		// layout.
		if (model.type.equals("10")) {
			view = mInflater.inflate(R.layout.message_notice_dynamic_item2,
					parent, false);
			vh.m_avatar = (CircularImage) view.findViewById(R.id.avatar);
			vh.m_title = (TextView) view.findViewById(R.id.title);
			vh.m_content = (TextView) view.findViewById(R.id.content);
			vh.m_date = (TextView) view.findViewById(R.id.date);
			vh.m_content_avatar = (CircularImage) view
					.findViewById(R.id.content_avatar);

			vh.m_title.setText(model.nick);
			vh.m_content.setText(model.desc);
			// The pattern is passed along with post_time to FormatDataUtils.timeFormatByStr, and
			// the shown text is whatever that call returns.
			vh.m_date.setText(FormatDataUtils.timeFormatByStr(
					"yyyy-MM-dd HH:mm:ss", model.post_time));

			imageLoader.displayImage(model.avatar, vh.m_avatar);
			imageLoader.displayImage(model.cover, vh.m_content_avatar);

			// Copied into a final local so the anonymous listeners below can capture it.
			final String dyuid2 = model.userid;
			vh.m_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking your own name does nothing. For anyone else, constructing
					// UserProfileHandler with the activity and a bundle holding the userid is the
					// whole action, and the instance is not kept.
					if (!HttpUtil.getInstance().isUserLoginId(dyuid2)) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", dyuid2);
						UserProfileHandler userProfile = new UserProfileHandler(
								activity, bundle, dyuid2);
					}
				}
			});
			vh.m_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!HttpUtil.getInstance().isUserLoginId(dyuid2)) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", dyuid2);
						UserProfileHandler userProfile = new UserProfileHandler(
								activity, bundle, dyuid2);
					}
				}
			});
			// Cover and content clicks both open WebpagePreview with the notice's click path and
			// mid, plus from set to "4"; unlike the other branch, no external app is involved.
			vh.m_content_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", model.click);
					bundle.putString("mid", model.mid);
					bundle.putString("from", "4");
					intent.putExtras(bundle);
					activity.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});
			vh.m_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", model.click);
					bundle.putString("mid", model.mid);
					bundle.putString("from", "4");
					intent.putExtras(bundle);
					activity.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right,
							R.anim.out_to_left);

				}
			});
		} else {
			view = mInflater.inflate(R.layout.message_notice_dynamic_item1,
					parent, false);
			vh.m_avatar = (CircularImage) view.findViewById(R.id.avatar);
			vh.m_title = (TextView) view.findViewById(R.id.title);
			vh.m_content = (TextView) view.findViewById(R.id.content);
			vh.m_date = (TextView) view.findViewById(R.id.date);

			vh.m_title.setText(model.nick);
			vh.m_content.setText(model.desc);
			vh.m_date.setText(FormatDataUtils.timeFormatByStr(
					"yyyy-MM-dd HH:mm:ss", model.post_time));
			// Only the avatar is loaded here; this branch never looks up content_avatar, so that
			// holder field stays null.
			this.imageLoader.displayImage(model.avatar, vh.m_avatar);

			final String dyuid1 = model.userid;
			vh.m_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!HttpUtil.getInstance().isUserLoginId(dyuid1)) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", dyuid1);
						UserProfileHandler userProfile = new UserProfileHandler(
								activity, bundle, dyuid1);
					}
				}
			});
			vh.m_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!HttpUtil.getInstance().isUserLoginId(dyuid1)) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", dyuid1);
						UserProfileHandler userProfile = new UserProfileHandler(
								activity, bundle, dyuid1);
					}
				}
			});
			// Captured once per bind. A URI no installed app can view is ignored.
			final String path = model.click;
			vh.m_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// open the link in an external viewer
					Uri uri = Uri.parse(path);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no installed app can view this link
					}
				}
			});
		}
		return view;
	}

	/**
	 * Replaces the reference only; the caller must follow with notifyDataSetChanged so the list
	 * view rebinds.
	 */
	public void setDataChanged(ArrayList<MessageNoticeModel> list) {
		this.list = list;
	}

	/**
	 * Plain field holder for one bind; m_content_avatar is filled only for type "10" rows.
	 */
	private static class ViewHolderDynamic {
		public CircularImage m_avatar;
		public TextView m_title;
		public TextView m_content;
		public CircularImage m_content_avatar;
		public TextView m_date;

	}

}

/*
 * Feeds a list view with recommended friends, one row per RecomFriend in the list passed in,
 * showing a nickname, an origin line, a checkbox and an avatar. getView reuses rows through a
 * ViewHolder tag and reads the item at the row's position. Checkbox changes are written back into
 * that item's unchecked flag, so the selection lives in the model objects rather than in the
 * views. Avatars load through the shared ImageLoader with one set of options built in the
 * constructor, and tapping an avatar opens that user's profile unless it is the logged-in user.
 */
package com.bravilin.ui.adapter.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.social.model.RecomFriend;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.network.HttpUtil;
import com.bravilin.util.ImageUtils;
import com.bravilin.view.CircularImage;

import java.util.List;

public class RecomFriendAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Backing list that getCount and getItem read directly, so when setDataChanged swaps it, every
	 * later call sees the new list.
	 */
	private List<RecomFriend> recomFriendList;
	private LayoutInflater inflater;

	private Resources res;
	private ImageLoader imageLoader;
	private DisplayImageOptions options; // 图片显示选项

	public RecomFriendAdapter(Context context, List<RecomFriend> recomFriendList) {
		this.mContext = context;
		this.recomFriendList = recomFriendList;

		this.inflater = LayoutInflater.from(context);

		this.res = context.getResources();
		this.imageLoader = ImageLoader.getInstance();
		// Built once and reused for every avatar: the face drawable shows while loading, for an
		// empty URI and on failure, and RGB_565 decoding uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.face)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.face) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build();
	}

	@Override
	public int getCount() {

		return recomFriendList.size();
	}

	@Override
	public RecomFriend getItem(int position) {
		return recomFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the four child views of a recommend_line row so that a recycled row skips
	 * findViewById.
	 */
	private class ViewHolder {
		TextView m_auther_name;
		TextView m_from_id;
		CheckBox m_check;
		CircularImage m_avatar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.recommend_line, null);

			viewHolder.m_auther_name = (TextView) convertView.findViewById(R.id.nick);
			viewHolder.m_from_id = (TextView) convertView.findViewById(R.id.msg);
			viewHolder.m_check = (CheckBox) convertView.findViewById(R.id.checkbox);
			viewHolder.m_avatar = (CircularImage) convertView.findViewById(R.id.avatar);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Values are read from the item at this position on every bind, so the listeners below
		// capture the row as it is bound now, not what the recycled view showed before.
		final String userid = getItem(position).userId;
		final String nick = getItem(position).nickName;
		// The size 45 by 45 goes to ImageUtils.getCustomImageUrl, and its result is appended to
		// the stored avatar address.
		final String imgpath = getItem(position).avatar + ImageUtils.getCustomImageUrl(45, 45);
		final int source_type = getItem(position).sourceType;
		final String source_name = getItem(position).sourceName;

		viewHolder.m_auther_name.setText(nick);
		// Source types 10, 20 and 30 pick the from_weixin, from_qq and from_sina prefix before the
		// source name. Any other value shows the bravilin_id prefix with the user id instead.
		if (source_type == 10) {
			viewHolder.m_from_id.setText(res.getString(R.string.from_weixin) + source_name);
		} else if (source_type == 20) {
			viewHolder.m_from_id.setText(res.getString(R.string.from_qq) + source_name);
		} else if (source_type == 30) {
			viewHolder.m_from_id.setText(res.getString(R.string.from_sina) + source_name);
		} else {
			viewHolder.m_from_id.setText(res.getString(R.string.bravilin_id) + userid);
		}
		// A new listener replaces the previous one on every bind and looks the item up by the
		// captured position, so ticking sets unchecked to false and unticking sets it to true.
		viewHolder.m_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				getItem(position).unchecked = !isChecked;
			}
		});
		// The box is ticked when the item is not flagged unchecked. This comes after the listener, so a
		// recycled row's old listener does not write this state into the row it showed before.
		viewHolder.m_check.setChecked(!getItem(position).unchecked);

		// 该账号固定不勾选且不可点击
		if ("1000000".equalsIgnoreCase(userid)) {
			// The model flag is forced as well, so this account stays out of the selection even if
			// it was stored as checked. setClickable(false) then stops taps from changing the box.
			getItem(position).unchecked = true;
			viewHolder.m_check.setChecked(false);
			viewHolder.m_check.setClickable(false);
		} else {
			// A recycled row may have been made unclickable for that account, so every other row
			// turns clicking back on.
			viewHolder.m_check.setClickable(true);
		}
		imageLoader.displayImage(imgpath, viewHolder.m_avatar, options);
		viewHolder.m_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping your own avatar does nothing. Any other id is put in a Bundle under
				// "userid" and passed with the context to a new UserProfileHandler.
				if(HttpUtil.getInstance().isUserLoginId(userid)){
					return;
				}
				Bundle bd = new Bundle();
				bd.putString("userid", userid);
				new UserProfileHandler(mContext, bd, userid);
			}
		});
		return convertView;
	}

	/**
	 * Only replaces the list reference and does not call notifyDataSetChanged, so visible rows
	 * show the new data only after the list is refreshed.
	 */
	public void setDataChanged(List<RecomFriend> data) {
		this.recomFriendList = data;
	}
}

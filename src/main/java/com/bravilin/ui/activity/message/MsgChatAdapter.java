/*
 * Renders a two-party chat as a list row per ChatItem, showing it in the outgoing half when its
 * sender id matches the current user's uid and in the incoming half otherwise, with avatar,
 * formatted time and text. A long press on a row opens a two-entry popup: entry 0 copies the text,
 * entry 1 sends a delete request with the item's pid and on success posts MESSAGE_DELETE with the
 * row position to the host activity's handler. The constructor casts its context to
 * MsgChatActivity, so the adapter only works when created by that activity.
 */
package com.bravilin.ui.activity.message;

import android.app.Activity;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.social.square.handler.UserProfileHandler;
import com.lz.view.MenuPopup;
import com.bravilin.data.message.ChatDetailModel;
import com.bravilin.data.vo.User;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.FormatDataUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class MsgChatAdapter extends ArrayAdapter<ChatDetailModel.ChatItem> {

	LayoutInflater mInflater = null;
	User talk_me = null;
	User talk_ta = null;
	/**
	 * Shared holder slot, overwritten on every getView call, so it only ever refers to the row
	 * bound most recently.
	 */
	ItemView itemView = null;
	/**
	 * Kept so that a new long press can dismiss a popup still showing from an earlier one before
	 * creating its own.
	 */
	MenuPopup mPopup = null;
	MsgChatActivity activity = null;

	public MsgChatAdapter(Activity context, List<ChatDetailModel.ChatItem> data, User tme, User tta) {
		super(context, 0, data);
		mInflater = LayoutInflater.from(getContext());
		this.talk_me = tme;
		this.talk_ta = tta;
		// Throws ClassCastException for any Activity that is not MsgChatActivity; the delete and
		// copy actions depend on this reference.
		activity = (MsgChatActivity) context;
	}

	/**
	 * 长按消息时弹出复制/删除菜单
	 */
	private void popupMenu(View v, final ChatDetailModel.ChatItem chat, final int index) {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		mPopup = new MenuPopup(getContext());
		// The array index doubles as the item type, so 0 means copy and 1 means delete in the
		// click handler below; the loop bound of 2 must match this array's length.
		String titles[] = { "复制", "删除" };
		List<MenuPopup.PopupItem> items = new ArrayList<MenuPopup.PopupItem>();
		for (int i = 0; i < 2; i++) {
			MenuPopup.PopupItem item = new MenuPopup.PopupItem();
			item.setTitle(titles[i]);
			item.setType(i);
			items.add(item);
		}
		mPopup.show(v, items);
		mPopup.setOnItemClickListener(new MenuPopup.OnItemClickListener() {

			@Override
			public void onClick(View view, MenuPopup.PopupItem popupItem) {
				try {
					// Delete path: the server call is asynchronous, and the list is only changed
					// once the callback reports no error.
					if (popupItem.getType() == 1) {
						final BaseHandler handler = new BaseHandler();
						Bundle args = new Bundle();
						args.putString("msgid", chat.getPid() + "");
						handler.request(getContext(), "http://api.service.example:6060/message/delete.json", args, new BaseHandler.IRequestCallBack(){

							@Override
							public void doingCallBack() {
								// An empty error message from the handler is taken as success;
								// otherwise the toast shows the server's message in brackets.
								if (!StringUtils.isEmpty(handler.getErrorMsg())) {
									DialogUtils.showShortToast(activity, "删除失败(" + handler.getErrorMsg() + ")");
								} else {
									// 通知聊天页面移除已删除的消息
									activity.getHandler().sendMessage(activity.getHandler().obtainMessage(activity.MESSAGE_DELETE, index));
								}
							}
							
						});
					} else if (popupItem.getType() == 0) {
						// Copy path uses the android.text ClipboardManager and stores the raw
						// message text, without the time or sender.
						ClipboardManager cm = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
						cm.setText(chat.getContent());
					}
				} catch (Exception e) {
					// Any exception from either action, including a failed cast or request setup,
					// is reported as a toast instead of propagating.
					DialogUtils.showShortToast(activity, "操作失败(" + e.getMessage() + ")");
				}
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Standard view recycling: a row is inflated and its subviews looked up once, then reused
		// through the tag.
		if (convertView == null) {
			itemView = new ItemView();
			convertView = mInflater.inflate(R.layout.msg_item, null);
			itemView.date = (TextView) convertView.findViewById(R.id.im_chat_date);

			itemView.in = (LinearLayout) convertView.findViewById(R.id.im_chat_in);
			itemView.avatar_in = (CircularImage) convertView.findViewById(R.id.im_chat_avatar_in);
			itemView.im_msg_bg_in = (LinearLayout) convertView.findViewById(R.id.im_msg_bg_in);
			itemView.time_in = (TextView) convertView.findViewById(R.id.im_chat_time_in);
			itemView.msg_in = (TextView) convertView.findViewById(R.id.im_chat_msg_in);

			itemView.out = (LinearLayout) convertView.findViewById(R.id.im_chat_out);
			itemView.avatar_out = (CircularImage) convertView.findViewById(R.id.im_chat_avatar_out);
			itemView.im_msg_bg_out = (LinearLayout) convertView.findViewById(R.id.im_msg_bg_out);
			itemView.time_out = (TextView) convertView.findViewById(R.id.im_chat_time_out);
			itemView.msg_out = (TextView) convertView.findViewById(R.id.im_chat_msg_out);

			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}

		try {
			final ChatDetailModel.ChatItem chat = getItem(position);
			// Case-insensitive match of the sender id decides direction; a null fromid falls to
			// the incoming branch, while a null talk_me.uid throws and is caught below.
			if (talk_me.uid.equalsIgnoreCase(chat.getFromid())) {
				/** 当前用户发送的消息 */
				itemView.in.setVisibility(View.GONE);
				itemView.out.setVisibility(View.VISIBLE);
				itemView.msg_out.setVisibility(View.GONE);
				if (!StringUtils.isEmpty(talk_me.avatar)) {
					// The avatar is only loaded when a URL is present; ImageLoader fills the view
					// asynchronously.
					ImageLoader.getInstance().displayImage(talk_me.avatar, itemView.avatar_out);
				}
				// Both branches format create_time with the same pattern via FormatDataUtils.
				itemView.time_out.setText(FormatDataUtils.timeFormatByChat("yyyy-MM-dd HH:mm:ss", chat.getCreate_time()));
				itemView.im_msg_bg_out.setBackgroundResource(R.drawable.chatto_bg);
				itemView.msg_out.setVisibility(View.VISIBLE);
				itemView.msg_out.setText(chat.getContent());
			} else {
				itemView.out.setVisibility(View.GONE);
				itemView.in.setVisibility(View.VISIBLE);
				itemView.msg_in.setVisibility(View.GONE);
				itemView.im_msg_bg_in.setBackgroundResource(R.drawable.chatfrom_bg);
				if (!StringUtils.isEmpty(talk_ta.avatar)) {
					ImageLoader.getInstance().displayImage(talk_ta.avatar, itemView.avatar_in);
					// Only incoming rows get an avatar tap that opens the other user's profile;
					// the handler is created for its side effects.
					itemView.avatar_in.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Bundle args = new Bundle();
							args.putString("userid", talk_ta.uid);
							new UserProfileHandler(getContext(), args, talk_ta.uid);
						}
					});
				}
				itemView.time_in.setText(FormatDataUtils.timeFormatByChat("yyyy-MM-dd HH:mm:ss", chat.getCreate_time()));
				itemView.msg_in.setVisibility(View.VISIBLE);
				itemView.msg_in.setText(chat.getContent());
			}
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// position is captured at bind time, so the delete message carries the index
					// the row had when it was last drawn.
					popupMenu(view, chat, position);
					// Returning false leaves the long press unconsumed by this listener.
					return false;
				}
			});
		} catch (Exception ex) {
			// Errors while binding are only logged; the row is still returned, possibly partly
			// filled.
			LogUtils.e(ex);
		}

		return convertView;
	}

	/**
	 * Holds both the incoming and outgoing subviews so one recycled row can show either direction
	 * by toggling visibility.
	 */
	private class ItemView {
		TextView date;

		LinearLayout in;
		CircularImage avatar_in;
		LinearLayout im_msg_bg_in;
		TextView time_in;
		TextView msg_in;

		LinearLayout out;
		CircularImage avatar_out;
		LinearLayout im_msg_bg_out;
		TextView time_out;
		TextView msg_out;
	}

}

/*
 * Shows recent chat sessions, one recycled row per ChatSessionModel, with avatar, nickname, last
 * content, time and an unread marker. A tap opens MsgChatActivity for the other user and marks the
 * session read in the list. A long press asks for confirmation, then sends a delete request
 * through BaseHandler and, in its callback, hands the row position and handler to
 * RecentChatFragment.clearSession. The avatar opens that user's profile. The fragment's
 * getActivity supplies the context for inflation, dialogs, requests and intents.
 */
package com.bravilin.ui.adapter.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.R;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.data.message.ChatSessionModel;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.ui.fragment.message.RecentChatFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.FormatDataUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;

public class RecentMessageAdapter extends BaseAdapter {
	
	ArrayList<ChatSessionModel> list;
	RecentChatFragment context;
	LayoutInflater mInflater;
	PullToRefreshListView listView;
	ImageLoader imageLoader;
	
	public RecentMessageAdapter(PullToRefreshListView listView, RecentChatFragment context,ArrayList<ChatSessionModel> list){
		this.context = context;
		this.list = list;
		this.listView = listView;
		mInflater = LayoutInflater.from(context.getActivity());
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View view;
		if (convertView == null) {
			vh = new ViewHolder();
			view = mInflater.inflate(R.layout.recent_chat_item, parent, false);
			vh.m_avatar = (CircularImage) view.findViewById(R.id.avatar);
			vh.m_title = (TextView) view.findViewById(R.id.title);
			vh.m_content = (TextView) view.findViewById(R.id.content);
			vh.m_date = (TextView) view.findViewById(R.id.date);
			vh.unread_tag = (ImageView)view.findViewById(R.id.unread_tag);
			view.setTag(vh);
		} else {
			view = convertView;
			vh = (ViewHolder) view.getTag();
		}
		final ChatSessionModel item = (ChatSessionModel) getItem(position);
		imageLoader.displayImage(item.user.avatar, vh.m_avatar);
		vh.m_title.setText(item.user.nick);
		vh.m_content.setText(item.content);
		vh.m_date.setText(FormatDataUtils.timeFormatByStr(
				"yyyy-MM-dd HH:mm:ss", item.create_time));
		
		final ViewHolder holder = vh;
		// Listeners are set again on every bind because a recycled view would otherwise keep
		// closures over the item and position it showed before.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(context.getActivity())
				.setTitle("")
				.setMessage("确认删除对话?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Bundle bundle = new Bundle();
								bundle.putString("userid", item.user.uid);
								final BaseHandler handler = new BaseHandler();
								handler.request(context.getActivity(), "http://api.service.example:6060/message/delete.json", bundle, new BaseHandler.IRequestCallBack() {
									@Override
									public void doingCallBack() {
										// position is the index this row had when it was bound;
										// clearSession receives it along with the handler that
										// made the request.
										context.clearSession(position, handler);
									}
								});
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				return true;
			}
		});
		
		vh.m_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = item.user.uid;
				Bundle bundle = new Bundle();
				bundle.putString("userid", userId);
				UserProfileHandler userProfile = new UserProfileHandler(
						context.getActivity(), bundle, userId);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// putSerializable requires ChatSessionModel.user to be Serializable so it can
				// travel in the intent extras to MsgChatActivity.
				bundle.putSerializable("talker", item.user);
				intent.putExtras(bundle);
				intent.setClass(context.getActivity(),
						MsgChatActivity.class);
				context.startActivity(intent);
				
				// mark the session as read
				holder.unread_tag.setVisibility(View.GONE);
				// Setting flag_receive to "2" and writing the item back keeps the marker hidden
				// when this row is rebound, since the check below shows it only for "0".
				item.flag_receive = "2";
				list.set(position, item);
				context.clearIcon();
			}
		});
		
		// The marker shows only for received sessions whose flag_receive is "0", with both
		// compared ignoring case. Sent sessions, and received ones with flag "2" after a tap, hide
		// it. This also clears a marker left over on a recycled row.
		if("receive".equalsIgnoreCase(item.type)){
			if("0".equalsIgnoreCase(item.flag_receive)){
				vh.unread_tag.setVisibility(View.VISIBLE);
			}else{
				vh.unread_tag.setVisibility(View.GONE);
			}
		}else{
			vh.unread_tag.setVisibility(View.GONE);
		}
		
		return view;
	}

	private static class ViewHolder {
		public CircularImage m_avatar;
		public TextView m_title;
		public TextView m_content;
		public TextView m_date;
		public ImageView unread_tag;
	}
}

/*
 * Adapter that draws each MessageItem as a row with its title and detail. It reads straight from
 * the list it was given, so changes the owner makes show up after notifyDataSetChanged.
 */
package com.lz.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lz.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/*
 * 消息列表的适配器类
 */

public class MessageAdapter extends BaseAdapter{

	Context context;
	//保存item信息
    ArrayList<UpdateMessageService.MessageItem> msgItem =
	    	new ArrayList<UpdateMessageService.MessageItem>();	
	//保存图标软引用的List
	ArrayList<SoftReference<Bitmap>> bmpList = new ArrayList<SoftReference<Bitmap>>();	
	
	public MessageAdapter(Context context,
			ArrayList<UpdateMessageService.MessageItem> msgItem) {
		this.context = context;
		// Keeps the caller's list itself, not a copy, so the activity's clear() shows up here.
		this.msgItem = msgItem;
	}
	
	
	@Override
	public int getCount() {
		return msgItem.size();
	}

	@Override
	public Object getItem(int position) {
		return msgItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must find items by position, not by id.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
					
		if (convertView == null) {
			// A new row is inflated only when the list has no recycled view to reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.notification_message_item, null);	
		}

		// The tag records the row's current position, which changes each time the view is reused.
		convertView.setTag(position);

		//消息标题、消息内容
		TextView title = (TextView)convertView.findViewById(R.id.noti_msg_title);
		TextView descrip = (TextView)convertView.findViewById(R.id.noti_msg_detail);
		

		title.setText(msgItem.get(position).title);
		descrip.setText(msgItem.get(position).detail);		
		
		return convertView;
	}

}

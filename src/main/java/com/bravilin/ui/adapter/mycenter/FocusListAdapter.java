/*
 * Lists users with an avatar, a name, an id line and a follow-status label. Tapping the label
 * stores the row position in currpostion and calls deletefocus or addfocus, chosen by the label's
 * current text. Each of those runs the request on a new thread, updates the row's attention value,
 * and messages Myhandle with the row position. Myhandle shows a toast and finds the label by its
 * position tag to change its text. Tapping an avatar opens that user's profile unless it is the
 * logged-in user.
 */
package com.bravilin.ui.adapter.mycenter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.FocusUser;
import com.lz.social.model.FocusResult;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.network.HttpRequest;
import com.bravilin.network.HttpUtil;
import com.bravilin.view.CircularImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FocusListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<FocusUser> focusList;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Used for inflation, resources, toasts, network requests and profile opening.
	 */
	Activity context;
	/**
	 * Position of the most recently tapped label. Each request copies it when it starts and
	 * carries that row's position in arg1 of its message.
	 */
	int currpostion;
	/**
	 * Searched by tag from Myhandle to reach the label of the row a result belongs to.
	 */
	ListView listview;
	 /**
	  * Built in the constructor, so request threads post their results onto the constructing
	  * thread's looper, where view changes are made.
	  */
	 private Handler myhandle;
	 private Resources res;
	public FocusListAdapter(Activity context,ListView listview, List<FocusUser> focusList) {
		this.context=context;
		this.listview=listview;
		this.focusList = focusList;
		inflater = LayoutInflater.from(context);
		res=context.getResources();
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
       .showImageOnLoading(R.drawable.face) // 设置图片下载期间显示的图片 
       .showImageForEmptyUri(R.drawable.face)  // 设置图片Uri为空或是错误的时候显示的图片 
       .showImageOnFail(R.drawable.face)  // 设置图片加载/解码过程中错误时候显示的图片 
       .cacheInMemory(true)  // 设置下载的图片是否缓存在内存中 
       .cacheOnDisk(true)  // 设置下载的图片是否缓存在SD卡中 
       .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示 
       .bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型 
       .build();
		myhandle=new Myhandle();
	}
	
	 /**
	  * Codes 0 and 2 report a failed unfollow or follow; they carry no position and change no
	  * view. Codes 1, 3 and 4 report success and set the label to follow, followed or mutual. The
	  * label lookup returns null when the row is off screen; the new attention value still shows
	  * on its next bind.
	  */
	 public class Myhandle extends Handler {
	        @Override
	        public void handleMessage(android.os.Message msg) {

	            switch (msg.what) {

	                case 0:
	                	Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
	                    break;
	                case 1:
	                	Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
	                	TextView unfollowedLabel=(TextView) listview.findViewWithTag(""+msg.arg1);
	                	if (unfollowedLabel != null) {
	                		unfollowedLabel.setText("关注");
	                	}
	                    break;
	                case 2:
	                	
	                	Toast.makeText(context, "添加关注失败", Toast.LENGTH_SHORT).show();
	                    break;
	                case 3:
	                	Toast.makeText(context, "添加关注成功", Toast.LENGTH_SHORT).show();
	                	TextView followedLabel=(TextView) listview.findViewWithTag(""+msg.arg1);
	                	if (followedLabel != null) {
	                		followedLabel.setText("已关注");
	                	}
	                    break;
	                case 4:
	                	Toast.makeText(context, "添加关注成功", Toast.LENGTH_SHORT).show();
	                	TextView mutualLabel=(TextView) listview.findViewWithTag(""+msg.arg1);
	                	if (mutualLabel != null) {
	                		mutualLabel.setText("互相关注");
	                	}
	                    break;
	                	
	            }
	        }

	    }
	 
	 
	 /**
	  * A null answer or a result other than "ok" sends 2. On "ok", attention becomes "20" if the
	  * server reports 20 in txt_msg, otherwise "10". A JSONException is logged and also sends 2.
	  */
	 public void addfocus(final String userid){
		 final int pos = currpostion;
		 new Thread(new Runnable() {
				public void run() {
					HttpRequest hr = new HttpRequest();
					HashMap<String, String> paramPairs = new HashMap<String, String>();
					paramPairs.put("userids", userid);
					try {
						FocusResult focusResult = hr.addfocus(paramPairs,
								context);
						if (focusResult == null) {
							myhandle.sendEmptyMessage(2);
						} else {
							if (focusResult.result.equals("ok")) {
								// A txtMsg of "20" is the only case that yields message 4 and the
								// mutual label.
								if(focusResult.txtMsg.equals("20")){//互相关注
									// The data is updated on the request thread before the message
									// is sent, so a rebind after the message already sees the new
									// value.
									focusList.get(pos).attention="20";
									myhandle.sendMessage(myhandle.obtainMessage(4, pos, 0));
								}else{
									focusList.get(pos).attention="10";
									myhandle.sendMessage(myhandle.obtainMessage(3, pos, 0));
								}
							}else{
								myhandle.sendEmptyMessage(2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myhandle.sendEmptyMessage(2);
					}
				}
			}).start();
	 }
	 /**
	  * On "ok" the row's attention becomes "0". A null answer, other result or JSONException
	  * sends 0.
	  */
	 public void deletefocus(final String userid){
		 final int pos = currpostion;
		 new Thread(new Runnable() {
				public void run() {
					HttpRequest hr = new HttpRequest();
					HashMap<String, String> paramPairs = new HashMap<String, String>();
					paramPairs.put("userids", userid);
					try {
						FocusResult focusResult = hr.deletefocus(paramPairs,
								context);
						if (focusResult == null) {
							myhandle.sendEmptyMessage(0);
						} else {
							if (focusResult.result.equals("ok")) {
								// "0" is the value getView maps back to the follow label, so a
								// rebind agrees with the text Myhandle sets.
								focusList.get(pos).attention="0";
								myhandle.sendMessage(myhandle.obtainMessage(1, pos, 0));
							}else{
								myhandle.sendEmptyMessage(0);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myhandle.sendEmptyMessage(0);
					}
				}
			}).start();
	 }
	@Override
	public int getCount() {
		return focusList.size();
	}

	@Override
	public Object getItem(int i) {
		return focusList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.search_item, null);
			holder.auther_item_layout = (RelativeLayout) view
					.findViewById(R.id.auther_item_layout);
			holder.auther_bg = (CircularImage) view
					.findViewById(R.id.auther_bg);
			holder.auther_name = (TextView) view.findViewById(R.id.auther_name);
			holder.attentionstatus = (TextView) view.findViewById(R.id.attention_id);
			holder.bravilin_id = (TextView) view.findViewById(R.id.bravilin_id);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final String uid = focusList.get(position).uid;
		final String name = focusList.get(position).name;
		final String avatarUrl = focusList.get(position).avatarUrl;
		final String attention = focusList.get(position).attention;
		
		// The label is hidden for uid "1000000" and for the logged-in user's own uid, so neither
		// can be followed or unfollowed from this list. USERINFO must hold a "uid" entry here.
		if (uid.equals("1000000")||HttpUtil.getInstance().USERINFO.get("uid").equals(uid)) {
			holder.attentionstatus.setVisibility(View.GONE);
		} else {
			holder.attentionstatus.setVisibility(View.VISIBLE);
			// The tag is the position string that Myhandle rebuilds from arg1. It is reset on each
			// bind, so it moves with recycled views.
			holder.attentionstatus.setTag(position+"");
			// "10" and "1" both read as followed, "20" as mutual and "0" as not followed. Any
			// other value leaves whatever text the recycled view already had.
			if(attention.equals("10")){
				holder.attentionstatus.setText("已关注");
			}else if(attention.equals("20")){
				holder.attentionstatus.setText("互相关注");
			}else if(attention.equals("1")){
				holder.attentionstatus.setText("已关注");
			}else if(attention.equals("0")){
				holder.attentionstatus.setText("关注");
			}
			final ViewHolder clickedHolder=holder;
			holder.attentionstatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currpostion=position;
					// The choice follows the label text, not the attention field, so once a result
					// updates the label, the next tap sends the opposite request.
					if(clickedHolder.attentionstatus.getText().toString().equals("已关注")||clickedHolder.attentionstatus.getText().toString().equals("互相关注")){
						deletefocus(uid);//取消关注
					}else{
						addfocus(uid);//添加关注
					}
				}
			});
			
		}
		
		holder.auther_name.setText(name);
		holder.bravilin_id.setText("图朵号："+uid);
		holder.auther_bg.setTag(avatarUrl);
		imageLoader.displayImage(avatarUrl, holder.auther_bg, options);

		holder.auther_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on your own avatar does nothing.
				if(!HttpUtil.getInstance().isUserLoginId(uid)){ 
				     Bundle bundle=new Bundle();
				     bundle.putString("userid",uid);
				     new UserProfileHandler(context, bundle, uid);
				}
				
			}
		});
		return view;
	}

	/**
	 * Only replaces the reference; the caller must call notifyDataSetChanged. A request still
	 * running writes attention at its saved position in whichever list this field holds when it
	 * finishes.
	 */
	public void setDataChanged(List<FocusUser> mList) {

		focusList = mList;

	}

	private class ViewHolder {
		CircularImage auther_bg;
		TextView auther_name,attentionstatus,bravilin_id;
		RelativeLayout auther_item_layout;
	}
}

/*
 * Binds a list of rows, each an inner list of HotItem, into a ListView. Rows whose first item has
 * an id show either one wide card (type 10) or two cards side by side. Rows without an id show a
 * native ad as either an image or a video. Video plays through one shared MediaPlayer drawn onto
 * the row's SurfaceView: getView creates the player, the surface callback prepares it, and the
 * prepared listener applies the mute flag and resumes from mediaPos. continueVideo, stopVideo and
 * the surface callback only ever look at list position 2 as the video row; stopVideo saves the
 * position and releases the player, and continueVideo shows the surface again so the callback can
 * rebuild it.
 */
package com.bravilin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdEventListener;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdUtil;
import com.hubcloud.adhubsdk.internal.network.ServerResponse;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.HotItem;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;

public class HotViewAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;  
	/**
	 * options1 is used for card and ad images, options2 for author avatars.
	 */
	private DisplayImageOptions options1, options2;
	private ImageLoader imageLoader;
    private ArrayList<ArrayList<HotItem>> squareHotArray;	
    /**
     * Stays null until setAdResponses is called; while null, the ad icon, headline and body are
     * not filled in.
     */
    NativeAdResponse adResponse = null;
    /**
     * A single player is shared by the whole adapter; null means none exists yet or it was
     * released by stopVideo or setAdResponses.
     */
    MediaPlayer mediaPlayer=null;
    /**
     * Starts muted; the voice button flips it and onPrepared reads it each time the player is
     * prepared.
     */
    boolean isMuted = true;
    ListView listView = null;
    /**
     * Playback position in milliseconds saved by stopVideo; a nonzero value makes onPrepared seek
     * before starting.
     */
    int mediaPos = 0;
    /**
     * One callback instance is shared, so each surface it is added to reports to the same object
     * and the same shared player.
     */
    private final MyCallBack surfaceCallBack = new MyCallBack();
    public HotViewAdapter(Context context, ArrayList<ArrayList<HotItem>> squareHotArray, ListView listView) {
		this.context = context;
		this.squareHotArray = squareHotArray;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		
		// Card images skip the memory cache but are cached on disk, subsampled by powers of two
		// and decoded as RGB_565 at 2 bytes per pixel to keep large bitmaps small.
		options1 = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_loadimg)  
				.showImageForEmptyUri(R.drawable.default_loadimg).showImageOnFail(R.drawable.default_loadimg).cacheInMemory(false)  
				.cacheOnDisk(true).imageScaleType( ImageScaleType.IN_SAMPLE_INT )
				.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)  
				.build();
		// Avatars are small, so they are also kept in the memory cache; the face drawable covers
		// loading, empty and failed cases.
		options2 = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face)  
				.showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face).cacheInMemory(true)  
				.cacheOnDisk(true).imageScaleType( ImageScaleType.IN_SAMPLE_INT )
				.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)  
				.build();
		this.listView = listView;
	}
	OnCompletionListener onCompletionListener =new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
				// Only rewinds to the start; nothing in this listener calls start again.
				mp.seekTo(0);
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	};
	OnPreparedListener onPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (isMuted) {
				mediaPlayer.setVolume(0, 0);
			} else {
				mediaPlayer.setVolume(0.5f, 0.5f);
			}
			// resume from the position saved by stopVideo()
			if(mediaPos>0){
				// Starting waits for the seek to land, so playback does not run from 0 before the
				// jump; the listener is only set when resuming.
				mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						if(mediaPos>0){
							mediaPlayer.start();
							// Cleared after use so a later prepare starts from the beginning
							// unless stopVideo saves a new position.
							mediaPos=0;
						}
					}
				});
				mediaPlayer.seekTo(mediaPos);
			}else{
				mediaPlayer.start();				
			}
		}
	};
	
	/**
	 * Brings back the video surface hidden by stopVideo when row 2 is on screen again and its item
	 * is a video; becoming visible recreates the surface, which fires MyCallBack.surfaceCreated to
	 * rebuild and resume the player.
	 */
	public void continueVideo(){
		int first=listView.getFirstVisiblePosition();
		int last=listView.getLastVisiblePosition();
		// the video row sits at list position 2
		if(first<=2 && last>=2){
			String imagePath = getItem(2).get(0).mediaPath;
			String mediaKind = "";
			String path = "";
			// the first five characters hold the media kind, the rest the path
			if (!ImageUtils2.isEmpty(imagePath)) {
				mediaKind = imagePath.substring(0,5);
				path = imagePath.substring(5, imagePath.length());
			}
			if(mediaKind.equals("video")){
				// getView tags each ad surface with its row position, so only the surface bound at
				// position 2 is found here.
				SurfaceView video = ((SurfaceView)listView.findViewWithTag(2));
				if(video!=null)
					video.setVisibility(View.VISIBLE);
			}
		}
	}
	
    @Override  
      public int getCount() {  
        return squareHotArray.size();  
      }

   @Override  
       public ArrayList<HotItem> getItem(int position) {  
         return squareHotArray.get(position);  
       }  
   @Override
       public long getItemId(int position) {
         // Row ids are not used; every row reports 0.
         return 0;
       }
   @Override
     public View getView(int position, View convertView, ViewGroup parent) {
	        final ViewHolder holder;  
	        // The first item's type decides the layout: 10 gives one wide card, any other value
	        // gives two cards side by side.
	        int type = getItem(position).get(0).type;
			if(convertView == null) {  
				holder = new ViewHolder();
				// One layout holds the first card, the second card and the ad section, so every
				// bind sets the visibility of each section for the row it now shows.
				convertView = inflater.inflate(R.layout.hot_ver,null);
				holder.m_rl1 = (RelativeLayout)convertView.findViewById(R.id.rl1);
				holder.m_imageview1 = (RoundAngleImageView)convertView.findViewById(R.id.image_view1);
				holder.m_auther_bg1 = (CircularImage)convertView.findViewById(R.id.auther_bg1);
				holder.m_title1 = (TextView)convertView.findViewById(R.id.title1);
				holder.m_date1 = (TextView)convertView.findViewById(R.id.date1);
				holder.m_liulan1 = (TextView)convertView.findViewById(R.id.liulan1);
				holder.m_fl_id1 = (TextView)convertView.findViewById(R.id.fl_id1);
				holder.m_pl_id1 = (TextView)convertView.findViewById(R.id.pl_id1);
				holder.m_auther_name1 = (TextView)convertView.findViewById(R.id.auther_name1);
				
				holder.m_rl2 = (RelativeLayout)convertView.findViewById(R.id.rl2);
				holder.m_imageview2 = (RoundAngleImageView)convertView.findViewById(R.id.image_view2);
				holder.m_auther_bg2 = (CircularImage)convertView.findViewById(R.id.auther_bg2);
				holder.m_title2 = (TextView)convertView.findViewById(R.id.title2);
				holder.m_date2 = (TextView)convertView.findViewById(R.id.date2);
				holder.m_liulan2 = (TextView)convertView.findViewById(R.id.liulan2);
				holder.m_fl_id2 = (TextView)convertView.findViewById(R.id.fl_id2);
				holder.m_pl_id2 = (TextView)convertView.findViewById(R.id.pl_id2);
				holder.m_auther_name2 = (TextView)convertView.findViewById(R.id.auther_name2);
				
				holder.m_rl3 = (RelativeLayout)convertView.findViewById(R.id.rl3);
				holder.m_adhub_image = (RoundAngleImageView)convertView.findViewById(R.id.adhub_ra_image);
				holder.m_adhub_video = (SurfaceView)convertView.findViewById(R.id.adhub_surfaceView);
				holder.m_adhub_voice=(RoundAngleImageView)convertView.findViewById(R.id.adhub_voice_button);
				holder.adhub_icon_view = (RoundAngleImageView)convertView.findViewById(R.id.adhub_icon);
				holder.adhub_title = (TextView)convertView.findViewById(R.id.adhub_title);
				holder.adhub_descrip = (TextView)convertView.findViewById(R.id.adhub_descrip);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder)convertView.getTag();   
			}
			// rows without an id are ad rows
			String mid1 = getItem(position).get(0).id;
			if (!ImageUtils2.isEmpty(mid1)) {
				holder.m_rl3.setVisibility(View.GONE);
				holder.m_rl1.setVisibility(View.VISIBLE);
				if(type == 10){
					holder.m_rl2.setVisibility(View.GONE);
					// The wide card is 16:9; with wWidth 1080 the row is 1080 by 607, since
					// 9720/16 = 607.5 is truncated.
					convertView.setLayoutParams(new AbsListView.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*9/16));
					convertView.setPadding(8,16,8,0);
					holder.m_imageview1.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*9/16));
				}else{
					holder.m_rl2.setVisibility(View.VISIBLE);
					// The two-card row is 4:6 of the width; with wWidth 1080 it is 720 tall and
					// the first image is 540 wide.
					convertView.setLayoutParams(new AbsListView.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*4/6));
					convertView.setPadding(8,16,8,0);
					holder.m_imageview1.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth/2, MainUtils.wWidth*4/6));
				}
				final String title1 = getItem(position).get(0).title;
				String imgUrl1 = "";
				if(type == 10){
					// The suffix appended to imagePath follows the layout: horizontal for the wide
					// card, vertical for the half-width card.
					imgUrl1 = getItem(position).get(0).imagePath + ImageUtils.getHorizontalImageUrl();
				}else{
					imgUrl1 = getItem(position).get(0).imagePath + ImageUtils.getVerticalImageUrl();
				}
				String date1 = getItem(position).get(0).date;
				int viewCount1 = getItem(position).get(0).viewCount;
				int flCount1 = getItem(position).get(0).flCount;
				int plCount1 = getItem(position).get(0).plCount;
				String header1 = getItem(position).get(0).avatarPath + ImageUtils.getAvatarImageUrl();
				final String nick1 = getItem(position).get(0).nickName;
			    final String murl1 = getItem(position).get(0).url;
			    final String uid1 = getItem(position).get(0).userId;
				
				holder.m_title1.setText(title1);
				holder.m_date1.setText(date1);
				holder.m_liulan1.setText(viewCount1+"人浏览");
				holder.m_fl_id1.setText(""+flCount1);
				holder.m_pl_id1.setText(""+plCount1);
				holder.m_auther_name1.setText(nick1);
				// The tag holds the bare imagePath, without the suffix, so a recycled view already
				// showing the same item is not reloaded.
				if (holder.m_imageview1.getTag() == null
						|| !holder.m_imageview1.getTag().equals(getItem(position).get(0).imagePath)) {
					imageLoader.displayImage(imgUrl1, holder.m_imageview1, options1);
					holder.m_imageview1.setTag(getItem(position).get(0).imagePath);
				}
				// Click listeners are set again on every bind because a recycled view may still
				// carry those of another row; they capture this row's final values.
				holder.m_imageview1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(context, WebpagePreview.class);
						Bundle bundle = new Bundle();
						bundle.putString("nickName", nick1);
						bundle.putString("path", murl1);
						bundle.putInt("type", 1);
						bundle.putString("title", title1);
						bundle.putString("mid", mid1);
						bundle.putString("content", "");
						intent.putExtras(bundle);
						context.startActivity(intent);
						ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
				imageLoader.displayImage(header1, holder.m_auther_bg1, options2);
				holder.m_auther_bg1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Any other user opens a profile handler for that id; the logged-in user
						// instead gets a SET_TO_TAB message with INDEX_CENTER sent to
						// MainActivity's handler.
						if(!HttpUtil.getInstance().isUserLoginId(uid1)){
							Bundle bundle = new Bundle();
							bundle.putString("userid", uid1);
							new UserProfileHandler(context,bundle,uid1);
						}else{
							final Message msg = MainActivity.instance.getHandler().obtainMessage(MainActivity.SET_TO_TAB);
							msg.arg1 = MainActivity.INDEX_CENTER;
							MainActivity.instance.getHandler().sendMessage(msg);
						}
					}
				});
				
				// The second card is filled only for non-wide rows that hold a non-null second
				// item.
				if(type != 10 && holder.m_title2 != null && getItem(position).size() > 1 && getItem(position).get(1) != null){
					final String url2 = getItem(position).get(1).url;
					final String title2 = getItem(position).get(1).title;
					final String mid2 = getItem(position).get(1).id;
					final String nick2 = getItem(position).get(1).nickName;
					final String uid2 = getItem(position).get(1).userId;
					String imgUrl2 = getItem(position).get(1).imagePath + ImageUtils.getVerticalImageUrl();
					String header2 = getItem(position).get(1).avatarPath + ImageUtils.getAvatarImageUrl();
					
					holder.m_title2.setText(getItem(position).get(1).title);
					holder.m_date2.setText(getItem(position).get(1).date);
					holder.m_liulan2.setText(getItem(position).get(1).viewCount+"人浏览");
					holder.m_fl_id2.setText(""+getItem(position).get(1).flCount);
					holder.m_pl_id2.setText(""+getItem(position).get(1).plCount);
					holder.m_auther_name2.setText(getItem(position).get(1).nickName);
					
					imageLoader.displayImage(imgUrl2, holder.m_imageview2, options1);
					holder.m_imageview2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							final Intent intent = new Intent(context, WebpagePreview.class);
							Bundle bundle = new Bundle();
							bundle.putString("nickName", nick2);
							bundle.putString("path", url2);
							bundle.putInt("type", 1);
							bundle.putString("title", title2);
							bundle.putString("mid", mid2);
							bundle.putString("content", "");
							intent.putExtras(bundle);
							context.startActivity(intent);
							ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
						}
					});
					// This avatar is loaded without options2, so the image loader's default
					// options apply.
					imageLoader.displayImage(header2, holder.m_auther_bg2);
					holder.m_auther_bg2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(!HttpUtil.getInstance().isUserLoginId(uid2)){
								Bundle bundle = new Bundle();
								bundle.putString("userid", uid2);
								new UserProfileHandler(context,bundle,uid2);
							}else{
								final Message msg = MainActivity.instance.getHandler().obtainMessage(MainActivity.SET_TO_TAB);
								msg.arg1 = MainActivity.INDEX_CENTER;
								MainActivity.instance.getHandler().sendMessage(msg);
							}
						}
					});
				}
			} else {
				holder.m_rl1.setVisibility(View.GONE);
				holder.m_rl2.setVisibility(View.GONE);
				holder.m_rl3.setVisibility(View.VISIBLE);
				// Ad rows use the same 16:9 row size as the wide card.
				convertView.setLayoutParams(new AbsListView.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*9/16));
				convertView.setPadding(8,16,8,0);

				String imagePath = getItem(position).get(0).mediaPath;
				String mediaKind = "";
				String path = "";
				// the first five characters hold the media kind, the rest the path
				if (!ImageUtils2.isEmpty(imagePath)) {
					mediaKind = imagePath.substring(0,5);
					path = imagePath.substring(5, imagePath.length());
				}
				
				if(adResponse != null){
					ServerResponse.AdLogoInfo info = adResponse.getlogoUrl();
					// The ad icon comes from the response's logo info and is only loaded once a
					// response is set.
					imageLoader.displayImage(info.getAdurl(),holder.adhub_icon_view,options1);
				}
				if(mediaKind.equals("video")){
					holder.m_adhub_video.setVisibility(View.VISIBLE);
					holder.m_adhub_voice.setVisibility(View.VISIBLE);
					holder.m_adhub_image.setVisibility(View.GONE);
					holder.m_adhub_video.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*9/16));
					try {
						// The player is built only once: its data source is this row's path, and
						// the surface callback is added to this surface only at that moment. Later
						// binds just refresh the listeners.
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource(path);
							holder.m_adhub_video.getHolder().addCallback(surfaceCallBack);
						}
						mediaPlayer.setOnPreparedListener(onPreparedListener);
						mediaPlayer.setOnCompletionListener(onCompletionListener);
					} catch (Exception e) {
						e.printStackTrace();
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
					// This tag is what continueVideo and stopVideo look up with
					// findViewWithTag(2).
					holder.m_adhub_video.setTag(position);
					
					final ViewHolder finalHolder = holder;
					holder.m_adhub_voice.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The toggle applies at once to a live player and is also kept for
							// onPrepared on later preparations; the icon is switched to match.
							isMuted=!isMuted;
							if (isMuted) {
								if (mediaPlayer != null) mediaPlayer.setVolume(0, 0);
								finalHolder.m_adhub_voice.setImageResource(R.drawable.video_voice_mute);
							} else {
								if (mediaPlayer != null) mediaPlayer.setVolume(0.5f, 0.5f);
								finalHolder.m_adhub_voice.setImageResource(R.drawable.video_voice_sound);
							}
						}
					});
					// The video surface is registered for the SDK's tracking; both event callbacks
					// are empty.
					NativeAdUtil.registerTracking(adResponse,holder.m_adhub_video,new NativeAdEventListener() {	
						@Override
						public void onAdWillLeaveApplication() {
							
						}
						@Override
						public void onAdWasClicked() {
							
						}
					});
				}else {
					holder.m_adhub_image.setVisibility(View.VISIBLE);
					holder.m_adhub_video.setVisibility(View.GONE);
					holder.m_adhub_voice.setVisibility(View.GONE);
					holder.m_adhub_image.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth, MainUtils.wWidth*9/16));
					// The ad image is loaded only for a non-empty path that differs from the one
					// already tagged on a recycled view.
					if (!ImageUtils2.isEmpty(path)&&(holder.m_adhub_image.getTag() == null || !holder.m_adhub_image.getTag().equals(path))) {
						imageLoader.displayImage(path, holder.m_adhub_image, options1);
						holder.m_adhub_image.setTag(path);
					}
					if (adResponse != null) {
						// Headline and body come from the response only when the media kind is
						// "image".
						if("image".equals(mediaKind)){
							holder.adhub_title.setText(adResponse.getHeadline());
							holder.adhub_descrip.setText(adResponse.getBody());
							}	
					}
						
					NativeAdUtil.registerTracking(adResponse,holder.m_adhub_image,new NativeAdEventListener() {	
						@Override
						public void onAdWillLeaveApplication() {
						}

						@Override
						public void onAdWasClicked() {
							
						}
					});	
				}
			}

			
		return convertView;
	}  
   
   /**
    * A new response replaces the old one. The shared player is stopped if playing, reset and
    * released, so the next video bind creates a new player for the new path.
    */
   public void setAdResponses(NativeAdResponse adResponse) {
	   this.adResponse = adResponse;
	   if(mediaPlayer!=null){
		   if(mediaPlayer.isPlaying()) mediaPlayer.stop();
		   mediaPlayer.reset();
		   mediaPlayer.release();
		   mediaPlayer=null;
	   }
   }
   /**
    * Only swaps the list reference; nothing here notifies the ListView.
    */
   public void setDataChanged(ArrayList<ArrayList<HotItem>> squareHotArray) {
	   this.squareHotArray = squareHotArray;
   }
   public void stopVideo(){
	   if(mediaPlayer!=null){
		   // The position is read before the player is stopped and released; onPrepared later
		   // resumes from it.
		   mediaPos=mediaPlayer.getCurrentPosition();
		   if(mediaPlayer.isPlaying()) mediaPlayer.stop();
		   mediaPlayer.reset();
		   mediaPlayer.release();
		   mediaPlayer=null;
		   if(listView!=null){
			   // Hiding the surface lets continueVideo's later VISIBLE recreate it and fire
			   // surfaceCreated.
			   SurfaceView video = ((SurfaceView)listView.findViewWithTag(2));
				if(video!=null)
					video.setVisibility(View.GONE);
		   }
	   }
   }
   
   /**
    * Fields ending in 1 belong to the first card, those ending in 2 to the second card, and the
    * adhub ones to the ad section.
    */
   private class ViewHolder {  
	    RelativeLayout m_rl1, m_rl2, m_rl3;
		RoundAngleImageView m_imageview1;
		CircularImage  m_auther_bg1;
		TextView m_title1, m_date1, m_liulan1, m_fl_id1, m_pl_id1, m_auther_name1;
		RoundAngleImageView m_imageview2;
	  	CircularImage  m_auther_bg2;
		TextView m_title2, m_date2, m_liulan2, m_fl_id2, m_pl_id2, m_auther_name2;
		
		RoundAngleImageView adhub_icon_view;
		TextView adhub_title,adhub_descrip;
		RoundAngleImageView m_adhub_image;
		RoundAngleImageView m_adhub_voice;	
		SurfaceView m_adhub_video;
  }  
   /**
    * Surface callback that attaches the shared player to the video surface and prepares it once
    * the surface exists.
    */
   private class MyCallBack implements Callback{
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			int first=listView.getFirstVisiblePosition();
			int last=listView.getLastVisiblePosition();
			// Nothing happens unless list position 2 is on screen.
			if(first<=2 && last>=2){
				if (mediaPlayer != null) {
					// A player built in getView already has its data source but is not prepared;
					// attaching the surface and preparing asynchronously leads to onPrepared,
					// which starts it.
					mediaPlayer.setDisplay(holder);
					if (!mediaPlayer.isPlaying()) {
						try {
							mediaPlayer.prepareAsync();
						} catch (Exception e) {
							if(isMuted){
								mediaPlayer.setVolume(0, 0);
							}else{
								mediaPlayer.setVolume(0.5f, 0.5f);
							}
							try {
								mediaPlayer.start();
							} catch (IllegalStateException ise) {
								ise.printStackTrace();
							}
							e.printStackTrace();
						}
					}
				} else {
					// After stopVideo or setAdResponses released the player, a new one is built
					// from row 2's path; onPrepared then seeks to the saved mediaPos.
					String imagePath = getItem(2).get(0).mediaPath;
					String mediaKind = "";
					String path = "";
					if (!ImageUtils2.isEmpty(imagePath)) {
						mediaKind = imagePath.substring(0, 5);
						path = imagePath.substring(5, imagePath.length());
					}
					try {
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
						}
						mediaPlayer.setDataSource(path);
						mediaPlayer.setDisplay(holder);
						mediaPlayer.setOnPreparedListener(onPreparedListener);
						mediaPlayer.setOnCompletionListener(onCompletionListener);
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		/**
		 * Size and format changes need no handling here.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
		/**
		 * Nothing is released when the surface goes away; stopVideo and setAdResponses are the
		 * places that release the player.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
}

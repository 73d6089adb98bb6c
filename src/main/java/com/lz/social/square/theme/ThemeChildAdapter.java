/*
 * Drives one theme grid in which ordinary items become thumbnail cards and ad items become an ad
 * card showing either an image or a video. Video playback is split across three steps. getView
 * creates the player and registers the surface callback. surfaceCreated attaches the display and
 * calls prepareAsync. preparedListener applies the mute state and either starts or seeks. player,
 * muted and seekPosition are shared by these steps, so releasePlayer can save the position and the
 * next preparation resumes from it. The outer list adapter calls releasePlayer and
 * showVideoSurface to pause and restore the video.
 */
package com.lz.social.square.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hubcloud.adhubsdk.NativeAdResponse;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdEventListener;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdUtil;
import com.hubcloud.adhubsdk.internal.network.ServerResponse;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.ThemeItem;
import com.lz.social.square.MGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;

/**
 * Grid adapter for one theme's magazines. An item with an empty mid is an ad slot, and its
 * mediaUrl starts with a five-character media type. A "video" ad plays through the single
 * MediaPlayer held here. All surface lookups and visibility checks assume the ad sits at grid
 * index 2.
 */
public class ThemeChildAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ThemeItem> items;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Set through setNativeAd. When null, no logo, headline or body is shown, but it is still
	 * passed to registerTracking.
	 */
	NativeAdResponse nativeAd = null;
	/**
	 * A single player per adapter. It is null until an ad item is bound, and again after
	 * releasePlayer or a failed setup.
	 */
	MediaPlayer player=null;
	MGridView gridView;
	/**
	 * Starts true so video first plays silently. The voice button toggles it, and it is applied
	 * both on preparation and on surface creation.
	 */
	boolean muted=true;
	/**
	 * Playback position in milliseconds saved by releasePlayer. preparedListener seeks there and
	 * clears it to 0 once the seek completes.
	 */
	int seekPosition=0;
	/**
	 * A single callback instance, so the same object is registered with the surface holder.
	 */
	private final VideoSurfaceCallback surfaceCallback=new VideoSurfaceCallback();
	public ThemeChildAdapter(Context context,ArrayList<ThemeItem> items,MGridView gridView){
		this.context=context;
		this.items=items;
		inflater=LayoutInflater.from(context);
		imageLoader=ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_loadimg).showImageForEmptyUri(R.drawable.default_loadimg)
		.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(false).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
		this.gridView=gridView;
	}
	public ThemeItem getTheme(int index){
		return items.get(index);
	}
	public void releasePlayer(){
		if(player!=null){
			// The position is read before reset and release, because the player cannot report it
			// afterwards.
			seekPosition=player.getCurrentPosition();
			player.reset();
			player.release();
			player=null;
			if(gridView!=null){
				// Finds the ad surface by the Integer tag that getView set to the item index.
				// Hiding it lets its surface be destroyed, and showing it again leads to
				// surfaceCreated, which rebuilds the player from item 2.
				SurfaceView sfv=(SurfaceView) gridView.findViewWithTag(2);
				if(sfv!=null){
					sfv.setVisibility(View.GONE);
				}
				
			}
		}
	}
	public void setNativeAd(NativeAdResponse nativeAd) {
		this.nativeAd = nativeAd;
	}
	public void showVideoSurface(){
		int firstIndex=gridView.getFirstVisiblePosition();
		int lastIndex=gridView.getLastVisiblePosition();
		// Acts only while grid index 2 is on screen, and only if that item's media type is
		// "video".
		if(firstIndex<=2 && lastIndex>=2){
			String url=getTheme(2).mediaUrl;
			String stype="";
			if (!ImageUtils2.isEmpty(url)) {
				stype = url.substring(0, 5);
			}
			if(stype.equals("video")){
				SurfaceView sfv=(SurfaceView) gridView.findViewWithTag(2);
				if(sfv!=null){
					sfv.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getTheme(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.theme_child, null);
			holder.normalLayout=(RelativeLayout)convertView.findViewById(R.id.theme_rl1);
			holder.image=(RoundAngleImageView)convertView.findViewById(R.id.image_view);
			holder.titleView=(TextView)convertView.findViewById(R.id.title);
			holder.viewCountView=(TextView)convertView.findViewById(R.id.liulan);
			holder.tagText=(TextView)convertView.findViewById(R.id.biaoqian_text);
			holder.tagLayout=(RelativeLayout)convertView.findViewById(R.id.tag_layout);
			
			holder.adLayout=(RelativeLayout)convertView.findViewById(R.id.theme_rl2);
			holder.adImage=(RoundAngleImageView)convertView.findViewById(R.id.adhub_ra_image);
			holder.videoSurface = (SurfaceView) convertView.findViewById(R.id.adhub_surfaceView);
			holder.voiceButton = (RoundAngleImageView) convertView.findViewById(R.id.adhub_voice_button);
			holder.adIcon=(RoundAngleImageView)convertView.findViewById(R.id.adhub_icon);
			holder.adTitleView=(TextView)convertView.findViewById(R.id.adhub_title);
			holder.adDescriptionView=(TextView)convertView.findViewById(R.id.adhub_descrip);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		// An empty mid marks the item as an ad slot.
		String mid = getTheme(index).mid;
		if (!ImageUtils2.isEmpty(mid)){// 非广告
			holder.normalLayout.setVisibility(View.VISIBLE);
			holder.adLayout.setVisibility(View.GONE);
			
			holder.titleView.setText(getTheme(index).title);
			holder.viewCountView.setText(getTheme(index).viewCount+"人浏览");
			holder.tagText.setText(getTheme(index).tag);
			// An empty tag hides the whole tag bar instead of showing an empty label.
			if(getTheme(index).tag.equals("")){
				holder.tagLayout.setVisibility(View.GONE);
			}else{
				holder.tagLayout.setVisibility(View.VISIBLE);
			}
			String url = getTheme(index).imageUrl
					+ ImageUtils.getCustomImageUrl(MainUtils.wWidth/2, MainUtils.wWidth/2);
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
					MainUtils.wWidth/2, MainUtils.wWidth/2));
			// The tag stores the bare imageUrl, so a recycled cell only reloads when it shows a
			// different item.
			if (holder.image.getTag() == null
					|| !holder.image.getTag()
							.equals(getTheme(index).imageUrl)) {
				imageLoader.displayImage(url, holder.image, displayOptions);
				holder.image.setTag(getTheme(index).imageUrl);
			}
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", getTheme(index).path);
					bundle.putInt("type", 1);
					bundle.putString("title", getTheme(index).title);
					bundle.putString("mid", getTheme(index).mid);
					bundle.putString("content", "");
					intent.putExtras(bundle);
					context.startActivity(intent);
					ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
				}
			});
		}else{
			holder.normalLayout.setVisibility(View.GONE);
			holder.adLayout.setVisibility(View.VISIBLE);
			// The ad card is forced to the same square size as the thumbnails, half of
			// MainUtils.wWidth.
			holder.adLayout.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth/2,MainUtils.wWidth/2));
			String url=getTheme(index).mediaUrl;
			String stype="";
			String adUrl="";
			// the first five characters carry the media type, the rest is the media url
			if (!ImageUtils2.isEmpty(url)) {
				// For a mediaUrl of "videoABC", stype is "video" and adUrl is "ABC". An empty
				// mediaUrl leaves both empty, which routes the item to the image branch with no
				// image loaded.
				stype = url.substring(0, 5);
				adUrl = url.substring(5, url.length());
			}
			if(nativeAd!=null){
				ServerResponse.AdLogoInfo adLogoInfo=nativeAd.getlogoUrl();
				imageLoader.displayImage(adLogoInfo.getAdurl(), holder.adIcon, displayOptions);
			}
			
			if (stype.equals("video")){
				holder.videoSurface.setVisibility(View.VISIBLE);
				holder.voiceButton.setVisibility(View.VISIBLE);
				holder.adImage.setVisibility(View.GONE);
				try {
					// Only the first bind without a player sets the data source and registers the
					// surface callback. Preparation waits for surfaceCreated, and later binds
					// reuse the existing player.
					if (player==null){
						player = new MediaPlayer();
						player.setDataSource(adUrl);
						holder.videoSurface.getHolder().addCallback(surfaceCallback);
						
					}
					// On completion the video rewinds to its start. seekPosition is 0 by then, so
					// the seek listener does not restart playback.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.seekTo(0);
						}
					});
					
					player.setOnPreparedListener(preparedListener);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed setup drops the player so that a later bind or surfaceCreated can
					// build a new one.
					if (player!=null){
						player.release();
						player=null;
					}
				}
				// This tag is what releasePlayer, showVideoSurface and surfaceCreated depend on
				// when they look for index 2.
				holder.videoSurface.setTag(index);
				final ChildViewHolder voiceHolder=holder;
				holder.voiceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Muting sets both channels to 0, and unmuting sets them to 0.5. The
						// change goes to the live player at once and also persists for the next
						// preparation.
						muted = !muted;
						if (muted) {
							if (player!=null) player.setVolume(0, 0);
							voiceHolder.voiceButton
									.setImageResource(R.drawable.video_voice_mute);
						} else {
							if (player!=null) player.setVolume(0.5f, 0.5f);
							voiceHolder.voiceButton.setImageResource(R.drawable.video_voice_sound);
						}
					}
				});
				// For a video ad, tracking is attached to the surface; for an image ad, it is
				// attached to the ad image.
				NativeAdUtil.registerTracking(nativeAd, holder.videoSurface, new NativeAdEventListener() {
					@Override
					public void onAdWillLeaveApplication() {
					}
					@Override
					public void onAdWasClicked() {
					}
				});
			}else {
				holder.adImage.setVisibility(View.VISIBLE);
				holder.videoSurface.setVisibility(View.GONE);
				holder.voiceButton.setVisibility(View.GONE);
				// The url tag check works as for normal items, so the same ad image is not
				// reloaded on every bind.
				if (!ImageUtils2.isEmpty(adUrl)){
					if(holder.adImage.getTag() == null|| !holder.adImage.getTag().equals(adUrl)){
						imageLoader.displayImage(adUrl, holder.adImage, displayOptions);
						holder.adImage.setTag(adUrl);
					}
				}
				// The headline and body are only filled in for media type "image".
				if(nativeAd!=null && "image".equals(stype)){
					holder.adTitleView.setText(nativeAd.getHeadline());
					holder.adDescriptionView.setText(nativeAd.getBody());
				}
				NativeAdUtil.registerTracking(nativeAd, holder.adImage, new NativeAdEventListener() {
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
	private class ChildViewHolder {
		RelativeLayout normalLayout;
		RoundAngleImageView image;
		TextView titleView;
		TextView viewCountView;
		TextView tagText;
		RelativeLayout tagLayout;
		
		RelativeLayout adLayout;
		RoundAngleImageView adImage;
		RoundAngleImageView adIcon;
		TextView adTitleView;
		TextView adDescriptionView;
		SurfaceView videoSurface;
        RoundAngleImageView voiceButton;
	}
	/**
	 * Reads muted at preparation time. With a saved position, for example 12000 ms from
	 * releasePlayer, it seeks there first and starts only in onSeekComplete. It then resets
	 * seekPosition to 0, so the rewind done on completion cannot start playback again.
	 */
	MediaPlayer.OnPreparedListener preparedListener=new MediaPlayer.OnPreparedListener() {
	     @Override
	     public void onPrepared( MediaPlayer mediaplayer) {
	         if (muted){
	        	 player.setVolume(0, 0);
	         }else{
	        	 player.setVolume(0.5f, 0.5f);
	         }
	         if(seekPosition>0){
	        	 player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						if(seekPosition>0){
							player.start();
							seekPosition=0;
						}
					}
				});
	        	 player.seekTo(seekPosition);
	         }else{
	        	 player.start() ;
	         }
	     }
	 };
	/**
	 * Connects the ad's SurfaceView lifecycle to the shared player. Only surfaceCreated does any
	 * work.
	 */
	private class VideoSurfaceCallback implements SurfaceHolder.Callback {
	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	        Log.d("surfaceChanged", "surfaceChanged");
	    }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	    	int firstIndex=gridView.getFirstVisiblePosition();
			int lastIndex=gridView.getLastVisiblePosition();
			// Does nothing unless grid index 2 is visible, matching the assumption that the ad
			// sits at index 2.
			if(firstIndex<=2 && lastIndex>=2){
	            if (player!=null){
	            	player.setDisplay(holder);
	            	// An existing player that is not playing gets prepared. If prepareAsync is
	            	// refused, for example because the player is already prepared, the catch
	            	// applies the volume and starts directly.
	            	if(!player.isPlaying()){
	            		if (muted){
	   	        			 player.setVolume(0, 0);
	   	        		 }else{
	   	        			 player.setVolume(0.5f, 0.5f);
	   	        		 }
		            	try{
		            		player.prepareAsync();
		            	}catch (Exception e) {
		            		if (muted){
		   	        			 player.setVolume(0, 0);
		   	        		 }else{
		   	        			 player.setVolume(0.5f, 0.5f);
		   	        		 }
		            		try {
		            			player.start();
		            		} catch (IllegalStateException ise) {
		            			ise.printStackTrace();
		            		}
		            		e.printStackTrace();
						}	
	            	}
	            }else{
	            	// No player exists here, for instance after releasePlayer. A new one is built
	            	// from item 2's mediaUrl with the five-character type prefix removed, and it
	            	// then goes through the same prepare path, which resumes from seekPosition.
	            	String url=getTheme(2).mediaUrl;
	            	String adurl=url;
	            	if (!ImageUtils2.isEmpty(url)) {
	    				adurl = url.substring(5, url.length());
	    			}
	            	try {
		            	if(player==null){
			                player = new MediaPlayer();
		            	}
		            	player.setDataSource(adurl);
		                player.setDisplay(holder);
		            	player.setOnPreparedListener(preparedListener);
		            	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.seekTo(0);
							}
						});
		                player.prepareAsync();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
			}
	    }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        Log.d("surfaceDestroyed", "surfaceDestroyed");
	    }
	}
}

/*
 * Binds ranked square entries to list rows. Each row shows an optional user block and then either
 * a ranked post or a native ad, which may be an image or a looping video. getView reuses rows
 * through the ItemView holder, and showView decides what each row shows. One MediaPlayer, plus its
 * mute flag and resume position, is shared by every row, the surface callback and
 * stopVideo/continueVideo. Binding a video ad sets the player's data source. surfaceCreated then
 * attaches the display and prepares it, and onPrepared starts playback, seeking first when a
 * resume position was saved.
 */
package com.bravilin.ui.adapter.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hubcloud.adhubsdk.NativeAdResponse;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdEventListener;
import com.hubcloud.adhubsdk.internal.nativead.NativeAdUtil;
import com.hubcloud.adhubsdk.internal.network.ServerResponse;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.social.model.RankItem;
import com.lz.social.model.DarenInfo;
import com.lz.social.model.PostInfo;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.RoundAngleImageView;

import java.util.ArrayList;

/**
 * The adapter assumes a video ad sits at list position 1: the surface callback, stopVideo and
 * continueVideo all look that row up by position or by the tag value 1.
 */
public class SquareRankAdapter extends ArrayAdapter<RankItem> {

	/**
	 * Caches a row's child views so recycled rows skip findViewById; it is kept in the row's tag.
	 */
	private class ItemView {
		RelativeLayout layout_daren;
		CircularImage daren_icon;
		TextView daren_nick;
		TextView daren_signature;

		RelativeLayout layout1;
		ImageView image_view1;
		ImageView author_bg1;
		TextView title_num1;
		TextView title1;
		TextView author_name1;
		TextView liulan1;
		ImageView image_view_tag1;

		RelativeLayout layout2;
		ImageView m_adhub_image;
		SurfaceView m_adhub_video;
		RoundAngleImageView m_adhub_voice;
		RoundAngleImageView adhub_icon_view;
		TextView adhub_title;
		TextView adhub_descrip;
	}

	/**
	 * Holds the holder of the row bound last; getView overwrites it on every call.
	 */
	ItemView itemView = null;
	/**
	 * When non-null, rank labels skip position 1, and the ad row shows the ad's logo and text.
	 */
	NativeAdResponse adResponse = null;

	/**
	 * A single player is shared by all rows; it is null until a video ad row is bound or the
	 * surface is created, and again after stopVideo.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Starts muted; the voice button flips it, and every volume change reads it.
	 */
	boolean isMuted = true;
	/**
	 * Playback position saved by stopVideo; onPrepared seeks to it, then resets it to 0.
	 */
	int mediaPos = 0;
	private final MyCallBack surfaceCallBack = new MyCallBack();

	ListView listView;

	/**
	 * Resource id 0 is passed because getView inflates item_rank itself.
	 */
	public SquareRankAdapter(Context context,
			ArrayList<RankItem> rankItemList, ListView listView) {
		super(context, 0, rankItemList);
		this.listView = listView;
	}

	private void initView(ItemView holder, View rowView) {
		// The avatar's tag is the row's DarenInfo. The logged-in user's own id switches
		// MainActivity to the centre tab instead of opening a profile.
		View.OnClickListener listener1 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v != null && v.getTag() != null) {
					DarenInfo daren = (DarenInfo) v.getTag();
					if (!HttpUtil.getInstance().isUserLoginId(daren.userId)) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", daren.userId);
						new UserProfileHandler(getContext(), bundle,
								daren.userId);
					} else {
						Message msg1 = MainActivity.instance.getHandler()
								.obtainMessage(MainActivity.SET_TO_TAB);
						msg1.arg1 = MainActivity.INDEX_CENTER;
						MainActivity.instance.getHandler().sendMessage(msg1);

					}
				}
			}
		};

		// The post image's tag is its PostInfo; its fields go to the preview screen as extras,
		// with a slide-in transition.
		View.OnClickListener listener2 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v != null && v.getTag() != null) {
					PostInfo post = (PostInfo) v.getTag();

					Intent intent = new Intent(getContext(),
							WebpagePreview.class);
					Bundle bundle = new Bundle();
					bundle.putString("nickName", post.nickName);
					bundle.putString("path", post.path);
					bundle.putString("title", post.title);
					bundle.putString("mid", post.mid);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
					((Activity) getContext()).overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		};

		// The author background's tag is the post's authorId string, set in showView; it routes
		// the same way as listener1.
		View.OnClickListener listener3 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userId = (String) v.getTag();

				if (HttpUtil.getInstance().isUserLoginId(userId)) {
					Message msg1 = MainActivity.instance.getHandler()
							.obtainMessage(MainActivity.SET_TO_TAB);
					msg1.arg1 = MainActivity.INDEX_CENTER;
					MainActivity.instance.getHandler().sendMessage(msg1);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("userid", userId);
					new UserProfileHandler(getContext(), bundle, userId);
				}
			}
		};

		holder.layout_daren = (RelativeLayout) rowView
				.findViewById(R.id.layout_daren);
		holder.daren_icon = (CircularImage) rowView
				.findViewById(R.id.daren_icon);
		holder.daren_nick = (TextView) rowView.findViewById(R.id.daren_nick);
		holder.daren_signature = (TextView) rowView
				.findViewById(R.id.daren_signature);
		holder.daren_icon.setOnClickListener(listener1);

		holder.layout1 = (RelativeLayout) rowView.findViewById(R.id.layout1);
		holder.image_view1 = (ImageView) rowView.findViewById(R.id.image_view1);
		holder.image_view1.setOnClickListener(listener2);
		holder.author_bg1 = (ImageView) rowView.findViewById(R.id.author_bg1);
		holder.author_bg1.setOnClickListener(listener3);
		holder.title_num1 = (TextView) rowView.findViewById(R.id.title_num1);
		holder.title1 = (TextView) rowView.findViewById(R.id.title1);
		holder.author_name1 = (TextView) rowView.findViewById(R.id.author_name1);
		holder.liulan1 = (TextView) rowView.findViewById(R.id.liulan1);
		holder.image_view_tag1 = (ImageView) rowView.findViewById(R.id.image_view_tag1);

		holder.layout2 = (RelativeLayout) rowView
				.findViewById(R.id.layout_rank_rl2);
		holder.m_adhub_image = (ImageView) rowView
				.findViewById(R.id.adhub_ra_image);
		holder.m_adhub_video = (SurfaceView) rowView
				.findViewById(R.id.adhub_surfaceView);
		holder.m_adhub_voice = (RoundAngleImageView) rowView
				.findViewById(R.id.adhub_voice_button);
		holder.adhub_icon_view = (RoundAngleImageView) rowView
				.findViewById(R.id.adhub_icon);
		holder.adhub_title = (TextView) rowView.findViewById(R.id.adhub_title);
		holder.adhub_descrip = (TextView) rowView.findViewById(R.id.adhub_descrip);
	}

	/**
	 * Applies the current mute state before starting. With a saved position it seeks first and
	 * starts only once the seek completes.
	 */
	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer arg0) {

			if (isMuted == true) {
				mediaPlayer.setVolume(0.0f, 0.0f);
			} else {
				mediaPlayer.setVolume(0.5f, 0.5f);
			}
			if (mediaPos > 0) {
				mediaPlayer
						.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								// The check on mediaPos stops later seeks, such as the seekTo(0)
								// on completion, from starting playback again, because mediaPos is
								// already 0 by then.
								if (mediaPos > 0) {
									mediaPlayer.start();
									mediaPos = 0;
								}
							}
						});
				mediaPlayer.seekTo(mediaPos);
			} else {
				mediaPlayer.start();
			}
		}
	};

	/**
	 * Images are cached on disk only, not in memory, and decoded as RGB_565; loading, empty and
	 * failed states all show default_loadimg.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_loadimg)
			.showImageForEmptyUri(R.drawable.default_loadimg)
			.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(false)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * A non-null label shows both the number text and its tag image; null hides both.
	 */
	private void setNumber(TextView title_num, String num, ImageView image) {
		if (num != null) {
			title_num.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);
			title_num.setText(num);
		} else {
			title_num.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
		}
	}

	/**
	 * Null gives "". A string longer than count is cut and gets "...": with count 18, a
	 * 20-character title becomes its first 18 characters plus "...".
	 */
	private String showText(String str, int count) {

		if (str == null) {
			str = "";
		} else {
			if (str.length() > count) {
				str = str.substring(0, count) + "...";
			}
		}
		return str;
	}

	private void showView(ItemView hoder, RankItem rankItem, int position) {
		if (rankItem.getDarenInfo() != null) {
			hoder.layout_daren.setVisibility(View.VISIBLE);
			DarenInfo darenInfo = rankItem.getDarenInfo();
			imageLoader.displayImage(darenInfo.avatarUrl,
					hoder.daren_icon, options);
			hoder.daren_nick.setText(darenInfo.nickName);
			// An empty signature gets a fixed default text.
			if (StringUtils.isEmpty(darenInfo.signature)) {
				hoder.daren_signature
						.setText("我很平凡，么有过人的天份，么有命运的恩宠，会有辉煌的未来木？");
			} else {
				hoder.daren_signature.setText(darenInfo.signature);
			}

			hoder.daren_icon.setTag(darenInfo);
		} else {
			hoder.layout_daren.setVisibility(View.GONE);
		}
		if (rankItem.getPostInfo() != null) {
			PostInfo postInfo = rankItem.getPostInfo();
			// A post with a mid is a ranked post; without one the row is treated as an ad.
			if (!ImageUtils2.isEmpty(postInfo.mid)) {
				hoder.layout1.setVisibility(View.VISIBLE);
				hoder.layout2.setVisibility(View.GONE);
				imageLoader.displayImage(postInfo.imageUrl,
						hoder.image_view1, options);
				imageLoader.displayImage(postInfo.authorBgUrl,
						hoder.author_bg1, options);
				hoder.author_bg1.setTag(postInfo.authorId);
				hoder.title1.setText(showText(postInfo.title, 18));

				// Without an ad, positions 0, 1 and 2 are labelled NO.1 to NO.3 and later rows get
				// no label.
				if (adResponse == null) {
					if (position <= 2) {
						if (position == 0) {
							setNumber(hoder.title_num1, "NO.1", hoder.image_view_tag1);
						}
						if (position == 1) {
							setNumber(hoder.title_num1, "NO.2", hoder.image_view_tag1);
						}
						if (position == 2) {
							setNumber(hoder.title_num1, "NO.3", hoder.image_view_tag1);
						}
					} else {
						setNumber(hoder.title_num1, null, hoder.image_view_tag1);
					}
				} else {
					// With an ad, position 1 is skipped: 0 gives NO.1, 2 gives NO.2, 3 gives NO.3,
					// and from 4 on there is no label.
					if (position <= 3) {
						if (position == 0) {
							setNumber(hoder.title_num1, "NO.1", hoder.image_view_tag1);
						}
						if (position == 2) {
							setNumber(hoder.title_num1, "NO.2", hoder.image_view_tag1);
						}
						if (position == 3) {
							setNumber(hoder.title_num1, "NO.3", hoder.image_view_tag1);
						}
					} else {
						setNumber(hoder.title_num1, null, hoder.image_view_tag1);
					}
				}
				hoder.author_name1.setText(postInfo.nickName);
				// Shows the view count followed by a fixed suffix.
				hoder.liulan1.setText(postInfo.viewCount + "人浏览");
				hoder.image_view1.setTag(postInfo);
			} else {

				// Ad row: the post layout is hidden and the ad layout shown.
				hoder.layout1.setVisibility(View.GONE);
				hoder.layout2.setVisibility(View.VISIBLE);

				String url = postInfo.media;
				String type = "";
				if (!ImageUtils2.isEmpty(url)) {
					// An ad row's media carries a five-character type prefix ahead of the real
					// URL. A value starting with "video" gives type "video" and the rest as the
					// URL. Any non-empty value is assumed to be at least five characters long.
					type = url.substring(0, 5);
					url = url.substring(5, url.length());
				}

				// The ad logo is drawn only when a response has been set.
				if (adResponse != null) {
					ServerResponse.AdLogoInfo adLogoInfo = adResponse
							.getlogoUrl();
					imageLoader.displayImage(adLogoInfo.getAdurl(),
							hoder.adhub_icon_view, options);
				}
				// Video ad: the surface and the mute button are shown and the still image hidden.
				if (type.equals("video")) {
					hoder.m_adhub_video.setVisibility(View.VISIBLE);
					hoder.m_adhub_voice.setVisibility(View.VISIBLE);
					hoder.m_adhub_image.setVisibility(View.GONE);

					try {
						// The player is created, and the surface callback added, only when no
						// player exists yet. Rebinding the same row keeps the current playback.
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource(url);
							hoder.m_adhub_video.getHolder().addCallback(
									surfaceCallBack);
						}
						// Seeking to 0 on completion restarts the video through onSeekComplete,
						// because mediaPos is 0 at that point.
						mediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.seekTo(0);
									}
								});
						mediaPlayer.setOnPreparedListener(onPreparedListener);
					} catch (Exception e) {
						e.printStackTrace();
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}

					// The tag is the row position; stopVideo and continueVideo find this surface
					// with findViewWithTag(1).
					hoder.m_adhub_video.setTag(position);
					// Toggles the shared mute flag, sets volume 0 or 0.5 on the player if one
					// exists, and swaps the icon.
					hoder.m_adhub_voice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isMuted = !isMuted;
							if (isMuted == true) {
								if (mediaPlayer != null) mediaPlayer.setVolume(0.0f, 0.0f);
								hoder.m_adhub_voice
										.setImageResource(R.drawable.video_voice_mute);
							} else {
								if (mediaPlayer != null) mediaPlayer.setVolume(0.5f, 0.5f);
								hoder.m_adhub_voice
										.setImageResource(R.drawable.video_voice_sound);
							}

						}
					});

					NativeAdUtil.registerTracking(adResponse,
							hoder.m_adhub_video, new NativeAdEventListener() {
								@Override
								public void onAdWasClicked() {
								}

								@Override
								public void onAdWillLeaveApplication() {
								}
							});
				} else {
					hoder.m_adhub_image.setVisibility(View.VISIBLE);
					hoder.m_adhub_video.setVisibility(View.GONE);
					hoder.m_adhub_voice.setVisibility(View.GONE);
					if (!ImageUtils2.isEmpty(url)) {
						// The image tag remembers the last URL loaded, so rebinding the same ad
						// does not reload it.
						if (hoder.m_adhub_image.getTag() == null
								|| !hoder.m_adhub_image.getTag().equals(url)) {
							imageLoader.displayImage(url, hoder.m_adhub_image,
									options);
							hoder.m_adhub_image.setTag(url);
						}
					}
					// Headline and body are filled only for media typed "image".
					if (adResponse != null && "image".equals(type)) {
						hoder.adhub_title.setText(adResponse.getHeadline());
						hoder.adhub_descrip.setText(adResponse.getBody());
					}
					NativeAdUtil.registerTracking(adResponse,
							hoder.m_adhub_image, new NativeAdEventListener() {
								@Override
								public void onAdWasClicked() {
								}

								@Override
								public void onAdWillLeaveApplication() {
								}
							});
				}
			}
		}
	}

	/**
	 * Starts playback when the video surface is created, but only while position 1 is on screen.
	 */
	private class MyCallBack implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();

			// Position 1 must lie in the visible range. For example, first = 2 returns here, and
			// first = 0 with last = 0 also returns.
			if (first > 1 || last < 1) {
				return;
			}
			// With an existing player, the new surface is attached and, if not playing,
			// prepareAsync is called. If that throws, start is tried directly.
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceholder);
				if (!mediaPlayer.isPlaying()) {
					if (isMuted == true) {
						mediaPlayer.setVolume(0.0f, 0.0f);
					} else {
						mediaPlayer.setVolume(0.5f, 0.5f);
					}
					try {
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						if (isMuted == true) {
							mediaPlayer.setVolume(0.0f, 0.0f);
						} else {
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
				// After stopVideo has released the player, a new one is built from item 1's media
				// with the five-character prefix removed, then prepared asynchronously.
				String url = getItem(1).getPostInfo().media;
				if (!ImageUtils2.isEmpty(url)) {
					String type = url.substring(0, 5);
					url = url.substring(5, url.length());
				}
				try {
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
					mediaPlayer.setDataSource(url);
					mediaPlayer.setDisplay(surfaceholder);
					mediaPlayer.setOnPreparedListener(onPreparedListener);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.seekTo(0);
						}
					});
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format,
				int w, int h) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		}
	}

	/**
	 * Saves the position before releasing, so the next onPrepared resumes from it. Hiding the
	 * tagged surface stops the released player from being drawn to.
	 */
	public void stopVideo() {
		if (mediaPlayer != null) {
			mediaPos = mediaPlayer.getCurrentPosition();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

			if(listView != null){
				SurfaceView surface = (SurfaceView) listView.findViewWithTag(1);
				if (surface != null) {
					surface.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the video surface again when position 1 is visible and its media is typed "video".
	 * Once the surface is recreated, surfaceCreated builds a new player that resumes at mediaPos.
	 */
	public void continueVideo() {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		if (first > 1 || last < 1) {
			return;
		}

		String url = getItem(1).getPostInfo().media;
		String type = "";
		if (!ImageUtils2.isEmpty(url)) {
			type = url.substring(0, 5);
			url = url.substring(5, url.length());
		}
		if (type.equals("video")) {
			SurfaceView surface = (SurfaceView) listView
					.findViewWithTag(1);
			if (surface != null) {
				surface.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates and caches the holder only for new rows; recycled rows reuse the holder stored in
	 * their tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取数据
		RankItem rankItem = getItem(position);
		if (convertView == null) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_rank, null);
			initView(itemView, convertView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		showView(itemView, rankItem, position);
		// The tag must hold the holder, so a recycled convertView can return it on its next bind.
		convertView.setTag(itemView);
		return convertView;
	}

	/**
	 * Takes effect only when rows are bound again; nothing here refreshes the list.
	 */
	public void setAdResponses(NativeAdResponse resp) {
		adResponse = resp;
	}
}

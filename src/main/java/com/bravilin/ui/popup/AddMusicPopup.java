/*
 * A popup for choosing background music: a list whose first row means no music, followed by
 * entries parsed from a JSON catalogue by initData, plus a text field and a local-file chooser.
 * Rows can be previewed through a single MediaPlayer, which selection changes, local picks and
 * dismiss release via mediaStop. setMusicUrl only finds catalogue rows after initData has filled
 * the list. The choice reaches the completion listener when OK is pressed; Cancel just dismisses.
 */
package com.bravilin.ui.popup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.FileUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加背景音乐
 */
public class AddMusicPopup extends PopupWindow{
	
	private View conentView;
	private Button btn_cancel,btn_ok;
	private TextView txt_local;
	private EditText edit_url;
	private ListView listView;
	
	
	private MyAdapter adapter;
	private MagazineMenuPopup.MyCompleteListener completeListener;
	private Activity context;
	
	/**
	 * Row 0 is the "no music" placeholder added by initView, with an empty url; catalogue entries
	 * follow it in JSON order.
	 */
	List<MusicItem> musicItems = new ArrayList<MusicItem>();
	/**
	 * At most one preview player is held here; it is null when nothing is loaded, and the play
	 * button uses that to decide between creating a player and resuming one.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * True from prepareAsync until onPrepared, so a tap during buffering stops the player instead
	 * of pausing one that has not started.
	 */
	boolean isPreparing = false;
	
	/**
	 * Index of the selected row, or -1 when the choice is whatever the text field holds (a typed
	 * URL or a local file path).
	 */
	private int currentItem = -1;
	/**
	 * complete() compares the field against this, so an unchanged typed value sends no callback.
	 */
	String musicUrl = "";
	/**
	 * Prefix from the catalogue JSON that turns relative entry urls into playable paths.
	 */
	String base = "";
	
	public AddMusicPopup(Activity context,String url) {
		super(context);
		this.context = context;
		if (url!=null) {
			musicUrl  = url;
		}
		
		inflateView();
	}
	
	/**
	 * With a list row selected, reports that row's url (empty for row 0) together with base;
	 * otherwise reports the field text without base, and only if it differs from musicUrl.
	 * Dismisses in every case, which also stops the preview.
	 */
	private void complete(){
		Bundle bundle = new Bundle();
		if (completeListener!=null) {
			if (currentItem!=-1) {
				musicUrl = musicItems.get(currentItem).url;
				bundle.putString("base", base);
				bundle.putString("url", musicUrl);
				completeListener.onComplete(bundle);
			}else {
				if (!musicUrl.equals(edit_url.getText().toString())){
					musicUrl = edit_url.getText().toString();
					bundle.putString("url", musicUrl);
					completeListener.onComplete(bundle);
				}
				
			}
		}
		dismiss();
	}
	
	private void initPlayer(final String url) throws IOException{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		String path = url;
		// Urls not starting with "http" are relative: base "B/" with url "a.mp3" opens "B/a.mp3".
		if (!url.startsWith("http")) {
			path = base + url;
		}
		mediaPlayer.setDataSource(path);
		// prepareAsync returns at once and playback begins in onPrepared, so isPreparing covers
		// the gap.
		mediaPlayer.prepareAsync();
		isPreparing = true;
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
				// The finished player is already released; the field is cleared only if it still
				// refers to this player, since a newer one may have replaced it.
				if (mediaPlayer == player) {
					mediaPlayer = null;
					isPreparing = false;
				}
			}
		});
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer player) {
				try {
					player.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				isPreparing = false;
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Log.d("error", "play error");
				// Returning false makes MediaPlayer go on to call the completion listener, which
				// releases the player.
				return false;
			}
		});
		
	}
	
	private void initView(){
		btn_cancel = (Button) conentView.findViewById(R.id.magazine_addmusic_cancel);
		btn_ok = (Button) conentView.findViewById(R.id.magazine_addmusic_ok);
		edit_url = (EditText) conentView.findViewById(R.id.magazine_addmusic_edit);
		txt_local = (TextView) conentView.findViewById(R.id.magazine_addmusic_local);
		listView = (ListView) conentView.findViewById(R.id.magazine_addmusic_list);
		
		btn_cancel.setOnClickListener(clickListener);
		btn_ok.setOnClickListener(clickListener);
		txt_local.setOnClickListener(clickListener);
		
		// Placeholder row; its url stays empty.
		MusicItem item = new MusicItem();
		item.name = "无音乐";
		musicItems.add(item);
		
		adapter  = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Releases the preview player and resets state; when mediaPlayer is already null the resulting
	 * exception is caught, so callers may invoke this at any time.
	 */
	private void mediaStop(){
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isPreparing = false;
		mediaPlayer = null;
	}
	
	@Override
	public void dismiss() {
		// Stopping first means closing the popup by any path leaves no preview sounding.
		mediaStop();
		super.dismiss();
	}
	
	protected void inflateView(){
		conentView = LayoutInflater.from(context).inflate(R.layout.pop_magazine_add_music,null);
		setContentView(conentView);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);
		
		initView();
	}
	
	/**
	 * Expects {"base":…, "list":[{"c":category, "l":[{"n":name, "u":url}, …]}, …]}; each inner
	 * entry becomes one row tagged with its category. A missing key throws JSONException and rows
	 * added before the failure stay; a second call appends again.
	 */
	public void initData(String datas) throws JSONException{
		JSONObject object = new JSONObject(datas);
		base = object.getString("base");
		JSONArray array = (JSONArray) object.get("list");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObject = (JSONObject) array.get(i);
			String classify = jObject.getString("c");
			JSONArray countArray = (JSONArray) jObject.get("l");
			for (int j = 0; j < countArray.length(); j++) {
				JSONObject countObject = (JSONObject) countArray.get(j);
				MusicItem item = new MusicItem();
				item.name = countObject.getString("n");
				item.url = countObject.getString("u");
				item.classify = classify;
				musicItems.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	public boolean isLoadComplete(){
		// The list holds only the placeholder until initData adds at least one entry.
		if (musicItems.size()==1) {
			return false;
		}else {
			return true;
		}
	}

	/**
	 * 获取用户自己选择的本地音乐
	 * @param uri
	 */
	public void localMusicSelected(Uri uri){

		String url = "";
		if (uri.toString().startsWith("content")) {
			if (uri.toString().startsWith("content://com")) {
				String[] sets = uri.toString().split("/");
				for (int i = 3; i < sets.length; i++) {
					url = url + "/" + sets[i];
				}
			}else {
				url = ImageUtils2.getFilePathFromUri(context, uri, "audio");
			}
		}else {
			url = uri.getPath();
		}

		// Only paths ending in .mp3, in any letter case, pass. Files above 10 MiB (10485760 bytes)
		// are refused with a toast; 12582912 bytes shows as 12.0.
		if (url.toLowerCase().endsWith(".mp3")) {
			long size = FileUtils.getFileSize(url);
			if (size>(1024*1024*10)) {
				DialogUtils.showShortToast(context, "文件大小不能超过10M（当前"+new DecimalFormat("0.0").format(size/(1024*1024.0))+"M)");
				return;
			}else {
				edit_url.setText(url);
			}
		}else {
			DialogUtils.showShortToast(context,context.getString(R.string.only_mp3_supported));
			return;
		}
		// A local pick replaces any list selection: preview stops and currentItem becomes -1 so
		// complete() reports the field text.
		mediaStop();
		currentItem = -1;
		adapter.notifyDataSetChanged();
	}
	
	public void setCompleteListener(MagazineMenuPopup.MyCompleteListener completeListener) {
		this.completeListener = completeListener;
	}
	
	/**
	 * Empty musicUrl selects the placeholder row. Otherwise each row with an equal url selects
	 * itself and shows its name, so the last match wins; the raw URL is shown only while
	 * currentItem is still -1.
	 */
	public void setMusicUrl(){
		if (ImageUtils2.isEmpty(musicUrl)) {
			edit_url.setText("");
			currentItem = 0;
		}else {
			for (int i = 0; i <musicItems.size(); i++) {
				if (musicItems.get(i).url.equals(musicUrl)) {
					currentItem = i;
					edit_url.setText(musicItems.get(i).name);
				}
			}
			
			if (currentItem==-1) {
				edit_url.setText(musicUrl);
			}
		}
	}
	
	class MusicItem{
		String name = "";
		String url = "";
		String classify = "";
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return musicItems.size();
		}

		@Override
		public Object getItem(int position) {
			return musicItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; selection works by position.
			return 0;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view==null) {
				view = LayoutInflater.from(context).inflate(R.layout.pop_magazine_add_music_item, null);
			}
			view.setTag(position);
			
			final MusicItem item = musicItems.get(position);
			RelativeLayout layout_item = (RelativeLayout) view.findViewById(R.id.magazine_addmusic_item_parent);
			TextView txt_name = (TextView) view.findViewById(R.id.magazine_addmusic_name);
			TextView txt_classify = (TextView) view.findViewById(R.id.magazine_addmusic_classify);
			final ImageView img_play = (ImageView) view.findViewById(R.id.magazine_addmusic_play);
			// Only the selected row is highlighted; its play button appears unless it is the
			// placeholder, showing pause while the player is playing. Other rows are reset, so
			// recycled views lose stale state.
			if (position==currentItem) {
				layout_item.setBackgroundResource(R.color.ex_music_press_bg);
				if (position!=0) {
					img_play.setVisibility(View.VISIBLE);
					if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
						img_play.setImageResource(R.drawable.magazine_music_pause);
					}else {
						img_play.setImageResource(R.drawable.magazine_music_play);
					}
				}else {
					img_play.setVisibility(View.INVISIBLE);
				}
			}else {
				layout_item.setBackground(new BitmapDrawable());
				img_play.setVisibility(View.INVISIBLE);
			}
			// The caption beside the play button follows the button's visibility.
			view.findViewById(R.id.magazine_addmusic_play_word).setVisibility(img_play.getVisibility());
			
			txt_name.setText(item.name);
			txt_classify.setText(item.classify);
			
			img_play.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Three cases: preparing stops and releases; playing pauses and keeps the
					// player for resume; otherwise resumes a paused player or creates one for this
					// row's url.
					if (isPreparing) {
						img_play.setImageResource(R.drawable.magazine_music_play);
						mediaStop();
					}else {
						if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
							img_play.setImageResource(R.drawable.magazine_music_play);
							try {
								mediaPlayer.pause();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else {
							img_play.setImageResource(R.drawable.magazine_music_pause);
							try {
								if (mediaPlayer==null) {
									// An IOException from initPlayer lands in the catch below,
									// after the icon has already switched to pause.
									initPlayer(item.url);
								}else {
									mediaPlayer.start();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			return view;
		}
		
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.magazine_addmusic_ok:
				complete();
				break;
			case R.id.magazine_addmusic_cancel:
				dismiss();
				break;
			case R.id.magazine_addmusic_local:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// The chosen Uri arrives in the Activity's result callback under request code
				// 1001; localMusicSelected takes such a Uri.
				context.startActivityForResult(Intent.createChooser(intent, "选择本地音乐"), 1001);
				break;

			default:
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Re-tapping the selected row does nothing, so its preview keeps playing; another row
			// stops the preview and shows its name, or a blank for the placeholder, in the field.
			if (position!=currentItem) {
				MusicItem myMusicItem = musicItems.get(position);
				mediaStop();
				if (position==0) {
					edit_url.setText("");
				}else {
					edit_url.setText(myMusicItem.name);
				}
				
				currentItem = position;
				adapter.notifyDataSetChanged();
			}
		}
	};
	
}

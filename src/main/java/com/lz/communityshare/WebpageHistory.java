/*
 * Shows the stored list of shared webpages with titles, dates and cover thumbnails, opens one in
 * WebpagePreview on tap, and lets the user delete one from the server and the local store. The
 * items list and the adapter's holders list run in parallel, one ViewHolder per item, and each
 * reload or removal changes both at the same index. Covers are decoded on worker threads started
 * from getView and handed back to the UI thread, which re-finds the item by indexOf before storing
 * the bitmap. Scrolling, onPause and onDestroy recycle bitmaps, and onResume reloads items and
 * holders.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.share.NetworkChecked;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WebpageHistory extends Activity{	
	ListView historyList;
	HistoryAdapter adapter;
	NetworkChecked network;	
	
	/**
	 * Filled from fileService in onCreate and refilled by restItems; its positions are the adapter
	 * positions and the indexes into holders.
	 */
	ArrayList<HistoryItem> items = new ArrayList<WebpageHistory.HistoryItem>();
	
	/**
	 * Lets onResume skip the reload on the first resume, since onCreate has just filled items.
	 */
	boolean firstLoad = true;
	/**
	 * Cleared while the list is dragged or flung so getView starts no cover loads; set again when
	 * scrolling stops or on a later resume.
	 */
	private boolean ALLOWLODING = true;
	/**
	 * Guards the delete button so a second tap can't open another dialog; reset when the dialog is
	 * dismissed or when the network check fails.
	 */
	boolean isInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_webpage_history);
		historyList = (ListView)findViewById(R.id.share_history_list);
		items.addAll(EZApplication.fileService.getWebpageItems());
		historyList.setOnItemClickListener(itemClickListener);
		adapter = new HistoryAdapter();	
		historyList.setAdapter(adapter);
		
		
		historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// On idle, the visible rows decide which bitmaps stay (see recyclePart), then
				// notifyDataSetChanged reruns getView so visible rows without a bitmap start
				// loading now that ALLOWLODING is true.
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					startPosition = historyList.getFirstVisiblePosition();
					endPosition = historyList.getLastVisiblePosition();			
					
					adapter.recyclePart(startPosition, endPosition);
					System.gc();
					ALLOWLODING = true;
					adapter.notifyDataSetChanged();
					break;
				// 滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ALLOWLODING = false;
					break;

				// 由于惯性滚动
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ALLOWLODING = false;
					break;
				}
				
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
			}
		});
		
		network = new NetworkChecked(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes follow onPause, which recycled every bitmap, so the items are reloaded
		// from fileService and fresh holders built before redrawing.
		if(!firstLoad) {
			ALLOWLODING = true;			
			adapter.restItems();				
			adapter.notifyDataSetChanged();
		}else {
			firstLoad = false;
		}
	}

	@Override
	protected void onPause() {		
		super.onPause();
		// Frees all cover bitmaps while the screen is hidden; onResume rebuilds them.
		adapter.recycleAll();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.recycleAll();
		
	}
	
	private int startPosition;
	private int endPosition;
	
	/**
	 * Holders belong to items, not to row views, so a bitmap stays with its item when a row view
	 * is reused for another position.
	 */
	class HistoryAdapter extends BaseAdapter{
		
		ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();		
		
		/**
		 * Builds one holder per item present at creation, so items must already be filled.
		 */
		public HistoryAdapter() {
			for (int i = 0; i < items.size(); i++) {
				holders.add(new ViewHolder());
			}
		}
		
		/**
		 * Recycles the old bitmaps before clearing so no decoded cover is left behind, then
		 * rebuilds holders to match the new item count.
		 */
		public void restItems() {
			if(items != null) {
				recycleAll();
				
				items.clear();
				items.addAll(EZApplication.fileService.getWebpageItems());
				if(holders != null) {
					holders.clear();
				}else {
					holders = new ArrayList<ViewHolder>();
				}
				
				for (int i = 0; i < items.size(); i++) {
					holders.add(new ViewHolder());
				}
			}

		}
		
		@Override
		public int getCount() {			
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The reused view is tagged with its position so the loaders and recyclePart can find
			// it with findViewWithTag.
			final ViewHolder holder = holders.get(position);				
			if(convertView == null) {
				convertView = LayoutInflater.from(WebpageHistory.this).inflate(
						R.layout.webpage_history, null);	
			}
			convertView.setTag(position);
			ImageView cover = (ImageView)convertView.findViewById(R.id.webpage_history_cover);
			ImageView delete = (ImageView)convertView.findViewById(R.id.webpage_history_delete);
			// Positions above size minus five, i.e. the last four rows, get an invisible delete
			// button; with 10 items that is positions 6 to 9, and with fewer than five items every
			// row.
			if(position > items.size() - 5)
				delete.setVisibility(View.INVISIBLE);
			else
				delete.setVisibility(View.VISIBLE);
			TextView title = (TextView)convertView.findViewById(R.id.webpage_history_title);
			TextView time = (TextView)convertView.findViewById(R.id.webpage_history_date);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {	
					if(!isInit) {
						isInit = true;
						if(!network.internetEnable()) {
			    			isInit = false;
			    			EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
							EZApplication.ezToast.show();
							return;
			    		}
						
						show(position);						
					}
				}
			});
			title.setText(items.get(position).title);
			time.setText(items.get(position).date);		
			if(holder.bitmap != null) {
				cover.setImageBitmap(holder.bitmap);
			}else {
				cover.setImageBitmap(null);
				// isLoading keeps a second thread from starting for the same item while one runs;
				// the loader clears it when it finishes.
				if(ALLOWLODING  && !holder.isLoading){
					holder.isLoading = true;
					// The item is captured now because the position may point at another item by
					// the time the thread finishes.
					final HistoryItem loadItem = items.get(position);
					new Thread(new Runnable() {
						@Override
						synchronized public void run() {
							getImage(loadItem,position);
						}
					}).start();
				}
			}
			
			return convertView;
		}

		/**
		 * Builds the delete request from the item URL's path: the third-from-last and
		 * second-from-last segments become uid and mid, e.g. a path ending "/42/7/magazine.html"
		 * gives uid 42 and mid 7.
		 */
		private void show(final int position) {
			String url = items.get(position).url;
			String[] str = url.split("/");
			final String uid = str[str.length - 3];
			final String mid = str[str.length - 2];
			final String delUrl = EZApplication.serverURl+"del.m?uid="+uid+"&mid="+mid;
			Dialog dialog = new AlertDialog.Builder(WebpageHistory.this)
			.setTitle(R.string.save_setting_hint).setMessage(R.string.webpage_delete_hint)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The item is captured so the UI-thread step can find its current index after
					// the network call, since the list may have been reloaded or shortened in
					// between.
					final HistoryItem item = items.get(position);
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean result = deleteFromServer(delUrl);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
					try {
						int position = items.indexOf(item);
						// The local record, bitmap, item and holder are removed only when the
						// server answered 200 and the item is still listed; items and holders lose
						// the same index so they stay aligned.
						if(result && position >= 0) {
							EZApplication.fileService.deleteWebpageItem(items.get(position).url);
							Bitmap bmp = holders.get(position).bitmap;
							if(bmp != null){
								bmp.recycle();
							}
							holders.get(position).bitmap = null;
							items.remove(position);
							holders.remove(position);	
							notifyDataSetChanged();
						}
					} catch (Exception e) {}		
					
								}
							});
						}
					}).start();
				}
			}).setNegativeButton(R.string.cancel, null)
			.create();
			// Dismissal covers both buttons and the back key, so isInit is released once the
			// dialog goes away.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isInit = false;	
				}
			});
			dialog.show();
		}
		
		/**
		 * Runs on a worker thread; returns true only for HTTP 200, and false for any other code or
		 * any exception, such as failing to connect within 5 seconds.
		 */
		public boolean deleteFromServer(String strUrl){					
	        try {                              
	            URL url = new URL(strUrl);                      			         
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	            conn.setConnectTimeout(5000);                                        
	            conn.setRequestMethod("GET");           
	            int code;
	            try {
	            	code = conn.getResponseCode();
	            } finally {
	            	conn.disconnect();
	            }
	            if (code == 200){
	            	return true;		
	            }           
	        } catch (Exception e) { 
	          e.printStackTrace();
	        }
	        return false;   
		}
		
		/**
		 * Keeps bitmaps within 20 rows of the visible range, clamped to the list bounds; e.g. rows
		 * 30 to 40 visible keeps 10 to 60. Others are recycled after any attached view's image is
		 * cleared, so no view draws a recycled bitmap.
		 */
		public void recyclePart(int start,int end) {
			try {
				start = start - 20;
				if(start < 0)
					start = 0;
				end = end + 20;
				if(end >= getCount())
					end = getCount() - 1;
				View view = null;
				ImageView cover = null;
				for (int i = 0; i < getCount(); i++) {
					if(i < start || i > end){
						view = historyList.findViewWithTag(i);
						if(view != null){
							cover = (ImageView)view.findViewById(R.id.webpage_history_cover);
							cover.setImageBitmap(null);	
						}
						Bitmap bmp = holders.get(i).bitmap;
						if(bmp != null){
							bmp.recycle();
						}
						holders.get(i).bitmap = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		/**
		 * Unlike recyclePart, this covers every row and also clears each holder's isLoading.
		 */
		private void recycleAll() {
			try {
				View view = null;
				ImageView cover = null;
				for (int i = 0; i < getCount(); i++) {
					view = historyList.findViewWithTag(i);
					if(view != null){
						cover = (ImageView)view.findViewById(R.id.webpage_history_cover);
						cover.setImageBitmap(null);	
					}
					Bitmap bmp = holders.get(i).bitmap;
					if(bmp != null){
						bmp.recycle();
					}
					holders.get(i).bitmap = null;
					holders.get(i).isLoading = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Runs on a worker thread. Uses the stored cover bytes when present, otherwise downloads
		 * cover.png from the item URL with magazine.html replaced. Results are applied on the UI
		 * thread after indexOf re-finds the item; if it is gone, the result is dropped.
		 */
		private void getImage(final HistoryItem item,final int position) {
			byte[] bytes = item.cover;		
			if(bytes != null && bytes.length != 0) {
				Bitmap bmpout = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);				
				if(bmpout == null || bmpout.isRecycled()) return;
				final Bitmap decoded = bmpout;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int position = items.indexOf(item);
						if(position < 0) return;
						holders.get(position).bitmap = decoded;
						View view = historyList.findViewWithTag(position);
						if(view != null){
							ImageView cover = (ImageView)view.findViewById(R.id.webpage_history_cover);
							cover.setImageBitmap(holders.get(position).bitmap);
						}				
						holders.get(position).isLoading = false;
					}
				});
			}else {
				if(item.url != null) {
					// Two requests: the first reads only the image bounds, the second decodes
					// scaled toward a 45 dp square. E.g. density 2 gives dip2px(45) = 90.5, cast
					// to 90; a 900×600 image gives 10 and 6, so inSampleSize is 10; an image under
					// 90 on both sides gives 0, raised to 1.
					String urlpath = item.url.replace("magazine.html", "cover.png");
					
					InputStream inStream = null;
					HttpURLConnection conn = null;
					Bitmap bitmap = null;
			        try {
			            URL url = new URL(urlpath);
			            conn = (HttpURLConnection) url.openConnection();
			            inStream = conn.getInputStream();
				        BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inJustDecodeBounds = true;
				        bitmap = BitmapFactory.decodeStream(inStream, null, options);
				        options.inJustDecodeBounds = false;
				        if(inStream != null)
				        	inStream.close();
				        inStream = null;
				        int inSampleSizeY,inSampleSizeX,inSampleSize;					
						inSampleSizeX = options.outWidth / (int)dip2px(45);
						inSampleSizeY = options.outHeight / (int)dip2px(45);
						inSampleSize = Math.max(inSampleSizeX,inSampleSizeY);
						if(inSampleSize < 1)
							inSampleSize = 1;
			            options.inSampleSize = inSampleSize;
			            url = new URL(urlpath);
			            conn = (HttpURLConnection) url.openConnection();   
			            inStream = conn.getInputStream();
			            bitmap = BitmapFactory.decodeStream(inStream,null,options);
			        }catch(Exception | Error e) {
			        }
			        finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
			        // Any download or decode failure leaves bitmap null, which reaches the else
			        // branch so isLoading is cleared and a later getView can retry.
			        if(bitmap != null && !bitmap.isRecycled()) {
			        	final Bitmap loaded = bitmap;
			        	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int position = items.indexOf(item);
								if(position < 0) return;
								holders.get(position).bitmap = loaded;
								View view = historyList.findViewWithTag(position);
								if(view != null){
									ImageView cover = (ImageView)view.findViewById(R.id.webpage_history_cover);
									cover.setImageBitmap(holders.get(position).bitmap);
								}			
								holders.get(position).isLoading = false;
							}
						});
			        }else {
			        	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int position = items.indexOf(item);
								if(position >= 0) holders.get(position).isLoading = false;
							}
						});
			        }					
				}
			}
		}

		
		/**
		 * Adding 0.5 rounds to the nearest pixel when the caller casts the result to int.
		 */
		private float dip2px(float dpValue) {
	        final float scale = getResources().getDisplayMetrics().density;
	        return dpValue * scale + 0.5f;
	    }
		
		/**
		 * bitmap holds the decoded cover, or null when not yet loaded or already recycled.
		 */
		class ViewHolder {
			Bitmap bitmap;
			boolean isLoading = false;		
		}	
	}

	/**
	 * Refuses to open without a connection; otherwise passes the item's url, title, content and
	 * cover bytes to WebpagePreview with type 1.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!network.internetEnable()) {
				EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
				EZApplication.ezToast.show();
				return;
			}
			
			HistoryItem item = items.get(position);
			Intent intent = new Intent(WebpageHistory.this,WebpagePreview.class);
			Bundle b = new Bundle();
			b.putString("path", item.url);
			b.putString("title", item.title);
			b.putString("content", item.content);
			b.putByteArray("cbyte", item.cover);
			b.putInt("type", 1);
			intent.putExtras(b);
			startActivity(intent);
		}
		
	};
	
	/**
	 * The positive button calls connectWiFi(false) and opens the general settings screen; the
	 * neutral one calls connectWiFi(true) and opens Wi-Fi settings.
	 */
	private void showWifiDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.setting_share_wifi_connection)
		.setPositiveButton(getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				network.connectWiFi(false);
				Intent intent = new Intent("android.settings.SETTINGS");
				startActivity(intent);
			}
		})
		.setNeutralButton(getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				network.connectWiFi(true);
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(intent);
				
			}
		}).create();
		dialog.show();
	}
	
	/**
	 * Strings default to empty; cover stays null unless filled, in which case getImage downloads
	 * the cover instead.
	 */
	public static class HistoryItem {
		public String title = "", content = "";
		public String url = "";
		public String date = "";
		public byte[] cover;
	}
}

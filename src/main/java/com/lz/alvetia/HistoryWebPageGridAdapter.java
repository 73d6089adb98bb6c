/*
 * Lists saved web-page history items from EZApplication.fileService in a grid, each cell showing a
 * square cover, a title split over two text views and a date. Each item has a ViewHolder, kept in
 * an array in the same order as the item list, that holds the item's cover bitmap and a loading
 * flag. getView starts a worker thread for any cell whose bitmap is missing or recycled, and
 * getImage stores the result on that holder. Each row view is tagged with its position, so
 * recyclePart, recycleAll and the load callbacks find on-screen rows with findViewWithTag.
 * resetItems reloads the list and must replace the holder array at the same time, since getView
 * indexes holders by position.
 */
package com.lz.alvetia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.communityshare.WebpageHistory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

class HistoryWebPageGridAdapter extends BaseAdapter {
	private ArrayList<WebpageHistory.HistoryItem> items =  new ArrayList<WebpageHistory.HistoryItem>();
	private Activity parentActivity;
	/**
	 * Rebuilt each time items is refilled, so holders[i] always belongs to items.get(i); a length
	 * mismatch would throw in getView.
	 */
	private ViewHolder[] holders;
	private GridView historyGridView;

	/**
	 * 45dp in pixels, used both as the cover's side and as the height budget in ceilShowTextLines.
	 */
	private int columnWidth;

	/**
	 * Fills the list and one fresh holder per item before the grid asks for any view.
	 */
	public HistoryWebPageGridAdapter(MyAlbumActivity parentActivity, GridView historyGridView, int width) {
		this.parentActivity = parentActivity;
		this.historyGridView = historyGridView;
		this.columnWidth = (int) dip2px(45);
		items.addAll(EZApplication.fileService.getWebpageItems());
		holders=new ViewHolder[items.size()];
		for(int i = 0; i < items.size(); i++)
		{
			holders[i]=new ViewHolder();
		}
	}
	
	/**
	 * recycleAll must run before clear, because it loops to getCount(), which would be 0
	 * afterwards, leaving the old bitmaps unrecycled.
	 */
	public void resetItems(){
		if(items != null){
			recycleAll();
			items.clear();
			items.addAll(EZApplication.fileService.getWebpageItems());
			holders=new ViewHolder[items.size()];
			for(int i = 0; i < items.size(); i++)
			{
				holders[i]=new ViewHolder();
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
        // Holders are looked up by position rather than taken from convertView, so a bitmap stays
        // with its item when Android reuses a row view for another position.
        final ViewHolder holder = holders[position];
        
        if (convertView == null) {
			convertView = LayoutInflater.from(parentActivity).inflate(R.layout.history_webpage, null);
		}

		// The Integer tag matches by equals in findViewWithTag, which is how later code finds this
		// row.
		convertView.setTag(position);
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.history_webpage_imageview);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(columnWidth,columnWidth);
		imageView.setLayoutParams(lp);
		TextView timeTextView = (TextView) convertView.findViewById(R.id.history_webpage_date);
		TextView titleTextView1 = (TextView) convertView.findViewById(R.id.history_webpage_title1);
		TextView titleTextView2 = (TextView) convertView.findViewById(R.id.history_webpage_title2);
		TextView[] titleTextView = {titleTextView1, titleTextView2};
		for(TextView tv : titleTextView){
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}
		
		// The first view shows the prefix that fits on one line, and the second takes the rest,
		// ending in an ellipsis if it is too long.
		titleTextView[0].setEllipsize(null);
		titleTextView[1].setEllipsize(TextUtils.TruncateAt.END);
		
		int maxlines = ceilShowTextLines(titleTextView[0], timeTextView);
		setTitleTextView(titleTextView, maxlines, items.get(position).title);
		
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((MyAlbumActivity)parentActivity).preViewHistoryWebpage(items.get(position));
			}
			
		});
		
		timeTextView.setText(items.get(position).date);
		timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		
		// A bitmap recycled by recyclePart or recycleAll fails this check and is loaded again.
		if (holder.bitmap != null && !holder.bitmap.isRecycled()) {
			try {
				imageView.setImageBitmap(holder.bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Clears any cover left on a reused row view while this item's cover loads.
			imageView.setImageBitmap(null);
			if(MyAlbumActivity.ALLOWLODING){
	        	 // The flag is set on the UI thread before the thread starts, so repeated binds of
	        	 // the same position do not start a second load while it stays true.
	        	 if(!holder.isLoading){
	        		 holder.isLoading = true;
	        		 // The item and its holder are taken here, on the UI thread, so a resetItems
	        		 // meanwhile leaves this load with its own item.
	        		 final WebpageHistory.HistoryItem item = items.get(position);
	        		 new Thread(
								new Runnable() {
									
									@Override
									public synchronized void run() {
										getImage(item, holder, position);
									}
								}
							).start();
	        	 }
	         }
		}

		return convertView;
	}

	/**
	 * A -1 from getTextIndex puts the whole title in the first view and hides the second.
	 * Otherwise, for example, an index of 10 on a 25-character title puts characters 0 to 9 in the
	 * first view and 10 to 24 in the second.
	 */
	private void setTitleTextView(TextView[] titleTextView, int maxlines, String titleString) {
		int textIndex = getTextIndex(titleTextView[0], titleString);
		if(textIndex == -1){
			titleTextView[0].setVisibility(View.VISIBLE);
        	titleTextView[1].setVisibility(View.GONE);
        	titleTextView[0].setText(titleString);
        	
		}else{
        	titleTextView[0].setVisibility(View.VISIBLE);
        	titleTextView[1].setVisibility(View.VISIBLE);
        	titleTextView[0].setText(titleString.substring(0, textIndex));
        	titleString = titleString.substring(textIndex, titleString.length());
        	titleTextView[1].setText(titleString);
        }
	}
	
	private int getTextIndex(final TextView textView, final String titleString){
		int left_padding = textView.getPaddingLeft();
		int right_padding = textView.getPaddingRight();
		// Width for text in one cell: half of the screen width less 8dp on each side, less 1.5dp
		// on each side, less the cover and the paddings. At 1080px and density 3 with no padding
		// this is (1080 - 49) / 2 - 10 - 135 = 370.5.
		float width_g = (MainActivity.displayWidth - dip2px(8) * 2 ) / 2 - dip2px(1.5f) * 2 - columnWidth - left_padding - right_padding;
    	float stringwidth_all = textView.getPaint().measureText(titleString);
    	// Only a title strictly narrower than the limit stays on one line; an equal width goes
    	// through the prefix search.
    	if(stringwidth_all < width_g )
    		return -1;
    	float stringwidth;
    	// Returns the longest prefix length that fits, or 0 when the first character alone is too
    	// wide. If every shorter prefix fits, the result is the title length minus 1.
    	for(int i = 1; i < titleString.length() ;i++){
    		stringwidth = textView.getPaint().measureText(titleString.substring(0, i));
    		if(stringwidth > width_g){
    			return i-1;
    		}
    		if(stringwidth ==  width_g){
    			return i;
    		}
    	}
		return titleString.length() - 1;
	}
	
	private int getFontHeigh(final TextView textView){
    	Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
    	// Ascent is negative, so descent minus ascent is the full line height, rounded up plus
    	// 2px; for example, ascent -37.1 and descent 9.8 give 47 + 2 = 49.
    	return (int) Math.ceil(fm.descent - fm.ascent) + 2;
    }
	
	/**
	 * Counts the title lines that fit above the date line within columnWidth, never less than 1.
	 * With a cell 135 high, title lines of 30 and a date line of 25, 85 and 115 fit but 145 does
	 * not, so the loop stops at 4 and the result is 3.
	 */
	private int ceilShowTextLines(final TextView titleView, final TextView timeView){
		int timeTextHeigh = getFontHeigh(timeView);
		int titleTextHeigh = getFontHeigh(titleView);
		int maxlines = 2;
		while(titleTextHeigh * (maxlines) + timeTextHeigh < columnWidth)
		{
			maxlines++;
		}
		maxlines --;
		
		return maxlines;
	}
	
	/**
	 * Keeps bitmaps within 20 positions of the visible range and frees the rest. With positions 30
	 * to 40 visible among 100, positions 10 to 60 are kept. Any exception ends the loop for the
	 * remaining positions.
	 */
	public void recyclePart(int firstVisibleItem, int lastVisibleItem){
		try {
			int firstVisibleItemWithPrestrain = firstVisibleItem - 20;
			if (firstVisibleItemWithPrestrain < 0)
				firstVisibleItemWithPrestrain = 0;
			int lastVisibleItemWithPrestrain = lastVisibleItem + 20;
			// Clamped so the kept window never runs past the last item.
			if (lastVisibleItemWithPrestrain>=getCount())
				lastVisibleItemWithPrestrain = getCount() - 1;
			for (int i = 0; i < getCount(); i++) {
				if(i >= firstVisibleItemWithPrestrain && i <=lastVisibleItemWithPrestrain)
					continue;
				View convertView = historyGridView.findViewWithTag(i);
				if(convertView != null){
					ImageView imageView = (ImageView) convertView.findViewById(R.id.history_webpage_imageview);
					imageView.setImageBitmap(null);
				}
				Bitmap bitmap = holders[i].bitmap;
				if (bitmap != null){
					bitmap.recycle();
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frees every item's bitmap, as resetItems needs before it drops the old holder array.
	 */
	public void recycleAll(){
		try {
			for (int i = 0; i < getCount(); i++) {
				View convertView = historyGridView.findViewWithTag(i);
				if(convertView != null){
					ImageView imageView = (ImageView) convertView.findViewById(R.id.history_webpage_imageview);
					imageView.setImageBitmap(null);
				}
				Bitmap bitmap = holders[i].bitmap;
				if (bitmap != null){
					bitmap.recycle();
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread. Cover bytes stored on the item are decoded directly. Without them,
	 * an image is downloaded from the item's URL with "magazine.html" replaced by "1.jpg".
	 */
	private void getImage(WebpageHistory.HistoryItem historyItem, final ViewHolder holder, final int position) {
        if(historyItem.cover != null && historyItem.cover.length != 0)
        {
        	byte[] buffer = historyItem.cover;
        	Bitmap bmpout=null;
			bmpout = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if(bmpout == null || bmpout.isRecycled())
				return;

			// Stored before the UI post, so even if the row is off screen the next getView shows
			// it.
			holder.bitmap = bmpout;
			parentActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							View convertView = historyGridView.findViewWithTag(position);
							// Paints only if this position's row is on screen and holders still
							// holds this holder; after resetItems the array is new, so a late load
							// cannot paint over a new item.
							if(convertView != null && position < holders.length && holders[position] == holder){
								ImageView imageView = (ImageView) convertView.findViewById(R.id.history_webpage_imageview);
								imageView.setImageBitmap(holder.bitmap);
							}
							holder.isLoading = false;
						}
					}
				);
		}else{
			if(historyItem.url == null)
				return;
			HttpURLConnection conn = null;
			InputStream is = null;
			Bitmap tmpBitmap = null;
			String urlpath = historyItem.url.replace("magazine.html", "1.jpg");
			int max_width = (int) dip2px(45);
			int max_height = (int) dip2px(45);
			try {
				conn = (HttpURLConnection) new URL(urlpath).openConnection();
				is = conn.getInputStream();
				final BitmapFactory.Options o = new BitmapFactory.Options();
			    // Bounds-only pass: only outWidth and outHeight are filled in, and the stream is
			    // used up, so a second connection is opened for the real decode.
			    o.inJustDecodeBounds = true;
			    tmpBitmap = BitmapFactory.decodeStream(is, null, o);
			    o.inJustDecodeBounds = false;
			    if(is != null)
			    	is.close();
			    is = null;
			    
			    // For a 600x400 image with a 135px limit, the ratios are 4 and 2, and the larger,
			    // 4, decodes about 150x100. The decoder rounds the sample size down to a power of
			    // two.
			    int zoomWidthRatio = o.outWidth / max_width;
	            int zoomHeightRatio = o.outHeight / max_height;
	            int finalZoomRatio = zoomWidthRatio>zoomHeightRatio ? zoomWidthRatio : zoomHeightRatio;
	            // Images smaller than the limit give 0 from integer division, so the ratio is
	            // raised to 1.
	            if(finalZoomRatio < 1)
	            	finalZoomRatio = 1;
	            o.inSampleSize = finalZoomRatio;
	            
				conn = (HttpURLConnection) new URL(urlpath).openConnection();
				is = conn.getInputStream();
			    tmpBitmap = BitmapFactory.decodeStream(is, null, o);
			} catch (Error e) {
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
			// Reached after success and after any swallowed failure, including Errors, all of
			// which leave tmpBitmap null.
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn != null)
				conn.disconnect();
			// Clearing the flag here lets a later getView try again.
			if(tmpBitmap == null || tmpBitmap.isRecycled()){
				holder.isLoading = false;
				return;
			}
			holder.bitmap = tmpBitmap;
			// Unqualified, this resolves to the private method at the end of this class, not to
			// Activity.runOnUiThread.
			runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							View convertView = historyGridView.findViewWithTag(position);
							if(convertView != null && position < holders.length && holders[position] == holder){
								ImageView imageView = (ImageView) convertView.findViewById(R.id.webpage_history_cover);
								imageView.setImageBitmap(holder.bitmap);
							}
							holder.isLoading = false;
						}
					}
				);
		}
	}

	/**
	 * Adding 0.5 makes the callers' int casts round to the nearest pixel: at density 1.5, 45dp
	 * gives 67.5 + 0.5, which is 68.
	 */
	private float dip2px(float dpValue) {
		final float scale = parentActivity.getResources().getDisplayMetrics().density;
		return dpValue * scale + 0.5f;
	}

	class ViewHolder {
		Bitmap bitmap;//封面的缩略图
		boolean isLoading = false;
	}
	
	// No-op: the stored bitmap is picked up by the next getView call.
	private void runOnUiThread(Runnable runnable){
	}
}

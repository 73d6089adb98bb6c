/*
 * Feeds a ListView laid out as a photo grid: row 0 holds one double-size image and each later row
 * holds two, with getCount and getDataPosition mapping rows to list indices. getView builds each
 * row, marks shared selections and asks loadThumbnailAsync for bitmaps. Those come from a
 * soft-reference cache, or from a background thread that decodes through decodeThumbnail and posts
 * the result back to an ImageTarget. The position and scrollState fields, written on the UI
 * thread, decide which background loads still run and which cached bitmaps get recycled. onClick
 * either toggles a share selection or, once ready is set, hands the chosen image to the hosting
 * activity.
 */
package com.lz.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lz.R;
import com.lz.alvetia.CrashHandler;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.download.LocalFile;
import com.bravilin.util.ImageUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ImageGridAdapter extends BaseAdapter implements View.OnClickListener {

	 private Context context;
	 private List<ImageInfo> items;
	 private ParentActivity activity ;
	
	 public static int sDisplayMode = 0;
	 	
	 public static int sPendingLoads = 0;
	 public static int sPickMode=0;
	 
	 /**
	  * Set by onClick to the data index of the last image opened outside selection mode; -1 until
	  * then.
	  */
	 public static int sSelectedIndex = -1;
	 public static int sGridState = 0;
	 
	 /**
	  * Static, so background thumbnail loads from every adapter instance run one at a time.
	  */
	 public static Object sLoadLock = new Object();
	 
	 /**
	  * Row last passed to getView; loader threads read it when they get the lock to decide whether
	  * their row is still near the screen.
	  */
	 public int position = 0;
	 
	 public int viewState = 0;
	 
	 /**
	  * Stays false for 600 ms after construction; until then onClick ignores taps outside
	  * selection mode.
	  */
	 Boolean ready=false;
	
	 /**
	  * Built with the looper of the thread that creates the adapter, so the delayed message from
	  * the constructor sets ready on that thread.
	  */
	 Handler  readyHandler  = new Handler(){
			@Override
			 public void handleMessage(Message msg) {
				ready=true;
				
			 }
		};

	 ListView  listView ;
	 int counter = 0;
	 
	 /**
	  * Maps a file path to its decoded thumbnail; the runtime may clear soft references under
	  * memory pressure, so readers check both for a cleared reference and for a recycled bitmap.
	  */
	 private Map<String, SoftReference<Bitmap>> bitmapCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	 
	 private Vector<String> loadingPaths = new Vector<String>();

	public ImageGridAdapter(ParentActivity context,List<ImageInfo> items,ListView listView) {
		this.context = context;
		this.listView = listView;
		this.items = items;
		if(this.items == null){
			this.items = new ArrayList<ImageInfo>();
		}
		activity  = context;
		readyHandler.sendEmptyMessageDelayed(0, 600);
		// Starts as idle so the first getView calls request loads in mode 0.
		this.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}
	

	@Override
	public int getCount() {
		
		// One row for the first image plus one per pair of the rest, rounded up: 5 items give
		// (5-1)/2+1 = 3 rows, and 4 items give 4/2+1 = 3 rows with the last row holding one image;
		// 0 or 1 items give that many rows.
		return items.size() == 1 || items.size() == 0 ? items.size():(items.size()-1)%2 == 0? (items.size()-1)/2+1:items.size()/2+1;
	}

	@Override
	public Object getItem(int position) {
		int dataposition = getDataPosition(position);
		return items.get(dataposition);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    // The first row shows a single large image, every later row shows two.
    private int getDataPosition(int listPostion){
		
		// Row r starts at index 2r-1: row 1 maps to index 1 (items 1 and 2), row 2 to index 3.
		// getView reads row 0's item directly instead of through this method.
		return items.size() <= 1 ?0:listPostion*2-1;
	}
    
    private String getActivityName(){
		String theContext = context.toString();
		// Takes the simple class name from the default Object.toString form "package.Class@hash";
		// for example "a.b.MeituFolderSelectActivity@41a2" gives "MeituFolderSelectActivity", the
		// name onClick dispatches on.
		return theContext.substring(theContext.lastIndexOf(".")+1, theContext.indexOf("@"));
	}
    
    /**
     * Returns a live cached bitmap at once; otherwise returns null and starts a thread whose
     * result reaches callback.onLoaded on the calling thread. index is the grid row and is used
     * only for the window check; mode 0 marks a request made while the list was idle.
     */
    public Bitmap loadThumbnailAsync(final int index,final String path,final int  kind,final ThumbnailLoader.Callback callback,final int width, final int height, final int mode) {
    	if(bitmapCache.containsKey(path)) {
			SoftReference<Bitmap> bm = bitmapCache.get(path);				
			Bitmap cached = bm != null ? bm.get() : null;
			if(cached != null && !cached.isRecycled()) {					
				return cached;
			}
		}
    	// Created on the calling thread (the UI thread from getView), so both the decoded bitmap
    	// and the recycle task run there.
    	final Handler  handler = new Handler(){
			@Override
			 public void handleMessage(Message msg) {
				 callback.onLoaded((Bitmap) msg.obj);
			 }
		};
		Thread t = new Thread(){
			@Override
			public void run() {
				// The lock makes loads run one at a time. Each load first has the UI thread, which
				// draws the rows, recycle rows outside a window of 5 rows either side of the last
				// row bound by getView by then. For example, position 12 with 20 rows gives rows 7
				// to 17.
				synchronized(sLoadLock) {
					int start = position-5<0?0:position-5;
					int end = position+5>getCount()?getCount():position+5;
					handler.post(new Runnable() {
						public void run() {
							recycleOutOfRange(position-5<0?0:position-5, position+5>getCount()?getCount():position+5);
						}
					});
					// The row left the current window while this thread waited for the lock, so
					// the decode is skipped and the placeholder stays.
					if((index < start || index > end ) ){
						return;
					}
					// A request made while idle is dropped if the user is now dragging the list;
					// requests made during a drag or fling (mode 1) are not dropped here.
					if(mode==0 && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
						return;
					}
					
					Bitmap bm = decodeThumbnail(path,kind,width,height);
					// Only non-null, unrecycled bitmaps are cached and delivered; after a failed
					// decode the callback is never called.
					if(bm!=null && !bm.isRecycled()){
						bitmapCache.put(path,new SoftReference<Bitmap>(bm));
						Message msg = handler.obtainMessage(0, bm);
					 	handler.sendMessage(msg);
					}
				}
			}
		};
		t.start();
		return null;
	}
    
    /**
     * First tries the on-disk thumbnail cache, keyed by the path hash and the file's last-modified
     * time. Otherwise it decodes a width by height thumbnail from the file and writes it to that
     * cache when no cached file exists yet. Any Exception or Error, such as running out of memory,
     * is printed and becomes null.
     */
    protected Bitmap decodeThumbnail(String path,int  kind, int width, int height) {
    	try {
    	    long id = ImageUtils2.pathHash(path);			
			Bitmap bm = ImageUtils2.loadCachedThumbnail(context, id,new File(path).lastModified(), true);
			if(bm != null) {
				return bm;
			}
			bm = ImageUtils.getImageThumbnail(path, width, height);
			if(bm != null) {
			    LocalFile file = new LocalFile();
				File f1 = new File(path);
				file.setFile(f1);
				long hash = file.getPathHash();
				// -1 means LocalFile supplied no hash, so the hash is computed from the path, as
				// in the lookup above.
				if(hash == -1){
					hash = ImageUtils2.pathHash(file.getPath());
				}
				File file2 = ImageUtils2.getCachedThumbnailFile(context,hash,f1.lastModified(),true);
				if(!file2.exists()){
					ImageUtils2.saveCachedThumbnail(context, hash, file.getLastModified(), bm, true);
				}
			}
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Blanks the image views of each row the list currently holds, found through the Integer row
     * tag that getView sets. Then it recycles the cached bitmaps of rows 1 and up, and also
     * releases each right-hand image from BeautyManager.imageRegistry.
     */
    public void clearVisibleImages(){
    	
	   	 for(int i=0;i<getCount();i++){
	   		 // findViewWithTag compares with equals, so the autoboxed int matches the Integer
	   		 // given to view.setTag(position).
	   		 View itemView = listView.findViewWithTag(i);
	   		 if(itemView!=null){
	   			 if(i == 0){
	   				 ImageView imageView = (ImageView) itemView.findViewById(R.id.share_select_photo);
	   				 if(imageView != null)
	   					 imageView.setImageBitmap(null);
	   			 }else{
	   				 ImageView imageView = (ImageView) itemView.findViewById(R.id.share_select_photo1);
	   				 if(imageView != null)
	   					 imageView.setImageBitmap(null);
	   				 imageView = (ImageView) itemView.findViewById(R.id.share_select_photo2);
	   				 if(imageView != null)
	   					 imageView.setImageBitmap(null);
	   			 }
	   		 }
	   	 }
	   	 for(int i=1;i<getCount();i++){
	   		 int index = getDataPosition(i);
	   		 if(this.items.get(index) != null){
	   			recycleBitmap(this.items.get(index).getPath());
	   		 }
	   		 if(index+1<this.items.size() && this.items.get(index+1) != null){
	   			 BeautyManager.imageRegistry.release(this.items.get(index+1).getPath());
	   			recycleBitmap(this.items.get(index+1).getPath());
	   		 }
	   	 }
    }
    /**
     * Last AbsListView.OnScrollListener state passed to setScrollState. getView reads it to pick a
     * load mode, and loader threads read it to drop idle-mode requests.
     */
    public int scrollState;
    public void setScrollState(int scrollState){
    	this.scrollState = scrollState;
    }
    /**
     * Recycles and uncaches both bitmaps of each row from 1 up that lies outside start..end
     * inclusive; for example start 7 and end 17 free rows 1 to 6 and 18 onward. Runs on the UI
     * thread through the loader's handler.
     */
    public void recycleOutOfRange(int start,int end){
    	if(start < 0 || end < 0 || listView == null){
    		return ;
    	}
    	
    	for(int i=1;i<getCount();i++){
    		if(i< start || i > end){
    			int index = getDataPosition(i);
    	   		 if(this.items.get(index) != null){
    	   			recycleBitmap(this.items.get(index).getPath());
    	   		 }
    	   		 if(index+1<this.items.size() &&this.items.get(index+1) != null){
    	   			recycleBitmap(this.items.get(index+1).getPath());
    	   		 }
    		}
    	}
    }
    
    /**
     * Acts only when the path is cached: it recycles the bitmap, if the reference still holds one,
     * and always removes the entry.
     */
    public void recycleBitmap(String path){
    	SoftReference<Bitmap> ref = bitmapCache.get(path);
		if(ref != null){
			Bitmap bitmap = ref.get();
			if(bitmap != null){
				bitmap.recycle();
			}
			bitmapCache.remove(path);
		}
    }
    
    /**
     * Replaces the list without notifying the ListView; getCount and the row mapping use the new
     * list from their next call.
     */
    public void setItems(List<ImageInfo> items){
    	this.items = items;
    }
    
    public void clearCache() {
    	// Iterating a Collections.synchronizedMap view needs the map's own lock, or a loader
    	// thread's put could break the loop.
    	synchronized (bitmapCache) {
    	for(SoftReference<Bitmap> ref : bitmapCache.values()) {
    		Bitmap bitmap = ref.get();
			if(bitmap != null){
				bitmap.recycle();
			}
    	}
    	bitmapCache.clear();
    	}
    }
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recorded before any load starts, so the loader window centres on this row.
		this.position = position;
		// Local array shadowing the items field; it holds the one or two images of this row.
		ImageInfo[] items = null ;
		ImageView[] imageViews = null ;
		View  view = null ;
		boolean  vpd = position ==0?true:false;
		if(vpd){
			view = LayoutInflater.from(this.activity).inflate(R.layout.imageitem, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(this.activity.columnWidth*2, this.activity.columnWidth*2);
			view.setLayoutParams(params) ;
			items = new ImageInfo[]{
					this.items.get(position)
			};
		}else{
			view = LayoutInflater.from(this.activity).inflate(R.layout.imageitem2, null);
			AbsListView.LayoutParams params  = new AbsListView.LayoutParams(this.activity.columnWidth*2,this.activity.columnWidth);
			view.setLayoutParams(params) ;
				int index = getDataPosition(position);
				items = new ImageInfo[2];
				items[0] = this.items.get(index);
				// The last row of an even-sized list has only a left image; items[1] stays null
				// and the load loop skips it.
				if(index+1<this.items.size()){
					items[1] = this.items.get(index+1);
				}
		}
		
		view.setTag(position);
	    if(vpd){
	    	imageViews = new ImageView[1];
	    	imageViews[0] = (ImageView) view.findViewById(R.id.share_select_photo);
	    	imageViews[0].setLayoutParams(new RelativeLayout.LayoutParams(this.activity.columnWidth*2, this.activity.columnWidth*2));
	    	imageViews[0].setImageResource(R.drawable.img_back);
	    	if(this.items.get(position) != null && this.activity.isContainImage(this.items.get(position).getPath())){
				((ImageView)view.findViewById(R.id.share_celected)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)view.findViewById(R.id.share_celected)).setVisibility(View.GONE);
			}
			imageViews[0].setOnClickListener(this);
			imageViews[0].setTag("0");
	    	
	    }else{
	    	int index = getDataPosition(position);
	    	imageViews = new ImageView[2];
	    	RelativeLayout[] relativeLayouts = new  RelativeLayout[]{
	    			(RelativeLayout) view.findViewById(R.id.share_select_layout1),
	    			(RelativeLayout) view.findViewById(R.id.share_select_layout2)
	    	};
		
	    	imageViews[0] = (ImageView) view.findViewById(R.id.share_select_photo1);
	    	imageViews[1] = (ImageView) view.findViewById(R.id.share_select_photo2);
	    	relativeLayouts[0].setLayoutParams(new LinearLayout.LayoutParams(this.activity.columnWidth, this.activity.columnWidth));
	    	relativeLayouts[0].setPadding(5, 5, 5, 5);
	    	imageViews[0].setLayoutParams(new RelativeLayout.LayoutParams(this.activity.columnWidth-10, this.activity.columnWidth-10));
	    	imageViews[0].setImageResource(R.drawable.img_back);
	    	imageViews[0].setTag(index+"");
	    	imageViews[0].setOnClickListener(this);
	    	
	    	if(this.activity.isContainImage(this.items.get(index).getPath())){
				((ImageView)view.findViewById(R.id.share_celected1)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)view.findViewById(R.id.share_celected1)).setVisibility(View.GONE);
			}
	    	
	    	items[0] = this.items.get(index);
	    	
	    	// The right cell is sized and wired only when a second image exists.
	    	if(index+1<this.items.size()){
	    		
	    		relativeLayouts[1].setLayoutParams(new LinearLayout.LayoutParams(this.activity.columnWidth, this.activity.columnWidth));
	    		relativeLayouts[1].setPadding(5, 5, 5, 5);
		    	imageViews[1].setLayoutParams(new RelativeLayout.LayoutParams(this.activity.columnWidth-10, this.activity.columnWidth-10));
		    	imageViews[1].setImageResource(R.drawable.img_back);
		    	imageViews[1].setTag((index+1)+"");
		    	imageViews[1].setOnClickListener(this);
		    	if(this.activity.isContainImage(this.items.get(index+1).getPath())){
					((ImageView)view.findViewById(R.id.share_celected2)).setVisibility(View.VISIBLE);
				}else{
					((ImageView)view.findViewById(R.id.share_celected2)).setVisibility(View.GONE);
				}
		}
	       
	    }
		
		// Thumbnails are requested only while ParentActivity.IMGDOWLODING is set; otherwise rows
		// keep the placeholder.
		if(items!= null && ParentActivity.IMGDOWLODING){
			
			for(int i=0;i<items.length;i++){
				
				if(items[i]!=null){
					final ImageTarget imageTarget = new ImageTarget(imageViews[i],3);
					int mode=0;
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						mode=0;
					}else{
						mode=1;
					}
					// The decode size is columnWidth-10 square, matching the image view; a cache
					// hit is shown at once, and a miss arrives later through imageTarget.
					Bitmap bm = loadThumbnailAsync(position,items[i].getPath(),items[i].getImageId(), imageTarget,this.activity.columnWidth-10, this.activity.columnWidth-10,mode);
					if(bm != null && !bm.isRecycled()){
					    imageViews[i].setImageBitmap(bm);
					}
				}
				
			}
		}

		
		return view;
	}


	@Override
	public void onClick(View v) {
		String className = getActivityName();
		if(activity.getBottomVisible()){
			
			// The tag is the data index set in getView, not the row.
			int clickedIndex = Integer.valueOf((String) v.getTag());
			if(activity.isContainImage(items.get(clickedIndex).getPath())){
				activity.removeShareImage(items.get(clickedIndex));
				// Index 0 is the large first image; odd indices sit left, even ones right.
				if(clickedIndex == 0){
					((ImageView)((View)v.getParent()).findViewById(R.id.share_celected)).setVisibility(View.GONE);
				}else if(clickedIndex%2 != 0){
					((ImageView)((View)v.getParent()).findViewById(R.id.share_celected1)).setVisibility(View.GONE);
				}else if(clickedIndex%2 ==0){
					((ImageView)((View)v.getParent()).findViewById(R.id.share_celected2)).setVisibility(View.GONE);
				}
				
			}else{
				// At the limit the tap does nothing.
				if(activity.getSharefilesName().size()<activity.getMaxImageCounts()){
					activity.addShareImageView(items.get(clickedIndex));
					if(clickedIndex == 0){
						((ImageView)((View)v.getParent()).findViewById(R.id.share_celected)).setVisibility(View.VISIBLE);
					}else if(clickedIndex%2 != 0){
						((ImageView)((View)v.getParent()).findViewById(R.id.share_celected1)).setVisibility(View.VISIBLE);
					}else if(clickedIndex%2 ==0){
						((ImageView)((View)v.getParent()).findViewById(R.id.share_celected2)).setVisibility(View.VISIBLE);
					}
					
				}
			}
			
			
			return;
		}
		
		if(ready){
			int index = Integer.valueOf((String) v.getTag());
			sSelectedIndex = index;
			if(className.equals("MeituFolderSelectActivity")){	
				
				Bundle bundleTemp = MeituFolderSelectActivity.pickBundle;
				
				if(bundleTemp!=null){
					
					// A pick request is answered by sending the bundle to pickHandler instead of
					// opening the editor. Forward requests are sent unchanged; photo picks first
					// get KEY_FROM set to "0" and KEY_PATH set to the tapped path.
					if(sPickMode==0){
						String from = MeituFolderSelectActivity.pickBundle.getString(BeautyManager.KEY_FROM);
						if(from==null){
							CrashHandler.writeLog("ImageGridViewAdapter.from == null");
						}
						if(from!=null && from.equals(BeautyManager.FROM_FORWARD)){
							
							if(MeituFolderSelectActivity.pickHandler!=null){
								Message msg = new Message();
								msg.what = 0 ;
								msg.setData(bundleTemp);
								MeituFolderSelectActivity.pickHandler.sendMessage(msg);
								
							}
							
							return;
						}
						bundleTemp.putString(BeautyManager.KEY_FROM, "0");
						if(from!=null && (from.equals(BeautyManager.FROM_PICK_PHOTO)||from.equals(BeautyManager.FROM_PICK_PHOTO_ALT))){
							bundleTemp.putString(BeautyManager.KEY_PATH, this.items.get(index).getPath());
							if(MeituFolderSelectActivity.pickHandler!=null){
								Message msg = new Message();
								msg.what = 0;
								msg.setData(bundleTemp);
								MeituFolderSelectActivity.pickHandler.sendMessage(msg);
							}
			
							return;
						}
					
					}
				}
				
				
				// Reached when there is no pick bundle, sPickMode is not 0, or the origin is
				// neither forward nor a photo pick; sPickMode is reset to 0 once the editor
				// starts.
				Uri imageUri = Uri.parse(this.items.get(index).getPath());
				if(imageUri!=null){
					activity.startFeather(imageUri, this.items.get(index).getPath());
					sPickMode = 0;
				}
					
			}
			if(className.equals("WishFolderSelectActivity")){
				Uri imageUri = Uri.parse(this.items.get(index).getPath());
				if(imageUri!=null){
					activity.startWish(this.items.get(index).getPath());
				}
			}
		}
		
		
	}


}

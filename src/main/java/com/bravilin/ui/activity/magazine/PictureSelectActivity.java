/*
 * Lets the user pick images from device folders and hands the chosen paths to the next screen. A
 * folder grid one third of the screen wide selects which folder's images the list shows, and a
 * bottom strip holds one tile per picked image. The ParentActivity overrides (addShareImageView,
 * removeShareImage, isContainImage and the getters) keep sharefiles, sharefilesName and the
 * children of displayList in the same order, so one index names the same image in all three. The
 * "next" button checks the count against min_counts and routes the paths by the "from" extra. The
 * static handler lets other code clear the whole selection with message 0.
 */
package com.bravilin.ui.activity.magazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.ParentActivity;
import com.lz.beauty.Folder;
import com.lz.beauty.FoldGridAdapter;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.ImageInfo;
import com.lz.beauty.ImageGridAdapter;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.imageview.download.ThumbnailLoader;
import com.bravilin.data.magazine.MultiPageData;
import com.bravilin.ui.activity.magazine.classic.WebpageEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MultPictureActivity;
import com.bravilin.view.GobackView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class PictureSelectActivity extends ParentActivity{

	/**
	 * Preference key under which the path of the folder shown when "next" is pressed is written,
	 * in the preferences file named by TAG.
	 */
	public static final String FOLDERKEY="lastfolder";
	public static final String TAG = "alvetia_select";
	
	private GridView foldGrdiView;
	private FoldGridAdapter foldAdapter;
	/**
	 * Set by setWidth to one third of the display width and used as the width of the folder grid.
	 */
	public static int columnWidth;

	/**
	 * Compared with the list's visible range when scrolling stops; if the range is unchanged the
	 * recycle and refresh are skipped.
	 */
	private int imgStartPosition, imgEndPosition;
	private ListView imgGridView;
	private ImageGridAdapter imgGridViewAdapter;
	/**
	 * Points at the handler of the most recently created instance; onDestroy clears it only if it
	 * still holds this instance's own handler, so a newer instance's handler is not wiped.
	 */
	public static MyHandler handler;
	private MyHandler ownHandler;
	
	GobackView back;
	/**
	 * Selected tiles in pick order; sharefilesName holds the same paths at the same indexes and
	 * displayList has the matching tile view at that index.
	 */
	ArrayList<ShareImageView> sharefiles = new ArrayList<ShareImageView>();
	Vector<String> sharefilesName=new Vector<String>();
	Folder bucket = null;
	int imgWidth = 0;
	TextView selectedNum;
	LinearLayout displayList;
	HorizontalScrollView horizontalList;
	private boolean bottomVisible = false;
	private int currentFoldPosition = 0;
	RelativeLayout bottomBar;
	LinearLayout next_ll;
	TextView next;
	ImageView next_view;
	String selectText="";
	int entryType=0;
	/**
	 * Set by the back button so the next idle event of the folder grid skips its refresh once.
	 */
	boolean finishActivity=false;
	MultiPageData multiPage;
	/**
	 * Defaults of 2, 30 and 10 are replaced by the "min_counts", "max_counts" and "from" intent
	 * extras when present.
	 */
	private int min_counts=2;
	private int max_counts=30;
	private int from=10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_folder_select);	
		ownHandler = new MyHandler();
		handler = ownHandler;
		ParentActivity.FOLDDOWLODING = true;
		ParentActivity.IMGDOWLODING = true;
		if(getIntent()!=null){
			entryType=getIntent().getIntExtra("entry",0);
			min_counts=getIntent().getIntExtra("min_counts",2);
			max_counts=getIntent().getIntExtra("max_counts",30);
			multiPage=(MultiPageData)getIntent().getSerializableExtra("multipage");
			from=getIntent().getIntExtra("from",10);
		}
		back = (GobackView)this.findViewById(R.id.pic_back);
		back.setOnClickListener(click);			
		// Picks the first folder, loading the folder list first if none is cached.
		bucket = setBucket(EZApplication.cacheDir);
		// Must run before the folder grid's layout params are built, since they use columnWidth.
		setWidth();
		foldGrdiView = (GridView)findViewById(R.id.fold_gridview);
		foldGrdiView.setLayoutParams(new LinearLayout.LayoutParams(
				columnWidth,LinearLayout.LayoutParams.MATCH_PARENT));
		foldAdapter = new FoldGridAdapter(this, foldGrdiView,true);
		foldGrdiView.setAdapter(foldAdapter);
		setFoldPosition(0, 0);
		foldGrdiView.setOnItemClickListener(listListener);
		foldGrdiView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				case SCROLL_STATE_IDLE:
					// A back press may be followed by one idle event; that one event is consumed
					// here instead of reloading thumbnails.
					if(finishActivity){
						finishActivity=false;
						break;
					}
					// Stores the visible range first, because releaseOffscreenThumbnails uses it
					// to drop thumbnails of folders that scrolled out of view.
					setFoldPosition(foldGrdiView.getFirstVisiblePosition(), foldGrdiView.getLastVisiblePosition());   			    				
					foldAdapter.releaseOffscreenThumbnails(foldStartPosition, foldEndPosition);
					System.gc();
					// The flag is cleared only during a fling and set again on touch scroll or
					// stop.
					ParentActivity.FOLDDOWLODING = true;
					foldAdapter.notifyDataSetChanged();
					break;
				case SCROLL_STATE_FLING:
					ParentActivity.FOLDDOWLODING = false;
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					ParentActivity.FOLDDOWLODING = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		imgGridView = (ListView)findViewById(R.id.img_gridview); 
		imgGridView.setDivider(null);
		imgGridView.setSelector(android.R.color.transparent);
		imgGridViewAdapter=new ImageGridAdapter(this, bucket.getImages(), imgGridView);
		imgGridView.setAdapter(imgGridViewAdapter);
		imgGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				case SCROLL_STATE_IDLE:// 停止滚动
					// If the first and last visible rows match the stored range, nothing has to be
					// recycled or redrawn.
					if(imgStartPosition ==  imgGridView.getFirstVisiblePosition() && 
				    		imgEndPosition == imgGridView.getLastVisiblePosition()){
						break;
					}else{
						imgGridViewAdapter.recycleOutOfRange(imgGridView.getFirstVisiblePosition(),imgGridView.getLastVisiblePosition());
						System.gc();
						// State 1 is passed only once scrolling stops; both fling and touch scroll
						// pass 0.
						imgGridViewAdapter.setScrollState(1);
						imgGridViewAdapter.notifyDataSetChanged();
					}
				    break;
				case SCROLL_STATE_FLING:// 滚动中
					imgGridViewAdapter.setScrollState(0);
				    break;
				case SCROLL_STATE_TOUCH_SCROLL:// 触屏滚动
					imgGridViewAdapter.setScrollState(0);
				    break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		selectedNum = (TextView)this.findViewById(R.id.test_middle);
		selectText=getResources().getString(R.string.album_current_select);
		// Fills the string with the count over the limit, e.g. "0/30" with the default max_counts.
		selectedNum.setText(String.format(selectText, "0"+"/"+max_counts));
		displayList = (LinearLayout)this.findViewById(R.id.selected_layout);		
		horizontalList = (HorizontalScrollView)this.findViewById(R.id.img_horizontalList);		
		bottomBar = (RelativeLayout)this.findViewById(R.id.bottom_bar);	
		// Tiles are square with the height of the selected strip, so that height becomes every
		// tile's side.
		imgWidth = displayList.getLayoutParams().height;
		this.setBottomVisible(true);
		next_ll=(LinearLayout)this.findViewById(R.id.next_ll);
		next_ll.setVisibility(View.VISIBLE);
		next=(TextView)this.findViewById(R.id.next);
		next_view=(ImageView)this.findViewById(R.id.next_view);
		next_ll.setOnClickListener(click);
		// Returns false so the click listener still fires; only changes the colour and icon on
		// press and release.
		next_ll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					next.setTextColor(Color.parseColor("#c11924"));
					next_view.setImageResource(R.drawable.next_bg_click);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					next.setTextColor(Color.parseColor("#666666"));
					next_view.setImageResource(R.drawable.next_bg);
				}
				return false;
			}
		});
	}
	
	/**
	 * A tap on the folder already shown, compared by path, does nothing. currentFoldPath starts
	 * null, so the first tap reloads even the first folder.
	 */
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(!(BucketLoader.buckets.get(position).getPath().equals(currentFoldPath))){
				bucket = BucketLoader.buckets.get(position);
				currentFoldPosition = position;
				currentFoldPath = bucket.getPath();
				// Old visible images are cleared before the items are swapped, and the list is
				// scrolled back to the top for the new folder.
				imgGridViewAdapter.clearVisibleImages();			
				imgGridViewAdapter.setItems(bucket.getImages());	
				imgGridViewAdapter.notifyDataSetChanged();			
				imgGridView.setSelectionFromTop(0, 0);
				foldAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener click=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.pic_back:
				finishActivity=true;
				back();
				break;
			case R.id.next:
			case R.id.next_ll:
				// The folder path is saved before the count check, so it is stored even when too
				// few images are chosen.
				SharedPreferences preferences=getSharedPreferences(TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=preferences.edit();
				editor.putString(FOLDERKEY, bucket.getPath());
				editor.commit();				
				ArrayList<File> fileList = new ArrayList<File>();
				for(int i = 0; i < sharefiles.size(); i++){					
					fileList.add(sharefiles.get(i).file);
				}				
				Intent intent=new Intent();
				// With min_counts 2 and one image picked, only the toast is shown and the screen
				// stays open.
				if(fileList.size()>=min_counts){
					ArrayList<String> list=new ArrayList<String>();
					for(int i=0;i<sharefiles.size();i++)
						list.add(sharefiles.get(i).file.getPath());
					Bundle bundle=new Bundle();
					bundle.putSerializable("share_list", list);
					// 20 and 10 start an editor screen and close this one; 30, 40 and 50 return
					// the list as a RESULT_OK result. Any other value leaves the screen as it is.
					// Only 20 adds the multipage data and the "from" marker.
					if(from==20){
						intent.setClass(PictureSelectActivity.this, MagazineEditActivity.class);
						bundle.putString("from", "multipage");
						bundle.putSerializable("multipage", multiPage);
						intent.putExtras(bundle);
						startActivity(intent);
						PictureSelectActivity.this.finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(from==10){
						intent.setClass(PictureSelectActivity.this, WebpageEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						PictureSelectActivity.this.finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(from==30){
						intent.setClass(PictureSelectActivity.this, MagazineEditActivity.class);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}else if(from==40){
						intent.setClass(PictureSelectActivity.this, WebpageShare.class);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}else if(from==50){
						intent.setClass(PictureSelectActivity.this, MultPictureActivity.class);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				}else{
					Toast.makeText(PictureSelectActivity.this, "请至少选择"+min_counts+"张图片", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		
	};
	
	private void back(){
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private java.lang.String currentFoldPath;

	/**
	 * Reuses the cached BucketLoader.buckets when it has entries, otherwise loads them; either way
	 * it returns the first folder and expects at least one.
	 */
	private Folder setBucket(File file) {
		Folder bucket;
		if(BucketLoader.buckets != null && BucketLoader.buckets.size() > 0){
			currentFoldPosition = 0;
			bucket = BucketLoader.buckets.get(0);
		}else{
			BucketLoader.buckets = BucketLoader.loadBuckets(this);
			bucket = BucketLoader.buckets.get(0);
		}
		return bucket;
	}
	
	private int foldStartPosition;
	private int foldEndPosition;
	private void setFoldPosition(int start,int end){
		foldStartPosition=start;
		foldEndPosition=end;
	}
	
	private void setImgPosition(int start,int end){
		imgStartPosition = start;
		imgEndPosition = end;
	}
	
	/**
	 * Integer division, e.g. a 1080 px wide display gives a column width of 360.
	 */
	private void setWidth(){
		int Width = this.getWindowManager().getDefaultDisplay().getWidth();
		columnWidth = Width/3;
	}

	@Override
	public void addShareImageView(ImageInfo imgInfo) {
		if(sharefiles.size() < max_counts){
			File file = new File(imgInfo.getPath());			
			ShareImageView imgVeiw = new ShareImageView(file);
			sharefiles.add(imgVeiw);
			sharefilesName.add(imgInfo.getPath());
			displayList.addView(imgVeiw.layout);
			selectedNum.setText(String.format(selectText, sharefiles.size() + "/" + max_counts));
		}
	}

	@Override
	public void removeShareImage(ImageInfo imgInfo) {
		int position=-1;
		if(sharefilesName!=null&&sharefilesName.size()>0)
			for(int i=0;i<sharefilesName.size();i++){
				if(sharefilesName.get(i).equals(imgInfo.getPath())){
					position=i;
					break;
				}
			}
		if(position!=-1)
			sharefiles.get(position).removeImage();
	}
	
	/**
	 * One tile in the bottom strip: a square thumbnail, a delete button and an orientation badge.
	 * Its creation time serves as the key when looking up its position for the preview.
	 */
	class ShareImageView{
		File file;
		Bitmap HVBitmap;
		Bitmap bitmap;
		ImageView imgView;
		RelativeLayout layout;
		long currentTime;
		
		public ShareImageView(File file){
			this.file = file;
			currentTime = System.currentTimeMillis();
			addViews();
		}
		
		private void addViews(){
			layout = new RelativeLayout(PictureSelectActivity.this);
			RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			layout.setLayoutParams(pa);
			layout.setPadding(0, 0, 0, 0);
			
			imgView = new ImageView(PictureSelectActivity.this);			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);		
			// The right and top margins leave room so the delete button in the corner sits over
			// the image's edge.
			params.setMargins(0, 5, 5, 0);
			imgView.setLayoutParams(params);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			createBitmap();
			imgView.setImageBitmap(bitmap);
			imgView.invalidate();
			// Ids 101 and 102 let the shared listener tell a tap on the image from a tap on the
			// delete button.
			imgView.setId(101);
			imgView.setOnClickListener(listener);
			
			ImageView imgDelete = new ImageView(PictureSelectActivity.this);
			// The delete button is a fifth of the tile height, e.g. a 100 px tile gives a 20 px
			// button.
			int deleteSize = (int)(layout.getLayoutParams().height/5.0f);
			RelativeLayout.LayoutParams deParam = new RelativeLayout.LayoutParams(deleteSize, deleteSize);
			deParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deParam.setMargins(0, 2, 2, 0);
			imgDelete.setLayoutParams(deParam);			
			imgDelete.setId(102);
			imgDelete.setOnClickListener(listener);
			imgDelete.setBackgroundResource(R.drawable.image_delete);
			
			ImageView horVivImg = new ImageView(PictureSelectActivity.this);
			RelativeLayout.LayoutParams horVivImgLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			horVivImgLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			horVivImgLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			horVivImg.setLayoutParams(horVivImgLP);
			horVivImgLP.setMargins(10, 0, 0, 10);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding with inJustDecodeBounds reads only the image size; width greater than or
			// equal to height, so squares too, gets the horizontal icon.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);			
			if(options.outWidth >= options.outHeight){
				horVivImg.setImageResource(R.drawable.icon_horizontal);
			}else{
				horVivImg.setImageResource(R.drawable.icon_vertival);
			}
			
			layout.addView(imgView);
			layout.addView(imgDelete);
			layout.addView(horVivImg);
			
			// Posted so the scroll runs after the new tile is laid out, bringing the newest tile
			// into view.
			horizontalList.post(new Runnable() {				
				@Override
				public void run() {
					horizontalList.fullScroll(View.FOCUS_RIGHT);					
				}
			});
		}
		
		/**
		 * Decodes a thumbnail scaled to the tile size; on any Throwable, including running out of
		 * memory, the stack trace is printed and bitmap stays null, so the tile shows no image.
		 */
		private void createBitmap(){			
			ThumbnailLoader loader=new ThumbnailLoader();
			try {
				bitmap=loader.decodeScaledBitmap(file.getPath(), imgWidth, imgWidth);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case 101:
					// The preview gets every selected file in pick order and this tile's index,
					// found by matching its creation time; without a match it opens at index 0.
					ArrayList<File> fileList = new ArrayList<File>();
					
					for(int i = 0; i < sharefiles.size(); i++){					
						fileList.add(sharefiles.get(i).file);
					}
					int index = 0;
					for(int i = 0; i < sharefiles.size(); i++){
						if(sharefiles.get(i).currentTime == currentTime){
							index = i;
							break;
						}
					}
					Intent intent=new Intent(PictureSelectActivity.this, ExhibitionPreview.class);
					Bundle bundle=new Bundle();
					bundle.putInt("itemIndex", index);
					bundle.putInt("type", 2);
					bundle.putSerializable("filelist", fileList);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 102:
					removeImage();
					imgGridViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		/**
		 * The view is cleared before the bitmap is recycled so it never draws a recycled bitmap.
		 */
		void recycle(){
			imgView.setImageBitmap(null);
			if(bitmap != null){
				bitmap.recycle();
				bitmap = null;
			}
		}
		
		public void removeImage(){
			// recycle() nulls this bitmap first, and the scan takes the entry that is this tile.
			recycle();
			int index = -1;
			for(int i = 0; i < sharefiles.size(); i++){
				if(sharefiles.get(i) == this){
					index = i;
					break;
				}
			}
			// The index is -1 when the tile is no longer in the list, e.g. after the handler
			// cleared it; then nothing else changes. Otherwise the same index is removed from both
			// lists and displayList.
			if(index != -1){
				sharefiles.remove(index);
				sharefilesName.remove(index);
				selectedNum.setText(String.format(selectText, sharefiles.size() + "/" + max_counts));
				displayList.removeViewAt(index);
				imgGridViewAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Shows or hides the bottom bar and the strip together and records the state read by
	 * getBottomVisible.
	 */
	public void setBottomVisible(boolean bottomVisible) {
		if(bottomVisible){
			bottomBar.setVisibility(View.VISIBLE);
			horizontalList.setVisibility(View.VISIBLE);
			setIsBottomVisible(true);
		}else{
			bottomBar.setVisibility(View.GONE);
			horizontalList.setVisibility(View.GONE);		
			setIsBottomVisible(false);
		}
	}

	@Override
	public boolean isContainImage(String path) {
		// Checks by path against the selected names with a linear scan.
		return sharefilesName.contains(path);
	}

	public void setIsBottomVisible(boolean bottom) {
		this.bottomVisible = bottom;
	}

	@Override
	public boolean getBottomVisible() {
		return this.bottomVisible;
	}

	@Override
	public int getCurrentFoldPosition() {
		return currentFoldPosition;
	}
	
	@Override
	protected void onResume() {
		// Resets both download flags and refreshes both adapters before the parent's resume.
		ParentActivity.FOLDDOWLODING = true;
		ParentActivity.IMGDOWLODING = true;
		if(foldAdapter!=null)
			foldAdapter.notifyDataSetChanged();
		if(imgGridViewAdapter!=null)
			imgGridViewAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Message 0 clears the whole selection from the front, recycling each tile's bitmap and
	 * removing it from both lists and the strip in step; the counter then shows e.g. "0/30". Other
	 * message codes are ignored.
	 */
	public class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what){	
			case 0:
				while(sharefiles.size()>0){
					sharefiles.get(0).recycle();
					sharefiles.remove(0);
					sharefilesName.remove(0);
					displayList.removeViewAt(0);
				}
				selectedNum.setText(String.format(selectText, sharefiles.size() + "/" + max_counts));
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Clears the image adapter's cache and recycles every tile bitmap.
		if(imgGridViewAdapter != null){
			imgGridViewAdapter.clearCache();
		}	
		for(int i = 0; i < sharefiles.size(); i++){
			sharefiles.get(i).recycle();
		}
		if(handler == ownHandler){
			handler = null;
		}
		super.onDestroy();		
	}

	@Override
	public int getMaxImageCounts() {
		return max_counts;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return false;
		default:
			onKeyDown = super.onKeyDown(keyCode, event);
			break;
		}
		return onKeyDown;
	}


	@Override
	public Vector<String> getSharefilesName() {
		return sharefilesName;
	}
}

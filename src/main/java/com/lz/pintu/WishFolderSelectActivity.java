/*
 * Album picker with two panes: a narrow grid of image folders (buckets) from `ImageManager`, and a
 * list of the images in the selected bucket, plus a strip of up to two chosen photos. Tapping a
 * bucket swaps the image list's contents. Both scroll listeners pause loading while the user is
 * scrolling. When scrolling stops, they recycle bitmaps outside the visible range, request garbage
 * collection and refresh, so only visible rows hold images. `addShareImageView` appends a
 * thumbnail with a delete button; `sharefiles` and `displayList` are kept in the same order so one
 * index addresses both. `onDestroy` recycles every remaining chosen thumbnail.
 */
package com.lz.pintu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Bucket;
import com.lz.beauty.FoldGridViewAdapter;
import com.lz.beauty.ImageManager;
import com.lz.beauty.Images;
import com.lz.beauty.ImgGridViewAdapter;
import com.lz.beauty.ParentActivity;
import com.lz.communityshare.GobackView;
import com.lz.imageview.download.SyncImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 加载相册
 * 
 */
public class WishFolderSelectActivity extends ParentActivity {
	/**
	 * One third of the display width, set by `setWidth`, and used as the width of the fold grid.
	 */
	public static int columnWidth;
	private ImgGridViewAdapter imgGridViewAdapter;
	private FoldGridViewAdapter foldAdapter;
	private com.lz.beauty.GridViewAdapter gridViewAdapter;
	private GridView foldGrdiView;
	/** 图片显示的列表布局 */
	private LinearLayout gridViewLinear;
	/** 图片显示列表 */
	private ListView imgGridView;
	/**
	 * Starts null, so the first tap on any bucket, including the already shown bucket 0, reloads
	 * the image list.
	 */
	private String currentFoldPath;
	private int currentFoldPosition = 0;
	private int foldStartPosition;
	private int foldEndPosition;
	private int imgStartPosition;
	private int imgEndPosition;
	private static int RESULT_LOAD_IMAGE = 1001;
	/** 返回 */
	GobackView back;
	/**
	 * Chosen photos, in the same order as their views in `displayList`.
	 */
	ArrayList<ShareImageView> sharefiles = new ArrayList<ShareImageView>();
	LinearLayout displayList;
	HorizontalScrollView horizontalList;
	Bucket bucket = null;
	TextView selectedNum;
	/**
	 * The height of the selected-photo strip, read at the end of `onCreate`; each chosen thumbnail
	 * is an `imgWidth` × `imgWidth` square.
	 */
	int imgWidth = 0;
	RelativeLayout bottomBar;
	private boolean bottomVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_folder_select);
		// Inherited flags. They are set true here and in `onResume`; the fold grid's listener sets
		// `FOLDDOWLODING` false during fling or touch scroll and back to true when idle.
		FOLDDOWLODING = true;
		IMGDOWLODING = true;
		back = (GobackView) findViewById(R.id.pic_back);
		back.setOnClickListener(click);
		bucket = setBucket(EZApplication.fileDir);
		// When no buckets exist the activity finishes before any adapter is created; `onResume`
		// checks both adapters for null because of this path.
		if (bucket == null) {
			finish();
			return;
		}
		setWidth();
		foldGrdiView = (GridView) findViewById(R.id.fold_gridview);
		foldGrdiView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		foldAdapter = new FoldGridViewAdapter(this, foldGrdiView, true);
		foldGrdiView.setAdapter(foldAdapter);
		// The initial visible range is recorded as 0..0 until the first idle scroll state.
		setFoldPosition(0, 0);
		foldGrdiView.setOnItemClickListener(listListener);
		foldGrdiView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Records the visible range, frees bitmaps outside it, then re-enables loading
					// and refreshes so visible cells load again.
					setFoldPosition(foldGrdiView.getFirstVisiblePosition(), foldGrdiView.getLastVisiblePosition());
					foldAdapter.recyclePart(foldStartPosition, foldEndPosition);
					System.gc();
					FOLDDOWLODING = true;
					foldAdapter.notifyDataSetChanged();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					FOLDDOWLODING = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					FOLDDOWLODING = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		gridViewLinear = (LinearLayout) findViewById(R.id.pic_gridview_linearlayout);
		imgGridView = (ListView) findViewById(R.id.img_gridview);
		imgGridView.setDivider(null);
		imgGridView.setSelector(android.R.color.transparent);
		imgGridViewAdapter = new ImgGridViewAdapter(this, bucket.getImages(), imgGridView);
		imgGridView.setAdapter(imgGridViewAdapter);
		setImgPosition(0, 0);
		imgGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Recycles and refreshes only when the visible range differs from the stored
					// `imgStartPosition`..`imgEndPosition`. `setState(1)` is applied after
					// scrolling stops, and `setState(0)` while moving.
					if (imgStartPosition != imgGridView.getFirstVisiblePosition()
							|| imgEndPosition != imgGridView.getLastVisiblePosition()) {
						imgGridViewAdapter.recyclePart(imgGridView.getFirstVisiblePosition(),
								imgGridView.getLastVisiblePosition());
						System.gc();
						imgGridViewAdapter.setState(1);
						imgGridViewAdapter.notifyDataSetChanged();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imgGridViewAdapter.setState(0);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imgGridViewAdapter.setState(0);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		selectedNum = (TextView) findViewById(R.id.test_middle);
		displayList = (LinearLayout) findViewById(R.id.selected_layout);
		// Taken from the layout params, so it is the declared height rather than a measured size.
		imgWidth = displayList.getLayoutParams().height;
	}

	@Override
	public int getCurrentFoldPosition() {
		return currentFoldPosition;
	}

	private void setWidth() {
		WindowManager wm = getWindowManager();
		// For example, a width of 1080 gives 360.
		columnWidth = wm.getDefaultDisplay().getWidth() / 3;
	}

	/** 第一次加载的时候获取相册的内容 */
	private Bucket setBucket(File file) {
		Bucket bucket;
		// Reuses the cached ImageManager.bucketList when it is not empty; otherwise loads it.
		// Either way the first bucket is shown. null is returned when loading finds no buckets.
		if (ImageManager.bucketList != null && ImageManager.bucketList.size() > 0) {
			// Cached buckets always reopen at the first folder.
			currentFoldPosition = 0;
			bucket = ImageManager.bucketList.get(0);
		} else {
			ImageManager.bucketList = ImageManager.loadAllBucketList(this);
			if (ImageManager.bucketList.isEmpty())
				return null;
			bucket = ImageManager.bucketList.get(0);
		}
		return bucket;
	}

	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Acts only when the tapped bucket's path differs from the current one. The old images
			// are cleared before the new list is set, and the list scrolls back to the top.
			if (!ImageManager.bucketList.get(position).getPath().equals(currentFoldPath)) {
				bucket = ImageManager.bucketList.get(position);
				currentFoldPosition = position;
				currentFoldPath = bucket.getPath();
				imgGridViewAdapter.imageClear();
				imgGridViewAdapter.setImageList(bucket.getImages());
				imgGridViewAdapter.notifyDataSetChanged();
				imgGridView.setSelectionFromTop(0, 0);
				foldAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void addShareImageView(Images image) {
		// At most two photos are kept; further calls add nothing and show no message.
		if (sharefiles.size() < 2) {
			// `get_data` supplies the file path that the thumbnail loads from.
			File file = new File(image.get_data());
			ShareImageView imageView = new ShareImageView(file);
			sharefiles.add(imageView);
			displayList.addView(imageView.layout);
			selectedNum.setText("" + sharefiles.size());
		}
	}

	private void back() {
		finish();
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pic_back:
				back();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One chosen photo: a square container holding the cropped image and a delete button aligned
	 * to the top right. The 15-pixel top and right margins on the image leave the button's corner
	 * free.
	 */
	class ShareImageView {
		Bitmap bitmap;
		RelativeLayout layout;
		File file;
		ImageView imgView;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// recycle nulls this bitmap first. The loop then removes this entry.
				// sharefiles and displayList are appended in the same order, so the
				// same index is used for both.
				recycle();
				int index = -1;
				for (int i = 0; i < sharefiles.size(); i++) {
					// Matched by identity, so two entries for the same file are still told apart.
					if (sharefiles.get(i) == ShareImageView.this) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					sharefiles.remove(index);
					selectedNum.setText("" + sharefiles.size());
					displayList.removeViewAt(index);
				}
			}
		};

		public ShareImageView(File file) {
			this.file = file;
			addViews();
		}

		private void addViews() {
			layout = new RelativeLayout(WishFolderSelectActivity.this);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			layout.setLayoutParams(param);
			layout.setPadding(2, 2, 2, 2);
			imgView = new ImageView(WishFolderSelectActivity.this);
			RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			param2.addRule(RelativeLayout.CENTER_IN_PARENT);
			param2.setMargins(0, 15, 15, 0);
			imgView.setLayoutParams(param2);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Must run before `setImageBitmap`, which uses the field it fills.
			createBitmap();
			imgView.setImageBitmap(bitmap);
			ImageView deleteImg = new ImageView(WishFolderSelectActivity.this);
			RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteImg.setLayoutParams(param3);
			deleteImg.setOnClickListener(listener);
			deleteImg.setBackgroundResource(R.drawable.image_delete);
			layout.addView(imgView);
			layout.addView(deleteImg);
		}

		private void createBitmap() {
			SyncImageLoader mLoader = new SyncImageLoader();
			try {
				// Loads the file scaled to the square size. On an exception the trace is printed
				// and `bitmap` stays null, leaving the image empty.
				bitmap = mLoader.loadImageFromUrl(file.getPath(), imgWidth, imgWidth);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void recycle() {
			// The view is cleared before recycling so it never draws a recycled bitmap; once
			// `bitmap` is null, further calls leave it alone.
			imgView.setImageBitmap(null);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and finishes the activity through `back()`.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setFoldPosition(int start, int end) {
		foldStartPosition = start;
		foldEndPosition = end;
	}

	private void setImgPosition(int start, int end) {
		imgStartPosition = start;
		imgEndPosition = end;
	}

	@Override
	protected void onResume() {
		// Loading is re-enabled and both adapters refreshed so images freed while away are drawn
		// again.
		FOLDDOWLODING = true;
		IMGDOWLODING = true;
		if (foldAdapter != null) {
			foldAdapter.notifyDataSetChanged();
		}
		if (imgGridViewAdapter != null) {
			imgGridViewAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Frees each chosen thumbnail's bitmap before the activity is torn down.
		for (int i = 0; i < sharefiles.size(); i++) {
			sharefiles.get(i).recycle();
		}
		super.onDestroy();
	}
}

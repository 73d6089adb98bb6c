/*
 * Lets the user pick pictures for sharing. A narrow grid lists image folders taken from
 * ImageManager, a list shows the chosen folder's images, and a horizontal strip holds thumbnails
 * of the picked files. addShareImageView appends each pick to sharefiles and to the strip in the
 * same order, so an index in sharefiles is also a child index in displayList; deletion and the
 * handler's clear-all rely on that pairing. The scroll listeners recycle bitmaps when scrolling
 * stops and pause loading while moving. The share button hands the picked files to the system
 * chooser.
 */
package com.lz.communityshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.lz.beauty.GridViewAdapter;
import com.lz.beauty.ImageManager;
import com.lz.beauty.Images;
import com.lz.beauty.ImgGridViewAdapter;
import com.lz.beauty.ParentActivity;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.imageview.download.SyncImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareFolderSelectActivity extends ParentActivity {
	private static int RESULT_LOAD_IMAGE = 1001;

	/**
	 * Set by setWidth to a third of the display width; onCreate sizes the folder grid with it.
	 */
	public static int columnWidth;
	GobackView back;
	private GridView foldGrdiView;
	private FoldGridViewAdapter foldAdapter;
	private int foldStartPosition;
	private int foldEndPosition;
	private GridViewAdapter gridViewAdapter;
	/**
	 * Replaced on every onCreate; message 0 sent to it clears the whole selection.
	 */
	public static MyHandler handler;
	/**
	 * Kept in the same order as the children of displayList.
	 */
	ArrayList<ShareImageView> sharefiles = new ArrayList<ShareImageView>();
	Bucket bucket = null;

	HorizontalScrollView horizontalList;
	LinearLayout displayList;
	int imgWidth = 0;
	private ImgGridViewAdapter imgGridViewAdapter;
	private ListView imgGridView;
	private int imgStartPosition;
	private int imgEndPosition;
	private LinearLayout gridViewLinear;
	Button share_button;
	TextView selectedNum;
	Button page_share_button;
	private boolean bottomVisible = false;
	private int currentFoldPosition = 0;
	String selectText = "";
	RelativeLayout bottomBar;
	/**
	 * Read from the "entry" extra, default 0; decides how the share buttons are enabled as the
	 * selection changes.
	 */
	int entryType = 0;
	/**
	 * Set by the back click so the folder grid's next idle scroll state skips its refresh once.
	 */
	boolean finishActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_folder_select);
		handler = new MyHandler();
		FOLDDOWLODING = true;
		IMGDOWLODING = true;
		// 获取进入的类型
		entryType = getIntent().getIntExtra("entry", 0);
		back = (GobackView) findViewById(R.id.pic_back);
		back.setOnClickListener(click);
		// Null means no image folders exist; the activity finishes before any view that needs
		// bucket is built.
		bucket = setBucket(EZApplication.fileDir);
		if (bucket == null) {
			finish();
			return;
		}
		// Must run before the folder grid's layout params, which use columnWidth.
		setWidth();
		/* 文件夹 */
		foldGrdiView = (GridView) findViewById(R.id.fold_gridview);

		foldGrdiView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.FILL_PARENT));

		foldAdapter = new FoldGridViewAdapter(this, foldGrdiView, true);
		foldGrdiView.setAdapter(foldAdapter);

		setFoldPosition(0, 0);

		foldGrdiView.setOnItemClickListener(listListener);
		foldGrdiView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Consumes the flag set by the back click and skips the recycle and redraw for
					// that one idle event.
					if (finishActivity) {
						finishActivity = false;
					} else {
						// 不滑动的时候才重新设置
						setFoldPosition(foldGrdiView.getFirstVisiblePosition(), foldGrdiView.getLastVisiblePosition());
						// Recycles against the newly stored visible range, then lets loading
						// resume and redraws.
						foldAdapter.recyclePart(foldStartPosition, foldEndPosition);
						System.gc();
						FOLDDOWLODING = true;
						foldAdapter.notifyDataSetChanged();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					FOLDDOWLODING = true;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					// Loading is turned off only during a fling; dragging by touch keeps it on.
					FOLDDOWLODING = false;
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

		});
		/* 文件夹 */

		gridViewLinear = (LinearLayout) findViewById(R.id.pic_gridview_linearlayout);
		imgGridView = (ListView) findViewById(R.id.img_gridview);
		imgGridView.setDivider(null);
		imgGridView.setSelector(android.R.color.transparent);
		imgGridViewAdapter = new ImgGridViewAdapter(this, bucket.getImages(), imgGridView);
		imgGridView.setAdapter(imgGridViewAdapter);
		imgGridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case OnScrollListener.SCROLL_STATE_IDLE:

					// Recycles and redraws only when the visible range differs from the stored
					// image positions.
					if (imgStartPosition != imgGridView.getFirstVisiblePosition()
							|| imgEndPosition != imgGridView.getLastVisiblePosition()) {
						imgGridViewAdapter.recyclePart(imgGridView.getFirstVisiblePosition(), imgGridView.getLastVisiblePosition());
						System.gc();
						imgGridViewAdapter.setState(1);
						imgGridViewAdapter.notifyDataSetChanged();
					}
					break;
				case OnScrollListener.SCROLL_STATE_FLING:

					// State 0 while the list moves, 1 after it settles.
					imgGridViewAdapter.setState(0);
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

					imgGridViewAdapter.setState(0);
					break;
				}

			}

			@Override
			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

		});

		selectedNum = (TextView) findViewById(R.id.test_middle);
		selectText = getResources().getString(R.string.album_current_select);
		// Chinese locale allows 30 picks, others 9, matching the caps in addShareImageView; the
		// counter starts as "0/30" or "0/9".
		if (EZApplication.isZh) {
			selectedNum.setText(String.format(selectText, "0/30"));
		} else {
			selectedNum.setText(String.format(selectText, "0/9"));
		}

		displayList = (LinearLayout) findViewById(R.id.selected_layout);
		horizontalList = (HorizontalScrollView) findViewById(R.id.img_horizontalList);
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		// Thumbnails in the strip are squares as tall as the strip's layout height.
		imgWidth = displayList.getLayoutParams().height;

		this.setBottomVisible(true);

		share_button = (Button) findViewById(R.id.share_button);
		page_share_button = (Button) findViewById(R.id.page_share_button);
		share_button.setOnClickListener(click);
		page_share_button.setOnClickListener(click);
		// With entryType 0 both buttons start disabled and the per-page button is hidden outside
		// the Chinese locale; other entry types clear both labels.
		if (entryType == 0) {
			share_button.setEnabled(false);
			page_share_button.setEnabled(false);
			if (EZApplication.isZh) {

			} else {
				LinearLayout page_share_button_layout = (LinearLayout) findViewById(R.id.page_share_button_layout);
				page_share_button_layout.setVisibility(View.GONE);
			}
		} else {
			share_button.setText("");
			page_share_button.setText("");
			share_button.setEnabled(false);
			page_share_button.setEnabled(false);
		}
	}

	public void setBottomVisible(boolean visible) {
		if (visible) {
			bottomBar.setVisibility(View.VISIBLE);
			horizontalList.setVisibility(View.VISIBLE);
			setIsBottomVisible(true);
		} else {
			bottomBar.setVisibility(View.GONE);
			horizontalList.setVisibility(View.GONE);
			setIsBottomVisible(false);
		}
	}

	public void setIsBottomVisible(boolean visibile) {
		this.bottomVisible = visibile;
	}

	@Override
	public boolean getBottomVisible() {
		return this.bottomVisible;
	}

	@Override
	public int getCurrentFoldPosition() {
		return currentFoldPosition;
	}

	/**
	 * Integer division, so a 1080-pixel-wide display gives 360.
	 */
	private void setWidth() {
		columnWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 3;
	}

	private Bucket setBucket(File file) {

		// Reuses the cached bucket list when it has entries, otherwise loads it. get(0) throws if
		// the list is still empty, so null is returned when loading finds no buckets.
		if (ImageManager.bucketList != null && ImageManager.bucketList.size() > 0) {
			// Only this branch resets currentFoldPosition; the loading branch leaves it at its
			// field value.
			currentFoldPosition = 0;
			return ImageManager.bucketList.get(0);
		} else {
			ImageManager.bucketList = ImageManager.loadAllBucketList(this);
			if (ImageManager.bucketList.isEmpty())
				return null;
			return ImageManager.bucketList.get(0);
		}

	}

	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// currentFoldPath starts null and equals(null) is false, so the first click always
			// reloads, even on folder 0; later clicks on the open folder do nothing.
			if (!ImageManager.bucketList.get(position).getPath().equals(currentFoldPath)) {
				bucket = ImageManager.bucketList.get(position);
				currentFoldPosition = position;
				currentFoldPath = bucket.getPath();
				// Old images are cleared before the new list is set, and the list scrolls back to
				// the top.
				imgGridViewAdapter.imageClear();
				imgGridViewAdapter.setImageList(bucket.getImages());
				imgGridViewAdapter.notifyDataSetChanged();
				imgGridView.setSelectionFromTop(0, 0);
				foldAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Path of the folder shown in the image list, compared on each folder click.
	 */
	private String currentFoldPath;

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.pic_back: {
				finishActivity = true;
				back();
				break;
			}
			case R.id.share_button:
				// The folder path is saved under "lastfolder" even when nothing is picked.
				SharedPreferences preferences = getSharedPreferences("alvetia_select", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("lastfolder", bucket.getPath());
				editor.commit();

				ArrayList<File> files = new ArrayList<File>();
				for (int i = 0; i < sharefiles.size(); i++) {
					File f = sharefiles.get(i).file;
					files.add(f);
				}
				int size = files.size();
				// With no picks nothing is sent; more than one file goes as ACTION_SEND_MULTIPLE
				// with a URI list.
				if (size >= 1) {
					if (size > 1) {
						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND_MULTIPLE);
						share.setType("image/*");
						ArrayList<Uri> imageUris = new ArrayList<Uri>();
						for (File f : files) {
							imageUris.add(Uri.fromFile(f));
						}
						share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
						share.putExtra("Kdescription", "share pictures");
						startActivity(Intent.createChooser(share, "share picture"));
					} else {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						File file = files.get(0);
						// If the single file is missing, the intent carries no stream or type but
						// the chooser is still opened.
						if (null != file && file.exists() && file.isFile()) {
							shareIntent.setType("image/jpg");
							Uri u = Uri.fromFile(file);
							shareIntent.putExtra(Intent.EXTRA_STREAM, u);
						}
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "share picture");
						shareIntent.putExtra(Intent.EXTRA_TEXT, "");
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(shareIntent, "share picture"));
					}
				}

				break;
			}
		}
	};

	/**
	 * One tile in the strip: a square thumbnail with a delete icon in its top-right corner;
	 * currentTime lets the preview find the tile's index.
	 */
	class ShareImageView {
		ImageView imgView;
		Bitmap bitmap;
		RelativeLayout layout;
		File file;
		long currentTime;

		public ShareImageView(File file) {
			this.file = file;
			currentTime = System.currentTimeMillis();
			addViews();
		}

		@SuppressLint("ResourceType")
		private void addViews() {
			layout = new RelativeLayout(ShareFolderSelectActivity.this);
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			layout.setLayoutParams(layoutParam);
			layout.setPadding(2, 2, 2, 2);
			imgView = new ImageView(ShareFolderSelectActivity.this);
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The right and top margins keep the thumbnail clear of the delete icon.
			imgParams.setMargins(0, 15, 15, 0);
			imgView.setLayoutParams(imgParams);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			createBitmap();
			imgView.setImageBitmap(bitmap);
			// Ids 101 and 102 are what the tile's click listener switches on.
			imgView.setId(101);
			imgView.setOnClickListener(listener);
			ImageView delete = new ImageView(ShareFolderSelectActivity.this);
			// Delete icon is a third of the tile, so a 120-pixel tile gets a 40-pixel icon.
			int eleWidth = (int) (layout.getLayoutParams().height / 3.0f);
			RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(eleWidth, eleWidth);
			deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			delete.setLayoutParams(deleteParams);
			delete.setId(102);
			delete.setOnClickListener(listener);
			delete.setBackgroundResource(R.drawable.image_delete);
			layout.addView(imgView);
			layout.addView(delete);

		}

		/**
		 * On failure the stack trace is printed and bitmap stays null, so the thumbnail shows
		 * nothing.
		 */
		private void createBitmap() {
			SyncImageLoader loader = new SyncImageLoader();

			try {

				bitmap = loader.loadImageFromUrl(file.getPath(), imgWidth, imgWidth);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Sends every picked file in strip order plus this tile's index, found by creation
				// time; the first tile with a matching millisecond wins, and 0 is used if none
				// matches.
				case 101:// 大图
					ArrayList<File> fileList = new ArrayList<File>();
					for (int i = 0; i < sharefiles.size(); i++) {
						File file = sharefiles.get(i).file;
						fileList.add(file);
					}
					int position = 0;
					for (int i = 0; i < sharefiles.size(); i++) {
						if (sharefiles.get(i).currentTime == currentTime) {
							position = i;
							break;
						}
					}
					Intent intent = new Intent(ShareFolderSelectActivity.this, ExhibitionPreview.class);
					Bundle b = new Bundle();
					b.putInt("itemIndex", position);
					b.putInt("type", 2);
					b.putSerializable("filelist", fileList);
					intent.putExtras(b);
					ShareFolderSelectActivity.this.startActivity(intent);
					break;
				case 102:// 删除
					// recycle() sets this entry's bitmap to null, and this entry is the one
					// removed from sharefiles and the strip.
					recycle();
					// Found by identity, not by file, so picking the same file twice still removes
					// the right tile; -1 means the tile is already gone and only the recycle
					// happens.
					int flag = -1;
					for (int i = 0; i < sharefiles.size(); i++) {
						if (sharefiles.get(i) == ShareImageView.this) {
							flag = i;
							break;
						}
					}
					if (flag != -1) {
						sharefiles.remove(flag);
						if (EZApplication.isZh) {
							selectedNum.setText(String.format(selectText, sharefiles.size() + "/30"));
						} else {
							selectedNum.setText(String.format(selectText, sharefiles.size() + "/9"));
						}
						displayList.removeViewAt(flag);
						// Button rules: 0 picks disables both, 1 enables both, 2 to 9 enable share
						// only, and more than 9 disable share; for example removing the second of
						// two picks re-enables the per-page button.
						if (entryType == 0) {
							if (sharefiles.size() == 0) {
								page_share_button.setEnabled(false);
								share_button.setEnabled(false);
							} else if (sharefiles.size() == 1) {
								share_button.setEnabled(true);
								page_share_button.setEnabled(true);
							} else if (sharefiles.size() > 1 && sharefiles.size() < 10) {
								share_button.setEnabled(true);
							} else if (sharefiles.size() > 9) {
								share_button.setEnabled(false);
							}
						} else {
							if (sharefiles.size() == 0) {
							} else if (sharefiles.size() == 1) {
							}
						}
					}
					break;
				}
			}
		};

		/**
		 * The ImageView is cleared before recycling so it never draws a recycled bitmap; the null
		 * check makes repeat calls harmless.
		 */
		void recycle() {
			imgView.setImageBitmap(null);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	@Override
	public void addShareImageView(Images images) {
		
		if (EZApplication.isZh) {
			if (sharefiles.size() < 30) {
				File file = new File(images.get_data());
				ShareImageView view = new ShareImageView(file);
				sharefiles.add(view);
				displayList.addView(view.layout);
				selectedNum.setText(String.format(selectText, sharefiles.size() + "/30"));
				if (entryType == 0) {
					if (sharefiles.size() == 1) {
						share_button.setEnabled(true);
						page_share_button.setEnabled(true);
					} else if (sharefiles.size() > 1 && sharefiles.size() < 10) {
						share_button.setEnabled(true);
					} else if (sharefiles.size() > 9) {
						share_button.setEnabled(false);
					}
				} else {
					if (sharefiles.size() == 1) {
					}
				}
			}
		} else {
			if (sharefiles.size() < 9) {
				File file = new File(images.get_data());
				ShareImageView view = new ShareImageView(file);
				sharefiles.add(view);
				displayList.addView(view.layout);
				selectedNum.setText(String.format(selectText, sharefiles.size() + "/9"));
				if (sharefiles.size() == 1) {
					share_button.setEnabled(true);
				} else if (sharefiles.size() > 1 && sharefiles.size() < 10) {
					share_button.setEnabled(true);
				}
			}
		}
	}

	private void back() {
		this.finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and reports the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the folder grid's visible range used by recyclePart.
	 */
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
		// Null checks cover the early finish in onCreate, which leaves the adapters unset.
		FOLDDOWLODING = true;
		IMGDOWLODING = true;
		if (foldAdapter != null)
			foldAdapter.notifyDataSetChanged();
		if (imgGridViewAdapter != null)
			imgGridViewAdapter.notifyDataSetChanged();

		super.onResume();
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The decrement and increment cancel, so index 0 is removed each pass until the
				// list is empty, keeping the strip and the list paired.
				for (int i = 0; i < sharefiles.size();) {
					ShareImageView view = sharefiles.get(i);
					view.recycle();
					sharefiles.remove(i);
					displayList.removeViewAt(i);
					i--;
					i++;

				}
				if (EZApplication.isZh) {
					selectedNum.setText(String.format(selectText, sharefiles.size() + "/30"));
				} else {
					selectedNum.setText(String.format(selectText, sharefiles.size() + "/9"));
				}
				// The counter drops to 0, but the buttons are disabled only for entryType 0.
				if (entryType == 0) {
					page_share_button.setEnabled(false);
					share_button.setEnabled(false);
				}

				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Null when onCreate finished early because no folders were found.
		if (imgGridViewAdapter != null)
			imgGridViewAdapter.recycleAll();
		super.onDestroy();
	}
}

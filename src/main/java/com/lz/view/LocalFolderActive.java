/*
 * Shows the photos or the videos of the current storage folder in a pull-to-refresh grid, with
 * lazy thumbnails, multi-select, sharing and deletion. The files, their thumbnails and their
 * checkbox states sit in three parallel lists indexed by grid position; LocalFolderAdapter reads
 * them on the UI thread and a background loader thread fills the thumbnail slots. UI work is
 * sequenced through LocalHandler message codes: 0 is the first scan, 3 discards everything and
 * rescans, 5 merges queued new files, 4 follows a deletion, and 1 ends each cycle by hiding the
 * spinner. Deletion removes entries from the lists at once, then deletes the files on a
 * DeleteThread. A clicktimes flag stops a second tap from acting before the first has finished.
 */
package com.lz.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.dowload.SyncImageLoader;
import com.lz.share.AlveTia;
import com.lz.share.NetworkChecked;
import com.bravilin.util.StorageUtils;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;

/**
 * onCreate posts message 0, and only when that message has run is isActive set, so onResume skips
 * its rescan and purge work on the first launch, before the adapter exists.
 */
public class LocalFolderActive extends BaseActivity {

	RelativeLayout localAction;
	Button choose;
	ImageView localshare, localdelete;
	Button filetype;
	TextView showtype;
	GridView localFolder;
	ProgressDialog loadingDialog;
	File sharePath;
	
	private PullToRefreshGridView mPullRefreshGridView;

	private LocalFolderAdapter adapter;

	/**
	 * listPath and bits are kept the same length and in the same order: slot i of bits holds the
	 * thumbnail for listPath.get(i), or null while it is not loaded or has been evicted, and every
	 * insert or remove touches both lists.
	 */
	private ArrayList<File> listPath = new ArrayList<File>();
	/**
	 * Filled with one false per file only when multi-select is entered, so its indexes match
	 * listPath only while isVilibale is true; deleteFiles, rundel, share and the checkbox listener
	 * all index it by grid position.
	 */
	private ArrayList<Boolean> status = new ArrayList<Boolean>();
	private ArrayList<Bitmap> bits = new ArrayList<Bitmap>();
	
	boolean isChoose = false;
	private File fileDir = EZApplication.fileDir;
	private String filePath;
	private int type = 0;
	
	/**
	 * Files queued for merging into the grid; message 5 moves those of the current type to the
	 * front, and a pull refresh or a type switch clears it because the rescan picks them up
	 * anyway.
	 */
	public static ArrayList<File> newFileList = new ArrayList<File>();
	/**
	 * Held in a public static field, so code outside this instance can post message codes to the
	 * running activity; it is replaced on each onCreate.
	 */
	public static Handler handler;	
	
	/**
	 * True while the grid is in multi-select mode: checkboxes are shown, and message 5 inserts a
	 * matching false into status for each merged file.
	 */
	private boolean isVilibale = false;
	private AlveTia alveTia = EZApplication.alveTia;
	
	/**
	 * Read by the loader thread before each file; cleared during a touch scroll, in onPause, on a
	 * type switch and while deleting, so a running load stops early instead of decoding rows that
	 * are moving off screen.
	 */
	private boolean allowLoading = true;
	SyncImageLoader syncImageLoader = PhotoHostActive.syncImageLoader;
	/**
	 * Inclusive range of grid positions the loader treats as visible; reset to 0..20 whenever the
	 * list is rebuilt and replaced by the real first and last visible positions when scrolling
	 * stops.
	 */
	int startPosition = 0;
	int endPosition = 20;
	
	boolean deleteSuccess = true;
	boolean isSharePic = false;
	/**
	 * Count of checked boxes in the current selection; set to 0 when multi-select starts and moved
	 * up or down by each checkbox click.
	 */
	private int num = 0;
	/**
	 * Checked in onResume: when set, entries whose files are gone are dropped from the grid, then
	 * the flag is cleared.
	 */
	public static boolean deletePic = false;
	public static boolean isActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localfolder);
		
		localAction = (RelativeLayout) findViewById(R.id.local_action);
		
		choose = (Button) findViewById(R.id.local_choose);
		choose.setOnClickListener(listener);
		
		localshare = (ImageView) findViewById(R.id.local_share);
		localshare.setOnClickListener(listener);
		
		localdelete = (ImageView) findViewById(R.id.local_delete);
		localdelete.setOnClickListener(listener);
		
		filetype = (Button) findViewById(R.id.filetype);
		filetype.setOnClickListener(listener);
		// Stays unclickable until message 0 has built the adapter, since a type switch calls
		// refresh, which uses the adapter.
		filetype.setClickable(false);
		
		showtype =  (TextView) findViewById(R.id.local_showtype);
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.local_pull_refresh_grid);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// With no mounted external storage the refresh is ended at once, so the pull
					// header does not stay in its refreshing state.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
						Toast.makeText(LocalFolderActive.this, getResources().getString(R.string.check_sdcard), 500).show();
						mPullRefreshGridView.onRefreshComplete();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(LocalFolderActive.this, getResources().getString(R.string.check_sdcard), 500).show();
					mPullRefreshGridView.onRefreshComplete();
					return;
				}
				// Tabs, type switch and select button are locked until refresh() unlocks them
				// after the rescan of message 3, so the lists are not rebuilt while another action
				// uses them.
				tabClickable(false);
				filetype.setClickable(false);
				choose.setClickable(false);
				newFileList.clear();
				PhotoHostActive.localNew.setVisibility(View.INVISIBLE);
				showProcessNote(true);
				handler.sendMessageDelayed(handler.obtainMessage(3), 1000);
			}
		});
		
		localFolder = mPullRefreshGridView.getRefreshableView();
		localFolder.setOnItemClickListener(itemClickListener);

		// The handler must exist before the delayed message 0 below and before any listener can
		// post to it.
		handler = new LocalHandler();
		showProcessNote(true);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(
				R.string.pull_to_refresh_refreshing_label));
		// The 500 ms delay lets the layout appear with the spinner before the folder scan runs on
		// the UI thread.
		handler.sendMessageDelayed(handler.obtainMessage(0), 500);
	}

	@SuppressLint("HandlerLeak")
	class LocalHandler extends Handler {
		public LocalHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {

			// Message codes: 0 first scan, 1 end of a cycle, 2 spinner then merge, 3 full rescan,
			// 4 after a deletion, 5 merge newFileList into the grid.
			switch (msg.what) {
			case 0:
				// The path is read here rather than in onCreate, and onResume compares it with
				// EZApplication.fileDir to detect a change of folder.
				filePath = fileDir.getAbsolutePath();
				listFiles(filePath);
				isActive = true;
				if (type == 0) {
					showtype.setText(getResources().getString(R.string.sum)
							+ listPath.size()
							+ getResources().getString(R.string.images_amount)
							+ getResources().getString(R.string.photo_gallery)
							+ getResources().getString(R.string.amounts));
				} else {
					showtype.setText(getResources().getString(R.string.sum)
							+ listPath.size()
							+ getResources().getString(R.string.videos_amount)
							+ getResources().getString(R.string.video_gallery)
							+ getResources().getString(R.string.amounts));
				}
				// The adapter is created after listFiles, so its first getCount already sees the
				// scanned files; creating it also attaches the scroll listener that drives
				// loading.
				adapter = new LocalFolderAdapter(LocalFolderActive.this,
						localFolder);
				localFolder.setAdapter(adapter);
				filetype.setClickable(true);
				adapter.loadImage();
				// Each cycle ends with message 1 one second later, which hides the spinner and
				// picks the empty background or the grid.
				sendMessageDelayed(obtainMessage(1), 1000);
				break;
			case 1:
				showProcessNote(false);
				// With no files the grid is hidden and a type-specific placeholder shown, and
				// multi-select is left so the toolbar returns to its normal state.
				if (listPath.size() < 1) {
					isVilibale = false;
					tabClickable(true);
					choose.setText(R.string.select_multi);
					filetype.setVisibility(View.VISIBLE);
					localAction.setVisibility(View.INVISIBLE);
					
					mPullRefreshGridView.setVisibility(View.GONE);
					ImageView bg = (ImageView) findViewById(R.id.local_album_bg);
					bg.setVisibility(View.VISIBLE);
					
					if (type == 0) {
						bg.setImageResource(R.drawable.bg_noimage);
						showtype.setText(getResources().getString(R.string.sum)
								+ listPath.size()
								+ getResources().getString(
										R.string.images_amount)
								+ getResources().getString(
										R.string.photo_gallery)
								+ getResources().getString(R.string.amounts));
					} else {
						bg.setImageResource(R.drawable.bg_novideo);
						showtype.setText(getResources().getString(R.string.sum)
								+ listPath.size()
								+ getResources().getString(
										R.string.videos_amount)
								+ getResources().getString(
										R.string.video_gallery)
								+ getResources().getString(R.string.amounts));
					}
				} else {
					mPullRefreshGridView.setVisibility(View.VISIBLE);
					ImageView bg = (ImageView) findViewById(R.id.local_album_bg);
					bg.setVisibility(View.GONE);
				}
				break;
			// Shows the spinner, then runs the merge of message 5 as a separate message so the
			// spinner is displayed before the merge starts.
			case 2:
				showProcessNote(true);
				sendMessage(obtainMessage(5));
				break;
			case 3:
				// Same lock as the loader thread, so no slot is filled while the lists are being
				// emptied.
				synchronized (LocalFolderActive.this) {
					// Only slots holding a live bitmap are released from the image loader's cache
					// by their file path; empty slots have nothing cached for this grid.
					for (int i = 0; i < bits.size(); i++) {
						if (bits.get(i) != null && !bits.get(i).isRecycled()) {
							syncImageLoader.destroy(listPath.get(i).getPath());
						}
					}
					System.gc();
					listPath.clear();
					bits.clear();
				}
				startPosition = 0;
				endPosition = 20;
				// refresh() rescans because listPath is now empty, re-enables the controls and
				// restarts thumbnail loading.
				refresh();
				clicktimes = 0;
				sendMessageDelayed(obtainMessage(1), 1000);
				break;
			case 4:
				loadingDialog.dismiss();
				sendMessageDelayed(obtainMessage(1), 1000);
				break;
			case 5:
				// A list of up to 20 entries fits in the default window, so the window is reset to
				// 0..20 to cover the whole list.
				if (listPath.size() < 21) {
					startPosition = 0;
					endPosition = 20;
				}
				if (newFileList.size() > 0) {
					synchronized (LocalFolderActive.this) {
						// Because every pass removes element i and then steps i back, the loop
						// always reads index 0 until the queue is empty; each kept file is
						// inserted at position 0, so a queue [a, b] ends up as b, a at the head of
						// listPath, newest last in the queue first in the grid.
						for (int i = 0; newFileList.size() > 0; i++) {
							// Files of the other type are dropped from the queue without being
							// added, so a photo queued while videos are shown is not merged.
							if ((type == 0 && !alveTia.isVideo(newFileList.get(i).getName()))
									|| (type == 1 && alveTia.isVideo(newFileList.get(i).getName()))) {
								listPath.add(0, newFileList.get(i));
								bits.add(0, null);
								// status is only indexed in multi-select mode, so it grows only
								// then, with an unchecked entry, to stay aligned with listPath.
								if (isVilibale) {
									status.add(0, false);
								}
							}
							newFileList.remove(i);
							i--;
						}
					}
					newFileList.clear();
				}
				
				// The button text tells the mode: anything other than the multi-select label means
				// selection is active, so the header shows the checked count, for example 3/40,
				// instead of the total.
				if (!choose.getText().equals(getResources().getString(R.string.select_multi))) {
					int num = 0;
					for (int i = 0; i < status.size(); i++) {
						if(status.get(i)) {
							num++;
						}
					}
					if (num == 0) {
						if (type == 0) {
							showtype.setText(R.string.photo_select);
						} else {
							showtype.setText(R.string.video_selete);
						}
					} else {
						showtype.setText(num + "/" + listPath.size());
					}
				} else {
					if (type == 0) {
						showtype.setText(getResources().getString(R.string.sum)
								+ listPath.size()
								+ getResources().getString(
										R.string.images_amount)
								+ getResources().getString(
										R.string.photo_gallery)
								+ getResources().getString(R.string.amounts));
					} else {
						showtype.setText(getResources().getString(R.string.sum)
								+ listPath.size()
								+ getResources().getString(
										R.string.videos_amount)
								+ getResources().getString(
										R.string.video_gallery)
								+ getResources().getString(R.string.amounts));
					}
				}
				// The new head entries have null slots, so loading is re-enabled and loadImage
				// fills them.
				allowLoading = true;
				adapter.notifyDataSetChanged();
				adapter.loadImage();
				sendMessageDelayed(obtainMessage(1), 1000);
				break;
			default:
				break;
			}
		}
	}

	/*refresh操作*/
	private void refresh() {
		// Rescans only when the list has been emptied, as message 3 does; with entries present the
		// current list is kept.
		if (listPath.size() == 0) {
			listFiles(filePath);
		}
		if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
			if (type == 0) {
				showtype.setText(getResources().getString(R.string.sum)
						+ listPath.size()
						+ getResources().getString(R.string.images_amount)
						+ getResources().getString(R.string.photo_gallery)
						+ getResources().getString(R.string.amounts));
			} else {
				showtype.setText(getResources().getString(R.string.sum)
						+ listPath.size()
						+ getResources().getString(R.string.videos_amount)
						+ getResources().getString(R.string.video_gallery)
						+ getResources().getString(R.string.amounts));
			}
		} else {
			if (type == 0) {
				showtype.setText(R.string.photo_select);
			} else {
				showtype.setText(R.string.video_selete);
			}
		}
		// Ends the pull animation and unlocks what onRefresh and the type switch locked, then
		// restarts loading from position 0.
		mPullRefreshGridView.onRefreshComplete();
		tabClickable(true);
		allowLoading = true;
		startPosition = 0;
		endPosition = 20;
		adapter.notifyDataSetChanged();
		adapter.loadImage();
		filetype.setClickable(true);
		choose.setClickable(true);
	}

	/*list files操作*/
	private synchronized void listFiles(String path) {
		// Starts from empty lists so a rescan does not append to the previous results.
		if (listPath.size() > 0) {
			listPath.clear();
			bits.clear();
		}
		// The share button only applies to a selection, which a rescan ends.
		if (localshare.getVisibility() == View.VISIBLE) {
			localshare.setVisibility(View.INVISIBLE);
		}
		File file = new File(path);
		if (file != null) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f != null) {
						String filename = f.getName();
						// Type 0 keeps names ending in .jpg in any case and those alveTia.isRAW
						// accepts; type 1 keeps those alveTia.isVideo accepts.
						if (type == 0) {
							if (filename.toLowerCase().endsWith(".jpg")
									|| alveTia.isRAW(filename)) {
								listPath.add(f);
							}
						} else {
							if (alveTia.isVideo(filename)) {
								listPath.add(f);
							}
						}
					}
				}
				
				// bits gets one null per file here, keeping the two lists the same length before
				// any thumbnail is loaded.
				long[] time = new long[listPath.size()];
				for (int i = 0; i < listPath.size(); i++) {
					time[i] = listPath.get(i).lastModified();
					bits.add(null);
				}
				// Sorts newest first by last-modified time, moving file and time together; times
				// 5, 9, 7 become 7, 9, 5 after i=2 then 9, 7, 5 after i=1. Equal times are swapped
				// too, so their order is not kept.
				for (int i = listPath.size() - 1; i > 0; i--) {
					for (int j = 0; j < i; j++) {
						if (time[i] >= time[j]) {
							long timetmp = time[j];
							time[j] = time[i];
							time[i] = timetmp;
							
							File temp = listPath.get(j);
							listPath.set(j, listPath.get(i));
							listPath.set(i, temp);
						}
					}
				}
			}
		}
	}

	/*loading圆圈是否show操作*/
	private void showProcessNote(boolean isShow) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.local_loading_progress);
		pb.setVisibility(isShow ? View.VISIBLE : View.GONE);
		// Scrolling is blocked while the spinner shows, so the grid stays still while its lists
		// may be rebuilt.
		if (isShow) {
			mPullRefreshGridView.setAllowScroll(false);
		} else {
			mPullRefreshGridView.setAllowScroll(true);
		}
	}

	@Override
	protected void onPause() {
		// Stops the loader before the activity goes to the background.
		allowLoading = false;
		// Coming back from the share chooser, multi-select is left and the header restored, since
		// isSharePic is only set when a share intent has been started.
		if (isSharePic && choose.getText().equals(getResources().getString(R.string.cancel))) {
			isVilibale = false;
			tabClickable(true);
			choose.setText(R.string.select_multi);
			filetype.setVisibility(View.VISIBLE);
			localFolder.setBackgroundColor(Color.BLACK);
			localAction.setVisibility(View.INVISIBLE);
			if (type == 0) {
				showtype.setText(getResources().getString(R.string.sum)
						+ listPath.size()
						+ getResources().getString(R.string.images_amount)
						+ getResources().getString(R.string.photo_gallery)
						+ getResources().getString(R.string.amounts));
			} else {
				showtype.setText(getResources().getString(R.string.sum)
						+ listPath.size()
						+ getResources().getString(R.string.videos_amount)
						+ getResources().getString(R.string.video_gallery)
						+ getResources().getString(R.string.amounts));
			}
			adapter.notifyDataSetChanged();
		}
		// Keeps thumbnails within 15 positions of the window and releases the rest; with a window
		// of 0..20, slots 0 to 35 stay loaded.
		for (int i = 0; i < bits.size(); i++) {
			if (i < startPosition - 15 || i > endPosition + 15) {
				if (bits.get(i) != null && !bits.get(i).isRecycled()) {
					bits.set(i, null);
					syncImageLoader.destroy(listPath.get(i).getPath());
				}
			}
		}
		System.gc();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected synchronized void onResume() {
		allowLoading = true;
		// isActive guards the case where the folder changed while this screen was away: everything
		// is reloaded from the new folder by message 3.
		if (isActive && !EZApplication.fileDir.getPath().equals(filePath)) {
			fileDir = EZApplication.fileDir;
			filePath = fileDir.getAbsolutePath();
			
			newFileList.clear();
			PhotoHostActive.localNew.setVisibility(View.INVISIBLE);
			showProcessNote(true);
			startPosition = 0;
			endPosition = 20;
			handler.sendMessage(handler.obtainMessage(3));
		} else {
			// Purges entries whose files were deleted while the activity was paused, then lets
			// message 1 end the cycle.
			if (deletePic && isActive) {
				showProcessNote(true);
				// Compares each entry with the disk and removes it from both lists; i is stepped
				// back so the next entry, shifted into the same slot, is not skipped.
				for (int i = 0; i < bits.size(); i++) {
					if (!listPath.get(i).exists()) {
						syncImageLoader.destroy(listPath.get(i).getPath());
						listPath.remove(i);
						bits.remove(i);
						i--;
					}
				}
				// A queued file already in the grid is taken out, so the later merge of message 5
				// does not list it twice; a queued file that no longer exists is also dropped from
				// the queue.
				for (int i = 0; i < newFileList.size(); i++) {
					int index = listPath.indexOf(newFileList.get(i));
					if (index != -1) {
						syncImageLoader.destroy(listPath.get(index).getPath());
						listPath.remove(index);
						bits.remove(index);
					}
					if (!newFileList.get(i).exists()) {
						newFileList.remove(i);
						i--;
					}
				}
				System.gc();
				deletePic = false;
				if (type == 0) {
					showtype.setText(getResources().getString(R.string.sum)
							+ listPath.size()
							+ getResources().getString(R.string.images_amount)
							+ getResources().getString(R.string.photo_gallery)
							+ getResources().getString(R.string.amounts));
				} else {
					showtype.setText(getResources().getString(R.string.sum)
							+ listPath.size()
							+ getResources().getString(R.string.videos_amount)
							+ getResources().getString(R.string.video_gallery)
							+ getResources().getString(R.string.amounts));
				}
				adapter.notifyDataSetChanged();
				handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
			}
		}
		// After the first scan, resuming locks the tabs and restarts loading, and the loader
		// unlocks the tabs when done outside multi-select.
		if (isActive) {
			tabClickable(false);
			adapter.loadImage();
		}
		// clicktimes is reset because a tap that opened another screen or the share chooser has
		// now finished.
		isSharePic = false;
		clicktimes = 0;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public synchronized void onDestroy() {
		// Releases every cached thumbnail this grid loaded before the activity goes away.
		for (int i = 0; i < bits.size(); i++) {
			if (bits.get(i) != null && !bits.get(i).isRecycled()) {
				syncImageLoader.destroy(listPath.get(i).getPath());
				bits.set(i, null);
			}
		}
		bits.clear();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Reads the outer lists directly, so any change to listPath, bits or status must be followed
	 * by notifyDataSetChanged.
	 */
	class LocalFolderAdapter extends BaseAdapter {
		GridView gridview;
		private Context context;

		public LocalFolderAdapter(Context context, GridView gridview) {
			this.context = context;
			this.gridview = gridview;
			this.gridview.setOnScrollListener(onScrollListener);
		}

		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// When scrolling stops, the visible range becomes the loading window and loading
				// starts again for it.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					allowLoading = true;
					startPosition = gridview.getFirstVisiblePosition();
					endPosition = gridview.getLastVisiblePosition();
					loadImage();
					break;
				// Only a finger drag stops loading; a fling leaves allowLoading as it was.
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					allowLoading = false;
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		};

		@Override
		public int getCount() {
			return listPath.size();
		}

		@Override
		public Object getItem(int position) {
			return listPath.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.localfolder_item, null);

			}
			// The position tag lets the loader find this recycled cell with findViewWithTag and
			// set the thumbnail only if the cell still shows that position.
			convertView.setTag(position);

			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.local_image);
			// A recycled cell may still show another file's bitmap, so it is reset to the icon
			// before the slot is checked.
			imageview.setImageResource(R.drawable.icon);
			final CheckBox check = (CheckBox) convertView
					.findViewById(R.id.local_checked);
			final ImageView videoImg = (ImageView) convertView.findViewById(R.id.local_item_video);
			if (type == 0) {
				videoImg.setVisibility(View.GONE);
				Bitmap bitmap = null;
				bitmap = bits.get(position);
				if (bitmap!=null && !bitmap.isRecycled()) {
					imageview.setImageBitmap(bitmap);
				}
			} else if (type == 1) {
				videoImg.setVisibility(View.VISIBLE);
				Bitmap bitmap = null;
				bitmap = bits.get(position);
				if (bitmap!=null && !bitmap.isRecycled()) {
					imageview.setImageBitmap(bitmap);
				} else {
					imageview.setImageResource(R.drawable.img_avplay_thumb);
				} 
			}
			// Checkboxes are shown only in multi-select mode, and they draw their state from
			// status.
			if (isVilibale) {
				check.setVisibility(View.VISIBLE);
				final int pos = position;
				// Each click updates the selection count; share is offered only when exactly one
				// photo is checked and it is not RAW, and the header shows either the prompt or,
				// for example, 2/40.
				check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						status.set(pos, cb.isChecked());
						if (cb.isChecked()) {
							num++;
						} else {
							num--;
						}
						if (num == 1 && type == 0) {
							int index = status.indexOf(true);
							if (!alveTia.isRAW(listPath.get(index).getName())) {
								localshare.setVisibility(View.VISIBLE);
							} else {
								localshare.setVisibility(View.INVISIBLE);
							}
						} else {
							localshare.setVisibility(View.INVISIBLE);
						}
						if (num == 0) {
							if (type == 0) {
								showtype.setText(R.string.photo_select);
							} else {
								showtype.setText(R.string.video_selete);
							}
						} else {
							showtype.setText(num + "/" + listPath.size());
						}
					}
				});
				// Set after the listener is attached; setChecked does not fire the click listener,
				// so num is not changed.
				check.setChecked(status.get(position));
			} else {
				check.setChecked(false);
				check.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Reports whether the file at the position is checked; valid only while status is filled,
		 * that is in multi-select mode.
		 */
		public boolean isStatus(int position) {
			return status.get(position);
		}

		/*loadimage操作*/
		public void loadImage() {
			/*clear之前下载的图片*/
			if (endPosition >= getCount()) {
				// Keeps the window inside the list: with 10 files and endPosition 20, endPosition
				// becomes 9; with no files it becomes -1 and both loading passes run zero times.
				endPosition = getCount() - 1;
			}
			// Frees thumbnails farther than 180 positions from the window; with a window of
			// 300..320, slots below 120 and above 500 are released.
			for (int i = 0; i < bits.size(); i++) {
				if (i < startPosition - 180 || i > endPosition + 180) {
					if (bits.get(i) != null && !bits.get(i).isRecycled()) {
						syncImageLoader.destroy(listPath.get(i).getPath());
						bits.set(i, null);
					}
				}
			}
			System.gc();
			// Decoding runs off the UI thread, and images are set back on the UI thread. The run
			// method locks its own Runnable, so two loader threads can be active at once, and only
			// the activity-lock blocks keep their slot updates apart.
			new Thread(new Runnable() {
				synchronized public void run() {
					try {
						try {
							// The visible range is loaded first so the screen fills before
							// prefetching starts.
							int i = startPosition;  //先显示屏幕中的图片
							for (; i <=endPosition; i++) {
								// The check against getCount stops the pass if the list shrank
								// under a rescan or deletion started after this thread.
								if (allowLoading && endPosition < getCount()) {
									final int pos = i;
									// Only empty slots are fetched, so a restart after scrolling
									// reuses bitmaps already in bits. listPath and bits change only
									// under the activity's lock, so the slot and its file stay paired,
									// and a slot another loader has filled is not loaded again.
									synchronized (LocalFolderActive.this) {
										if (i < bits.size() && bits.get(i) == null) {  //下载图片
											Bitmap bitmap = syncImageLoader.loadImageBitmap(context, type, listPath.get(i), null);
											if (bitmap != null && !bitmap.isRecycled()) {
												bits.set(i, bitmap);
											} 
										}
									}
									// The cell is looked up on the UI thread by its position tag;
									// if it has scrolled away, findViewWithTag returns null and
									// nothing is set.
									runOnUiThread(new Runnable() {   //将图片显示到屏幕上
										synchronized public void run() {
											try {
												if (allowLoading && endPosition < getCount()) {
													View view = localFolder.findViewWithTag(pos);
													if (view != null ) {
														ImageView imageview = (ImageView) view.findViewById(R.id.local_image);
														if (bits.get(pos) == null || bits.get(pos).isRecycled()) {
															if (type == 1) { 
																imageview.setImageResource(R.drawable.img_avplay_thumb);
															}
														}  else {
															imageview.setImageBitmap(bits.get(pos));
														}
													} 
												} else {
													// When loading was stopped, the tabs are unlocked
													// outside multi-select so they are not left
													// disabled.
													if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
														tabClickable(true);
													}
												}
											} catch (Exception e) {
											}
										}
									});
								} else {
									break;
								}
							}
							// Reaching past endPosition means the visible pass finished without a
							// break, so prefetching begins.
							if (i > endPosition) {  //开始预先下载80张
								if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
									tabClickable(true);
								}
								// Prefetches up to 80 positions on each side, clamped to the list:
								// window 10..30 in 200 files gives 0..110.
								int start = (startPosition - 80) < 0 ? 0
										: (startPosition - 80);
								int end = (endPosition + 80) >= getCount() ? getCount() - 1 : endPosition + 80;
								for (i = start; allowLoading && (i <= end) && (endPosition < getCount()); i++) {
									synchronized (LocalFolderActive.this) { // as in the first pass
										// Prefetch covers photos only; the visible range inside
										// these bounds is skipped by the null check, since the
										// first pass already filled it.
										if (((i >= startPosition - 80 && i < startPosition) || (i > startPosition && i <= endPosition + 80))
												&& type == 0 && i < bits.size()
												&& (bits.get(i) == null)) { //下载图片
											Bitmap bitmap = syncImageLoader.loadImageBitmap(context, type, listPath.get(i), null);
											if (bitmap != null) {
												bits.set(i, bitmap);
												View view = localFolder.findViewWithTag(i);
												if (view != null) {
													final int pos = i;
													final ImageView imageview = (ImageView) view.findViewById(R.id.local_image);
													runOnUiThread(new Runnable() {
														synchronized public void run() {
															try {
																if (allowLoading && endPosition < getCount()) {
																	if (bits.get(pos) != null && !bits.get(pos).isRecycled()) {
																		imageview.setImageBitmap(bits.get(pos));
																	} else if (type == 1) {
																		imageview.setImageResource(R.drawable.img_avplay_thumb);
																	}
																} else {
																	if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
																		tabClickable(true);
																	}
																}
															} catch (Exception e) {
															}
														}
													});
												}
											} 
										} 
									}
								}
							} else {
								if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
									tabClickable(true);
								}
							}
						} catch (Exception e) {
						}
					} catch (OutOfMemoryError e) {
						// On running out of memory, thumbnails far from the window are released,
						// and this load ends.
						recycleBitmaps();
					}
				}
			}).start();
		}

		/*清空bitmap操作*/
		private void recycleBitmaps() {
			// Keeps only thumbnails within 20 positions of the window; for window 100..120, slots
			// 80 to 140 are kept.
			for (int i = 0; i < bits.size(); i++) {
				if (i < startPosition - 20 || i > endPosition + 20) {
					if (bits.get(i) != null && !bits.get(i).isRecycled()) {
						syncImageLoader.destroy(listPath.get(i).getPath());
						bits.set(i, null);
					}
				}
			}
		}
	}
	
	/*删除GridView中多个项后，刷新界面*/
	private synchronized void deleteFiles() {
		// Checked entries are taken out of all three lists at once, so the grid updates before the
		// slow file deletion; i is stepped back after each removal so the shifted next entry is
		// checked.
		ArrayList<File> deFiles = new ArrayList<File>();
		for (int i = 0; i < listPath.size(); i++) {
			if (status.get(i)) {
				deFiles.add(listPath.get(i));
				listPath.remove(i);
				status.remove(i);
				bits.remove(i);
				i--;
			} 
		}
		
		// Leaves multi-select; the success message is shown before the files are deleted.
		isVilibale = false;
		tabClickable(true);
		
		Toast.makeText(LocalFolderActive.this,
				getResources().getString(R.string.delete_file_ok), 500).show();
		if (type == 0) {
			showtype.setText(getResources().getString(R.string.sum)
					+ listPath.size()
					+ getResources().getString(R.string.images_amount)
					+ getResources().getString(R.string.photo_gallery)
					+ getResources().getString(R.string.amounts));
		} else {
			showtype.setText(getResources().getString(R.string.sum)
					+ listPath.size()
					+ getResources().getString(R.string.videos_amount)
					+ getResources().getString(R.string.video_gallery)
					+ getResources().getString(R.string.amounts));
		}
		choose.setText(R.string.select_multi);
		filetype.setVisibility(View.VISIBLE);
		localAction.setVisibility(View.INVISIBLE);
		deleteSuccess = true;
		allowLoading = true;
		adapter.notifyDataSetChanged();
		adapter.loadImage();
		clicktimes = 0;
		
		// The window is read after notifyDataSetChanged so the loader reflects the grid with the
		// entries removed.
		startPosition = mPullRefreshGridView.getRefreshableView().getFirstVisiblePosition();
		endPosition = mPullRefreshGridView.getRefreshableView().getLastVisiblePosition();
		// File deletion and cache cleanup run off the UI thread; the thread ends with message 4,
		// which dismisses the loading dialog.
		new DeleteThread(deFiles).start();
	}

	/**
	 * Deletes checked files directly from within this Runnable and sends their paths and whether
	 * any were deleted to the handler as message 4.
	 */
	Runnable rundel = new Runnable() {
		public void run() {
			boolean isOk = false;
			
			ArrayList<String> deFiles = new ArrayList<String>();
			for (int i = 0; i < listPath.size(); i++) {
				if (status.get(i)) {
					deFiles.add(listPath.get(i).getPath());
					if (alveTia.isRAW(listPath.get(i).getName())) {
						File cacheDir = StorageUtils.getRawCacheDirectory(LocalFolderActive.this);  //删除相应的缓存
						// The cache name is the part before the first dot plus .thumb.jpg, so
						// IMG.0001.NEF maps to IMG.thumb.jpg.
						String[] sp = listPath.get(i).getName().split("\\.");
						File cacheFile = new File(cacheDir, sp[0] + ".thumb.jpg");
						if(cacheFile.exists()) {
							cacheFile.delete();
						}
					}
					// Each file is deleted on disk before its entry is taken from the three lists,
					// and i is stepped back so the shifted next entry is checked.
					listPath.get(i).delete();
					listPath.remove(i);
					status.remove(i);
					bits.remove(i);
					i--;
					isOk = true;
				}
			}
			isVilibale = false;
			tabClickable(true);
			
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("isOk", isOk);
			data.putStringArrayList("deFiles", deFiles);
			msg.setData(data);
			msg.what = 4;
			handler.sendMessageDelayed(msg, 1000);
		}
	};
	
	/*在图片处于choose状态下，点击share调用的函数*/
	private void shareImg() {
		// The connection check decides between sharing now and asking the user to change the
		// network setting first.
		NetworkChecked network = new NetworkChecked(this);
		// Sharing goes ahead when a connection exists and either it is not WiFi or
		// alveTia.isShare() is false. Otherwise the dialog offers mobile data or WiFi settings.
		if (network.isConnecting() && (!network.isWiFiConnecting() || !EZApplication.alveTia.isShare())) {
			isSharePic = true;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// sharePath is the first checked file found by the share click; shareImg is only
			// reached with one non-RAW photo checked, as the share button is hidden otherwise.
			Uri uri = AppUtil.getImgUri(this, sharePath.getPath());
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/jpg");
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.image_share)));
		} else {
			// Cancelling the dialog resets clicktimes through cancelListener, so the buttons work
			// again.
			new AlertDialog.Builder(this)
			.setMessage(R.string.setting_share_wifi_connection)
			.setOnCancelListener(cancelListener)
			.setPositiveButton(getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new NetworkChecked(LocalFolderActive.this).connectWiFi(false);
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			}).setNeutralButton(getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new NetworkChecked(LocalFolderActive.this).connectWiFi(true);
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			}).create().show();
		}
	}
	
	/**
	 * Opens the viewer at the tapped position with the whole list and type, but only outside
	 * multi-select and only for the first tap, since clicktimes stays 1 until onResume, a rescan
	 * or Back resets it.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			if (clicktimes == 0 && choose.getText().equals(getResources().getString(R.string.select_multi))) {
				clicktimes = 1;
				Intent intent = new Intent(LocalFolderActive.this, LocalImageView.class);
				Bundle bundle = new Bundle();
				bundle.putInt("itemIndex", position);
				bundle.putInt("type", type);
				bundle.putSerializable("list", listPath);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		}
	};
	
	/*后台删除文件及其缓存*/
	class DeleteThread extends Thread {
		/**
		 * Files to delete, already taken out of the grid by deleteFiles.
		 */
		ArrayList<File> fileList = new ArrayList<File>();
		public DeleteThread(ArrayList<File> fileList) {
			this.fileList = fileList;
		}
		
		/**
		 * Works on its own copy of the list, so the grid can change while files are deleted.
		 */
		public synchronized void run() {
			for (int i = 0; i < fileList.size(); i++) {
				// A RAW file has a cached thumbnail named after it, which would be left behind
				// when the file is deleted.
				if (alveTia.isRAW(fileList.get(i).getName())) {
					File cacheDir = StorageUtils.getRawCacheDirectory(LocalFolderActive.this);  //删除相应的缓存
					String[] sp = fileList.get(i).getName().split("\\.");
					File cacheFile = new File(cacheDir, sp[0] + ".thumb.jpg");
					if(cacheFile.exists()) {
						cacheFile.delete();
					}
				}
				// Up to five files are each removed through AppUtil.deleteFromMediaDB; more than
				// five are deleted directly and the storage is rescanned once with a single
				// broadcast below.
				if (fileList.size() <= 5) {  //如果是删除5张以下图片
					AppUtil.deleteFromMediaDB(LocalFolderActive.this, fileList.get(i));
				} else { 
					fileList.get(i).delete();
				}
				syncImageLoader.destroy(fileList.get(i).getPath());
			}
			
			// The broadcast may raise SecurityException where it is not allowed; this is caught so
			// the handler message below is still sent.
			if (fileList.size() > 5) {
				try {
					sendBroadcast(new Intent(	  //多个图片删除时
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.fromFile(Environment
											.getExternalStorageDirectory())));
				} catch (SecurityException e) {
				}
			}
			
			handler.sendMessage(handler.obtainMessage(4));
		}
	}
	
	/**
	 * 0 when the screen accepts a tap, 1 while a tap's action is running; reset by cancel, Back,
	 * resume, rescans and the end of a delete.
	 */
	int clicktimes = 0;
	
	android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap made while clicktimes is 1 is ignored.
			if (clicktimes <= 0) {
				clicktimes = 1;
				switch(v.getId()) {
					case R.id.filetype: {
						// Switching type locks the button, stops loading and rescans with message
						// 3; the button then shows the other gallery's name, which the next tap
						// switches to.
						filetype.setClickable(false);
						newFileList.clear();
						PhotoHostActive.localNew.setVisibility(View.INVISIBLE);
						if (type == 0) {
							allowLoading = false;
							filetype.setText(R.string.photo_gallery);
							type = 1;
							showProcessNote(true);
							handler.sendMessage(handler.obtainMessage(3));
						} else {
							allowLoading = false;
							filetype.setText(R.string.video_gallery);
							type = 0;
							showProcessNote(true);
							handler.sendMessage(handler.obtainMessage(3));
						}
						break;
					}
					case R.id.local_choose: {
						// With no files, multi-select cannot start, so the toolbar is reset and
						// clicktimes cleared at once.
						if (listPath.size() < 1) {
							tabClickable(true);
							isVilibale = false;
							clicktimes = 0;
							choose.setText(R.string.select_multi);
							filetype.setVisibility(View.VISIBLE);
							localAction.setVisibility(View.INVISIBLE);
							if (type == 0) {
								showtype.setText(getResources().getString(R.string.sum)
												+ listPath.size()
												+ getResources().getString(R.string.images_amount)
												+ getResources().getString(R.string.photo_gallery)
												+ getResources().getString(R.string.amounts));
							} else {
								showtype.setText(getResources().getString(R.string.sum)
												+ listPath.size()
												+ getResources().getString(R.string.videos_amount)
												+ getResources().getString(R.string.video_gallery)
												+ getResources().getString(R.string.amounts));
							}
							break;
						}
						// Entering multi-select rebuilds status with one false per file and resets
						// num, keeping status aligned with listPath.
						if (choose.getText().equals(getResources().getString(R.string.select_multi))) {
							tabClickable(false);
							choose.setText(R.string.cancel);
							num = 0;
							status.clear();
							for (int i=0; i < listPath.size(); i++) {
								status.add(false);
							}
							isVilibale = true;
							filetype.setVisibility(View.INVISIBLE);
							localshare.setVisibility(View.INVISIBLE);
							localAction.setVisibility(View.VISIBLE);
							if (type == 0) {
								showtype.setText(R.string.photo_select);
							} else {
								showtype.setText(R.string.video_selete);
							}
						} else {
							tabClickable(true);
							isVilibale = false;
							choose.setText(R.string.select_multi);
							filetype.setVisibility(View.VISIBLE);
							localAction.setVisibility(View.INVISIBLE);
							if (type == 0) {
								showtype.setText(getResources().getString(R.string.sum)
												+ listPath.size()
												+ getResources().getString(R.string.images_amount)
												+ getResources().getString(R.string.photo_gallery)
												+ getResources().getString(R.string.amounts));
							} else {
								showtype.setText(getResources().getString(R.string.sum)
												+ listPath.size()
												+ getResources().getString(R.string.videos_amount)
												+ getResources().getString(R.string.video_gallery)
												+ getResources().getString(R.string.amounts));
							}
						}
						adapter.notifyDataSetChanged();
						clicktimes = 0;
						break;
					}
					case R.id.local_share: {
						// Takes the first checked file as the one to share.
						for (int i = 0; i < listPath.size(); i++) {
							if (status.get(i).equals(true)) {
								sharePath = listPath.get(i);
								break;
							}
						}
						shareImg();
						break;
					}
					case R.id.local_delete:{
						ArrayList<File> delfile = new ArrayList<File>();
						for (int i = 0; i < listPath.size(); i++) {
							if (status.get(i).equals(true)) {
								delfile.add(listPath.get(i));
							}
						}
						// Nothing happens without a selection except a toast, and clicktimes is
						// cleared so the next tap works.
						if (delfile.size() != 0) {
							new AlertDialog.Builder(LocalFolderActive.this)
							.setTitle(R.string.save_setting_hint)
							.setMessage(R.string.conform_delete)
							.setOnCancelListener(cancelListener)
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showProcessNote(true);
									// Loading stops and the dialog shows while the lists are
									// changed; message 4 from the delete thread dismisses it.
									deleteSuccess = false;
									allowLoading = false;
									loadingDialog.show();
									deleteFiles();
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									clicktimes = 0;
								}
							})
							.create().show();
						} else {
							clicktimes = 0;
							Toast.makeText(LocalFolderActive.this,getResources().getString(R.string.please_select), 500).show();
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Shared by the delete and share dialogs: dismissing one by cancel re-enables taps.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			clicktimes = 0;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also clears a pending tap, so a tap that started nothing does not block the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && clicktimes > 0) {
			clicktimes = 0;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Enables or disables pull-to-refresh here and sends the same flag under "clickable" as
	 * message 2 to PhotoHostActive.handler.
	 */
	private void tabClickable(boolean clickable) {
		mPullRefreshGridView.setPullToRefreshEnabled(clickable);
		Message message = new Message();
		message.what = 2;
		Bundle data = new Bundle();
		data.putBoolean("clickable", clickable);
		message.setData(data);
		PhotoHostActive.handler.sendMessage(message);
	}
}

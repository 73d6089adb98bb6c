/*
 * Shows a browsable file list, starting from the application's pending files, and lets the user
 * tick files and return them to the caller as a "filelist" extra. Opening a folder or pressing
 * back refills currentFiles, copies it into the adapter, discards every thumbnail, rebuilds the
 * per-row bitmap slots and refreshes. Thumbnails for picture files load on a background thread for
 * the rows near the screen. A generation counter stops stale loader threads, and rows far off
 * screen have their bitmaps recycled whenever scrolling stops. The selected files live in the
 * adapter and survive folder changes.
 */
package com.lz.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.util.TypeComparator;
import com.lz.imageview.util.NameComparator;
import com.lz.imageview.download.LocalFile;
import com.lz.imageview.download.ThumbnailLoader;
import com.lz.share.DeviceClient;
import com.bravilin.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MultiFileChooserActivity extends BaseActivity {
	ImageView closeButton;
	ImageView okButton;
	ListView fileList;

	FileAdapter adapter;

	/**
	 * The top-level entries; navigateUp compares against these to decide when to go back to the
	 * starting list instead of a parent folder.
	 */
	ArrayList<File> rootFiles = new ArrayList<File>();
	/**
	 * Entries of the folder being shown; the item click handler indexes into this list, so it must
	 * stay in the same order as the adapter's copy.
	 */
	ArrayList<File> currentFiles = new ArrayList<File>();

	/**
	 * Stays null until a folder is opened, and becomes "/mnt/" once the user returns to the top;
	 * onKeyDown finishes the activity in either case.
	 */
	File currentDir = null;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.multi_file_close:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.multi_file_ok:
				Intent i = new Intent();
				// The cast holds because selectedFiles is created as an ArrayList, which lets the
				// list travel as a serializable extra.
				ArrayList<File> list = (ArrayList<File>) adapter
						.getSelectedFiles();
				i.putExtra("filelist", list);
				setResult(RESULT_OK, i);
				finish();
				break;
			}

		}
	};

	public class FileAdapter extends BaseAdapter {

		private List<File> files = new ArrayList<File>();
		private List<File> selectedFiles = new ArrayList<File>();

		/**
		 * One slot per row, indexed by position, holding a loaded thumbnail or null.
		 */
		private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		private DeviceClient fileTypeChecker = EZApplication.shareManager;
		private LayoutInflater inflater;
		ThumbnailLoader bitmapLoader;

		public FileAdapter(Context context, List<File> files) {
			inflater = LayoutInflater.from(context);
			this.files.addAll(files);
			bitmapLoader = new ThumbnailLoader();
			// Reads fileList, so the list view must already be found before the adapter is built.
			fileList.setOnScrollListener(scrollListener);
			initBitmapSlots();
		}

		private int countChildren(File f) {
			File[] sub = f.listFiles();
			// listFiles returns null for unreadable folders, which counts as zero items.
			return sub == null ? 0 : sub.length;
		}

		int firstVisible = 0;
		int lastVisible = 20;
		boolean keepLoading = true;
		/**
		 * Each load or full recycle bumps this counter, and a loader thread quits as soon as the
		 * value no longer matches the one it started with.
		 */
		volatile int loadGeneration = 0;

		private void loadVisibleBitmaps() {
			keepLoading = true;
			final int generation = ++loadGeneration;
			// A snapshot, so a later setFiles cannot change the list while the thread walks it.
			final List<File> loadFiles = new ArrayList<File>(files);
			firstVisible = fileList.getFirstVisiblePosition();
			lastVisible = fileList.getLastVisiblePosition();
			// Clamp to the last row, then widen to at least row 20, so a short screen still
			// preloads the first rows. For example, rows 5 to 12 visible in 50 files gives a
			// window of 3 to 22 once the two-row margin is added.
			if (lastVisible >= getCount()) {
				lastVisible = getCount() - 1;
			}

			if (lastVisible < 20)
				lastVisible = 20;
			System.gc();
			new Thread(new Runnable() {
				public synchronized void run() {
					try {
						int i = 0;
						while (i < loadFiles.size() && keepLoading
								&& generation == loadGeneration) {

							// 只加载当前显示的行以及上下各多出2行的bitmap
							if (i < firstVisible - 2 || i > lastVisible + 2) {
								i++;
								continue;
							}

							File file = loadFiles.get(i);
							Bitmap bitmap;
							// The slot is read under the adapter lock, so it cannot be cleared by
							// recycling halfway through the read.
							synchronized (FileAdapter.this) {
								if (generation != loadGeneration)
									return;
								bitmap = bitmaps.get(i);
							}
							boolean isPic = false;
							// A picture is a .jpg or .jpeg name, or any name the share client
							// reports as a photo; getView uses the same test.
							if (file.getName().toLowerCase().endsWith(".jpg")
									|| file.getName().toLowerCase()
											.endsWith(".jpeg"))
								isPic = true;
							else if (fileTypeChecker.isPhotoFile(file.getName())) {
								isPic = true;
							}
							if (isPic) {
								if (bitmap == null || bitmap.isRecycled()) {
									LocalFile aFile = new LocalFile();
									aFile.setFile(file);
									int position = 0;
									int retryCount = EZApplication.retryCount;
									bitmap = bitmapLoader.loadThumbnail(
											MultiFileChooserActivity.this,
											position, aFile,
											EZApplication.retryCount);
									System.out.println("bitmap ======== "
											+ bitmap);
									// The generation is checked again after the slow load, so a
									// bitmap from an old folder is never stored into the new
									// folder's slots.
									synchronized (FileAdapter.this) {
										if (generation != loadGeneration)
											return;
										if (bitmap != null && !bitmap.isRecycled())
											bitmaps.set(i, bitmap);
									}
									if (!keepLoading)
										return;
								}
							}
							// 回到UI线程刷新该行的图标

							final int pos = i;
							// Runs for every row in the window, picture or not; it only sets an
							// icon when the slot holds a live bitmap.
							runOnUiThread(new Runnable() {
								public void run() {
									if (generation != loadGeneration)
										return;
									final Bitmap comitBitmap = bitmaps
											.get(pos);
									View convertView = fileList
											.findViewWithTag(pos);
									// Rows not on screen have no view with this tag, so there is
									// nothing to update.
									if (convertView == null)
										return;
									ImageView icon = (ImageView) convertView
											.findViewById(R.id.multi_file_icon);
									if (comitBitmap != null
											&& !comitBitmap.isRecycled())
										icon.setImageBitmap(comitBitmap);
								}
							});
							i++;
						}
					} catch (Exception e) {

					} catch (Error e) {
						e.printStackTrace();
					}

				}
			}).start();
		}

		/**
		 * Appends one null per current file. It must run after recycleAllBitmaps has emptied the
		 * list, or the slots would no longer line up with the rows.
		 */
		public synchronized void initBitmapSlots() {
			for (int i = 0; i < files.size(); i++) {
				bitmaps.add(0, null);
			}
		}

		/**
		 * Leaves the bitmap slots alone; callers recycle and rebuild them right after.
		 */
		public void setFiles(List<File> files) {
			this.files.clear();
			this.files.addAll(files);
		}

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				// Load first and then recycle. The loader's window sits inside the recycle window,
				// so the two do not fight over the same rows.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					loadVisibleBitmaps();
					recycleOffscreenBitmaps();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					firstVisible = fileList.getFirstVisiblePosition();
					lastVisible = fileList.getLastVisiblePosition();
					break;
				}
			}

		};

		/**
		 * Returns the live list, not a copy.
		 */
		public List<File> getSelectedFiles() {
			return selectedFiles;
		}

		/*
		 * 当滑动的时候 做动态的回收
		 */
		public synchronized void recycleOffscreenBitmaps() {
			int firstVisible = fileList.getFirstVisiblePosition();
			int lastVisible = fileList.getLastVisiblePosition();
			for (int i = 0; i < bitmaps.size(); i++) {
				// Keeps sixteen rows on either side. With rows 40 to 50 visible, slots 24 to 66
				// are kept and all others are recycled and set to null.
				if (!(i >= firstVisible - 16 && i <= lastVisible + 16)) {
					if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
						View convertView = fileList.findViewWithTag(i);
						if (convertView != null) {
							ImageView icon = (ImageView) convertView
									.findViewById(R.id.multi_file_icon);
							icon.setImageBitmap(null);
						}
						bitmaps.get(i).recycle();
						bitmaps.set(i, null);
					}
				}
			}
			System.gc();
		}

		/*
		 * 页面销毁或切换目录的时候 回收图片
		 */
		public synchronized void recycleAllBitmaps() {
			// Invalidates any running loader before the slots are emptied.
			loadGeneration++;
			for (int i = 0; i < bitmaps.size(); i++) {

				if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
					View convertView = fileList.findViewWithTag(i);
					if (convertView != null) {
						ImageView icon = (ImageView) convertView
								.findViewById(R.id.multi_file_icon);
						icon.setImageBitmap(null);
					}
					bitmaps.get(i).recycle();
					bitmaps.set(i, null);
				}
			}
			// Leaves zero slots, so initBitmapSlots must follow before the loader reads them by
			// index.
			bitmaps.clear();
			System.gc();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.card_multi_file_row,
						null);
			}

			// The position tag is how the loader and the recycling code find this row with
			// findViewWithTag.
			convertView.setTag(position);

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.multi_file_icon);
			TextView filename = (TextView) convertView
					.findViewById(R.id.multi_file_text);
			TextView count = (TextView) convertView
					.findViewById(R.id.multi_file_count);
			TextView dateTxt = (TextView) convertView
					.findViewById(R.id.multi_file_time);
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.multi_file_check);
			final File file = files.get(position);
			filename.setText(files.get(position).getName());
			dateTxt.setText(ImageUtils2
					.formatDate(new Date(file.lastModified())));

			if (file.isDirectory()) {
				count.setText(countChildren(file) + " 项");
				// Folders cannot be selected; tapping them opens them through the item click
				// handler.
				checkBox.setVisibility(View.INVISIBLE);
				icon.setImageResource(R.drawable.folder_icon);

			} else {
				count.setText(ImageUtils2.formatSize(file.length()));
				checkBox.setVisibility(View.VISIBLE);
				String name = file.getName();
				boolean isPicture = false;
				if (name.toLowerCase().endsWith(".jpg")
						|| name.toLowerCase().endsWith(".jpeg")
						|| fileTypeChecker.isPhotoFile(name)) {
					isPicture = true;
				}
				if (!isPicture)
					icon.setImageResource(ImageUtils2.getIconResource(file
							.getName()));
				else {

					// Slots may be fewer than rows while a folder change is in progress, so the
					// size is checked before reading.
					if (bitmaps.size() > position
							&& bitmaps.get(position) != null
							&& !bitmaps.get(position).isRecycled())
						icon.setImageBitmap(bitmaps.get(position));
					else
						icon.setImageResource(ImageUtils2.getIconResource(file
								.getName()));

				}
				// Rows are reused, so the check state has to be restored from selectedFiles every
				// time a row is drawn.
				if (selectedFiles.contains(file)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// By the time onClick runs, the checkbox has already toggled, so isChecked
						// shows the new state.
						if (!checkBox.isChecked()) {
							selectedFiles.remove(file);
						} else {
							selectedFiles.add(file);
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every refresh also starts a new thumbnail load for the visible range.
			loadVisibleBitmaps();
		}
	}

	private void sortFiles() {
		NameComparator fc = new NameComparator(true);
		// Collections.sort is stable, so sorting by name and then by type groups the entries by
		// type, with names in order inside each group.
		Collections.sort(currentFiles, fc);
		TypeComparator fc2 = new TypeComparator(true);
		Collections.sort(currentFiles, fc2);
	}

	private void openDirectory(File dir) {
		// A folder that is missing or not writable leaves currentFiles unchanged, but the adapter
		// is still reset with it below.
		if (dir.exists() && dir.canWrite()) {
			currentFiles.clear();
			currentDir = dir;
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				currentFiles.add(files[i]);
			}
			if (currentFiles.size() > 0) {
				sortFiles();
			}
		}
		// The order matters: copy the files, discard the old bitmaps, size new slots to the new
		// count, then refresh, which starts a load.
		adapter.setFiles(currentFiles);
		adapter.recycleAllBitmaps();
		adapter.initBitmapSlots();
		adapter.notifyDataSetChanged();
	}

	private void navigateUp(File dir) {
		if (rootFiles.contains(dir)) {
			// This folder's name is "mnt", which makes the next back press close the page.
			currentDir = new File("/mnt/");
			currentFiles.clear();
			currentFiles.addAll(EZApplication.pendingFiles);
		} else {
			File parentDir = dir.getParentFile();
			// getParentFile returns null at the filesystem root.
			if (parentDir.exists() && parentDir.canWrite()) {
				currentFiles.clear();
				currentDir = parentDir;
				File[] files = parentDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					currentFiles.add(files[i]);
				}
				if (currentFiles.size() > 0) {
					sortFiles();
				}
			}
		}
		adapter.setFiles(currentFiles);
		adapter.recycleAllBitmaps();
		adapter.initBitmapSlots();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_multi_file_chooser);

		closeButton = (ImageView) findViewById(R.id.multi_file_close);
		okButton = (ImageView) findViewById(R.id.multi_file_ok);
		fileList = (ListView) findViewById(R.id.file_list);
		closeButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		fileList.setOnItemClickListener(itemClickListener);
		currentFiles.addAll(EZApplication.pendingFiles);
		rootFiles.addAll(EZApplication.pendingFiles);

		// The adapter copies currentFiles, so later changes reach it only through setFiles.
		adapter = new FileAdapter(this, currentFiles);
		fileList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bumps the generation, so background loaders stop, and recycles the remaining thumbnails.
		adapter.recycleAllBitmaps();

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Selections are made only through the checkbox; tapping a row just opens it if it is
			// a folder.
			File f = currentFiles.get(position);
			if (f.isDirectory()) {
				openDirectory(f);
			}
		}
	};

	/**
	 * 按下返回键，显示上一个文件夹内容，或在最上层时关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Goes up one level unless nothing has been opened yet or the top list is showing. At
			// the top, the page is finished, and the event is still passed on to the base class.
			if (currentDir != null && !currentDir.getName().equals("mnt")) {
				navigateUp(currentDir);
				return true;
			} else {
				MultiFileChooserActivity.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}

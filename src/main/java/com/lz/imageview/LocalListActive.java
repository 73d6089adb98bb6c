/*
 * Shows the regular files of one local folder in a pull-to-refresh list, opens a share chooser for
 * a tapped file, and in select mode lets the user share or delete several checked files.
 * loadFolder scans the folder on a worker thread, then on the UI thread replaces files, sorts it
 * by the stored sort code and resets the adapter's thumbnail slots. Three lists are index-aligned:
 * files, checkedStates and the adapter's bitmaps, so each removal or reorder has to touch them in
 * step. Static flags and a static handler let other screens ask for a re-sort or reload, acted on
 * in onResume or through RefreshHandler.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.BaseActivity;

import com.lz.alvetia.MyFunctionButton;
import com.lz.imageview.util.FileDateComparator;
import com.lz.imageview.util.NameComparator;
import com.lz.imageview.util.TypeComparator;
import com.lz.imageview.util.FileSizeComparator;
import com.lz.imageview.download.LocalFile;
import com.lz.imageview.download.ThumbnailLoader;
import com.lz.imageview.share.ImageInfoReader;
import com.lz.imageview.share.ShareChooser;
import com.lz.imageview.share.ShareHelper;
import com.lz.share.DeviceClient;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;
import com.bravilin.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocalListActive extends BaseActivity {

	private ListView listView;
	private FileListAdapter adapter;
	private ArrayList<File> files;
	/**
	 * One flag per entry of files at the same index; created only when select mode is entered, so
	 * it is null before the first entry.
	 */
	private ArrayList<Boolean> checkedStates;
	private PullToRefreshListView pullList;

	private DeviceClient appHandler = EZApplication.shareManager;

	Button backButton, chooseButton;
	TextView emptyView, titleView;
	boolean selectMode = false;
	/**
	 * Number of checked rows, kept up to date by the item click listener and reset after share or
	 * delete.
	 */
	int selectedCount = 0;
	RelativeLayout actionBar;
	MyFunctionButton deleteButton;
	ProgressDialog progressDialog;
	/**
	 * Stays -1 until applySort first reads the saved preference; codes 0-7 pair name, date, size
	 * or type with a direction, even codes ascending and odd codes descending, and the default 3
	 * is date descending.
	 */
	int sortType = -1;
	LinearLayout bottomBar;

	/**
	 * Raised elsewhere when the saved sort code may have changed; onResume then rereads the
	 * preference and lowers it.
	 */
	public static boolean sortChanged = false;
	/**
	 * Holds a RefreshHandler once onCreate has run; a message with what 0 reloads currentPath.
	 */
	public static Handler handler = null;
	/**
	 * When true, the next onResume reloads currentPath from disk instead of only redrawing the
	 * list.
	 */
	public static boolean reloadPending = false;
	/**
	 * Path of the last folder loaded; null until the first load has finished.
	 */
	String currentPath;
	File filesDir;

	private void initViews() {

		// Must exist before the adapter is built, because the adapter constructor sizes its bitmap
		// slots from files.
		files = new ArrayList<>();

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setText(R.string.image_share);
		chooseButton = (Button) findViewById(R.id.btn_choose);
		titleView = (TextView) findViewById(R.id.txt_title);
		backButton.setOnClickListener(buttonListener);
		chooseButton.setOnClickListener(buttonListener);

		actionBar = (RelativeLayout) findViewById(R.id.local_action);
		deleteButton = (MyFunctionButton) findViewById(R.id.local_delete);
		deleteButton.setOnClickListener(buttonListener);

		pullList = (PullToRefreshListView) findViewById(R.id.ez_folder_list);
		listView = pullList.getRefreshableView();
		adapter = new FileListAdapter(this);
		listView.setAdapter(adapter);
		pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Nothing has been loaded yet, so only the refresh indicator is reset.
				if (currentPath == null) {
					pullList.onRefreshComplete();
					return;
				}
				loadFolder(new File(currentPath));
			}
		});
		listView.setOnItemClickListener(itemClickListener);

		// Built against the hosting activity from getParent, as is the delete confirmation dialog.
		progressDialog = new ProgressDialog(getParent());
		progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting));
		progressDialog.setCancelable(false);

		PhotoHostActive host = (PhotoHostActive) getParent().getParent();
		// A badge view owned by the host screen; loadFolder hides it after each load.
		emptyView = PhotoHostActive.localUnreadBadge;
	}

	private void share(File file) {
		// The MIME type comes from the file name alone; the chooser is then anchored on the back
		// button.
		String type = ImageUtils2.getMimeType(file.getName());

		ShareChooser shareChooser = new ShareChooser(this, file.getPath(), type);
		shareChooser.show(backButton);
	}

	private void sortByDate(boolean ascending) {
		FileDateComparator dateComparator = new FileDateComparator(ascending);
		Collections.sort(files, dateComparator);
	}

	private void applySort() {
		// The preference is read only on the first call; later calls reuse the cached code, which
		// onResume updates when sortChanged is set.
		if (sortType < 0) {
			SharedPreferences sharedPreferences = this.getSharedPreferences("filesort", Context.MODE_PRIVATE);
			sortType = sharedPreferences.getInt("type", 3);
		}
		// A code outside 0-7 matches no case and leaves files in scan order.
		switch (sortType) {
		case 0:
			sortByName(true);
			break;
		case 1:
			sortByName(false);
			break;
		case 2:
			sortByDate(true);
			break;
		case 3:
			sortByDate(false);
			break;
		case 4:
			sortBySize(true);
			break;
		case 5:
			sortBySize(false);
			break;
		case 6:
			sortByType(true);
			break;
		case 7:
			sortByType(false);
			break;
		}

	}

	/**
	 * The spinner is shown first; the scan runs off the UI thread and files is changed only inside
	 * the posted UI-thread runnable.
	 */
	private void loadFolder(final File folder) {
		showLoading(true);
		// The lock is held only while the thread is created and started, not during the scan
		// itself.
		synchronized (lock) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final List<File> listFiles = new ArrayList<>();
					File[] entries = folder.listFiles();
					// listFiles returns null when the folder is missing or unreadable; that case
					// is treated as an empty folder.
					if (entries == null) {
						entries = new File[0];
					}
					for (File f : entries) {
						// Only regular files are kept, so subfolders never reach the list, and
						// names ending in .tmp are skipped.
						if (f == null || !f.isFile()) {
							continue;
						}
						String fileName = f.getName();
						if (fileName.endsWith(".tmp")) {
							continue;
						}
						listFiles.add(f);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							files.clear();
							if (listFiles != null) {
								files.addAll(listFiles);
							}
							applySort();
							currentPath = folder.getPath();
							if (adapter != null) {
								// Slots are emptied and refilled with one null per new file before
								// notifyDataSetChanged, because that call starts a thumbnail pass
								// that indexes bitmaps by file position.
								adapter.recycleAll();
								adapter.initBitmapList();
								adapter.notifyDataSetChanged();
							}
							pullList.onRefreshComplete();
							showLoading(false);
							// The badge is hidden whatever the number of files found.
							emptyView.setVisibility(View.GONE);
						}
					});
				}
			}).start();

		}
	}

	Object lock = new Object();

	private void sortByName(boolean ascending) {
		NameComparator nameComparator = new NameComparator(ascending);
		Collections.sort(files, nameComparator);
	}

	private void shareSelected() {

		// The first checked file's MIME type is used for the whole batch.
		int firstSelect = checkedStates.indexOf(true);

		if (firstSelect != -1) {
			ArrayList<File> shareFiles = new ArrayList<File>();
			for (int i = 0; i < checkedStates.size(); i++) {
				if (checkedStates.get(i)) {
					// Checks are cleared while the files are gathered, so the list shows no marks
					// after sharing; the caller resets selectedCount.
					checkedStates.set(i, false);
					shareFiles.add(files.get(i));
				}
			}

			ShareHelper shareHelper = new ShareHelper(this, shareFiles, ImageUtils2.getMimeType(files.get(firstSelect)
					.getName()), 0);
			shareHelper.showPopup(backButton);
		}

		adapter.notifyDataSetChanged();
		backButton.setEnabled(false);
	}

	private void sortBySize(boolean ascending) {
		FileSizeComparator sizeComparator = new FileSizeComparator(ascending);
		Collections.sort(files, sizeComparator);
	}

	private void deleteSelected() {
		if (checkedStates.contains(true))
		{
			// Make sure to delete files
			new AlertDialog.Builder(getParent()).setTitle(R.string.save_setting_hint)
					.setMessage(R.string.conform_delete)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showLoading(true);
							progressDialog.show();
							// For each row, deleted is true only if the row was checked and
							// File.delete succeeded, so a file that fails to delete stays listed,
							// unchecked.
							new Thread(new Runnable() {

								@Override
								public void run() {
									final ArrayList<Boolean> deleted = new ArrayList<>();
									for (int i = 0; i < checkedStates.size(); i++) {
										deleted.add(checkedStates.get(i) && files.get(i).delete());
									}
									selectedCount = 0;
									// The albums list the same pictures; they reload on their next resume.
									LocalFolderActive.reloadPending = true;
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Only rows whose file was deleted are removed.
											// Removing at i shifts the next entry into i, so i is stepped
											// back. The same index is removed from files, checkedStates
											// and bitmaps to keep them aligned. Example: with checks [T,
											// T, F], rows 0 and 1 are both removed at index 0.
											for (int i = 0; i < checkedStates.size(); i++) {
												if (deleted.get(i)) {
													files.remove(i);
													checkedStates.remove(i);
													adapter.removeBitmap(i);
													deleted.remove(i);
													i--;
												} else {
													checkedStates.set(i, false);
												}
											}
											adapter.notifyDataSetChanged();
											backButton.setEnabled(false);
											progressDialog.dismiss();
											showLoading(false);
											// The title restarts at zero selected over the new
											// total.
											titleView.setText("0 / " + files.size());
										}
									});
								}
							}).start();
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();

		} else {
			DialogUtils.showShortToast(this, getString(R.string.please_select));
		}
	}

	private void sortByType(boolean ascending) {
		// Names are sorted first and Collections.sort is stable, so names stay in order within
		// each type after the type sort.
		sortByName(ascending);
		TypeComparator typeComparator = new TypeComparator(ascending);
		Collections.sort(files, typeComparator);
		List<String> typeList = new ArrayList<>();
		List<List<File>> children = new ArrayList<>();

		// group files by extension; anything that is not a file goes under ".."
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);

			if (file.isFile()) {
				String fileName = file.getName();
				// The extension is the text after the last dot, so "x.tar.gz" gives "gz" and a
				// name with no dot gives the empty type.
				String[] split = fileName.split("\\.");

				String type = "";
				if (split.length > 1) {
					type = split[split.length - 1];
				}
				int index = typeList.indexOf(type);
				if (index > -1) {
					children.get(index).add(file);
				} else {
					typeList.add(type);
					children.add(new ArrayList<File>());
					children.get(typeList.size() - 1).add(file);
				}
			} else {
				int index = typeList.indexOf("..");
				if (index > -1) {
					children.get(index).add(file);
				} else {
					// The ".." group goes in front when ascending and at the end when descending.
					if (ascending) {
						typeList.add(0, "..");
					} else {
						typeList.add("..");
					}
					children.add(typeList.indexOf(".."), new ArrayList<File>());
					int index2 = typeList.indexOf("..");
					children.get(index2).add(file);
				}
			}
		}
		List<File> fileList = new ArrayList<>();
		for (int i = 0; i < children.size(); i++) {
			fileList.addAll(children.get(i));
		}
		files.clear();
		files = (ArrayList<File>) fileList;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			File file = files.get(position);

			// Outside select mode a tap opens the share chooser; in select mode it toggles the
			// file's check.
			if (!selectMode) {
				if (file.isFile()) {
					share(file);
				}
			} else {
				if (file.isFile()) {
					// The tapped row's check icon is flipped directly rather than redrawing the
					// whole list.
					ImageView imageChecked = (ImageView) view.findViewById(R.id.card_file_checked);

					if (checkedStates.get(position)) {
						imageChecked.setVisibility(View.INVISIBLE);
						selectedCount--;
					} else {
						imageChecked.setVisibility(View.VISIBLE);
						selectedCount++;
					}

					// Sharing is allowed only with 1 to 9 files checked; ticking a tenth file
					// disables the button again.
					if ((selectedCount > 0) && (selectedCount < 10))
						backButton.setEnabled(true);
					else
						backButton.setEnabled(false);

					// The flag is flipped after counting, because its old value decided whether to
					// add or subtract.
					checkedStates.set(position, !checkedStates.get(position));
					titleView.setText(selectedCount + " / " + files.size());
				}
			}
		}
	};

	class RefreshHandler extends Handler {

		public void handleMessage(Message mes) {

			// Only what 0 is handled; currentPath must already be set, since new File(null) throws
			// NullPointerException.
			switch (mes.what) {
			case 0:
				loadFolder(new File(currentPath));
				break;
			}
			super.handleMessage(mes);
		}
	}

	/**
	 * Renders the rows of files and keeps bitmaps, one thumbnail slot per row at the same index,
	 * filled by a background pass for rows near the screen and recycled for rows far from it.
	 */
	class FileListAdapter extends BaseAdapter {

		Context context;
		ViewHolder holder = null;
		ThumbnailLoader bitmapLoader;

		private DeviceClient manager = EZApplication.shareManager;
		/**
		 * Window of rows last seen on screen, written by the scroll listener and the loader and
		 * read by the loader thread.
		 */
		int first = 0;
		int last = 20;
		/**
		 * The loader loop checks this before each row and after each load and quits once it is
		 * false.
		 */
		boolean running = true;

		public FileListAdapter(Context context) {
			super();
			this.context = context;

			bitmapLoader = new ThumbnailLoader();
			// The adapter installs its own scroll listener, so listView must be set before the
			// adapter is constructed.
			listView.setOnScrollListener(scrollListener);
			initBitmapList();
		}

		private String abbreviateName(String name) {
			String fileName = name;
			String[] splitNames = name.split("\\.");
			// A base name (text before the first dot) over 11 characters becomes its first 5 and
			// last 5 characters around "...", with the last extension kept: "abcdefghijklmno.jpg"
			// becomes "abcde...klmno.jpg".
			if (splitNames[0].length() > 11) {
				String newName = "";

				newName += splitNames[0].substring(0, 5) + "..."
						+ splitNames[0].substring(splitNames[0].length() - 5, splitNames[0].length());
				fileName = splitNames.length > 1 ? newName + "." + splitNames[splitNames.length - 1] : newName;
			}

			return fileName;
		}

		private void loadVisibleThumbnails() {
			running = true;
			first = listView.getFirstVisiblePosition();
			last = listView.getLastVisiblePosition();
			// last is clamped to the final row and then raised to at least 20, so rows 0-22 are
			// always in range; with first 30 and last 40 the pass covers rows 28 to 42.
			if (last >= getCount()) {
				last = getCount() - 1;
			}
			if (last < 20) {
				last = 20;
			}
			System.gc();
			new Thread(new Runnable() {

				@Override
				synchronized public void run() {
					try {
						// only rows near the visible range get a thumbnail
						for (int i = 0; i < getCount() && running; i++) {
							if ((i >= (first - 2)) && (i <= (last + 2))) {
								final File f = files.get(i);
								final Bitmap bitmap = bitmaps.get(i);
								// Only .jpg or .jpeg names, or names the share manager reports as
								// photos, are loaded, and only when the slot is empty or recycled.
								if ((f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase()
										.endsWith(".jpeg") || manager.isPhotoFile(f.getName()))
										&& (bitmap == null || bitmap.isRecycled())) {
									LocalFile file = new LocalFile();
									file.setFile(f);
									int MAX_RETRY = EZApplication.retryCount;
									Bitmap newBitmap = bitmapLoader.loadThumbnail(LocalListActive.this,
											0, file, MAX_RETRY);
									System.out.println("bitmap ======== " + newBitmap);
									// A null or recycled result leaves the slot as it was, so the
									// row keeps its type icon.
									if (newBitmap != null && !newBitmap.isRecycled()) {
										bitmaps.set(i, newBitmap);
									}

									if (!running)
										return;
								}

								// Every row in the window posts an update, loaded now or earlier;
								// the row view is found by the position tag set in getView, and
								// rows scrolled off screen have no view and are skipped.
								final int position = i;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Bitmap newBitmap = bitmaps
												.get(position);
										View view = listView.findViewWithTag(position);
										if (view != null) {
											ImageView fileType = (ImageView) view
													.findViewById(R.id.card_file_type);
											if (newBitmap != null && !newBitmap.isRecycled()) {
												fileType.setImageBitmap(newBitmap);
											}
										}
									}
								});
							}
						}
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					}
				}
			}).start();
		}

		private ArrayList<Bitmap> bitmaps = new ArrayList<>();

		private boolean idle = true;

		public File fileAt(int position) {
			return files.get(position);
		}

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					first = listView.getFirstVisiblePosition();
					last = listView.getLastVisiblePosition();
					if ((first == 0) || (last == getCount() - 1)) {
						idle = true;
					} else {
						idle = false;
					}
					break;
				// When scrolling stops, thumbnails for the new window are loaded and bitmaps far
				// from it are freed.
				case OnScrollListener.SCROLL_STATE_IDLE:
					idle = true;
					loadVisibleThumbnails();
					recycleOffscreen();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:

					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};

		public void initBitmapList() {
			// Every added slot is null, so inserting at 0 is the same as appending; callers empty
			// the list with recycleAll first so its size matches files.
			for (int i = 0; i < files.size(); i++) {
				bitmaps.add(0, null);
			}
		}

		public void recycleOffscreen() {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			for (int i = 0; i < bitmaps.size(); i++) {
				// Rows more than 16 outside the visible range lose their bitmap; with rows 40-50
				// visible, slots 24 to 66 are kept.
				if (((i < first - 16) || (i > last + 16)) && (bitmaps.get(i) != null) && (!bitmaps.get(i).isRecycled())) {
					View view = listView.findViewWithTag(i);
					if (view != null) {
						ImageView fileType = (ImageView) view.findViewById(R.id.card_file_type);
						// The image is detached from its view before the bitmap is recycled, so
						// the view does not draw a recycled bitmap.
						fileType.setImageBitmap(null);
					}
					bitmaps.get(i).recycle();
					bitmaps.set(i, null);
				}
			}
			System.gc();
		}

		public void removeBitmap(int i) {

			if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
				bitmaps.get(i).recycle();
			}
			// The slot is removed, not nulled, so later slots shift down just as files and
			// checkedStates do.
			bitmaps.remove(i);
		}

		public void recycleAll() {
			for (int i = 0; i < bitmaps.size(); i++) {
				if ((bitmaps.get(i) != null) && (!bitmaps.get(i).isRecycled())) {
					View view = listView.findViewWithTag(i);
					if (view != null) {
						ImageView fileType = (ImageView) view.findViewById(R.id.card_file_type);
						fileType.setImageBitmap(null);
					}
					bitmaps.get(i).recycle();
					bitmaps.set(i, null);
				}
			}
			// The list is left empty and must be refilled by initBitmapList before the next
			// thumbnail pass, as loadFolder and onResume do.
			bitmaps.clear();
			System.gc();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int arg0) {
			return fileAt(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = fileAt(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.card_folder_item, null);
			}

			// A fresh holder is made on every call and not stored on the view, because the view's
			// tag holds the position that findViewWithTag looks up.
			holder = new ViewHolder();
			holder.imageIcon = (ImageView) convertView.findViewById(R.id.card_file_type);
			holder.nameView = (TextView) convertView.findViewById(R.id.card_file_name);
			holder.infoView = (TextView) convertView.findViewById(R.id.card_file_info);
			holder.enterIcon = (ImageView) convertView.findViewById(R.id.card_folder_enter);
			holder.checkedIcon = (ImageView) convertView.findViewById(R.id.card_file_checked);
			holder.coverView = (LinearLayout) convertView.findViewById(R.id.card_folder_cover);
			convertView.setTag(position);

			// Folders get the folder icon and a date only; in select mode the enter arrow is
			// swapped for the cover.
			if (file.exists() && !file.isFile()) {
				holder.imageIcon.setImageResource(R.drawable.folder_icon);

				if (selectMode) {
					holder.enterIcon.setVisibility(View.GONE);
					holder.coverView.setVisibility(View.VISIBLE);
				} else {
					holder.enterIcon.setVisibility(View.VISIBLE);
					holder.coverView.setVisibility(View.GONE);
				}
				holder.infoView.setText(ImageUtils2.formatDate(new Date(file.lastModified())));
			} else {
				String fileName = file.getName();

				if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".jpeg")
						&& !manager.isPhotoFile(fileName)) {
					holder.imageIcon.setImageResource(ImageUtils2.getFileIcon(file.getName()));
				} else {
					// The size check covers the time when bitmaps is shorter than files; until the
					// loader fills the slot the type icon is shown.
					if (bitmaps.size() > position && bitmaps.get(position) != null && !bitmaps.get(position).isRecycled()) {
						holder.imageIcon.setImageBitmap(bitmaps.get(position));
					} else {
						holder.imageIcon.setImageResource(ImageUtils2.getFileIcon(file.getName()));
					}
				}

				holder.enterIcon.setVisibility(View.GONE);
				holder.coverView.setVisibility(View.GONE);
				long size = file.length();
				ImageInfoReader ir = new ImageInfoReader();
				holder.infoView.setText(ir.formatFileSize(size) + " | "
						+ ImageUtils2.formatDate(new Date(file.lastModified())));
				// checkedStates is read only in select mode, because it is null before select mode
				// is first entered.
				if (selectMode && checkedStates.get(position)) {
					holder.checkedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkedIcon.setVisibility(View.INVISIBLE);
				}
			}
			holder.nameView.setText(abbreviateName(file.getName()));

			return convertView;
		}

		private class ViewHolder {
			ImageView imageIcon, enterIcon, checkedIcon;
			TextView nameView, infoView;
			LinearLayout coverView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// Every data refresh also starts a thumbnail pass, so loading, deleting, sharing, mode
			// changes and resume all trigger thumbnail loading.
			loadVisibleThumbnails();
		}
	}

	View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				// The back button acts as the share button, and only in select mode.
				if (selectMode) {
					shareSelected();
					selectedCount = 0;
					titleView.setText("0 / " + files.size());
				}

				break;
			case R.id.btn_choose:
				// Entering select mode relabels the button to cancel, shows the count title, hides
				// the bottom bar and starts an all-false checkedStates sized to files.
				if (!selectMode) {
					chooseButton.setText(R.string.cancel);
					backButton.setEnabled(false);
					backButton.setVisibility(View.VISIBLE);
					titleView.setText("0 / " + files.size());
					setSelectMode(false);
					selectedCount = 0;
					checkedStates = new ArrayList<>();
					for (int i = 0; i < files.size(); i++) {
						checkedStates.add(false);
					}
					actionBar.setVisibility(View.VISIBLE);
				} else {
					// Leaving select mode keeps checkedStates as it is; the marks just stop being
					// drawn.
					chooseButton.setText(R.string.select_multi);
					backButton.setVisibility(View.GONE);
					titleView.setText("");
					setSelectMode(true);
					actionBar.setVisibility(View.GONE);
				}
				// The flag is flipped only after both branches, which test its old value.
				selectMode = !selectMode;
				adapter.notifyDataSetChanged();
				break;
			case R.id.local_delete:
				deleteSelected();
				break;
			}
		}
	};

	private void setSelectMode(boolean show) {
		if (show) {
			// True shows the host's bottom bar and enables pull-to-refresh; entering select mode
			// passes false.
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}
		pullList.setPullToRefreshEnabled(show);
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putBoolean("clickable", show);

		msg.setData(bundle);
		// The same flag goes to the host as message what 2 under "clickable"; with no host handler
		// only the local views change.
		if (PhotoHostActive.uiHandler != null) {
			PhotoHostActive.uiHandler.sendMessage(msg);
		}
	}

	private void showLoading(boolean showOrNot) {
		ProgressBar progessBar = (ProgressBar) findViewById(R.id.loading_progress);
		progessBar.setVisibility(showOrNot ? View.VISIBLE : View.GONE);
		if (showOrNot) {
			// Scrolling is blocked while the spinner is shown.
			pullList.setAllowScroll(false);
		} else {
			pullList.setAllowScroll(true);
		}

	}

	public void openWithWps(final String path) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("ThirdPackage", "com.lz");
		bundle.putString("OpenMode", "Normal");
		bundle.putBoolean("SendCloseBroad", false);
		bundle.putBoolean("SendSaveBroad", false);
		bundle.putBoolean("ClearBuffer", true);
		bundle.putBoolean("CleanCopy", false);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
		intent.setData(path.startsWith("file://") ? Uri.parse(path) : Uri.parse("file://" + path));
		intent.putExtras(bundle);

		try {
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_folder_view);
		initViews();

		// The folder is <first pending entry>/alveTia/files and is created if absent. With no
		// pending entries nothing is loaded here.
		if (EZApplication.pendingFiles != null && EZApplication.pendingFiles.size() > 0) {
			filesDir = new File(new File(EZApplication.pendingFiles.get(0), "alveTia"), "files");
			if (!filesDir.exists()) {
				filesDir.mkdirs();
			}
			loadFolder(filesDir);
		}

		titleView.setText("");

		// Must be set before the first select-mode toggle, because setSelectMode uses it.
		bottomBar = PhotoHostActive.mainTabGroup;

		// A sort change flagged before this screen existed is dropped; the first applySort reads
		// the stored code anyway.
		sortChanged = false;

		handler = new RefreshHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.recycleAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Thumbnails far from the visible rows are freed while the screen is in the background.
		adapter.recycleOffscreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// sortType is above -1 only after a load has sorted once; before that resume changes
		// nothing.
		if (sortType > -1) {
			if (sortChanged) {

				SharedPreferences sharedPreferences = this.getSharedPreferences("filesort", Context.MODE_PRIVATE);
				int newType = sharedPreferences.getInt("type", 3);
				if (newType != sortType) {
					sortType = newType;
					// When a reload is pending the re-sort is skipped, because loadFolder sorts
					// the fresh list anyway.
					if (!reloadPending) {
						applySort();
						adapter.recycleAll();
						adapter.initBitmapList();
					}
				}
				sortChanged = false;
			}
			if (reloadPending) {
				loadFolder(new File(currentPath));
				reloadPending = false;
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

}

/*
 * Shows finished downloads in an expandable list, grouped by save directory, and lets the user
 * delete one entry, clear them all, or view details through a popup menu. The `groups` and
 * `groupDirs` lists run in parallel: entry i of `groupDirs` is the directory of the downloads in
 * `groups` entry i, so every insert or removal touches both at the same index. Deleting can also
 * remove the local file, its thumbnail cache file, its media entry and its image from
 * `BucketLoader.buckets`, all while holding the lock on `buckets`. New downloads arrive through
 * the static `pendingDownloads` queue, which `DownloadHandler` drains when it gets message 0 and
 * then refreshes the list with message 1.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.BaseActivity;

import com.lz.beauty.BucketLoader;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageInfo;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadInfo;
import com.lz.imageview.download.LocalFile;
import com.lz.imageview.download.TaskGrouper;
import com.lz.imageview.download.ThumbDownloadAdapter;
import com.lz.imageview.share.ImageInfoReader;
import com.lz.share.DeviceClient;
import com.bravilin.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFinish extends BaseActivity {
	/**
	 * Set in onCreate and never cleared, so it stays null until the first onCreate and refers to
	 * the latest instance after that.
	 */
	public static DownloadFinish instance;
	private ExpandableListView listView;
	private ThumbDownloadAdapter adapter;
	DownloadDatabase downloadDb;
	/**
	 * Captured when the context menu opens and read later by the menu action and its dialog
	 * buttons.
	 */
	private DownloadInfo selectedItem;
	List<List<DownloadInfo>> groups;
	ArrayList<File> groupDirs;
	/**
	 * Written by the confirm dialog's checkbox and read by that dialog's OK handler; it is reset
	 * before each dialog so the unchecked box matches the flag.
	 */
	private boolean deleteLocalFile = false;
	ImageInfoReader shareHelper;
	private DeviceClient settings = EZApplication.shareManager;
	/**
	 * Type and group from the packed list position of the last long-pressed row.
	 */
	int selectedType;
	int selectedGroup;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Returns null if no instance has been created yet.
	 */
	public static DownloadFinish getInstance() {
		return instance;
	}

	/**
	 * Position 0 deletes the selected entry, 1 clears all entries and 2 shows details; group rows
	 * get no action.
	 */
	private void onMenuAction(int pos) {
		deleteLocalFile = false;
		if (selectedType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			switch (pos) {
			case 0:
				// The downloaded file is the title resolved inside the save directory.
				final File target = new File(selectedItem.getSaveDirectory(),
						selectedItem.getTitle());
				// The dialog uses the parent activity as its context, and getParent returns an
				// activity only when this one is embedded in another.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getParent());
				builder.setTitle(R.string.save_setting_hint);
				builder.setView(createConfirmView());
				String yes = getResources().getString(R.string.ok);
				builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						synchronized (BucketLoader.buckets) {
							// The entry is looked up again when OK is pressed; if it has already
							// left its group, nothing is deleted.
							int index = groups.get(selectedGroup).indexOf(
									selectedItem);
							if (index < 0) {
								return;
							}
							// The local file counts as this download only when its byte length
							// equals getIndex(), the same value the details dialog shows as the
							// file size.
							if (deleteLocalFile && target.exists()
									&& target.length() == selectedItem.getIndex()) {
								if (settings.isPhotoFile(target.getName())) {
									File thumbCache = StorageUtils
											.getRawCacheDirectory(DownloadFinish.this);
									// For "cat.photo.png" the cached thumbnail is "cat.thumb.jpg",
									// because only the text before the first dot is kept.
									String[] names = target.getName().split(
											"\\.");
									File tf = new File(thumbCache, names[0]
											+ ".thumb.jpg");
									if (tf.exists())
										tf.delete();
								}
								LocalFile locf = new LocalFile();
								locf.setFile(target);
								ImageUtils2.removeFromMedia(DownloadFinish.this,locf);
								// Flags other screens to reload; the file list is flagged only
								// when the parent directory ends in "files".
								LocalFolderActive.reloadPending = true;
								if (target.getParent().endsWith("files"))
									LocalListActive.reloadPending = true;

								String path = locf.getFile().getParent();// 所在文件夹
								String listpath = locf.getPath();
								boolean finds = false;
								for (int i = 0; i < BucketLoader.buckets
										.size(); i++) {
									Folder folder = BucketLoader.buckets.get(i);
									// Folder paths may end in "/", so "/sdcard/pics" becomes
									// "/sdcard/pics/" before the comparison; once added, the slash
									// stays for the remaining folders.
									if (folder.getPath().endsWith("/")
											&& !path.endsWith("/"))
										path = path + "/";
									if (path.equals(folder.getPath())) {
										for (int j = 0; j < folder.getCount(); j++) {
											ImageInfo imgi = folder.getImages()
													.get(j);
											if (imgi.getPath().equals(listpath)) {
												// Stops at the first matching image and keeps the
												// folder's count equal to its new list size.
												folder.getImages().remove(j);// 更新相册
												folder.setCount(folder
														.getImages().size());
												finds = true;
												break;
											}
										}
										if (finds) {
											break;
										}
									}
								}
							}
							// Releases the thumbnail, then deletes the database row using the
							// entry's referer, title and directory, and only after that removes
							// the entry from memory.
							adapter.recycleBitmap(index);

							downloadDb.deleteDownFinish(
									groups.get(selectedGroup).get(index)
											.getReferer(),
									groups.get(selectedGroup).get(index)
											.getTitle(),
									groups.get(selectedGroup).get(index)
											.getSaveDirectory());
							groups.get(selectedGroup).remove(index);

							// An empty group is dropped from both parallel lists at the same index
							// so that they stay aligned.
							if (groups.get(selectedGroup).size() < 1) {
								groups.remove(selectedGroup);
								groupDirs.remove(selectedGroup);
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
				String cancel = getResources().getString(R.string.cancel);
				builder.setNegativeButton(cancel, null);
				builder.create().show();
				break;
			case 1:
				confirmDeleteAll();
				break;
			case 2: {
				// getIndex() is formatted as the file size, and the referer is shown after the
				// download-URL label.
				shareHelper = new ImageInfoReader();
				AlertDialog.Builder dBuilder = new AlertDialog.Builder(
						getParent());
				String filename = getResources().getString(R.string.filename);
				String title = selectedItem.getTitle();
				String filesize = getResources().getString(R.string.filesize);
				String msg = filename + title
						+ "\n"
						+ filesize
						+ shareHelper.formatFileSize(selectedItem
								.getIndex())
						+ "\n"
						+ getResources().getString(R.string.create_time)
						+ getResources().getString(R.string.download_url)
						+ selectedItem.getReferer();
				dBuilder.setMessage(msg);
				dBuilder.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								shareHelper = null;
							}
						});
				dBuilder.create().show();
				break;
			}
			}
		}
	}

	/**
	 * Only child rows open the popup; selectedGroup and selectedType are recorded for every row
	 * type.
	 */
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo contextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			selectedType = ExpandableListView
					.getPackedPositionType(contextMenuInfo.packedPosition);
			selectedGroup = ExpandableListView
					.getPackedPositionGroup(contextMenuInfo.packedPosition);
			int pos = ExpandableListView
					.getPackedPositionChild(contextMenuInfo.packedPosition);

			if (selectedType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				selectedItem = groups.get(selectedGroup).get(pos);
				// 弹出context菜单
				ContextActionPopup pop = new ContextActionPopup(v);
				// The order of these labels must match the position cases in onMenuAction.
				pop.labels = new String[] {
						getResources().getString(R.string.pop_delete),
						getResources().getString(R.string.pop_clear),
						getResources().getString(R.string.pop_details) };
				pop.icons = new int[] { R.drawable.file_delete_1,
						R.drawable.file_delete_1, R.drawable.exif_info_1 };
				pop.onCreate();
				pop.showInCenter(0, 0);
			}
		}
	};

	/**
	 * Callers set labels and icons first and then call onCreate, which builds the grid from them;
	 * a tap runs onMenuAction for that position and always dismisses the popup.
	 */
	class ContextActionPopup extends ActionPopupBase {
		public String[] labels = null;
		public int[] icons = null;
		GridView gv;

		public ContextActionPopup(View anchor) {
			super(anchor);
		}

		@Override
		public void onCreate() {
			ViewGroup root = (ViewGroup) ((LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.card_ex_popuwindow, null);
			setContentView(root);
			gv = (GridView) root.findViewById(R.id.ex_popu);
			MenuItemAdapter adapter = new MenuItemAdapter(labels, icons,
					anchor.getContext());
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {
					// Any exception from the action is ignored, so the popup closes even when the
					// action fails.
					try {
						onMenuAction(pos);
					} catch (Exception e) {
					}
					ContextActionPopup.this.dismiss();
				}
			});
		}

		class MenuItem {
			private String label;
			private int iconRes;

			public MenuItem(String label, int iconRes) {
				this.label = label;
				this.iconRes = iconRes;
			}

			public String getLabel() {
				return this.label;
			}

			public int getIconRes() {
				return this.iconRes;
			}
		}

		/**
		 * Turns the label and icon arrays into MenuItem rows for the popup grid.
		 */
		class MenuItemAdapter extends BaseAdapter {
			private List<MenuItem> items = new ArrayList<MenuItem>();
			private LayoutInflater inflater;

			public MenuItemAdapter(String[] labels, int[] icons, Context ctx) {
				inflater = LayoutInflater.from(ctx);
				// Walks the labels, so icons must hold at least as many entries as labels.
				for (int i = 0; i < labels.length; i++) {
					items.add(new MenuItem(labels[i], icons[i]));
				}
			}

			public int getCount() {
				return items.size();
			}

			public Object getItem(int arg0) {
				return items.get(arg0);
			}

			public long getItemId(int arg0) {
				return arg0;
			}

			public View getView(int arg0, View arg1, ViewGroup arg2) {
				// A recycled row view is reused; a new one is inflated only when none is passed
				// in.
				if (arg1 == null)
					arg1 = inflater.inflate(R.layout.card_ex_popuwindow_item,
							null);
				TextView label = (TextView) arg1.findViewById(R.id.pop_title);
				ImageView icon = (ImageView) arg1.findViewById(R.id.pop_img);
				MenuItem item = items.get(arg0);
				label.setText(item.getLabel());
				icon.setImageResource(item.getIconRes());
				return arg1;
			}
		}
	}

	/**
	 * Runs on the UI thread, posted by the drain thread started by DownloadHandler. The newest
	 * download goes to the top of its group; a new directory gets a new group at the front and
	 * sets needsRefresh.
	 */
	private void addDownload(DownloadInfo info) {
		// With no groups, the first download's directory becomes group 0 without setting
		// needsRefresh.
		if (groups.size() == 0) {
			groupDirs.add(info.getSaveDirectory());
			groups.add(new ArrayList<DownloadInfo>());
		}
		int index = groupDirs.indexOf(info.getSaveDirectory());
		// An unknown directory is inserted at the front of both lists, which moves every existing
		// group down one position, so needsRefresh makes message 1 release all bitmaps.
		if (index == -1) {// 是一个新组
			needsRefresh = true;
			groupDirs.add(0, info.getSaveDirectory());
			groups.add(0, new ArrayList<DownloadInfo>());
			index = 0;
		}

		// check if we need to replace old one
		// 同名同地址文件。删除
		for (int i = 0; i < groups.get(index).size(); i++) {
			// An older entry with the same title and URL has its database row deleted and is
			// removed; only the first match is handled.
			if (info.getTitle().equals(groups.get(index).get(i).getTitle())
					&& info.getUrl().equals(groups.get(index).get(i).getUrl())) {
				downloadDb.deleteDownFinish(groups.get(index).get(i)
						.getReferer(), groups.get(index).get(i).getTitle(),
						groups.get(index).get(i).getSaveDirectory());
				groups.get(index).remove(i);
				break;
			}
		}
		// Newest first within the group.
		groups.get(index).add(0, info);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_download_finish);
		instance = this;
		downloadDb = EZApplication.downloadManager;

		// The grouper fills both parallel lists; getFiles() supplies the directories that match
		// groupTasks in order.
		TaskGrouper grouper = new TaskGrouper();
		groups = new ArrayList<List<DownloadInfo>>();
		groups.addAll(grouper.groupTasks(downloadDb, false));

		groupDirs = new ArrayList<File>();
		groupDirs.addAll(grouper.getFiles());
		listView = (ExpandableListView) findViewById(R.id.download_finish);
		adapter = new ThumbDownloadAdapter(this, groupDirs, groups, listView);
		listView.setAdapter(adapter);
		// The handler is created on the UI thread, so its messages, including message 1 from the
		// drain thread, are handled there.
		handler = new DownloadHandler();
		listView.setOnCreateContextMenuListener(contextMenuListener);
		// Static flag set once the list and handler exist.
		initialized = true;
		// Opens the first group, which addDownload fills with the newest directory.
		if (groups.size() > 0) {
			listView.expandGroup(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Redraws the list on return, since other screens may have changed the data.
		adapter.notifyDataSetChanged();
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

	/**
	 * Does nothing when there are no groups.
	 */
	public void confirmDeleteAll() {
		if (groups.size() < 1)
			return;
		deleteLocalFile = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(R.string.save_setting_hint);

		builder.setView(createConfirmView());
		String yes = getResources().getString(R.string.ok);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				synchronized (BucketLoader.buckets) {
					// With file deletion chosen, the file work runs on a background thread behind
					// a progress dialog; otherwise the lists and database are cleared right away.
					if (deleteLocalFile) {
						progressDialog = new ProgressDialog(getParent());
						String waiting = getResources().getString(R.string.save_setting_waiting);
						progressDialog.setMessage(waiting);
						progressDialog.show();
						new Thread(new Runnable() {
							public void run() {
								for (int i = 0; i < groups.size(); i++) {
									for (int j = 0; j < groups.get(i).size(); j++) {
										File target = new File(groups.get(i).get(j)
												.getSaveDirectory(), groups.get(
												i).get(j).getTitle());
										// Each file is checked against the same length rule used
										// for single deletes.
										if (target.exists()
												&& target.length() == groups.get(i)
														.get(j).getIndex()) {
											if (settings.isPhotoFile(target.getName())) {
												File thumbCache = StorageUtils
														.getRawCacheDirectory(DownloadFinish.this);
												String[] names = target.getName()
														.split("\\.");
												File tf = new File(thumbCache, names[0]
														+ ".thumb.jpg");
												if (tf.exists())
													tf.delete();
											}
											LocalFile locf = new LocalFile();
											locf.setFile(target);
											ImageUtils2.removeFromMedia(DownloadFinish.this,locf);
											
											String path = locf.getFile().getParent();   //所在文件夹
											String listpath = locf.getPath();
											boolean finds = false;
											synchronized (BucketLoader.buckets) {
											for (int k = 0; k < BucketLoader.buckets.size(); k++) {
												Folder folder = BucketLoader.buckets.get(k);
												if(folder.getPath().endsWith("/") && !path.endsWith("/")){
													path = path +"/";
												}
												if (path.equals(folder.getPath())) {
													for (int l = 0; l < folder.getCount(); l++) {
														ImageInfo imgi = folder.getImages().get(l);
														if (imgi.getPath().equals(listpath)) {
															folder.getImages().remove(l);// 更新相册
															folder.setCount(folder.getImages().size());
															finds = true;
															break;
														}
													}
													if (finds) {
														break;
													}
												}
											}
											}
											if(groups.size() ==0)
												break;
										}
									}
								}
								// Waits one second after the file loop before flagging reloads and
								// clearing the list.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								LocalListActive.reloadPending = true;
								LocalFolderActive.reloadPending = true;
								// The lists, database and adapter are changed only on the UI
								// thread, after the file pass has finished.
								runOnUiThread(new Runnable() {
									public void run() {
										adapter.recycleAllBitmaps();
										groups.clear();
										groupDirs.clear();
										downloadDb.clearDownFinish();
										adapter.notifyDataSetChanged();
										if (progressDialog != null
												&& progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										progressDialog = null;
									}
								});
							}
						}).start();
					} else {
						adapter.recycleAllBitmaps();
						groups.clear();
						groupDirs.clear();
						downloadDb.clearDownFinish();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		String cancel = getResources().getString(R.string.cancel);
		builder.setNegativeButton(cancel, null);
		builder.create().show();
	}

	/**
	 * Builds the message and checkbox view shared by both delete dialogs; the checkbox writes
	 * deleteLocalFile directly.
	 */
	private LinearLayout createConfirmView() {
		LinearLayout linear = new LinearLayout(this);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Five pixels of margin on the left and right.
		lParams.setMargins(5, 0, 5, 0);
		linear.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setLayoutParams(lParams);
		message.setTextColor(Color.WHITE);
		message.setTextSize(20);
		message.setText(R.string.conform_delete);
		CheckBox cb = new CheckBox(this);
		cb.setLayoutParams(lParams);
		cb.setText(R.string.delete_local_file);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				deleteLocalFile = isChecked;
			}
		});
		linear.addView(message);
		linear.addView(cb);
		return linear;
	}

	/**
	 * Producers add entries here and then send message 0; entries are removed from index 0 in
	 * arrival order.
	 */
	public static ArrayList<DownloadInfo> pendingDownloads = new ArrayList<DownloadInfo>();
	public static boolean initialized = false;
	/**
	 * True when no drain thread is running; it guards against starting a second one.
	 */
	boolean processing = true;
	/**
	 * Set by addDownload when groups shift, and cleared by message 1 after it releases the
	 * bitmaps.
	 */
	boolean needsRefresh = false;

	public static DownloadHandler handler;

	/**
	 * handleMessage is synchronized and swallows every exception, so a failure in one message
	 * leaves the handler running.
	 */
	public class DownloadHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// The queue is drained off the UI thread, each download is added on the UI thread,
				// then message 1 redraws the list on the handler's thread.
				case 0:
					// A message 0 that arrives while a drain is running is ignored; entries it
					// queued are taken if the loop is still going, or wait for the next message 0.
					if (processing) {
						processing = false;
						new Thread(new Runnable() {
							public synchronized void run() {
								// Each entry is removed here off the UI thread, but addDownload
								// runs later on the UI thread under the buckets lock.
								while (pendingDownloads.size() > 0) {
									final DownloadInfo info = pendingDownloads.remove(0);
									runOnUiThread(new Runnable() {
										public void run() {
											synchronized (BucketLoader.buckets) {
												try {
													addDownload(info);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									});
								}
								// The flag is reset before message 1 is sent, so a later message 0
								// can start a new drain.
								processing = true;
								sendMessage(obtainMessage(1));
							}
						}).start();
					}
					break;
				case 1:
					// After a new group was inserted at the front, all bitmaps are released before
					// the redraw.
					if (needsRefresh) {
						adapter.recycleAllBitmaps();
						needsRefresh = false;
					}
					adapter.notifyDataSetChanged();
					break;
				}
			} catch (Exception e) {}
		}
	};
}

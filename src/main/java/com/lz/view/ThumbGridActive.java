/*
 * Shows the photos or videos shared by a connected device as a thumbnail grid, where the user can
 * pick a folder, switch between photos and videos, open an item in a viewer or multi-select items
 * to queue as downloads in DownloadActive. initThumbnails fetches the folder list and every page
 * of file entries on a worker thread. It posts a merge into the static items list and then
 * returnRes, which rebuilds the adapter and restores the buttons. The text of the choose and
 * downImgs buttons doubles as the selection state, and status holds one checked flag per entry of
 * items. MyHandler turns numbered messages from this class and from elsewhere into UI resets,
 * reloads, folder popups and a one-time version check made while no device is shared.
 */
package com.lz.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.share.EZFile;
import com.lz.share.EZFolder;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;
import com.lz.share.NetworkChecked;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ThumbGridActive extends BaseActivity
{
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private ThumbAdapter adapter;
	/**
	 * Created on the first load and afterwards only cleared and refilled, never reassigned, so
	 * every ThumbAdapter wrapping it sees later loads.
	 */
	public static List<EZFile> items;//全部所有图片
	public static Handler myHandler;
	private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类
	/**
	 * Item count of the folder being shown; initThumbnails divides it by pageNum to know how many
	 * pages to request.
	 */
	public static int currFolderPicCount = 0;
	/**
	 * Also decides in getView whether a thumbnail URL is loaded through the image loader or a
	 * fixed video drawable is shown.
	 */
	public static int fileType = 0;//0 代表图片 1代表视频
	/**
	 * Parallel to items: entry i is the checked flag of items.get(i). It is rebuilt as all false
	 * each time multi-select starts, and read when downloads are queued.
	 */
	private static List<Boolean> status = new ArrayList<Boolean>();
	/**
	 * Page size of each shareFiles request; all pages are fetched in one load, so this only splits
	 * the requests.
	 */
	private int pageNum = 150;// 每页获取多少张图片
	/**
	 * Reset to 1 before every reload and passed to the viewer; the shown code never increments it
	 * because all pages are loaded at once.
	 */
	private int pageid = 1;
	/**
	 * Set by messages 2 and 3; message 4 then reloads when a device is shared and clears it again.
	 */
	public static boolean haveNewPhoto = false;// 是否有新照片要显示
	/**
	 * An empty string makes initThumbnails fall back to the first folder returned.
	 */
	private String showDir = null;// 现在要显示哪一个文件夹中的照片
	protected ImageLoader imageLoader = ImageLoader.getInstance();// 通过ImageLoader可以简化显示图片的操作
	/**
	 * Ensures the grid's item-click listener is registered only on the first successful load.
	 */
	private boolean initOver = false;// 标记是否已完成首次初始化
	/**
	 * True while multi-select is active; getView and checkBoxVisibility show checkboxes only then.
	 */
	private boolean isVilibale = false; // 多选和全选照片按钮的状态
	TextView gallery = null; // 提示信息所显示的距形框
	TextView newNote; // 提示信息
	/**
	 * Device identity recorded after each non-empty load; item and batch downloads are refused
	 * when deviceMac no longer matches it.
	 */
	public static String currentMac = null;
	private AlveTia alveTia = EZApplication.alveTia;
	boolean ch = true;
	/**
	 * Forces message 4 to reload even when items are already present.
	 */
	public static boolean wifichange = false;
	int existInList = -1;
	int hint = -1;
	ProgressDialog addTaskDialog;
	/**
	 * Set to 1 when the viewer is opened so repeated taps are ignored; onResume sets it back to 0.
	 */
	int clickitems = 0;
	/**
	 * Makes the version check (message 11) run at most once per activity instance.
	 */
	private boolean isUpateCheck = false;
	/**
	 * Mirrors the progress spinner; refresh, folder popup and message-4 reloads are skipped while
	 * it is true.
	 */
	private boolean isLoading = false;
	Button choose;
	Button downImgs;
	private int selectNum = 0; // 当前文件夹选中图片数量
	/**
	 * Filled on a worker thread by initFolders and read on the UI thread by message 12, which is
	 * sent only after the assignment.
	 */
	private List<EZFolder> folderList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.thumbgrid);
		// Reused as a busy indicator for the folder fetch and for large download batches.
		addTaskDialog = new ProgressDialog(this);
		addTaskDialog.setMessage(getResources().getString(
				R.string.pull_to_refresh_refreshing_label));
		showDir = "";
		// Stub and empty-URI images are both the app icon; cached thumbnails live in memory and on
		// disk, and pull-to-refresh deletes the disk cache.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).cacheInMemory()
				.cacheOnDisc().build();// 构建DisplayImageOptions对象参数
		if (imageLoader == null)
		{
			imageLoader = ImageLoader.getInstance();
		}
		// 开始获得缩略图
		showProcessNote(true);
		// The worker's results reach the UI thread through runOnUiThread posts, which cannot run
		// until onCreate returns, so myHandler, the buttons and newNote assigned below exist by
		// then.
		initThumbnails(true);
		myHandler = new MyHandler();

		choose = (Button) findViewById(R.id.btn_choose);
		choose.setOnClickListener(onClickListener);

		downImgs = (Button) findViewById(R.id.downImgs);
		downImgs.setOnClickListener(onClickListener);
		gallery = (TextView) findViewById(R.id.ez_gallery);
		gallery.setOnClickListener(onClickListener);
		AutoLoadCallBack callBack = new AutoLoadCallBack()
		{
			@Override
			public void execute(int actionType)
			{}
		};
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				// Ignored while a load is in progress, so two loads never overlap through this
				// path.
				if (!isLoading)
				{
					
					// 下拉刷新时清除缓存
					Runnable viewOrders = new Runnable() {
						@Override
						public void run()
						{
							// Deletes every file in the loader's uil-images cache directory so
							// thumbnails are downloaded again; this runs on its own thread,
							// alongside the reload below.
							File cacheDir = StorageUtils
									.getCacheDirectory(ThumbGridActive.this);
							File individualCacheDir = new File(cacheDir,
									"uil-images");
							if (individualCacheDir.exists())
							{
								File[] files = individualCacheDir.listFiles();
								for (int i = 0; i < files.length; i++)
								{
									if (files[i].exists())
									{
										files[i].delete();
									}
								}
							}
						}

					};
					Thread thread = new Thread(null, viewOrders,
							"MagentoBackground");
					thread.start();
					if (!alveTia.isShare())
					{
						// With no shared device, the disconnected layout replaces the grid and
						// items is emptied.
						changeNewNote(false);
					}
					else
					{
						// Dropping the memory cache as well makes the reload fetch every thumbnail
						// again.
						imageLoader.clearMemoryCache();
						// 刷新显示的图片
						changeNewNote(true);
						pageid = 1;
						// Both buttons stay disabled until returnRes or the empty-folder path
						// enables them again.
						downImgs.setEnabled(false);
						choose.setEnabled(false);
						initThumbnails(true);
						showProcessNote(true);
					}
				}
			}
		});
		
		gridView = mPullRefreshGridView.getRefreshableView();
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
		gridView.setOnScrollListener(autoLoadListener);
		// newNote lives in the host's layout, so this activity must be embedded in a
		// PhotoHostActive.
		newNote = (TextView) ((PhotoHostActive) getParent())
				.findViewById(R.id.net_tab_unread);
	}
	
	/**
	 * Loads the current folder on a worker thread. With isClear true, the loaded entries replace
	 * items; with false, they are appended. When no device is shared, it only switches to the
	 * disconnected layout.
	 */
	private void initThumbnails(final boolean isClear)
	{
		Runnable viewOrders = new Runnable() {
			@Override
			public void run()
			{
				boolean clearItems = isClear;
				if (alveTia.isShare())
				{
					boolean found = false;
					// Folder list for the current fileType; showDir is matched against it by name.
					List<EZFolder> folders = alveTia.shareFolders(fileType);
					// 获取要显示的文件夹中的图片数量，如果没有指定或找不到该文件夹，使用第一个文件夹
					if (showDir != null && showDir.length() > 0)
					{
						for (int i = 0; i < folders.size(); i++)
						{
							if (folders.get(i).getName().equals(showDir))
							{
								currFolderPicCount = folders.get(i).getCount();
								folders.get(i).getType().intValue();
								found = true;
								break;
							}
						}
					}
					// Falls back to the first folder when showDir is empty or absent from the
					// list. With no folders, the count becomes 0 and showDir becomes empty, so no
					// page is requested.
					if (showDir == null || !found)
					{
						if (folders.size() > 0)
						{
							currFolderPicCount = folders.get(0).getCount();
							showDir = folders.get(0).getName();
						}
						else
						{
							currFolderPicCount = 0;
							showDir = "";
						}
					}
					folders.clear();
					final List<EZFile> loaded = new ArrayList<EZFile>();
					final boolean replaceItems = clearItems;
					// Ceiling division: 320 items with pageNum 150 gives 2 + 1 = 3 pages, 300
					// gives exactly 2, and 0 gives 0.
					int allPage = currFolderPicCount / pageNum
							+ (currFolderPicCount % pageNum > 0 ? 1 : 0);
					for (int page = 0; page < allPage; page++)
					{
						// Pages are requested 1-based; a null page is skipped and the loop
						// continues with the next one.
						List<EZFile> pageItems = alveTia.shareFiles(showDir,
								fileType, page + 1, pageNum, 0);
						if (pageItems != null)
						{
							loaded.addAll(pageItems);
							pageItems.clear();
						}
					}
					
					// Treated as empty only when nothing was loaded and nothing will remain shown.
					// For example, an append that loads nothing while items still holds 40 entries
					// is not empty and goes on to returnRes.
					final boolean empty = loaded.isEmpty()
							&& (replaceItems || items == null || items.size() <= 0);
					// Posted before returnRes from the same thread, so the UI queue applies this
					// merge first and returnRes sees the updated list.
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if (items == null)
							{
								items = new ArrayList<EZFile>();
							}
							if (replaceItems)
								items.clear();// 清除以前加载的图片，全部替换成新的文件夹里的图片
							items.addAll(loaded);
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					});
					if (empty)
					{
						// Empty-folder path: it shows the no-image or no-video background,
						// re-enables the controls and ends the refresh without building a new
						// adapter.
						Runnable nofile = new Runnable() {
							@Override
							public void run()
							{
								if (items.size() > 0)
								{
									items.clear();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								
								newNote.setVisibility(View.GONE);
								downImgs.setEnabled(true);
								choose.setEnabled(true);
								mPullRefreshGridView.onRefreshComplete();
								ImageView bg = (ImageView) findViewById(R.id.album_bg);
								if (fileType == 0)
								{
									bg.setImageResource(R.drawable.bg_noimage);
								}
								else
								{
									bg.setImageResource(R.drawable.bg_novideo);
								}
								bg.setVisibility(View.VISIBLE);
								showProcessNote(false);
								gallery.setText((showDir != null && showDir
										.length() > 0 ? showDir : getResources()
										.getString(R.string.share_folder))
										+ "▼");
								gallery.setBackgroundResource(R.drawable.button_style);
							}
						};
						runOnUiThread(nofile);
						return;
					}
					
					System.gc();
					// Rebuilds the grid and restores the controls on the UI thread.
					runOnUiThread(returnRes);// 返回主线程更新数据
					
					// Recorded only on non-empty loads; the empty path returns before this line.
					currentMac = alveTia.deviceMac();
					EZUtil version = alveTia.shareVersion();
					if (version != null && version.getCoreVersion() != null
							&& version.getResVersion() != null
							&& version.getCardSpeed() != null)
					{
						// The stored value joins the parts as V, core version, /R, resource
						// version and card speed. For example, 3, 7 and S would give V3/R7S. It is
						// written only when all three parts are non-null.
						SharedPreferences.Editor sharedata = getSharedPreferences("carddata", Context.MODE_PRIVATE)
								.edit();
						sharedata.putString("cardVersion", "V"
								+ version.getCoreVersion() + "/R"
								+ version.getResVersion()
								+ version.getCardSpeed());
						sharedata.commit();
					}
				}
				else
				{
					// Not shared: clears the grid, shows the not-connected background, hides the
					// buttons and switches the host to its local album tab.
					Runnable change = new Runnable() {
						@Override
						public void run()
						{
							if (items != null && items.size() > 0)
							{
								items.clear();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							showProcessNote(false);
							ImageView bg = (ImageView) findViewById(R.id.album_bg);
							bg.setImageResource(R.drawable.bg_notwifi);
							gallery.setBackgroundColor(Color.argb(0, 0, 0, 0));
							gallery.setText(R.string.did_not_connect_card);
							bg.setVisibility(View.VISIBLE);
							choose.setVisibility(View.GONE);
							downImgs.setVisibility(View.GONE);
							((PhotoHostActive) getParent()).switchActivity(
									R.id.local_album);
							
							// Queues the version check once; later disconnected loads do not
							// repeat it.
							if (!isUpateCheck)
							{
								myHandler
										.sendMessage(myHandler
												.obtainMessage(11));
								isUpateCheck = true;
							}
						}
					};
					runOnUiThread(change);
				}
			}
		};
		// Each call starts a new thread, and showProcessNote is the only guard callers use against
		// overlapping loads.
		Thread thread = new Thread(null, viewOrders, "viewOrders");
		thread.start();
	}
	
	/**
	 * 加载完成后在主线程刷新照片列表
	 */
	private Runnable returnRes = new Runnable() {
		// Runs on the UI thread after a non-empty load. It switches between the grid and the empty
		// background, resets the folder label and buttons, and ends the pull refresh. It then
		// wraps items in a new adapter, so scroll position and recycled views start fresh.
		@Override
		public void run()
		{
			if (items.size() < 1)
			{
				ImageView bg = (ImageView) findViewById(R.id.album_bg);
				if (fileType == 0)
				{
					bg.setImageResource(R.drawable.bg_noimage);
				}
				else
				{
					bg.setImageResource(R.drawable.bg_novideo);
				}
				bg.setVisibility(View.VISIBLE);
				newNote.setVisibility(View.GONE);
			}
			else
			{
				ImageView bg = (ImageView) findViewById(R.id.album_bg);
				bg.setVisibility(View.GONE);
				mPullRefreshGridView.setVisibility(View.VISIBLE);
				choose.setVisibility(View.VISIBLE);
				downImgs.setVisibility(View.VISIBLE);
			}
			
			gallery.setText((showDir != null && showDir.length() > 0 ? showDir
					: getResources().getString(R.string.share_folder))
					+ "▼");
			gallery.setBackgroundResource(R.drawable.button_style);
			downImgs.setEnabled(true);
			choose.setEnabled(true);
			mPullRefreshGridView.onRefreshComplete();
			gridView = mPullRefreshGridView.getRefreshableView();
			if (adapter != null)
			{
				adapter = null;
			}
			adapter = new ThumbAdapter(items, ThumbGridActive.this);
			gridView.setAdapter(adapter);
			if (!initOver)
			{
				// Registered once; later loads only replace the adapter, and this listener reads
				// items and showDir at click time.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							final int position, long id)
					{
						// 增加只能单选的控制
						if (clickitems == 1)
						{
							return;
						}
						// Taps act only outside multi-select; in multi-select the checkboxes take
						// the input.
						if (choose.getText().equals(
								getResources().getString(R.string.select_multi)))
						{
							if (!alveTia.isShare())
							{
								Toast.makeText(
										ThumbGridActive.this,
										getResources().getString(
												R.string.net_error_connect_alvetia),
										500).show();
								downImgs.setEnabled(true);
								choose.setEnabled(true);
								return;
							}
							// A device other than the one the list was loaded from resets the
							// screen through message 4 instead of opening the item.
							if (currentMac != null
									&& !currentMac.equals(alveTia.deviceMac()))
							{
								Toast.makeText(
										ThumbGridActive.this,
										getResources().getString(
												R.string.different_card),
										5).show();
								tabClickable(true);
								myHandler.sendMessage(myHandler
										.obtainMessage(4));
								downImgs.setEnabled(true);
								return;
							}
							// Only a fileType of -1 asks for a download confirmation; with 0 or 1
							// the tap opens the viewer below.
							if (fileType == -1)
							{
								new AlertDialog.Builder(ThumbGridActive.this)
										.setTitle(
												getResources().getString(
														R.string.download_video))
										.setMessage(
												getResources()
														.getString(
																R.string.download_video_content))
										.setPositiveButton(
												getResources().getString(
														R.string.ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Checked again when OK is pressed, since the device
														// may change while the dialog is open.
														if (alveTia.deviceMac() == null) {
															Toast.makeText(ThumbGridActive.this, getResources().getString(R.string.add_task_to_process_failed),
																	5).show();
														} else if (currentMac != null
																&& !currentMac.equals(alveTia.deviceMac())) {
															Toast.makeText(ThumbGridActive.this, getResources().getString(R.string.different_card),
																	5).show();
															tabClickable(true);
															myHandler.sendMessage(myHandler
																	.obtainMessage(4));
														} else {
															EZFile ezFile = items
																	.get(position);
															ezFile.setMac(currentMac);
															// Stamped with the recorded device identity and
															// queued. If the download screen is not running, the
															// host switches to it; otherwise only a toast
															// confirms the task.
															DownloadActive.manydown
																	.add(ezFile);
															if (!DownloadActive.isStart)
															{
																((PhotoHostActive) getParent()).switchActivity(R.id.process_manager);
															}
															else
															{
																Toast.makeText(
																		ThumbGridActive.this,
																		getResources().getString(R.string.add_task_manager),
																		5).show();
															}
															Message msg = DownloadActive.mHandler.obtainMessage();
															msg.what = 3;
														    DownloadActive.mHandler.sendMessage(msg);
														}
													}
												}).setNegativeButton(getResources().getString(R.string.cancel), null).create()
												.show();
							}
							else
							{
								clickitems = 1;
								downImgs.setEnabled(false);
								choose.setEnabled(false);
								// A position past the end of items can occur after the list was
								// cleared; the click lock and buttons are released again.
								if (position > items.size() - 1)
								{
									clickitems = 0;
									downImgs.setEnabled(true);
									choose.setEnabled(true);
									return;
								}
								Intent intent = new Intent();
								intent.setClass(ThumbGridActive.this,
										ImageViewPager.class);
								// The viewer receives the folder, paging values, the tapped name
								// and index and the file type, which lets it locate the same
								// entry.
								Bundle folder = new Bundle();
								folder.putString("folderDir", showDir);
								folder.putInt("pageId", pageid);
								folder.putInt("pageNum", pageNum);
								folder.putString("photoName", items.get(position)
										.getName());
								folder.putInt("selectIndex", position);
								folder.putInt("type", fileType);
								intent.putExtras(folder);
								startActivity(intent);
							}
						}
					}
				});
				showProcessNote(false);// 隐藏进度旋转符
				initOver = true;
			}
			else
			{
				showProcessNote(false);
			}
		}
	};
	
	/**
	 * Returns the first non-loopback address of the first interface that has one, in enumeration
	 * order, so it can be IPv4 or IPv6. It returns null when no such address exists or the
	 * interface query throws SocketException.
	 */
	public String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException ex)
		{}
		return null;
	}
	
	/**
	 * Shows the download screen if it is not started and always sends what 3 to DownloadActive's
	 * handler.
	 */
	private void paserPush()
	{
		if (!DownloadActive.isStart)
		{
			((PhotoHostActive) getParent()).switchActivity(R.id.process_manager);
		}
		Message msg = DownloadActive.mHandler.obtainMessage();
		msg.what = 3;
		DownloadActive.mHandler.sendMessage(msg);
	}
	
	public interface AutoLoadCallBack
	{
		void execute(int actionType);
	}
	
	class AutoLoadListener implements AbsListView.OnScrollListener
	{
		private AutoLoadCallBack mCallback;
		
		public AutoLoadListener(AutoLoadCallBack callback)
		{
			mCallback = callback;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{}
		
		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
		{}
		
	}
	
	// 多选全选按钮开始==================================================
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		// The button texts double as state. choose cycles through select_multi, select_all and
		// cancel, and downImgs reads download in multi-select or otherwise names the library it
		// switches to.
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.ez_gallery:
					// 显示文件夹选择列表
					if (choose.getText().equals(
							getResources().getString(R.string.select_multi)))
					{
						// The folder popup opens only outside multi-select, while not loading and
						// while the grid controls are shown. The gallery stays unclickable until
						// message 12 or 13 answers.
						if (!isLoading && choose.getVisibility() == View.VISIBLE)
						{
							addTaskDialog.show();
							Thread thread = new Thread(null, initFolders,
									"viewOrders");
							thread.start();
							gallery.setClickable(false);
						}
					}
					break;
				case R.id.downImgs:// 切换并获取对应的图片列表
					// In multi-select, downImgs queues the checked items. Otherwise it toggles
					// between the video and photo libraries and reloads from the first page.
					if (downImgs.getText().equals(
							getResources().getString(R.string.download)))// 批量下载
					{
						downImgs.setEnabled(false);
						if (items.size() != 0)
						{
							// With no device identity, the whole selection is cleared and the
							// screen returns to normal mode before the failure toast.
							if (alveTia.deviceMac() == null)
							{
								isVilibale = false;
								tabClickable(true);
								// 消除所有的选中的图片
								for (int i = 0; i < status.size(); i++)
								{
									status.set(i, false);
								}
								choose.setText(R.string.select_multi);
								gallery.setText((showDir != null
										&& showDir.length() > 0 ? showDir
										: getResources().getString(
												R.string.share_folder))
										+ "▼");
								gallery.setBackgroundResource(R.drawable.button_style);
								if (fileType == 0)
								{
									downImgs.setText(R.string.video_gallery);
								}
								else
								{
									downImgs.setText(R.string.photo_gallery);
								}
								adapter.notifyDataSetChanged();
								Toast.makeText(
										ThumbGridActive.this,
										getResources().getString(
												R.string.add_task_to_process_failed),
										5).show();
								downImgs.setEnabled(true);
								return;
							}
							if (currentMac != null
									&& !currentMac.equals(alveTia.deviceMac()))
							{
								Toast.makeText(
										ThumbGridActive.this,
										getResources().getString(
												R.string.different_card),
										5).show();
								tabClickable(true);
								myHandler.sendMessage(myHandler
										.obtainMessage(4));
								downImgs.setEnabled(true);
								return;
							}
							// Nothing is queued when no flag is set; the user stays in
							// multi-select.
							if (!status.contains(true))
							{
								Toast.makeText(
										ThumbGridActive.this,
										getResources().getString(
												R.string.please_select),
										5).show();
								downImgs.setEnabled(true);
								return;
							}
							// status indices map directly onto items. Each checked entry gets the
							// recorded device identity before it joins DownloadActive.manydown.
							for (int i = 0; i < status.size(); i++)
							{
								if (status.get(i))
								{
									EZFile ezFile = items.get(i);
									ezFile.setMac(currentMac);
									DownloadActive.manydown.add(ezFile);
								}
							}
							if (DownloadActive.manydown.size() > 0)
							{
								// The size counts every queued task, including ones added earlier,
								// and above ten the progress dialog is shown while DownloadActive
								// takes them.
								if (DownloadActive.manydown.size() > 10)
								{
									addTaskDialog.show();
								}
								if (!DownloadActive.isStart)
								{
									((PhotoHostActive) getParent())
											.switchActivity(R.id.process_manager);
								}
								Message msg = DownloadActive.mHandler
										.obtainMessage();
								msg.what = 3;
								DownloadActive.mHandler.sendMessage(msg);
								// Message 10 leaves multi-select once the tasks are handed over.
								myHandler.sendMessage(myHandler
										.obtainMessage(10));
							}
						}
					}
					else if (downImgs.getText().equals(
							getResources().getString(R.string.video_gallery)))// 在照片库中切换到视频库
					{
						newNote.setVisibility(View.INVISIBLE);
						if (!alveTia.isShare())
						{
							Toast.makeText(
									ThumbGridActive.this,
									getResources().getString(
											R.string.net_error_connect_alvetia),
									500).show();
							return;
						}
						downImgs.setEnabled(false);
						// 开始获得缩略图
						showProcessNote(true);
						pageid = 1;
						// Switching libraries sets fileType before the reload, so both the folder
						// list and the page requests use the new type.
						fileType = 1;
						downImgs.setText(R.string.photo_gallery);
						initThumbnails(true);
					}
					else if (downImgs.getText().equals(
							getResources().getString(R.string.photo_gallery)))// 在视频库中切换到照片库
					{
						newNote.setVisibility(View.INVISIBLE);
						if (!alveTia.isShare())
						{
							Toast.makeText(
									ThumbGridActive.this,
									getResources().getString(
											R.string.net_error_connect_alvetia),
									500).show();
							return;
						}
						downImgs.setEnabled(false);
						// 开始获得缩略图
						showProcessNote(true);
						pageid = 1;
						fileType = 0;
						downImgs.setText(R.string.video_gallery);
						initThumbnails(true);
					}
					break;
				case R.id.btn_choose:// 开启多选模式
					if (choose.getText().equals(
							getResources().getString(R.string.select_multi)))
					{
						if (!alveTia.isShare())
						{
							Toast.makeText(
									ThumbGridActive.this,
									getResources().getString(
											R.string.net_error_connect_alvetia),
									500).show();
							return;
						}
						// Multi-select starts only with at least one item. status is sized to
						// items at this point, one false per entry.
						if (items.size() >= 1)
						{
							status.clear();
							for (int i = 0; i < items.size(); i++)
							{
								status.add(false);
							}
							if (fileType == 0)
							{
								gallery.setText(R.string.photo_select);
							}
							else
							{
								gallery.setText(R.string.video_selete);
							}
							gallery.setBackgroundColor(Color.argb(0, 0, 0, 0));
							selectNum = 0;
							isVilibale = true;
							tabClickable(false);
							choose.setText(R.string.select_all);
							downImgs.setText(R.string.download);
							adapter.checkBoxVisibility();
						}
					}
					else if (choose.getText().equals(// 全选
							getResources().getString(R.string.select_all)))
					{
						// Select all marks every flag and sets selectNum to the full count. For
						// example, 12 items show 12/12.
						gallery.setText(items.size() + "/" + items.size());
						gallery.setBackgroundColor(Color.argb(0, 0, 0, 0));
						for (int i = 0; i < status.size(); i++)
						{
							status.set(i, true);
						}
						selectNum = items.size();
						isVilibale = true;
						tabClickable(false);
						choose.setText(R.string.cancel);
						adapter.checkBoxVisibility();
					}
					else if (choose.getText().equals(// 取消时设为初始状态
							getResources().getString(R.string.cancel)))
					{
						// Cancel restores the normal labels; the flags are left as they are until
						// multi-select starts again and rebuilds them.
						gallery.setText((showDir != null && showDir.length() > 0 ? showDir
								: getResources().getString(
										R.string.share_folder)) + "▼");
						gallery.setBackgroundResource(R.drawable.button_style);
						isVilibale = false;
						tabClickable(true);
						choose.setText(R.string.select_multi);
						if (fileType == 0)
						{
							downImgs.setText(R.string.video_gallery);
						}
						else
						{
							downImgs.setText(R.string.photo_gallery);
						}
						adapter.checkBoxVisibility();
					}
					break;
				default:
					break;
			}
		}
	};
	
	// 多选全选End================================================
	class ThumbAdapter extends BaseAdapter   //这个类进行显示适配器
	{
		/**
		 * Binds each entry of the shared list to a grid cell and wires its checkbox to status and
		 * selectNum while multi-select is active.
		 */
		private Context context;
		private List<EZFile> thumbs;
		
		public ThumbAdapter(List<EZFile> thumbs, Context context)
		{
			this.context = context;
			this.thumbs = thumbs;
		}
		
		@Override
		public int getCount()
		{
			return (thumbs != null ? thumbs.size() : 0);
		}
		
		@Override
		public Object getItem(int position)
		{
			return thumbs.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Recycled cells are reused, so every field below is set again on each bind, including
			// the checkbox listener.
			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(
						R.layout.thumbgrid_item, null);
			}
			
			// Positions beyond the list return the view unchanged.
			if (position < thumbs.size())
			{
				// The position tag lets checkBoxVisibility find on-screen cells with
				// findViewWithTag.
				view.setTag(position);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				final CheckBox check = (CheckBox) view.findViewById(R.id.checked);
				String url = thumbs.get(position).getThumbURL();
				if (fileType == 0)
				{
					imageLoader.displayImage(url, imageView, options,
							null);
				}
				else
				{
					imageView.setImageResource(R.drawable.img_avplay_thumb);
				}
				if (isVilibale)
				{
					check.setVisibility(View.VISIBLE);
					final int pos = position;
					// The listener captures this position. Each toggle updates status and adjusts
					// selectNum by one, and the label then shows, for example, 3/20, or the select
					// prompt when the count drops to 0.
					check.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							boolean isChecked = ((CheckBox) v).isChecked();// 获取CheckBox选中状态
							status.set(pos, isChecked);
							if (isChecked)
							{
								selectNum++;
							}
							else
							{
								selectNum--;
							}
							if (selectNum == 0)
							{
								if (fileType == 0)
								{
									gallery.setText(R.string.photo_select);
								}
								else
								{
									gallery.setText(R.string.video_selete);
								}
							}
							else
							{
								gallery.setText(selectNum + "/" + items.size());
							}
						}
					});
					// Restores the stored flag so a recycled cell never shows another item's
					// check.
					check.setChecked(status.get(position));
				}
				else
				{
					check.setChecked(false);
					check.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
		
		/**
		 * Updates the checkboxes of the cells now on screen directly, without
		 * notifyDataSetChanged. Cells scrolled in later get the same state from getView through
		 * isVilibale and status.
		 */
		public void checkBoxVisibility()
		{
			int startPosition = mPullRefreshGridView
					.getRefreshableView().getFirstVisiblePosition();       											// 第一个显示出来的Item
			int endPosition = mPullRefreshGridView.getRefreshableView()
					.getLastVisiblePosition();                 										// 最后一个显示出来的Item
			// When the last visible position is not below getCount, the loop does not run at all.
			for (int i = startPosition; i <= endPosition && endPosition < this.getCount(); i++)
			{
				View view = mPullRefreshGridView.findViewWithTag(i);
				if (view != null)
				{
					CheckBox check = (CheckBox) view.findViewById(R.id.checked);
					if (check != null)
					{
						if (isVilibale)
						{
							check.setVisibility(View.VISIBLE);
							final int pos = i;
							check.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									boolean isChecked = ((CheckBox) v).isChecked();// 获取CheckBox选中状态
									status.set(pos, isChecked);
									if (isChecked)
									{
										selectNum++;
									}
									else
									{
										selectNum--;
									}
									if (selectNum == 0)
									{
										if (fileType == 0)
										{
											gallery.setText(R.string.photo_select);
										}
										else
										{
											gallery.setText(R.string.video_selete);
										}
									}
									else
									{
										gallery.setText(selectNum + "/"
												+ items.size());
									}
								}
							});
							check.setChecked(status.get(i));
						}
						else
						{
							check.setChecked(false);
							check.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles numbered messages on the thread that created it, which is the UI thread in onCreate.
	 * Its instance is published in the static myHandler so other code can post to it.
	 */
	class MyHandler extends Handler
	{
		public MyHandler()
		{}
		
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle data;
			switch (msg.what)
			{
				// Leaves multi-select if it is active, then shows the connected or disconnected
				// layout. It reloads when a device is shared, nothing is loading, and either a
				// reload was flagged or the list is missing or empty.
				case 4:// 更换了卡或网络状态变化，恢复初始状态
					if (ThumbGridActive.this.choose.getText().equals(
							getResources().getString(R.string.cancel))
							|| ThumbGridActive.this.choose.getText().equals(
									getResources().getString(R.string.select_all)))
					{
						isVilibale = false;
						tabClickable(true);
						choose.setText(R.string.select_multi);
						gallery.setText((showDir != null && showDir.length() > 0 ? showDir
								: getResources().getString(
										R.string.share_folder)) + "▼");
						gallery.setBackgroundResource(R.drawable.button_style);
						if (fileType == 0)
						{
							downImgs.setText(R.string.video_gallery);
						}
						else
						{
							downImgs.setText(R.string.photo_gallery);
						}
						adapter.notifyDataSetChanged();
					}
					boolean isShare = alveTia.isShare();
					changeNewNote(isShare);
					if (isShare && (wifichange || haveNewPhoto || items == null || (items != null && items.size() < 1)) && !isLoading)
					{
						wifichange = false;
						pageid = 1;
						initThumbnails(true);
						showProcessNote(true);
						haveNewPhoto = false;
					}
					break;
				// Message from the folder popup carrying the chosen name and count. The same
				// folder is ignored; a different one leaves multi-select and reloads from page 1.
				case 1:// 切换要显示的文件夹
					data = msg.getData();
					String newshowDir = data.getString("folderName");
					currFolderPicCount = data.getInt("folderCount");
					if (!showDir.equals(newshowDir))// 选择了不同的文件夹才进行加载操作
					{
						newNote.setVisibility(View.GONE);
						isVilibale = false;
						tabClickable(true);
						ThumbGridActive.this.choose.setText(R.string.select_multi);
						// showDir still names the old folder here; returnRes or the empty-folder
						// path sets the label again once the new folder is loaded.
						ThumbGridActive.this.gallery
								.setText((showDir != null && showDir.length() > 0 ? showDir
										: getResources().getString(
												R.string.share_folder))
										+ "▼");
						ThumbGridActive.this.gallery
								.setBackgroundResource(R.drawable.button_style);
						if (fileType == 0)
						{
							downImgs.setText(R.string.video_gallery);
						}
						else
						{
							downImgs.setText(R.string.photo_gallery);
						}
						showDir = newshowDir;
						
						pageid = 1;
						initThumbnails(true);
						showProcessNote(true);
					}
					break;
				// Messages 5 and 7 both show the same network-change toast.
				case 5:
					
					Toast.makeText(ThumbGridActive.this,
							getResources().getString(R.string.wifi_change),
							500).show();
					
					break;
				case 7:
					Toast.makeText(ThumbGridActive.this,
							getResources().getString(R.string.wifi_change),
							500).show();
					
					break;
				// Like message 3, but it also calls paserPush to bring up the download screen.
				case 2:// 有新照片，显示提示信息
					paserPush();
					newNote.setVisibility(View.VISIBLE);haveNewPhoto = true;
					break;
				case 3:// 有新照片，只显示提示信息
					newNote.setVisibility(View.VISIBLE);
					haveNewPhoto = true;
					break;
				// The check runs on its own thread because it does network I/O. Any exception,
				// including a first line that is not a number, ends it silently without a dialog.
				case 11:// 检查新版本
					new Thread(new Runnable() {
						@Override
						public void run()
						{
					try
					{
						// The update source is queried only when the phone has a connection and no
						// device is shared.
						if (new NetworkChecked(ThumbGridActive.this).isConnecting() && !alveTia.isShare())
						{
							URL url = new URL(PhotoHostActive.versionURL);
							HttpURLConnection http = (HttpURLConnection) url
									.openConnection();
							http.setConnectTimeout(3000);
							final List<String> versionLines = new ArrayList<String>();
							BufferedReader br = null;
							try
							{
								InputStream is = http.getInputStream();
								// The response is decoded as GB2312 and kept line by line.
								InputStreamReader isr = new InputStreamReader(is,
										"GB2312");
								br = new BufferedReader(isr);
								String line;
								while ((line = br.readLine()) != null)
								{
									versionLines.add(line);
								}
							}
							finally
							{
								if (br != null)
								{
									br.close();
								}
								http.disconnect();
							}
							
							int newGuide = -1;
							if (versionLines.size() > 0)
							{
								newGuide = (Integer
										.valueOf(versionLines.get(0).toString()));
							}
							int nowGuide = (Integer.valueOf(AppUtil
									.GetVersionCode(ThumbGridActive.this)));
							
							if (newGuide <= nowGuide)
								return;
							String country = AppUtil.getLanguageEnv();
							boolean findArea = false;
							int num = 0;
							List<String> chItems = new ArrayList<String>();
							for (num = 0; num < versionLines.size(); num++)
							{
								if (findArea)
								{
									if (versionLines.get(num).startsWith("#"))
									{
										break;
									}
									chItems.add(versionLines.get(num));
								}
								if (("#" + country).equals(versionLines.get(num)))
								{
									findArea = true;
								}
							}
							
							final String[] items;
							// Release notes are shown whenever the "#<language>" header was found,
							// including a section that runs to the last line. No matching header
							// shows only the confirm line.
							if (findArea)
							{
								items = new String[chItems.size() + 1];
								items[0] = getResources().getString(
										R.string.confirm_update_version);
								for (int i = 0; i < chItems.size(); i++)
								{
									items[i + 1] = chItems.get(i);
								}
							}
							else
							{
								items = new String[] { getResources()
										.getString(R.string.confirm_update_version), };
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
							new AlertDialog.Builder(ThumbGridActive.this)
									.setTitle(R.string.check_new_version)
									.setItems(items, null)
									.setPositiveButton(
											getResources().getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													try
													{
														String url;
														if (versionLines.size() > 1)
														{
															url = versionLines.get(1);
														}
														else
														{
															url = "http://down.mumayi.com/271702";
														}
														Uri uri = Uri.parse(url);
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																uri);
														startActivity(intent);
													}
													catch (Exception e)
													{}
												}
											})
									.setNegativeButton(
											getResources().getString(R.string.cancel),
											null).show();
								}
							});
						}
					}
					catch (Exception e)
					{}
						}
					}).start();
					break;
				// Switches the host to the download screen and sends what 3 to DownloadActive's
				// handler.
				case 9:
					PhotoHostActive parentActive = (PhotoHostActive) getParent();
					parentActive.switchActivity(R.id.process_manager);
					Message msg1 = DownloadActive.mHandler.obtainMessage();
					msg1.what = 3;
					DownloadActive.mHandler.sendMessage(msg1);
					break;
				// Sent after a batch is queued. It re-enables downImgs and restores the normal
				// labels and checkbox visibility.
				case 10:// 已添加下载任务，恢复初始状态
					downImgs.setEnabled(true);
					
					choose.setText(R.string.select_multi);
					gallery.setText((showDir != null && showDir.length() > 0 ? showDir
							: getResources().getString(R.string.share_folder))
							+ "▼");
					gallery.setBackgroundResource(R.drawable.button_style);
					if (fileType == 0)
					{
						downImgs.setText(R.string.video_gallery);
					}
					else
					{
						downImgs.setText(R.string.photo_gallery);
					}
					
					isVilibale = false;
					tabClickable(true);
					
					adapter.notifyDataSetChanged();
					
					break;
				// Result of initFolders: shows the folder popup anchored on the gallery label,
				// then makes the label clickable again and closes the busy dialog.
				case 12:// 显示文件夹列表
					if (folderList != null)
					{
						new FolderPopuWindow(gallery, folderList).showLikeQuickAction();
					}
					gallery.setClickable(true);
					if (addTaskDialog.isShowing())
					{
						addTaskDialog.dismiss();
					}
					break;
				// initFolders found no shared device: shows a toast and re-enables the label.
				case 13:// 获取文件夹列表失败
					Toast.makeText(
							gallery.getContext(),
							getResources().getString(
									R.string.net_error_connect_alvetia),
							500).show();
					gallery.setClickable(true);
					if (addTaskDialog.isShowing())
					{
						addTaskDialog.dismiss();
					}
					break;
				// Closes the busy dialog, for example the one shown for batches of more than ten
				// downloads.
				case 0:// 关闭进度对话框
					if (addTaskDialog.isShowing())
					{
						addTaskDialog.dismiss();
					}
					break;
			}
		}
	}
	
	/**
	 * 打开URL连接并返回其输入流
	 */
	public InputStream getInputStreamFormUrl(String urlStr)
			throws MalformedURLException, IOException
	{
		// The caller owns the returned stream; the connection itself is not disconnected here.
		url = new URL(urlStr);
		HttpURLConnection httpc = (HttpURLConnection) url.openConnection();
		return httpc.getInputStream();
	}
	
	/**
	 * 显示正在加载的UI
	 * 
	 * @param isShow
	 */
	private void showProcessNote(boolean isShow)
	{
		// Besides toggling the spinner, this sets isLoading, which the refresh, folder and reload
		// paths check.
		ProgressBar pb = ((ProgressBar) this.findViewById(R.id.load_progress));
		pb.setVisibility((isShow ? View.VISIBLE : View.GONE));
		isLoading = isShow;
	}
	
	/**
	 * 修改顶部提示框
	 * 
	 * @param isShare
	 */
	private void changeNewNote(boolean isShare)
	{
		// false shows the not-connected layout and empties items; true restores the buttons and
		// shows the grid only when items is non-empty.
		if (!isShare)
		{
			if (items != null && items.size() > 0)
			{
				items.clear();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			mPullRefreshGridView.setVisibility(View.GONE);
			ImageView bg = (ImageView) findViewById(R.id.album_bg);
			bg.setVisibility(View.VISIBLE);
			bg.setImageResource(R.drawable.bg_notwifi);
			newNote.setVisibility(View.GONE);
			gallery.setText(R.string.did_not_connect_card);
			gallery.setBackgroundColor(Color.argb(0, 0, 0, 0));
			choose.setVisibility(View.GONE);
			downImgs.setVisibility(View.GONE);
		}
		else
		{
			if (items != null && items.size() > 0)
			{
				mPullRefreshGridView.setVisibility(View.VISIBLE);
				ImageView bg = (ImageView) findViewById(R.id.album_bg);
				bg.setVisibility(View.GONE);
			}
			choose.setVisibility(View.VISIBLE);
			downImgs.setVisibility(View.VISIBLE);
			newNote.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning from the viewer lifts the single-tap lock set by the item click.
		clickitems = 0;
		downImgs.setEnabled(true);
		choose.setEnabled(true);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.exit(0);
	}
	private URL url = null;
	
	/**
	 * 根据是否显示照片显示视频来获取对应的文件目录
	 */
	Runnable initFolders = new Runnable()
	{
		// Fetches the folders for the current fileType off the UI thread and answers through
		// message 12 or 13.
		@Override
		public void run()
		{
			if (alveTia.isShare())
			{
				folderList = EZApplication.alveTia.shareFolders(fileType);
				myHandler.sendMessage(myHandler.obtainMessage(12));
			}
			else
			{
				myHandler.sendMessage(myHandler.obtainMessage(13));
			}
		}
	};
	
	/**
	 * Pull-to-refresh is turned off while multi-select is active; the host gets what 2 with a
	 * clickable flag so it can update its own state.
	 */
	private void tabClickable(boolean clickable)
	{
		mPullRefreshGridView.setPullToRefreshEnabled(clickable);
		Message message = new Message();
		message.what = 2;
		Bundle data = new Bundle();
		data.putBoolean("clickable", clickable);
		message.setData(data);
		PhotoHostActive.handler.sendMessage(message);
	}
}

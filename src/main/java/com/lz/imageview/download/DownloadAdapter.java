/*
 * Feeds an ExpandableListView with one group per download folder and one row per DownloadInfo in
 * that folder. Each row takes its progress and status from DownloadService.downloadTasks when a
 * task exists at the same group and child indices, and otherwise from the info and
 * EZApplication.downloadManager. One shared adapter is kept, and getInstance rebuilds it when none
 * exists or a different list view is passed. A scroll listener keeps a listIdle flag, and
 * updateProgress uses that flag with the visible range to write progress straight into row
 * progress bars found by tag. In edit mode (mode 1) the selection lives in checkedPositions, one
 * list of child indices per folder, and the bulk delete, resume and pause actions all clear that
 * selection and refresh the list when they finish.
 */
package com.lz.imageview.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.share.ImageInfoReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * Static, so it outlives a single screen together with the context and list view it holds.
	 */
	private static DownloadAdapter instance;
	/**
	 * Set false by a touch scroll in mid-list; updateProgress writes nothing while it is false.
	 */
	private boolean listIdle = true;
	/**
	 * 1 shows the row checkboxes, any other value hides them; written by getInstance and setMode.
	 */
	int mode;
	protected ImageLoader imageLoader;
	ExpandableListView listView;
	AbsListView.OnScrollListener scrollListener;
	private Context context;
	/**
	 * Flat visible-row range, refreshed by the scroll listener and by each updateProgress call;
	 * starts as 0 to 20 until then.
	 */
	int firstVisiblePos = 0;
	int lastVisiblePos = 20;
	/**
	 * Cleared when group index 1 collapses, either through onGroupCollapsed or through
	 * markGroupOneClosed.
	 */
	boolean groupOneOpen = true;

	private DisplayImageOptions imageOptions;
	private List<File> folders;
	/**
	 * Indexed in parallel with folders: tasks.get(g) holds the rows of folders.get(g).
	 */
	private List<List<DownloadInfo>> tasks;
	/**
	 * One list of checked child indices per group, in the same order as folders; the outer list is
	 * synchronized, but the inner lists are plain ArrayLists.
	 */
	private List<List<Integer>> checkedPositions;

	private DownloadAdapter(Context context, List<File> folders, List<List<DownloadInfo>> tasks,
			ExpandableListView listView , int mode) {
		super();
		scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// 当屏幕停止滚动时为滚动状态 SCROLL_STATE_IDLE
					listIdle = true;
					break;
				// During a touch scroll with group 0 expanded, the list still counts as idle at
				// the very top or when the last visible flat row equals group 0's child count
				// minus one. For example, with 10 children and last visible row 9, listIdle stays
				// true. A fling has no case here, so the flag keeps its previous value.
				case SCROLL_STATE_TOUCH_SCROLL:
					// 当屏幕滚动且用户使用的触碰或手指还在屏幕上时为 SCROLL_STATE_TOUCH_SCROLL
					if (listView.isGroupExpanded(0)) {
						firstVisiblePos = listView.getFirstVisiblePosition();
						lastVisiblePos = listView.getLastVisiblePosition();
						if (firstVisiblePos == 0
								|| lastVisiblePos == getChildrenCount(0) - 1) {
							listIdle = true;
						} else {
							listIdle = false;
						}
					} else {
						listIdle = false;
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
		
		this.context = context;
		this.folders = folders;
		this.tasks = tasks;
		inflater = LayoutInflater.from(context);
		this.listView = listView;
		this.mode = mode;

	    // Thumbnails are cached in memory and on disk, so recycled rows reload them from cache
	    // while scrolling.
	    imageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		// This replaces any scroll listener the list view already had.
		listView.setOnScrollListener(scrollListener);

		// Seeded with one empty list per folder so isChecked and setChecked can index by group
		// from the start.
		checkedPositions = Collections
				.synchronizedList(new ArrayList<List<Integer>>());
		for (int i = 0; i < folders.size(); i++) {
			List<Integer> positions = new ArrayList<Integer>();
			checkedPositions.add(positions);
		}
	}

	/**
	 * The adapter is built again for another list view, as a recreated screen brings; calls with
	 * the same list view keep the adapter and only replace the mode.
	 */
	public static DownloadAdapter getInstance(Context context,
			List<File> folders, final List<List<DownloadInfo>> tasks,
			ExpandableListView listView ,final int mode) {
		// Compares by reference. On reuse, the context, folders and tasks passed in are ignored.
		if (instance == null || instance.listView != listView) {
			instance = new DownloadAdapter(context, folders, tasks, listView , mode);
		}
		// Mode is applied even to a reused instance.
		instance.mode=mode;
		return instance;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return tasks.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	/**
	 * 
	 * 获取显示指定组中的指定子元素数据的视图
	 * 
	 * 参数 groupPosition 组位置 childPosition 子元素位置 isLastChild 子元素是否处于组中的最后一个
	 * convertView 重用已有的视图对象 parent 返回的视图对象始终依附于的视图组
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Inflated without a parent; a recycled row is reused as it is and rebound below.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.card_downloadview, null);
		}
 		CheckBox check_box = (CheckBox) convertView.findViewById(R.id.check_box);
 		ImageView downthumbimageView = (ImageView) convertView
				.findViewById(R.id.downThumb);
		ImageView downloadstatusimageView = (ImageView) convertView
				.findViewById(R.id.download_status);
		TextView file_name = (TextView) convertView.findViewById(R.id.filename);
		TextView file_size = (TextView) convertView.findViewById(R.id.filesize);
		ProgressBar progressbar = (ProgressBar) convertView
				.findViewById(R.id.downloadbar);
		TextView statusTextView = (TextView) convertView
				.findViewById(R.id.statusView);
		// 编辑模式下显示复选框
		if(mode == 1){
			check_box.setVisibility(View.VISIBLE);
		} else {
			check_box.setVisibility(View.GONE);

		}

		// The checkbox is set before the bounds check, so stale rows are still unchecked
		// correctly.
		if (isChecked(groupPosition, childPosition)) {
			check_box.setChecked(true);
		} else {
			check_box.setChecked(false);
		}

		// When the indices run past tasks, for example after data changed before a refresh, the
		// row comes back with only its checkbox updated. Its other views keep their recycled
		// content.
		if (groupPosition >= tasks.size()
				|| childPosition >= tasks.get(groupPosition).size()){
			return convertView;
		}
		
		DownloadInfo info = tasks.get(groupPosition).get(childPosition);
		downthumbimageView.setImageBitmap(null);
		// updateProgress finds this row through findViewWithTag on the child index, which carries
		// no group. The progress bar is stored under the downloadbar key so it can be reached
		// without another lookup.
		convertView.setTag(childPosition);
		convertView.setTag(R.id.downloadbar, progressbar);
		progressbar.setVisibility(View.VISIBLE);

		// A live task at the same indices takes precedence, so downloadTasks must follow the same
		// group and child order as tasks.
		if (groupPosition < DownloadService.downloadTasks.size()
		        && childPosition < DownloadService.downloadTasks.get(
						groupPosition).size()) {
			DownloadTask task = DownloadService.downloadTasks.get(groupPosition)
					.get(childPosition);
			progressbar.setMax(task.getTotalSize());
			progressbar.setProgress(task.getDownloaded());

			// States -1 and 2 both show the waiting text, 1 shows pause, 0 downloading, 6 and 7
			// the two connection messages, and 4 the error. Any other value leaves the status text
			// and icon as the recycled view had them.
			if (task.getState() == -1) {
				statusTextView.setText(R.string.download_waiting);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			} else if (task.getState() == 2) {
				statusTextView.setText(R.string.download_waiting);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			} else if (task.getState() == 1) {
				statusTextView.setText(R.string.download_pause);
				downloadstatusimageView.setImageResource(R.drawable.status_pause);

			} else if (task.getState() == 0) {
				statusTextView.setText(R.string.downloding_title);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			} else if (task.getState() == 6) {
				statusTextView.setText(R.string.no_alvetia_connection);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			} else if (task.getState() == 7) {
				statusTextView.setText(R.string.alvetia_changed);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			} else if (task.getState() == 4) {
				statusTextView.setText(R.string.download_error);
				downloadstatusimageView.setImageResource(R.drawable.status_failure);

			}

		} else {
			// Without a live task, getIndex serves as both the bar maximum and the shown size.
			// getThreadCount picks the status: 2 is paused and 3 is error, with stored progress
			// read by referer, title and directory; anything else shows waiting with an empty bar.
			progressbar.setMax(info.getIndex());
			if (info.getThreadCount() == 2) {
				progressbar.setProgress(EZApplication.downloadManager
						.getPosition(info.getReferer(),
								info.getTitle(), info.getSaveDirectory()));
				statusTextView.setText(R.string.download_pause);
				downloadstatusimageView.setImageResource(R.drawable.status_pause);

			} else if (info.getThreadCount() == 3) {
				progressbar.setProgress(EZApplication.downloadManager
						.getPosition(info.getReferer(),
								info.getTitle(), info.getSaveDirectory()));
				statusTextView.setText(R.string.download_error);
				downloadstatusimageView.setImageResource(R.drawable.status_failure);

			} else {
				progressbar.setProgress(0);
				statusTextView.setText(R.string.download_waiting);
				downloadstatusimageView.setImageResource(R.drawable.status_start);

			}

		}

		// The description field is used as the thumbnail image URI.
		String imageuri = info.getDescription();
		imageLoader.displayImage(imageuri, downthumbimageView,
				imageOptions, null);

		file_name.setText(info.getTitle());
		double size = info.getIndex();
		new ImageInfoReader();
		file_size.setText(ImageInfoReader.formatFileSize(size));

		return convertView;
	}

	/**
	 * 
	 * 获取指定组中的子元素个数
	 *
	 * 参数 groupPosition 组位置
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Any exception, such as a group index past tasks, yields 0, so callers like the scroll
		// listener and getGroupView get a count instead of a crash.
		int childCount = 0;
		try {
			childCount = tasks.get(groupPosition).size();
		} catch (Exception e) {
		}
		return childCount;
	}

	/**
	 * 
	 * 获取指定组位置处的组数据
	 *
	 * 参数 groupPosition 组位置
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return folders.get(groupPosition);
	}

	/**
	 * 
	 * 获取组的个数
	 *
	 */
	@Override
	public int getGroupCount() {
		return folders.size();
	}

	/**
	 * 
	 * 获取指定组位置的ID，这个组ID必须指代一组
	 *
	 * 参数 groupPosition 组位置
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * 
	 * 获取一个视图对象，显示指定组位置的数据
	 *
	 * 参数 groupPosition 组位置 isExpanded 该组是展开状态还是伸缩状态 convertView 重用已有的视图对象
	 * parent 返回的视图对象始终依附于的视图组
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout textLayout = new LinearLayout(inflater.getContext());
		}
		// The header is built from fresh views on every call; convertView is not reused.
		TextView[] views = createGroupViews();
		//离线目录列表组界面实现
		String path = folders.get(groupPosition).getPath();
		// Only the first matching root is checked, and replace drops every occurrence of it. For
		// example, "/storage/emulated/0/x" becomes "/emulated/0/x".
		if (path.contains("/mnt")) {
			path = path.replace("/mnt", "");
		} else if (path.contains("/storage")) {
			path = path.replace("/storage", "");
		}
		// Child count in brackets, for example "(3)".
		String size = "(" + getChildrenCount(groupPosition) + ")";

		views[0].setText(path);
		views[1].setText(size);
		views[0].setTextColor(0xff474747);
		views[1].setTextColor(0xff474747);
		int totalPadding = views[0].getTotalPaddingLeft()
				+ views[0].getTotalPaddingRight()
				+ views[1].getTotalPaddingLeft()
				+ views[1].getTotalPaddingRight();
		WindowManager wm = (WindowManager) inflater.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		// If path, count and all paddings together are wider than the screen, the count keeps its
		// natural width and the path takes the rest, ending in an ellipsis. For example, a 720 px
		// screen with a count 60 px wide gives the path 660 px.
		boolean needResize = width < views[0].getPaint().measureText(path)
				+ views[1].getPaint().measureText(size) + totalPadding;
		if (needResize) {
			int textWidth = (int) views[1].getPaint().measureText(size)
					+ views[1].getTotalPaddingLeft()
					+ views[1].getTotalPaddingRight();
			views[0].getLayoutParams().width = width - textWidth;
			views[1].getLayoutParams().width = textWidth;
			views[0].setEllipsize(TextUtils.TruncateAt.END);
		}
		// The RelativeLayout applies the RIGHT_OF rule set in createGroupViews, so the count sits
		// right after the path.
		RelativeLayout textLayout = new RelativeLayout(inflater.getContext());
		textLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		textLayout.setBackgroundColor(0xffeeeeee);
		textLayout.addView(views[0]);
		textLayout.addView(views[1]);
		LinearLayout linearLayout =  new LinearLayout(inflater.getContext());
		linearLayout.addView(textLayout);
		return linearLayout;

	}

	private TextView[] createGroupViews() {

		TextView[] views = new TextView[2];
		DisplayMetrics metrics = new DisplayMetrics();
		// The inflater's context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) inflater.getContext();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// densityDpi is used directly as a pixel figure. At 320 dpi the row is 320/4 = 80 px tall
		// and the path has 320/4.5 ≈ 71 px of left padding.
		float density = metrics.densityDpi;

		TextView pathText = new TextView(inflater.getContext());
		RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				(int) (density / 4.0f));
		textLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pathText.setGravity(Gravity.CENTER_VERTICAL);
		pathText.setPadding((int) (density / 4.5), 0, 0, 0);
		pathText.setLayoutParams(textLP);
		pathText.setTextSize(16);
		pathText.setSingleLine();
		pathText.setFocusable(false);
		pathText.setFocusableInTouchMode(false);
		// These IDs let the count's RIGHT_OF rule find the path. Every header reuses them, each
		// inside its own RelativeLayout.
		pathText.setId(31);
		views[0] = pathText;
		
		TextView countText = new TextView(inflater.getContext());
		RelativeLayout.LayoutParams textLP2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				(int) (density / 4.0f));
		textLP2.addRule(RelativeLayout.RIGHT_OF, pathText.getId());
		countText.setGravity(Gravity.CENTER_VERTICAL);
		countText.setPadding(0, 0, 5, 0);
		countText.setLayoutParams(textLP2);
		countText.setTextSize(16);
		countText.setSingleLine();
		countText.setFocusable(false);
		countText.setFocusableInTouchMode(false);
		countText.setId(301);
		views[1] = countText;
		
		return views;
	}

	public void releaseMemory() {
		listView.getFirstVisiblePosition();
		listView.getLastVisiblePosition();
		// Only a request; the VM may ignore it.
		System.gc();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}



	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Maps a group and child pair to the list's flat index, which counts group headers and
	 * expanded children. With group 0 expanded over three children, child 1 of an expanded group 1
	 * is at flat index 6.
	 */
	private int flatPosition(int groupPosition, int childPosition) {
		return listView.getFlatListPosition(ExpandableListView
				.getPackedPositionForChild(groupPosition, childPosition));
	}

	/**
	 * Widens the visible range by one row on each side.
	 */
	public void updateProgress(int groupPosition, int childPosition, int progress) {
		firstVisiblePos = listView.getFirstVisiblePosition();
		lastVisiblePos = listView.getLastVisiblePosition();

		//滚动停止后当前view在屏幕可见区才刷新内容
		int row = flatPosition(groupPosition, childPosition);
		if(listView.isGroupExpanded(groupPosition) && row >= firstVisiblePos-1 && row <= lastVisiblePos+1 && listIdle){
			try{
				// When the task is running, every child of the group inside that window is
				// refreshed. The given child gets the progress passed in, and the others get their
				// downloaded count from DownloadService. Any exception, such as a missing index or
				// a tagged view without a bar, is swallowed and the bars stay as they were.
				if(listView.isGroupExpanded(groupPosition) && listIdle) {
					DownloadTask task =  DownloadService.downloadTasks.get(groupPosition).get(childPosition);
					// 0：正在下载
					if (task.getState() == 0 && listIdle) {

						for (int index = 0; index < getChildrenCount(groupPosition); index++) {
							int flat = flatPosition(groupPosition, index);
							if (flat < firstVisiblePos - 1 || flat > lastVisiblePos + 1) {
								continue;
							}
							View itemView = listView.findViewWithTag(index);
							if (itemView == null) {
								continue;
							}
							ProgressBar progressBar = (ProgressBar) itemView
									.getTag(R.id.downloadbar);
							if (index == childPosition && listIdle) {
								progressBar.setProgress(progress);
							} else if (index != childPosition) {
								progressBar
										.setProgress(DownloadService.downloadTasks
												.get(groupPosition).get(index).getDownloaded());
							}
						}
					}
				}
			} catch (Exception e){

			}

		}

	}

	//同步选中的List
	public void syncCheckedLists(List<File> folders) {
		// The lists are rebuilt empty only when the count differs; the same count keeps the old
		// selections. The folders passed in are not stored.
		if (folders.size() != checkedPositions.size()) {
			checkedPositions.clear();
			for (int i = 0; i < folders.size(); i++) {
				List<Integer> positions = new ArrayList<Integer>();
				checkedPositions.add(positions);
			}
		}
	}
	//判断某个下载任务是否被选中
	public boolean isChecked(int groupPosition, int childPosition) {
		// A group past the end counts as unchecked. contains compares the boxed index by value.
		if (groupPosition >= checkedPositions.size()) {
			return false;
		} else {
			List<Integer> positions = checkedPositions.get(groupPosition);
			return positions.contains(childPosition);
		}
	}

	public void onCollapsed(){}

	/*
	 * 设置某个下载任务被选中
	 * 参数：
	 * groupPosition 目录位置（分组位置）
	 * childPosition 文件位置
	 */
	public void setChecked(int groupPosition, int childPosition) {
		// Skips duplicates. The group must already exist in checkedPositions, or get throws.
		if (isChecked(groupPosition, childPosition) == false) {
			checkedPositions.get(groupPosition).add(childPosition);
		}
	}
	//标记目录1已关闭
	public void markGroupOneClosed() {
		groupOneOpen = false;
	}
	/*
	 * 设置某个下载任务取消选中
	 * 参数：
	 * groupPosition 目录位置（分组位置）
	 * childPosition 文件位置
	 */
	public void setUnchecked(int groupPosition, int childPosition) {
		if (isChecked(groupPosition, childPosition)) {
			// The Integer cast selects remove(Object). Without it, remove(3) would drop whatever
			// sits at index 3.
			checkedPositions.get(groupPosition).remove((Integer) childPosition);
		}
	}
	//重置列表
	public void resetChecked() {
		checkedPositions.clear();
		// Sized from the current folders, which deleteSelected may have shortened.
		for (int i = 0; i < folders.size(); i++) {
			List<Integer> positions = new ArrayList<Integer>();
			checkedPositions.add(positions);
		}
	}
	/*
	 * 未全部选中时选中全部任务，否则全部取消选中
	*
	*/
	public void toggleAllChecked() {
		// Fills each group with 0 to n-1. tasks must have at least as many groups as
		// checkedPositions.
		if (!isAllChecked()) {
			for (int i = 0; i < checkedPositions.size(); i++) {
				List<Integer> positions = checkedPositions.get(i);
				positions.clear();
				for (int j = 0; j < tasks.get(i).size(); j++) {
					positions.add(j);
				}
			}
		} else {
			for (int i = 0; i < checkedPositions.size(); i++) {
				checkedPositions.get(i).clear();
			}
		}
	}
	/*
	* 判断是否所有的任务都被选中
	* 返回值： true 所有任务都被选中 false 不是所有任务都被选中
	*/
	public boolean isAllChecked() {
		boolean allChecked = true;
		for (int i = 0; i < checkedPositions.size(); i++) {
			List<Integer> positions = checkedPositions.get(i);
			// Compares counts only. A group with no tasks counts as fully checked, so an empty
			// list gives true.
			if (tasks.get(i).size() > positions.size()) {
				return false;
			}
		}
		return allChecked;
	}
	//判断是否有选中任务
	public boolean hasChecked() {
		boolean hasChecked = false;
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (checkedPositions.get(i).size() > 0) {
				hasChecked = true;
				break;
			}
		}
		return hasChecked;
	}

	/*
	 * 判断子元素指定位置处的子元素是否可被选中
	 * 参数：
	groupPosition 组位置
	childPosition 子元素位置
	
	 * 返回值：
	如果为true，表明位于组groupPosition中的子元素childPosition可被选中，并且能触发点击和长按事件。
	 * */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	//删除选中的下载任务
	public void deleteSelected() {
		if (hasChecked()) {
			// The dialog is built on the parent of the context activity, so the adapter must sit
			// inside a hosted activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					((Activity) context).getParent());
			builder.setTitle(R.string.save_setting_hint);
			builder.setMessage(R.string.conform_delete);
			///点击“确定”按钮后，删除下载任务和相应的文件。
			builder.setPositiveButton(context.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {

								for (int i = 0; i < checkedPositions.size(); i++) {
									List<Integer> positions = checkedPositions
											.get(i);
									// Descending order keeps lower indices valid while higher ones
									// are removed. For example, checked [1,3] becomes [3,1], so 3
									// is removed first.
									Collections.sort(positions,
											Collections.reverseOrder());
									for (int j = 0; j < positions.size(); j++) {
										int position = positions.get(j);

										if (i >= DownloadService.downloadTasks.size()
												|| position >= DownloadService.downloadTasks
														.get(i).size()) {
											continue;
										}
										DownloadTask task = DownloadService.downloadTasks
												.get(i).get(position);
										task.cancel();
										DownloadService.downloadTasks.get(i)
												.remove(position);
										// Message 3 is posted 500 ms later, once per deleted task.
										DownloadService.messageHandler.sendMessageDelayed(
												DownloadService.messageHandler.obtainMessage(3), 500);
										DownloadInfo info = DownloadService.downloadInfos
												.get(i).get(position);

										// Any partial ".tmp" download for this entry is removed as
										// well.
										File incompleteFile = new File(info.getSaveDirectory(),
                                                info.getTitle() + ".tmp");
										if (incompleteFile.exists()) {
											incompleteFile.delete();
										}
										EZApplication.downloadManager.deleteFileDown(
												info.getReferer(),info.getTitle(),
												info.getSaveDirectory());
										if (DownloadService.downloadInfos.get(i).size() > position) {
											DownloadService.downloadInfos.get(i)
													.remove(position);
										}

										// Once a folder has no entries left, it is dropped from
										// all four parallel lists. i-- offsets the loop's
										// increment so the next loop pass checks the folder that
										// moved into this index.
										if (DownloadService.downloadInfos.get(i).size() < 1) {
											DownloadService.downloadInfos.remove(i);
											folders.remove(i);
											DownloadService.downloadTasks.remove(i);
											checkedPositions.remove(i);
											i--;
											break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Runs even when an exception stops the loop partway, so the
								// selection is cleared and the list redrawn either way.
								resetChecked();
								notifyDataSetChanged();
							}
						}
					});
			builder.setNegativeButton(context.getResources().getString(R.string.cancel),
					null);
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
	//继续选中的任务。
	public void completeSelected() {
		if (hasChecked()) {
			for (int i = 0; i < checkedPositions.size(); i++) {
				for (int j = 0; j < checkedPositions.get(i).size(); j++) {
					int position = checkedPositions.get(i).get(j);
					if (i >= DownloadService.downloadTasks.size()
							|| position >= DownloadService.downloadTasks
									.get(i).size()) {
						continue;
					}
					DownloadTask task = DownloadService.downloadTasks.get(i).get(
							position);
					// Clears the stop request and moves the task to state 2, which getChildView
					// shows as waiting. The stored record is marked "complete".
					task.setStopRequested(false);
					task.changeState(2);
					DownloadInfo info = DownloadService.downloadInfos.get(i).get(
							position);
					EZApplication.downloadManager.updateStatus(info.getReferer(), info.getTitle ()
									,"complete", info.getSaveDirectory());
				}
			}
			resetChecked();
			notifyDataSetChanged();
		}
	}
	/*
	 * 暂停选择的下载任务。
	 * */
	public void pauseSelected() {
		if (hasChecked()) {
			for (int i = 0; i < checkedPositions.size(); i++) {
				for (int j = 0; j < checkedPositions.get(i).size(); j++) {
					int position = checkedPositions.get(i).get(j);
					if (i >= DownloadService.downloadTasks.size()
							|| position >= DownloadService.downloadTasks
									.get(i).size()) {
						continue;
					}
					DownloadTask task = DownloadService.downloadTasks.get(i).get(
							position);
					// Pauses the task and records "pause" for it, so rows without a live task show
					// paused through getThreadCount.
					task.setStopRequested(false);
					task.pause();
					DownloadInfo info = DownloadService.downloadInfos.get(i).get(
							position);
					EZApplication.downloadManager.updateStatus(info.getReferer(), info.getTitle(),
                            "pause", info.getSaveDirectory());
				}
			}
			resetChecked();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	//目录1折叠时标记为关闭
	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Only group index 1 gets this handling; other groups just reach the base call.
		if (groupPosition == 1) {
			groupOneOpen = false;
			onCollapsed();
		}
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		for (int i = 0; i < getGroupCount(); i++) {
			// While the group just expanded reports as expanded, every other group index is
			// collapsed, so one group stays open.
			if (groupPosition != i && listView.isGroupExpanded(groupPosition)) {
				listView.collapseGroup(i);
			}
		}
		// Expanding any group but index 1 resets listIdle, so progress updates resume at once.
		if (groupPosition != 1) {
			listIdle = true;
		}
		super.onGroupExpanded(groupPosition);
	}
}

/*
 * Expandable list adapter whose groups are storage directories and whose children are the
 * DownloadInfo entries for each one. The thumbnails list runs parallel to the children of
 * expandedGroup. It is padded with nulls on expand or data change and filled by a background
 * thread for the visible range plus two on each side. Scrolling to idle triggers a load and
 * recycles bitmaps far off screen. Expanding or collapsing a group recycles everything. Each load
 * and each full recycle bumps loadGeneration, so older loader threads stop and drop their results.
 */
package com.lz.imageview.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.share.ImageInfoReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbDownloadAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<List<DownloadInfo>> childItems = new ArrayList<List<DownloadInfo>>();
	private ArrayList<File> groupFiles = new ArrayList<File>();
	/**
	 * Indexed by child position in expandedGroup. Null means not yet loaded or recycled. The
	 * loader and recycleAllBitmaps lock on this list.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	private boolean scrollIdle = true;
	int firstVisible = 0;
	int lastVisible = 20;
	boolean loadActive = true;
	/**
	 * A loader thread captures this value. It stops, and does not store its bitmaps, once the
	 * value changes.
	 */
	private volatile int loadGeneration = 0;

	/**
	 * Index of the group the thumbnails list describes. The loader reads it on every step.
	 */
	int expandedGroup = 0;
	ExpandableListView listView;
	ThumbnailLoader thumbLoader;

	public ThumbDownloadAdapter(Context context, ArrayList<File> file,
			List<List<DownloadInfo>> DownloadInfo, ExpandableListView listView) {
		this.groupFiles = file;
		this.childItems = DownloadInfo;
		inflater = LayoutInflater.from(context);
		this.listView = listView;
		thumbLoader = new ThumbnailLoader();
		listView.setOnScrollListener(scrollListener);
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		// On idle, visible thumbnails are loaded before far ones are recycled. On touch scroll of
		// an expanded group, scrollIdle stays true only when the first visible position is 0 or
		// the last one is the group's last child.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				scrollIdle = true;
				loadVisibleThumbnails();
				recycleOffscreenBitmaps();
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				if (expandedGroup < getGroupCount()) {
					if (!listView.isGroupExpanded(expandedGroup)) {
						scrollIdle = false;
					} else {
						firstVisible = listView.getFirstVisiblePosition();
						lastVisible = listView.getLastVisiblePosition();
						if (firstVisible != 0
								&& lastVisible != getChildrenCount(expandedGroup) - 1)
							scrollIdle = false;
						else
							scrollIdle = true;
					}
				}
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};

	/**
	 * Builds the path and count header views, sized from screen density. At 320 dpi the height is
	 * 320 / 4 = 80 px and the path's left padding is 320 / 4.5, cut to 71 px.
	 */
	private TextView[] createHeaderViews() {
		TextView[] headerText = new TextView[2];

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) inflater.getContext()).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		float dpi = dm.densityDpi;

		TextView menuPath = new TextView(inflater.getContext());
		RelativeLayout.LayoutParams MenuPathParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (dpi / 4));
		MenuPathParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		menuPath.setGravity(Gravity.CENTER_VERTICAL);
		menuPath.setPadding((int) (dpi / 4.5), 0, 0, 0);
		menuPath.setLayoutParams(MenuPathParam);
		menuPath.setTextSize(16);
		menuPath.setSingleLine();
		menuPath.setFocusable(false);
		menuPath.setFocusableInTouchMode(false);
		int id = 302;
		// Gives the path view an id so the count view can be placed RIGHT_OF it.
		menuPath.setId(id);
		headerText[0] = menuPath;

		TextView menuCount = new TextView(inflater.getContext());
		RelativeLayout.LayoutParams MenuCountParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (dpi / 4));
		MenuCountParam.addRule(RelativeLayout.RIGHT_OF, menuPath.getId());
		menuCount.setGravity(Gravity.CENTER_VERTICAL);
		menuCount.setPadding(0, 0, 5, 0);
		menuCount.setLayoutParams(MenuCountParam);
		menuCount.setTextSize(16);
		menuCount.setSingleLine();
		menuCount.setFocusable(false);
		menuCount.setFocusableInTouchMode(false);
		headerText[1] = menuCount;

		return headerText;
	}

	private void loadVisibleThumbnails() {
		loadActive = true;
		firstVisible = listView.getFirstVisiblePosition();
		lastVisible = listView.getLastVisiblePosition();
		if (expandedGroup < getGroupCount()) {
			// Flat list positions include group headers. Subtracting the group header's flat
			// position plus one gives child indices: a header at flat 3 with flats 5..12 visible
			// gives children 1..8.
			int childOffset = listView.getFlatListPosition(ExpandableListView
					.getPackedPositionForGroup(expandedGroup)) + 1;
			firstVisible -= childOffset;
			lastVisible -= childOffset;
			if (lastVisible >= getChildrenCount(expandedGroup)) {
				lastVisible = getChildrenCount(expandedGroup) - 1;
			}
			// Caps the last index at the last child, then raises it to at least 20. With 8
			// children, 7 becomes 20, so loading still covers indices up to 22.
			if (lastVisible < 20) {
				lastVisible = 20;
			}
			System.gc();
			final int firstChild = firstVisible;
			final int lastChild = lastVisible;
			final int generation = ++loadGeneration;
			new Thread(new Runnable() {
				public synchronized void run() {
					try {
						if (expandedGroup < getGroupCount()) {
							// Ends early when loading is switched off, the group index leaves
							// range, or a newer load or recycle has changed the generation.
							for (int i = 0; i < getChildrenCount(expandedGroup)
									&& loadActive
									&& expandedGroup < getGroupCount()
									&& generation == loadGeneration
									; i++) {
								if (i >= (firstChild - 2)
										&& i <= (lastChild + 2)) {
									Bitmap thumb;
									synchronized (thumbnails) {
										// thumbnails must already hold an entry for i. An
										// out-of-range index throws, and the catch below ends the
										// thread.
										thumb = thumbnails.get(i);
									}
									if (thumb == null || thumb.isRecycled()) {
										DownloadInfo down = childItems.get(
												expandedGroup).get(i);

										File file = new File(
												down.getSaveDirectory(),
												down.getTitle());
										LocalFile myFile = new LocalFile();
										myFile.setFile(file);
										// Loads a bitmap only when the file on disk has the
										// recorded size and the thread count is 4.
										if (file.length() == down.getIndex()
												&& down.getThreadCount() == 4) {
											if (!loadActive)
												return;

											thumb = thumbLoader.loadThumbnail(
													inflater.getContext(),
													0,
													myFile,
													EZApplication.retryCount);
											if (thumb != null && !thumb.isRecycled()) {
												synchronized (thumbnails) {
													// Checked again under the lock, because a recycle
													// may have run while the bitmap was decoding.
													if (generation == loadGeneration)
														thumbnails.set(i, thumb);
												}
											}
										}
										if (!loadActive)
											return;
										// A UI update is posted even when no bitmap was produced.
										// It applies only if the row tagged with this position is
										// still on screen and the slot still holds this same
										// bitmap.
										final int position = i;
										final Bitmap tmp = thumb;
										// update UI
										((Activity) inflater.getContext())
												.runOnUiThread(new Runnable() {

													public void run() {
														View view = listView
																.findViewWithTag(position);
														if (view != null
																&& position < thumbnails.size()
																&& thumbnails.get(position) == tmp) {

															ImageView imageView = (ImageView) view
																	.findViewById(R.id.downThumb);
															if (tmp != null
																	&& !tmp.isRecycled()) {
																imageView
																		.setImageBitmap(tmp);
															}

														}
													}
												});
									}
								}
							}
						}
					} catch (Exception | OutOfMemoryError e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Recycles thumbnails more than 16 children outside the visible range, so visible children
	 * 30..40 keep indices 14..56. When expandedGroup is out of range, raw flat positions are used
	 * instead.
	 */
	public void recycleOffscreenBitmaps() {
		int firstIndex = this.listView.getFirstVisiblePosition();
		int lastIndex = this.listView.getLastVisiblePosition();
		if (expandedGroup < getGroupCount()) {
			int childOffset = listView.getFlatListPosition(ExpandableListView
					.getPackedPositionForGroup(expandedGroup)) + 1;
			firstIndex -= childOffset;
			lastIndex -= childOffset;
		}

		for (int i = 0; i < this.thumbnails.size(); i++) {
			if (i < (firstIndex - 16) || i > (lastIndex + 16)) {
				if (thumbnails.get(i) != null && !thumbnails.get(i).isRecycled()) {
					thumbnails.get(i).recycle();
					this.thumbnails.set(i, null);
				}
			}
		}
		System.gc();
	}

	public void recycleBitmap(int position) {
		if (thumbnails.get(position) != null
				&& !thumbnails.get(position).isRecycled())
			thumbnails.get(position).recycle();
		// Removing the entry shifts every later thumbnail down by one index.
		thumbnails.remove(position);
	}

	public void recycleAllBitmaps() {
		synchronized (thumbnails) {
			// The generation is bumped under the lock, so a loader cannot store into the list
			// between this step and the clear.
			loadGeneration++;
			for (int i = 0; i < thumbnails.size(); i++) {
				if (thumbnails.get(i) != null && !thumbnails.get(i).isRecycled())
					thumbnails.get(i).recycle();
			}
			thumbnails.clear();
		}
		System.gc();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childItems.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * The row is tagged with its child position so the loader can find it. Its thumbnail is
	 * cleared first so a reused row does not keep an old image. A stored bitmap is shown only when
	 * the file length matches the recorded index, the thread count is not 5 and the file is not a
	 * video. A matching video gets the video drawable, and a mismatched file gets the delete
	 * image.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.card_downloadview, null);

		}
		ImageView imgDownThumb = (ImageView) convertView.findViewById(R.id.downThumb);
		ImageView imgDownStatus = (ImageView) convertView.findViewById(R.id.download_status);
		TextView textFileName = (TextView) convertView.findViewById(R.id.filename);
		TextView textFileSize = (TextView) convertView.findViewById(R.id.filesize);
		ProgressBar downloadProgress = (ProgressBar) convertView.findViewById(R.id.downloadbar);
		TextView downloadStatusTxt = (TextView) convertView.findViewById(R.id.statusView);

		DownloadInfo downloadInfo = childItems.get(groupPosition).get(childPosition);

		imgDownThumb.setImageBitmap(null);

		convertView.setTag(childPosition);

		if (!(getChildrenCount(groupPosition) == 0)) {
			downloadProgress.setVisibility(View.INVISIBLE);

			File file = new File(downloadInfo.getSaveDirectory(),
					downloadInfo.getTitle());
			if (file.length() == downloadInfo.getIndex()
					&& downloadInfo.getThreadCount() != 5) {
				if (!EZApplication.shareManager
						.isVideoFile(downloadInfo.getTitle())) {
					if (thumbnails.get(childPosition) != null && !thumbnails.get(childPosition).isRecycled())
						imgDownThumb.setImageBitmap(thumbnails
								.get(childPosition));

				} else if (EZApplication.shareManager
						.isVideoFile(downloadInfo.getTitle())) {
					imgDownThumb
							.setImageResource(R.drawable.local_avplay_thumb);
				}
			} else {
				imgDownThumb
						.setImageResource(R.drawable.thumb_delete_image);
			}

			textFileName.setText(downloadInfo.getTitle());

			// A thread count of 4 selects the finish icon and text. Any other value shows the
			// failure icon and "file not found".
			if (downloadInfo.getThreadCount() == 4) {

				imgDownStatus.setImageResource(R.drawable.status_finish);
				downloadStatusTxt
						.setText(R.string.download_finish);
			} else {
				imgDownStatus.setImageResource(R.drawable.status_failure);
				downloadStatusTxt
						.setText(R.string.file_not_found);

			}
			ImageInfoReader ir = new ImageInfoReader();
			double fileSize = (double) downloadInfo.getIndex();
			textFileSize.setText(ir.formatFileSize(fileSize));
		}
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		int count = 0;
		try {
			// Any failure, such as a group index out of range, counts as 0 children.
			count = childItems.get(groupPosition).size();
		} catch (Exception e) {
		}
		return count;
	}

	public Object getGroup(int groupPosition) {

		return this.groupFiles.get(groupPosition);
	}

	public int getGroupCount() {

		return this.groupFiles.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Builds a new header on each call. The path has every "/mnt" removed, or else every
	 * "/storage", so "/mnt/sdcard" shows as "/sdcard". If path plus count is wider than the
	 * screen, the count keeps its measured width and the path gets the rest, ending in an
	 * ellipsis.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			LinearLayout massSectionLayout = new LinearLayout(
					inflater.getContext());
		}
		TextView[] headerText = createHeaderViews();
		String strMenuPath = groupFiles.get(groupPosition).getPath();
		if (strMenuPath.contains("/mnt")) {
			strMenuPath = strMenuPath.replace("/mnt", "");
		} else if (strMenuPath.contains("/storage")) {
			strMenuPath = strMenuPath.replace("/storage", "");
		}
		String strMenuCount = "(" + getChildrenCount(groupPosition) + ")";

		headerText[0].setText(strMenuPath);
		headerText[1].setText(strMenuCount);
		headerText[0].setTextColor(Color.rgb(71, 71, 71));
		headerText[1].setTextColor(Color.rgb(71, 71, 71));

		int totalPadding = headerText[0].getTotalPaddingLeft()
				+ headerText[0].getTotalPaddingRight();
		totalPadding += headerText[1].getTotalPaddingLeft();
		totalPadding += headerText[1].getTotalPaddingRight();
		WindowManager wm = (WindowManager) inflater.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();

		if ((headerText[0].getPaint().measureText(strMenuPath)
				+ headerText[1].getPaint().measureText(strMenuCount) + totalPadding) > screenWidth) {

			float captionWidth = headerText[1].getPaint().measureText(
					strMenuCount)
					+ headerText[1].getTotalPaddingLeft()
					+ headerText[1].getTotalPaddingRight();
			headerText[0].getLayoutParams().width = screenWidth
					- (int) captionWidth;
			headerText[1].getLayoutParams().width = (int) captionWidth;

			headerText[0].setEllipsize(TextUtils.TruncateAt.END);
		}
		RelativeLayout customTitleSupported = new RelativeLayout(
				inflater.getContext());
		customTitleSupported.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		customTitleSupported.setBackgroundColor(0xFFEEEEEE);

		customTitleSupported.addView(headerText[0]);
		customTitleSupported.addView(headerText[1]);

		LinearLayout titleLayout = new LinearLayout(inflater.getContext());
		titleLayout.addView(customTitleSupported);

		return titleLayout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		boolean load = false;
		if (expandedGroup < getGroupCount()) {
			if (listView.isGroupExpanded(expandedGroup)) {
				// Pads at the front, which moves existing thumbnails to higher indices. With 5
				// thumbnails and 7 children, nulls go in at 0 and 1 and the old bitmaps move to
				// 2..6.
				int diff = getChildrenCount(expandedGroup) - thumbnails.size();
				for (int k = 0; k < diff; k++) {
					thumbnails.add(0, null);
				}
				load = true;
			}
		}
		super.notifyDataSetChanged();
		if (load)
			loadVisibleThumbnails();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		recycleAllBitmaps();
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Recycles everything, collapses the other groups and adds one null per child.
		// expandedGroup is set before loading because the loader thread reads it.
		recycleAllBitmaps();
		for (int i = 0; i < getGroupCount(); i++) {
			if (groupPosition != i
					&& listView.isGroupExpanded(groupPosition)) {
				listView.collapseGroup(i);
			}
		}
		for (int i = 0; i < getChildrenCount(groupPosition); i++)
			thumbnails.add(0, null);

		expandedGroup = groupPosition;
		loadVisibleThumbnails();
		super.onGroupExpanded(groupPosition);
	}
}

/*
 * Feeds an expandable list with two groups of download rows, where the children list at each index
 * holds the files of the group name at the same index. Rows in group 0 read live progress and
 * status from the job at the same index in DownloadService.downloads. Rows beyond the job list
 * fall back to the saved status in DownloadActive.downStatus and saved progress from the file
 * service. Rows in group 1 take a finished or not-found state from DownloadActive.isFinish and
 * check the saved file's length against the expected size. A scroll listener turns progress
 * updates off during touch scrolling, and updateProgress writes progress straight into a visible
 * row found by its tag.
 */
package com.lz.dowload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.share.EZFile;
import com.lz.share.ImageExifInfo;
import com.lz.view.DownloadActive;
import com.lz.view.PhotoHostActive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    // 二级list
    private ArrayList<List<EZFile>> children = new ArrayList<List<EZFile>>();
    // 一级list
    private ArrayList<String> groups = new ArrayList<String>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    ExpandableListView exlist = null;
    private DisplayImageOptions options;
    SyncImageLoader syncImageLoader;
    private boolean allowLoading = true;
    public ExAdapter(Context context, ArrayList<String> groups,
            ArrayList<List<EZFile>> children, ExpandableListView exlist) {
        // Both lists are kept by reference, not copied, so children must have exactly one entry
        // per group name for the count and view methods to index them.
        this.groups = groups;
        this.children = children;
        inflater = LayoutInflater.from(context);
        this.exlist = exlist;
        // Thumbnails show the app icon while loading and when the URL is empty, and are cached
        // both in memory and on disc.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
                .showImageForEmptyUri(R.drawable.icon).cacheInMemory().cacheOnDisc()
                .build();

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // Taken from a static field once at construction; it is used only for the local thumbnails
        // of finished files in group 1.
        syncImageLoader = PhotoHostActive.syncImageLoader;
        // This replaces any scroll listener already set on the list, so allowLoading follows this
        // list's scroll state.
        exlist.setOnScrollListener(scrollListener);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Keeps only one group open: once the newly expanded group reports expanded, every other group
     * is collapsed, e.g. expanding group 1 collapses group 0.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        for (int i = 0; i < getGroupCount(); i++) {
            if (groupPosition != i) {
                if (exlist.isGroupExpanded(groupPosition)) {
                    exlist.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        LinearLayout ll = null;
        if (convertView == null) {
            ll = new LinearLayout(inflater.getContext());
        }
        TextView textView = myTextView();
        // The header reads as the group name followed by its child count, e.g. a group named A
        // with 3 rows shows A(3).
        textView.setText(groups.get(groupPosition) + "(" + getChildrenCount(groupPosition) + ")");
        // A new layout is built on every call, wrapping the new header text on a fixed solid
        // background.
        ll = new LinearLayout(inflater.getContext());
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        ll.setBackgroundColor(Color.rgb(79, 95, 113));
        ll.addView(textView);
        return ll;
    }

    /** 创建TextView，作为listview组 **/
    private TextView myTextView() {
        // Sizes come from screen density: at 480 dpi the header is 480 / 4 = 120 px tall, with a
        // left padding of 480 / 4.5, cast to 106 px. The inflater's context must be an Activity,
        // or the cast throws ClassCastException.
        DisplayMetrics metric = new DisplayMetrics();
        ((Activity) inflater.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metric);
        float densityDpi = metric.densityDpi;
        TextView textView = new TextView(inflater.getContext());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (densityDpi / 4)); // 定义字体的高度
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding((int) (densityDpi / 4.5), 0, 0, 0);
        textView.setLayoutParams(lp);
        textView.setTextSize(17f);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        return textView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows arrive with views set for another position, so each group branch sets the
        // bar's visibility itself.
        if (convertView == null) {
            convertView = (View) inflater.inflate(R.layout.downloadview, null);
        }
        ImageView downImg = (ImageView) convertView.findViewById(R.id.downThumb);
        ImageView downstatus = (ImageView) convertView.findViewById(R.id.download_status);
        TextView nameView = (TextView) convertView.findViewById(R.id.filename);
        TextView sizeView = (TextView) convertView.findViewById(R.id.filesize);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.downloadbar);
        TextView statusView = (TextView) convertView.findViewById(R.id.statusView);
        EZFile file = children.get(groupPosition).get(childPosition);
        if (groupPosition == 0) {
            // The tag is the child index, which is how updateProgress finds this row with
            // findViewWithTag.
            convertView.setTag(childPosition);
            progressBar.setVisibility(View.VISIBLE);
            // Child index and job index are the same; a row past the end of the job list has no
            // FileDownloader and uses the saved state below.
            if(childPosition < DownloadService.downloads.size()){
                FileDownloader downer = DownloadService.downloads.get(childPosition);
                progressBar.setMax(downer.getFileSize());
                progressBar.setProgress(downer.getDownsize());
                // status codes of FileDownloader, shown by the texts they select
                if (downer.getStatus() == -1) {
                    statusView.setText(R.string.download_waiting);
                    downstatus.setImageResource(R.drawable.status_start);
                } else if (downer.getStatus() == 2) {
                    statusView.setText(R.string.download_waiting);
                    downstatus.setImageResource(R.drawable.status_start);
                } else if (downer.getStatus() == 1) {
                    statusView.setText(R.string.download_pause);
                    downstatus.setImageResource(R.drawable.status_pause);
                } else if (downer.getStatus() == 0) {
                    statusView.setText(R.string.downloding_title);
                    downstatus.setImageResource(R.drawable.status_start);
                    progressBar.setProgress(downer.getDownsize());
                } else if (downer.getStatus() == 6) {
                    statusView.setText(R.string.no_alvetia_connection);
                    downstatus.setImageResource(R.drawable.status_start);
                } else if (downer.getStatus() == 7) {               
                    statusView.setText(R.string.alvetia_changed);
                    downstatus.setImageResource(R.drawable.status_start);
                } else if (downer.getStatus() == 4) {
                    statusView.setText(R.string.download_error);
                    downstatus.setImageResource(R.drawable.status_failure);
                }
            }else{
                // The bar's maximum is the file's size cast to int. A saved "pause" or "error" at
                // the same index shows progress stored by the file service, and anything else
                // shows waiting at zero.
                progressBar.setMax((int)file.getSize());
                if(childPosition < DownloadActive.downStatus.size() && DownloadActive.downStatus.get(childPosition).equals("pause")){
                    progressBar.setProgress(PhotoHostActive.fileService.getDownloadingData(file.getImgURL(), file.getName()));
                    statusView.setText(R.string.download_pause);
                    downstatus.setImageResource(R.drawable.status_pause);
                }else if(childPosition < DownloadActive.downStatus.size() && DownloadActive.downStatus.get(childPosition).equals("error")){
                    progressBar.setProgress(PhotoHostActive.fileService.getDownloadingData(file.getImgURL(), file.getName()));
                    statusView.setText(R.string.download_error);
                    downstatus.setImageResource(R.drawable.status_failure);
                }else{
                    progressBar.setProgress(0);
                    statusView.setText(R.string.download_waiting);
                    downstatus.setImageResource(R.drawable.status_start);
                }
            }
            String url = file.getThumbURL();
            // ImageLoader loads the thumbnail URL asynchronously using the shared options.
            imageLoader.displayImage(url, downImg, options, null);
            nameView.setText(file.getName());
            double currentSize = file.getSize();
            ImageExifInfo sizeinfo = new ImageExifInfo();
            sizeView.setText(sizeinfo.getFileSize(currentSize));
        }else if (groupPosition == 1 && getChildrenCount(groupPosition)!=0) {
            progressBar.setVisibility(View.INVISIBLE);
            // isFinish is read at the same index, so it must hold one flag per row of group 1.
            boolean finished = DownloadActive.isFinish.get(childPosition);
            if (!EZApplication.alveTia.isVideo(file.getName())) {
                File localpath = new File(PhotoHostActive.fileService.getDownFinishDir(file.getImgURL(), file.getName()) + "//" + file.getName());
                // A missing file has length 0, so a deleted or partial file both differ from the
                // expected size and get the deleted-image thumbnail; e.g. 0 against 2,048 bytes.
                if (localpath.length() != file.getSize()) {
                    downImg.setImageResource(R.drawable.thumb_delete_image);
                } else {
                    Bitmap bitmap = syncImageLoader.loadImageBitmap(
                            inflater.getContext(), 0, localpath, downImg);
                    // A null or already recycled bitmap from the loader falls back to the app
                    // icon.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        downImg.setImageBitmap(bitmap);
                    } else {
                        downImg.setImageResource(R.drawable.icon);
                    }
                }
            } else {
                // Videos skip the local length check and always show the play thumbnail.
                downImg.setImageResource(R.drawable.img_avplay_thumb);
            }
            nameView.setText(file.getName());
            // The status comes only from isFinish, so a row can show not found even when its
            // thumbnail check passed.
            if (finished) {
                downstatus.setImageResource(R.drawable.status_finish);
                statusView.setText(R.string.download_finish);
            } else {
                downstatus.setImageResource(R.drawable.status_failure);
                statusView.setText(R.string.file_not_found);
            }
            double currentSize = file.getSize();
            ImageExifInfo sizeinfo = new ImageExifInfo();
            sizeView.setText(sizeinfo.getFileSize(currentSize));
        }
        return convertView;
    }

    /**
     * Pushes a new byte count into one row without rebuilding the list. The child index is
     * compared with the list's first and last visible flat positions, each widened by two; e.g.
     * visible 3 to 8 accepts 1 to 10. Nothing happens while allowLoading is off.
     */
    public void updateProgress(int position,int size){
        int startPos = exlist.getFirstVisiblePosition();
        int endPos = exlist.getLastVisiblePosition();
        if (position >= startPos - 2 && position <= endPos + 2
                && allowLoading) {
            try{
                // Only group 0 holds progress rows, and only a job with status 0, downloading,
                // updates its bar. An index past the job list throws, and the empty catch drops
                // the update.
                if (exlist.isGroupExpanded(0)) {
                    FileDownloader downloader = DownloadService.downloads.get(position);
                    // 0: downloading
                    if(downloader.getStatus() == 0){
                        // When no row carries this tag the lookup gives null and the update is
                        // skipped.
                        View view = exlist.findViewWithTag(position);
                        if (view != null) {
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.downloadbar);
                            progressBar.setMax(downloader.getFileSize());
                            if (position >= startPos - 2 && position <= endPos + 2
                                    && allowLoading) {
                                progressBar.setProgress(size);
                            }                           
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // receiveing callback notification of touch scroll events
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Idle re-enables updates and touch scrolling disables them; a fling leaves the flag as
        // the touch scroll set it.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    allowLoading = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    allowLoading = false;
                    break;
            }
        }
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };
}

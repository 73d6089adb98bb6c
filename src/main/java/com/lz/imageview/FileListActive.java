/*
 * Browses the folders and files listed by the shared DeviceClient and lets the user open,
 * download, upload or delete them. A stack of PhotoInfo entries (pathStack) holds the folder trail
 * with the current folder at index 0; item clicks push onto it, and the back button and key pop
 * it. Each push or pop calls loadFolder, which lists the folder on a background thread and then,
 * on the UI thread, refills fileList, sorts it and copies it into the adapter. A multi-select mode
 * keeps checkedList parallel to fileList, so that checked files can be queued for download. Static
 * flags (needsRefresh, sortChanged, isVip, fileLimit) carry state between this screen and other
 * code, and onResume reads them.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.BaseActivity;

import com.lz.imageview.download.DownloadService;
import com.lz.imageview.share.ImageInfoReader;
import com.lz.imageview.share.ShareChooser;
import com.lz.imageview.util.DateComparator;
import com.lz.imageview.util.ExtensionComparator;
import com.lz.imageview.util.PhotoNameComparator;
import com.lz.imageview.util.SizeComparator;
import com.lz.imageview.util.UriPathResolver;
import com.alvetia.net.ProgressListener;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.share.PhotoInfo;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;
import com.bravilin.util.DialogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListActive extends BaseActivity {

    /**
     * When true, onResume clears it and calls loadStatus1 once, so the upload and delete
     * permissions are fetched again.
     */
    public static boolean needsRefresh = true;
    /**
     * Set by loadStatus1 from shareClient.checkUploadEnabled(); together with fileLimit it decides
     * whether the upload and delete buttons are shown.
     */
    public static boolean isVip = false;
    /**
     * Parsed by loadStatus1 from characters 2–5 of the device info string, and reset to 0 before
     * each check, so a failed parse or a missing device leaves it at 0.
     */
    public static int fileLimit = 0;
    /**
     * Raised elsewhere when the sort preference may have changed; onResume re-reads the "filesort"
     * preference only while this is set and a sort type has already been loaded.
     */
    public static boolean sortChanged = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen is
     * alive.
     */
    private static FileListActive instance = null;

    Button backButton, chooseButton;
    TextView titleText;
    ImageView uploadButton;
    File saveDir;
    LinearLayout bottomBar;
    private FileAdapter fileAdapter;
    /**
     * Rows in display order; the adapter keeps its own copy, so every change here must be followed
     * by fileAdapter.setItems before notifyDataSetChanged.
     */
    private ArrayList<PhotoInfo> fileList;
    /**
     * One flag per fileList position, rebuilt all false each time select mode is entered; it is
     * only valid while the order of fileList stays the same.
     */
    private ArrayList<Boolean> checkedList;
    private PullToRefreshListView refreshListView;
    private ListView listView;

    /**
     * Folder trail with the current folder at index 0; onCreate seeds it with an empty root
     * PhotoInfo, so a size of 1 means the list is at the root.
     */
    private ArrayList<PhotoInfo> pathStack = new ArrayList<PhotoInfo>();
    private int pageIndex = 1;
    private DeviceClient shareClient = EZApplication.shareManager;

    boolean inSelectMode = false;
    int selectedCount = 0;
    /**
     * -1 until sortFileList first reads the stored preference; after that it holds 0–7, and
     * onResume compares it against the preference.
     */
    int sortType = -1;
    /**
     * Destination folder for the next upload, built in the upload dialog and read by the upload
     * thread in handleActivityResult.
     */
    private String uploadPath = "";
    /**
     * Listing URL of the folder being uploaded into; removeFileByName lists this path to find a
     * cancelled upload.
     */
    private String currentPath = "";

    private ProgressDialog uploadDialog = null;

    public static FileListActive getInstance() {
        return instance;
    }

    /**
     * Handles row taps. In normal mode a folder (type 3) is entered and any other entry is opened;
     * in select mode only type 4 entries toggle their check mark.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            PhotoInfo item = fileList.get(position);
            if (!inSelectMode) {
                // Pushing before loadFolder matters: loadFolder checks the stack size to decide
                // whether the root-only entry is hidden.
                if (item.getType() == 3) {
                    pathStack.add(0, item);
                    titleText.setText(item.getName());
                    loadFolder(item.getImgUrl());
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    // Outside debug mode a connection message toast is shown before every
                    // non-folder item is opened.
                    if (!EZApplication.debugMode) {
                        DialogUtils.showShortToast(FileListActive.this, getString(R.string.net_error_connect_alvetia));
                    }
                    openItem(item);
                }
            } else {
                //批量选择模式
                if (item.getType() == 4) {
                    //选中一个文件
                    ImageView checkedIcon = (ImageView) view.findViewById(R.id.card_file_checked);
                    // The check icon is changed on the tapped row view directly, and checkedList
                    // is flipped afterwards, so the test reads the state before the tap.
                    if (checkedList.get(position)) {
                        checkedIcon.setVisibility(View.INVISIBLE);
                        selectedCount--;
                    } else {
                        checkedIcon.setVisibility(View.VISIBLE);
                        selectedCount++;
                    }
                    // In select mode the back button acts as the download button, so it is only
                    // enabled while at least one file is checked.
                    if (selectedCount > 0) {
                        backButton.setEnabled(true);
                    } else {
                        backButton.setEnabled(false);
                    }
                    checkedList.set(position, !checkedList.get(position));
                    // Title shows the count against all rows, e.g. "2 / 15", including folders
                    // that cannot be checked.
                    titleText.setText(selectedCount + " / " + fileList.size());
                }

            }
        }
    };
    /**
     * Dispatches the header buttons; the back button means "go up a folder" in normal mode and
     * "download checked" in select mode.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    if (!inSelectMode) {
                        // Drops the current folder so that index 0 becomes its parent; the button
                        // is hidden at the root, which keeps the stack from emptying.
                        pathStack.remove(0);
                        PhotoInfo item = pathStack.get(0);
                        if (pathStack.size() == 1) {
                            backButton.setVisibility(View.GONE);
                        }
                        titleText.setText(item.getName());
                        loadFolder(item.getImgUrl());
                    } else {
                        downloadSelected();
                    }
                    break;
                // Opens the dialog that picks the upload folder, which then launches the file
                // chooser.
                case R.id.file_uplaod:
                    showUploadDialog();
                    break;
                case R.id.btn_choose:
                    // Entering select mode: the back button becomes a disabled download button and
                    // a fresh all-false checkedList is sized to the current rows.
                    if (!inSelectMode) {
                        //多选按钮被点击
                        chooseButton.setText(R.string.cancel);
                        backButton.setText(R.string.download);
                        backButton.setEnabled(false);
                        backButton.setVisibility(View.VISIBLE);
                        titleText.setText("0 / " + fileList.size());
                        // Passing false hides the bottom bar, turns off pull-to-refresh and tells
                        // the host screen that its tabs are not clickable while selecting.
                        setSelectMode(false);//隐藏底部分享按钮
                        selectedCount = 0;
                        checkedList = new ArrayList<Boolean>();
                        for (int i = 0; i < fileList.size(); i++) {
                            checkedList.add(false);
                        }
                    } else {
                        //取消按钮被点击
                        chooseButton.setText(R.string.select_multi);
                        // Leaving select mode puts back the title of the current folder and shows
                        // the back button only below the root.
                        backButton.setText(R.string.back);
                        if (pathStack.size() == 1) {
                            backButton.setVisibility(View.GONE);
                        } else {
                            backButton.setVisibility(View.VISIBLE);
                        }
                        backButton.setEnabled(true);
                        titleText.setText((pathStack.get(0)).getName());
                        setSelectMode(true);
                    }

                    // The flag flips after the branch above, so each branch tests the mode it is
                    // leaving; the adapter redraw then shows or hides the check and cover views.
                    inSelectMode = !inSelectMode;
                    fileAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Chooses how to open a non-folder entry by its name: images go to the pager, video or media
     * files go to a share chooser, and anything else is queued for download.
     */
    private void openItem(PhotoInfo item) {

        //图片文件 直接浏览
        if (item.getName().toLowerCase().endsWith(".jpg") == true || shareClient.isPhotoFile(item.getName())) {
            Intent intent = new Intent();
            intent.setClass(this, ImageViewPager.class);
            Bundle bundle = new Bundle();
            // The pager receives this single entry as "ezFile", with index 0 and type 0.
            bundle.putInt("selectIndex", 0);
            bundle.putInt("type", 0);
            bundle.putSerializable("ezFile", item);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (shareClient.isVideoFile(item.getName())
                || ImageUtils2.isMediaFile(item.getName())) {
            // The chooser is given the entry URL and a MIME type worked out from the file name,
            // and is anchored to the back button.
            String mime = ImageUtils2.getMimeType(item.getName());
            ShareChooser chooser = new ShareChooser(this, item.getImgUrl(), mime);
            chooser.show(backButton);
        } else {
            // 其余文件 下载
            downloadItem(item);
        }
    }

    /**
     * Lists one folder on a worker thread and then publishes the result on the UI thread; an empty
     * path lists the root.
     */
    private void loadFolder(final String path) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<PhotoInfo> photoCards = shareClient.listFilesByPath(path);

                final ArrayList<PhotoInfo> loaded = new ArrayList<PhotoInfo>();
                if (photoCards != null) {
                    for (int i = 0; i < photoCards.size(); i++) {
                        // Drops the "." and ".." entries so that only real children are shown.
                        if (!photoCards.get(i).getName().equals(".")
                                && !photoCards.get(i).getName().equals("..")) {
                            // "alvetia.cfg" is hidden only at the root, where the stack has one
                            // entry. Inside subfolders it is listed.
                            if (pathStack.size() >= 2
                                    || (!photoCards.get(i).getName()
                                    .equals("alvetia.cfg"))) {
                                loaded.add(photoCards.get(i));
                            }
                        }
                    }
                }

                // notify ui
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The list is replaced, not merged, so rows from the previous folder never
                        // remain; a null listing leaves it empty and skips sorting.
                        fileList.clear();
                        fileList.addAll(loaded);
                        if (photoCards != null) {
                            sortFileList();
                        }
                        // Copies the sorted rows into the adapter's own list; without this the
                        // adapter keeps showing the old folder.
                        fileAdapter.setItems(fileList);
                        if (fileAdapter != null) {
                            fileAdapter.notifyDataSetChanged();
                        }
                        // Ends the pull-to-refresh animation and the loading bar whether or not
                        // the listing succeeded.
                        refreshListView.onRefreshComplete();
                        showLoading(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Sorts fileList in place with the name comparator; the reverse flag is passed through
     * unchanged.
     */
    private void sortByName(boolean reverse) {
        PhotoNameComparator comparator = new PhotoNameComparator(reverse);
        Collections.sort(fileList, comparator);
    }

    /**
     * Finds the header views, wires the list and pull-to-refresh, and builds the reusable upload
     * progress dialog; fileList must exist before the adapter copies it.
     */
    private void initViews() {
        fileList = new ArrayList<PhotoInfo>();
        backButton = (Button) findViewById(R.id.btn_back);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        titleText = (TextView) findViewById(R.id.txt_title);
        uploadButton = (ImageView) findViewById(R.id.file_uplaod);

        backButton.setOnClickListener(buttonListener);
        chooseButton.setOnClickListener(buttonListener);
        uploadButton.setOnClickListener(buttonListener);

        //刷新
        refreshListView = (PullToRefreshListView) findViewById(R.id.ez_folder_list);
        listView = refreshListView.getRefreshableView();
        fileAdapter = new FileAdapter(FileListActive.this, fileList);
        listView.setAdapter(fileAdapter);
        // Pulling down reloads whichever folder is at the top of the stack.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFolder(pathStack.get(0).getImgUrl());
            }
        });

        listView.setOnItemClickListener(itemClickListener);

        //upload dialog
        uploadDialog = new ProgressDialog(getParent());
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.setTitle("进度提示");
        uploadDialog.setMessage("文件上传中请稍候...");
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // An empty number format hides the "n/max" text under the bar and leaves only the bar.
        uploadDialog.setProgressNumberFormat("");
    }

    /**
     * Queues one file for DownloadService unless a local copy of the same byte length already
     * exists in saveDir.
     */
    private void downloadItem(PhotoInfo item) {
        File destFile = new File(saveDir, item.getName());
        if (!destFile.exists() || destFile.length() != item.getSize()) {
            // The entry carries the device id in its preview URL field when it is handed to the
            // download queue.
            item.setPreviewUrl(UpdatePhotoService.deviceId);
            DownloadService.pendingShares.add(item);
            Message msg = new Message();
            msg.what = 0;
            // Message 0 asks the download handler to process pendingShares; the entry must be
            // queued first.
            DownloadService.messageHandler.sendMessage(msg);
        } else {
            DialogUtils.showShortToast(FileListActive.this, getString(R.string.file_had_saved));
        }
    }

    /**
     * Lists currentPath again, finds the first entry with the given name, and deletes it by the
     * part of its URL after the first "=".
     */
    private void removeFileByName(String name) {
        List<PhotoInfo> list = shareClient.listFilesByPath(currentPath);
        if (list != null) {
            ArrayList<String> files = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++)
                files.add(list.get(i).getName());
            // Names are collected in listing order, so pos also indexes list; a name that is
            // missing gives -1 and nothing is deleted.
            int pos = files.indexOf(name);
            if (pos != -1) {
                String imgUrl = list.get(pos).getImgUrl();
                imgUrl = imgUrl.split("=")[1];
                shareClient.deleteFile(imgUrl);
            }
        }
    }

    private void sortBySize(boolean reverse) {
        SizeComparator comparator = new SizeComparator(reverse);
        Collections.sort(fileList, comparator);
    }

    /**
     * Queries the device on a worker thread for the file limit and upload permission, then updates
     * the upload button and redraws rows, whose delete buttons depend on both values.
     */
    private void loadStatus1() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                //获取文件大小限制、vip标志
                //clear vip
                fileLimit = 0;
                isVip = false;
                if (shareClient.detectDevice()) {
                    DeviceInfo info = shareClient.getVersion();
                    String ver = info.getMacAddress();
                    if (!ImageUtils2.isEmpty(ver))
                        try {
                            // A string shorter than six characters or with non-digits there
                            // throws, and the empty catch leaves fileLimit at 0; e.g. "3000" in
                            // those four characters gives 3000.
                            fileLimit = Integer.valueOf(ver.substring(2, 6));
                        } catch (Exception e) {
                        }
                    isVip = shareClient.checkUploadEnabled();
                }
                // Copied to a final local before the UI runnable reads it; isVip is read from the
                // static field.
                final int limit = fileLimit;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //hide upload button with limited access card
                        if (isVip || limit >= 3000)
                            uploadButton.setVisibility(View.VISIBLE);
                        else
                            uploadButton.setVisibility(View.GONE);
                        // Rows are redrawn because the delete button visibility in getView depends
                        // on isVip and fileLimit.
                        fileAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Sorts fileList in place with the date comparator; the reverse flag is passed through
     * unchanged.
     */
    private void sortByDate(boolean reverse) {
        DateComparator comparator = new DateComparator(reverse);
        Collections.sort(fileList, comparator);
    }

    /**
     * Sorts fileList by the stored choice: 0/1 name, 2/3 date, 4/5 size, 6/7 extension groups,
     * with the even value passing reverse=true; any other value leaves the order unchanged.
     */
    private void sortFileList() {
        //获取排序方式设定

        if (sortType < 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("filesort",
                    Context.MODE_PRIVATE);
            // Read only once per screen; a missing preference defaults to 3, date order with
            // reverse=false.
            sortType = sharedPreferences.getInt("type", 3);
        }
        switch (sortType) {
            case 0:
                // sort by name
                sortByName(true);
                break;
            case 1:
                // sort by name
                sortByName(false);
                break;
            case 2:
                // sort by date
                sortByDate(true);
                break;
            case 3:
                // sort by date
                sortByDate(false);
                break;
            case 4:
                // order by size
                sortBySize(true);
                break;
            case 5:
                // order by size
                sortBySize(false);
                break;
            case 6:
                // group by ext
                groupByExtension(true);
                break;
            case 7:
                // group by ext
                groupByExtension(false);
                break;
        }

    }

    /**
     * Orders by name, then by extension, then rebuilds fileList as buckets of equal extensions in
     * order of first appearance, with all folders in one bucket placed first when reverse and last
     * otherwise.
     */
    private void groupByExtension(boolean reverse) {
        sortByName(reverse);
        // Collections.sort is stable, so entries with the same extension keep the name order from
        // the previous sort.
        ExtensionComparator comparator = new ExtensionComparator(reverse);
        Collections.sort(fileList, comparator);
        List<String> exts = new ArrayList<String>();
        List<List<PhotoInfo>> groups = new ArrayList<List<PhotoInfo>>();
        for (int i = 0; i < fileList.size(); i++) {
            PhotoInfo item = fileList.get(i);
            if (item.getType() != 3) {
                // The text after the last dot is the extension; a name without a dot gets the
                // empty extension and its own bucket.
                String[] parts = item.getName().split("\\.");
                String ext = "";
                if (parts.length > 1) {
                    ext = parts[parts.length - 1];
                }
                // exts and groups are parallel lists, so the index of an extension in exts is the
                // index of its bucket in groups.
                int ind = exts.indexOf(ext);
                if (ind > -1) {
                    groups.get(ind).add(item);
                } else {
                    exts.add(ext);
                    groups.add(new ArrayList<PhotoInfo>());
                    int len = exts.size();
                    groups.get(len - 1).add(item);
                }
            } else {
                // Folders share a bucket keyed by "..", which cannot clash with file extensions
                // because loadFolder removes the entries named "." and "..".
                int ind = exts.indexOf("..");
                if (ind > -1) {
                    groups.get(ind).add(item);
                } else {
                    // Inserting at 0 in both exts and groups keeps them aligned; e.g. [a.jpg, dir,
                    // b.txt] gives jpg, txt, folders without reverse and folders, jpg, txt with
                    // reverse.
                    if (reverse)
                        exts.add(0, "..");
                    else
                        exts.add("..");
                    groups.add(exts.indexOf(".."), new ArrayList<PhotoInfo>());
                    int lid = exts.indexOf("..");
                    groups.get(lid).add(item);
                }
            }
        }

        // Buckets are concatenated in order to form the final row order.
        ArrayList<PhotoInfo> newList = new ArrayList<PhotoInfo>();

        for (int i = 0; i < groups.size(); i++) {
            newList.addAll(groups.get(i));
        }
        fileList.clear();
        // fileList now refers to a new list, so callers must pass it to fileAdapter.setItems after
        // sorting.
        fileList = newList;
    }

    /**
     * Asks for an optional subfolder name, works out uploadPath and currentPath from it, then
     * starts a system file picker whose result arrives with request code 1001.
     */
    private void showUploadDialog() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 输入框
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText input = new EditText(this);
        input.setLayoutParams(layoutParams);
        input.setHint("默认为当前目录");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // 设置软键盘
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Raises the soft keyboard as soon as the input field gains focus.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputManager.toggleSoftInput(2, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        };
        input.setOnFocusChangeListener(focusListener);
        layout.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(getParent()).setTitle("创建上传的目录")
                .setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons hide the keyboard first, so it does not stay on screen
                        // after the dialog closes.
                        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        String pathName = input.getText().toString();
                        try {
                            // Uploads go into the folder at the top of the stack; the root entry
                            // has an empty URL, which gives an empty uploadPath.
                            currentPath = pathStack.get(0).getImgUrl();

                            if (ImageUtils2.isEmpty(currentPath)) {
                                uploadPath = "";
                            } else {
                                // The third "="-separated field of the folder URL is its path,
                                // GB2312 URL-encoded, and is decoded here; a URL with fewer fields
                                // throws and aborts the dialog action.
                                String[] parts = currentPath.split("=");
                                String encoded = parts[2];
                                uploadPath = URLDecoder.decode(encoded,
                                        "GB2312");
                            }
                            // A typed name is appended below the current folder, e.g. "A:\\DCIM"
                            // and "new" give "A:\\DCIM\\new"; at the root it becomes "A:\\new" and
                            // the encoded name is appended to currentPath.
                            if (!ImageUtils2.isEmpty(pathName) && !ImageUtils2.isEmpty(uploadPath)) {
                                uploadPath = uploadPath + "\\" + pathName;
                            } else if (!ImageUtils2.isEmpty(pathName)) {
                                uploadPath = "A:\\" + pathName;
                                currentPath = currentPath + URLEncoder.encode("\\" + pathName, "GB2312");
                            }
                            // Any openable file type may be picked.
                            Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                            target.setType("*/*");
                            target.addCategory(Intent.CATEGORY_OPENABLE);
                            try {
                                // Started through the parent activity with request code 1001,
                                // which handleActivityResult matches.
                                getParent().startActivityForResult(
                                        Intent.createChooser(target, "Select a File to Upload"),
                                        1001);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(FileListActive.this, "Please install a File Manager.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }).create();
        dialog.show();
    }

    /**
     * With true, shows the bottom bar and enables pull-to-refresh; with false, hides and disables
     * them. The same value is sent to the host as "clickable" in message 2.
     */
    private void setSelectMode(boolean toSelect) {
        if (toSelect) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        refreshListView.setPullToRefreshEnabled(toSelect);
        Message msg = new Message();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putBoolean("clickable", toSelect);
        msg.setData(data);
        // The message is only sent when the host handler exists; otherwise the host is not told.
        if (PhotoHostActive.uiHandler != null)
            PhotoHostActive.uiHandler.sendMessage(msg);
    }

    /**
     * Queues every checked file that lacks a matching local copy, wakes the download handler once,
     * then returns to normal mode as the cancel path does.
     */
    private void downloadSelected() {
        for (int i = 0; i < checkedList.size(); i++) {
            if (checkedList.get(i)) {
                // Index i is valid because checkedList was sized from fileList when select mode
                // was entered.
                PhotoInfo item = fileList.get(i);
                File destFile = new File(saveDir, item.getName());
                if (!destFile.exists() || destFile.length() != item.getSize()) {
                    item.setPreviewUrl(UpdatePhotoService.deviceId);
                    DownloadService.pendingShares.add(item);
                }
            }
        }
        // Sent once after the loop, even when no entry was queued.
        Message msg = new Message();
        msg.what = 0;
        DownloadService.messageHandler.sendMessage(msg);
        //切换到原先的模式
        chooseButton.setText(R.string.select_multi);
        backButton.setText(R.string.back);
        if (pathStack.size() == 1) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        titleText.setText(pathStack.get(0).getName());
        setSelectMode(true);

        inSelectMode = false;
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the loading bar and locks list scrolling while it is visible.
     */
    private void showLoading(boolean toShow) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.loading_progress);
        if (toShow) {
            progress.setVisibility(View.VISIBLE);
            refreshListView.setAllowScroll(false);
        } else {
            progress.setVisibility(View.GONE);
            refreshListView.setAllowScroll(true);
        }

    }

    /**
     * Handles picker results: 1001 uploads the chosen file into uploadPath with a progress dialog,
     * and 1002 reads a file list from the "filelist" extra.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedFileUri = data.getData();
                        // The content URI is turned into a file system path; a failure anywhere in
                        // this block ends in the "upload failed" toast.
                        String path = UriPathResolver.getPath(FileListActive.this, selectedFileUri);
                        final File file = new File(path);
                        uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shareClient.isUploading()) {
                                        }
                                    }
                                });
                        // The progress dialog is reused for each upload, so it is reset to 0
                        // before showing.
                        uploadDialog.setProgress(0);
                        uploadDialog.show();
                        final ProgressListener listener = new ProgressListener() {

                            // The total is taken from the first callback, which reports progress
                            // 0; later calls only move the bar.
                            @Override
                            public void onProgress(int progress, int total) {
                                if (progress == 0)
                                    uploadDialog.setMax(total);
                                uploadDialog.setProgress(progress);
                            }
                        };
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Blocking upload on a worker thread; its result code chooses the
                                // message below.
                                int result = shareClient.uploadFile(file,
                                        uploadPath, listener);
                                String msg = "上传失败";
                                // 1 means success and reloads the current folder; 2 means not
                                // enough storage space; 0 means cancelled; any other value keeps
                                // the failure text.
                                if (result == 1) {
                                    loadFolder(pathStack.get(0).getImgUrl());
                                    msg = "上传成功";
                                } else if (result == 2) {
                                    msg = "存储卡空间不足";
                                } else if (result == 0) {
                                    try {
                                        // After a cancel the thread waits three seconds, then
                                        // deletes the partial file by its name in currentPath.
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    removeFileByName(file.getName());
                                    msg = "已取消";
                                }
                                final String message = msg;
                                // The toast and the dismissal run on the UI thread, after the
                                // result has been decided.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        DialogUtils.showShortToast(getParent(), message);
                                        uploadDialog.dismiss();
                                    }
                                });
                            }
                        }).start();
                    } catch (Exception ex) {
                        DialogUtils.showShortToast(this, "文件上传失败");
                    }
                }
                break;
            case 1002:
                // The unchecked cast of the "filelist" extra to ArrayList<File> is allowed by this
                // annotation.
                @SuppressWarnings("unchecked")
                ArrayList<File> files;
                if (resultCode == RESULT_OK) {
                    files = (ArrayList<File>) data.getSerializableExtra("filelist");
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                    }
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Sets up the views, pushes the empty root entry, starts loading the root listing, and fixes
     * the download folder under the first pending-files directory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_folder_view);

        initViews();
        // The root entry must be on the stack before any tap or refresh, since both read
        // pathStack.get(0).
        pathStack.add(new PhotoInfo());
        loadFolder("");
        // 默认分享文件保存地址
        saveDir = new File(new File(EZApplication.pendingFiles.get(0), "alveTia"), "files");
        sortChanged = false;
        // The bottom bar belongs to the host screen, so setSelectMode changes a view owned by
        // PhotoHostActive.
        bottomBar = PhotoHostActive.mainTabGroup;
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Outside select mode and below the root, a key press goes up one folder and is consumed; the
     * keyCode is not checked. Otherwise the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        if (!inSelectMode) {
            if (pathStack.size() == 1) {
                isHandled = super.onKeyDown(keyCode, event);
            } else {
                pathStack.remove(0);
                PhotoInfo item = pathStack.get(0);
                if (pathStack.size() == 1) {
                    backButton.setVisibility(View.GONE);
                }
                titleText.setText(item.getName());
                loadFolder(item.getImgUrl());
                isHandled = true;
            }
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * Refreshes the device status when flagged, and re-sorts the current rows if the stored sort
     * type differs from the one in use.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            loadStatus1();
        }
        if (sortType > -1 && sortChanged) {
            SharedPreferences sharedPreferences = getSharedPreferences("filesort",
                    Context.MODE_PRIVATE);
            int type = sharedPreferences.getInt("type", 3);
            // An unchanged preference skips the re-sort; sortChanged is cleared in both cases.
            if (type != sortType) {
                sortType = type;
                sortFileList();
                fileAdapter.setItems(fileList);
                fileAdapter.notifyDataSetChanged();
            }
            sortChanged = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds one row for each entry of its own copy of the rows; it reads inSelectMode,
     * checkedList, isVip and fileLimit from the activity, so their changes only show after
     * notifyDataSetChanged.
     */
    class FileAdapter extends BaseAdapter {
        int itemWidth;
        ViewHolder holder = null;
        private DeviceClient client = EZApplication.shareManager;
        ArrayList<PhotoInfo> items = new ArrayList<PhotoInfo>();
        Context context;

        ImageLoader imageLoader;

        public FileAdapter(Context context, ArrayList<PhotoInfo> results) {
            this.context = context;
            items.addAll(results);
            this.imageLoader = ImageLoader.getInstance();
        }

        /**
         * Shortens a base name longer than 11 characters to its first and last five characters,
         * e.g. "abcdefghijklmno.txt" becomes "abcde...klmno.txt"; shorter names are returned
         * unchanged.
         */
        private String shortenName(String name) {
            String[] parts = name.split("\\.");
            if (parts[0].length() > 11) {
                name = parts[0].substring(0, 5) + "..."
                        + parts[0].substring(parts[0].length() - 5, parts[0].length());
                return parts.length > 1 ? name + "." + parts[parts.length - 1] : name;
            } else {
                return name;
            }
        }

        public PhotoInfo getFileItem(int position) {
            return items.get(position);
        }

        /**
         * Replaces the copy in place, so later changes to the caller's list do not reach the
         * adapter until this is called again.
         */
        public void setItems(ArrayList<PhotoInfo> chunk) {
            items.clear();
            items.addAll(chunk);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return getFileItem(arg0);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses row views through a ViewHolder tag, then sets the icon, info text, check mark,
         * cover and delete button by entry type and mode.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            int smallBorder = 5;
            final PhotoInfo item = getFileItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.card_folder_item, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.card_file_type);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.card_file_name);
                holder.infoView = (TextView) convertView
                        .findViewById(R.id.card_file_info);
                holder.deleteButton = (ImageView) convertView
                        .findViewById(R.id.card_folder_delete);
                holder.checkedIcon = (ImageView) convertView
                        .findViewById(R.id.card_file_checked);
                holder.coverLayout = (LinearLayout) convertView
                        .findViewById(R.id.card_folder_cover);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int cellWidth = itemWidth - (int) (ImageUtils2.dipToPx(context, smallBorder) * 2);
            // Folders show the folder icon; in select mode a cover is laid over them and their
            // delete button is hidden.
            if (item.getType() == 3) {
                holder.icon.setImageResource(R.drawable.folder_icon);
                if (inSelectMode) {
                    holder.deleteButton.setVisibility(View.GONE);
                    //如果是目录，就不可能显示选中状态
                    holder.coverLayout.setVisibility(View.VISIBLE);
                } else {
                    // Outside select mode folders get a delete button when isVip is set or
                    // fileLimit equals 1640.
                    if ((isVip || fileLimit == 1640)) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    }
                    holder.coverLayout.setVisibility(View.GONE);
                }
                holder.checkedIcon.setVisibility(View.INVISIBLE);
                // The create time is stored as a numeric string and formatted by the client as a
                // DOS time.
                holder.infoView.setText(client.formatDosTime(Long.valueOf(item.getCreateTime())));
            } else {
                //显示普通文件
                holder.icon.setImageResource(ImageUtils2.getFileIcon(item.getName()));
                holder.deleteButton.setVisibility(View.GONE);
                holder.coverLayout.setVisibility(View.GONE);
                ImageInfoReader reader = new ImageInfoReader();
                // File rows show size and time, e.g. "<size> | <time>".
                holder.infoView.setText(reader.formatFileSize(item.getSize()) +
                        " | " +
                        client.formatDosTime(Long.valueOf(item.getCreateTime())));
                // checkedList is only read in select mode, when it exists and matches the rows by
                // position.
                if (inSelectMode && checkedList.get(position))
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                else
                    holder.checkedIcon.setVisibility(View.INVISIBLE);
                if (!inSelectMode && (isVip || fileLimit == 1640)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
            // A new listener is attached on each bind, so a recycled row always deletes the entry
            // it currently shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Asks for confirmation on the parent activity before the delete runs on a
                    // worker thread.
                    DialogUtils.showDialogAlert(FileListActive.this.getParent(), "提示",
                            "文件删除之后不可恢复，确定要删除吗？",
                            "确定", "取消",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                String imgUrl = "";
                                                // Folders are deleted by the third "="-separated
                                                // field of their URL, files by the second.
                                                if (item.getType() == 3) {
                                                    String[] vals = item.getImgUrl().split("=");
                                                    imgUrl = vals[2];
                                                } else {
                                                    String[] vals = item.getImgUrl().split("=");
                                                    imgUrl = vals[1];
                                                }
                                                final boolean success = client.deleteFile(imgUrl);
                                                FileListActive.this.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        DialogUtils.showShortToast(FileListActive.this,
                                                                success ? "文件删除成功" : "文件删除失败");
                                                        // On success the entry is removed from both the
                                                        // adapter copy and fileList, so positions stay
                                                        // aligned.
                                                        if (success) {
                                                            items.remove(item);
                                                            fileList.remove(item);
                                                            fileAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // The failure toast here is called on the worker
                                                // thread, not posted to the UI thread.
                                                DialogUtils.showShortToast(FileListActive.this, "文件删除失败");
                                            }

                                        }
                                    }).start();
                                }

                            }, null);
                }
            });
            holder.nameView.setText(shortenName(item.getName()));
            return convertView;
        }

        /**
         * Caches the row's child views in the row tag so that findViewById runs only when a row is
         * inflated.
         */
        private class ViewHolder {
            ImageView icon;
            TextView nameView;
            TextView infoView;
            ImageView deleteButton;
            ImageView checkedIcon;
            LinearLayout coverLayout;
        }
    }
}

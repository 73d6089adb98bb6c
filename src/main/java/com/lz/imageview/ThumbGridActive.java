/*
 * Shows a pull-to-refresh grid of photo or video thumbnails listed through
 * EZApplication.shareManager. The grid has two modes: folder view has one cover item per folder,
 * and file view has every file of one folder, fetched in pages. loadMedia lists folders and files
 * on a worker thread into a separate list, then swaps it into the shared static mediaItems on the
 * UI thread, where updateUiRunnable sets up the title, buttons and adapter. A static ThumbHandler
 * receives numbered messages that drive reloads, the newness badge, leaving a folder and queuing
 * downloads into DownloadService. The label on chooseButton and downButton works as state: click
 * handling compares the current text to pick the next action, so labels and behaviour must change
 * together.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.BaseActivity;

import com.lz.imageview.download.DownloadService;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.share.FolderInfo;
import com.lz.share.PhotoInfo;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshGridView;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThumbGridActive extends BaseActivity {

  /**
   * Static so other classes can post the numbered messages ThumbHandler handles. It is created in
   * onCreate and set to null in onDestroy, so it holds a handler only while an instance of this
   * activity exists.
   */
  public static Handler handler;
  /**
   * Shared list the adapter displays. In folder view, index i holds the cover of folderList entry
   * i, or null. In file view it holds the files of currentFolder. Loaders fill a separate list and
   * copy it in on the UI thread.
   */
  public static List<PhotoInfo> mediaItems;
  /**
   * When 1, updateUiRunnable skips the newest-item scan and updateCardView leaves tipView as it
   * is. updateUiRunnable sets it back to 0 at the end of each run, so a value of 1 covers one
   * update.
   */
  public static int loadMode = 0;
  /**
   * File count of currentFolder, shown in the title as "name (count)". After a file-view load it
   * becomes the number of items actually returned, which can differ from the count the folder
   * listing gave.
   */
  public static int folderCount = 0;
  /** 0: photos, 1: videos */
  public static int mediaType = 0;
  /**
   * Set by message 3 when the device reports something newer. The next message 4 then forces a
   * reload and clears it.
   */
  public static boolean pendingReload = false;
  /**
   * Device id read after each successful load. Before downloads are queued it is compared with
   * UpdatePhotoService.deviceId, and a mismatch shows the different_card toast instead.
   */
  public static String cardId = null;
  /**
   * When true, message 4 reloads even if items are already shown, and when not connected it resets
   * the title to the no-card text.
   */
  public static boolean noCardConnected = false;
  /**
   * Create time and name of the newest item found by the last scan. Message 3 and updateUiRunnable
   * compare them with UpdatePhotoService's latest photo to decide whether tipView stays visible.
   */
  public static long latestTime = -1;
  public static String latestName = "";
  /**
   * Set when a download batch is queued and cleared by message 0.
   */
  public static boolean downloading = false;

  protected ImageLoader imageLoader;
  private DisplayImageOptions imageOptions;

  /**
   * The pull-to-refresh wrapper; gridView is the GridView inside it, taken from
   * getRefreshableView.
   */
  private PullToRefreshGridView refreshGrid;
  private GridView gridView;

  private ThumbAdapter gridAdapter;
  /**
   * Page size for file listings: 200 in connection mode 0, 2000 otherwise. It is reassigned before
   * each paged listing and passed to ImageViewPager as pageNum.
   */
  private int pageSize = 200;
  /**
   * Page number passed to ImageViewPager; every reload sets it back to 1.
   */
  private int pageId = 1;
  /**
   * Folder open in file view. It starts as an empty FolderInfo, and loadMedia replaces it with the
   * first listed folder when the open one is no longer present.
   */
  private FolderInfo currentFolder = new FolderInfo();
  /**
   * dataReady is false while a load runs; taps, pull-to-refresh, exitFolder and the handler's
   * reload paths check it so a second load is not started on top. selectMode makes cells show
   * checkboxes.
   */
  private boolean dataReady = false, selectMode = false;
  /**
   * One flag per mediaItems entry, refilled with false when selection starts. In file view index i
   * marks mediaItems i; in folder view message 10000 reads it as folderList i.
   */
  private List<Boolean> checkedStates = new ArrayList<Boolean>();
  private NoWifiPage noCardView;
  private DeviceClient shareManager = EZApplication.shareManager;
  /**
   * Card mode last read from shareManager.isSdMode. It chooses which radio gets the checked
   * background, and switchCard passes it to setCardMode.
   */
  private boolean sdMode = true;
  /**
   * Number of checked boxes, changed only by user clicks on a checkbox; shown as "selected/total"
   * in the title.
   */
  private int selectedCount = 0;
  /**
   * Null until the first load with a device present, then cleared and refilled by each load.
   * exitFolder reuses it without asking the device again.
   */
  private List<FolderInfo> folderList = null;
  /**
   * 0:folder view, 1:file view
   */
  int viewMode = 0;
  /**
   * Keys of folders reported through message 14: folder names in connection mode 0, paths
   * otherwise. Matching folders get the expanded flag, which draws their label red. A key is
   * removed when its folder is loaded or opened.
   */
  List<String> pendingFolders = new ArrayList<String>();
  /**
   * Placeholder bitmap for an empty grid. It is recycled before a new one is decoded, and the
   * ImageView is cleared first so it never draws a recycled bitmap.
   */
  Bitmap background = null;
  /**
   * Runs on the UI thread after loaded items have been copied into mediaItems. It styles the mode
   * radios, picks placeholder or grid, scans for the newest item, sets title and button labels,
   * and attaches the adapter.
   */
  private Runnable updateUiRunnable = new Runnable() {
    public void run() {

      // The active side gets the checked background and white text; the other side gets the
      // unchecked background and orange text. initSwitchState repeats the same styling.
      if (sdMode) {
        sdRadio.setChecked(false);
        usbRadio.setChecked(true);
        sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
        usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
        sdRadio.setTextColor(Color.rgb(255, 255, 255));
        usbRadio.setTextColor(Color.rgb(254, 73, 2));
        switchGroup.check(R.id.ez_radio_sd);
      } else {
        usbRadio.setChecked(false);
        sdRadio.setChecked(true);
        usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
        sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
        usbRadio.setTextColor(Color.rgb(255, 255, 255));
        sdRadio.setTextColor(Color.rgb(254, 73, 2));
        switchGroup.check(R.id.ez_radio_usb);
      }
      setButtonEnabled(sdRadio, true);
      setButtonEnabled(usbRadio, true);
      // An empty list shows the photo or video placeholder picture instead of cells. A non-empty
      // list hides both placeholders and the no-card page.
      if (mediaItems.size() < 1) {
        ImageView backgroundImageView = (ImageView) findViewById(R.id.album_bg);
        backgroundImageView.setImageBitmap(null);

        if (background != null && !background.isRecycled()) {
          background.recycle();
          background = null;
        }

        if (mediaType == 0) {
          background =
              BitmapFactory.decodeResource(getResources(), R.drawable.bg_noimage);
        } else {
          background =
              BitmapFactory.decodeResource(getResources(), R.drawable.bg_novideo);
        }
        backgroundImageView.setImageBitmap(background);
        backgroundImageView.setVisibility(View.VISIBLE);
        LinearLayout album_bg2 = (LinearLayout) findViewById(R.id.album_bg2);
        album_bg2.setVisibility(View.GONE);
        refreshGrid.setVisibility(View.VISIBLE);
      } else {
        LinearLayout album_bg2 = (LinearLayout) findViewById(R.id.album_bg2);
        album_bg2.setVisibility(View.GONE);
        ImageView backgroundImageView = (ImageView) findViewById(R.id.album_bg);
        backgroundImageView.setVisibility(View.GONE);
        refreshGrid.setVisibility(View.VISIBLE);
        if (viewMode == 0) {
          setButtonVisible(chooseButton, false);
        } else {
          setButtonVisible(chooseButton, true);
        }

        setButtonVisible(downButton, true);
      }

      // Reset before the scan, so a list with only null entries leaves latestTime at -1 and
      // latestName empty.
      latestTime = -1;
      latestName = "";

      // The newest-item scan runs unless loadMode is 1. Null entries are skipped. Ties on time go
      // to the later entry because of >=. getCreateTime must parse as a long, or Long.parseLong
      // throws.
      if (loadMode != 1) {
        if (mediaItems != null && mediaItems.size() > 0) {
          for (int i = 0; i < mediaItems.size(); i++) {
            if (mediaItems.get(i) == null) {
              continue;
            }
            if (mediaItems.get(i) != null) {
              if (Long.parseLong(mediaItems.get(i).getCreateTime()) >= latestTime) {
                latestTime = Long.parseLong(mediaItems.get(i).getCreateTime());
                latestName = mediaItems.get(i).getName();
              }
            }
          }
          // The badge is hidden only when the newest item is at least as new as the service's and
          // the names match ignoring case. For example, an equal time with a different name leaves
          // tipView as it was.
          if (latestTime >= UpdatePhotoService.latestPhotoTime
                  && latestName.equalsIgnoreCase(
                      UpdatePhotoService.latestPhotoName)) {
            tipView.setVisibility(View.GONE);
          }
        }
      }
      loadMode = 0;

      // Folder view shows an empty title (or the mode switch group) and hides chooseButton. File
      // view shows "name (count)" and enables chooseButton only when the folder has files.
      if (viewMode == 0) {
        updateTitleVisibility(true);
        titleView.setText("");
        setButtonVisible(chooseButton, false);
        setButtonEnabled(chooseButton, false);
      } else {
        updateTitleVisibility(false);
        titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
        setButtonVisible(chooseButton, true);
        if (folderCount > 0)
          setButtonEnabled(chooseButton, true);
      }
      // downButton reads back in file view, otherwise the other gallery type. clickListener
      // matches this text to choose the action, so it must stay in step with viewMode and
      // mediaType.
      if (viewMode == 1) {
        downButton.setText(R.string.back);
        downButton.getPaint().setTextSize(dpToPx((float) 16));
      } else {
        if (mediaType == 0) {
          downButton.setText(R.string.video_gallery);
          downButton.getPaint().setTextSize(dpToPx((float) 16));
        } else {
          downButton.setText(R.string.photo_gallery);
          downButton.getPaint().setTextSize(dpToPx((float) 16));
        }
      }
      setButtonEnabled(downButton, true);
      if (viewMode == 1) {
        setButtonVisible(chooseButton, true);
        if (folderCount > 0)
          setButtonEnabled(chooseButton, true);
      } else {
        setButtonVisible(chooseButton, false);
      }
      refreshGrid.onRefreshComplete();
      gridView = refreshGrid.getRefreshableView();
      // The adapter is created once and keeps a reference to mediaItems, so later in-place changes
      // to that list appear after notifyDataSetChanged.
      if (gridAdapter == null) {
        gridAdapter = new ThumbAdapter(mediaItems, ThumbGridActive.this);
        gridAdapter.initCache();
      }
      gridView.setAdapter(gridAdapter);
      // Both branches hide the spinner; the first completed load also sets dataReady.
      if (dataReady)
        setLoading(false);
      else {
        setLoading(false);
        dataReady = true;
      }
    }

  };
  private URL sourceUrl = null;
  /**
   * Run on a worker thread when the title is tapped. It re-lists folders for the current
   * mediaType, then sends message 12 to dismiss the progress dialog, or message 13 to show a
   * connection toast when no device is found.
   */
  Runnable loadRunnable = new Runnable() {

    public void run() {
      if ((shareManager.detectDevice())) {
        folderList.clear();
        folderList.addAll(EZApplication.shareManager.listFolders(mediaType));
        handler.sendMessage(handler.obtainMessage(12));
      } else {
        handler.sendMessage(handler.obtainMessage(13));
      }
    }

  };
  Button chooseButton, downButton;
  RadioGroup switchGroup;
  RadioButton sdRadio;
  RadioButton usbRadio;
  ProgressDialog progressDialog;
  /**
   * Mirrors whether the load spinner is visible. Pull-to-refresh and message 4 do nothing while it
   * is true.
   */
  private boolean loading = false;
  TextView titleView = null, tipView;
  boolean autoRefresh = true;
  int pendingIndex = -1, pendingCount = -1;
  /**
   * Set to 1 when a file is opened in the viewer so further taps are ignored; onResume sets it
   * back to 0.
   */
  int itemClicked = 0;
  private int lastSelected = -1;

  /**
   * Converts dp to pixels using the screen density plus 0.5. For example, 16 dp at density 1.5
   * gives 24.5.
   */
  private float dpToPx(float dp) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    return (dp * metrics.density + 0.5f);
  }

  /**
   * Reads the card mode on a worker thread and applies the radio styling inside runOnUiThread,
   * since views may only be changed on the UI thread.
   */
  private void initSwitchState() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        sdMode = shareManager.isSdMode();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (sdMode) {
              sdRadio.setChecked(false);
              usbRadio.setChecked(true);
              sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
              usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
              sdRadio.setTextColor(Color.rgb(255, 255, 255));
              usbRadio.setTextColor(Color.rgb(254, 73, 2));
              switchGroup.check(R.id.ez_radio_sd);
            } else {
              usbRadio.setChecked(false);
              sdRadio.setChecked(true);
              usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
              sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
              usbRadio.setTextColor(Color.rgb(255, 255, 255));
              sdRadio.setTextColor(Color.rgb(254, 73, 2));
              switchGroup.check(R.id.ez_radio_usb);
            }
          }
        });
      }
    }).start();
  }

  private void setButtonEnabled(Button button, boolean enabled) {
    button.setEnabled(enabled);
  }

  /**
   * Disables the mode radios, then on a worker thread checks for a device, re-lists folders,
   * builds the list for the current viewMode and posts it to the UI. On success it stores device
   * version text in preferences. The click listener is set again on the calling thread each time.
   */
  private void loadMedia(boolean animate) {
    setButtonEnabled(sdRadio, false);
    setButtonEnabled(usbRadio, false);
    final boolean refresh = animate;
    Runnable loadingRunnable = new Runnable() {
      public void run() {
        // In connection mode 1 the mode is read again, so the radios follow the device's current
        // setting.
        if (shareManager.getConnectionMode() == 1) {
          sdMode = shareManager.isSdMode();
        }
        // No device: the grid empties and is hidden, the no-card page fills album_bg2, both
        // buttons are hidden, and dataReady becomes true so refresh and taps work again.
        if (!shareManager.detectDevice()) {
          Runnable updateUi = new Runnable() {
            @Override
            public void run() {
              if (background != null && !background.isRecycled()) {
                background.recycle();
                background = null;
              }
              if (mediaItems != null && mediaItems.size() > 0) {
                mediaItems.clear();
                if (gridAdapter != null) {
                  gridAdapter.notifyDataSetChanged();
                  gridAdapter.initCache();
                }
              }
              setButtonEnabled(sdRadio, true);
              setButtonEnabled(usbRadio, true);
              setLoading(false);
              LinearLayout album_bg2 =
                  (LinearLayout) findViewById(R.id.album_bg2);
              album_bg2.removeAllViews();
              album_bg2.addView(noCardView);

              ImageView backgroundImageView =
                  (ImageView) findViewById(R.id.album_bg);
              updateTitleVisibility(false);
              titleView.setText(R.string.did_not_connect_card);
              album_bg2.setVisibility(View.VISIBLE);
              backgroundImageView.setVisibility(View.GONE);
              setButtonVisible(chooseButton, false);
              setButtonVisible(downButton, false);
              refreshGrid.setVisibility(View.GONE);
            }
          };
          dataReady = true;
          runOnUiThread(updateUi);
          return;
        }
        if (folderList == null)
          folderList = new ArrayList<FolderInfo>();
        if (folderList != null) {
          folderList.clear();
        }
        // Both views need the fresh folder list: folder view uses it for covers and file view uses
        // it to check that the open folder still exists.
        folderList.addAll(shareManager.listFolders(mediaType));

        if (viewMode == 1) {
          // fall back to the folder view when the open folder no longer exists
          boolean isExist = false;
          // A folder counts as still present only when both name and path match. Its listed file
          // count then replaces folderCount.
          if (currentFolder != null && currentFolder.getName().length() > 0) {
            isExist = false;
            for (int i = 0; i < folderList.size(); i++) {
              if (folderList.get(i).getName().equals(currentFolder.getName())) {
                if (folderList.get(i).getPath().equals(currentFolder.getPath())) {
                  folderCount = folderList.get(i).getFileCount();
                  isExist = true;
                  break;
                }
              }
            }
          }
          // If the open folder is gone, the view falls back to folder view, and currentFolder
          // becomes the first listed folder, or an empty one when there are no folders.
          if (currentFolder == null || !isExist) {
            viewMode = 0;
            if (folderList.size() > 0) {
              folderCount = folderList.get(0).getFileCount();
              currentFolder = folderList.get(0);
            } else {
              folderCount = 0;
              currentFolder = new FolderInfo();
            }
          }
        }
        if (mediaItems == null)
          mediaItems = new ArrayList<PhotoInfo>();
        // Filled on this worker thread and copied into mediaItems only inside runOnUiThread, so
        // the list the grid draws is not changed from another thread.
        final List<PhotoInfo> loaded = new ArrayList<PhotoInfo>();

        // Folder view builds exactly one entry per folder, adding null when there is no folder or
        // no cover. This keeps position i in the grid matched to folderList i, which getView and
        // onItemClick rely on.
        if (viewMode == 0 && folderList != null) {
          for (int i = 0; i < folderList.size(); i++) {
            FolderInfo folder = folderList.get(i);
            if (folder == null) {
              loaded.add(null);
              continue;
            }
            // Folders with files whose key (name in mode 0, path otherwise) is pending are marked
            // expanded, and the key is consumed.
            if (folder.getFileCount() != 0) {
              int index = -1;
              if (shareManager.getConnectionMode() == 0) {
                index = pendingFolders.indexOf(folder.getName());
              } else {
                index = pendingFolders.indexOf(folder.getPath());
              }
              if (index > -1) {
                folderList.get(i).setExpanded(true);
                pendingFolders.remove(index);
              }
            }
            // Requests page 1 with page size 1, so at most one file comes back to serve as the
            // folder's cover.
            List<PhotoInfo> items = shareManager.listFilesInFolder(folder, mediaType,
                1, 1, 0);
            if (mediaItems != null && items != null) {
              if (items.size() > 0) {
                loaded.add(items.get(0));
              } else {
                loaded.add(null);
              }
              items.clear();
            } else {
              loaded.add(null);
            }
          }
        } else if (viewMode == 1 && folderList != null) {
          // File view fetches every page of the folder. For example, folderCount 450 with pageSize
          // 200 gives 450/200 = 2 and a remainder of 50, so 3 pages are requested, numbered 1 to
          // 3.
          if (shareManager.getConnectionMode() == 0) {
            pageSize = 200;
          } else {
            pageSize = 2000;
          }
          int pages = folderCount / pageSize;
          if (folderCount % pageSize > 0)
            pages++;
          for (int i = 0; i < pages; i++) {
            List<PhotoInfo> items = shareManager.listFilesInFolder(currentFolder,
                mediaType, i + 1, pageSize, 0);
            if (mediaItems != null && items != null) {
              loaded.addAll(items);
              items.clear();
            }
          }
          // Loading the folder consumes its pending key, so it is no longer marked as newly
          // reported.
          int index = -1;
          if (shareManager.getConnectionMode() == 0) {
            index = pendingFolders.indexOf(currentFolder.getName());
          } else {
            index = pendingFolders.indexOf(currentFolder.getPath());
          }
          if (index != -1) {
            pendingFolders.remove(index);
          }
          folderCount = loaded.size();
        }

        // Nothing loaded: the grid is hidden and the placeholder picture for the current mediaType
        // is shown. Buttons and title are reset for the current view, chooseButton returns to
        // select_multi, and dataReady is set.
        if (loaded.size() <= 0) {
          Runnable updateUi = new Runnable() {
            @Override
            public void run() {
              if (mediaItems.size() > 0) {
                mediaItems.clear();
                if (gridAdapter != null) {
                  gridAdapter.notifyDataSetChanged();
                  gridAdapter.initCache();
                }
              }
              setButtonEnabled(sdRadio, true);
              setButtonEnabled(usbRadio, true);
              tipView.setVisibility(View.GONE);
              setButtonEnabled(downButton, true);
              refreshGrid.onRefreshComplete();
              ImageView backgroundImageView =
                  (ImageView) findViewById(R.id.album_bg);

              backgroundImageView.setImageBitmap(null);
              if (background != null && !background.isRecycled()) {
                background.recycle();

                background = null;
              }


              if (mediaType == 0) {
                background =
                    BitmapFactory.decodeResource(getResources(), R.drawable.bg_noimage);
              } else {
                background =
                    BitmapFactory.decodeResource(getResources(), R.drawable.bg_novideo);
              }

              backgroundImageView.setImageBitmap(background);

              backgroundImageView.setVisibility(View.VISIBLE);
              LinearLayout album_bg2 =
                  (LinearLayout) findViewById(R.id.album_bg2);
              album_bg2.setVisibility(View.GONE);
              refreshGrid.setVisibility(View.GONE);
              setLoading(false);
              if (viewMode == 0) {
                titleView.setText("");
                updateTitleVisibility(true);
                setButtonVisible(chooseButton, false);
              } else {
                updateTitleVisibility(false);
                titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
                setButtonVisible(chooseButton, true);
                if (folderCount > 0)
                  setButtonEnabled(chooseButton, true);
              }
              if (viewMode == 1) {
                downButton.setText(R.string.back);
                downButton.getPaint().setTextSize(dpToPx((float) 16));
              } else {
                if (mediaType == 0) {
                  downButton.setText(R.string.video_gallery);
                  downButton.getPaint().setTextSize(dpToPx((float) 16));
                } else {
                  downButton.setText(R.string.photo_gallery);
                  downButton.getPaint().setTextSize(dpToPx((float) 16));
                }
              }
              dataReady = true;
              chooseButton.setText(R.string.select_multi);
            }
          };
          runOnUiThread(updateUi);
        } else {
          System.gc();
          // dataReady is set on the worker thread before the UI copy runs, so taps can be accepted
          // just as the new items arrive.
          dataReady = true;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mediaItems.clear();
              mediaItems.addAll(loaded);
              updateUiRunnable.run();
            }
          });
          // Read after the UI update has been posted. In connection mode 0 the saved text combines
          // three fields; for example version "1.2", model "A" and serial "7" give "V1.2/RA7".
          // Other modes store only "V" plus the version. Nothing is saved when a needed field is
          // null.
          cardId = shareManager.getMacAddress();
          DeviceInfo version = shareManager.getVersion();
          if (version != null) {
            if (shareManager.getConnectionMode() == 0) {
              if (version.getVersion() != null && version.getModel() != null
                      && version.getSerialNumber() != null) {
                SharedPreferences.Editor editor =
                    ThumbGridActive.this.getSharedPreferences("carddata", Context.MODE_PRIVATE).edit();
                editor.putString("cardVersion", "V" + version.getVersion() + "/R"
                    + version.getModel() + version.getSerialNumber());
                editor.commit();
              }
            } else {
              if (version.getVersion() != null) {
                SharedPreferences.Editor editor =
                    ThumbGridActive.this.getSharedPreferences("carddata", Context.MODE_PRIVATE).edit();
                editor.putString("cardVersion", "V" + version.getVersion());
                editor.commit();
              }
            }
          }
        }
      }
    };
    // setItemClickListener runs right after the thread starts, while the load is still in
    // progress; the click listener checks dataReady, so taps before the data arrives are ignored.
    new Thread(null, loadingRunnable, "viewOrders").start();
    setItemClickListener();
  }

  /**
   * One listener serves both views. A folder-view tap opens the folder in file view; a file-view
   * tap either queues a download or opens ImageViewPager at that position.
   */
  private void setItemClickListener() {
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // A tap is ignored while a file is being opened or while a load is in progress.
        if (itemClicked == 1)
          return;
        if (!dataReady)
          return;
        // Opening a folder switches to file view at once and clears the grid. The folder's files
        // are loaded only when EZApplication.debugMode is true; otherwise the empty file view
        // stays.
        if (viewMode == 0) {
          viewMode = 1;
          mediaItems.clear();
          gridAdapter.notifyDataSetChanged();
          gridAdapter.initCache();
          downButton.setText(R.string.back);
          downButton.getPaint().setTextSize(dpToPx((float) 16));
          currentFolder = folderList.get(position);
          folderCount = folderList.get(position).getFileCount();
          updateTitleVisibility(false);
          titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
          // Opening a folder marked as newly reported clears the mark and its pending key, using
          // the name in mode 0 and the path otherwise.
          if (folderList.get(position).isExpanded()) {
            folderList.get(position).setExpanded(false);
            int index = -1;
            if (shareManager.getConnectionMode() == 0) {
              index = pendingFolders.indexOf(folderList.get(position).getName());
            } else {
              index = pendingFolders.indexOf(folderList.get(position).getPath());
            }
            if (index != -1) {
              pendingFolders.remove(index);
            }
          }
          setButtonVisible(chooseButton, true);
          if (EZApplication.debugMode) {
            setButtonEnabled(downButton, false);
            pageId = 1;
            dataReady = false;
            loadMedia(true);
            setLoading(true);
          }
        } else {
          // While selection is active (the label is not select_multi) a tap on a cell does nothing
          // here; the cell's checkbox handles selection.
          if (!chooseButton.getText()
                  .equals(getResources().getString(R.string.select_multi))) {
          } else {
            // Before anything is opened: if EZApplication.debugMode is false a connection toast is
            // shown, and if the stored cardId differs from the service's device id, pending keys
            // are dropped and message 4 is sent.
            if (!EZApplication.debugMode) {
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.net_error_connect_alvetia));
              setButtonEnabled(downButton, true);
              setButtonEnabled(chooseButton, true);
            } else if (cardId != null
                    && !cardId.equals(UpdatePhotoService.deviceId)) {
              pendingFolders.clear();
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.different_card));
              setSelectEnabled(true);
              handler.sendMessage(handler.obtainMessage(4));
              setButtonEnabled(downButton, true);
            } else {
              // For mediaType -1 the tap asks for confirmation and, on OK, queues only this item,
              // with cardId as its preview URL, then sends message 0 to DownloadService instead of
              // opening a viewer.
              if (mediaType == -1) {
                AlertDialog tim = new AlertDialog.Builder(ThumbGridActive.this.getParent())
                    .setTitle(getResources()
                        .getString(R.string.download_video))
                    .setMessage(getResources()
                        .getString(
                            R.string.download_video_content))
                    .setPositiveButton(
                        getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) {

                            if (UpdatePhotoService.deviceId == null) {
                              DialogUtils.showShortToast(
                                  ThumbGridActive.this,
                                  getString(R.string.add_task_to_process_failed));
                            } else if (cardId != null && !cardId.equals(
                                UpdatePhotoService.deviceId)) {
                              pendingFolders.clear();
                              DialogUtils.showShortToast(ThumbGridActive.this,
                                  getString(R.string.different_card));
                              setSelectEnabled(true);
                              handler.sendMessage(handler.obtainMessage(
                                  4));
                            } else {
                              PhotoInfo item =
                                  mediaItems.get(position);
                              item.setPreviewUrl(cardId);
                              DownloadService.pendingShares.add(item);
                              Message message = new Message();
                              message.what = 0;
                              DownloadService.messageHandler.sendMessage(message);
                            }
                          }
                        })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .create();
                tim.show();
                return;
              }
              // Taps and both buttons are blocked before the range check, so the check must undo
              // all three when the position is out of range.
              itemClicked = 1;
              setButtonEnabled(downButton, false);
              setButtonEnabled(chooseButton, false);
              // A position past the end of mediaItems re-enables the buttons and taps, and opens
              // nothing.
              if (position > mediaItems.size() - 1) {
                itemClicked = 0;
                setButtonEnabled(downButton, true);
                setButtonEnabled(chooseButton, true);
                return;
              }
              // The viewer receives the folder name, page settings, the tapped file's name and
              // index, the media type and the fixed value 1 under "road".
              Intent intent = new Intent();
              intent.setClass(ThumbGridActive.this,
                  ImageViewPager.class);
              Bundle bundle = new Bundle();
              bundle.putString("folderDir", currentFolder.getName());
              bundle.putInt("pageId", pageId);
              bundle.putInt("pageNum", pageSize);
              bundle.putString("photoName", mediaItems.get(position).getName());
              bundle.putInt("selectIndex", position);
              bundle.putInt("type", mediaType);
              bundle.putInt("road", 1);
              intent.putExtras(bundle);
              startActivity(intent);
            }
          }
        }
      }
    });
  }

  /**
   * INVISIBLE keeps the button's space in the layout, so the title does not shift when buttons
   * hide.
   */
  private void setButtonVisible(Button button, boolean visible) {
    button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Not connected: items are cleared, the grid and buttons are hidden, and the no-card page is
   * shown. Connected: the grid is shown again if items exist, the placeholder bitmap is released,
   * and buttons are restored for the current view. Any Error thrown inside is caught and ignored.
   */
  private void updateCardView(boolean connected) {
    try {
      if (!connected) {
        if (mediaItems != null && mediaItems.size() > 0) {
          mediaItems.clear();
          if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
            gridAdapter.initCache();
          }
        }

        refreshGrid.setVisibility(View.GONE);
        LinearLayout album_bg2 = (LinearLayout) findViewById(R.id.album_bg2);
        album_bg2.removeAllViews();
        album_bg2.addView(noCardView);
        album_bg2.setVisibility(View.VISIBLE);
        ImageView backgroundImageView = (ImageView) findViewById(R.id.album_bg);
        backgroundImageView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        updateTitleVisibility(false);
        titleView.setText(R.string.did_not_connect_card);
        setButtonVisible(chooseButton, false);
        setButtonVisible(downButton, false);
      } else {
        if (mediaItems != null && mediaItems.size() > 0) {
          refreshGrid.setVisibility(View.VISIBLE);
          ImageView backgroundImageView = (ImageView) findViewById(R.id.album_bg);
          backgroundImageView.setImageBitmap(null);
          if (background != null && !background.isRecycled()) {
            background.recycle();
            background = null;
          }
          backgroundImageView.setVisibility(View.GONE);
        }
        if (viewMode == 0) {
          setButtonVisible(chooseButton, false);
        } else {
          setButtonVisible(chooseButton, true);
        }
        setButtonVisible(downButton, true);
        // The badge is hidden here unless loadMode is 1.
        if (loadMode != 1) {
          tipView.setVisibility(View.GONE);
        }
      }
    } catch (Error e) {

    }
  }

  /**
   * Shown when downloads are queued. On OK it moves the radio styling to the other side and calls
   * switchCard; Cancel keeps the styling the click handler just restored.
   */
  private void showSwitchDialog() {
    AlertDialog tim = new AlertDialog.Builder(ThumbGridActive.this.getParent())
        .setTitle(R.string.save_setting_hint)
        .setMessage(R.string.pandora_switch_hint)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            if (sdMode) {
              sdRadio.setChecked(false);
              usbRadio.setChecked(true);
              usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
              sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
              usbRadio.setTextColor(Color.rgb(255, 255, 255));
              sdRadio.setTextColor(Color.rgb(254, 73, 2));
            } else {
              usbRadio.setChecked(false);
              sdRadio.setChecked(true);
              sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
              usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
              sdRadio.setTextColor(Color.rgb(255, 255, 255));
              usbRadio.setTextColor(Color.rgb(254, 73, 2));
            }
            switchCard();
          }
        }).setNegativeButton(R.string.cancel, null).create();
    tim.show();
  }

  /**
   * In folder view with connection mode 1 the SD/USB switch takes the title's place; in every
   * other case the title shows and the switch is hidden.
   */
  private void updateTitleVisibility(boolean root) {
    if (root && shareManager.getConnectionMode() == 1) {
      titleView.setVisibility(View.GONE);
      switchGroup.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.VISIBLE);
      switchGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Blocks the radios and both buttons and shows the spinner, then, on a worker thread, sends
   * sdMode to the device, drops pending keys and reloads. loadMedia is therefore called from that
   * worker thread here.
   */
  private void switchCard() {
    setButtonEnabled(sdRadio, false);
    setButtonEnabled(usbRadio, false);
    setButtonEnabled(downButton, false);
    setButtonEnabled(chooseButton, false);
    dataReady = false;
    setLoading(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        shareManager.setCardMode(sdMode);
        pendingFolders.clear();
        pageId = 1;
        loadMedia(true);
      }
    }).start();
  }

  /**
   * Keeps the spinner's visibility and the loading flag together so checks on loading match what
   * the user sees.
   */
  private void setLoading(boolean loading) {
    ((ProgressBar) findViewById(R.id.load_progress))
        .setVisibility(loading ? View.VISIBLE : View.GONE);

    this.loading = loading;
  }

  /**
   * exitFolder acts only when data is ready. It leaves selection and rebuilds folder covers from
   * the cached folderList without re-listing the folders. With no folderList it sends message 1
   * instead. A Back tapped again while waiting has queued another message 15; it is dropped.
   */
  private void exitFolder() {
    if (dataReady) {
      dataReady = false;
      handler.removeMessages(15);
      // If selection is still active it is ended first, which also restores the host tab bar and
      // pull-to-refresh.
      if (!chooseButton.getText()
              .equals(getResources().getString(R.string.select_multi))) {
        chooseButton.setText(R.string.select_multi);
        selectMode = false;
        setSelectEnabled(true);
      }
      viewMode = 0;
      setButtonVisible(chooseButton, false);
      updateTitleVisibility(true);
      if (mediaType == 0) {
        downButton.setText(R.string.video_gallery);
        downButton.getPaint().setTextSize(dpToPx((float) 16));
      } else {
        downButton.setText(R.string.photo_gallery);
        downButton.getPaint().setTextSize(dpToPx((float) 16));
      }
      titleView.setText("");
      setButtonEnabled(chooseButton, false);
      // The file cells are cleared at once so they do not stay visible while the covers are
      // fetched.
      mediaItems.clear();
      gridAdapter.notifyDataSetChanged();
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          if (folderList != null) {
            // The covers are collected here and handed to the grid's list on the UI thread.
            final List<PhotoInfo> loaded = new ArrayList<PhotoInfo>();
            for (int i = 0; i < folderList.size(); i++) {
              FolderInfo folder = folderList.get(i);
              if (folder == null) {
                loaded.add(null);
                continue;
              }
              List<PhotoInfo> items = shareManager.listFilesInFolder(folder, mediaType,
                  1, 1, 0);
              if (mediaItems != null && items != null) {
                if (items.size() > 0) {
                  loaded.add(items.get(0));
                } else {
                  loaded.add(null);
                }
                items.clear();
              } else {
                loaded.add(null);
              }
            }
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mediaItems.clear();
                mediaItems.addAll(loaded);
                if (gridAdapter != null) {
                  gridAdapter.notifyDataSetChanged();
                  gridAdapter.initCache();
                } else {
                  gridAdapter = new ThumbAdapter(mediaItems, ThumbGridActive.this);
                  gridView.setAdapter(gridAdapter);
                }
                dataReady = true;
                // Run after the covers are in place, so updateCardView shows the grid and drops
                // the placeholder when covers exist.
                updateCardView(true);
                setLoading(false);
              }
            });
          } else {
            handler.sendMessage(handler.obtainMessage(1));
          }

        }
      });
      t.start();
    }
  }

  /**
   * Hides the host tab bar and turns off pull-to-refresh while selecting, and restores both
   * afterwards. It also posts message 2 with a "clickable" flag to PhotoHostActive.uiHandler when
   * that handler exists.
   */
  private void setSelectEnabled(boolean enabled) {
    LinearLayout parent = PhotoHostActive.mainTabGroup;
    if (enabled) {
      parent.setVisibility(View.VISIBLE);
    } else {
      parent.setVisibility(View.GONE);
    }
    refreshGrid.setPullToRefreshEnabled(enabled);
    Message msg = new Message();
    msg.what = 2;
    Bundle bundle = new Bundle();
    bundle.putBoolean("clickable", enabled);
    msg.setData(bundle);
    if (PhotoHostActive.uiHandler != null)
      PhotoHostActive.uiHandler.sendMessage(msg);
  }

  /**
   * gridView must be set before loadMedia because loadMedia sets the item click listener on it,
   * and the adapter constructor registers a scroll listener on it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.card_thumbgrid);

    // Dialogs use the parent activity as their context, so this activity must run inside a parent.
    progressDialog = new ProgressDialog(ThumbGridActive.this.getParent());
    progressDialog.setMessage(
        getResources().getString(R.string.pull_to_refresh_refreshing_label));
    // Thumbnails are cached in memory and on disk by the image loader.
    imageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
        .build();
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    // Created on the UI thread, so its messages are handled there and may change views.
    handler = new ThumbHandler();
    chooseButton = (Button) findViewById(R.id.btn_choose);
    chooseButton.setOnClickListener(clickListener);
    setButtonVisible(chooseButton, false);
    downButton = (Button) findViewById(R.id.downImgs);
    downButton.setOnClickListener(clickListener);
    titleView = (TextView) findViewById(R.id.ez_gallery);
    switchGroup = (RadioGroup) findViewById(R.id.ez_switch_group);
    sdRadio = (RadioButton) findViewById(R.id.ez_radio_sd);
    usbRadio = (RadioButton) findViewById(R.id.ez_radio_usb);
    sdRadio.setOnClickListener(clickListener);
    usbRadio.setOnClickListener(clickListener);
    // The card mode switch is used only in connection mode 1, so the mode is read only then.
    if (shareManager.getConnectionMode() == 1) {
      initSwitchState();
    }
    noCardView = new NoWifiPage(this);
    refreshGrid = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
    // A pull is ignored while loading. Otherwise it deletes cached files under uil-images on a
    // worker thread, then either shows the no-card page when EZApplication.debugMode is false,
    // reloads from page 1 when data is ready, or just ends the refresh animation.
    refreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (loading)
          return;

        // clear the image cache directory in the background
        Runnable backgroundWork = new Runnable() {
          public void run() {

            File cacheDir = StorageUtils.getCacheDirectory(ThumbGridActive.this);
            File storageLocation = new File(cacheDir, "uil-images");
            if (storageLocation.exists()) {
              File[] files = storageLocation.listFiles();
              for (int i = 0; i < files.length; ++i) {
                if (files[i].exists()) {
                  files[i].delete();
                }
              }
            }
          }
        };
        Thread t = new Thread(null, backgroundWork, "MagentoBackground");
        t.start();

        if (!EZApplication.debugMode) {
          updateCardView(false);
        } else {
          if (dataReady) {

            // Pending keys and the in-memory image cache are dropped so the reload starts without
            // old marks or bitmaps.
            pendingFolders.clear();
            imageLoader.clearMemoryCache();
            pageId = 1;
            setButtonEnabled(downButton, false);
            setButtonEnabled(chooseButton, false);
            dataReady = false;
            loadMedia(true);
          } else {
            refreshGrid.onRefreshComplete();
          }
        }
      }
    });

    gridView = refreshGrid.getRefreshableView();
    gridView.setHorizontalSpacing(1);
    gridView.setVerticalSpacing(1);
    gridView.setPadding(4, 4, 4, 0);
    // EZApplication.retryCount sets the column width here, and getView uses it as each cell's
    // width and height.
    gridView.setColumnWidth(EZApplication.retryCount);
    PhotoHostActive parent = (PhotoHostActive) getParent().getParent();
    // The badge view belongs to PhotoHostActive and is shared through a static field.
    tipView = PhotoHostActive.netUnreadBadge;
    // The worker posts its UI update to the queue, which runs after onCreate returns, so the
    // spinner shown on the next line is hidden by that later update.
    loadMedia(true);
    setLoading(true);
    noCardConnected = false;
  }

  /**
   * Resets the static state so a later instance starts from defaults. mediaItems is cleared but
   * kept, so a new instance reuses the same list object.
   */
  @Override
  public void onDestroy() {
    loadMode = 0;
    folderCount = 0;
    mediaType = 0;
    handler = null;
    pendingReload = false;
    cardId = null;
    noCardConnected = false;
    if (mediaItems != null) {
      mediaItems.clear();
    }
    super.onDestroy();
  }

  /**
   * In file view with EZApplication.debugMode true, Back shows the spinner and sends message 15
   * half a second later, which runs exitFolder. Every other key or state uses the default
   * handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && viewMode == 1
            && EZApplication.debugMode) {
      setLoading(true);
      handler.sendMessageDelayed(handler.obtainMessage(15), 500);
    } else {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    MobclickAgent.onPageEnd("ThumbGridActivePage");
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

  }

  /**
   * Returning from the viewer allows taps again and re-enables the buttons.
   */
  @Override
  protected void onResume() {
    super.onResume();
    itemClicked = 0;
    setButtonEnabled(downButton, true);
    if (viewMode == 1 && folderCount > 0) {
      setButtonEnabled(chooseButton, true);
      setButtonVisible(chooseButton, true);
    }
    MobclickAgent.onPageStart("ThumbGridActivePage");
    MobclickAgent.onResume(this);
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
   * One listener for chooseButton, the title, downButton and the two mode radios. chooseButton
   * moves through select_multi, select_all and cancel by changing its own label.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View button) {
      switch (button.getId()) {
        case R.id.btn_choose:
          // In folder view chooseButton does nothing.
          if (viewMode == 0) {

          } else {
            if (chooseButton.getText()
                    .equals(getResources().getString(R.string.select_multi))) {
              if (!EZApplication.debugMode) {
                DialogUtils.showShortToast(ThumbGridActive.this,
                    getString(R.string.net_error_connect_alvetia));
                break;
              }
              // Selection starts only when the connection flag is set and there is at least one
              // item; checkedStates is then sized to match mediaItems.
              if (mediaItems.size() < 1)
                break;
              checkedStates.clear();
              for (int i = 0; i < mediaItems.size(); i++) {
                checkedStates.add(false);
              }
              if (mediaType == 0) {
                titleView.setText(R.string.photo_select);
              } else {
                titleView.setText(R.string.video_selete);
              }
              selectedCount = 0;
              selectMode = true;
              setSelectEnabled(false);
              chooseButton.setText(R.string.select_all);
              downButton.setText(R.string.download);
              // Selection labels use 14 dp text unless EZApplication.adHubEnabled is true.
              if (!EZApplication.adHubEnabled) {
                downButton.getPaint().setTextSize(dpToPx((float) 14));
                chooseButton.getPaint().setTextSize(dpToPx((float) 14));
              }
              gridAdapter.updateCheckBoxes();
            } else if (chooseButton.getText()
                    .equals(getResources().getString(R.string.select_all))) {
              // Select all marks every flag and sets the count to the total; for example, 12 items
              // give the title "12/12".
              titleView.setText(mediaItems.size() + "/" + mediaItems.size());
              for (int i = 0; i < checkedStates.size(); i++) {
                checkedStates.set(i, true);
              }
              selectedCount = mediaItems.size();
              selectMode = true;
              chooseButton.setText(R.string.cancel);
              if (!EZApplication.adHubEnabled) {
                chooseButton.getPaint().setTextSize(dpToPx((float) 14));
              }
              gridAdapter.updateCheckBoxes();
            } else if (chooseButton.getText()
                    .equals(getResources().getString(R.string.cancel))) {
              // Cancel ends selection and puts back the title and both labels for the current
              // view. The checked flags are kept, and updateCheckBoxes hides the boxes.
              if (viewMode == 0) {
                titleView.setText("");
                setButtonEnabled(chooseButton, false);
              } else {
                titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
                if (folderCount > 0)
                  setButtonEnabled(chooseButton, true);
              }
              selectMode = false;
              setSelectEnabled(true);
              chooseButton.setText(R.string.select_multi);
              if (!EZApplication.adHubEnabled) {
                chooseButton.getPaint().setTextSize(dpToPx((float) 16));
              }
              if (viewMode == 1) {
                downButton.setText(R.string.back);
                downButton.getPaint().setTextSize(dpToPx((float) 16));
              } else {
                if (mediaType == 0) {
                  downButton.setText(R.string.video_gallery);
                  downButton.getPaint().setTextSize(dpToPx((float) 16));
                } else {
                  downButton.setText(R.string.photo_gallery);
                  downButton.getPaint().setTextSize(dpToPx((float) 16));
                }
              }
              gridAdapter.updateCheckBoxes();
            }
          }
          break;
        // The title reloads the folder list in the background behind a progress dialog, but only
        // when not selecting, not loading, and chooseButton is visible.
        case R.id.ez_gallery:
          if (chooseButton.getText()
                  .equals(getResources().getString(R.string.select_multi))
                  && !loading && chooseButton.getVisibility() == View.VISIBLE) {
            progressDialog.show();
            new Thread(null, loadRunnable, "viewOrders").start();
          }
          break;
        // The action depends on downButton's label: download, switch gallery type, or back.
        case R.id.downImgs:

          if (downButton.getText()
                  .equals(getResources().getString(R.string.download))) {
            setButtonEnabled(downButton, false);
            if (mediaItems.size() == 0) {
              break;
            }
            // With both device ids known, a mismatch or an empty selection stops with a toast.
            // Otherwise the progress dialog shows and message 10000 queues the checked entries. If
            // either id is missing, selection is ended and a failure toast is shown.
            if (cardId != null && UpdatePhotoService.deviceId != null) {
              if (cardId != null
                      && !cardId.equals(UpdatePhotoService.deviceId)) {
                pendingFolders.clear();
                DialogUtils.showShortToast(ThumbGridActive.this,
                    getString(R.string.different_card));
                setSelectEnabled(true);
                handler.sendMessage(handler.obtainMessage(4));
                setButtonEnabled(downButton, true);
                break;
              }
              if (!checkedStates.contains(true)) {
                DialogUtils.showShortToast(ThumbGridActive.this,
                    getString(R.string.please_select));
                setButtonEnabled(downButton, true);
                break;
              }
              progressDialog.show();

              if (!downloading) {
                downloading = true;
              }
              handler.sendMessage(handler.obtainMessage(10000));

            } else {
              selectMode = false;
              setSelectEnabled(true);
              for (int i = 0; i < checkedStates.size(); i++) {
                checkedStates.set(i, false);
              }
              chooseButton.setText(R.string.select_multi);
              if (viewMode == 0) {
                titleView.setText("");
                setButtonEnabled(chooseButton, false);
              } else {
                titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
                if (folderCount > 0)
                  setButtonEnabled(chooseButton, true);
              }
              if (viewMode == 1) {
                downButton.setText(R.string.back);
                downButton.getPaint().setTextSize(dpToPx((float) 16));
              } else if (mediaType == 0) {
                downButton.setText(R.string.video_gallery);
                downButton.getPaint().setTextSize(dpToPx((float) 16));
              } else {
                downButton.setText(R.string.photo_gallery);
                downButton.getPaint().setTextSize(dpToPx((float) 16));
              }
              gridAdapter.notifyDataSetChanged();
              gridAdapter.initCache();
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.add_task_to_process_failed));
              setButtonEnabled(downButton, true);
            }

          } else if (downButton.getText().equals(
              getResources().getString(R.string.video_gallery))) {
            // Switching to videos empties the folder and item lists and reloads from page 1 with
            // mediaType 1; viewMode is not changed.
            tipView.setVisibility(View.INVISIBLE);

            if (!EZApplication.debugMode) {
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.net_error_connect_alvetia));
              break;
            }
            setButtonEnabled(downButton, false);
            setLoading(true);
            if (folderList != null) {
              folderList.clear();
            }
            if (mediaItems != null) {
              mediaItems.clear();
            }
            pageId = 1;
            mediaType = 1;
            downButton.setText(R.string.photo_gallery);
            downButton.getPaint().setTextSize(dpToPx((float) 16));
            dataReady = false;
            loadMedia(true);
          } else if (downButton.getText().equals(
              getResources().getString(R.string.photo_gallery))) {
            // Same as the video switch above, back to photos with mediaType 0.
            tipView.setVisibility(View.INVISIBLE);

            if (!EZApplication.debugMode) {
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.net_error_connect_alvetia));
              break;
            }
            setButtonEnabled(downButton, false);
            setLoading(true);
            if (folderList != null) {
              folderList.clear();
            }
            if (mediaItems != null) {
              mediaItems.clear();
            }
            pageId = 1;
            mediaType = 0;
            downButton.setText(R.string.video_gallery);
            downButton.getPaint().setTextSize(dpToPx((float) 16));
            dataReady = false;
            loadMedia(true);
          } else if (downButton.getText()
                  .equals(getResources().getString(R.string.back))) {
            updateTitleVisibility(true);
            setLoading(true);
            handler.sendMessageDelayed(handler.obtainMessage(15), 500);
          }
          break;
        case R.id.ez_radio_usb:
        case R.id.ez_radio_sd:
          // Returns at once when the radio for the current sdMode is the checked one.
          if (sdMode ? sdRadio.isChecked() : usbRadio.isChecked()) {
            break;
          }
          // downloads are running: restore the old state and ask first
          if (DownloadService.groupFolders.size() > 0) {
            // Puts the styling back to the current mode before asking, so cancelling the dialog
            // leaves the switch unchanged.
            if (sdMode) {
              usbRadio.setChecked(false);
              sdRadio.setChecked(true);
              usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
              sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
            } else {
              sdRadio.setChecked(false);
              usbRadio.setChecked(true);
              sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
              usbRadio.setBackgroundResource(R.drawable.switch_right_checked);

            }
            showSwitchDialog();
            break;
          }

          // The styling moves to the other side before switchCard reloads.
          if (sdMode) {
            usbRadio.setChecked(false);
            sdRadio.setChecked(true);
            usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
            sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
            usbRadio.setTextColor(Color.rgb(255, 255, 255));
            sdRadio.setTextColor(Color.rgb(254, 73, 2));
            switchGroup.check(R.id.ez_radio_usb);
          } else {
            sdRadio.setChecked(false);
            usbRadio.setChecked(true);
            sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
            usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
            sdRadio.setTextColor(Color.rgb(255, 255, 255));
            usbRadio.setTextColor(Color.rgb(254, 73, 2));
            switchGroup.check(R.id.ez_radio_sd);
          }
          if (sdMode) {
            usbRadio.setTextColor(Color.rgb(255, 255, 255));
            sdRadio.setTextColor(Color.rgb(254, 73, 2));
          } else {
            sdRadio.setTextColor(Color.rgb(255, 255, 255));
            usbRadio.setTextColor(Color.rgb(254, 73, 2));
          }
          switchCard();
          break;
        default:
          break;
      }
    }

  };

  /**
   * Handles the numbered messages posted by this activity and by other classes through the static
   * handler field.
   */
  class ThumbHandler extends Handler {

    public ThumbHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        // Ends selection, resets title and labels for the current view, and reloads when data is
        // ready. folderCount comes from the "folderCount" entry of the message data, which gives 0
        // when that entry is absent.
        case 1:
          folderCount = msg.getData().getInt("folderCount");

          tipView.setVisibility(View.GONE);

          selectMode = false;
          setSelectEnabled(true);
          chooseButton.setText(R.string.select_multi);
          if (viewMode == 0) {
            updateTitleVisibility(true);
            titleView.setText("");
            setButtonVisible(chooseButton, false);
            setButtonEnabled(chooseButton, false);
          } else {
            updateTitleVisibility(false);
            titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
            setButtonVisible(chooseButton, true);
            if (folderCount > 0)
              setButtonEnabled(chooseButton, true);
          }
          if (viewMode == 1) {
            downButton.setText(R.string.back);
            downButton.getPaint().setTextSize(dpToPx((float) 16));
          } else {
            if (mediaType == 0) {
              downButton.setText(R.string.video_gallery);
              downButton.getPaint().setTextSize(dpToPx((float) 16));
            } else {
              downButton.setText(R.string.photo_gallery);
              downButton.getPaint().setTextSize(dpToPx((float) 16));
            }
          }
          pageId = 1;
          if (dataReady) {
            dataReady = false;
            loadMedia(true);
            setLoading(true);
          }
          break;
        // DownloadService has taken the batch: the dialog closes, the downloading flag clears, and
        // a confirmation toast shows.
        case 0:
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          downloading = false;
          DialogUtils.showShortToast(ThumbGridActive.this,
              getString(R.string.add_task_manager));
          break;
        // Shows the badge and requests a reload unless the newest shown item already matches the
        // service's latest photo by time and name.
        case 3:
          if (latestTime >= UpdatePhotoService.latestPhotoTime
                  && latestName.equalsIgnoreCase(
                      UpdatePhotoService.latestPhotoName)) {
            break;
          }
          tipView.setVisibility(View.VISIBLE);
          pendingReload = true;
          break;
        // Skipped while loading. EZApplication.debugMode is used as the connected flag. When
        // connected it reloads only if needed: for example, in mode 0 with 3 items and no flags it
        // stops, but in mode 1 folder view with 1 item, or with pendingReload set, it reloads.
        case 4:
          boolean connected = EZApplication.debugMode;
          if (!loading) {
            updateCardView(connected);
            if (connected) {
              if (!noCardConnected && !pendingReload
                      && mediaItems != null && (!(
                          shareManager.getConnectionMode() == 1
                              && (viewMode == 0
                              && mediaItems.size() < 2))
                      && !(shareManager.getConnectionMode() == 0
                          && mediaItems.size() < 1))
                      || loading) {
                break;
              }
              noCardConnected = false;
              pageId = 1;
              if (dataReady) {
                dataReady = false;
                loadMedia(true);
                setLoading(true);
              }
              pendingReload = false;
            } else if (noCardConnected) {
              selectMode = false;
              setSelectEnabled(true);
              updateTitleVisibility(false);
              titleView.setText(R.string.did_not_connect_card);
              if (viewMode == 0) {

              }
            }
          }
          break;
        case 5:
          DialogUtils.showShortToast(ThumbGridActive.this,
              getString(R.string.wifi_change));
          break;
        case 7:
          DialogUtils.showShortToast(ThumbGridActive.this,
              getString(R.string.wifi_change));
          break;
        case 12:
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          break;
        case 13:
          DialogUtils.showShortToast(ThumbGridActive.this,
              getString(R.string.net_error_connect_alvetia));
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          break;
        // Records a reported folder key without duplicates. When data is ready, it marks the
        // matching folder expanded (by name in mode 0, by path otherwise, skipping index 0), or
        // adds a new one-file folder. No cover entry is added to mediaItems, so the grid shows it
        // only after a reload.
        case 14:
          String folder = msg.getData().getString("folder");
          if (pendingFolders.indexOf(folder) < 0) {
            pendingFolders.add(folder);
          }
          if (!dataReady) {
            break;
          }
          if (folderList == null) {
            folderList = new ArrayList<FolderInfo>();
          }
          boolean contains = false;
          for (int i = 0; i < folderList.size(); i++) {
            if(shareManager.getConnectionMode() == 0){
              if (folderList.get(i).getName().equals(folder)) {
                contains = true;
                folderList.get(i).setExpanded(true);
                folderList.get(i).getFileCount();
                break;
              }
            }else {
              if(i != 0)
              if (folderList.get(i).getPath().equals(folder)) {
                contains = true;
                folderList.get(i).setExpanded(true);
                folderList.get(i).getFileCount();
                break;
              }
            }
          }
          if (!contains) {
            FolderInfo info = new FolderInfo();
            info.setFileCount(1);
            if (shareManager.getConnectionMode() == 0) {
              info.setName(folder);
            } else {
              // The name is the last path segment; for example "/DCIM/Camera" gives name "Camera"
              // and keeps the full path.
              String[] s = folder.split("/");
              info.setName(s[s.length - 1]);
              info.setPath(folder);
            }
            info.setStartIndex(Integer.valueOf(0));
            info.setExpanded(true);
            folderList.add(info);
          }
          break;
        case 15:
          exitFolder();
          break;
        // Warns when free space in the cache directory is under 300 MB (bytes divided by 1024
        // twice). The warning does not stop the queuing, and a failure in the check is ignored.
        case 10000:
          try {
            if (EZApplication.cacheDir.exists() && SpaceUtils
                    .getAvailableSize(EZApplication.cacheDir
                        .getPath()) / 1024 / 1024 < 300) {
              DialogUtils.showShortToast(ThumbGridActive.this,
                  getString(R.string.space_not_enough));
            }
          } catch (Exception e) {

          }


          // In folder view each checked folder starts its own worker thread, which adds every page
          // of that folder to DownloadService.pendingShares. In file view each checked non-null
          // item gets cardId as its preview URL and is added directly.
          for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
              if (viewMode == 0) {
                // a whole folder is checked: queue all of its pages
                final int slot = i;
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    if (shareManager.getConnectionMode() == 0) {
                      pageSize = 200;
                    } else {
                      pageSize = 2000;
                    }
                    FolderInfo info = folderList.get(slot);
                    int foldcount = info.getFileCount();
                    int pages = foldcount / pageSize;
                    if (foldcount % pageSize > 0)
                      pages++;
                    for (int i = 0; i < pages; i++) {
                      List<PhotoInfo> items = shareManager.listFilesInFolder(info,
                          mediaType, i + 1, pageSize, 0);
                      if (items != null) {
                        DownloadService.pendingShares.addAll(items);
                        items.clear();
                      }
                    }
                  }
                }).start();
              } else {
                PhotoInfo item = mediaItems.get(i);
                if (item == null)
                  continue;
                item.setPreviewUrl(cardId);
                DownloadService.pendingShares.add(item);
              }
            }
          }
          // DownloadService is told to process its queue, and the screen then leaves selection
          // with labels and title reset for the current view.
          Message message = new Message();
          message.what = 0;
          DownloadService.messageHandler.sendMessage(message);
          setButtonEnabled(downButton, true);
          chooseButton.setText(R.string.select_multi);
          if (viewMode == 0) {
            updateTitleVisibility(true);
            titleView.setText("");
            setButtonVisible(chooseButton, false);
            setButtonEnabled(chooseButton, false);
          } else {
            updateTitleVisibility(false);
            titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
            setButtonVisible(chooseButton, true);
            if (folderCount > 0)
              setButtonEnabled(chooseButton, true);
          }
          if (viewMode == 1) {
            downButton.setText(R.string.back);
            downButton.getPaint().setTextSize(dpToPx((float) 16));
          } else {
            if (mediaType == 0) {

              downButton.getPaint().setTextSize(dpToPx((float) 16));
              downButton.setText(R.string.video_gallery);
            } else {

              downButton.getPaint().setTextSize(dpToPx((float) 16));
              downButton.setText(R.string.photo_gallery);
            }
          }
          selectMode = false;
          setSelectEnabled(true);
          gridAdapter.notifyDataSetChanged();
          gridAdapter.initCache();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Adapter over the list reference it is given, so it shows whatever mediaItems holds. It reads
   * viewMode, mediaType, selectMode, folderList and checkedStates from the activity on each bind.
   */
  class ThumbAdapter extends BaseAdapter {

    private Context context;
    private List<PhotoInfo> items;
    boolean scrollIdle = true;
    int firstVisible = 0;
    int lastVisible = 20;

    List<Bitmap> bitmapCache = new ArrayList<Bitmap>();

    /**
     * On scroll state 0 (idle) it records the first and last visible positions; state 1 (touch
     * scroll) only clears the idle flag.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case 0:
            scrollIdle = true;
            firstVisible = gridView.getFirstVisiblePosition();
            lastVisible = gridView.getLastVisiblePosition();
            initCache();
            break;
          case 1:
            scrollIdle = false;
            break;
          default:
            break;
        }
      }

      @Override
      public void onScroll(
          AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
      }
    };

    public ThumbAdapter(List<PhotoInfo> items, Context context) {
      this.context = context;
      this.items = items;
      // Registers the scroll listener on the activity's gridView, so gridView must be assigned
      // before an adapter is built.
      gridView.setOnScrollListener(scrollListener);
      for (int i = 0; i < items.size(); i++) {
        bitmapCache.add(null);
      }
    }

    private void initCache() {

    }

    /**
     * Rebinds only the visible cells, found by the position tag getView sets. If the last visible
     * position is not below getCount, no cell is updated. Off-screen cells pick up the state when
     * getView binds them.
     */
    public void updateCheckBoxes() {
      final int firstVisible = refreshGrid.getRefreshableView().getFirstVisiblePosition();
      final int lastVisible = refreshGrid.getRefreshableView().getLastVisiblePosition();
      for (int i = firstVisible; i <= lastVisible
              && lastVisible < getCount(); i++) {
        final View convertView = refreshGrid.findViewWithTag(i);
        if (convertView == null)
          continue;
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checked);
        ImageView checkedSign = (ImageView) convertView.findViewById(R.id.checked_sign);
        if (checkBox == null)
          continue;
        if (selectMode) {
          checkBox.setVisibility(View.VISIBLE);
          // The change listener only toggles the check mark image, so setChecked below updates the
          // mark without touching the count.
          checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
              if (arg1) {
                checkedSign.setVisibility(View.VISIBLE);
              } else {
                checkedSign.setVisibility(View.GONE);
              }
            }

          });
          final int position = i;
          checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CheckBox checkBox = (CheckBox) v;
              // Only a user click reaches this listener, so selectedCount changes only on taps,
              // never on setChecked from code.
              checkedStates.set(position, checkBox.isChecked());
              if (checkBox.isChecked()) {
                selectedCount++;
              } else {
                selectedCount--;
              }
              // With none checked the title shows the select prompt; otherwise, for example, 3 of
              // 10 items gives "3/10".
              if (selectedCount == 0) {
                if (mediaType == 0) {
                  titleView.setText(R.string.photo_select);
                } else {
                  titleView.setText(R.string.video_selete);
                }
              } else {
                titleView.setText(selectedCount + "/" + items.size());
              }
            }
          });
          checkBox.setChecked(checkedStates.get(i));
        } else {
          checkBox.setChecked(false);
          checkBox.setVisibility(View.INVISIBLE);
        }
      }
    }

    @Override
    public int getCount() {
      return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Cells are square, sized by EZApplication.retryCount. A cell is filled only when its position
     * is inside items and folderList is non-empty; otherwise the view is returned unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.card_thumbgrid_item, null);
        convertView.setLayoutParams(new AbsListView.LayoutParams(EZApplication.retryCount, EZApplication.retryCount));
      }
      if (position < items.size()) {
        if (folderList.size() > 0) {
          // The position tag lets updateCheckBoxes find this cell with findViewWithTag.
          convertView.setTag(position);
          ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
          imageView.setImageBitmap(null);
          TextView folder = (TextView) convertView.findViewById(R.id.video_name);
          ImageView checkedSign = (ImageView) convertView.findViewById(R.id.checked_sign);
          CheckBox checkedBox = (CheckBox) convertView.findViewById(R.id.checked);
          ImageView videoIcon = (ImageView) convertView.findViewById(R.id.items_video);
          PhotoInfo photoItem = items.get(position);
          // A null item gives an empty path, and then no image load is started.
          String imageFilePath = photoItem != null ? photoItem.getThumbUrl() : "";
          folder.setBackgroundColor(Color.argb(180, 255, 255, 255));
          if (mediaType == 0) {
            if (viewMode == 0) {
              whoba:
              {
                try {
                  // Positions past the end of folderList get no folder label text.
                  if (folderList.size() <= position) {
                    folder.setTextColor(Color.BLACK);
                    break whoba;
                  }

                  FolderInfo info = folderList.get(position);

                  folder.setVisibility(View.VISIBLE);
                  String folderName = info.getName();
                  // Names over 10 characters are cut to 8 plus "..."; for example "HolidayPhotos"
                  // becomes "HolidayP...". A folder marked expanded is drawn in red.
                  if (folderName.length() > 10) {
                    folderName =
                        folderName.substring(0, 8) + "...";
                  }
                  folder.setText(folderName + " (" + info.getFileCount() + ")");
                  if (info.isExpanded()) {
                    folder.setTextColor(Color.RED);
                  } else {
                    folder.setTextColor(Color.BLACK);
                  }
                } catch (Exception e) {
                }
              }
            } else {
              folder.setVisibility(View.GONE);
            }
            videoIcon.setVisibility(View.GONE);
            if (photoItem != null) {
              imageLoader.displayImage(imageFilePath, imageView, imageOptions, null);
            }
          } else {
            // Video cells always show the play thumbnail. Folder view labels them with the folder
            // name and count; file view shows the file name and the video icon.
            folder.setVisibility(View.VISIBLE);
            whoba:
            {
              if (viewMode == 0) {
                videoIcon.setVisibility(View.GONE);
                if (folderList.size() <= position) {
                  folder.setTextColor(Color.BLACK);
                  break whoba;
                }
                FolderInfo info = folderList.get(position);
                String folderName = info.getName();
                if (folderName.length() > 10) {
                  folderName = folderName.substring(0, 8) + "...";
                }
                folder.setText(
                    folderName + " (" + info.getFileCount() + ")");
                if (info.isExpanded()) {
                  folder.setTextColor(Color.RED);
                } else {
                  folder.setTextColor(Color.BLACK);
                }
              } else {
                videoIcon.setVisibility(View.VISIBLE);
                if (photoItem != null) {
                  folder.setText(items.get(position).getName());
                }
              }
            }

            imageView.setImageResource(R.drawable.img_avplay_thumb);
          }

          // Same checkbox binding as updateCheckBoxes. While selecting, checkedStates must have an
          // entry for every item position, or checkedStates.get fails.
          if (selectMode) {
            checkedBox.setVisibility(View.VISIBLE);
            checkedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                  checkedSign.setVisibility(View.VISIBLE);
                } else {
                  checkedSign.setVisibility(View.GONE);
                }
              }
            });
            checkedBox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                checkedStates.set(position, checkBox.isChecked());
                if (checkBox.isChecked()) {
                  selectedCount++;
                } else {
                  selectedCount--;
                }
                if (selectedCount == 0) {
                  if (mediaType == 0) {
                    titleView.setText(R.string.photo_select);
                  } else {
                    titleView.setText(R.string.video_selete);
                  }
                } else {
                  titleView.setText(selectedCount + "/" + items.size());
                }
              }
            });
            checkedBox.setChecked(checkedStates.get(position));
          } else {
            checkedBox.setChecked(false);
            checkedBox.setVisibility(View.INVISIBLE);
          }
        }
      }
      return convertView;
    }

  }
}

/*
 * Runs the app's main tabbed screen, its side menu and the startup chain of services and
 * background checks. onCreate binds views and listeners, works out grid metrics and sends handler
 * message 2 after one second. Message 2 registers a WifiReceiver and loads the bucket list, then
 * sends message 1, which starts the download service, reads the card version and runs the update
 * check and auto-push setup on a worker thread. Each onResume runs ThreadStart, which compares
 * counters stored in the datatable table with a server reply and raises the red-dot message 7.
 * Static display metrics, the static handler and the database guarded by _writeLock are shared
 * with worker threads. onDestroy stops the services, closes the database, saves the selected tab
 * and ends the process.
 */
package com.lz.alvetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Constant;
import com.lz.beauty.ImageManager;
import com.lz.beauty.ParentActivity;
import com.lz.communityshare.ShareFolderSelectActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.download.DBOpenHelper;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.download.FileService;
import com.lz.imageview.share.NetworkChecked;
import com.lz.pintu.PintuFolderSelectActivity;
import com.lz.setting.ConcernDialog;
import com.lz.setting.RecommendDialog;
import com.lz.setting.SettingActivity;
import com.lz.setting.push.UpdatePhotoService;
import com.lz.setting.push.WifiReceiver;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序入口
 */
public class MainActivity extends BaseTabActivity {

    /**
     * Message code that MyHandle answers by running getCardVersion again; it is public and static
     * so any holder of the static handler can send it.
     */
    public static final int REFRESH_CARD_VERSION = 15;

    /**
     * Full display width in pixels, read again in onCreate and in onResume; used for grid columns
     * and for sizing full-screen dialogs.
     */
    public static int displayWidth;
    /**
     * Display height, reduced by the status bar height once, when onWindowFocusChanged first
     * measures contentTop.
     */
    public static int displayHeight;
    int DEFAULT_AUTH_ACTIVITY_CODE = 32973;
    /**
     * Top of the window's visible frame, i.e. the status bar height; 0 means not measured yet,
     * which makes onWindowFocusChanged measure it.
     */
    public static int contentTop = 0;
    /**
     * Twice the tab host's left padding, refreshed with the other metrics in onCreate and
     * onResume.
     */
    public static int paddings = 0;
    /**
     * Width of one grid column: at least 3 columns, or one per 200 px of width, less 1 px per gap
     * and 8 px overall. Example: 720 px gives 3 columns and (720-2-8)/3 = 236; 1080 px gives 5
     * columns and (1080-4-8)/5 = 213.
     */
    public static int columnWidth;
    /**
     * While this is zero or negative, onResume recomputes the width, height, column width and
     * padding.
     */
    public static int exHeight = 0;
    // 0 : album radio;
    private final String TAG = "alvetia_main";
    /**
     * Key under which onDestroy saves the selected tab index (0 album, 1 pai star, 2 otherwise) in
     * the preferences file named by TAG.
     */
    private final String TAG_NAME = "main_current_tag";
    private final String INDEX_TAG_NAME = "main_current_position";
    public static int status = 0;

    /**
     * Card access object, taken from the application when the activity is built; used for the MAC,
     * login and version queries.
     */
    private AlveTia alveTia = EZApplication.alveTia;

    /**
     * Created and registered by handler message 2; onDestroy unregisters it only when it is
     * non-null, so a destroy before message 2 runs skips that step.
     */
    private WifiReceiver receiver = null;
    /**
     * Back-press state: set by the first back press, cleared by message -1 two seconds later; a
     * back press while it is true opens the quit dialog.
     */
    private Boolean isExit = false;
    /**
     * Read only by onKeyDown; while false, each first back press schedules the reset message.
     */
    private Boolean hasTask = false;

    private PowerManager pManager = null;

    private PowerManager.WakeLock wLock = null;

    /**
     * Set when message 3 starts a manual version check and cleared by checkNewVersion, so repeated
     * taps on the update button start only one check thread.
     */
    boolean ischecking = false;
    /**
     * Holds the last dialog built by check's "already up to date" branch or by showUpdateDialog;
     * checkUpdate shows it again when it exists and is hidden.
     */
    Dialog dialog;
    ImageView menuView;
    Button download;
    Button share;
    Button puzzle;
    Button wish;
    Button setting_button;
    Button setting_button_out;
    Button update_button;
    Button help_button;
    Button help_button_out;
    Button foucs_button;
    Button foucs_button_out;
    Button jp_button;
    Button tuijian_button;
    Button message_button;

    Button close2;
    Button close3;
    FrameLayout setting_view;
    FrameLayout setting_view_out;
    FrameLayout two_fram;
    FrameLayout three_fram;

    TabHost tabHost;
    TabWidget tabWidget;
    TabHost.TabSpec tabSpec;

    LinearLayout main_bottom;
    View main_view2;

    /**
     * The first onResume skips the background bucket reload because message 2 loads the bucket
     * list itself; later resumes reload it.
     */
    boolean firstLoad = true;
    /**
     * True while the background bucket reload in onResume runs; the download, share and puzzle
     * buttons then defer through message 5 instead of starting their screen at once.
     */
    boolean isRefresh = false;
    /**
     * Screen to open once message 5 sees that the refresh is over.
     */
    Intent selectIntent = null;
    /**
     * Loading layouts and progress bars are kept in static fields so they can be reached without
     * this instance.
     */
    public static LinearLayout paiLoadingLayout;

    /**
     * Taken from the shared FileService in onCreate; ThreadStart reads and writes its datatable
     * table under _writeLock.
     */
    private static SQLiteDatabase db;// 声明一个数据库对象
    public static LinearLayout radioLoadingLayout;
    public static ProgressBar paiLoadingProgress;
    public static ProgressBar radioLoadingProgress;
    NetworkChecked network;
    ProgressDialog progress;
    RelativeLayout unreadclick_layout;
    /**
     * Static handler created on the main thread in onCreate, so every message below is handled on
     * the UI thread.
     */
    public static MyHandle handler;
    /**
     * Zero-length array used only as a monitor; ThreadStart holds it while it reads datatable and
     * while it writes it back.
     */
    public static final byte _writeLock[] = new byte[0];
    ImageView unreadclick;
    ConcernDialog concernDialog;
    /**
     * Set by onCreate and cleared by the next onResume, so the album tab is added once per
     * creation and not on each resume.
     */
    boolean create = false;
    RadioButton myAlbum;
    RadioButton paiStar;
    RadioButton radio_weibo;

    /**
     * Raw counter strings from the server's JSON reply, filled by ThreadStart; each may be
     * replaced by "1" before it is stored.
     */
    String newidstring;
    String hotstring;
    String expertstring;
    String tourstring;
    String beautystring;
    String indexstring;

    /**
     * Stored id from the last datatable row; -1 means no row has been read, and ThreadStart then
     * inserts a zero row and uses id 0.
     */
    int id = -1;
    int hotvalue = 0;
    int expertvalue = 0;
    int tourvalue = 0;
    int beautyvalue = 0;
    int indexvalue = 0;
    private DBOpenHelper openHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // isZh() returns false here, so the branches below that test EZApplication.isZh take the
        // "not Zh" path at startup.
        EZApplication.isZh = isZh();
        paiLoadingProgress = (ProgressBar) findViewById(R.id.pai_loading_progress);
        radioLoadingProgress = (ProgressBar) findViewById(R.id.radio_loading_progress);
        paiLoadingLayout = (LinearLayout) findViewById(R.id.pai_loading_layout);// 初在化拍她动画layout
        radioLoadingLayout = (LinearLayout) findViewById(R.id.radio_loading_layout);

        unreadclick_layout = (RelativeLayout) findViewById(R.id.unreadclick_layout);

        create = true;
        SysApplication.getInstance().addActivity(this);
        // The flag is cleared before the exit call so that the shutdown request fires once; the
        // 200 ms sleep blocks the main thread before SysApplication's exit runs.
        if (AlveTiaActivity.cursornull) {
            AlveTiaActivity.cursornull = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SysApplication.getInstance().exit();
        }
        TextView slog = (TextView) findViewById(R.id.slog);
        if (!EZApplication.isZh) {
            // Text size in pixels from dip2px; with density 2.0, 17 dip becomes 34.5 px.
            slog.getPaint().setTextSize(dip2px(17));
        }
        // FileService is created lazily because onDestroy closes it and sets it to null, so a new
        // activity instance needs a fresh one.
        if (EZApplication.fileService == null) {
            EZApplication.fileService = new FileService(this);
        }
        displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        unreadclick = (ImageView) findViewById(R.id.unreadclick);
        unreadclick.setVisibility(View.GONE);

        handler = new MyHandle();
        // Defers receiver registration and the service startup chain (message 2, which sends
        // message 1) by one second after the layout is set.
        handler.sendMessageDelayed(handler.obtainMessage(2), 1000);
        int cols = 3;
        // Integer division: widths under 600 px still get 3 columns; 600 px and above get
        // width/200 columns.
        if (displayWidth / 200 >= 3) {
            cols = displayWidth / 200;
        }
        columnWidth = (displayWidth - (cols - 1) * 1 - 8) / cols;

        tabHost = getTabHost();
        // Read once the tab host exists; onResume refreshes it with the other metrics.
        paddings = tabHost.getPaddingLeft() * 2;
        tabWidget = tabHost.getTabWidget();
        tabHost.getTabWidget().setOrientation(LinearLayout.HORIZONTAL);
        main_bottom = (LinearLayout) findViewById(R.id.main_bottom);
        main_view2 = (View) findViewById(R.id.main_view2);

        myAlbum = (RadioButton) findViewById(R.id.radio_myalbum);
        myAlbum.setOnClickListener(clickListener);

        paiStar = (RadioButton) findViewById(R.id.radio_paistar);// 程序刷新显示“拍”
        paiStar.setOnClickListener(clickListener);

        radio_weibo = (RadioButton) findViewById(R.id.radio_weibo);
        radio_weibo.setOnClickListener(clickListener);

        // When isZh is false only the album tab is usable: its radio is disabled and the other two
        // tabs and the unread marker are hidden.
        if (!EZApplication.isZh) { // 对海外版的区分
            myAlbum.setEnabled(false);
            paiStar.setVisibility(View.GONE);
            radio_weibo.setVisibility(View.GONE);
            unreadclick_layout.setVisibility(View.GONE);
        }

        menuView = (ImageView) findViewById(R.id.main_menu);
        download = (Button) findViewById(R.id.main_download);
        share = (Button) findViewById(R.id.main_share);
        puzzle = (Button) findViewById(R.id.main_puzzle);
        wish = (Button) findViewById(R.id.main_vmook);
        if (!EZApplication.isZh) { // 对海外版的区分
            RelativeLayout main_wish_layout = (RelativeLayout) findViewById(R.id.main_wish_layout); // 心愿
            main_wish_layout.setVisibility(View.GONE);
        }
         setting_view = (FrameLayout)
         findViewById(R.id.setting_view);
        setting_view_out = (FrameLayout) findViewById(R.id.setting_view_out);

        // Both frames start hidden; menuAction and the close buttons toggle them together with the
        // menu panel of the same variant.
        two_fram = (FrameLayout) findViewById(R.id.two_fram);
        two_fram.setVisibility(View.GONE);
        three_fram = (FrameLayout) findViewById(R.id.three_fram);
        three_fram.setVisibility(View.GONE);
        close2 = (Button) findViewById(R.id.close2);
        close2.setOnClickListener(clickListener);
        close3 = (Button) findViewById(R.id.close3);
        close3.setOnClickListener(clickListener);

        setting_button = (Button) findViewById(R.id.setting_button); // 设置按钮
        setting_button.setOnClickListener(clickListener);

        setting_button_out = (Button) findViewById(R.id.setting_button_out); // 设置按钮
        setting_button_out.setOnClickListener(clickListener);
        message_button = (Button) findViewById(R.id.message_button); // 消息中心按钮
        message_button.setOnClickListener(clickListener);
        jp_button = (Button) findViewById(R.id.jp_button); // 锦配按钮
        jp_button.setOnClickListener(clickListener);
        help_button = (Button) findViewById(R.id.help_button); // 帮助按钮
        help_button.setOnClickListener(clickListener);
        help_button_out = (Button) findViewById(R.id.help_button_out); // 帮助按钮
        // out
        help_button_out.setOnClickListener(clickListener);

        foucs_button = (Button) findViewById(R.id.foucs_button); // 关注按钮
        foucs_button.setOnClickListener(clickListener);
        foucs_button_out = (Button) findViewById(R.id.foucs_button_out); // 关注按钮
        // out
        foucs_button_out.setOnClickListener(clickListener);

        tuijian_button = (Button) findViewById(R.id.tuijian_button); // 推荐应用按钮
        tuijian_button.setOnClickListener(clickListener);
         update_button = (Button)
         findViewById(R.id.update_button); //
         // 检本版本更新
         update_button.setOnClickListener(clickListener);

        menuView.setOnClickListener(clickListener);
        download.setOnClickListener(clickListener);
        share.setOnClickListener(clickListener);
        puzzle.setOnClickListener(clickListener);
        wish.setOnClickListener(clickListener);// 许愿
        // One spinner dialog is shared by the manual version check and by the wait for a bucket
        // refresh; each sets its own message and cancel rule before showing it.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        network = NetworkChecked.getInstance(this);
        db = EZApplication.fileService.getDb();
    }

    private boolean isZh() {
        // Returns a constant false, which onCreate copies into EZApplication.isZh.
        return false;
    }

    /**
     * 设置tag样式
     */
    private void setTabsColor() {

        // The selected tab's radio gets white text and the other two the orange tone; only the
        // album tab shows the bottom bar and main_view2.
        if (tabHost.getCurrentTabTag().equals("my_album")) {
            paiStar.setTextColor(Color.rgb(254, 73, 2));
            myAlbum.setTextColor(Color.rgb(255, 255, 255));
            radio_weibo.setTextColor(Color.rgb(254, 73, 2));
            main_bottom.setVisibility(View.VISIBLE);
            main_view2.setVisibility(View.VISIBLE);
        } else if (tabHost.getCurrentTabTag().equals("pai_star")) {
            myAlbum.setTextColor(Color.rgb(254, 73, 2));
            paiStar.setTextColor(Color.rgb(255, 255, 255));
            radio_weibo.setTextColor(Color.rgb(254, 73, 2));
            main_bottom.setVisibility(View.GONE);
            main_view2.setVisibility(View.GONE);
        } else {// radio_weibo
            myAlbum.setTextColor(Color.rgb(254, 73, 2));
            paiStar.setTextColor(Color.rgb(254, 73, 2));
            radio_weibo.setTextColor(Color.rgb(255, 255, 255));
            main_bottom.setVisibility(View.GONE);
            main_view2.setVisibility(View.GONE);
        }
    }

    /**
     * 单位转换
     * 
     * @param dipValue
     * @return
     */
    private float dip2px(float dipValue) {
        // Multiplies by screen density and adds 0.5; since the result stays a float, the 0.5 is
        // kept rather than used for rounding.
        float scale = getResources().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWifiDialog() {
        // The positive button marks mobile data (connectWiFi(false)) and opens the system
        // settings; the neutral button marks Wi-Fi (connectWiFi(true)) and opens the Wi-Fi
        // settings.
        Dialog dialog = new AlertDialog.Builder(this).setMessage(R.string.setting_share_wifi_connection)
                .setPositiveButton(getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        network.connectWiFi(false);
                        Intent intent = new Intent("android.settings.SETTINGS");
                        startActivity(intent);
                    }
                }).setNeutralButton(getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                network.connectWiFi(true);
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        }).create();
        dialog.show();
    }

    /**
     * 处理菜单动作
     */
    private void menuAction() {
        // The Zh variant toggles setting_view with two_fram, the other toggles setting_view_out
        // with three_fram; the menu icon shows its checked image while the panel is open.
        // onKeyDown and the close buttons hide the same pairs.
        if (EZApplication.isZh) {
            if (setting_view.getVisibility() == View.GONE) {
                setting_view.setVisibility(View.VISIBLE);
                two_fram.setVisibility(View.VISIBLE);
                menuView.setImageResource(R.drawable.main_menu_checked);
            } else {
                setting_view.setVisibility(View.GONE);
                menuView.setImageResource(R.drawable.main_menu);
                two_fram.setVisibility(View.GONE);
            }
        } else {
            if (setting_view_out.getVisibility() == View.GONE) {
                setting_view_out.setVisibility(View.VISIBLE);
                three_fram.setVisibility(View.VISIBLE);
                menuView.setImageResource(R.drawable.main_menu_checked);
            } else {
                setting_view_out.setVisibility(View.GONE);
                menuView.setImageResource(R.drawable.main_menu);
                three_fram.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Measures the status bar only while contentTop is 0. Example: a 1280 px high display with
        // frame.top 50 leaves displayHeight at 1230. If frame.top comes back 0, the measurement
        // simply repeats on the next focus change.
        if (contentTop == 0) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            contentTop = frame.top;
            displayHeight -= contentTop;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 启动downloadservice服务
     */
    private void initDownload() {
        // Keeping the Intent in EZApplication makes this start the service only once, and lets
        // onDestroy find it to stop it.
        if (EZApplication.downloadService == null) {
            EZApplication.downloadService = new Intent(this, DownloadService.class);
            startService(EZApplication.downloadService);
        }
    }

    /**
     * 自动推送服务
     */
    private void initAutoPush() {
        // Runs on the worker thread started by message 1, so the login calls do not block the UI.
        boolean isExist = false;
        if (EZApplication.isAlveTia) {
            UpdatePhotoService.currentMac = alveTia.deviceMac();
            UpdatePhotoService.is_alvetia = true;
            // An empty or null MAC skips the database step, leaving isExist false, so only the
            // "autopost" preference can enable auto-download below.
            if (UpdatePhotoService.currentMac != null && UpdatePhotoService.currentMac.length() > 0) {
                FileService autoDB = EZApplication.fileService;
                // initCardPush reports whether a push record exists for this MAC; a new card gets
                // an empty record, while an existing one with pushStatus above 0 restores the last
                // pushed file's time and name.
                isExist = autoDB.initCardPush(UpdatePhotoService.currentMac);
                if (!isExist) {
                    autoDB.savePush(UpdatePhotoService.currentMac, "", 0, 0, "");
                } else {
                    if (FileService.pushStatus > 0) {
                        UpdatePhotoService.latestFileCTime = FileService.latestTime;
                        UpdatePhotoService.latestFileName = FileService.latestName;
                    }
                }
            }
            // Auto-download is turned on only when shareLogin returns 0, and only if the stored
            // record has pushStatus above 0 or, for a new card, the "autopost" preference is true.
            if (isExist) {
                if (FileService.pushStatus > 0) {
                    if (alveTia.shareLogin(FileService.authPassword) == 0) {
                        UpdatePhotoService.autoDownAction = true;
                    }
                }
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("autopost", false)) {
                    if (alveTia.shareLogin(FileService.authPassword) == 0) {
                        UpdatePhotoService.autoDownAction = true;
                    }
                }
            }
        }

        // Started once per stored Intent, whether or not the device is AlveTia; onDestroy clears
        // UpdatePhotoService.action and stops it.
        if (EZApplication.autoPushService == null) {
            EZApplication.autoPushService = new Intent(this, UpdatePhotoService.class);
            startService(EZApplication.autoPushService);
        }
    }

    /**
     * 获取卡的版本
     */
    private void getCardVersion() {
        // Card queries run on their own thread; the result goes to the "carddata" preferences
        // under "cardVersion".
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (alveTia.isShare()) {
                    EZUtil version = alveTia.shareVersion();
                    if (version != null) {
                        SharedPreferences sharedata = getSharedPreferences("carddata", MODE_PRIVATE);
                        SharedPreferences.Editor data = sharedata.edit();
                        // Card type 0 needs all three parts, e.g. core "1.2", resource "3", speed
                        // "-H" gives "V1.2/R3-H"; other types store "V" plus the core version. If
                        // a needed part is null, nothing is written and the commit saves no
                        // change.
                        if (alveTia.getCardType() == 0) {
                            if (version.getCoreVersion() != null && version.getResVersion() != null && version.getCardSpeed() != null)
                                data.putString("cardVersion", "V" + version.getCoreVersion() + "/R" + version.getResVersion()
                                        + version.getCardSpeed());
                        } else {
                            if (version.getCoreVersion() != null) {
                                data.putString("cardVersion", "V" + version.getCoreVersion());
                            }
                        }
                        data.commit();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {

        // Teardown order: recycle cached images, flag the app as finished, unregister the
        // receiver, clear each service's run flag and stop it, then close the database before
        // System.exit ends the process.
        if (Constant.loader != null) {
            Constant.loader.recycleAll();
        }
        NetworkChecked.appFinished = true;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (EZApplication.autoPushService != null) {
            UpdatePhotoService.action = false;
            stopService(EZApplication.autoPushService);
        }

        if (EZApplication.downloadService != null) {
            DownloadService.active = false;
            stopService(EZApplication.downloadService);
        }
        EZApplication.fileService.dbClosed();
        // Clearing the shared FileService makes the next onCreate build a new one instead of
        // reusing a closed database.
        EZApplication.fileService = null;
        final SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int status;
        // Saves 0 for album, 1 for pai star and 2 otherwise; the local status shadows the static
        // field of the same name.
        if (myAlbum.isChecked()) {
            status = 0;
        } else if (paiStar.isChecked()) {
            status = 1;
        } else {
            status = 2;
        }
        editor.putInt(TAG_NAME, status);
        editor.commit();

        super.onDestroy();
        // Ends the whole process after super.onDestroy, so no further callbacks of this process
        // run.
        System.exit(0);// 直接让程序退出
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isPass = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open menu panel is closed first and the key is consumed, so a back press never
            // counts toward exiting while the menu is open.
            if (EZApplication.isZh) {
                if (setting_view.getVisibility() == View.VISIBLE) {
                    setting_view.setVisibility(View.GONE);
                    menuView.setImageResource(R.drawable.main_menu);
                    two_fram.setVisibility(View.GONE);
                    return true;
                }
            } else {
                if (setting_view_out.getVisibility() == View.VISIBLE) {
                    setting_view_out.setVisibility(View.GONE);
                    menuView.setImageResource(R.drawable.main_menu);
                    three_fram.setVisibility(View.GONE);
                    return true;
                }
            }

            // Two back presses within about 2000 ms lead to AppUtil.QuitHintDialog; the first
            // shows a toast and schedules message -1, which clears isExit.
            if (!isExit) {
                isExit = true;
                EZApplication.ezToast.setText(R.string.click_again_to_exist);
                EZApplication.ezToast.show();
                if (!hasTask) {
                    handler.sendMessageDelayed(handler.obtainMessage(-1), 2000);
                }
            } else {
                AppUtil.QuitHintDialog(MainActivity.this);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key always toggles the panel and is reported as handled; other keys go to
            // the superclass.
            menuAction();
            isPass = true;
        } else {
            isPass = super.onKeyDown(keyCode, event);
        }
        return isPass;
    }

    /**
     * 检查跟新
     */
    private void checkUpdate() {
        // Runs on the worker thread from message 1. Without internet it returns quietly;
        // check(true) suppresses the "already up to date" dialog, and any exception is swallowed
        // so initAutoPush still runs after it.
        try {
            if (!network.internetEnable()) {
                return;
            }
            try {
                int result = check(true);
                // Result 2 means check found a newer version; the field dialog is shown here only
                // if an earlier call left one built and hidden.
                if (result == 2) {
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        // Metrics are refreshed before super.onResume, so a rotated or resized display updates the
        // grid column width before the tabs draw.
        if (exHeight <= 0) {
            displayWidth = getWindowManager().getDefaultDisplay().getWidth();
            displayHeight = getWindowManager().getDefaultDisplay().getHeight();
            int cols = 3;
            if (displayWidth / 200 >= 3) {
                cols = displayWidth / 200;
            }
            columnWidth = (displayWidth - (cols - 1) * 1 - 8) / cols;
            paddings = tabHost.getPaddingLeft() * 2;
        }

        super.onResume();
        // Only the album tab is added, bound to MyAlbumActivity, and its radio is styled as
        // selected; the stored tab index read just above is not applied.
        if (create) {
            create = false;
            SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
            preferences.getInt(TAG_NAME, 1);

            tabSpec = tabHost.newTabSpec("my_album").setIndicator("album").setContent(new Intent(MainActivity.this, MyAlbumActivity.class)); // 我的相册
            tabHost.addTab(tabSpec);
            myAlbum.setBackgroundResource(R.drawable.btn_corner_orange_micro);// 色彩
            myAlbum.setTextColor(Color.WHITE);

        }

        // Set on every resume for ParentActivity.
        ParentActivity.IMGDOWLODING = true;

        // From the second resume on, the bucket list is reloaded off the UI thread; isRefresh
        // brackets the load so the buttons wait through message 5, and failures are ignored.
        if (!firstLoad) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isRefresh = true;
                    try {
                        ImageManager.bucketList = ImageManager.loadAllBucketList(MainActivity.this);
                    } catch (Exception e) {
                    }
                    if (!EZApplication.isZh) {
                        // In the non-Zh mode, message 4 tells MyAlbumActivity to refresh its grid
                        // once the bucket list is loaded.
                        if (MyAlbumActivity.handler != null) { // 当图片刷新结束以后刷新grid
                            MyAlbumActivity.handler.sendEmptyMessage(4);
                        }
                    }
                    isRefresh = false;
                }
            }).start();
        } else {
            firstLoad = false;
        }
        // Runs the server counter check on each resume, as well as on album and weibo tab clicks.
        ThreadStart();
    }

    /**
     * 拍心跳检查开启线程
     */
    private void ThreadStart() {
        new Thread() {
            @Override
            public void run() {

                try {

                    // The loop keeps the values of the last row read; with an empty table id stays
                    // -1 and a zero row is inserted in a transaction, so later runs always find a
                    // row.
                    synchronized (_writeLock) {
                        Cursor cursor = db.rawQuery("select * from datatable ", null);
                        while (cursor.moveToNext()) {
                            id = cursor.getInt(1);
                            hotvalue = cursor.getInt(2);
                            expertvalue = cursor.getInt(3);
                            tourvalue = cursor.getInt(4);
                            beautyvalue = cursor.getInt(5);
                            indexvalue = cursor.getInt(6);
                        }
                        cursor.close();
                        if (id == -1) {
                            id = 0;
                            db.beginTransaction(); // 手动设置开始事务
                            try {
                                db.execSQL("insert into datatable(newid,hot,expert,tour,beauty,myindex) values(?,?,?,?,?,?)",
                                        new Object[] { 0, 0, 0, 0, 0, 0 });
                                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
                            } finally {
                                db.endTransaction(); // 处理完成
                            }
                        }
                    }

                    // The stored id goes to the server as a query parameter; connecting has a 5 s
                    // timeout and any I/O failure ends at the outer IOException catch.
                    URL httpurl = new URL("http://news.vendor.example:8090/pstarCheck.m?id=" + String.valueOf(id));
                    HttpURLConnection connection = (HttpURLConnection) httpurl.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    // For an error status getInputStream throws IOException, so the response-code
                    // test below only sees codes whose body could be read.
                    InputStream retInput = connection.getInputStream();
                    ByteArrayOutputStream retOut = new ByteArrayOutputStream();
                    byte[] retBuf = new byte[1000];
                    int ret = -1;
                    try {
                        while ((ret = retInput.read(retBuf)) != -1) {
                            retOut.write(retBuf, 0, ret);
                        }
                    } finally {
                        retInput.close();
                    }
                    retOut.close();
                    String errStr = "";
                    try {
                        // Decodes the body as UTF-8 and falls back to the platform charset if
                        // UTF-8 is unsupported.
                        errStr = retOut.toString("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        errStr = retOut.toString();
                    }
                    if (connection.getResponseCode() == 200) {

                        try {

                            JSONObject jsonobject;
                            // Every key is required; a missing key throws JSONException, which
                            // prints the trace and ends the thread with nothing stored.
                            jsonobject = new JSONObject(errStr);

                            beautystring = jsonobject.getString("beauty");
                            tourstring = jsonobject.getString("tour");
                            hotstring = jsonobject.getString("hot");
                            expertstring = jsonobject.getString("expert");
                            newidstring = jsonobject.getString("new_id");
                            indexstring = jsonobject.getString("index");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Only a newer server id updates the table. Integer.valueOf throws
                        // NumberFormatException on non-numeric text, and no catch here handles it.
                        if (Integer.valueOf(newidstring) > id) {
                            // A server counter below the stored one is replaced by "1", which
                            // later raises the red dot. Example: stored hot 5, server hot 3 stores
                            // 1 and shows the dot; server hot 7 stores 7.
                            if (Integer.valueOf(hotstring) < hotvalue) {
                                hotstring = "1";
                            }
                            if (Integer.valueOf(expertstring) < expertvalue) {
                                expertstring = "1";
                            }
                            if (Integer.valueOf(tourstring) < tourvalue) {
                                tourstring = "1";
                            }
                            if (Integer.valueOf(beautystring) < beautyvalue) {
                                beautystring = "1";
                            }
                            if (Integer.valueOf(indexstring) < indexvalue) {
                                indexstring = "1";
                            }
                            synchronized (_writeLock) {
                                db.beginTransaction(); // 手动设置开始事务
                                try {
                                    // The update has no WHERE clause, so every row in datatable
                                    // takes the new values; _writeLock keeps it apart from the
                                    // read step of another ThreadStart run.
                                    db.execSQL("update datatable set newid=?,hot=?,expert=?,tour=?,beauty=?,myindex=?",
                                            new Object[] { Integer.valueOf(newidstring), Integer.valueOf(hotstring),
                                                    Integer.valueOf(expertstring), Integer.valueOf(tourstring),
                                                    Integer.valueOf(beautystring), Integer.valueOf(indexstring) });

                                    db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
                                } finally {
                                    db.endTransaction(); // 处理完成
                                }
                            }

                        } else {
                            // With no newer id, the red dot is shown only when a stored counter is
                            // already 1 and the pai star tab is not selected.
                            if ((beautyvalue == 1 || tourvalue == 1 || hotvalue == 1 || expertvalue == 1 || indexvalue == 1)
                                    && !paiStar.isChecked()) {// 开关有红点，但是拍她却没有红点
                                handler.sendEmptyMessage(7);
                            }
                            return;
                        }

                        // After an update, any counter stored as "1" raises the dot through
                        // message 7, unless pai star is selected, since opening that tab clears
                        // the dot.
                        if ((beautystring.equals("1") || tourstring.equals("1") || hotstring.equals("1")
                                || expertstring.equals("1") || indexstring.equals("1")) && !paiStar.isChecked()) { // 部分项显示红点
                            // 显示消息红点
                            handler.sendEmptyMessage(7);
                        }

                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * APP升级
     */

    private void checkNewVersion() {
        Message msg = new Message();
        msg.what = 0;
        Bundle data = new Bundle();
        int result = 1;
        try {
            result = check(false);
        } catch (Exception e) {
        }
        ischecking = false;
        data.putInt("result", result);
        msg.setData(data);
        handler.sendMessageDelayed(msg, 500);

    }

    /**
     * Callers run this on worker threads; it blocks on the network and on a 1 s sleep. Returns 1
     * without internet, 2 when a newer version exists, and 3 otherwise, including any parse
     * failure.
     */
    private int check(final boolean runOnback) throws Exception {
        if (network.internetEnable()) {
            URL url = new URL(EZApplication.versionURL);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(5000);
            InputStream inputStream = http.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String Result = "";
            String line = "";
            try {
                // Non-empty lines are joined with no separator, so the JSON must not depend on
                // line breaks.
                while ((line = br.readLine()) != null) {
                    if (!TextUtils.isEmpty(line))
                        Result = Result + line;
                }
            } finally {
                br.close();
                http.disconnect();
            }
            int result = 3;
            try {
                JSONObject jsonObject = new JSONObject(Result);
                final int need = jsonObject.getInt("need");
                final String tVersion = jsonObject.getString("tVersion");
                // The value is discarded, but a missing "status" key still throws, leading to
                // result 3.
                jsonObject.getInt("status");
                final String vInfo = jsonObject.getString("vInfo"); // @{]为换行符
                final String apkUrl = jsonObject.getString("apkUrl");
                int newGuide = -1;
                if (tVersion != null) {
                    // Dots and "v" are removed before parsing, e.g. "v2.1.0" becomes 210; with a
                    // current code of 205, 210 > 205 and result is 2.
                    newGuide = Integer.valueOf(tVersion.replace(".", "").replace("v", ""));
                }
                int nowGuide = Integer.valueOf(AppUtil.GetVersionCode(this));
                if (newGuide > nowGuide) { // 在这里做应用内更新提示
                    result = 2;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Marks in preferences that a new version exists before showing
                            // MyDialog with the release notes, each "@{]" marker turned into a
                            // newline.
                            SharedPreferences preferences = getSharedPreferences("alvetia_sdk_setting_storage", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("alvetia_sdk_setting_new_version", true);
                            editor.commit();
                            String info = vInfo;
                            String items[] = (getResources().getString(R.string.confirm_update_version) + "@{]" + info).split("\\@\\{\\]");
                            items[0] = (getResources().getString(R.string.confirm_update_version));
                            MyDialog dialog = new MyDialog(MainActivity.this, vInfo.replace("@{]", "\n"));
                            dialog.setTVersion(tVersion);
                            dialog.setUrl(apkUrl);
                            dialog.setNeed(need);
                            dialog.show();
                        }
                    });
                } else{
                    result =3;
                    // The "already up to date" dialog appears only for manual checks; background
                    // checks (runOnback true) stay silent.
                    if (!runOnback) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
    
                            @Override
                            public void run() {
                                dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.check_new_version)
                                        .setMessage(getResources().getString(R.string.local_new_version))
                                        .setNegativeButton(getResources().getString(R.string.ok), null).create();
                                dialog.setCancelable(true);
                                dialog.show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                result =3;
                // Any exception while parsing or comparing is treated as "no newer version", with
                // the same dialog for manual checks only.
                if (!runOnback) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) {
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.check_new_version)
                                    .setMessage(getResources().getString(R.string.local_new_version))
                                    .setNegativeButton(getResources().getString(R.string.ok), null).create();
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    });
                }
            }
            return result;
        }
        // Reached only when internetEnable reports no connection; message 0 turns this into the
        // no-connection toast.
        return 1;
    }

    /**
     * need == 1 gives a dialog with only the update button that cannot be cancelled; any other
     * value adds a "later" button and allows cancelling.
     */
    private void showUpdateDialog(String items[], int need, final String apkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.check_new_version).setItems(items, null)
                .setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String url = apkUrl;
                            // A null or empty apkUrl falls back to a fixed download address;
                            // errors starting the viewer are swallowed so the dialog stays usable.
                            if (url == null || TextUtils.isEmpty(url)) {
                                url = "http://down.mumayi.com/271702";
                            }
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                });
        if (need == 1) {
            dialog = builder.create();
            dialog.setCancelable(false);
        } else {
            dialog = builder.setNegativeButton(getResources().getString(R.string.update_later), null).create();
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    /**
     * Message codes: -1 resets the exit flag, 0 reports a version check, 1 starts services, 2
     * registers receivers, 3 starts a manual check, 5 waits for a refresh, 6 opens
     * PhotoHostActive, 7 shows the red dot, 15 rereads the card version. The -2 sent by some
     * buttons reaches the default branch and does nothing.
     */
    public class MyHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -1:
                isExit = false;
                break;
            case 0:// 检查新版本
                int result = -1;
                try {
                    // A missing result leaves -1, so no toast; only result 1, no internet, shows
                    // the no-connection toast. The progress dialog is closed either way.
                    result = msg.getData().getInt("result");
                } catch (Exception e) {
                }
                if (result == 1) {
                    EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
                    EZApplication.ezToast.show();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                break;
            case 1:
                // The service and card-version steps run here on the UI thread; the update check
                // and auto-push setup run one after another on one worker thread, so initAutoPush
                // waits for checkUpdate.
                initDownload();
                getCardVersion();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        checkUpdate();
                        initAutoPush();
                    }
                }).start();
                break;
            case 2:
                // One receiver is registered for four filters: closing system dialogs, file-scheme
                // media eject and mount, locale change and connectivity change. One
                // unregisterReceiver call in onDestroy removes all four registrations.
                receiver = new WifiReceiver();
                IntentFilter filter = new IntentFilter(); // create a
                // packagefilter
                // network status monitor
                // Intent Filter
                IntentFilter wififilter = new IntentFilter();
                wififilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                IntentFilter homeFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                // 监听语言
                IntentFilter lanFilter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
                filter.addAction("android.intent.action.MEDIA_EJECT");
                filter.addAction("android.intent.action.MEDIA_MOUNTED");
                filter.addDataScheme("file");
                registerReceiver(receiver, homeFilter);
                registerReceiver(receiver, filter);
                registerReceiver(receiver, lanFilter);
                registerReceiver(receiver, wififilter);
                // Loads the bucket list on the UI thread only when it is null or empty, then sends
                // message 1 right away.
                if(ImageManager.bucketList == null || ImageManager.bucketList.size() == 0){
                    ImageManager.bucketList = ImageManager.loadAllBucketList(MainActivity.this);
                }
                sendMessage(obtainMessage(1));
                break;
            case 3:
                if (!ischecking) {
                    ischecking = true;
                    progress.setMessage(getResources().getString(R.string.check_version_waiting));
                    progress.setCancelable(true);
                    progress.show();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            checkNewVersion();
                        }
                    }).start();
                }
                break;
            case 5:
                // Polls every 2000 ms until the bucket reload clears isRefresh, then closes the
                // progress dialog and opens selectIntent.
                if (isRefresh) {
                    sendEmptyMessageDelayed(5, 2000);
                } else {
                    progress.dismiss();
                    startActivity(selectIntent);
                }
                break;
            case 6:
                Intent cardIntent = new Intent();
                cardIntent.setClass(MainActivity.this, PhotoHostActive.class);
                startActivity(cardIntent);
                break;

            case 7: // 拍她有显示红点
                unreadclick.setVisibility(View.VISIBLE);
                break;

            case REFRESH_CARD_VERSION:
                getCardVersion();
                break;

            default:
                break;
            }
        }
    }

    /**
     * 点击事件
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.main_menu:
                menuAction();
                break;
            case R.id.radio_myalbum:// 我的相册
                // Selecting album or weibo updates colours, checked states and bottom-bar
                // visibility by hand, then runs ThreadStart again to refresh the red-dot state.
                tabHost.setCurrentTabByTag("my_album");
                paiStar.setTextColor(Color.rgb(254, 73, 2));
                myAlbum.setTextColor(Color.rgb(255, 255, 255));
                radio_weibo.setTextColor(Color.rgb(254, 73, 2));// 彩色
                myAlbum.setChecked(true);
                paiStar.setChecked(false);
                radio_weibo.setChecked(false);
                main_bottom.setVisibility(View.VISIBLE);
                main_view2.setVisibility(View.VISIBLE);
                ThreadStart();
                break;
            case R.id.radio_paistar:// 拍她
                tabHost.setCurrentTabByTag("pai_star");
                myAlbum.setTextColor(Color.rgb(254, 73, 2));
                paiStar.setTextColor(Color.rgb(255, 255, 255));
                radio_weibo.setTextColor(Color.rgb(254, 73, 2));// 彩色
                paiStar.setChecked(true);
                myAlbum.setChecked(false);
                radio_weibo.setChecked(false);
                main_bottom.setVisibility(View.GONE);
                main_view2.setVisibility(View.GONE);

                // Opening pai star hides the red dot and does not rerun the counter check.
                unreadclick.setVisibility(View.GONE);// 显示红点消失

                break;

            case R.id.radio_weibo: // 微博监控
                tabHost.setCurrentTabByTag("radio_weibo");
                myAlbum.setTextColor(Color.rgb(254, 73, 2));
                paiStar.setTextColor(Color.rgb(254, 73, 2));
                radio_weibo.setTextColor(Color.rgb(255, 255, 255));
                paiStar.setChecked(false);
                myAlbum.setChecked(false);
                radio_weibo.setChecked(true);
                main_bottom.setVisibility(View.GONE);
                main_view2.setVisibility(View.GONE);
                ThreadStart();
                break;
            case R.id.main_download:

                // During a bucket refresh the request waits through message 5 with a
                // non-cancellable progress dialog; otherwise message 6 opens PhotoHostActive after
                // 500 ms.
                if (isRefresh) {
                    selectIntent = new Intent();
                    selectIntent.setClass(MainActivity.this, PhotoHostActive.class);
                    progress.setMessage(getResources().getString(R.string.save_setting_waiting));
                    progress.setCancelable(false);
                    progress.show();
                    handler.sendEmptyMessageDelayed(5, 2000);
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(6), 500);
                }
                break;

                
            case R.id.main_share:
                selectIntent = new Intent();
                selectIntent.setClass(MainActivity.this, ShareFolderSelectActivity.class);
                // Extra "entry" = 0 is passed to the share folder screen; during a refresh, start
                // is deferred through message 5.
                selectIntent.putExtra("entry", 0);
                if (isRefresh) {
                    progress.setMessage(getResources().getString(R.string.save_setting_waiting));
                    progress.setCancelable(false);
                    progress.show();
                    handler.sendEmptyMessageDelayed(5, 2000);
                } else {
                    startActivity(selectIntent);
                }
                break;
            case R.id.main_puzzle:
                selectIntent = new Intent();
                selectIntent.setClass(MainActivity.this, PintuFolderSelectActivity.class);
                if (isRefresh) {

                    progress.setMessage(getResources().getString(R.string.save_setting_waiting));
                    progress.setCancelable(false);
                    progress.show();
                    handler.sendEmptyMessageDelayed(5, 2000);
                } else {

                    startActivity(selectIntent);
                }

                break;

            case R.id.close2:
                setting_view.setVisibility(View.GONE);
                menuView.setImageResource(R.drawable.main_menu);
                two_fram.setVisibility(View.GONE);
                break;

            case R.id.setting_button: // 设置
            case R.id.setting_button_out:
                // Closes whichever menu panel the current variant uses before opening the settings
                // screen.
                if(EZApplication.isZh){
                    setting_view.setVisibility(View.GONE);
                    menuView.setImageResource(R.drawable.main_menu);
                    two_fram.setVisibility(View.GONE);
                }else{
                    setting_view_out.setVisibility(View.GONE);
                    menuView.setImageResource(R.drawable.main_menu);
                    three_fram.setVisibility(View.GONE);
                }
                Intent settingIntent = new Intent();
                settingIntent.setClass(MainActivity.this, SettingActivity.class);
                startActivity(settingIntent);
                break;

             case R.id.jp_button: // 锦配
             case R.id.help_button: // 帮助
             case R.id.help_button_out:
                 // Without internet, a toast is shown; otherwise the menu closes and a
                 // full-display RecommendDialog loads a page chosen by the country from
                 // AppUtil.getCountryEnv.
                 if (!network.internetEnable()) {
                     EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
                     EZApplication.ezToast.show();
                     handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
                 } else {
                     if (EZApplication.isZh) {
                         setting_view.setVisibility(View.GONE);
                         two_fram.setVisibility(View.GONE);
                     } else {
                         setting_view_out.setVisibility(View.GONE);
                         three_fram.setVisibility(View.GONE);
                     }
                     menuView.setImageResource(R.drawable.main_menu);
                     
                     String RecomUrl = "http://api.portal.example:6060/pages/system/app/android/" + AppUtil.getCountryEnv()  + "/index.html";
                     AppUtil.getLanguageEnv();
                     RecommendDialog dialog = new RecommendDialog(MainActivity.this,RecomUrl,true);
                     dialog.show();
                     // The window size is applied after show(), so the dialog fills displayWidth
                     // by displayHeight.
                     WindowManager.LayoutParams param = dialog.getWindow().getAttributes();
                     param.width = displayWidth;
                     param.height = displayHeight;
                     dialog.getWindow().setAttributes(param);
                 }
                 break;
             case R.id.foucs_button: // 关注
             case R.id.foucs_button_out:
                 
                 // Closes only the non-Zh menu panel, whatever the variant.
                 setting_view_out.setVisibility(View.GONE);
                 menuView.setImageResource(R.drawable.main_menu);
                 three_fram.setVisibility(View.GONE);
                 
                 // Measures the status bar first if needed, so ConcernDialog receives a real
                 // contentTop and displayHeight is already reduced.
                 if (contentTop == 0) { // 先算出状态栏高度
                     MainActivity.this.onWindowFocusChanged(true);
                 }
                 concernDialog = new ConcernDialog(MainActivity.this, null, contentTop);
                 concernDialog.show();
                 WindowManager.LayoutParams lp1 = concernDialog.getWindow().getAttributes();
                 lp1.width = displayWidth;
                 lp1.height = displayHeight;
                 concernDialog.getWindow().setAttributes(lp1);
                 break;
             case R.id.tuijian_button: // 推荐应用
                 // Same network guard as help; on success it closes the Zh menu panel and opens a
                 // RecommendDialog with its last argument false.
                 if (!network.internetEnable()) {
                     EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
                     EZApplication.ezToast.show();
                     handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
                 } else {
                     setting_view.setVisibility(View.GONE);
                     menuView.setImageResource(R.drawable.main_menu);
                     two_fram.setVisibility(View.GONE);
                     String RecomUrl = "http://news.vendor.example/html/ad20140115/ad.html";

                     RecommendDialog dialog = new RecommendDialog(MainActivity.this,RecomUrl,false);
                    dialog.show();
                    WindowManager.LayoutParams param = dialog.getWindow().getAttributes();
                    param.width = displayWidth;
                    param.height = displayHeight;
                    dialog.getWindow().setAttributes(param);
                 }
                 break;
             case R.id.update_button: //检测更新
                 if(EZApplication.isZh){
                     setting_view.setVisibility(View.GONE);
                     menuView.setImageResource(R.drawable.main_menu);
                     two_fram.setVisibility(View.GONE);
                 }else{
                     setting_view_out.setVisibility(View.GONE);
                     menuView.setImageResource(R.drawable.main_menu);
                     three_fram.setVisibility(View.GONE);
                 }
                 // Message 3 shows the progress spinner and starts checkNewVersion, unless a check
                 // is already running.
                 handler.sendEmptyMessage(3);
                 break;
             case R.id.close3:
                 // Closes the non-Zh panel; close2 does the same for the Zh panel.
                 setting_view_out.setVisibility(View.GONE);
                 menuView.setImageResource(R.drawable.main_menu);
                 three_fram.setVisibility(View.GONE);
                 break;
            }
        }
    };
}

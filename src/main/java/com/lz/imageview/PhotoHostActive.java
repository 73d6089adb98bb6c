/*
 * Hosts the main tab screen, with four tabs (local album, network album, download progress,
 * settings) driven by custom bottom buttons instead of the TabHost indicators. onCreate builds the
 * tabs, opens on the local album, and reads device info on a background thread. Outside a Chinese
 * locale it also starts receivers and services through the MainHandler messages 13 then 14, and
 * onDestroy later releases them and exits the process. Bottom-button clicks go through
 * switchTabMode, which forwards a view mode (0 or 1) to the chosen sub-host's handler, or stores
 * it when that handler is null. Static fields (tabHost, badges, uiHandler) are assigned in
 * onCreate and partly cleared in onDestroy.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import java.util.Locale;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.beauty.BucketLoader;
import com.lz.alvetia.CrashHandler;
import com.lz.alvetia.MyFunctionButton;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.share.NetworkHelper;
import com.lz.service.UpdatePhotoService;
import com.lz.service.WifiReceiver;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.bravilin.ui.activity.setting.AlveTiaSetting;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 本地相册与网络相册切换的tab
 * 
 */
public class PhotoHostActive extends TabActivity {

	/**
	 * Assigned from getTabHost() in onCreate; switchTabMode selects tabs by tag and onResume reads
	 * the current tag.
	 */
	public static TabHost tabHost;
	// 本地与网络相册标签的未读提示
	public static TextView localUnreadBadge, netUnreadBadge;
	/**
	 * Created in onCreate and set to null in onDestroy, so setTabsClickable becomes a no-op once
	 * the activity is destroyed.
	 */
	public static Handler uiHandler;
	public static LinearLayout mainTabGroup;
	RelativeLayout bottomLayout;
	ImageView unclickableTab;
	// 底部导航栏四个按钮
	Button netAlbumButton, localAlbumButton, processManagerButton, alvetiaSettingButton;
	/**
	 * Device session from the application; detectDevice, login and getVersion on it are called
	 * only from background threads started here.
	 */
	private DeviceClient shareSession = EZApplication.shareManager;
	/**
	 * firstResumeDone tells onResume whether this is the first resume after onCreate;
	 * wifiSettingsOpened is set when the Wi-Fi settings button is used and cleared on a later
	 * resume.
	 */
	boolean wifiSettingsOpened = false, firstResumeDone = false;
	private AlertDialog exitDialog = null;
	/**
	 * Stays 0 until the loadCardVersion thread sets it from the device or from the cached
	 * "holeversion" preference; clicks compare it against 1600 to choose a popup menu or a direct
	 * tab switch.
	 */
	private int holeVersion = 0;
	/**
	 * Latched true by handler message 0 and cleared only when the local album is opened with mode
	 * 1.
	 */
	boolean fileNew = false;
	/**
	 * Matches the clicked view against each bottom button looked up by id; the home button's
	 * parent is hidden outside a Chinese locale.
	 */
	private OnClickListener tabClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v == findViewById(R.id.net_album)) {
				// The network popup needs both a value above 1600 and debug mode; it is anchored
				// at x = 2, just above the bottom bar.
				if (holeVersion > 1600 && EZApplication.debugMode) {
					CardSourceMenu localMenu = new CardSourceMenu(v, 0);
					localMenu.onCreate();
					localMenu.showInLeftFade(2, bottomLayout.getHeight() + 2);
				} else {
					switchTab(R.id.net_album);
				}
			}
			if (v == findViewById(R.id.local_album)) {
				// The local popup needs only the value above 1600; it opens in mode 1 and is
				// offset by the button's parent width, so it sits over the local button.
				if (holeVersion > 1600) {
					CardSourceMenu mLocalMenu = new CardSourceMenu(v, 1);
					mLocalMenu.onCreate();
					mLocalMenu.showInLeftFade(((View) v.getParent()).getWidth(), bottomLayout.getHeight() + 2);
				} else {
					switchTab(R.id.local_album);
				}
			}
			if (v == findViewById(R.id.process_manager)) {
				switchTab(R.id.process_manager);
			}
			if (v == findViewById(R.id.alvetia_setting)) {
				switchTab(R.id.alvetia_setting);
			}
			if (v == findViewById(R.id.home)) {
				// Closes the activity after a 1500 ms sleep on a separate thread named "close"; an
				// interrupt just ends the wait early.
				Runnable r = new Runnable() {
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
						}
						finish();
					}
				};
				Thread t = new Thread(null, r, "close");
				t.start();
			}
		}
	};

	/**
	 * Handles the messages posted to uiHandler, so view changes requested through it run on the
	 * thread that created the handler.
	 */
	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 shows the local badge and copies the "fileNew" flag from its data;
				// once true, later messages do not reset it.
				if (localUnreadBadge != null)
					localUnreadBadge.setVisibility(View.VISIBLE);
				if (!fileNew) {
					Bundle datas = msg.getData();
					fileNew = datas.getBoolean("fileNew");
				}
				break;
			case 2:
				// Message 2 carries a "clickable" boolean, posted by setTabsClickable. The net,
				// local and process buttons follow it, and the overlay image is visible exactly
				// when they are disabled; the settings button is not affected.
				Bundle bundle = msg.getData();
				boolean tabState = bundle.getBoolean("clickable");
				netAlbumButton.setClickable(tabState);
				localAlbumButton.setClickable(tabState);
				processManagerButton.setClickable(tabState);
				if (tabState) {
					unclickableTab.setVisibility(View.GONE);
				} else {
					unclickableTab.setVisibility(View.VISIBLE);
				}
				break;
			case 6:
				netUnreadBadge.setVisibility(View.VISIBLE);
				break;
			case 13:
				// Message 13 registers one receiver instance under four filters: system-dialog
				// close, media eject/mount on the "file" scheme, locale change and connectivity
				// change. It loads the buckets only if none are loaded, then queues message 14 so
				// services start after that.
				EZApplication.wifiReceiver = new WifiReceiver();
				IntentFilter pushFilter1 = new IntentFilter();
				IntentFilter pushFilter2 = new IntentFilter();
				pushFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				IntentFilter pushFilter3 = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				IntentFilter pushFilter4 = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
				pushFilter1.addAction(Intent.ACTION_MEDIA_EJECT);
				pushFilter1.addAction(Intent.ACTION_MEDIA_MOUNTED);
				pushFilter1.addDataScheme("file");
				registerReceiver(EZApplication.wifiReceiver, pushFilter3);
				registerReceiver(EZApplication.wifiReceiver, pushFilter1);
				registerReceiver(EZApplication.wifiReceiver, pushFilter4);
				registerReceiver(EZApplication.wifiReceiver, pushFilter2);
				if (BucketLoader.buckets == null || BucketLoader.buckets.size() == 0)
					BucketLoader.buckets = BucketLoader.loadBuckets(PhotoHostActive.this);
				uiHandler.sendMessage(uiHandler.obtainMessage(14));
				break;
			case 14:
				// Starts the download service, then the update service on its own thread.
				startDownloadService();
				startUpdateService();
				break;
			case 15:
				loadCardVersion();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 释放EZShare的公共资源
	 */
	private void releaseServices() {
		// Reached only from onDestroy outside a Chinese locale; it undoes what messages 13 and 14
		// started.
		if (BeautyManager.instance != null)
			BeautyManager.instance.release();
		// Gets the NetworkHelper singleton before setting the static forced flag.
		NetworkHelper.getInstance(getApplicationContext());
		NetworkHelper.forced = true;
		if (EZApplication.wifiReceiver != null)
			unregisterReceiver(EZApplication.wifiReceiver);
		// The running flags are lowered before each stopService, and the intents are nulled so a
		// later start creates them again.
		if (EZApplication.updateIntent != null) {
			UpdatePhotoService.isRunning = false;
			stopService(EZApplication.updateIntent);
			EZApplication.updateIntent = null;
		}
		if (EZApplication.downloadIntent != null) {
			DownloadService.running = false;
			stopService(EZApplication.downloadIntent);
			EZApplication.downloadIntent = null;
		}
		// The database is created in onCreate under the same locale condition that leads here.
		EZApplication.downloadManager.close();
		EZApplication.downloadManager = null;
	}

	private void setTabsClickable(boolean clickable) {
		// Posts message 2 instead of touching the buttons, so it can be called from any thread; it
		// does nothing once uiHandler is null.
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 2;
			Bundle bundle = new Bundle();
			bundle.putBoolean("clickable", clickable);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * 开启下载服务
	 */
	private void startDownloadService() {
		// The shared intent doubles as a started flag, so repeated messages start the service only
		// once per process until releaseServices clears it.
		if (EZApplication.downloadIntent == null) {
			EZApplication.downloadIntent = new Intent(PhotoHostActive.this, DownloadService.class);
			startService(EZApplication.downloadIntent);
		}
	}

	/**
	 * 开启自动更新服务
	 */
	private void startUpdateService() {
		// Runs on a new thread. If a device is detected, it loads or creates that device's
		// auto-push record and may log in to turn on auto download. The update service starts at
		// the end whether or not a device was found.
		Runnable checkRun = new Runnable() {
			public void run() {
				boolean pushExist = false;
				if (shareSession.detectDevice()) {
					UpdatePhotoService.deviceId = shareSession.getMacAddress();
					UpdatePhotoService.listLoaded = true;
					// A record is looked up only for a non-empty device id; without one, pushExist
					// stays false and the preference branch below is used.
					if (UpdatePhotoService.deviceId != null && UpdatePhotoService.deviceId.length() > 0) {
						final DownloadDatabase mDownloadManager = EZApplication.downloadManager;
						pushExist = mDownloadManager.loadAutoPush(UpdatePhotoService.deviceId);
						if (!pushExist) {
							// The first time a device is seen, an empty record is saved for it
							// (blank strings, zero numbers).
							mDownloadManager.saveAutoPush(UpdatePhotoService.deviceId, "", 0, 0, "");
						} else if (DownloadDatabase.pushStatus > 0) {
							UpdatePhotoService.latestPhotoTime = DownloadDatabase.latestTime;
							UpdatePhotoService.latestPhotoName = DownloadDatabase.latestName;
						}
					}
					if (pushExist) {
						if (DownloadDatabase.pushStatus > 0) {
							// Auto download turns on only when login returns 0.
							int loginStatus = shareSession.login(DownloadDatabase.pushAuth);
							if (loginStatus == 0) {
								UpdatePhotoService.autoDownload = true;
							}
						}
					} else {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PhotoHostActive.this);
						// With no stored record, the "autopost" preference (default false) decides
						// whether to log in with the same auth value.
						if (sp.getBoolean("autopost", false)) {
							int loginStatus = shareSession.login(DownloadDatabase.pushAuth);
							if (loginStatus == 0) {
								UpdatePhotoService.autoDownload = true;
							}
						}
					}
				}
				if (EZApplication.updateIntent == null) {
					EZApplication.updateIntent = new Intent(PhotoHostActive.this, UpdatePhotoService.class);
					startService(EZApplication.updateIntent);
				}
			}
		};
		Thread checkThread = new Thread(checkRun);
		checkThread.start();
	}

	/**
	 * Runs on a new thread and writes the device's info to the "carddata" preferences. With no
	 * device detected, it restores holeVersion from the cached value, or 0.
	 */
	private void loadCardVersion() {
		Runnable checkRun = new Runnable() {
			public void run() {
				if (shareSession.detectDevice()) {
					DeviceInfo version = shareSession.getVersion();
					if (version != null) {
						SharedPreferences sp = getSharedPreferences("carddata", MODE_PRIVATE);
						Editor editor = sp.edit();
						String macAddress = version.getMacAddress();
						if (!ImageUtils2.isEmpty(macAddress)) {
							try {
								// Parses characters 2 to 5 of the MAC string; for example
								// "AB1650XYZ" gives 1650. A short or non-numeric string throws, is
								// ignored, and leaves holeVersion unchanged.
								holeVersion = Integer.valueOf(macAddress.substring(0 + 2, 6));
								editor.putInt("holeversion", holeVersion);
							} catch (Exception e) {
							}
						}
						// In connection mode 0 the full string is built only when all three parts
						// are non-null; version "2.1", model "A" and serial "07" give "V2.1/RA07".
						// Other modes store only "V2.1".
						if (shareSession.getConnectionMode() == 0) {
							if (version.getVersion() != null && version.getModel() != null && version.getSerialNumber() != null) {
								editor.putString("cardVersion", "V" + version.getVersion() + "/R" + version.getModel() + version.getSerialNumber());
							}
						} else {
							if (version.getVersion() != null) {
								editor.putString("cardVersion", "V" + version.getVersion());
							}
						}
						editor.commit();
					}
				} else {
					SharedPreferences sp = getSharedPreferences("carddata", MODE_PRIVATE);
					holeVersion = sp.getInt("holeversion", 0);
				}
			}
		};
		Thread checkThread = new Thread(checkRun);
		checkThread.start();
	}

	/**
	 * 显示退出询问框
	 */
	private void showExitDialog() {
		// Reuses the dialog built on the first call, so the buttons' listeners are attached only
		// once.
		if (exitDialog != null && exitDialog.isShowing())
			return;
		if (exitDialog != null) {
			exitDialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoHostActive.this);
			exitDialog = builder.create();
			exitDialog.setOnCancelListener(cancelListener);
			exitDialog.show();
			Window window = exitDialog.getWindow();
			// The custom layout is set after show(), and its buttons are looked up through the
			// window afterwards.
			window.setContentView(R.layout.show_exit_dialog);
			Button wifiSettingsButton = (Button) window.findViewById(R.id.settingBackground);
			// Re-enables the tabs, switches Wi-Fi on through NetworkHelper, and opens the system
			// Wi-Fi settings; onResume later clears wifiSettingsOpened.
			wifiSettingsButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setTabsClickable(true);
					wifiSettingsOpened = true;
					NetworkHelper helper = NetworkHelper.getInstance(getApplicationContext());
					helper.switchWifi(true);
					Intent intent1 = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent1);
					exitDialog.dismiss();
				}
			});
			Button cancelButton = (Button) window.findViewById(R.id.cancelBackground);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setTabsClickable(true);
					exitDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Set to 1 while a network-album switch is running and reset to 0 by every other branch and by
	 * cancelling the dialog.
	 */
	int tabSwitchBusy = 0;
	/**
	 * Cancelling the dialog (back key or outside touch) re-enables the tabs the same way the
	 * buttons do.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			setTabsClickable(true);
			tabSwitchBusy = 0;
		}
	};

	/**
	 * 设置点击网络相册tab后的显示效果
	 */
	private void highlightNetAlbumTab() {
		// The four highlight methods share one pattern: the active button is pressed, orange
		// (254,73,2) and uses its "selected" icon, while the others are grey (71,71,71).
		netAlbumButton.setPressed(true);
		netAlbumButton.setTextColor(Color.rgb(254, 73, 2));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_3, 0, 0);
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		alvetiaSettingButton.setPressed(false);
		alvetiaSettingButton.setTextColor(Color.rgb(71, 71, 71));
		alvetiaSettingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alvetia_setting, 0, 0);
	}

	/**
	 * 设置点击本地相册tab后的显示效果
	 */
	private void highlightLocalAlbumTab() {
		netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		localAlbumButton.setPressed(true);
		localAlbumButton.setTextColor(Color.rgb(254, 73, 2));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_3, 0, 0);
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		alvetiaSettingButton.setPressed(false);
		alvetiaSettingButton.setTextColor(Color.rgb(71, 71, 71));
		alvetiaSettingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alvetia_setting, 0, 0);
	}

	/**
	 * 设置点击下载动态tab后的显示效果
	 */
	private void highlightProcessTab() {
		netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		processManagerButton.setPressed(true);
		processManagerButton.setTextColor(Color.rgb(254, 73, 2));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_4, 0, 0);
		alvetiaSettingButton.setPressed(false);
		alvetiaSettingButton.setTextColor(Color.rgb(71, 71, 71));
		alvetiaSettingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alvetia_setting, 0, 0);
	}

	private void highlightSettingTab() {
		netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		alvetiaSettingButton.setPressed(true);
		alvetiaSettingButton.setTextColor(Color.rgb(254, 73, 2));
		alvetiaSettingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alvetia_setting_click, 0, 0);
	}

	private boolean isChineseLocale() {
		// Checks the language code's ending: "zh" gives true and "en" gives false; the result
		// controls service start-up, the home button and process exit.
		Locale local = getResources().getConfiguration().locale;
		String language = local.getLanguage();
		return language.endsWith("zh");
	}

	/**
	 * 切换tab
	 * 
	 * @param tabId
	 */
	protected void switchTab(int tabId) {
		// Mode 0 is the default view of a tab; the source popup's second item passes mode 1
		// instead.
		this.switchTabMode(tabId, 0);
	}

	protected void switchTabMode(int tabId, int mode) {
		switch (tabId) {
		case R.id.net_album:
			// Ignored while a network switch is already marked busy.
			if (tabSwitchBusy != 1) {
				setTabsClickable(false);
				tabSwitchBusy = 1;
				// The tabs are disabled and enabled again within the same call. Outside debug mode
				// the exit/Wi-Fi dialog is shown before the tab changes.
				if (EZApplication.debugMode) {
					setTabsClickable(true);
					tabSwitchBusy = 0;
				} else {
					showExitDialog();
					tabSwitchBusy = 0;
					setTabsClickable(true);
				}
				// When the network host's handler is null, the mode is stored in startTab for it
				// to read; otherwise it is sent as the message code.
				if (CardSwitchHost.handler != null) {
					Message msg = new Message();
					msg.what = mode;
					CardSwitchHost.handler.sendMessage(msg);
				} else {
					CardSwitchHost.startTab = mode;
				}
				tabHost.setCurrentTabByTag("net_album");
				highlightNetAlbumTab();
			}
			break;
		case R.id.local_album:
			// With no local badge (null after onDestroy) this branch does nothing at all, not even
			// the tab change.
			if (localUnreadBadge != null) {
				// A visible badge is hidden, then the SD card is checked; the folder refresh only
				// happens on this path.
				if (localUnreadBadge.getVisibility() == View.VISIBLE) {
					// 本地相册标签被点击后设置消息数量不可见
					localUnreadBadge.setVisibility(View.INVISIBLE);
					try {
						boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
						if (!sdCardExist) {
							tabSwitchBusy = 0;
							localAlbumButton.setPressed(false);
							localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
							localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
							DialogUtils.showShortToast(PhotoHostActive.this, getString(R.string.check_sdcard));
							// Without mounted storage the break leaves the switch, so the tab
							// stays as it was and only the local button is reset.
							break;
						}
					} catch (Exception e) {
						tabSwitchBusy = 0;
						DialogUtils.showShortToast(PhotoHostActive.this, getString(R.string.check_sdcard));
						break;
					}
					// In mode 0, message 2 goes to the folder page, but only when it reports ready
					// and not busy.
					if (mode == 0 && LocalFolderActive.folderReady && !LocalFolderActive.folderBusy) {
						Message msg = new Message();
						msg.what = 2;
						LocalFolderActive.folderHandler.sendMessage(msg);
					}
				}
				// Opening in mode 1 uses up the fileNew flag and sends message 0 to the list page,
				// if it exists.
				if (mode == 1 && fileNew) {
					fileNew = false;
					if (LocalListActive.handler != null)
						LocalListActive.handler.sendEmptyMessage(0);
				}
				// Same hand-off as the network tab: send the mode as a message, or store it as
				// initialTab when the handler is null.
				if (LocalSwitchHost.handler != null) {
					Message msg = new Message();
					msg.what = mode;
					LocalSwitchHost.handler.sendMessage(msg);
				} else {
					LocalSwitchHost.initialTab = mode;
				}
				tabHost.setCurrentTabByTag("local_album");
				highlightLocalAlbumTab();
				tabSwitchBusy = 0;
			}
			break;
		case R.id.process_manager:
			// The process and settings tabs switch right away and clear the busy flag.
			tabHost.setCurrentTabByTag("process_manager");
			highlightProcessTab();
			tabSwitchBusy = 0;
			break;
		case R.id.alvetia_setting:
			tabHost.setCurrentTabByTag("alvetia_setting");
			highlightSettingTab();
			tabSwitchBusy = 0;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the crash handler for the main thread only; the background threads started here
		// do not get it.
		Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance(getApplicationContext()));
		firstResumeDone = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_photohost);
		mainTabGroup = ((LinearLayout) findViewById(R.id.main_tab_group));
		unclickableTab = ((ImageView) findViewById(R.id.tab_unclickable));
		uiHandler = new MainHandler();
		localUnreadBadge = (TextView) findViewById(R.id.local_tab_unread);
		netUnreadBadge = (TextView) findViewById(R.id.net_tab_unread);
		bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
			}
		});
		// Runs only while retryCount is 0 or less, then stores a grid column width in it. A 1080
		// px screen gives 5 columns, 1080 - 4 - 8 = 1068, and 1068 / 5 = 213. A 480 px screen
		// gives 2, raised to 3, so (480 - 2 - 8) / 3 = 156.
		if (EZApplication.retryCount <= 0) {
			MainUtils.wWidth = getWindowManager().getDefaultDisplay().getWidth();
			MainUtils.wHeight = getWindowManager().getDefaultDisplay().getHeight();
			MainUtils.wRecHeight = MainUtils.getRectHeight(this);
			int col = MainUtils.wWidth / 200;
			if (col < 3) {
				col = 3;
			}
			int gap = 1;
			int horizontalAreaWidth = MainUtils.wWidth - (col - 1) * (gap) - 8;
			int colWidth = horizontalAreaWidth / col;
			EZApplication.retryCount = colWidth;
		}
		// Outside a Chinese locale the download database is created if needed and service start-up
		// runs through message 13.
		if (!isChineseLocale()) {
			shareSession = EZApplication.shareManager;
			if (EZApplication.downloadManager == null)
				EZApplication.downloadManager = new DownloadDatabase(this);
			// Outside the Chinese locale, service start-up is delayed 2 seconds through message
			// 13; debug mode sends it at once instead.
			if (EZApplication.debugMode) {
				WifiReceiver.resetWifiState();
				uiHandler.sendEmptyMessage(13);
			} else {
				// In debug mode message 13 is sent at once, after a Wi-Fi state reset; otherwise
				// it is delayed 2 seconds.
				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(13), 2000);
			}
			EZApplication.adHubEnabled=false;
		}
		// Tabs are added under tags that switchTabMode and onResume use; each content is a
		// separate activity.
		tabHost.addTab(tabHost
				.newTabSpec("local_album")
				.setIndicator("Local")
				.setContent(new Intent(this, LocalSwitchHost.class)));
		tabHost.addTab(tabHost
				.newTabSpec("net_album")
				.setIndicator("Album")
				.setContent(new Intent(this, CardSwitchHost.class)));
		tabHost.addTab(tabHost
				.newTabSpec("process_manager")
				.setIndicator("Process")
				.setContent(new Intent(this, DownloadHost.class)));
		tabHost.addTab(tabHost
				.newTabSpec("alvetia_setting")
				.setIndicator("Setting")
				.setContent(new Intent(this, AlveTiaSetting.class)));
		this.netAlbumButton = (Button) findViewById(R.id.net_album);
		this.netAlbumButton.setOnClickListener(tabClickListener);
		this.localAlbumButton = (Button) findViewById(R.id.local_album);
		this.localAlbumButton.setOnClickListener(tabClickListener);
		this.alvetiaSettingButton = (Button) findViewById(R.id.alvetia_setting);
		this.alvetiaSettingButton.setOnClickListener(tabClickListener);
		MyFunctionButton home = (MyFunctionButton) findViewById(R.id.home);
		home.setOnClickListener(tabClickListener);
		// The home button is hidden by hiding its parent.
		if (!isChineseLocale()) {
			View vv=(View)home.getParent();
			vv.setVisibility(View.GONE);
		}
		this.processManagerButton = (Button) findViewById(R.id.process_manager);
		this.processManagerButton.setOnClickListener(tabClickListener);
		// Opens on the local album in mode 0, after all buttons exist, since the highlight methods
		// use all four.
		switchTab(R.id.local_album);
		// Reads the device version in the background, so holeVersion may still be 0 for the first
		// clicks.
		loadCardVersion();
	}

	@Override
	public void onDestroy() {
		// Clears the local badge and uiHandler; netUnreadBadge and tabHost keep their last values.
		firstResumeDone = false;
		localUnreadBadge = null;
		uiHandler = null;
		super.onDestroy();
		// Outside a Chinese locale, destroying this activity also stops the services, reports to
		// the analytics agent and ends the process with System.exit(0).
		if (!isChineseLocale()) {
			releaseServices();
			MobclickAgent.onKillProcess(getApplicationContext());
			System.exit(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PhotoHostActivePage");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Later resumes send message 1 or 4 to the thumbnail grid unless the local tab is showing;
		// the choice depends on comparing the update service's device id with the grid's card id.
		if (firstResumeDone) {
			// 回到非本地相册标签时通知缩略图页面
			if (!tabHost.getCurrentTabTag().equals("local_album") && ThumbGridActive.handler != null) {
				wifiSettingsOpened = false;
				Message msg=new Message();
				if (UpdatePhotoService.deviceId != ThumbGridActive.cardId)
					msg.what = 1;
				else msg.what = 4;
				// Message delay is 300 ms in debug mode and 3000 ms otherwise.
				if (EZApplication.debugMode) {
					ThumbGridActive.handler.sendMessageDelayed(msg, 300);
				} else {
					ThumbGridActive.handler.sendMessageDelayed(msg, 3000);
				}
			}
		} else {
			// The first resume only restores the button highlight for the current tab; the local
			// tab was already highlighted by switchTab in onCreate.
			firstResumeDone = true;
			if (tabHost.getCurrentTabTag().equals("net_album")) {
				highlightNetAlbumTab();
			} else if (tabHost.getCurrentTabTag().equals("process_manager")) {
				highlightProcessTab();
			} else if (tabHost.getCurrentTabTag().equals("alvetia_setting")) {
				highlightSettingTab();
			}
		}
		super.onResume();
		MobclickAgent.onPageStart("PhotoHostActivePage");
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
	 * 用来切换数据源的页面
	 * 
	 */
	class CardSourceMenu extends ActionPopupBase {
		/**
		 * Two-item popup over a bottom button: the media item opens the tab in mode 0 and the file
		 * item in mode 1. Which tab is chosen depends on the menu mode (0 for network, 1 for
		 * local).
		 */
		public String[] labels;
		public int[] icons;
		TextView mediaView, fileView;
		int mode;
		OnClickListener itemClickListener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.card_media_view:
					if (mode == 0) {
						switchTab(R.id.net_album);
					} else {
						switchTab(R.id.local_album);
					}
					break;
				case R.id.card_file_view:
					if (mode == 0) {
						switchTabMode(R.id.net_album, 1);
					} else {
						switchTabMode(R.id.local_album, 1);
					}
					break;
				default:
					break;
				}
				// Dismisses for every click, including ids that match neither item.
				dismiss();
			}
		};

		public CardSourceMenu(View anchor, int mode) {
			super(anchor);
			labels = null;
			icons = null;
			mediaView = null;
			fileView = null;
			// Only the constructor argument is kept; the mode decides which tab the items switch
			// to.
			this.mode = 0;
			this.mode = mode;
		}

		@Override
		public void onCreate() {
			// onCreate must be called before the show method, since it builds and sets the
			// content.
			LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(
					"layout_inflater");
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.card_view_select, null);
			mediaView = (TextView) root.findViewById(R.id.card_media_view);
			fileView = (TextView) root.findViewById(R.id.card_file_view);
			View wrap = root.getChildAt(0);
			// Sizes the menu to the width of the bottom button's parent and matches its text size
			// in pixels, so the popup lines up with one tab.
			wrap.getLayoutParams().width = ((View) netAlbumButton.getParent()).getWidth();
			mediaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, netAlbumButton.getTextSize());
			fileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, netAlbumButton.getTextSize());
			mediaView.setOnClickListener(itemClickListener);
			fileView.setOnClickListener(itemClickListener);
			setContentView(root);
		}
	}
}

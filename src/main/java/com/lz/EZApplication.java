/*
 * Application subclass that sets up process-wide state when the app starts and keeps most of it in
 * public static fields for other code. onCreate resolves the version name, the storage roots and
 * download folder, and the local database. It then creates the beauty helper and the shared
 * DeviceClient, the image loader and ad SDK, and a crash handler. onLowMemory and onTerminate
 * release DeviceClient's client. onTerminate also stops the update and download services when
 * their intents were recorded, notifies the analytics SDK and exits the process.
 */
package com.lz;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.hubcloud.adhubsdk.AdHub;
import com.bravilin.util.DataHelper;
import com.lz.beauty.BeautyHelper;
import com.lz.beauty.BeautyManager;
import com.lz.alvetia.CrashHandler;
import com.lz.imageview.download.AlveTiaDatabase;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.StorageRootsFinder;
import com.lz.service.UpdatePhotoService;
import com.lz.service.WifiReceiver;
import com.lz.share.DeviceClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class EZApplication extends Application {
	public static EZApplication instance;
	private final String appId = "YOUR_ADHUB_APP_ID";
	public static File cacheDir = null;
	/**
	 * Replaced in onCreate by the discovered storage roots, and never left empty there.
	 */
	public static ArrayList<File> pendingFiles = new ArrayList<File>();
	public static String sessionId = null;
	public static String deviceId = "";
	public static Hashtable<String, String> settings = new Hashtable<String, String>();
	public static boolean adHubEnabled = true;
	public static String channel = "";
	public static String versionName = "";
	public static boolean firstLaunch = true;
	public PushAgent pushAgent;
	public static boolean debugMode = false;
	public static  int netType = 1;
	public static int upgradeState = 0;
	public static int retryCount = 0;
	public static int sdkVersion;
	public static boolean wifiConnected = false;
	public static boolean updating = false;
	public static Intent updateIntent;
	public static Intent downloadIntent;
	public static WifiReceiver wifiReceiver;

	public boolean flagY = false;
	public boolean flagZ = false;
	public boolean flagA = false;
	public boolean flagB = false;
	/** Unread badges shown on the main screen's tabs (activities, feeds, messages, notices). */
	public boolean hasNewActivity = false;
	public boolean hasNewFeed = false;
	public boolean hasNewMessage = false;
	public boolean hasNewNotify = false;
	/**
	 * the share manager
	 */
	public static DeviceClient shareManager;

	public static DownloadDatabase downloadManager;

	public static Map<String, Long> downloadSizes;

	/**
	 * Uses the app id saved under "appid" in the "cachedata_adhub" preferences, falling back to
	 * the same default string as appId.
	 */
	private String getAdHubAppId() {
		SharedPreferences sp = this.getSharedPreferences("cachedata_adhub",
				Context.MODE_PRIVATE);
		return sp.getString("appid", "YOUR_ADHUB_APP_ID");
	}

	/**
	 * True when the language code ends in "zh", e.g. "zh".
	 */
	private boolean isChineseLocale() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Used only to get the package name for the version lookup.
		ComponentName component = new ComponentName(this, this.getClass());
		try {
			versionName = getPackageManager().getPackageInfo(
					component.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// When the package lookup fails or gives no name, the "version" value in the default
		// preferences is used, or "" if that is absent too.
		if (TextUtils.isEmpty(versionName)) {
			versionName = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("version", "");
		}
		isChineseLocale();
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Storage roots (the external storage when none is found) and the folder downloaded photos
		// go to: the one chosen in the settings, else "alveTia" on the first root.
		pendingFiles = StorageRootsFinder.findStorageRoots();
		if (pendingFiles.isEmpty()) {
			pendingFiles.add(Environment.getExternalStorageDirectory());
		}
		// The saved setting wins. Otherwise, with a first root of /storage/emulated/0, downloads
		// go to /storage/emulated/0/alveTia.
		cacheDir = new File(getSharedPreferences("alvetia_sdk_setting_storage",
				Context.MODE_PRIVATE).getString("alvetia_sdk_setting_sdcrad_storage",
				new File(pendingFiles.get(0), "alveTia").getPath()));

		// Seeds alvetia.db from R.raw.alvetia on the first run; an older version's file gets the tables
		// this one needs (syncmagazine for the old-magazine sync). DataHelper opens the same file at
		// DB_VERSION, so either is stamped with that.
		new AlveTiaDatabase(this, DataHelper.DB_VERSION, true).ensureDatabase();

		BeautyManager.helper = new BeautyHelper(this);

		// Kept in shareManager, which onLowMemory and onTerminate rely on to release the client.
		shareManager = DeviceClient.getInstance(this
				.getApplicationContext());

		// Image loading uses 3 threads at priority 9, a 2 MB memory cache and a 50 MB disk cache
		// with MD5 file names. LIFO order loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(3).threadPriority(9)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCacheSize(2 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
		com.nostra13.universalimageloader.utils.L.writeLogs(true);
		// AdHub starts only while adHubEnabled is set, which defaults to true.
		if (adHubEnabled) {
			AdHub.initialize(this, getAdHubAppId());
		}

		// The loader must be initialized here before any screen asks ImageLoader to display an
		// image.
		ImageLoader.getInstance().init(config);

		// This installs the crash handler only on the thread running onCreate, not as the default
		// for every thread.
		Thread.currentThread().setUncaughtExceptionHandler(
				CrashHandler.getInstance(getApplicationContext()));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		EZApplication.shareManager.releaseClient();
	};

	@Override
	public void onTerminate() {
		super.onTerminate();
		EZApplication.shareManager.releaseClient();
		// Each running flag is cleared before its service is stopped, and a service is stopped
		// only if its intent was recorded.
		if (updateIntent != null) {
			UpdatePhotoService.isRunning = false;
			stopService(updateIntent);
		}

		if (downloadIntent != null) {
			DownloadService.running = false;
			stopService(downloadIntent);
		}
		MobclickAgent.onKillProcess(getApplicationContext());
		// The analytics SDK is notified first, because exiting ends the process immediately.
		System.exit(0);
	};

}

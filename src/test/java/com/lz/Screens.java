package com.lz;

import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.RegisterActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts screens as Android does and tells what they show: shared by the tests and the start command. */
public class Screens {
	/** A phone with memory to spare, as the launcher checks. */
	public static void phone() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 512L * 1024 * 1024;
		info.totalMem = 2048L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(info);
		wifi(DEVICE_ADDRESS);
		// The Qiniu SDK looks host names up itself at the phone's DNS server (net.dns1): the backend stand-in's.
		ShadowSystemProperties.override("net.dns1", System.getProperty("standin.backend", "127.0.0.1"));
	}

	/** Where the tests' card stand-in listens; the phone's Wi-Fi gets it as gateway and DNS, as the card's own network does. */
	public static final String DEVICE_ADDRESS = System.getProperty("standin.device", "127.0.0.2");

	/** A connected Wi-Fi network whose DHCP gateway and DNS are the given address. */
	public static void wifi(String gateway) {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		ReflectionHelpers.setField(info, "mSubtypeName", "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		String[] b = gateway.split("\\.");
		dhcp.gateway = dhcp.dns1 = Integer.parseInt(b[0]) | Integer.parseInt(b[1]) << 8 | Integer.parseInt(b[2]) << 16 | Integer.parseInt(b[3]) << 24;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** The launcher activity named in the manifest, started from the package's launch intent. */
	public static Activity launcher() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lz");
		return start(launch);
	}

	/** The device hub as a user reaches it without an account: the main screen's 我的 tab, then the login screen's "直接连接相机卡". */
	public static com.lz.imageview.PhotoHostActive deviceHub() {
		RegisterActivity login = loginScreen(mainScreen());
		tap(login.findViewById(R.id.connect_alvetia));
		return (com.lz.imageview.PhotoHostActive) next(login, 0);
	}

	/**
	 * Taps the view as a finger does: lets the pending layout pass run, scrolls it into view as a finger would,
	 * and refuses a view a finger could not reach (not shown, 0 px, outside its window).
	 */
	public static void tap(View view) {
		reach(view);
		view.performClick();
	}

	/**
	 * Taps the list's row at the given position as a finger does: the list scrolled to it, the row refused as
	 * tap refuses a view, then the list's item click for it.
	 */
	public static void tapItem(android.widget.AbsListView list, int position) {
		View row = shownRow(list, position);
		reach(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Refuses a view a finger could not reach (not shown, 0 px, outside its window), once scrolled into view. */
	private static void reach(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		String name = view.toString();
		try {
			name = view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			// no id, or one set in code
		}
		if (!view.isShown()) {
			View hidden = view;
			while (hidden.getVisibility() == View.VISIBLE && hidden.getParent() instanceof View) {
				hidden = (View) hidden.getParent();
			}
			throw new AssertionError(name + " is not shown (" + (hidden.getVisibility() != View.VISIBLE ? hidden + " is hidden" : "not in a window") + ")");
		}
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			throw new AssertionError(name + " is " + view.getWidth() + "x" + view.getHeight() + " px");
		}
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		View window = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (at[0] >= window.getWidth() || at[1] >= window.getHeight() || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
			throw new AssertionError(name + " lies outside the window (" + at[0] + "," + at[1] + ")");
		}
	}

	/**
	 * The row a list or grid shows for the adapter's position, scrolled to as a finger would scroll the list;
	 * refuses a row the list does not show. A ListView's header rows (the pull-to-refresh ones) come first.
	 */
	public static View row(android.widget.AbsListView list, int position) {
		return shownRow(list, position + (list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0));
	}

	/** The row at the list's own position (header rows counted), the list scrolled to it where it lies out of view. */
	private static View shownRow(android.widget.AbsListView list, int at) {
		shadowOf(Looper.getMainLooper()).idle();
		if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
			list.setSelection(at);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View row = list.getChildAt(at - list.getFirstVisiblePosition());
		if (row == null || !row.isShown()) {
			throw new AssertionError("row " + at + " of " + list + " is not shown");
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the given time pass on the main thread, then starts the screen the app asked for, or returns null. */
	public static Activity next(Activity from, long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return next == null ? null : start(next);
	}

	/** com.bravilin.ui.MainActivity as WelcomeActivity starts it at the end of the welcome pages. */
	public static MainActivity mainScreen() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** The login screen as the main screen opens it when "我的" is tapped by nobody signed in. */
	public static RegisterActivity loginScreen(MainActivity main) {
		tap(main.findViewById(R.id.main_bottom_manager_layout));
		Activity login = next(main, 0);
		if (!(login instanceof RegisterActivity)) {
			throw new IllegalStateException("the main screen opened " + login + " instead of the login screen");
		}
		return (RegisterActivity) login;
	}

	/**
	 * Signs in through the app's own phone login: the main screen, its "我的" tab (which asks for a login when
	 * nobody is signed in), RegisterActivity's phone panel filled in and its login button tapped; returns the main
	 * screen once the "reginf" preferences hold the token the backend gave.
	 */
	public static MainActivity signIn(String phone, String password) {
		MainActivity main = mainScreen();
		RegisterActivity login = loginScreen(main);
		tap(login.findViewById(R.id.other_reg));
		((EditText) login.findViewById(R.id.bravilin_id)).setText(phone);
		((EditText) login.findViewById(R.id.bravilin_ser)).setText(password);
		tap(login.findViewById(R.id.reg_bt));
		SharedPreferences reginf = login.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		if (!await(() -> !reginf.getString("token", "").isEmpty() && login.isFinishing())) {
			throw new IllegalStateException("no sign-in for " + phone + ": " + ShadowToast.getTextOfLatestToast());
		}
		return main;
	}

	/** Runs the main looper until the condition holds (the app's HTTP calls post back to it), up to 20 s. */
	public static boolean await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/** The screen's class and the texts it shows. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getName()).append(':');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The phone's media library as the media scanner fills it: a provider on MediaStore's authority whose image
	 * table holds the given pictures (bucket = their folder) and whose thumbnail table is empty; inserts and
	 * deletes by "_data" work as on a device.
	 */
	public static void mediaStore(java.io.File... pictures) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
		String[] image = { "_data", "_size", "_display_name", "mime_type", "title", "date_added", "date_modified", "description",
				"picasa_id", "isprivate", "latitude", "longitude", "datetaken", "orientation", "mini_thumb_magic", "bucket_id",
				"bucket_display_name" };
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", image) + ")");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data, image_id, kind, width, height)");
		android.content.ContentProvider provider = new android.content.ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			private String table(android.net.Uri uri) {
				return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
			}

			public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
				return db.query(table(uri), projection, selection, args, null, null, order);
			}

			public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
				java.io.File parent = new java.io.File(values.getAsString("_data")).getParentFile();
				values.put("bucket_id", String.valueOf(parent.getPath().toLowerCase().hashCode()));
				values.put("bucket_display_name", parent.getName());
				return android.content.ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
			}

			public int delete(android.net.Uri uri, String selection, String[] args) {
				return db.delete(table(uri), selection, args);
			}

			public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
				return db.update(table(uri), values, selection, args);
			}

			public String getType(android.net.Uri uri) {
				return null;
			}
		};
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", provider);
		for (int i = 0; i < pictures.length; i++) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("_data", pictures[i].getPath());
			values.put("_display_name", pictures[i].getName());
			values.put("title", pictures[i].getName());
			values.put("_size", pictures[i].length());
			values.put("mime_type", "image/jpeg");
			values.put("date_modified", pictures[i].lastModified() / 1000);
			provider.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	/** A one-colour JPEG picture of the given size (real pixels under native graphics), its folders made. */
	public static java.io.File picture(java.io.File file, int width, int height, int color) {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/**
	 * The device part as a new process has it. Robolectric keeps the app's statics from test to test: the
	 * DeviceClient singleton (which holds the first test's application), its detection state, the "card
	 * connected" flag and the screens' statics are set back to what a fresh start gives.
	 */
	public static void restartDevicePart() {
		ReflectionHelpers.setStaticField(com.lz.share.DeviceClient.class, "instance", null);
		com.lz.share.DeviceClient.activeClientCount = 0; // no request of the card client under way
		EZApplication.shareManager = com.lz.share.DeviceClient.getInstance(RuntimeEnvironment.getApplication());
		com.lz.imageview.PhotoHostActive.uiHandler = null; // no hub yet: the last test's must not check the card again
		com.lz.service.WifiReceiver.resetWifiState();
		EZApplication.debugMode = false;
		EZApplication.downloadManager = null;
		com.lz.service.UpdatePhotoService.deviceId = "";
		com.lz.service.UpdatePhotoService.autoDownload = false;
		com.lz.imageview.ThumbGridActive.mediaType = 0;
		com.lz.imageview.CardSwitchHost.startTab = 0;
		com.lz.imageview.CardSwitchHost.handler = null;
		com.lz.imageview.ThumbGridActive.handler = null;
		com.lz.imageview.download.DownloadDatabase.pushStatus = 0;
		com.lz.imageview.download.DownloadDatabase.pushAuth = "";
	}

	private static final java.util.Map<Activity, java.util.Map<String, Activity>> tabs = new java.util.WeakHashMap<>();
	private static final java.util.Map<Activity, Activity> shownTabs = new java.util.WeakHashMap<>();
	private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<Activity>> tabControllers = new java.util.WeakHashMap<>();

	/**
	 * The activity of the host's current tab, as TabHost's LocalActivityManager runs it on a device (Robolectric's
	 * TabHost keeps the tab specs but starts no tab content): started from the tab's intent as the host's child the
	 * first time, resumed when it comes back; the tab shown before is paused. A tab that is itself a TabActivity
	 * pauses and resumes its shown tab with it.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static <T extends Activity> T tab(android.app.TabActivity host) {
		android.widget.TabHost tabHost = host.getTabHost();
		java.util.Map<String, Activity> children = tabs.computeIfAbsent(host, h -> new java.util.HashMap<>());
		Activity tab = children.get(tabHost.getCurrentTabTag());
		Activity shown = shownTabs.get(host);
		if (tab != null && tab == shown) {
			return (T) tab;
		}
		if (shown != null) {
			pauseTab(shown);
		}
		if (tab == null) {
			Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			org.robolectric.android.controller.ActivityController<Activity> controller;
			try {
				controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			tab = controller.get();
			shadowOf(tab).setParent(host);
			controller.setup();
			tabControllers.put(tab, controller);
			children.put(tabHost.getCurrentTabTag(), tab);
		} else {
			resumeTab(tab);
		}
		shownTabs.put(host, tab);
		return (T) tab;
	}

	private static void pauseTab(Activity tab) {
		if (shownTabs.get(tab) != null) {
			pauseTab(shownTabs.get(tab));
		}
		tabControllers.get(tab).pause();
	}

	private static void resumeTab(Activity tab) {
		tabControllers.get(tab).resume();
		if (shownTabs.get(tab) != null) {
			resumeTab(shownTabs.get(tab));
		}
	}
}

/*
 * Background service that periodically fetches info-center content for the device's region and
 * caches it on local storage. On start it builds the region's server URLs, reads the stored
 * section versions from the infoversion table and starts one worker thread. The worker wakes every
 * three minutes and runs a full check on its first pass after the process starts and once during
 * the 12 o'clock hour. A check downloads an index of section versions, refreshes the loading
 * pictures, message list and hot-software icons whose version has risen, and writes the versions
 * that succeeded back to the table. New messages are appended to a cache file and posted as
 * notifications. Destroying the service clears the thread field and interrupts the worker, which
 * then ends its loop and closes the database.
 */
package com.lz.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lz.R;
import com.lz.imageview.AppUtil;
import com.lz.imageview.download.DBOpenHelper;
import com.lz.imageview.share.NetworkHelper;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service with no binding; all work runs on the thread held in checkUpdate, and the
 * per-section version counters live only in this instance, loaded from and saved to the
 * infoversion table.
 */
public class UpdateMessageService extends Service {
	/**
	 * Process-wide switch read by the worker loop; while it is true the loop keeps running.
	 */
	public static boolean action = true;
	public static boolean newversion = false;
	/**
	 * Last calendar day, as a yyyyMMdd integer from getCurrentDate, on which oldCheckMethod
	 * completed a successful check.
	 */
	public static int lastUpdateDate = 0;
	/**
	 * Set true around each checkAll call and reset by the worker when a check throws, so other
	 * code can tell a refresh is in progress.
	 */
	public static boolean isRefreshing = false;

	private File cacheDir;
	/**
	 * Last applied versions of each section; all start at 1 and the first three are overwritten
	 * from the infoversion table by loadVersion.
	 */
	int loadOld = 1;
	int msgOld = 1;
	int hotsoftOld = 1;
	int defaultPicOld = 1;
	int tmpPicOld = 1;
	/**
	 * Messages parsed by the latest updateMesage call, consumed by sendNotification.
	 */
	ArrayList<MessageItem> msgItems = new ArrayList<MessageItem>();

	private File loadFile;
	private File msgFile;
	private File hotsoftFile;
	private File vmookFolder;
	private File recommFile;

	NetworkHelper network;
	// 信息中心各部分的版本记录（表 infoversion）
	SQLiteDatabase db;
	private long startTime = 0;

	public static String UPDATE_FOLDER = "http://updates.vendor.example/InfoCenter/Android/";
	String UPDATE_ALL_URL = "";// 获取资讯中心各部分更新的包装文件路径
	String UPDATE_LOADING_DIR = "";// 获取国家轮播图所在文件夹根目录
	String UPDATE_LOADING_JSON = "";// 获取轮播图单个json文件路径
	String UPDATE_LOADING_DEFAULT = "";// 获取轮播图默认图片
	String UPDATE_LOADING_TMP = "";// 获取轮播中间插入的临时图片
	String UPDATE_MESSAGE_URL = "";// 获取国家消息推送的文件路径
	String UPDATE_HOTSOFT_DIR = "";// 获取国家热门软件所在文件夹根目录
	String UPDATE_HOTSOFT_JSON = "";// 获取热门软件单个json文件路径
	String UPDATE_RECOMM_DIR = "";// 获取国家推荐专题所在文件夹根目录
	String UPDATE_RECOMM_URL = "";// 获取国家推荐专题单个json文件路径
	String UPDATE_EXHIBITION_DIR = "";// 获取展会文件夹根目录
	String UPDATE_EXHIBITION_URL = "";// 获取展会单个json文件路径
	String UPDATE_VMOOK_DIR = "";// 获取Vmook文件夹根目录

	public static final String ALVETIA_SDK_NOTIFICATION_TIME = "alvetia_sdk_notification_time";
	public static final String ALVETIA_SDK_NOTIFICATION_STORAGE = "alvetia_sdk_notification_storage";

	/**
	 * Region code used as the server folder name; defineUrls replaces it with the device region or
	 * EN.
	 */
	String country = "EN";

	/**
	 * Maps the device region to a server folder and builds every endpoint from it. JP becomes JA
	 * and KR becomes KO; any region outside CN, TW, HK, JA and KO, including an empty region,
	 * falls back to EN. For example a device set to JP fetches UPDATE_FOLDER + "JA.txt" as its
	 * index and UPDATE_FOLDER + "JA/Loading/Loading.txt" for the loading pictures.
	 */
	public void defineUrls() {
		country = Locale.getDefault().getCountry().toUpperCase();
		if (country.equals("JP"))
			country = "JA";
		else if (country.equals("KR"))
			country = "KO";
		if (!(country.equals("CN") || country.equals("TW")
				|| country.equals("HK") || country.equals("JA") 
				|| country.equals("KO"))) {
			country = "EN";
		}
		UPDATE_ALL_URL = UPDATE_FOLDER + country + ".txt";
		UPDATE_LOADING_DIR = UPDATE_FOLDER + country + "/Loading/";
		UPDATE_LOADING_JSON = UPDATE_LOADING_DIR + "Loading.txt";
		UPDATE_LOADING_DEFAULT = UPDATE_LOADING_DIR
				+ "Loading_default_android.png";
		UPDATE_LOADING_TMP = UPDATE_LOADING_DIR + "Loading_tmp_android.png";
		UPDATE_MESSAGE_URL = UPDATE_FOLDER + country + "/Message/Message.txt";
		UPDATE_HOTSOFT_DIR = UPDATE_FOLDER + country + "/HotSoft/";
		UPDATE_HOTSOFT_JSON = UPDATE_HOTSOFT_DIR + "HotSoft.txt";
		UPDATE_RECOMM_DIR = UPDATE_FOLDER + country + "/Recomm/";
		UPDATE_RECOMM_URL = UPDATE_RECOMM_DIR + "Recommend.txt";
		UPDATE_EXHIBITION_DIR = UPDATE_FOLDER + country + "/Exhibition/";
		UPDATE_EXHIBITION_URL = UPDATE_EXHIBITION_DIR + "Exhibition.txt";
		UPDATE_VMOOK_DIR = UPDATE_FOLDER + country + "/Vmook/";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Reads the field into a local first so the field can be nulled before the interrupt; the
		// worker checks the field after waking and sees it no longer owns the loop.
		Thread thread = checkUpdate;
		checkUpdate = null;
		if (thread != null)
			thread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Repeated start requests while a worker exists do nothing, so at most one worker thread
		// is started per service instance.
		if (checkUpdate == null) {
			defineUrls();
			cacheDir = StorageUtils.getInfoCenterDirectory(this);
			network = NetworkHelper.getInstance(this);
			loadFile = new File(cacheDir, "InfoCenter_Loading.txt");
			msgFile = new File(cacheDir, "InfoCenter_Message.txt");
			hotsoftFile = new File(cacheDir, "InfoCenter_Hotsoft.txt");
			vmookFolder = StorageUtils.getVmookCacheDirectory(this);
			recommFile = new File(cacheDir, "InfoCenter_Recomm.txt");
			// Stored versions must be loaded before the worker starts, otherwise the first check
			// compares against the defaults of 1 and would refetch every section.
			loadVersion();
			// Clears the 12 o'clock bookkeeping so a new worker decides afresh whether the current
			// hour still needs its check.
			twelveA = false;
			tachecked = false;
			checkUpdate = new Thread(new CheckedUpdate());
			checkUpdate.start();
			if (newversion) {
				startTime = System.currentTimeMillis();
			}
		}

		super.onStart(intent, startId);
	}

	/**
	 * twelveA means a 12 o'clock check is due; tachecked means that check already ran during the
	 * current 12 o'clock hour.
	 */
	boolean twelveA, tachecked;
	/**
	 * True until one check completes without throwing, so the first worker pass after the process
	 * starts checks regardless of the hour.
	 */
	public static boolean restart = true;

	/**
	 * Volatile so the worker sees the null written by onDestroy; the worker keeps running only
	 * while this field still points to it.
	 */
	volatile Thread checkUpdate;

	class CheckedUpdate implements Runnable {
		@Override
		public void run() {
			// Each pass through newCheckMethod sleeps about three minutes, so this loop polls at
			// that rate until action is cleared or the thread is replaced.
			while (action && checkUpdate == Thread.currentThread()) {
				try {
					newCheckMethod();
				} catch (Exception e) {
					isRefreshing = false;
					e.printStackTrace();
					// An interrupt from onDestroy arrives as an InterruptedException out of a
					// sleep in newCheckMethod, lands here, and the identity check ends the loop.
					if (checkUpdate != Thread.currentThread())
						break;
					try {
						Thread.sleep(60000 * 3);
					} catch (InterruptedException e1) {
						// An interrupt during the back-off sleep skips straight to the loop test,
						// which fails once onDestroy has nulled the field.
						continue;
					}
				}

			}
			// The database is closed only when the loop ended because the thread was replaced or
			// cleared.
			if (checkUpdate != Thread.currentThread() && db != null)
				db.close();
		}
	}

	/**
	 * Daily scheduler that checks at most once per calendar day. After a successful check it
	 * sleeps until midnight; after a check that updated nothing or failed it retries in three
	 * hours on mobile data and three minutes otherwise; with no network it retries in three
	 * minutes.
	 */
	private void oldCheckMethod() throws Exception {
		if (getCurrentDate() > lastUpdateDate) {
			if (network.isNetworkUsable()) {
				int tmpdate = getCurrentDate();
				isRefreshing = true;
				boolean isUpdate = checkAll();
				isRefreshing = false;
				if (isUpdate) {
					lastUpdateDate = tmpdate;
					String timenow = AppUtil.ParseDateToString(new Date(System
							.currentTimeMillis()), "HH:mm:ss");
					String[] times = timenow.split(":");
					int hour = Integer.parseInt(times[0]);
					int minute = Integer.parseInt(times[1]);
					// Minutes left until midnight; at 22:30 this gives (24 - 22) * 60 - 30 = 90
					// minutes, which the next line turns into 5,400,000 ms.
					int nextCheckTime = (24 - hour) * 60 - minute;
					nextCheckTime = nextCheckTime * 60 * 1000;
					Thread.sleep(nextCheckTime);
				} else if (network.isMobileConnected()) {
					Thread.sleep(60000 * 60 * 3);
				} else {
					Thread.sleep(60000 * 3);
				}
			} else {
				Thread.sleep(60000 * 3);
			}
		} else {
			String timenow = AppUtil.ParseDateToString(new Date(System
					.currentTimeMillis()), "HH:mm:ss");
			String[] times = timenow.split(":");
			int hour = Integer.parseInt(times[0]);
			int minute = Integer.parseInt(times[1]);
			int nextCheckTime = (24 - hour) * 60 - minute;
			nextCheckTime = nextCheckTime * 60 * 1000;
			Thread.sleep(nextCheckTime);
		}
	}

	private void newCheckMethod() throws Exception {
		String timenow = AppUtil.ParseDateToString(new Date(System
				.currentTimeMillis()), "HH:mm:ss");
		String[] times = timenow.split(":");
		int hour = Integer.parseInt(times[0]);
		// Once twelveA is set it stays set until a check runs, so with no network the check fires
		// as soon as the network returns, even after 12 o'clock has passed. Otherwise the first
		// pass in hour 12 sets it, later passes in that hour see tachecked and leave it off, and
		// any other hour clears both flags.
		if (!twelveA) {
			if (!tachecked && hour == 12) {
				twelveA = true;
			} else if (tachecked && hour == 12) {
				twelveA = false;
			} else if (hour != 12) {
				tachecked = false;
				twelveA = false;
			}
		}
		// If checkAll throws, restart and twelveA stay set, so the worker retries the check on the
		// next pass after its back-off.
		if (restart || twelveA) {
			if (network.isNetworkUsable()) {
				isRefreshing = true;
				checkAll();
				isRefreshing = false;
				restart = false;
				if (twelveA) {
					twelveA = false;
					tachecked = true;
				}
				// Every branch sleeps the same three minutes; the difference between branches is
				// only whether a check runs first.
				Thread.sleep(60000 * 3);
			} else
				Thread.sleep(60000 * 3);
		} else {
			Thread.sleep(60000 * 3);
		}
	}

	/**
	 * Formats today as yyyy-MM-dd and drops the dashes, giving an eight-digit integer that grows
	 * with the date, so a plain greater-than tells whether a new day has begun.
	 */
	private int getCurrentDate() {
		String time = AppUtil.ParseDateToString(
				new Date(System.currentTimeMillis()), "yyyy-MM-dd").replace(
				"-", "");
		return Integer.parseInt(time);
	}

	/**
	 * Opens the database on first use and keeps it open in the db field for checkAll and the
	 * worker's final close.
	 */
	private void loadVersion() {
		if (db == null)
			db = new DBOpenHelper(this).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select loading, hotsoft, message from infoversion", null);
			// If the table holds several rows, the last one read wins; if it is empty or the query
			// throws, the counters keep their defaults of 1.
			while (cursor.moveToNext()) {
				loadOld = cursor.getInt(0);
				hotsoftOld = cursor.getInt(1);
				msgOld = cursor.getInt(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Fetches the index file, compares its three version numbers with the stored ones and runs
	 * each section update whose version rose. Returns true only when at least one section updated
	 * and none failed; a network or JSON error in the index itself propagates to the caller.
	 */
	private boolean checkAll() throws Exception {
		URL url = new URL(UPDATE_ALL_URL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		InputStream inStream = conn.getInputStream();
		String line = "";
		String result = "";
		try {
			InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				// Lines are joined with newlines, and blank lines before the first text are
				// dropped because result is still empty then.
				if (!TextUtils.isEmpty(result))
					result += "\n";
				result += line;
			}
		} finally {
			inStream.close();
		}
		// Keeps the text from the first { to the last }, so wrapping text around the JSON object
		// is ignored; with no brace at all substring throws and the whole check fails.
		result = result.substring(result.indexOf("{"), result
				.lastIndexOf("}") + 1);
		JSONObject object = new JSONObject(result);
		int loadVersion = object.getInt("LoadingVersion");
		int msgVersion = object.getInt("MessageVersion");
		int hotsoftVersion = object.getInt("HotSoftVersion");
		// 0: nothing updated, 1: updated without failure, -1: some update failed
		int isUpdate = 0;
		int previousVersion;
		// The counter is raised before the update and put back on failure, so the saved row
		// records the new version only for sections that actually finished.
		if (loadVersion > loadOld) {
			previousVersion = loadOld;
			loadOld = loadVersion;
			try {
				updateLoading();
				isUpdate = 1;
			} catch (Exception ex) {
				loadOld = previousVersion;
				object.put("LoadingVersion", previousVersion);
				isUpdate = -1;
			}
		}
		if (msgVersion > msgOld) {
			previousVersion = msgOld;
			msgOld = msgVersion;
			try {
				updateMesage();
				// A later success never lifts -1 back to 1, so one failed section makes the return
				// value false. For example loading succeeding, message failing and hot software
				// succeeding saves the new loading and hot-software versions with the old message
				// version and returns false.
				if (isUpdate == 0)
					isUpdate = 1;
			} catch (Exception ex) {
				msgOld = previousVersion;
				object.put("MessageVersion", previousVersion);
				isUpdate = -1;
			}
		}
		if (hotsoftVersion > hotsoftOld) {
			previousVersion = hotsoftOld;
			hotsoftOld = hotsoftVersion;
			try {
				updateHotSoft();
				if (isUpdate == 0)
					isUpdate = 1;
			} catch (Exception ex) {
				hotsoftOld = previousVersion;
				object.put("HotSoftVersion", previousVersion);
				isUpdate = -1;
			}
		}
		// The row is saved after any change or failure, so partial success is kept even when the
		// method returns false.
		if (isUpdate != 0) {
			if (db == null)
				db = new DBOpenHelper(this).getWritableDatabase();
			// 已有记录则更新，否则插入
			Cursor cursor = db.rawQuery("select * from infoversion", null);
			boolean hasData = cursor.moveToNext();
			cursor.close();
			// The update has no WHERE clause and rewrites every row; inserting only when the table
			// is empty keeps it to a single row.
			if (hasData)
				db.execSQL("update infoversion set loading=?,hotsoft=?,message=?",
						new Object[] { loadOld, hotsoftOld, msgOld });
			else
				db.execSQL("insert into infoversion(loading, hotsoft, message) values(?,?,?)",
						new Object[] { loadOld, hotsoftOld, msgOld });
		}
		return isUpdate == 1;
	}

	/**
	 * Downloads the loading JSON, refreshes the default and temporary loading pictures whose
	 * version is above defaultPicOld or tmpPicOld (both start at 1), and then stores the JSON in
	 * loadFile. The JSON is written last, so it is saved only after both pictures succeeded.
	 */
	private void updateLoading() throws Exception {
		InputStream inStream = null;
		try {
			URL url = new URL(UPDATE_LOADING_JSON);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			inStream = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			String result = "";
			while ((line = br.readLine()) != null) {
				if (!TextUtils.isEmpty(result))
					result += "\n";
				result += line;
			}
			result = result.substring(result.indexOf("{"), result
					.lastIndexOf("}") + 1);
			JSONObject object = new JSONObject(result);
			int defaultVersion = object.getInt("defaultpic_version");
			int tmpVersion = object.getInt("tmppic_version");
			// Each picture is saved under a temporary name and only renamed to its .png name after
			// the download completes, so a failed download leaves the previous picture in place.
			if (defaultVersion > defaultPicOld) {
				File file = new File(cacheDir, "loading_default");
				if (file.exists())
					file.delete();
				file.createNewFile();
				url = new URL(UPDATE_LOADING_DEFAULT);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				InputStream picStream = conn.getInputStream();
				saveStream(picStream, file);
				File filetrue = new File(cacheDir, "loading_default.png");
				if (filetrue.exists())
					filetrue.delete();
				file.renameTo(filetrue);
			}
			if (tmpVersion > tmpPicOld) {
				File file = new File(cacheDir, "loading_tmp");
				if (file.exists())
					file.delete();
				file.createNewFile();
				url = new URL(UPDATE_LOADING_TMP);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				InputStream picStream = conn.getInputStream();
				saveStream(picStream, file);
				File filetrue = new File(cacheDir, "loading_tmp.png");
				if (filetrue.exists())
					filetrue.delete();
				file.renameTo(filetrue);
			}
			// FileOutputStream truncates the file, so loadFile always holds just the latest
			// loading JSON.
			if (!loadFile.exists())
				loadFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(loadFile);
			fos.write(result.getBytes());
			fos.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * Reads the recommendation JSON, downloads the cover it names from the recommendation folder
	 * on the server, and then overwrites recommFile with the JSON; a failed cover download throws
	 * before the JSON is saved.
	 */
	private void updateRecommend() throws Exception {
		URL url = new URL(UPDATE_RECOMM_URL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		InputStream inStream = conn.getInputStream();
		InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		String result = "";
		while ((line = br.readLine()) != null) {
			if (!TextUtils.isEmpty(result))
				result += "\n";
			result += line;
		}
		result = result.substring(result.indexOf("{"), result
				.lastIndexOf("}") + 1);
		JSONObject object = new JSONObject(result);
		String cover = object.getString("cover");
		cover = UPDATE_RECOMM_DIR + cover;
		updateRecommCover(cover);
		if (!recommFile.exists())
			recommFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(recommFile);
		fos.write(result.getBytes());
		fos.close();

	}

	/**
	 * Copies the picture at picurl into cover.png in 200-byte chunks; the existing cover.png is
	 * deleted before the download starts, and both streams are closed in finally.
	 */
	private void updateRecommCover(String picurl) throws Exception {
		InputStream inStream = null;
		OutputStream output = null;
		try {
			File file = new File(cacheDir, "cover.png");
			if (file.exists())
				file.delete();
			file.createNewFile();
			URL url = new URL(picurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			inStream = conn.getInputStream();
			byte[] buffer = new byte[200];
			int len = 0;
			output = new FileOutputStream(file);
			while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
			if (output != null)
				output.close();
		}
	}

	/**
	 * Downloads the message array, turns each entry into a MessageItem, appends the entries to
	 * msgFile and posts one notification per entry. Any entry lacking title, detail or url makes
	 * getString throw, which fails the whole update before anything is written.
	 */
	private void updateMesage() throws Exception {
		InputStream inStream = null;
		// A fresh list per call means only the messages from this download are notified.
		msgItems = new ArrayList<MessageItem>();
		try {
			URL url = new URL(UPDATE_MESSAGE_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			inStream = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			String result = "";
			while ((line = br.readLine()) != null) {
				if (!TextUtils.isEmpty(result))
					result += "\n";
				result += line;
			}
			// Keeps the text from the first [ to the last ], so anything around the array is
			// ignored.
			result = result.substring(result.indexOf("["), result
					.lastIndexOf("]") + 1);
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				MessageItem msg = new MessageItem();
				msg.title = object.getString("title");
				msg.detail = object.getString("detail");
				msg.url = object.getString("url");
				msgItems.add(msg);
			}
			int left = result.indexOf("[");
			int right = result.lastIndexOf("]");
			// The brackets are stripped so successive downloads can be appended as one growing
			// comma-separated list. For example, a file holding {a} plus a download of [{b},{c}]
			// becomes {a},\n{b},{c}, and a reader must wrap the contents in brackets to parse them
			// as an array.
			result = result.substring(left + 1, right).trim();
			if (!msgFile.exists())
				msgFile.createNewFile();
			else if (msgFile.length() > 0) {
				result = ",\n" + result;
			}
			RandomAccessFile raf = new RandomAccessFile(msgFile, "rw");
			raf.seek(raf.length());
			raf.write(result.getBytes());
			raf.close();
			// Notifications are posted only after the file write succeeded.
			sendNotification();
		} catch (Exception e) {
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * Downloads the hot-software list, replaces the local hotsoft folder with freshly downloaded
	 * icons, and then overwrites hotsoftFile with the list. Each entry must carry an icon name,
	 * which is both the file name in the folder and the path under UPDATE_HOTSOFT_DIR.
	 */
	private void updateHotSoft() throws Exception {
		InputStream inStream = null;
		try {
			URL url = new URL(UPDATE_HOTSOFT_JSON);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			inStream = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			String result = "";
			while ((line = br.readLine()) != null) {
				if (!TextUtils.isEmpty(result))
					result += "\n";
				result += line;
			}
			result = result.substring(result.indexOf("["), result
					.lastIndexOf("]") + 1);
			JSONArray jsonArray = new JSONArray(result);
			File pictmp;
			InputStream picStream;

			// The folder is wiped before any download, so icons from the previous list never
			// linger next to the new ones.
			File dir = new File(cacheDir.getPath(), "hotsoft");
			if (dir.exists()) {
				AppUtil.deleteFolder(dir, true);
			}
			dir.mkdirs();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String icon = object.getString("icon");
				pictmp = new File(dir, icon);
				// Icon names that resolve outside the folder, such as ../x.png, are skipped
				// without a download.
				if (!isInsideDir(dir, pictmp))
					continue;
				if (pictmp.exists())
					pictmp.delete();
				pictmp.createNewFile();
				url = new URL(UPDATE_HOTSOFT_DIR + icon);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				picStream = conn.getInputStream();
				saveStream(picStream, pictmp);
			}
			// Written after the icon loop, so the list is saved only if every icon download
			// succeeded.
			if (!hotsoftFile.exists())
				hotsoftFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(hotsoftFile);
			fos.write(result.getBytes());
			fos.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * Reads a plain-text list of file names, one per non-empty line, and downloads each from the
	 * exhibition folder into the exhibit cache directory. Each file is first saved as tmp followed
	 * by its index and then renamed over the final name, so a failed download leaves the old file
	 * in place.
	 */
	private void updateExhibit() throws Exception {
		InputStream inStream = null;
		try {
			File dir = StorageUtils.getExhibitCacheDirectory(this);
			if (!dir.exists())
				dir.mkdirs();
			URL url = new URL(UPDATE_EXHIBITION_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			inStream = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			ArrayList<String> list = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				if (!TextUtils.isEmpty(line)) {
					list.add(line);
				}
			}
			File pictmp;
			File filetrue;
			InputStream picStream;
			for (int i = 0; i < list.size(); i++) {
				// Names that resolve outside the cache directory are skipped, and their index is
				// not reused.
				filetrue = new File(dir, list.get(i));
				if (!isInsideDir(dir, filetrue))
					continue;
				pictmp = new File(dir, "tmp" + i);
				if (pictmp.exists())
					pictmp.delete();
				pictmp.createNewFile();
				url = new URL(UPDATE_EXHIBITION_DIR + list.get(i));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				picStream = conn.getInputStream();
				saveStream(picStream, pictmp);
				if (filetrue.exists())
					filetrue.delete();
				pictmp.renameTo(filetrue);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	private void updateVmook() throws Exception {

	}

	/** Copies the stream into the file, and closes both also when the copy fails. */
	private static void saveStream(InputStream picStream, File file) throws IOException {
		// The outer finally closes the input stream even when opening the output file fails.
		try {
			byte[] buffer = new byte[200];
			int len = 0;
			OutputStream output = new FileOutputStream(file);
			try {
				while ((len = picStream.read(buffer, 0, buffer.length)) != -1) {
					output.write(buffer, 0, len);
				}
			} finally {
				output.close();
			}
		} finally {
			picStream.close();
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
	 * Adding the separator means the directory itself and a sibling such as hotsoft2 do not count
	 * as inside; an empty name resolves to the directory and is rejected.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

	/**
	 * Posts one notification per parsed message with ids 201306, 201307 and so on, so a later
	 * batch replaces notifications at the same positions from an earlier batch. Only messages with
	 * a non-empty url get an intent targeting NotificationActive with title, detail and url
	 * extras.
	 */
	private void sendNotification() {
		for (int i = 0; i < msgItems.size(); i++) {
			int id = 201306 + i;
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon_notification,
					msgItems.get(i).title, System.currentTimeMillis());
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			if (msgItems.get(i).url != null
					&& !TextUtils.isEmpty(msgItems.get(i).url)) {
				intent.setClass(this, NotificationActive.class);
				intent.putExtra("title", msgItems.get(i).title);
				intent.putExtra("detail", msgItems.get(i).detail);
				intent.putExtra("url", msgItems.get(i).url);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// One request code per notification, so each keeps its own message's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The legacy Notification built above is used only to carry its timestamp and default
			// flags into this builder, whose result replaces it.
			notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon_notification)
					.setTicker(msgItems.get(i).title).setWhen(notification.when)
					.setContentTitle(msgItems.get(i).title)
					.setContentText(msgItems.get(i).detail)
					.setContentIntent(contentIntent)
					.setDefaults(notification.defaults).setAutoCancel(true).build();
			nm.notify(id, notification);
		}
	}

	/**
	 * Posts a single fixed-text notification that uses the custom notification_my_layout view,
	 * under id 201311.
	 */
	private void myNotifyView() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_notification,
				"Hello,I'm demoapp!" + "This is demoapp testing.",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				R.string.app_name, null, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.notification_my_layout);
		rv.setImageViewResource(R.id.notification_image,
				R.drawable.icon_notification);
		rv.setTextViewText(R.id.notification_title, "Hello,I'm demoapp!");
		rv.setTextViewText(R.id.notification_message,
				"Hello,I'm demoapp!This is demoapp testing, please click to preview details");
		notification.contentView = rv;
		notification.contentIntent = contentIntent;
		nm.notify(201311, notification);
	}

	/**
	 * Plain holder filled from the title, detail and url keys of one message entry.
	 */
	public static class MessageItem {
		String title;
		String detail;
		String url;
	}

}

/*
 * Persists download state in a SQLite file named alvetia.db under the app's database directory.
 * In-progress downloads go in filedown, finished ones in downfinish, synced and local magazine
 * urls in syncmagazine and webpage, and per-card push settings in autopush. The handle and the
 * lock are static, so every instance shares one connection, and each constructor call reopens it
 * and replaces the handle. Database access serialises on lock except in the constructor and
 * updateFilePath. updateLatestPush and updateAuth also copy their values into the static push
 * fields that loadAutoPush fills from one card's autopush row.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravilin.util.LogUtils;
import com.bravilin.util.StorageUtils;
import com.bravilin.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadDatabase {

	/**
	 * Filled on the first getWebpages call, in reverse cursor order, and returned as the same
	 * instance afterwards; nothing in this class adds to or clears it.
	 */
	ArrayList<String> webpageCache = null;
	/**
	 * Built on the first getSyncUrls call and kept in step by addSyncMagazine, which prepends a
	 * new url only once the list exists.
	 */
	ArrayList<String> syncCache = null;

	/**
	 * A static monitor shared by every instance, so calls through different DownloadDatabase
	 * objects still serialise on the one shared handle.
	 */
	public static final byte[] lock = new byte[0];
	public static boolean initialized = false;
	/**
	 * Shared by all instances; it stays null if the first open fails, and a later failed open
	 * leaves the previous handle in place.
	 */
	private static SQLiteDatabase database;
	public static String pushAuth = "";// auth
	public static int pushStatus = 0;// 推送状态
	public static int latestTime = 0;// 最新推送的时间戳
	public static String latestName = "";// 最新推送的名字
	/**
	 * Uid taken from the first syncmagazine row read with a non-null uid column; getSyncUrls sets
	 * it only while it is still empty.
	 */
	String syncUid = "";

	/**
	 * Opens an existing file read-write without creating it; any failure is swallowed, and the
	 * shared handle keeps its previous value.
	 */
	public DownloadDatabase(Context context) {
		try {
			database = SQLiteDatabase.openDatabase(new File(
					StorageUtils.getDatabaseDirectory(context) + "/alvetia.db")
					.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
		}
		initialized = false;
	}

	/**
	 * Returns the position of the filedown row matching all three keys, the last one if several
	 * match, or 0 when none does. Any exception, such as a missing table, runs createFileDownTable
	 * and returns 0, so the first call on a new database creates the table.
	 */
	public int getPosition(String downpath, String downname, File filepath) {
		synchronized (lock) {
			int position = 0;
			try {
				Cursor c = database.rawQuery("select position from filedown where downpath=? and downname=? and filepath=?",
						new String[] { downpath, downname, filepath.getPath() });
				while (c.moveToNext()) {
					position = c.getInt(0);
				}
				c.close();
			} catch (Exception e) {
				createFileDownTable();
				position = 0;
			}
			return position;
		}
	}

	/**
	 * The column order here fixes the indexes that getDownloadingTasks reads: id 0, downpath 1,
	 * threadid 2, position 3, downname 4, downsize 5, createtime 6, thumburi 7, mac 8, status 9,
	 * filepath 10. Errors are logged, not thrown.
	 */
	private void createFileDownTable() {
		try {
			if (database != null) {
				database.execSQL("CREATE TABLE IF NOT EXISTS filedown (" + "id INTEGER PRIMARY KEY, downpath TEXT, "
						+ "threadid INTEGER, position INTEGER, downname TEXT," + "downsize INTEGER,createtime TEXT,thumburi TEXT,mac TEXT,status TEXT,filepath TEXT)");
			}
		} catch (Exception e) {
			LogUtils.e("FileService.createTableFiledown", e.toString());
		}
	}

	public ArrayList<DownloadInfo> getDownloadingTasks() {
		synchronized (lock) {
			ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
			try {
				Cursor c = database.rawQuery("select * from filedown", null);

				while (c.moveToNext()) {
					// Columns map back onto the fields insertFileDown wrote them from: downpath to
					// referer, position to maxRetries, downname to title, downsize to index,
					// createtime to url, thumburi to description and mac to key.
					DownloadInfo inf=new DownloadInfo();
					inf.setReferer(c.getString(1));
					inf.setMaxRetries(c.getInt(3));
					inf.setTitle(c.getString(4));
					inf.setIndex(c.getInt(5));
					inf.setUrl(c.getString(6));
					inf.setDescription(c.getString(7));
					inf.setKey(c.getString(8));
					// The status text is carried in threadCount as a code: "pause" gives 2,
					// "error" gives 3, and anything else, including "complete" and null, gives 0.
					int state = 0;
					String status=c.getString(9);
					if("pause".equals(status)){
						state = 2;
					}else if("error".equals(status)){
						state = 3;
					}
					inf.setThreadCount(state);
					inf.setSaveDirectory(new File(c.getString(10)));
					infos.add(inf);
				}
				c.close();
			} catch (Exception e) {
				// A failed query, for example on a missing table, creates the table and returns
				// whatever rows were read before the failure.
				LogUtils.e("FileService.getDownloadingTasks", e.toString());
				createFileDownTable();
			}
			return infos;
		}
	}

	/**
	 * Reads downfinish without catching errors, so a query failure such as a missing table reaches
	 * the caller.
	 */
	public ArrayList<DownloadInfo> getFinishedTasks() {
		synchronized (lock) {
			ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
			Cursor c = database.rawQuery("select * from downfinish", null);
			while (c.moveToNext()) {
				DownloadInfo item=new DownloadInfo();
				// Columns 1 to 7 are read by index in the order insertDownFinish writes them:
				// downpath, downname, downsize, createtime, thumburi, issuccess, filepath.
				item.setReferer(c.getString(1));
				item.setTitle(c.getString(2));
				item.setIndex(c.getInt(3));
				item.setUrl(c.getString(4));
				item.setDescription(c.getString(5));
				// issuccess 0 becomes threadCount 4, and any other value becomes 5.
				item.setThreadCount(0==c.getInt(6)?4:5);
				item.setSaveDirectory(new File(c.getString(7)));
				// Each row goes to the front, so the list is the cursor order reversed.
				infos.add(0, item);
			}
			c.close();
			return infos;
		}
	}

	/**
	 * Always stores status "complete" and threadid 0, with the url in createtime and the index in
	 * downsize, matching how getDownloadingTasks reads them back. The transaction ends in finally,
	 * so a failed insert rolls back and the exception reaches the caller.
	 */
	public void insertFileDown(DownloadInfo item, int position,String filepath) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database
						.execSQL(
								"insert into filedown(downpath, threadid, position, downname, downsize, createtime, thumburi, mac, status, filepath) values(?,?,?,?,?,?,?,?,?,?)",
								new Object[]{item.getReferer(), 0, position,
										item.getTitle(), item.getIndex(), item.getUrl(),
										item.getDescription(), item.getKey(),"complete", filepath});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Uses the same three keys as getPosition and the update methods: downpath, downname and the
	 * file's path must all be equal.
	 */
	public void deleteFileDown(String downpath, String name, File filepath) {
		synchronized (lock) {
			database
					.execSQL(
							"delete from filedown where downpath=? and downname=? and filepath=?",
							new Object[] { downpath, name,
									filepath.getPath() });
		}
	}

	public void deleteDownFinish(String downpath, String name, File file) {
		synchronized (lock) {
			database
					.execSQL(
							"delete from downfinish where downpath=? and downname=? and filepath=?",
							new Object[] { downpath, name,
									file.getPath() });
		}
	}

	/**
	 * type is stored as issuccess, which getFinishedTasks turns into threadCount 4 for 0 and 5
	 * otherwise.
	 */
	public void insertDownFinish(DownloadInfo item, int type, String filepath) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database
						.execSQL(
								"insert into downfinish(downpath, downname, downsize, createtime, thumburi, issuccess, filepath) values(?,?,?,?,?,?,?)",
								new Object[] { item.getReferer(), item.getTitle(),
										item.getIndex(), item.getUrl(), item.getDescription(),
										type, filepath });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	public void clearDownFinish() {
		synchronized (lock) {
			database.execSQL("delete from downfinish");
		}
	}

	public void clearFileDown() {
		synchronized (lock) {
			database.execSQL("delete from filedown");
		}
	}

	public void updateDownSize(String downpath, String name, int downSize,
			File filepath) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database.execSQL("update filedown set downsize=? where downpath=? and downname=? and filepath=?",
						new Object[] { downSize, downpath, name,
								filepath.getPath() });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	public void updatePosition(String downpath, String name, int position,
			File filepath) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database.execSQL(
						"update filedown set position=? where downpath=? and downname=? and filepath=?",
						new Object[] { position, downpath, name,
								filepath.getPath() });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	// 更改状态
	public void updateStatus(String downpath, String name, String status,
			File filepath) {
		// This single statement runs without an explicit transaction; among the values written
		// here, getDownloadingTasks distinguishes only "pause" and "error".
		synchronized (lock) {
			database
					.execSQL(
							"update filedown set status=? where downpath=? and downname=? and filepath=?",
							new Object[] { status, downpath, name,
									filepath.getPath() });
		}
	}

	/**
	 * Rewrites rows in both tables whose filepath equals oldPath exactly, so a path below oldPath
	 * is left as is. Empty or null paths return at once. An exception in either update leaves the
	 * transaction unmarked, so endTransaction rolls both back, and the exception is printed and
	 * swallowed.
	 */
	public void updateFilePath(Context context, String oldPath, String newPath) {
		try {
			if (StringUtils.isEmpty(oldPath) || StringUtils.isEmpty(newPath)) {
				return;
			}
			database.beginTransaction();
			try {
				database.execSQL(
						"update downfinish set filepath=? where filepath=?",
						new Object[] { newPath, oldPath });
				database.execSQL(
						"update filedown set filepath=? where filepath=?",
						new Object[] { newPath, oldPath });
				database.setTransactionSuccessful();
				// Preferences are written after the transaction is marked successful but before it
				// ends; mode 0 is MODE_PRIVATE and apply() saves in the background.
				SharedPreferences mpf = context.getSharedPreferences(
						"alvetia_sdk_setting_storage", 0);
				if (mpf != null) {
					SharedPreferences.Editor editor = mpf.edit();
					editor.putString("alvetia_sdk_setting_sdcrad_storage",
							newPath);
					editor.apply();
				}
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更改mac地址
	public void updateMac(String downpath, String name, String key,
			File filepath) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				// The key is stored in the mac column, which getDownloadingTasks reads back into
				// key.
				database.execSQL(
						"update filedown set mac=? where downpath=? and downname=? and filepath=?",
						new Object[] { key, downpath, name, filepath.getPath() });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	// 保存地址到数据库
	public void addSyncMagazine(String url, String uid) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database.execSQL("insert into syncmagazine(url, uid) values(?,?)",
						new Object[] { url, uid });
				database.setTransactionSuccessful();
				// The cache is touched only after the insert succeeds and only if getSyncUrls has
				// already built it; otherwise the next getSyncUrls reads the new row from the
				// table.
				if (syncCache != null) {
					syncCache.add(0, url);
				}
			} finally {
				database.endTransaction();
			}
		}
	}

	// 从数据库读取保存的地址
	public ArrayList<String> getSyncUrls() {
		synchronized (lock) {
			// Returns the cached list itself, so callers share it and see later additions.
			if (syncCache != null) {
				return syncCache;
			}
			syncCache = new ArrayList<String>();
			Cursor c = database.rawQuery("select * from syncmagazine", null);
			while (c.moveToNext()) {
				// Column 1 is the url and column 2 the uid; each url goes to the front, reversing
				// the cursor order.
				syncCache.add(0, (c.getString(1)));
				if (syncUid.isEmpty() && c.getString(2) != null) {
					syncUid = c.getString(2);
				}
			}
			c.close();
			return syncCache;
		}
	}

	public String getSyncUid() {
		return syncUid;
	}

	public ArrayList<String> getWebpages() {
		synchronized (lock) {
			if (webpageCache != null) {
				return webpageCache;
			}
			webpageCache = new ArrayList<String>();
			Cursor c = database.rawQuery("select * from webpage", null);
			while (c.moveToNext()) {
				int idx = c.getInt(0);
				// Rows whose id in column 0 is negative are skipped, the same filter getAllIds
				// applies.
				if (idx > -1) {
					webpageCache.add(0, c.getString(1));
				}
			}
			c.close();
			return webpageCache;
		}
	}

	/**
	 * Ids of the stored local magazines (the rows getWebpages lists).
	 */
	public ArrayList<Long> getAllIds() {
		return queryIds("select id from webpage where id > -1");
	}

	/**
	 * Ids of the stored local magazines whose url is not synchronized yet.
	 */
	public ArrayList<Long> getNeedUpdateIds() {
		return queryIds("select id from webpage where id > -1 and url not in (select url from syncmagazine)");
	}

	/**
	 * Runs SQL without arguments and collects column 0 of each row as a long.
	 */
	private ArrayList<Long> queryIds(String sql) {
		synchronized (lock) {
			ArrayList<Long> ids = new ArrayList<Long>();
			Cursor c = database.rawQuery(sql, null);
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
			return ids;
		}
	}

	/**
	 * Returns the cover blob of the last row with this url, or null when none matches.
	 */
	public byte[] getWebpageCover(String url) {
		synchronized (lock) {
			byte[] bmp = null;
			Cursor c = database.rawQuery("select cover from webpage where url=?",
					new String[] { url });
			while (c.moveToNext()) {
				bmp = c.getBlob(0);
			}
			c.close();
			return bmp;
		}
	}

	// 从数据库获取一键推送的保存信息
	public boolean loadAutoPush(String mac) {
		boolean succ = false;
		synchronized (lock) {
			// The status, time and name fields are reset first, so a card without a row leaves
			// them at 0 and "". pushAuth is not reset, and a null auth column also leaves its old
			// value.
			DownloadDatabase.pushStatus = 0;
			DownloadDatabase.latestTime = 0;
			DownloadDatabase.latestName = "";
			try {
				// The do/while(false) lets a null mac break out and return false; exceptions,
				// including one from a null handle, are swallowed with succ left as it was.
				do {
					if (mac == null) {
						break;
					}
					Cursor c = database
							.rawQuery(
									"select auth, pushstatus, latesttime, latestname from autopush where cardmac=?",
									new String[] { mac });
					while (c.moveToNext()) {
						String auth = c.getString(0);
						if (auth != null) {
							DownloadDatabase.pushAuth = auth;
						}
						DownloadDatabase.pushStatus = c.getInt(1);
						DownloadDatabase.latestTime = c.getInt(2);
						DownloadDatabase.latestName = c.getString(3);
						succ = true;
					}
					c.close();
				} while (false);
			} catch (Exception e) {
			}
			return succ;
		}
	}

	// 保存一键推送的信息到数据库
	public void saveAutoPush(String mac, String auth, int pushstatus,
			int latesttime, String latestname) {
		// Acts as an upsert. Under lock, an existing row for mac is updated through
		// updateAutoPush, which takes the same lock again, as Java monitors allow; otherwise a row
		// is inserted. Holding lock across the check and the insert stops two calls from both
		// inserting for one card. No static field changes here.
		do {
			if (mac == null || database == null) {
				break;
			}
			synchronized (lock) {
				Cursor c = database.rawQuery(
						"select auth from autopush where cardmac=?",
						new String[] { mac });
				if (c != null) {
					if (c.moveToNext()) {
						updateAutoPush(mac, auth, pushstatus, latesttime,
								latestname);
						c.close();
						break;
					}
					c.close();
				}
				database.beginTransaction();
				try {
					database.execSQL(
							"insert into autopush(cardmac, auth, pushstatus, latesttime, latestname) values(?,?,?,?,?)",
							new Object[] { mac, auth, pushstatus, latesttime,
									latestname });
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} while (false);
	}

	public void updateAutoPush(String mac, String auth, int pushstatus,
			int latesttime, String latestname) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database
						.execSQL(
								"update autopush set auth=?, pushstatus=?, latesttime=?, latestname=? where cardmac=?",
								new Object[] { auth, pushstatus, latesttime,
										latestname, mac });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	public void updateLatestPush(String mac, int latesttime, String latestname) {
		try {
			synchronized (lock) {
				database.beginTransaction();
				try {
					database
							.execSQL(
									"update autopush set latesttime=?,latestname=? where cardmac=?",
									new Object[] { latesttime, latestname, mac });
					database.setTransactionSuccessful();
					// The static fields change only after the update succeeds; failures are logged
					// and swallowed, leaving them as they were.
					DownloadDatabase.latestTime = latesttime;
					DownloadDatabase.latestName = latestname;
				} finally {
					database.endTransaction();
				}
			}
		} catch (Exception e) {
			LogUtils.e(null, "" + e);
		}
	}

	public void updateAuth(String mac, String auth) {
		synchronized (lock) {
			database.beginTransaction();
			try {
				database.execSQL("update autopush set auth=? where cardmac=?",
						new Object[] { auth, mac });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				// Set in finally, so pushAuth takes the new value even when the update throws, and
				// the exception still reaches the caller.
				DownloadDatabase.pushAuth = auth;
			}
		}
	}

	public void close() {
		synchronized (lock) {
			if (database != null) {
				// Closes the shared handle, which every other instance also uses.
				database.close();
			}
		}
	}
}

/*
 * Wraps a SQLite database with three tables: filedown for downloads in progress, downfinish for
 * finished ones, and autopush for per-card settings keyed by cardmac. Download rows are matched by
 * URL (downpath) and name (downname). The connection is static, so every instance shares the
 * handle opened by the latest constructor. Most filedown and autopush updates run in a transaction
 * while holding _writeLock, but the inserts, the status update and the deletes do not take it.
 * initCardPush() and getLatestTimePush() copy autopush values into the public static fields, which
 * other code then reads.
 */
package com.lz.dowload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lz.EZApplication;
import com.lz.share.EZFile;

import java.util.ArrayList;

public class FileService {

	private DBOpenHelper openHelper;
	/**
	 * Shared by all instances; each constructor replaces it, and dbClosed() closes it for all of
	 * them.
	 */
	private static SQLiteDatabase db;
	/**
	 * A zero-length array used only as a monitor for synchronized blocks.
	 */
	public final static byte[] _writeLock = new byte[0];
	public static boolean newversion = false;
	public static String authPassword = "";
	public static int pushStatus = 0;
	public static int latestTime = 0;
	public static String latestName = "";

	public FileService(Context context) {
		openHelper = new DBOpenHelper(context);
		db = openHelper.getWritableDatabase();
		if (FileService.newversion) {
			// Calls the helper's onUpgrade directly when newversion is set, then clears the flag
			// so later constructions skip it.
			openHelper.onUpgrade(db, 0, 0);
			FileService.newversion = false;
		}
	}

	/**
	 * When several rows match, the last row's position wins; with no row the result is 0.
	 */
	public int getDownloadingData(String path, String name) {
		Cursor cursor = db
				.rawQuery(
						"select position from filedown where downpath=? and downname=?",
						new String[] { path, name });
		int data = 0;
		while (cursor.moveToNext()) {
			data = cursor.getInt(0);
		}
		cursor.close();
		return data;
	}

	/**
	 * Fields are read by column index from select *, so this depends on the table's column order:
	 * index 1 is used as the URL, 4 as the name, 5 as the size, 6 as the creation time, 7 as the
	 * thumbnail and 8 as the mac.
	 */
	public ArrayList<EZFile> getDownloading() {
		ArrayList<EZFile> efiles = new ArrayList<EZFile>();
		Cursor cursor = db.rawQuery("select * from filedown", null);
		while (cursor.moveToNext()) {
			EZFile file = new EZFile();
			file.setImgURL(cursor.getString(1));
			file.setName(cursor.getString(4));
			file.setSize(cursor.getLong(5));
			file.setCreateTime(cursor.getString(6));
			file.setThumbURL(cursor.getString(7));
			file.setMac(cursor.getString(8));
			efiles.add(file);
		}
		cursor.close();
		return efiles;
	}

	/**
	 * Inserts with threadid 0 and status "complete", in its own transaction without taking
	 * _writeLock.
	 */
	public void saveDownloading(EZFile effile, int data, String path) {
		db.beginTransaction();
		try {
			db.execSQL(
					"insert into filedown(downpath, threadid, position, downname, downsize, createtime, thumburi, mac, status, filepath) values(?,?,?,?,?,?,?,?,?,?)",
					new Object[] { effile.getImgURL(), 0, data,
							effile.getName(), effile.getSize(),
							effile.getCreateTime(), effile.getThumbURL(),
							effile.getMac(), "complete", path });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateDownloadingMac(String path, String name, String mac) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				db.execSQL(
						"update filedown set mac=? where downpath=? and downname=?",
						new Object[] { mac, path, name });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Stores the resume offset that FileDownloader reads back through getDownloadingData.
	 */
	public void updateDownloadingData(String path, String name, int data) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				db.execSQL(
						"update filedown set position=? where downpath=? and downname=?",
						new Object[] { data, path, name });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void updateDownloadingFilesize(String path, String name,
			int filesize) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				db.execSQL(
						"update filedown set downsize=? where downpath=? and downname=?",
						new Object[] { filesize, path, name });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Runs without a transaction or _writeLock.
	 */
	public void updateDownloadingStatus(String path, String name, String status) {
		db.execSQL(
				"update filedown set status=? where downpath=? and downname=?",
				new Object[] { status, path, name });
	}

	public ArrayList<String> getDownloadingStatus() {
		ArrayList<String> status = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select status from filedown", null);
		while (cursor.moveToNext()) {
			status.add(cursor.getString(0));
		}
		cursor.close();
		return status;
	}

	/**
	 * When no row or no filepath is found, it falls back to the app's file directory and writes
	 * that back. When no row exists the update matches nothing, so the fallback is not stored.
	 */
	public String getDownloadingDir(String path, String name) {
		Cursor cursor = db
				.rawQuery(
						"select filepath from filedown where downpath=? and downname=?",
						new String[] { path, name });
		String saveDir = null;
		while (cursor.moveToNext()) {
			saveDir = cursor.getString(0);
		}
		cursor.close();
		if (saveDir == null) {
			saveDir = EZApplication.fileDir.getPath();
			db.execSQL(
					"update filedown set filepath=? where downpath=? and downname=?",
					new Object[] { saveDir, path, name });
		}
		return saveDir;
	}

	public void deleteDownloading(String path, String name) {
		db.execSQL(
				"delete from filedown where downpath=? and downname=?",
				new Object[] { path, name });
	}

	public void clearDownloading() {
		db.execSQL("delete from filedown");
	}

	/**
	 * Each row is inserted at the front, so the list is in the reverse of cursor order; columns
	 * are read by index as in getDownloading.
	 */
	public ArrayList<EZFile> getDownFinish() {
		ArrayList<EZFile> fdowns = new ArrayList<EZFile>();
		Cursor cursor = db.rawQuery("select * from downfinish", null);
		while (cursor.moveToNext()) {
			EZFile ef = new EZFile();
			ef.setImgURL(cursor.getString(1));
			ef.setName(cursor.getString(2));
			ef.setSize(cursor.getLong(3));
			ef.setCreateTime(cursor.getString(4));
			ef.setThumbURL(cursor.getString(5));
			fdowns.add(0, ef);
		}
		cursor.close();
		return fdowns;
	}

	/**
	 * issuccess 0 maps to true and any other value to false. Entries are prepended as in
	 * getDownFinish, so indexes line up when both read the same rows in the same order.
	 */
	public ArrayList<Boolean> getDownFinishStatus() {
		ArrayList<Boolean> status = new ArrayList<Boolean>();
		Cursor cursor = db.rawQuery("select issuccess from downfinish", null);
		while (cursor.moveToNext()) {
			int sta = cursor.getInt(0);
			if (sta == 0)
				status.add(0, true);
			else
				status.add(0, false);
		}
		cursor.close();
		return status;
	}

	public void saveDownFinish(EZFile fdown, int issuccess, String filepath) {
		db.beginTransaction();
		try {
			db.execSQL(
					"insert into downfinish(downpath, downname, downsize, createtime, thumburi, issuccess, filepath) values(?,?,?,?,?,?,?)",
					new Object[] { fdown.getImgURL(), fdown.getName(),
							fdown.getSize(), fdown.getCreateTime(),
							fdown.getThumbURL(), issuccess, filepath });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Falls back to the app's file directory like getDownloadingDir, but does not write the
	 * fallback back.
	 */
	public String getDownFinishDir(String path, String name) {
		Cursor cursor = db
				.rawQuery(
						"select filepath from downfinish where downpath=? and downname=?",
						new String[] { path, name });
		String saveDir = null;
		while (cursor.moveToNext()) {
			saveDir = cursor.getString(0);
		}
		cursor.close();
		if (saveDir == null) {
			saveDir = EZApplication.fileDir.getPath();
		}
		return saveDir;
	}

	public void deleteDownFinish(String path, String name) {
		db.execSQL(
				"delete from downfinish where downpath=? and downname=?",
				new Object[] { path, name });
	}

	public void clearDownFinish() {
		db.execSQL("delete from downfinish");
	}

	/**
	 * The statics are reset before the lookup, so a null mac or a missing row leaves them at 0 and
	 * "". authPassword is not reset and is replaced only by a non-null stored auth. Returns true
	 * when at least one row matched; with several rows the last one wins.
	 */
	public boolean initCardPush(String mac) {
		synchronized (FileService._writeLock) {
			boolean issucc = false;
			FileService.pushStatus = 0;
			FileService.latestTime = 0;
			FileService.latestName = "";
			if (mac == null) {
				return false;
			}
			Cursor cursor = db
					.rawQuery(
							"select auth, pushstatus, latesttime, latestname from autopush where cardmac=?",
							new String[] { mac });
			while (cursor.moveToNext()) {
				String auth = cursor.getString(0);
				if (auth != null)
					FileService.authPassword = auth;
				FileService.pushStatus = cursor.getInt(1);
				FileService.latestTime = cursor.getInt(2);
				FileService.latestName = cursor.getString(3);
				issucc = true;
			}
			cursor.close();
			return issucc;
		}
	}

	/**
	 * With no matching row it returns whatever latestTime already held, which may come from an
	 * earlier card.
	 */
	public long getLatestTimePush(String mac) {
		synchronized (FileService._writeLock) {
			Cursor cursor = db
					.rawQuery(
							"select latesttime from autopush where cardmac=?",
							new String[] { mac });
			while (cursor.moveToNext()) {
				FileService.latestTime = cursor.getInt(0);
			}
			cursor.close();
			return FileService.latestTime;
		}
	}

	/**
	 * Insert-or-update keyed by cardmac; a null mac is ignored. updatePush can take _writeLock
	 * while it is held here because Java monitors are reentrant.
	 */
	public void savePush(String mac, String auth, int pushstatus,
			int latesttime, String latestname) {
		if (mac == null)
			return;
		synchronized (FileService._writeLock) {
			Cursor cursor = db.rawQuery(
					"select auth from autopush where cardmac=?",
					new String[] { mac });
			if (cursor != null && cursor.moveToNext()) {
				updatePush(mac, auth, pushstatus, latesttime, latestname);
				cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				db.beginTransaction();
				try {
					db.execSQL(
							"insert into autopush(cardmac, auth, pushstatus, latesttime, latestname) values(?,?,?,?,?)",
							new Object[] { mac, auth, pushstatus, latesttime,
									latestname });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	public void updatePush(String mac, String auth, int pushstatus,
			int latesttime, String latestname) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				db.execSQL(
						"update autopush set auth=?, pushstatus=?, latesttime=?, latestname=? where cardmac=?",
						new Object[] { auth, pushstatus, latesttime,
								latestname, mac });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Changes only the stored auth for the card.
	 */
	public void updatePush(String mac, String auth) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				String sql = "update autopush set auth=? where cardmac=?";
				db.execSQL(sql, new Object[] {auth, mac});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Changes only the latest time and name for the card.
	 */
	public void updatePush(String mac, int latesttime, String latestname) {
		synchronized (FileService._writeLock) {
			db.beginTransaction();
			try {
				String sql = "update autopush set latesttime=?,latestname=? where cardmac=?";
				db.execSQL(sql, new Object[] {latesttime, latestname, mac});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	public void deletePush(String mac) {
		db.execSQL(
				"delete from autopush where cardmac=?",
				new Object[] { mac });
	}

	/**
	 * Closes the shared static connection, which affects every instance.
	 */
	public void dbClosed() {
		db.close();
	}
}

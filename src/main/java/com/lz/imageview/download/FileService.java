/*
 * Persists image-download bookkeeping, per-card auto-push settings, image directories and
 * info-center version numbers in one SQLite database held in a static field. The constructor opens
 * that database, or falls back to DBOpenHelper, and any instance then reads and writes through the
 * same shared handle. Each public method locks the static _writeLock, so calls from every instance
 * and thread run one at a time. Rows in the filedown table are keyed by the triple downpath,
 * downname and filepath. Results are mapped back to DownloadTask or EZFile objects by reading
 * cursor columns by index.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lz.EZApplication;
import com.lz.share.EZFile;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileService {
	/**
	 * Zero-length array used only as a shared monitor. Because it is static, methods on different
	 * FileService instances also exclude one another, and nested calls such as savePush into
	 * updatePush re-enter it safely, since Java monitors are reentrant.
	 */
	public final static byte[] _writeLock = new byte[0];
	/** 数据库操作对象 */
	private DBOpenHelper openHelper;
	/**
	 * Static, so each new FileService replaces the handle seen by all instances, and dbClosed on
	 * any instance closes it for all of them.
	 */
	private static SQLiteDatabase db;
	/** 为true时，打开数据库后检查并导入旧版本的信息中心版本信息 */
    public static boolean newversion = false;
    
    /**
     * These statics mirror the autopush row of the card last loaded by initCardPush or written by
     * the updatePush overloads, so other code can read them without a query.
     */
    public static  String authPassword = "";// 卡密码
    public static int pushStatus = 0;// 自动推送状态
    public static int latestTime = 0;// 记录卡内最新图片时间，用于判断卡内是否有新图片
    public static String latestName = "";// 记录卡内最新图片名称

    /**
     * 构造函数，创建数据库处理对象
     * @param context
     */
	public FileService(Context context) {
		// First tries to open an existing database file read-write. Any exception, such as the
		// file not existing yet, falls through to DBOpenHelper to create or open it.
		try {
	    	File databaseDirectory = new File(StorageUtils.getDatabaseDirectory(context) + "/alvetia.db");
	    	db = SQLiteDatabase.openDatabase(databaseDirectory.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	    	// The legacy version import runs only on the direct-open path, that is, when a
	    	// database file already existed.
	    	if (newversion) {
	    		// 升级时导入老版的版本信息
	    		checkHistoryVers(context);
	    	}
	    } catch (Exception e) {
	    	openHelper = new DBOpenHelper(context);
	        db = openHelper.getWritableDatabase();
	    }
	    // Cleared on both paths, so one setting of newversion triggers at most one import attempt.
	    newversion = false;
	}
	
	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * 新旧版本检查，导入老版的版本信息文件
	 * @param context
	 */
	private void checkHistoryVers(final Context context) {
		File file = null;
        boolean exists = false;
		// The import has two preconditions: this file must exist and the infoversion table must be
		// empty. Otherwise nothing happens.
		file = new File(StorageUtils.getInfoCenterDirectory(context), "InfoCenter_Version.txt");
		exists = file.exists();
		try {
    		if (exists) {
    	    	// 先从数据库中检查寻找
    	        Cursor cursor = db.rawQuery("select * from infoversion", null);
    			boolean hasData = false;
    			if (cursor != null) {
    				// A single moveToNext is enough to tell whether any version row exists.
    				hasData = cursor.moveToNext();
    			}
    			if (hasData) {
    				cursor.close();
    			}
    			else {
    				if (cursor != null) {
    					cursor.close();
    				}
    				// 数据库中没有记录，从文件导入
    				FileInputStream inStream = new FileInputStream(file);
    				InputStreamReader inputStreamReader = new InputStreamReader(inStream, "UTF-8");
    	            BufferedReader reader = new BufferedReader(inputStreamReader);
    	            String line;
    	            String chart_result = "";
    	            // Joins the lines back with "\n" between them but not before the first one,
    	            // rebuilding the file text for the JSON parser.
    	            while ((line = reader.readLine()) != null) {
    	                if (!TextUtils.isEmpty(chart_result)) {
    	                    chart_result += "\n";
    	                }
    	                chart_result += line;
    	            }
    	            inStream.close();
    	            JSONObject resolver = new JSONObject(chart_result);
    	            // The keys "loading", "message" and "hotsoft" must all be present as ints. A
    	            // missing key throws, and the whole import is dropped silently by the catch
    	            // below.
    	            int loadOld = resolver.getInt("loading");
    	            int msgOld = resolver.getInt("message");
    	            int hotsoftOld = resolver.getInt("hotsoft");
    	            // The argument order is loading, hotsoft, message. check is false because
    	            // emptiness was just confirmed, so this is a plain insert.
    	            saveInfoVersion(loadOld, hotsoftOld, msgOld, false);
    			}
    		}
    	} catch (Exception e) {}
	}

	/**
	 * 获取正在下载的数据库中的下载任务的下载开始位置
	 * @param imgURL 用于查找的图片地址
	 * @param filepath 用于查找的文件目录
	 * @return 成功则返回POSITION，否则返回0
	 */
	public int getDownloadingData(String imgURL, String name, File filepath) {
    	// Looks up the saved byte offset for resuming one download. If several rows match, the
    	// last row's value wins. If none match, the result is 0, which means starting from the
    	// beginning.
    	synchronized (_writeLock) {
    		Cursor cursor = db.rawQuery("select position from filedown where downpath=? and downname=? and filepath=?", new String[]{imgURL, name, filepath.getPath()});
        	int position = 0;
            while (cursor.moveToNext()) {
            	position = cursor.getInt(0);
            }
            cursor.close();
            return position;
		}
	}
	
	/**
	 * 获取数据库中正在下载的文件信息
	 * @return
	 */
	public ArrayList<EZFile> getDownloading() {
    	synchronized (_writeLock) {
    		ArrayList<EZFile> mpuls = new ArrayList<EZFile>();
        	// Reads by column index, so the indexes must follow the table's column order. Here 1
        	// is the URL, 4 the name, 5 the size, 6 the create time, 7 the thumbnail and 8 the
        	// mac, matching the insert column list in saveDownloading after a leading column 0.
        	Cursor cursor = db.rawQuery("select * from filedown", null);
            while (cursor.moveToNext()) {
            	EZFile mpul = new EZFile();
            	mpul.setImgURL(cursor.getString(1));
            	mpul.setName(cursor.getString(4));
            	mpul.setSize(cursor.getLong(5));
            	mpul.setCreateTime(cursor.getString(6));
            	mpul.setThumbURL(cursor.getString(7));
            	mpul.setMac(cursor.getString(8));
            	mpuls.add(mpul);
            }
            cursor.close();
            return mpuls;
		}
	}
	
	/**
	 * 获取数据库中的下载信息
	 * @return
	 */
	public ArrayList<DownloadTask> getDownloadingTasks() {
    	synchronized (_writeLock) {
    		ArrayList<DownloadTask> mpuls = new ArrayList<DownloadTask>();
        	Cursor cursor = db.rawQuery("select * from filedown", null);
            while (cursor.moveToNext()) {
            	DownloadTask mpul = new DownloadTask();
            	mpul.setImgURL(cursor.getString(1));
            	// Column 3 holds the resume position written by updateDownloadingData.
            	int position = cursor.getInt(3);
            	mpul.setPosition(position);
            	mpul.setName(cursor.getString(4));
            	mpul.setSize(cursor.getInt(5));
            	mpul.setCreateTime(cursor.getString(6));
            	mpul.setThumbURL(cursor.getString(7));
            	mpul.setMac(cursor.getString(8));
            	// The text status maps to task status codes: "pause" gives 2, "error" gives 3, and
            	// any other value, including the "complete" that saveDownloading writes, gives 0.
            	int status = 0;
            	String pause = cursor.getString(9);
            	if ("pause".equals(pause)) {
            		status = 2;
            	}
            	else if ("error".equals(pause)) {
            		status = 3;
            	}
            	mpul.setStatus(status);
            	// Column 10 is the filepath column, the third part of the row key used by the
            	// update and delete methods.
            	mpul.setFiledir(new File(cursor.getString(10)));
            	mpuls.add(mpul);
            }
            cursor.close();
            return mpuls;
		}
	}
	
	/**
	 * 保存正在下载的任务描述到数据库中
	 * @param downloadTask
	 * @param position
	 * @param filepath
	 */
	public void saveDownloading(DownloadTask downloadTask, int position, String filepath) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	// threadid is always 0 and status starts as "complete". The caller supplies the
            	// starting position and the directory path that the other methods later match with
            	// File.getPath().
            	db.execSQL("insert into filedown(downpath, threadid, position, downname, downsize, createtime, thumburi, mac, status, filepath) values(?,?,?,?,?,?,?,?,?,?)", 
            			new Object[] { downloadTask.getImgURL(), 0, position, downloadTask.getName(), downloadTask.getSize(), downloadTask.getCreateTime(), downloadTask.getThumbURL(), downloadTask.getMac(), "complete", filepath});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新数据库中下载任务的MAC
	 * @param downloadPath
	 * @param downloadName
	 * @param mac
	 * @param filepath
	 */
	public void updateDownloadingMac(String downloadPath, String downloadName, String mac, File filepath) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	// The update methods that follow all match on the same key triple. A mismatch in
            	// any part, for example a path string written differently, updates zero rows
            	// without an error.
            	db.execSQL("update filedown set mac=? where downpath=? and downname=? and filepath=?", new Object[]{mac, downloadPath, downloadName, filepath.getPath()});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新数据库中的下载开始位置
	 */
	public void updateDownloadingData(String downloadPath, String name, int position, File filepath) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	db.execSQL("update filedown set position=? where downpath=? and downname=? and filepath=?", new Object[]{position, downloadPath, name, filepath.getPath()});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新数据库中的下载图片大小
	 */
	public void updateDownloadingFilesize(String downloadPath, String name, int filesize, File filepath) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	db.execSQL("update filedown set downsize=? where downpath=? and downname=? and filepath=?", new Object[]{filesize, downloadPath, name, filepath.getPath()});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新数据库中的下载任务状态
	 */
	public void updateDownloadingStatus(String downloadPath, String name, String status, File filepath) {
    	synchronized (_writeLock) {
            	// Runs as a single statement without an explicit transaction, unlike the
            	// neighbouring updates. The value is stored as text and is later decoded by
            	// getDownloadingTasks.
            	db.execSQL("update filedown set status=? where downpath=? and downname=? and filepath=?", new Object[]{status, downloadPath, name, filepath.getPath()});
		}
	}
	
	/**
	 * 获取应该正在下载的数据库中的下载任务的状态
	 */
	public ArrayList<String> getDownloadingStatus() {
    	synchronized (_writeLock) {
    		ArrayList<String> status = new ArrayList<String>();
        	// Returns one status string per filedown row, in the order the cursor yields them.
        	Cursor cursor = db.rawQuery("select status from filedown", null);
            while (cursor.moveToNext()) {
            	status.add(cursor.getString(0));
            }
            cursor.close();
            return status;
		}
	}
	
	/**
	 * 删除正在下载的任务
	 * @param downloadPath 用于删除的对象
	 * @param name
	 * @param filePath
	 */
	public void deleteDownloading(String downloadPath, String name, File filePath) {
    	synchronized (_writeLock) {
        	// Deletes every row matching the key triple. Duplicate inserts for the same download
        	// are therefore removed together.
        	String sql = "delete from filedown where downpath=? and downname=? and filepath=?";
        	db.execSQL(sql, new Object[] {downloadPath, name, filePath.getPath()});
		}
	}

	/**
	 * 清除正在下载的任务列表
	 */
	public void clearDownloading() {
    	synchronized (_writeLock) {
        	String sql = "delete from filedown";
        	db.execSQL(sql);
		}
	}
	
	/**
	 * 获取已下载列表中的下载信息
	 * @return
	 */
	public ArrayList<EZFile> getDownFinish() {
    	synchronized (_writeLock) {
    		ArrayList<EZFile> mpuls = new ArrayList<EZFile>();
        	// Each row is inserted at index 0, so the list comes out in reverse cursor order. Rows
        	// A, B, C become [C, B, A].
        	Cursor cursor = db.rawQuery("select * from downfinish", null);
            while (cursor.moveToNext()) {
            	EZFile mpul = new EZFile();
            	mpul.setImgURL(cursor.getString(1));
            	mpul.setName(cursor.getString(2));
            	mpul.setSize(cursor.getLong(3));
            	mpul.setCreateTime(cursor.getString(4));
            	mpul.setThumbURL(cursor.getString(5));
            	mpuls.add(0, mpul);
            }
            cursor.close();
            return mpuls;
		}
	}
	
	/**
	 * 获取已下载列表中的下载信息
	 * @return
	 */
	public ArrayList<DownloadTask> getFinishedTasks() {
    	synchronized (_writeLock) {
    		ArrayList<DownloadTask> mpuls = new ArrayList<DownloadTask>();
        	Cursor cursor = db.rawQuery("select * from downfinish", null);
            while (cursor.moveToNext()) {
            	DownloadTask mpul = new DownloadTask();
            	mpul.setImgURL(cursor.getString(1));
            	mpul.setName(cursor.getString(2));
            	mpul.setSize(cursor.getInt(3));
            	mpul.setCreateTime(cursor.getString(4));
            	mpul.setThumbURL(cursor.getString(5));
            	// issuccess maps to status codes: 0 gives 4 and any nonzero value gives 5. The
            	// list is reversed in the same way as in getDownFinish.
            	int status = 4;
            	if (cursor.getInt(6) != 0) {
					       status = 5;
				    }
            	mpul.setStatus(status);
            	mpul.setFiledir(new File(cursor.getString(7)));
            	mpuls.add(0, mpul);
            }
            cursor.close();
            return mpuls;
		}
	}
	
	/**
	 * 获取已下载列表中的下载状态
	 * @return
	 */
	public ArrayList<Boolean> getDownFinishStatus() {
    	synchronized (_writeLock) {
    		ArrayList<Boolean> status = new ArrayList<Boolean>();
        	Cursor cursor = db.rawQuery("select issuccess from downfinish", null);
            while (cursor.moveToNext()) {
            	int sta = cursor.getInt(0);
            	// The flag is inverted here. A stored 0 becomes true and anything else becomes
            	// false, again built in reverse row order so the index i lines up with
            	// getDownFinish and getFinishedTasks.
            	if (sta == 0) {
            		status.add(0, true);
            	}
            	else {
            		status.add(0, false);
            	}
            }
            cursor.close();
            return status;
		}
	}
    
    /**
     * 保存下载完成的任务描述到数据库中
     * @param downloadTask
     * @param isSuccess
     * @param filepath
     */
	public void saveDownFinish(DownloadTask downloadTask, int isSuccess, String filepath) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
        	// The caller's isSuccess is stored as is. Readers treat 0 and nonzero as the two
        	// outcomes described above.
        	db.execSQL("insert into downfinish(downpath, downname, downsize, createtime, thumburi, issuccess, filepath) values(?,?,?,?,?,?,?)", 
        			new Object[] { downloadTask.getImgURL(), downloadTask.getName(), downloadTask.getSize(), downloadTask.getCreateTime(), downloadTask.getThumbURL(), isSuccess, filepath});
        	db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
		}
	}
	
	/**
	 * 删除下载完成的任务
	 * @param downloadPath
	 * @param name
	 * @param filePath
	 */
	public void deleteDownFinish(String downloadPath, String name, File filePath) {
    	synchronized (_writeLock) {
        	String sql = "delete from downfinish where downpath=? and downname=? and filepath=?";
        	db.execSQL(sql, new Object[] {downloadPath, name, filePath.getPath()});
		}
	}

	/**
	 * 清除下载完成的任务
	 */
	public void clearDownFinish() {
    	synchronized (_writeLock) {
        	String sql = "delete from downfinish";
        	db.execSQL(sql);
		}
	}
	
	/**
	 * 初始化自动推送信息
	 * @param cardMac 卡的MAC地址
	 * @return 是否找到过
	 */
	public boolean initCardPush(String cardMac) {
		synchronized (_writeLock) {
			// Resets the push statics first, so a null mac or a card without a row leaves
			// pushStatus 0, latestTime 0 and latestName "". authPassword is not reset and is
			// overwritten only by a non-null stored value.
			pushStatus = 0;
			latestTime = 0;
			latestName = "";
			if (cardMac == null) {
				return false;
			}
			boolean isok = false;
			try {
	    		Cursor cursor = db.rawQuery("select auth, pushstatus, latesttime, latestname from autopush where cardmac=?", new String[]{cardMac});
	        	// If several rows share the mac, the last one wins. isok turns true only after at
	        	// least one row has been fully read.
	        	while (cursor.moveToNext()) {
	        		String auth = cursor.getString(0);
	        		if (auth != null) {
	            	    authPassword = auth;
					    }
	        		pushStatus = cursor.getInt(1);
	        		latestTime = cursor.getInt(2);
	        		latestName = cursor.getString(3);
	        		isok = true;
            	}
	            cursor.close();
			} catch (Exception e) {}
			return isok;
		}
	}
	
	/**
	 * 获得上次记录的最新图片时间
	 * @param lastFileDir 卡的MAC地址
	 * @return
	 */
	public long getLatestTimePush(String lastFileDir) {
    	synchronized (_writeLock) {
    		// Writes the stored time into the static latestTime as a side effect. When no row
    		// matches, the previous static value is returned unchanged.
    		Cursor cursor = db.rawQuery("select latesttime from autopush where cardmac=?", new String[]{lastFileDir});
        	while (cursor.moveToNext()) {
        		latestTime = cursor.getInt(0);
        	}
            cursor.close();
		}
		return latestTime;
	}
	
	/**
	 * 保存自动推送信息
	 * @param lastFileDir 卡的MAC地址
	 * @param auth 密码
	 * @param enable 自动推送状态
	 * @param time 最新图片时间
	 * @param name 最新图片名称
	 */
	public void savePush(String lastFileDir, String auth, int enable, int time, String name) {
		// A null card key makes this a no-op.
		if (lastFileDir != null) {
	    	synchronized (_writeLock) {
	    		boolean hasData = false;
	    		Cursor cursor = db.rawQuery("select auth from autopush where cardmac=?", new String[]{lastFileDir});
	    		if (cursor != null) {
	    			hasData = cursor.moveToNext();
	    		}
	    		// This is an upsert. An existing row for the card is overwritten through
	    		// updatePush, which re-enters _writeLock on the same thread; otherwise a new row
	    		// is inserted.
	    		if (hasData) {
	    			updatePush(lastFileDir, auth, enable, time, name);
	    			cursor.close();
	    		}
	    		else {
	    			if (cursor != null) {
	    				cursor.close();
	    			}
		            db.beginTransaction();
		            try {
		            	db.execSQL("insert into autopush(cardmac, auth, pushstatus, latesttime, latestname) values(?,?,?,?,?)", 
		            			new Object[]{lastFileDir, auth, enable, time, name});
		            	db.setTransactionSuccessful();
		            } finally {
		                db.endTransaction();
		            }
	    		}
			}
		}
	}
	
	/**
	 * 更新自动推送信息
	 * @param lastFileDir 卡的MAC地址
	 * @param auth 密码
	 * @param enable 自动推送状态
	 * @param time 最新图片时间
	 * @param name 最新图片名称
	 */
	public void updatePush(String lastFileDir, String auth, int enable, int time, String name) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	String sql = "update autopush set auth=?, pushstatus=?, latesttime=?, latestname=? where cardmac=?";
            	// Unlike the other two overloads, this one leaves the static mirrors untouched.
            	db.execSQL(sql, new Object[]{auth, enable, time, name, lastFileDir});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新自动推送中的密码信息
	 * @param lastFileDir
	 * @param auth
	 */
	public void updatePush(String lastFileDir, String auth) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	String sql = "update autopush set auth=? where cardmac=?";
            	db.execSQL(sql, new Object[] {auth, lastFileDir});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                // Keeps the static authPassword in step with the value just written.
                authPassword = auth;
            }
		}
	}

	/**
	 * 更新自动推送中的最新图片信息
	 * @param lastFileDir
	 * @param time
	 * @param name
	 */
	public void updatePush(String lastFileDir, int time, String name) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	String sql = "update autopush set latesttime=?,latestname=? where cardmac=?";
            	db.execSQL(sql, new Object[]{time, name, lastFileDir});
            	db.setTransactionSuccessful();
            	// The statics are set after the transaction is marked successful, so they change
            	// only if the update statement did not throw.
            	latestTime = time;
            	latestName = name;
            } finally {
                db.endTransaction();
            }
		}
	}

	/**
	 * 删除自动推送信息
	 * @param carName
	 */
	public void deletePush(String carName) {
    	synchronized (_writeLock) {
        	String sql = "delete from autopush where cardmac=?";
        	db.execSQL(sql, new Object[] {carName});
		}
	}
	
	/**
	 * 获取图片目录路径
	 * @return
	 */
	public ArrayList<File> getFileDir() {
    	synchronized (_writeLock) {
    		ArrayList<File> filedir = new ArrayList<File>();
        	Cursor cursor = db.rawQuery("select filedir from filedir", null);
            while (cursor.moveToNext()) {
            	filedir.add(new File(cursor.getString(0)));
            }
            cursor.close();
            // When no directory is stored, the list falls back to EZApplication.fileDir, so the
            // result always has at least one entry.
            if (filedir.size() < 1) {
            	// 默认添加应用的文件目录
            	filedir.add(EZApplication.fileDir);
            }
            // The lastModified times are cached in a parallel array so that the swaps below move
            // times and files together. A file that does not exist reports 0 and so sorts last.
            long[] _time = new long[filedir.size()];
            for (int i=0; i<filedir.size(); i++) {
            	_time[i] = filedir.get(i).lastModified();
            }
            // Exchange sort into newest-first order. For times [1,3,2]: i=2, j=0 swaps to [2,3,1];
            // i=1, j=0 swaps to [3,2,1]. Because the test uses >=, entries with equal times are
            // also swapped, so their original relative order is not kept.
            for (int i=filedir.size()-1; i>0; i--) {
            	for (int j=0; j<i; j++) {
                	if (_time[i] >= _time[j]) {
                		long timetmp = _time[j];
                		_time[j] = _time[i];
                		_time[i] = timetmp;
                		File temp = filedir.get(j);
                		filedir.set(j, filedir.get(i));
                		filedir.set(i, temp);
                	}
            	}
            }
            
            return filedir;
		}
	}
	
	/**
	 * 删除文件夹信息
	 * @param filedir
	 */
	public void deleteFileDir(String filedir) {
    	synchronized (_writeLock) {
        	String sql = "delete from filedir where filedir=?";
        	db.execSQL(sql, new Object[] {filedir});
		}
	}
		
    /**
     * 获取下载目录列表
     * @return
     */
	public ArrayList<File> getFileDirs() {
    	synchronized (_writeLock) {
    		ArrayList<File> filedir = new ArrayList<File>();
        	try {
        		// Only column 0 is read, as a path. Any exception ends the loop and returns the
        		// directories collected so far, possibly none.
        		Cursor cursor = db.rawQuery("select * from download_dir", null);
            	while (cursor.moveToNext()) {
            		String filedirStr = cursor.getString(0);
                	filedir.add(new File(filedirStr));
            	}
            	cursor.close();
            } catch (Exception e) {}
            return filedir;
		}
	}
	
    /**
     * 获取指定目录下的下载任务
     * @param dir
     * @return
     */
	public ArrayList<DownloadTask> getTasks(File dir) {
    	synchronized (_writeLock) {
            ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
        	try {
        		// Matches on the directory's getPath() string. Unlike filedown, column 8 here
        		// holds an integer status that is copied straight through, and columns 1 to 9 are
        		// read by position.
        		Cursor cursor = db.rawQuery("select * from download_tasks where filedir=?", new String[] { dir.getPath() });
            	while (cursor.moveToNext()) {
            		DownloadTask task = new DownloadTask();
            		task.setCreateTime(cursor.getString(1));
            		task.setImgURL(cursor.getString(2));
            		task.setFiledir(new File(cursor.getString(3)));
            		task.setName(cursor.getString(4));
            		task.setSize(cursor.getInt(5));
            		task.setMac(cursor.getString(6));
            		task.setPosition(cursor.getInt(7));
            		task.setStatus(cursor.getInt(8));
            		task.setThumbURL(cursor.getString(9));
                	tasks.add(task);
            	}
            	cursor.close();
            } catch (Exception e) {}
            return tasks;
		}
	}
	
	/**
	 * 查询数据库中信息中心的版本信息，用于记录和对比检查更新
	 * @return
	 */
	public Map<String, Integer> getInfoVersion() {
    	synchronized (_writeLock) {
    		Map<String, Integer> infovers = new HashMap<String, Integer>();
        	try {
            	Cursor cursor = db.rawQuery("select * from infoversion", null);
            	// With several rows, the last row's values win. With none, an empty map is
            	// returned, so callers must handle absent keys.
            	while (cursor.moveToNext()) {
            		infovers.put("loading", cursor.getInt(1));
            		infovers.put("hotsoft", cursor.getInt(2));
            		infovers.put("message", cursor.getInt(3));
            	}
            	cursor.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return infovers;
		}
	}
	
	/**
	 * 保存数据库中信息中心的版本信息
	 * @param loading loading 的版本号
	 * @param hotsoft hotsoft 的版本号
	 * @param message message 的版本号
	 * @param check 为true时已有记录则改为更新
	 */
	public void saveInfoVersion(int loading, int hotsoft, int message, boolean check) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	boolean hasData = false;
            	// With check true, an existing row is updated instead of inserting a second one.
            	// updateInfoVersion starts a nested transaction inside this one, and the early
            	// return still reaches the finally block that ends the outer transaction.
            	if (check) {
            		Cursor cursor = db.rawQuery("select * from infoversion", null);
            		if (cursor != null) {
            			hasData = cursor.moveToNext();
            		}
            		if (hasData) {
            			updateInfoVersion(loading, hotsoft, message);
            			cursor.close();
            			db.setTransactionSuccessful();
            			return;
            		}
            		if (cursor != null) {
            			cursor.close();
            		}
            	}
            	// Without check, or when the table is empty, a new row is always inserted.
            	String sql = "insert into infoversion(loading, hotsoft, message) values(?,?,?)";
            	db.execSQL(sql, new Object[] {loading, hotsoft, message});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
	
	/**
	 * 更新数据库中信息中心的版本信息
	 * @param loading
	 * @param hotsoft
	 * @param message
	 */
	public void updateInfoVersion(int loading, int hotsoft, int message) {
    	synchronized (_writeLock) {
            db.beginTransaction();
            try {
            	// There is no where clause, so every row in infoversion receives the new values.
            	String sql = "update infoversion set loading=?,hotsoft=?,message=?";
            	db.execSQL(sql, new Object[] {loading, hotsoft, message});
            	db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}
		
	/**
     * 关闭数据库，释放资源
     */
	public void dbClosed(){
		synchronized (_writeLock) {
			// Closes the shared static handle. Any instance used afterwards needs a new
			// FileService to reopen the database.
			db.close();
		}
	}
}

/*
 * Prepares the app database file before anything opens it. copyToSdcard either copies the bundled
 * raw resource into a missing file and stamps it with appVersion, or, when the file exists and
 * newVersion is true, adds tables an older schema may lack and then stamps appVersion. Any
 * exception in either path is swallowed, so the caller gets no sign of a failed copy or upgrade.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lz.R;
import com.bravilin.util.StorageUtils;
import com.lz.imageview.AppUtil;

import java.io.File;

/**
 * Puts the bundled raw database in place as alvetia.db in the storage database directory. If the
 * file already exists and newVersion is set, it brings the schema up to date instead.
 */
public class CopyDatabase {
	File dbFolder , dbFile ;
	Context context ;
	int appVersion ;
	boolean newVersion = false;
	public CopyDatabase(Context context , int appVersion ,boolean newVersion){
		this.context = context ;
		dbFolder = StorageUtils.getDatabaseDirectory(context);
		dbFile = new File(dbFolder,"alvetia.db");
		this.appVersion = appVersion ;
		this.newVersion = newVersion ;
	}
	
	public void copyToSdcard(){
		try {
			if(!dbFile.exists()){
				write2Sdcard(dbFile);
				// If write2Sdcard failed it has deleted the file, so opening without a create flag
				// throws, the empty catch ends the call with no version set, and the next call
				// tries the copy again.
				SQLiteDatabase db = getDb();
				db.setVersion(appVersion);
				db.close();
			}else if(newVersion){
				SQLiteDatabase db = getDb();
				// Nested thresholds: below 220 gets drafts, webpage and datatable plus
				// infoversion; 220 to 299 gets only infoversion; 300 and above only gets the new
				// version stamp. IF NOT EXISTS makes repeating these steps harmless.
				if(db.getVersion() <300){
					if(db.getVersion() < 220){
						db.execSQL("CREATE TABLE IF NOT EXISTS drafts (id integer primary key autoincrement, time varchar(50), title varchar(200), content varchar(200), summary varchar(200), author varchar(50), cover varchar(200), date varchar(50),changeid varchar(50),position varchar(50),bgmusic varchar(200))");
                        db.execSQL("CREATE TABLE IF NOT EXISTS webpage (id integer primary key autoincrement, url varchar(200), title varchar(200), content varchar(200), cover bolb, date varchar(50))");
                        db.execSQL("CREATE TABLE IF NOT EXISTS datatable (id integer primary key autoincrement, newid varchar(50), hot varchar(50), expert varchar(50), tour varchar(50), beauty varchar(50), myindex varchar(50))");
                        updateDb(db);
					}
					db.execSQL("CREATE TABLE IF NOT EXISTS infoversion (id integer primary key autoincrement, loading integer, hotsoft integer, message integer)");
				}
				db.setVersion(appVersion);
				db.close();
			}
		} catch (Exception e) {
		}
	}
	
	private void updateDb(SQLiteDatabase dbOld) throws Exception{
	}
	
	/**
	 * Returns AppUtil.write's result; on failure the file is deleted so the exists check in
	 * copyToSdcard sees it as missing next time.
	 */
	private boolean write2Sdcard(File file){
        boolean isS = AppUtil.write(context, R.raw.alvetia, file);
		if (!isS) {
			file.delete();
		}
		return isS ;
	}
	private SQLiteDatabase getDb(){
		return SQLiteDatabase.openDatabase(dbFile.getPath(),null, SQLiteDatabase.OPEN_READWRITE);
	}
	private SQLiteDatabase getTempDb(String dbFilePath){
		return SQLiteDatabase.openDatabase(dbFilePath,null, SQLiteDatabase.OPEN_READWRITE);
	}
}

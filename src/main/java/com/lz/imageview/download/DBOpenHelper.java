/*
 * SQLiteOpenHelper for alvetia.db in the app's database location. onCreate creates seven tables
 * with CREATE TABLE IF NOT EXISTS, so it also works on a file that already holds some of them.
 * onUpgrade drops five of them and reruns onCreate, which recreates those five empty while
 * infoversion and datatable keep their rows.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens alvetia.db at the version the program stamps it with (DataHelper.DB_VERSION), so opening
 * it here neither upgrades (dropping tables) nor leaves a version DataHelper cannot open.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	
	private static final String DBNAME = "alvetia.db";
	/**
	 * A stored version below this makes SQLiteOpenHelper call onUpgrade; a stored version above it
	 * calls onDowngrade, whose default implementation throws.
	 */
	private static final int VERSION = com.bravilin.util.DataHelper.DB_VERSION;
	
	
	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, position INTEGER, downname varchar(50), downsize INTEGER, createtime varchar(50), thumburi varchar(100), mac varchar(100), status varchar(50), filepath varchar(100))");
        db.execSQL("CREATE TABLE IF NOT EXISTS downfinish (id integer primary key autoincrement, downpath varchar(100), downname varchar(50), downsize INTEGER, createtime varchar(50), thumburi varchar(100), issuccess INTEGER, filepath varchar(100))");
        // SQLite does not enforce varchar lengths, so auth and the other varchar columns can hold
        // longer text than declared.
        db.execSQL("CREATE TABLE IF NOT EXISTS autopush (id integer primary key autoincrement, cardmac varchar(100), auth varchar(16), pushstatus INTEGER, latesttime INTEGER, latestname varchar(20))");
        db.execSQL("CREATE TABLE IF NOT EXISTS webpage (id integer primary key autoincrement, url varchar(200), title varchar(200), content varchar(200), cover bolb, date varchar(50))");
        db.execSQL("CREATE TABLE IF NOT EXISTS drafts (id integer primary key autoincrement, time varchar(50), title varchar(200), content varchar(200), summary varchar(200), author varchar(50), cover varchar(200), date varchar(50),changeid varchar(50),position varchar(50),bgmusic varchar(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS infoversion (id integer primary key autoincrement, loading integer, hotsoft integer, message integer)");
        // New-content marks of the PaiStar channels (PaiStarActivity).
        db.execSQL("CREATE TABLE IF NOT EXISTS datatable (id integer primary key autoincrement, newid varchar(50), hot varchar(50), expert varchar(50), tour varchar(50), beauty varchar(50), myindex varchar(50))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The tables have no foreign keys between them, so drop order does not matter; onCreate
		// then restores these five empty, so download records, auto-push settings, saved pages and
		// drafts are lost when the version increases.
		db.execSQL("DROP TABLE IF EXISTS filedown");
		db.execSQL("DROP TABLE IF EXISTS downfinish");
		db.execSQL("DROP TABLE IF EXISTS autopush");
		db.execSQL("DROP TABLE IF EXISTS webpage");
		db.execSQL("DROP TABLE IF EXISTS drafts");
		onCreate(db);
	}
	
}

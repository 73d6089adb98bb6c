/*
 * Creates and versions the SQLite database alvetia.db, which holds three tables: downloads in
 * progress with their byte position and status, finished downloads with a success flag, and
 * per-card auto-push settings.
 */
package com.lz.dowload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "alvetia.db";
	/**
	 * Raising VERSION makes onUpgrade run on existing installs, which drops all three tables and
	 * their rows before recreating them.
	 */
	private static final int VERSION = 2;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade reuse this method after dropping the tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, "
				+ "position INTEGER, downname varchar(50), downsize INTEGER, createtime varchar(50), thumburi varchar(100), mac varchar(100), status varchar(50), filepath varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS downfinish (id integer primary key autoincrement, downpath varchar(100), "
			+ "downname varchar(50), downsize INTEGER, createtime varchar(50), thumburi varchar(100), issuccess INTEGER, filepath varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS autopush (id integer primary key autoincrement, cardmac varchar(100), "
				+ "auth varchar(16), pushstatus INTEGER, latesttime INTEGER, latestname varchar(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS filedown");
		db.execSQL("DROP TABLE IF EXISTS downfinish");
		db.execSQL("DROP TABLE IF EXISTS autopush");
		onCreate(db);
	}
}

/*
 * Keeps the app's SQLite file present and at the configured schema version. ensureDatabase either
 * seeds a missing file and stamps it with the version, or, when upgradeOnOpen is set, adds any
 * missing tables in steps chosen by the stored version and then stamps it. For files below version
 * 220, migrateWebPages copies the bundled database to a temporary file and reads its webpage rows
 * with readWebPages. It then writes them into the live database through insertWebPage. Every
 * exception in ensureDatabase, migrateWebPages and readWebPages is swallowed, so callers get no
 * failure signal.
 */
package com.lz.imageview.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lz.R;
import com.bravilin.util.StorageUtils;
import com.lz.imageview.AppUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Wraps alvetia.db in the app's database directory. The first use seeds it from the bundled raw
 * resource.
 */
public class AlveTiaDatabase 
{
	/**
	 * One webpage table row; the string fields start as "" rather than null, while cover starts as
	 * null.
	 */
	public static class WebPageRecord
	{
		public String title = "";
		public String content = "";
		public byte[] cover;
		public String url = "";
		public String date = "";
	}
	
	Context context;
	File dbDirectory;
	File dbFile;
	int version;
	/**
	 * When true and the file already exists, ensureDatabase runs the table-adding upgrade path;
	 * when false an existing file is left untouched.
	 */
	boolean upgradeOnOpen = false;
	
	public AlveTiaDatabase(Context context, int version, boolean upgradeOnOpen)
	{
		this.context = context;
		dbDirectory = StorageUtils.getDatabaseDirectory( context );
		dbFile = new File( dbDirectory, "alvetia.db" );
		this.version = version;
		this.upgradeOnOpen = upgradeOnOpen;
	}
	
	private SQLiteDatabase openDatabase( String dbPath )
	{
		return SQLiteDatabase.openDatabase( dbPath, null, SQLiteDatabase.OPEN_READWRITE );
	}
	
	/**
	 * Copies the bundled database into dbFile. Returns false when the copy fails.
	 */
	private boolean copyBundledDb( File dbFile )
	{
		return AppUtil.write( context, R.raw.alvetia, dbFile );
	}
	
	/**
	 * Opens dbFile read-write; the caller owns the handle and must close it.
	 */
	private SQLiteDatabase openDb()
	{
		return SQLiteDatabase.openDatabase( dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE );
	}
	
	private void migrateWebPages( SQLiteDatabase db )
	{
		try
		{
			// The temporary copy sits beside the live file and is deleted once its rows are in
			// memory; readWebPages has already closed it by then.
			File tempDbFile = new File( dbDirectory.getPath(), "temp.db" );
			// The result is ignored: if the copy fails, opening the file throws and the catch
			// below skips the whole migration.
			copyBundledDb( tempDbFile );
			SQLiteDatabase tempDb = openDatabase( tempDbFile.getPath() );
			ArrayList<WebPageRecord> wps = readWebPages( tempDb );
			tempDbFile.delete();
			for( int i = 0; i < wps.size(); i ++ )
			{
				WebPageRecord wp = wps.get( i );
				// Ids are negative, starting at -1, so they stay clear of autoincrement ids, which
				// start at 1. The list is reversed, so for query order A, B, C: C gets -1, B gets
				// -2 and A gets -3.
				insertWebPage( db, wp, -1 * (i+1) );
			}
		}
		catch( Exception ex )
		{
			
		}
	}
	
	public ArrayList<WebPageRecord> readWebPages( SQLiteDatabase db )
	{
		ArrayList<WebPageRecord> wps = new ArrayList<WebPageRecord>();
		try
		{
			// Columns are read by position (1 url, 2 title, 3 content, 4 cover, 5 date; column 0,
			// the id, is skipped), which depends on the column order the table was created with.
			Cursor c = db.rawQuery( "select * from webpage", null );
			while( c.moveToNext() )
			{
				WebPageRecord wp = new WebPageRecord();
				wp.url = c.getString( 1 );
				wp.title = c.getString( 2 );
				wp.content = c.getString( 3 );
				wp.cover = c.getBlob( 4 );
				wp.date = c.getString( 5 );
				// Inserting at the head reverses the query order, so the last row read comes
				// first.
				wps.add( 0, wp );
			}
			c.close();
			// Closes the database passed in, so the caller must not use that handle afterwards; a
			// failure midway returns whatever rows were read so far.
			db.close();
		}
		catch( Exception ex )
		{
			
		}
		return wps;
	}
	
	public void ensureDatabase()
	{
		try
		{
			if( !dbFile.exists() )
			{
				if( !copyBundledDb(dbFile) )
				{
					// Removes a partly written copy so the next call tries the seeding again
					// instead of treating the file as existing.
					dbFile.delete();
					return;
				}
				SQLiteDatabase db = openDb();
				db.setVersion( version );
				db.close();
			}
			else if( upgradeOnOpen )
			{
				SQLiteDatabase db = openDb();
				// The steps nest by stored version. Below 220 it adds the first three tables and
				// migrates rows, below 300 it adds infoversion, and every upgrade adds
				// syncmagazine. For example, version 250 gets only infoversion and syncmagazine;
				// IF NOT EXISTS keeps repeats harmless.
				if( db.getVersion() < 300 )
				{
					if( db.getVersion() < 220 )
					{
						db.execSQL( "CREATE TABLE IF NOT EXISTS drafts (id integer primary key autoincrement, time varchar(50), title varchar(200), content varchar(200), " +
								"summary varchar(200), author varchar(50), cover varchar(200), date varchar(50),changeid varchar(50),position varchar(50),bgmusic varchar(200))" );
						db.execSQL( "CREATE TABLE IF NOT EXISTS webpage (id integer primary key autoincrement, url varchar(200), " +
								"title varchar(200), content varchar(200), cover bolb, date varchar(50))" );
						db.execSQL( "CREATE TABLE IF NOT EXISTS datatable (id integer primary key autoincrement, newid varchar(50), hot varchar(50), expert varchar(50), tour varchar(50), beauty varchar(50), myindex varchar(50))" );
						migrateWebPages( db );
					}
					db.execSQL( "CREATE TABLE IF NOT EXISTS infoversion (id integer primary key autoincrement, loading integer, hotsoft integer, message integer)" );
				}
				db.execSQL( "CREATE TABLE IF NOT EXISTS syncmagazine (id integer primary key autoincrement, url varchar(200), uid varchar(50))" );
				// Stamping the configured version makes the next open skip the lower steps.
				db.setVersion( version );
				db.close();
				
			}
		}
		catch( Exception ex )
		{
			
		}
	}
	
	/**
	 * Inserts one row with an explicit id inside its own transaction. SQLiteDatabase.insert
	 * reports a conflict such as a duplicate id by returning -1 rather than throwing, so the
	 * transaction still commits.
	 */
	public void insertWebPage( SQLiteDatabase db, WebPageRecord wp, int id )
	{
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put( "id", id );
			values.put( "url", wp.url );
			values.put( "title", wp.title );
			values.put( "content", wp.content );
			values.put( "cover", wp.cover );
			values.put( "date", wp.date );
			db.insert( "webpage", null, values );
			db.setTransactionSuccessful();
		}
		finally
		{
			// Ending in finally rolls the transaction back whenever setTransactionSuccessful was
			// not reached.
			db.endTransaction();
		}
	}

}

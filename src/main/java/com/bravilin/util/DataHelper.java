/*
 * Opens alvetia.db through OrmLite as a process-wide singleton and creates or rebuilds its
 * PageData and MultiPageData tables. Besides the database version, it stores a version for each
 * table in the "dbversion" preferences. onCreate writes the current values. onUpgrade compares the
 * constants with the stored values and drops and recreates only the tables whose constant is
 * higher, which discards their rows. getDao returns null instead of throwing when OrmLite fails.
 */
package com.bravilin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bravilin.data.magazine.MultiPageData;
import com.bravilin.data.magazine.PageData;

import java.sql.SQLException;

/**
 * One OrmLite helper for alvetia.db. Per-table versions are kept in the "dbversion" preferences so
 * that an upgrade rebuilds only the tables whose version rose.
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "alvetia.db";
	private static DataHelper dataHelper;
	private Context context;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade; a table is rebuilt there only if its own
	 * constant below was also raised.
	 */
	public static final int DB_VERSION = 1;// 当前版本的数据库
	/**
	 * Compared with the stored "pagedataversion". A missing key reads as 0, so an install that
	 * never stored it rebuilds this table on the next upgrade.
	 */
	public static final int TABLE_VERSION_PAGEDATA = 1;// 当前版本的PageData表
	public static final int TABLE_VERSION_MULTIPAGEDATA = 1;

	private static final String TAG = "DataHelper";

	private DataHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.context = appContext;

	}

	/**
	 * The whole method is synchronized on the class, so only one helper is created. The context
	 * from the first call is kept for all later calls.
	 */
	public synchronized static DataHelper getHelper(Context appContext) {
		if (dataHelper == null) {
			synchronized (DataHelper.class) {
				dataHelper = new DataHelper(appContext);
			}
		}

		return dataHelper;
	}

	private int getMultiPageDataVersion(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"dbversion", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("multipagedataversion", 0);

	}

	private int getPageDataVersion(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"dbversion", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("pagedataversion", 0);
	}

	private void saveMultiPageDataVersion(Context context, int version) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"dbversion", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("multipagedataversion", version);
		editor.commit();
	}

	private void savePageDataVersion(Context context, int version) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"dbversion", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("pagedataversion", version);
		editor.commit();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
		// Stays null when the SQLException is caught, so callers must check the result.
		D dao = null;
		try {
			dao = super.getDao(clazz);
		} catch (SQLException e) {
			LogUtils.e(TAG,
					"--获取 DAO " + clazz.getCanonicalName() + " 失败了", e);
		}
		return dao;
	}

	@Override
	public void onCreate(SQLiteDatabase arg0, ConnectionSource arg1) {

		try {
			TableUtils.createTableIfNotExists(arg1, PageData.class);
			TableUtils.createTableIfNotExists(arg1, MultiPageData.class);
			LogUtils.i(TAG, "新建表成功");
		} catch (SQLException e) {
			LogUtils.e(TAG, "新建表出现错误", e);
		}

		// Versions are saved even when table creation failed above. A later upgrade rebuilds those
		// tables only if their constants rise.
		savePageDataVersion(context, TABLE_VERSION_PAGEDATA);
		saveMultiPageDataVersion(context, TABLE_VERSION_MULTIPAGEDATA);

	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, ConnectionSource arg1,
			int oldVersion, int newVersion) {

		int pageDataOldVersion = getPageDataVersion(context);
		int multiPageDataOldVersion = getMultiPageDataVersion(context);

		// Example: stored 1 and constant raised to 2 gives 2 > 1, so the table is dropped (a
		// missing table is ignored) and recreated empty. Equal values leave the table untouched.
		if (TABLE_VERSION_PAGEDATA > pageDataOldVersion) {
			try {
				TableUtils.dropTable(arg1, PageData.class, true);
				TableUtils.createTableIfNotExists(arg1, PageData.class);
			} catch (SQLException e) {
				LogUtils.e(TAG, "操作表出现错误", e);
			}
		}
		if (TABLE_VERSION_MULTIPAGEDATA > multiPageDataOldVersion) {
			try {
				TableUtils.dropTable(arg1, MultiPageData.class, true);
				TableUtils.createTableIfNotExists(arg1, MultiPageData.class);
			} catch (SQLException e) {
				LogUtils.e(TAG, "操作表出现错误", e);
			}
		}
		// Stored versions move to the current constants after both checks, whatever their outcome.
		savePageDataVersion(context, TABLE_VERSION_PAGEDATA);
		saveMultiPageDataVersion(context, TABLE_VERSION_MULTIPAGEDATA);
	}
}

/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it sends the
 * stack trace to the analytics agent, appends it to a log file in the app cache directory, stops
 * the background services, shows a toast and then exits every tracked activity. The static
 * writeLog and writeCrashLog share that file, its size cap and its header, so other classes can
 * append entries too. In uncaughtException, reportError must run before handleCrash, because
 * handleCrash logs the crashInfo buffer that reportError fills.
 */
package com.lz.alvetia;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.imageview.download.DownloadService;
import com.lz.service.UpdatePhotoService;
import com.bravilin.util.ActivityStack;
import com.bravilin.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static boolean toastShown = false;

	private static CrashHandler instance = null;
	public static boolean loggingDisabled = false;
	private Context context = null;
	private StringBuffer crashInfo;
	/**
	 * Handler that was installed before this one; uncaughtException passes the crash to it only
	 * when handleCrash declines.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
		// This instance (crashHandler) is the new handler.
	}

	/**
	 * Later calls return the existing instance and ignore their context, so registration happens
	 * once, with the first context kept for all crashes.
	 */
	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}

		return instance;
	}

	/**
	 * Running flags are cleared before each stopService call and the intents are nulled
	 * afterwards, so a second call skips services already stopped; any exception, including one
	 * from a null downloadManager, is swallowed so the crash path goes on.
	 */
	private void stopServices() {
		try {
			if (EZApplication.updateIntent != null) {
				UpdatePhotoService.isRunning = false;
				context.stopService(EZApplication.updateIntent);
				EZApplication.updateIntent = null;
			}
			if (EZApplication.downloadIntent != null) {
				DownloadService.running = false;
				context.stopService(EZApplication.downloadIntent);
				EZApplication.downloadIntent = null;
			}

			EZApplication.downloadManager.close();
			EZApplication.downloadManager = null;
		} catch (Exception e) {

		}
	}

	public static void writeLog(String message) {
		if (loggingDisabled)
			return;
		String filename =EZApplication.cacheDir + File.separator + "lzeal.txt";

		File myFile = new File(filename);

		try {
			if (myFile.exists()) {
				// Caps the file at 1000 * 1024 = 1,024,000 bytes: a larger file is deleted and
				// recreated empty, dropping every earlier entry.
				if (myFile.length() > 1000 * 1024) {
					myFile.delete();
				}
			}

			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			// Append mode keeps earlier entries; every failure in this block is swallowed, so
			// logging never throws to its caller.
			FileOutputStream fos = new FileOutputStream(myFile, true);
			PrintStream printStream = new PrintStream(fos);
			
			printStream.print("'\r\n");
			// Text inside the single quotes is written literally, so each entry starts with a line
			// break and " Exception:" before the timestamp.
			printStream.print(new SimpleDateFormat(
					"'\r\n Exception:'yyyy.MM.dd HH:mm:ss").format(new Date()));
			printStream.print(" \r\n version :"+ EZApplication.versionName);
			printStream.print(" \r\n device :"+ android.os.Build.MODEL);
			printStream.print(" \r\n adnroid version :"+ android.os.Build.VERSION.RELEASE);
			printStream.print(" \r\n log :" + message);
			printStream.close();
			
		} catch (Throwable e) {

		}

	}

	public static void writeCrashLog(Throwable ex) {
		if (loggingDisabled)
			return;
		String filename = EZApplication.cacheDir+ File.separator + "lzeal.txt";

		File myFile = new File(filename);

		try {
			if (myFile.exists()) {
				if (myFile.length() > 1000 * 1024) {
					myFile.delete();
				}
			}

			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(myFile, true);
			PrintStream printStream = new PrintStream(fos);
			printStream.print("'\r\n");
			printStream.print(new SimpleDateFormat(
					"'\r\n Exception:'yyyy.MM.dd HH:mm:ss").format(new Date()));
			printStream.print(" \r\n version :"+ EZApplication.versionName);
			printStream.print(" \r\n device :"+ android.os.Build.MODEL);
			printStream.print(" \r\n adnroid version :"+ android.os.Build.VERSION.RELEASE);
			ex.printStackTrace(printStream);
			printStream.close();
			
		} catch (Throwable e) {

		}
	
	}

	/**
	 * Builds one line for the message and one per stack frame, and keeps the result in crashInfo
	 * for handleCrash to log.
	 */
	private void reportError(Throwable ex) {
		crashInfo = new StringBuffer();
		crashInfo.append(ex.getMessage() + "\n");

		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			crashInfo.append(elements[i].toString() + "\n");
		}
		MobclickAgent.reportError(context, crashInfo.toString());
	}

	private boolean handleCrash(final Throwable ex) {

		// Returning false here is the only path that hands the crash to the default handler.
		if (ex == null || context == null)
			return false;

		LogUtils.e("Crash dump", crashInfo.toString(), ex);

		if (!toastShown) {
			// A Toast needs a Looper on the thread that shows it, so a fresh thread prepares one
			// and loops; the loop keeps that thread alive until the process exits.
			new Thread() {
				public void run() {
					try {
						Looper.prepare();
						Toast.makeText(context.getApplicationContext(),
								"程序出现异常重启中...(" + ex.getMessage() + ")",
								Toast.LENGTH_LONG).show();
						Looper.loop();
					} catch (Throwable e) {

					}
				}
			}.start();

		}
		toastShown = false;
		return true;

	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		ex.printStackTrace();

		reportError(ex);

		writeCrashLog(ex);

		stopServices();

		if (!handleCrash(ex) && defaultHandler != null) {

			defaultHandler.uncaughtException(thread, ex);

		} else {

			try {
				// Gives the toast two seconds on screen before all activities are closed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			ActivityStack.getInstance().exit(context, true);

		}

	}
}

/*
 * Keeps a shared list of open activities so the app can finish them all at once, and can end its
 * own process, optionally scheduling an alarm that relaunches AlveTiaActivity. Callers push each
 * activity as it starts. pushActivity prunes entries that are null, finishing or destroyed before
 * it adds the new one. exit and finishActivities both walk this same static list.
 */
package com.bravilin.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lz.AlveTiaActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity Stack for exit
 */
public class ActivityStack {

	/**
	 * Static, so every caller of getInstance sees one list; it stays null until the first push.
	 */
	public  static List<Activity> mList;
	private  static    ActivityStack    instance;

	private ActivityStack() {

	}

	public static  ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public  void pushActivity(Activity activity) {
		if (mList == null) {
			mList = new ArrayList<Activity>();
		}
		// Pruning goes through the iterator's remove so the list can be changed while it is
		// walked; isDestroyed is checked only from API 17, where it exists.
		for (Iterator<Activity> it = mList.iterator(); it.hasNext();) {
			Activity old = it.next();
			if (old == null || old.isFinishing()
					|| (Build.VERSION.SDK_INT >= 17 && old.isDestroyed())) {
				it.remove();
			}
		}
		mList.add(activity);
	}

	public  void exit(final Context context, final boolean restart) {

		// Runs on a new thread. Any exception from finish is swallowed so the loop still reaches
		// every activity.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mList != null) {
					for (Activity activity : mList) {
						if (activity != null) {
							try {
								activity.finish();
							} catch (Exception e) {}
						}
					}
				}
				if (restart) {
					Intent intent = new Intent(
							context.getApplicationContext(),
							AlveTiaActivity.class);
					// The alarm fires one second from now. RTC does not wake the device. It
					// relaunches AlveTiaActivity after this process is gone.
					PendingIntent restartIntent = PendingIntent.getActivity(
							context.getApplicationContext(), 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					AlarmManager mgr = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC,
							System.currentTimeMillis() + 1000, restartIntent);
				}
				// The process is killed only after the alarm is set, so a restart, if asked for,
				// comes from the pending intent.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}).start();

	}

	public void finishActivities() {
		if (mList != null) {
			for (Activity activity : mList) {
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}
}

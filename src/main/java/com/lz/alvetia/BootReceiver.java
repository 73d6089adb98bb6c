/*
 * Keeps the update-message service running with a repeating alarm and stops it when the device
 * locale changes. On boot or time-tick broadcasts, and only when the language environment ends
 * with "zh", it scans running services by class name and schedules the alarm only if none matches.
 * A locale-change broadcast stops the service and unregisters this receiver.
 */
package com.lz.alvetia;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lz.imageview.AppUtil;
import com.lz.notification.UpdateMessageService;
import com.lz.util.EZLog;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Held so the same PendingIntent can be cancelled and then scheduled.
	 */
	private PendingIntent mAlarmSender;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				|| intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			EZLog.d("d", intent.getAction().equals(Intent.ACTION_TIME_TICK)
					+ "");
			if (AppUtil.getLanguageEnv().endsWith("zh")) {
				boolean isServiceRunning = false;
				// 获取活动管理器
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);

				// 获取服务
				List<ActivityManager.RunningServiceInfo> runningServices = manager
						.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
					String className = runningServiceInfo.service
							.getClassName();

					// The match uses the fully qualified class name, so this string must change if
					// the service class is moved or renamed.
					if ("com.lz.notification.UpdateMessageService".equals(className)) {
						isServiceRunning = true;
						break;
					}
				}

				if (!isServiceRunning) {
					mAlarmSender = PendingIntent.getService(context, 0,
							new Intent(context, UpdateMessageService.class), PendingIntent.FLAG_IMMUTABLE);

					long firstTime = SystemClock.elapsedRealtime();
					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					// Cancelling first drops any alarm already set with an equal intent, so
					// repeated broadcasts replace the schedule instead of adding another.
					am.cancel(mAlarmSender);
					// 立即第一次触发闹钟操作，以后每个间隔一分钟发送一次。
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
							1 * 60 * 1000, mAlarmSender);
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
			context.stopService(new Intent(context, UpdateMessageService.class));
			context.unregisterReceiver(this);
		}
	}
}

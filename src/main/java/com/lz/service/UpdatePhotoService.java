/*
 * Keeps a background thread polling for the connected device and pulling the list of files newer
 * than a remembered cursor, which is the newest (time, name) pair seen. Its state sits in public
 * static fields shared with the screens and with WifiReceiver, which clears deviceChanged so the
 * next pass reads the MAC and its stored auto-push record again. When auto-push is on and a login
 * succeeds, new files go to DownloadService's pending queue, and the thumbnail or host screen is
 * told through its static handler. With no device the loop clears its state and waits thirty
 * seconds.
 */
package com.lz.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadService;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.share.PhotoInfo;
import com.bravilin.util.LogUtils;

import java.util.List;

/**
 * 自动更新已连接易享派设备的照片信息
 * 
 */

public class UpdatePhotoService extends Service {
	/**
	 * Set by onStart and cleared by onDestroy; the worker loop ends at its next check once it is
	 * false.
	 */
	public static boolean isRunning = false;
	/**
	 * With latestPhotoName, the cursor passed to listFiles; 0 means unknown, and the loop then
	 * seeds it from getMaxTime.
	 */
	public static long latestPhotoTime = 0;
	public static String latestPhotoName = "";
	/**
	 * MAC of the connected device, empty while disconnected, so a reconnect always counts as a new
	 * MAC; queued photos carry it in previewUrl.
	 */
	public static String deviceId = "";
	public static boolean listLoaded = false;
	/**
	 * False means the MAC must be resolved again on the next connected pass; reset on disconnect
	 * and by WifiReceiver.resetWifiState.
	 */
	public static boolean deviceChanged = false;
	/**
	 * Gates queueing of new files; true only after a login with the stored or fallback auth
	 * returned 0.
	 */
	public static boolean autoDownload = false;
	public final byte[] lock = new byte[0];
	/**
	 * Volatile so onDestroy's reset is seen by the loop, which keeps running only while it is the
	 * thread stored here.
	 */
	private volatile Thread worker = null;
	private DeviceClient shareManager = EZApplication.shareManager;
	/**
	 * Created in onCreate, so its messages run on the main thread.
	 */
	public UpdateHandler uiHandler;

	public class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 设备已连接，提示下载照片
				try {
					// Built on the application context and given TYPE_TOAST before show(); any
					// exception while building or showing is swallowed, so the prompt is simply
					// skipped.
					AlertDialog dialog = new AlertDialog.Builder(getApplicationContext()).create();			
					Window window = dialog.getWindow();
					window.setType(WindowManager.LayoutParams.TYPE_TOAST);
					dialog.show();
					// Set after show(), replacing the alert's own layout; the views below are
					// looked up in this content.
					window.setContentView(R.layout.show_exit_dialog);
					
					Button setting =(Button)window.findViewById(R.id.settingBackground);
					setting.setText("确定");
					setting.setOnClickListener(new View.OnClickListener() {				
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent intent = new Intent();
							// Needed because the activity is started from a service context.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(getApplicationContext(), PhotoHostActive.class);
							startActivity(intent);
						}
					});
					Button cancel = (Button)window.findViewById(R.id.cancelBackground);
					cancel.setOnClickListener(new View.OnClickListener() {					
						public void onClick(View arg0) {
							dialog.dismiss();				
						}
					});					
					TextView title =(TextView)window.findViewById(R.id.title);
					title.setGravity(Gravity.LEFT);
					title.setText("您的易享派硬件已连接，是否需要下载照片？");			
				} catch (Exception e) {				
				}
				break;	
			}		
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new UpdateHandler();
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// The loop stops at its next check, which may come only after a sleep of up to thirty
		// seconds.
		worker = null;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isRunning = true;
		// Repeated starts reuse a live worker; a new thread is made only when none is alive.
		if (worker != null && worker.isAlive()) {
			return;
		}
		worker = new Thread(new PhotoSyncTask());
		worker.start();
	}

	class PhotoSyncTask implements Runnable {
		/**
		 * For each listed file, queues it when autoDownload allows and tells the thumbnail grid
		 * its folder, all while holding pendingShares' monitor.
		 */
		private void enqueueDownloads(List<PhotoInfo> loadedList, boolean autoDownload) {
			synchronized (DownloadService.pendingShares) {
				if (loadedList != null) {
					int autoFiles = 0;
					for (int m = 0; m < loadedList.size(); m++) {
						PhotoInfo pinfo = loadedList.get(m);

						if (autoDownload) {
							// With pushStatus 2 every file is queued; with 1 only names for which
							// isPhotoFile returns false.
							if (DownloadDatabase.pushStatus == 2 || (!shareManager.isPhotoFile(pinfo.getName()) && DownloadDatabase.pushStatus == 1)) {
								if (deviceId == null || deviceId.length() < 1) {
									deviceId = shareManager.getMacAddress();
								}
								pinfo.setPreviewUrl(deviceId);
								DownloadService.pendingShares.add(pinfo);
								Message queuedMsg = new Message();
								queuedMsg.what = 0;
								queuedMsg.setData(new Bundle());
								// One what-0 message per queued file.
								DownloadService.messageHandler.sendMessage(queuedMsg);
								autoFiles++;
							}
						}
						if (ThumbGridActive.handler != null) {
							Message message = new Message();
							message.what = 14;
							Bundle bundle = new Bundle();
							// The folder is the value in the second '&'-separated field:
							// "t?a=1&dir=DCIM&n=2" gives "dir=DCIM", then "DCIM"; a thumbUrl with
							// no '&' throws here.
							bundle.putString("folder", pinfo.getThumbUrl().split("&")[1].split("=")[1]);
							message.setData(bundle);
							ThumbGridActive.handler.sendMessage(message);
						}
					}
					// A single what-2 message, sent only if something was queued.
					if (autoFiles > 0 && ThumbGridActive.handler != null) {
						Message message = new Message();
						message.what = 2;
						ThumbGridActive.handler.sendMessage(message);
					}
				}
			}
		}

		public void run() {
			DownloadDatabase shareDatabase = EZApplication.downloadManager;
			Message msg = new Message();
			while (isRunning && worker == Thread.currentThread()) {
				boolean isConnected = false;
				try {
					// An exception from detectDevice is logged and treated as no device; debugMode
					// mirrors the result.
					isConnected = shareManager.detectDevice();
					EZApplication.debugMode = isConnected;
				} catch (Exception e) {
					LogUtils.e("UploadPhotoService", e.toString());
				}
				// Shown once per firstLaunch cycle, which WifiReceiver re-arms, and only while
				// PhotoHostActive has no handler.
				if (EZApplication.firstLaunch && isConnected && EZApplication.adHubEnabled) {
					EZApplication.firstLaunch = false;
					if (uiHandler != null && PhotoHostActive.uiHandler == null) {
						uiHandler.sendEmptyMessage(0);
					}
				}
				
				if (isConnected) {
					if (!deviceChanged) {
						String newMac = shareManager.getMacAddress();
						if (newMac == null || newMac.length() <= 0) {
							// 尚未获得mac地址，稍后重试
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}
							continue;
						}
						// A new MAC loads its stored auto-push record, saving a blank one if
						// loadAutoPush returns false, and takes the stored cursor only when
						// pushStatus is above 0; otherwise the cursor is 0 and is seeded below.
						if (!newMac.equals(deviceId) && shareDatabase != null) {
							if (!shareDatabase.loadAutoPush(newMac)) {
								// 新设备，创建数据记录
								shareDatabase.saveAutoPush(newMac, "", 0, 0, "");
							}
							deviceChanged = true;
							deviceId = newMac;
							autoDownload = (DownloadDatabase.pushStatus > 0);
							latestPhotoTime = autoDownload ? DownloadDatabase.latestTime : 0;
							latestPhotoName = autoDownload ? DownloadDatabase.latestName : "";
						} else {
							deviceChanged = true; // 已获得当前设备的mac地址，不需要重新获取
						}
						if (autoDownload) {
							autoDownload = (shareManager.login(DownloadDatabase.pushAuth) == 0);
						}
					}
					if (DownloadDatabase.pushStatus > 0 && isRunning) {
						// Each pass logs in again: stored auth first, then "admin"; if "admin"
						// works on the same MAC, it becomes the stored auth.
						boolean isAuthed = (shareManager.login(DownloadDatabase.pushAuth) == 0);
						if (!isAuthed) {
							isAuthed = (shareManager.login("admin") == 0);
							if (isAuthed && deviceId != null && deviceId.equals(shareManager.getMacAddress())) {
								shareDatabase.updateAuth(shareManager.getMacAddress(), "admin");
							}
						}
						if (isAuthed && latestPhotoTime != DownloadDatabase.latestTime) {
							// Without auto-download the cursor follows the stored latest time;
							// with it, the loop's own cursor is kept.
							if (!autoDownload) {
								latestPhotoTime = DownloadDatabase.latestTime;
								latestPhotoName = DownloadDatabase.latestName;
							}
						}
						autoDownload = isAuthed;
					}

					listLoaded = true;
					if (latestPhotoTime <= 0) {
						DeviceInfo info = shareManager.getMaxTime();
						if (info != null) {
							latestPhotoTime = info.getTimestamp();
							latestPhotoName = info.getName();
							if (autoDownload) {
								// The cursor is stored with its time cast to int.
								shareDatabase.updateLatestPush(shareManager.getMacAddress(), (int) latestPhotoTime, latestPhotoName);
							}
						}
					}

					// May return null or an empty list, in which case nothing is queued or
					// notified.
					List<PhotoInfo> loadedList = shareManager.listFiles(0, latestPhotoTime, latestPhotoName);

					boolean needDownload = false;
					if (autoDownload) {
						needDownload = (DownloadDatabase.pushStatus > 0);
					}

					if (loadedList != null && loadedList.size() > 0) {
						synchronized (lock) {
							for (int m = 0; m < loadedList.size(); m++) {
								// createTime must be numeric; a NumberFormatException here escapes
								// run and ends the thread.
								long createTime = Long.valueOf(loadedList.get(m).getCreateTime());
								String imgName = loadedList.get(m).getName();
								// Moves the cursor to the newest (time, name) pair, comparing
								// names without case. The name is kept as the card gives it, as
								// getMaxTime's is; listFiles escapes it for the URL.
								if (createTime > latestPhotoTime || (createTime == latestPhotoTime && imgName.toLowerCase().compareTo(latestPhotoName.toLowerCase()) > 0)) {
									latestPhotoTime = createTime;
									latestPhotoName = imgName;
								} else if (imgName.length() >= 4 && latestPhotoName.length() >= 4 && imgName.substring(0, imgName.length() - 4).equals(latestPhotoName.substring(0, latestPhotoName.length() - 4)) && imgName.compareTo(latestPhotoName) != 0) {
								}
							}
							Log.d("str", "");
							// The advanced cursor is saved only on the queueing path; plain
							// listings leave the stored record unchanged.
							if (needDownload) {
								enqueueDownloads(loadedList, true);
								shareDatabase.updateLatestPush(shareManager.getMacAddress(), (int) latestPhotoTime, latestPhotoName);
							} else {
								enqueueDownloads(loadedList, false);
							}
							// The thumbnail grid gets what 3; only when it has no handler does the
							// host screen get what 6.
							if (ThumbGridActive.handler != null) {
								msg = ThumbGridActive.handler.obtainMessage();
								msg.what = 3;
								ThumbGridActive.handler.sendMessage(msg);
							} else {
								if (PhotoHostActive.uiHandler != null) {
									msg = PhotoHostActive.uiHandler.obtainMessage();
									msg.what = 6;
									PhotoHostActive.uiHandler.sendMessage(msg);
								}
							}
							loadedList.clear();
						}
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				} else {
					// Clearing deviceId and deviceChanged makes the next connection reload its
					// record; checks slow to every thirty seconds.
					deviceId = "";
					listLoaded = false;
					deviceChanged = false;
					long waitTime = 30 * 1000;
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}

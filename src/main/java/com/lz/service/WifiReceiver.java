/*
 * Reacts to Wi-Fi state and connectivity broadcasts by resetting the app's shared connection
 * flags, so UpdatePhotoService and the screens resolve the device again, then probes the device on
 * a new thread. A failed probe is retried once after three seconds; a success asks the download
 * screen to refresh if its data is loaded.
 */
package com.lz.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.lz.EZApplication;
import com.lz.imageview.DownloadActive;
import com.lz.imageview.FileListActive;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.imageview.download.DownloadService;
import com.lz.share.DeviceClient;

/**
 * 监听无线链接状态的广播
 * 
 */

public class WifiReceiver extends BroadcastReceiver {
	/**
	 * Retries made since the last broadcast; reset there, so each broadcast allows one retry.
	 */
	private int retryCount = 0;

	/**
	 * Clearing cachedMac and deviceChanged makes the next polling pass re-read the MAC; the host
	 * screen is sent message 15.
	 */
	public static void resetWifiState() {
		DeviceClient.needsReconnect = true;
		DeviceClient.firstCheck = true;
		EZApplication.firstLaunch = true;
		DeviceClient.cachedMac = null;
		UpdatePhotoService.deviceChanged = false;
		ThumbGridActive.noCardConnected = true;
		FileListActive.needsRefresh = true;
		DownloadService.resumePending = true;
		if (PhotoHostActive.uiHandler != null) {
			Message msg = new Message();
			msg.what = 15;
			PhotoHostActive.uiHandler.sendMessage(msg);
		}
	}

	public void checkNetworkWithRetry() {
		// 强制重新检测连接状态，放在异步线程中执行
		Thread wifiTask = new Thread(new Runnable() {
			public void run() {
				DeviceClient myShareManager = EZApplication.shareManager;
				boolean isConnected = myShareManager.detectDevice();
				if (isConnected) {
					EZApplication.debugMode = isConnected;
					if (DownloadActive.isDataLoaded) {
						Message msg = new Message();
						msg.what = 2;
						// Delivered after three seconds.
						DownloadActive.handler.sendMessageDelayed(msg, 3000);
					}
				} else if (!isConnected && retryCount < 1) {
					// 重试1次,每次失败后等待3秒钟再重试
					retryCount++;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The retry runs on a fresh thread; retryCount is now 1, so it will not retry
					// again.
					checkNetworkWithRetry();
				} else {
					EZApplication.debugMode = isConnected;
				}
			}
		});
		wifiTask.start();
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
				|| action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			retryCount = 0;
			resetWifiState();
			checkNetworkWithRetry();
		}
	}
}

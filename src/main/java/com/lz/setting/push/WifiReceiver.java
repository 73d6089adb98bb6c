/*
 * Reacts to Wi-Fi state or connectivity changes and to locale changes. On a network change, init
 * sets change flags and clears card state in several classes, and alveTiaInit then checks sharing
 * on a background thread. On a locale change, open screens are told to refresh, the grid items are
 * cleared, the share is logged out on its own thread, and the receiving Activity is finished.
 */
package com.lz.setting.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.lz.EZApplication;
import com.lz.alvetia.MainActivity;
import com.lz.imageview.DownloadActive;
import com.lz.imageview.ImageViewPager;
import com.lz.imageview.LocalImageView;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.imageview.download.DownloadService;
import com.lz.setting.SettingActivity;
import com.lz.share.AlveTia;

public class WifiReceiver extends BroadcastReceiver {
	/**
	 * Retry count for alveTiaInit; it is never reset, so it limits retries over this instance's
	 * whole life.
	 */
	private int time=0;
	@Override
	public void onReceive(Context context, Intent intent) {
		final Context con=context;
		String action = intent.getAction();

		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			init();
			alveTiaInit();
		}
			else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			// Only one of the two viewers is told: LocalImageView if active, else ImageViewPager
			// if not finished.
			if (LocalImageView.isActived)
				LocalImageView.handler
						.sendMessage(LocalImageView.handler
								.obtainMessage(1));
			else if (!ImageViewPager.isActiveFinish) {
				ImageViewPager.handler
						.sendMessage(ImageViewPager.handler
								.obtainMessage(2));

			}
			if (SettingActivity.settingacticity)
				SettingActivity.handler
						.sendMessage(SettingActivity.handler
								.obtainMessage(2));
			// Casting the context to Activity throws when it is not one; the exception is
			// swallowed after the items are cleared and the logout has started.
			try{
	
				if (ThumbGridActive.items != null) {
					ThumbGridActive.items.clear();
				}
				new Thread(new Runnable(){
					public void run(){
						EZApplication.alveTia.shareLogout();
					}
				}).start();
				((Activity) con).finish();
			}catch (Exception e) {
				
			}

		}
	}
	/**
	 * Clearing AlveTia.mac and isInit makes the service read the card MAC again; PhotoHostActive
	 * gets its what-15 message 3 seconds later.
	 */
	public static void init() {
		AlveTia.wifiChange = true;
		AlveTia.wifichange2 = true;
		AlveTia.mac = null;
		UpdatePhotoService.isInit = false;
		ThumbGridActive.wifichange = true;
		DownloadService.isWifiChanged = true;
		if (PhotoHostActive.handler != null) {
			Message msg = new Message();
			msg.what = 15;
			PhotoHostActive.handler.sendMessageDelayed(msg, 3000);
		}
		if (MainActivity.handler != null) {
			Message msg = new Message();
			msg.what = 15;
			MainActivity.handler.sendMessage(msg);
		}
	}
	/**
	 * Checks sharing off the main thread; on failure it waits 2 seconds and calls itself from that
	 * thread, so at most three checks run.
	 */
	public void alveTiaInit() {
		new Thread(new Runnable() {
			public void run() {
				boolean isShare = true;
				isShare = EZApplication.alveTia.isShare();
				if (isShare) {
					EZApplication.isAlveTia = isShare;
					// The card state is cleared, as the service does when the share is lost, so its
					// loop takes this card's MAC itself and loads the card's push settings.
					UpdatePhotoService.currentMac = "";
					UpdatePhotoService.isInit = false;
					// DownloadActive gets a what-2 message 3 seconds later, if it has started.
					if (DownloadActive.isStart) {
						android.os.Message msg = new android.os.Message();
						msg.what = 2;
						DownloadActive.mHandler.sendMessageDelayed(msg, 3000);
					}
				}
				else {
					// isAlveTia is set to false only after the retries run out.
					if (!isShare && time < 2) {
						time++;
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						alveTiaInit();
					} else {
						EZApplication.isAlveTia = isShare;
					}
				}
			}
		}).start();
	}

}

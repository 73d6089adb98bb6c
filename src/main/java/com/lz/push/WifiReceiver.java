/*
 * Turns system broadcasts into messages for static handlers of the app's screens. A home-key
 * dialog close goes to PhotoHostActive, and media eject or mount goes to SettingPreference. On a
 * locale change the image viewer is notified, thumbnails are cleared, alveTia logs out on its own
 * thread, and the receiving activity is finished. Whenever there is an active network, on any
 * action, the share flags are reset so UpdatePhotoService sets up again.
 */
package com.lz.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.lz.EZApplication;
import com.lz.share.AlveTia;
import com.lz.view.DownloadActive;
import com.lz.view.ImageViewPager;
import com.lz.view.LocalImageView;
import com.lz.view.PhotoHostActive;
import com.lz.view.SettingPreference;
import com.lz.view.ThumbGridActive;

public class WifiReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
		{
			String reason = intent.getStringExtra("reason");
			// Only the "homekey" reason extra is handled; other dialog-close reasons are ignored.
			if (reason != null && reason.equals("homekey"))
			{
				Message msg = new Message();
				msg.what = 4;
				PhotoHostActive.handler.sendMessage(msg);
			}

		}
		if (action.equals(Intent.ACTION_MEDIA_EJECT)|| action.equals(Intent.ACTION_MEDIA_MOUNTED))
		{
			if (SettingPreference.handler != null)
			{
				Message msg = new Message();
				msg.what = 3;
				SettingPreference.handler.sendMessage(msg);
			}

		} 

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// This check runs for every broadcast received, whatever its action, and only requires
		// some non-null active network.
		if (activeNetInfo != null) // a network connection is active
		{
			AlveTia.wifiChange = true;
			UpdatePhotoService.isInit=false;
			  ThumbGridActive.wifichange = true;
			if(DownloadActive.isStart)
			{

				Message message = new Message();
				message.what = 2;
				// DownloadActive is told after a 3 s delay, and only while it is running.
				DownloadActive.mHandler.sendMessageDelayed(message, 3000);
			}


		}
		final Context con=context;
		if(Intent.ACTION_LOCALE_CHANGED.equals(action))
		{
			// Only one viewer is notified: LocalImageView if it is active, otherwise
			// ImageViewPager if it has not finished.
			if(LocalImageView.isActived)
			{
				LocalImageView.handler.sendMessage(LocalImageView.handler.obtainMessage(1));

			}
			else 
			{

				if(!ImageViewPager.isActiveFinish)
				{
					ImageViewPager.handler.sendMessage(ImageViewPager.handler.obtainMessage(2));
				}

			}
			try
			{
				if(ThumbGridActive.items!=null)
					ThumbGridActive.items.clear();
				// The logout runs on a separate thread named "logout", off the receiver's thread.
				Runnable logout=new Runnable()
				{

					@Override
					public void run()
					{
						 EZApplication.alveTia.shareLogout();
					}
				};
				Thread thread=new Thread(null,logout,"logout");
				thread.start();

				Runnable close=new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
						}
						((Activity) con).finish();
					}
				};
				Thread finish=new Thread(null,close,"close");
				finish.start();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}

/*
 * Runs a background polling thread while the service is started: each pass asks alveTia whether
 * sharing is up, sets up a push record once per new device MAC, then asks for files newer than a
 * stored (time, name) marker and moves that marker forward. New files are either queued into
 * DownloadActive.manydown and saved through FileService, or only announced to ThumbGridActive's
 * handler. State lives in public static fields shared with other classes; WifiReceiver clears
 * isInit to force the set-up again. onStart starts the thread once, and onDestroy clears action so
 * the loop ends after its current sleep.
 */
package com.lz.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lz.EZApplication;
import com.lz.dowload.FileService;
import com.lz.share.EZFile;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;
import com.lz.view.DownloadActive;
import com.lz.view.PhotoHostActive;
import com.lz.view.ThumbGridActive;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class UpdatePhotoService extends Service
{

	public UpdatePhotoService()
	{
		// EZApplication.alveTia must already be set when the service is built, since the field is
		// read only here.
		alveTia = EZApplication.alveTia;
	}

	/**
	 * Serves as the lock held while a batch of results is scanned and announced.
	 */
	public static List newFiles = new ArrayList();
	public static boolean action;
	/**
	 * Together with latestFileName this forms the marker. A file counts as newer when its time is
	 * larger, or its time is equal and its lower-cased name sorts after the marker's name.
	 */
	public static long latestFileCTime = 0;
	public static String latestFileName = "";
	public static String currentMac = "";
	public static boolean is_alvetia = false;
	/**
	 * Cleared when sharing drops and by WifiReceiver, so the next pass with sharing up redoes the
	 * device set-up.
	 */
	public static boolean isInit = false;
	public static boolean autoDownAction = false;
	/**
	 * Volatile so that the loop sees the null written by onDestroy.
	 */
	private volatile Thread updateThread;
	private AlveTia alveTia;

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	class CheckUpdatePhotos implements Runnable
	{
		private void paserPush(List newFiles)
		{
			int i;
			// Holding the list's own lock keeps a batch from interleaving with other code that
			// locks manydown.
			synchronized (DownloadActive.manydown){

				for (i = 0; i < newFiles.size(); i++)
				{
					EZFile photo = (EZFile) newFiles.get(i);
					photo.setMac(currentMac);
					DownloadActive.manydown.add(photo);
				}
			}
		}

		public void run()
		{


			boolean wifiStatus =false;
			FileService autoDB;
			Message msg;
			autoDB = PhotoHostActive.fileService;

			msg = new Message();
			int SUCCESS_SLEEP = 5000;
			int FAIL_SLEEP = 30000;
			long sleepMillis = 0;
			// Runs until onDestroy clears action or this service no longer owns the thread. A pass
			// sleeps 5 s when the card network is up and 30 s when it is not. Interrupts are ignored.
			while (action && updateThread == Thread.currentThread())
			{
				wifiStatus = alveTia.isShare();
				if (wifiStatus)
				{



					// With an empty or null MAC the pass sleeps 5 s and restarts, skipping the
					// file query.
					if (!isInit)
					{
						String tempMac = alveTia.deviceMac();
						if (tempMac != null && tempMac.length() > 0)
						{
							// Only a changed MAC loads the push record. The same MAC after a
							// reconnect, or a null autoDB, just sets isInit and keeps the current
							// marker.
							if (!tempMac.equals(currentMac) && autoDB != null)
							{
								boolean isExist=autoDB.initCardPush(tempMac);
								if(!isExist)
								{
									autoDB.savePush(tempMac, "", 0,0, "");
								}
								isInit = true;
								currentMac = tempMac;
								autoDownAction = FileService.pushStatus > 0;
								// With push off the marker becomes 0 and "", so the shareMaxTime
								// step below seeds it from the device.
								latestFileCTime = autoDownAction ? FileService.latestTime : 0;
								latestFileName = autoDownAction ? FileService.latestName : "";
							} else
							{

								isInit = true;
							}

							if(autoDownAction)
							{
								// auto download stays on only when login succeeds
								autoDownAction=alveTia.shareLogin(FileService.authPassword)==0;

							}
						} else
						{
							try
							{
								Thread.sleep(SUCCESS_SLEEP);
							}
							catch (InterruptedException e)
							{
							}
							continue;
						}
					}

					// Logs in again on every pass while push is enabled. A success that turns
					// auto-download back on first adopts FileService's stored marker.
					if (FileService.pushStatus > 0 && action)
					{

						boolean result=alveTia.shareLogin(FileService.authPassword)==0;



						if(result)
						{
							if(latestFileCTime!= FileService.latestTime && !autoDownAction)
							{
								latestFileCTime = FileService.latestTime;
								latestFileName = FileService.latestName;
							}

						}

						autoDownAction=result;


					}
					is_alvetia = true;


					// fetch the newest file time from the card when none is known yet
					if (latestFileCTime <= 0) {
						EZUtil util = alveTia.shareMaxTime();
						if (util != null) {
							latestFileCTime = util.getLatestFileCTime();
							latestFileName = util.getLatestFileName();
						}
					}

					// When shareMaxTime returned null the query still runs, with a marker of 0.
					List filelists = alveTia.shareUpdate(0, latestFileCTime, latestFileName);

					// With no handler the results are dropped and the marker stays put, so the
					// same files are returned on the next pass.
					if (filelists != null && filelists.size() > 0 && ThumbGridActive.myHandler != null)
					{
						synchronized (newFiles)
						{
							for (int i = 0; i < filelists.size(); i++)
							{
								long tempTime = Long.valueOf(((EZFile) filelists.get(i)).getCreateTime());
								// Because && binds tighter than ||, with a marker of (100,
								// "b.jpg") the file (100, "C.JPG") advances it but (99, "z.jpg")
								// does not.
								if (tempTime > latestFileCTime || tempTime == latestFileCTime && ((EZFile) filelists.get(i)).getName().toLowerCase().compareTo(latestFileName.toLowerCase()) > 0)
								{
									latestFileCTime = tempTime;
									latestFileName = ((EZFile) filelists.get(i)).getName();
								}
							}


							//put new files to DownloadActive list
							msg = ThumbGridActive.myHandler.obtainMessage();
							// Message 2 follows queueing the batch and saving the new marker under
							// the device MAC. Message 3 only reports that new files exist.
							if (autoDownAction && FileService.pushStatus > 0)
							{
								paserPush(filelists);
								msg.what = 2;
								autoDB.updatePush(alveTia.deviceMac(), (int) latestFileCTime, latestFileName);
							} else
							{
								msg.what = 3;
							}
							ThumbGridActive.myHandler.sendMessage(msg);




						}
					}

					try
					{
						Thread.sleep(SUCCESS_SLEEP);
					}
					catch (InterruptedException e)
					{
					}

				} else
				{
					// Sharing is down, so the device state is reset and the next check waits 30 s.
					currentMac = "";
					is_alvetia = false;
					isInit = false;
					sleepMillis = FAIL_SLEEP;
					try
					{
						Thread.sleep(sleepMillis);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}

		CheckUpdatePhotos()
		{
		}
	}

	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A repeated start while the thread is alive is ignored, so only one poller runs.
		if (updateThread != null && updateThread.isAlive())
		{
			return;
		}
		updateThread = new Thread(new CheckUpdatePhotos());
		UpdatePhotoService.action = true;
		updateThread.start();
	}

	@Override
	public void onDestroy()
	{
		UpdatePhotoService.action = false;
		updateThread = null;
		super.onDestroy();
	}

	class UdpReceiver implements Runnable
	{

		private final int CLIENTPORT = 1234;
		private String CLIENTADDR;
		Handler apInfoHandler;

		public UdpReceiver()
		{
			CLIENTADDR = new String("127.0.0.1");
			apInfoHandler = ThumbGridActive.myHandler;

		}

		@Override
		public void run()
		{
			DatagramSocket socket = null;
			try
			{
				InetAddress addr = InetAddress.getByName(CLIENTADDR);

				socket = new DatagramSocket(CLIENTPORT, addr);
				byte[] receiveData = new byte[1024];

				StringBuffer sb = new StringBuffer();
				while (true)
				{
					System.out.println("android is listening on port " + CLIENTPORT);
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					socket.receive(receivePacket);
					String content = new String(receivePacket.getData(), 0, receivePacket.getLength());
					if (content.equals("</response>"))
					{
						sb.append(content);
						Message msg = new Message();
						msg.what = 2;
						Bundle data = new Bundle();
						data.putString("msg", sb.toString());
						msg.setData(data);
						apInfoHandler.sendMessage(msg);
					}
				}
			}
			catch (Exception e)
			{
				if (socket != null)
					socket.close();
				return;
			}

		}

	}

}

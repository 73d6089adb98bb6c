/*
 * Runs one background thread that polls a shared card through the application's AlveTia object,
 * every 5 seconds while it reports sharing and every 30 seconds when it does not. When it first
 * sees a card's MAC, it loads or creates that card's push record through FileService. Each pass
 * then logs in, asks for files newer than a time-and-name marker, moves the marker forward and,
 * when push is on, queues matching files for DownloadService. Results go out as Handler messages
 * to ThumbGridActive, PhotoHostActive and DownloadService. The static fields are shared with
 * WifiReceiver, which clears them so the next pass sets up the card again.
 */
package com.lz.setting.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lz.EZApplication;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.download.FileService;
import com.lz.share.EZFile;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class UpdatePhotoService extends Service {
	public static boolean action = false;
	/**
	 * Together with latestFileName this is the marker of the newest file already seen; 0 means
	 * unknown, which makes the loop ask the card for its newest file.
	 */
	public static long latestFileCTime = 0;
	public static String latestFileName = "";
	public static String currentMac = "";
	public static boolean is_alvetia = false;
	/**
	 * While false, the next pass reads the card MAC again and reloads its push record.
	 */
	public static boolean isInit = false;
	public static boolean autoDownAction = false;
	 
	/**
	 * A zero-length array used only as a monitor for the update block in run.
	 */
	public final byte[] _writeLock = new byte[0];
	/**
	 * Volatile so the loop's identity check sees onDestroy setting this to null.
	 */
	private volatile Thread updateThread = null;
	private AlveTia alveTia;
	public UpdatePhotoService() {
		alveTia = EZApplication.alveTia;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Only one polling thread runs per service. The loop exits once action turns false.
		action = true;
		if (updateThread != null && updateThread.isAlive())
			return;
		updateThread = new Thread(new CheckUpdatePhotos());
		updateThread.start();
	}

	@Override
	public void onDestroy() {
		// The thread is interrupted and detached, so it wakes from its sleep and stops at its next
		// loop check.
		action = false;
		if (updateThread != null) {
			Thread thread = updateThread;
			updateThread = null;
			thread.interrupt();
		}
		super.onDestroy();
	}

	class CheckUpdatePhotos implements Runnable {
			/**
			 * Holds the newTaskList monitor so additions do not interleave with other code that
			 * locks it. With push on, a file is queued when pushStatus is 2, or when pushStatus is
			 * 1 and the file is not RAW. Every file, queued or not, sends a what-14 folder message
			 * to the grid.
			 */
			private void paserPush(List<EZFile> pushFiles, boolean push) {
				synchronized (DownloadService.newTaskList)
				{
					if(pushFiles != null)
					{
						int count = 0;
						for (int i = 0; i < pushFiles.size(); i++) 
						{
							EZFile photo = pushFiles.get(i);
							if (push) 
							{
								if (FileService.pushStatus == 2
										|| !alveTia.isRAW(photo.getName())
										&& FileService.pushStatus == 1) 
								{
									// The MAC is fetched only when none is cached, then stamped on
									// each queued file.
									if(currentMac == null || currentMac.length()<1)
									{
										currentMac = alveTia.deviceMac();
									}
									photo.setMac(currentMac);
									DownloadService.newTaskList.add(photo);
									Message msg0 = new Message();
									msg0.what = 0;
									Bundle data = new Bundle();
									msg0.setData(data);
									DownloadService.handler.sendMessage(msg0);
									count++;
								}
							}
							if(ThumbGridActive.myHandler != null)
							{
								Message msg = new Message();
								 msg.what = 14;
								 Bundle data = new Bundle();
								 // Takes the text after '=' in the second '&' part of the thumb
								 // URL, so "x?a=1&folder=DCIM" gives "DCIM"; a URL without them
								 // throws an index error.
								 data.putString("folder",photo.getThumbURL().split("&")[1].split("=")[1]);
								 msg.setData(data);
								 ThumbGridActive.myHandler.sendMessage(msg);
							}
						}
						if(count>0 && ThumbGridActive.myHandler != null)
						{
							Message msg = new Message();
							msg.what = 2;
							ThumbGridActive.myHandler.sendMessage(msg);
						}
				}
			}
		}

		public void run(){
			 int SUCCESS_SLEEP = 5000;
			 int FAIL_SLEEP = 30000;
			 FileService autoDB = EZApplication.fileService;
			 Message msg = new Message();
			// Stops when action is false or when this thread is no longer the registered
			// updateThread.
			while (action && updateThread == Thread.currentThread()) {
				
				
				boolean isShare = false;
				try {
					// A failing check counts as not sharing, which leads to the 30-second branch.
					isShare = alveTia.isShare();
					EZApplication.isAlveTia = isShare;
				} catch (Exception e) {
					isShare = false;
				}
				if(isShare)
				{
					if (!isInit)
						 {
								String tempMac = alveTia.deviceMac();
								 if (tempMac != null && tempMac.length() > 0) 
								 {
									// A MAC that differs from currentMac means a new card: its
									// record is loaded, or an empty one is saved, before the
									// FileService push fields are read.
									if (!tempMac.equals(currentMac) && autoDB != null) 
									{
											boolean isExist = autoDB.initCardPush(tempMac);
											if (!isExist)
												autoDB.savePush(tempMac, "", 0, 0, "");
											isInit = true;	
											currentMac = tempMac; 
											autoDownAction = FileService.pushStatus > 0;
											// With push off, the marker resets to 0 and "", so
											// shareMaxTime fills it in below.
											latestFileCTime = autoDownAction ? FileService.latestTime : 0;
											latestFileName = autoDownAction ? FileService.latestName : "";
									} 
									else 
									{
										isInit = true; 
									}
									if (autoDownAction) 
									{
										// Auto download stays on only if the stored password logs
										// in (result 0).
										autoDownAction = alveTia.shareLogin(FileService.authPassword) == 0;
									}
									
								}
								else
								{
									// no MAC yet: wait and retry
									try {
										Thread.sleep(SUCCESS_SLEEP);
									} catch (InterruptedException e) {
									}
									continue;
								}
							
						 }
					if (FileService.pushStatus > 0 && action) 
					{
						boolean login = alveTia.shareLogin(FileService.authPassword) == 0;
						if (!login) 
						{
							// Falls back to "admin"; if that works on the same card, it is stored
							// as the card's password.
							login = alveTia.shareLogin("admin") == 0;
							if (login && currentMac != null && currentMac.equals(alveTia.deviceMac()))
							{
								autoDB.updatePush(alveTia.deviceMac(), "admin");//Pw=admin
							}
						}
						if (login) 
						{
							
							// When auto download was off, the marker takes the stored time and
							// name if they changed.
							if (latestFileCTime != FileService.latestTime && !autoDownAction) 
							{
								latestFileCTime = FileService.latestTime;
								latestFileName = FileService.latestName;
							}
						}
						autoDownAction = login;
					}
					is_alvetia = true;
					// With no marker, the card's newest file becomes the marker, so the first
					// update lists only later files.
					if (latestFileCTime <= 0)
					{
						EZUtil util = alveTia.shareMaxTime();
						if (util != null) 
						{
							latestFileCTime = util.getLatestFileCTime();
							latestFileName = util.getLatestFileName();
							if(autoDownAction)
							{
								autoDB.updatePush(alveTia.deviceMac(), (int)latestFileCTime, latestFileName);
							}
						}
					}
					
					List<EZFile> photos = alveTia.shareUpdate(0,latestFileCTime, latestFileName);
					String str = "";
					if(photos != null)
					{
						str = photos.size() + " ";
					}
					// Files are pushed only when login succeeded and the push setting is on.
					boolean push = autoDownAction && FileService.pushStatus > 0 ? true: false;
					if (photos != null && photos.size() > 0) 
					{
						synchronized (_writeLock) 
						{
							str = "";
							long tempTime = 0;
							String netName = ""; 
							for (int i = 0; i < photos.size(); i++) 
							{
								tempTime = Long.valueOf(photos.get(i).getCreateTime());
								netName = photos.get(i).getName();
								// Moves the marker to the greatest (time, lowercase name); with
								// marker (100,"b.jpg"), a file (100,"c.jpg") moves it but
								// (100,"a.jpg") does not.
								if (tempTime > latestFileCTime || tempTime == latestFileCTime
										&& netName.toLowerCase().compareTo(latestFileName.toLowerCase()) > 0) 
								{
										latestFileCTime = tempTime;
										// "%" is escaped first so later escapes are not escaped
										// twice; "a b.jpg" is stored as "a%20b.jpg".
										netName = netName.replace("%", "%25").replace(" ", "%20")
												.replace("+", "%2B").replace("#", "%23")
												.replace("&", "%26").replace("=", "%3D")
												.replace("^", "%5E");
										latestFileName = netName;
								}
								else if (netName.length() >= 4 && latestFileName.length() >= 4 && netName
										.substring(0, netName.length() - 4)
										.equals(latestFileName.substring(0,latestFileName.length() - 4))
										&& netName.compareTo(latestFileName) != 0)
								{
								}
							}
							Log.d("str", str);
							if (push) 
							{
								paserPush(photos, true);
								// The marker is saved only after the files are queued.
								autoDB.updatePush(alveTia.deviceMac(), (int)latestFileCTime, latestFileName);
							} 
							else 
							{
								paserPush(photos, false);
							}
							msg = null;
							// Only one screen is told: the grid if it has a handler, else the
							// photo host.
							if(ThumbGridActive.myHandler != null)
							{
								msg =  ThumbGridActive.myHandler.obtainMessage();
								msg.what = 3;
								ThumbGridActive.myHandler.sendMessage(msg);
							}
							else if(PhotoHostActive.handler != null)
							{
								msg = PhotoHostActive.handler.obtainMessage();
								msg.what = 6;
								PhotoHostActive.handler.sendMessage(msg);
							}
							photos.clear(); 
						}// _writeLock
					} 
					try {
						Thread.sleep(SUCCESS_SLEEP);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				} 
				else 
				{
					// Losing the share clears the card state, so the next share sets the card up
					// again.
					currentMac = "";
					is_alvetia = false;
					isInit = false;
					try {
						Thread.sleep(FAIL_SLEEP);
					} catch (InterruptedException ie) {

					}
				}
			}
		}
	}

	/**
	 * Listens on the loopback address, port 1234, and reacts only to a datagram whose whole text
	 * is "</response>". It then appends that text to the builder, which is never cleared, and
	 * sends its content with what 2. It loops until an exception, and the socket is always closed.
	 */
	class UdpReceiver implements Runnable {
		private final int CLIENTPORT = 1234;
		private String CLIENTADDR = "127.0.0.1";
		Handler apInfoHandler = null;

		public UdpReceiver() {
			super();
			// The grid handler is taken once here; if it is null then, the first send throws and
			// ends the loop.
			apInfoHandler = ThumbGridActive.myHandler;
		}

		@Override
		public void run() {
			DatagramSocket socket = null;
			try {
				InetAddress addr = InetAddress.getByName(CLIENTADDR);
				socket = new DatagramSocket(CLIENTPORT, addr);
				byte[] receiveData = new byte[1024];
				byte[] content;
				Message msg;
				StringBuffer sb = new StringBuffer();
				while (true) {
					DatagramPacket receivePacket = new DatagramPacket(
							receiveData, receiveData.length);
					socket.receive(receivePacket);
					content = receivePacket.getData();
					String text = new String(content, 0, receivePacket.getLength());
					if (text.equals("</response>")) {
						sb.append(text);
						msg = new Message();
						msg.what = 2;
						Bundle data = new Bundle();
						data.putString("msg", sb.toString());
						msg.setData(data);
						apInfoHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e("UdpReceiver", "receive loop ended", e);
			} finally {
				if (socket != null)
					socket.close();
			}
		}
	}
}

/*
 * Android service that queues file downloads grouped by destination folder and starts them one at
 * a time on background threads. Three static lists share indices: groupFolders[g],
 * downloadInfos[g] and downloadTasks[g], where info j of group g belongs to task j. At creation
 * LoadTask restores saved downloads once and posts message 2, which starts DownloadLoop; later
 * LoadTask runs (message 0) turn pendingShares into tasks through addTask. DownloadLoop wakes
 * every few seconds, or when monitor is notified, and starts the next waiting task only if none is
 * idle. When a task reports verified or stopped, finishTask puts the file in place, updates media
 * and buckets, records the outcome, removes the entry and wakes the loop.
 */
package com.lz.imageview.download;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lz.EZApplication;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageInfo;
import com.lz.imageview.DownloadActive;
import com.lz.imageview.DownloadFinish;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.LocalFolderActive;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.lz.share.PhotoInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends Service
{
	/**
	 * Outer index is the group, inner the position; any add or remove must touch all three group
	 * lists at the same indices to keep them parallel.
	 */
	public static List<List<DownloadTask>> downloadTasks = Collections.synchronizedList(new ArrayList<List<DownloadTask>>());
	/**
	 * Shares waiting to become downloads; LoadTask drains it and also locks on it so that runs do
	 * not interleave.
	 */
	public static List<PhotoInfo> pendingShares = Collections.synchronizedList(new ArrayList<PhotoInfo>());
	/**
	 * DownloadLoop keeps cycling while this is true.
	 */
	public static boolean running = true;
	public static List<List<DownloadInfo>> downloadInfos = Collections.synchronizedList(new ArrayList<List<DownloadInfo>>());
	public static List<File> groupFolders = Collections.synchronizedList(new ArrayList<File>());
	/**
	 * When set and a device is detected, the next loop pass moves parked and matching cancelled
	 * tasks back to connecting, then clears it.
	 */
	public static boolean resumePending = false;
	/**
	 * Set in onCreate. Handled messages: 0 runs LoadTask, 1 restores the network flag, 2 starts
	 * the loop and 3 wakes it.
	 */
	public static ServiceHandler messageHandler;
	/**
	 * While true, the next LoadTask run restores from the database instead of draining
	 * pendingShares.
	 */
	boolean initialLoad = true;
	/**
	 * Cleared when startPendingTask finds no device; the loop schedules nothing until message 1 or
	 * resumePending sets it again.
	 */
	boolean networkOk = true;
	Object syncLock;
	/**
	 * DownloadLoop waits on this object; finishTask, LoadTask and message 3 notify it to cut the
	 * wait short.
	 */
	Object monitor;
	private Thread startThread;
	private DeviceClient settings = EZApplication.shareManager;
	DownloadDatabase dbHelper = EZApplication.downloadManager;
	boolean initialized = true;
	/**
	 * Set false at the start of each busy loop pass and true after startPendingTask returns.
	 */
	boolean idle = true;
	/**
	 * Counts re-posts of message 1 outside debug mode; at most two extra attempts, 2 seconds
	 * apart.
	 */
	private int retryCount = 0;
	
	DownloadStatusListener downloadListener = new DownloadStatusListener()
	{
		@Override
		public void onStatusChanged(DownloadTask task,int state)
		{
			// Both a verified and a stopped task leave the queue; only the file handling in
			// finishTask differs.
			if(state == task.STATE_VERIFIED|| state == task.STATE_STOPPED)
			{
				finishTask(task);
				synchronized (monitor)
				{
					monitor.notify();
				}
			}
		}
	};
	/**
	 * 下载任务完成的处理
	 */
	private void finishTask(DownloadTask task)
	{
		// Holds the buckets lock while editing both bucket image lists and the download lists;
		// LoadTask calls addTask under the same lock, so the two never interleave.
		synchronized (BucketLoader.buckets)
		{
			for (int groupI=0;groupI < downloadTasks.size();groupI++)
			{
				// The group is found by locating the task's DownloadInfo; the returned position is
				// also the task's position in downloadTasks.
				int index = downloadInfos.get(groupI).indexOf(task.getDownloadInfo());
				if(index > -1)
				{
					boolean isDownloadFolder = false;
					boolean bucketChanged = true;
					DownloadInfo info = downloadInfos.get(groupI).get(index);
					// A download writes to "<title>.tmp" in its save directory until it is moved
					// into place.
					File temp = new File(info.getSaveDirectory(),info.getTitle()+".tmp");
					if(task.getState() == task.STATE_STOPPED)
					{
						// 文件已存在的情况下
						if(temp.exists())
						{
							temp.delete();
						}
						// The outcome goes into the thread count field: 5 here for a stopped
						// download and 4 on success, each written with insertDownFinish.
						info.setThreadCount(5);
						dbHelper.insertDownFinish(info,1,info.getSaveDirectory().getPath());
						bucketChanged = false;
					}
					else
					{
						File normalFile = new File(info.getSaveDirectory(),info.getTitle());
						if (!normalFile.exists())
						{
							// Marks that a new file is about to appear, so the UI is told below.
							bucketChanged = true;
							// True only for the shared alveTia/files folder that addTask uses for
							// type 4.
							isDownloadFolder = info.getSaveDirectory().getPath().equals(new File(new File(EZApplication.pendingFiles.get(0),"alveTia"),"files").getPath());
						}
						else
						{
							bucketChanged = false;
						}
                        // The temp file replaces the target when the target is missing or its
                        // length differs from the expected size in getIndex. For example, an
                        // expected 2048 bytes against an existing 1000-byte file leads to the
                        // rename.
                        if (temp.exists() && (!normalFile.exists() || normalFile.length() != info.getIndex()))
                        {
                            if(temp.renameTo(normalFile))
                            {
                            	// A media id of -1 means the file is not yet in the media store,
                            	// so it is inserted as an image or a video.
                            	int mediaId = ImageUtils2.getMediaId( this.getBaseContext().getContentResolver(), normalFile );
                            	if ( mediaId == -1 && normalFile.exists() && ImageUtils2.isImageFile(normalFile.getName()))
                        		{
                            		int imageId = ImageUtils2.insertImage(getBaseContext().getContentResolver(), normalFile);
                            		String normalPath = normalFile.getParent();
                            		for (int i = 0; i< BucketLoader.buckets.size(); i++)
                            		{
                            			Folder bk = BucketLoader.buckets.get(i);
                            			// Bucket paths may end in "/"; the parent path gains one
                            			// slash at most, because after that it already ends with
                            			// one.
                            			if(bk.getPath().endsWith("/") && (!normalPath.endsWith("/")))
                            			{
                            				normalPath = normalPath + "/";
                            			}
                            			if (normalPath.equals(bk.getPath()))
                            			{
                            				ImageInfo ii = new ImageInfo();
                                			ii.setPath(normalFile.getPath());
                                			ii.setDisplayName(normalFile.getName());
                                			ii.setImageId(imageId);
                                			ii.setSize((int)normalFile.length());
                                			ii.setDateModified(normalFile.lastModified());
                                			ii.setDateAdded(normalFile.lastModified());
                                			// New images go to the head of the bucket, and the
                                			// count is kept equal to the list size.
                                			bk.getImages().add(0, ii);
                                			bk.setImageCount(bk.getImages().size());
                                			break;
                            			}
                            			
                            		}
                        		}
                            	
                        		else if (mediaId == -1 && normalFile.exists() && EZApplication.shareManager.isVideoFile(normalFile.getName()))
                        		{
                        			ImageUtils2.insertVideo(getBaseContext().getContentResolver(), normalFile);
                        		}
                            }
                            else
                            {
                            	// A failed rename leaves the UI untouched.
                            	bucketChanged = false;
                            }
                            // From here temp names the final file, so LocalFolderActive receives
                            // the real path.
                            temp = normalFile;
                        }
                        else if (temp.exists())
                        {
                            // Reached when the target already has the expected size but the .tmp
                            // is still present. The .tmp is rescanned and listed at the head of
                            // each matching bucket, replacing an entry with the same path; the
                            // scan stops at the first bucket where such an entry was removed.
                            ImageUtils2.refreshMedia(this, temp );
                            String normalPath = temp.getParent();
                            String temPath = temp.getPath();
							boolean isRemoved = false;
                            for (int i = 0; i< BucketLoader.buckets.size(); i++)
                    		{
                    			Folder bk = BucketLoader.buckets.get(i);
                    			if(bk.getPath().endsWith("/") && (!normalPath.endsWith("/")))
                    			{
                    				normalPath = normalPath + "/";
                    			}
                    			if (normalPath.equals(bk.getPath()))
                    			{
                    				for (int j =0;j<bk.getImageCount() ;j++ )
                    				{
                    					if (bk.getImages().get(j).getPath().equals(temPath)) {
                    						bk.getImages().remove(j);
                    						bk.setImageCount(bk.getImages().size());
                    						isRemoved = true;
                    						break;
                    					}
                    				}
                    				int imageId = ImageUtils2.insertImage(getBaseContext().getContentResolver(), temp);
                    				ImageInfo ii = new ImageInfo();
                        			ii.setPath(temp.getPath());
                        			ii.setDisplayName(temp.getName());
                        			ii.setImageId(imageId);
                        			ii.setSize((int)temp.length());
                        			ii.setDateModified(temp.lastModified());
                        			ii.setDateAdded(temp.lastModified());
                        			bk.getImages().add(0, ii);
                        			bk.setImageCount(bk.getImages().size());
                    				if (isRemoved) {
                    					break;
									}
                    			}
                    		}
                        }
						info.setThreadCount(4);
						dbHelper.insertDownFinish(info,0,info.getSaveDirectory().getPath());
					}
					// The UI is told only when a new file appeared; fileNew says whether it landed
					// in the shared alveTia/files folder.
					if(bucketChanged && (PhotoHostActive.uiHandler != null ))
					{
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putBoolean("fileNew", isDownloadFolder);
						msg.setData(data);
						PhotoHostActive.uiHandler.sendMessage(msg);
						if(!isDownloadFolder && LocalFolderActive.isVisible)
						{
							LocalFolderActive.pendingFiles.add(temp);
						}
					}
					// Hands the finished info to DownloadFinish only once that screen has been
					// initialized.
					if(DownloadFinish.initialized)
					{
						DownloadFinish.pendingDownloads.add(downloadInfos.get(groupI).get(index));
						DownloadFinish.handler.sendEmptyMessage(0);
					}
					// Info and task are removed at the same index to keep the lists parallel, and
					// an emptied group is dropped from all three lists.
					downloadInfos.get(groupI).remove(index);
					downloadTasks.get(groupI).remove(index);
					if (downloadInfos.get(groupI).size() < 1)
					{
						groupFolders.remove(groupI);
						downloadInfos.remove(groupI);
						downloadTasks.remove(groupI);
					}
					if(DownloadActive.handler != null)
					{
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						// Sends the group and position the entry had before removal.
						data.putInt("group", groupI);
						data.putInt("index", index);
						msg.setData(data);
						DownloadActive.handler.sendMessage(msg);
					}
					// Deletes the pending-download row; the finished row was written above.
					dbHelper.deleteFileDown(info.getReferer(), info.getTitle(), info.getSaveDirectory());
					break;
				}
			}
		}
			
	}
	
	/**
	 * 添加下载任务
	 */
	
	private void addTask(PhotoInfo task)
	{
		// Type 4 saves to the shared alveTia/files folder; everything else goes to the cache dir.
		File savePath = task.getType().intValue() == 4? new File(new File(EZApplication.pendingFiles.get(0),"alveTia"),"files") : EZApplication.cacheDir;
		// The file name comes from the share; the containment check skips any name whose canonical
		// path falls outside savePath, such as one containing "..".
		File downloadFile = new File(savePath,task.getName());
		if (!isInsideFolder(savePath, downloadFile))
		{
			return;
		}
		// Nothing is queued when the file already exists with the expected size.
		if (!downloadFile.exists() || downloadFile.length() != task.getSize())
		{
			if(downloadInfos.size() ==0)
			{
				groupFolders.add(savePath);
				downloadInfos.add(new ArrayList<DownloadInfo>());
				downloadTasks.add(new ArrayList<DownloadTask>());
			}
			// Finds the folder's group or appends a new one to all three lists; the empty-list
			// case just above gives the first group index 0.
			int index = groupFolders.indexOf(savePath);
			if(index == -1)
			{
				groupFolders.add(savePath);
				downloadInfos.add(new ArrayList<DownloadInfo>());
				downloadTasks.add(new ArrayList<DownloadTask>());
				index = groupFolders.size() -1;
			}
			// Same name and same creation time means the share is already queued, so it returns.
			// Same name with a different time sets hasDup and forces a new name.
			boolean hasDup = false;
			for (int k = 0; k < downloadInfos.get(index).size(); k++)
			{
				if (task.getName().equals(downloadInfos.get(index).get(k).getTitle()))
				{
					if (task.getCreateTime().equals(downloadInfos.get(index).get(k).getUrl()))
					{
						return;
					}
					hasDup = true;
				}
			}
			DownloadInfo download = new DownloadInfo();
			// The creation time is stored as the url and the expected size as the index; duplicate
			// checks and finishTask compare against these fields.
			download.setUrl(task.getCreateTime());
			download.setReferer(task.getImgUrl());
			download.setTitle(task.getName());
			download.setIndex( (int)task.getSize() );
			download.setDescription(task.getThumbUrl());
			download.setSaveDirectory(savePath);
			// Without a preview value the key becomes the current MAC address; startPendingTask
			// later cancels tasks whose key differs from the MAC.
			String key = task.getPreviewUrl();
			if (key == null || key.length()<1)
			{
				key = this.settings.getMacAddress();
			}
			download.setKey(key);
            if (hasDup || downloadFile.exists())
            {
            	// The name must contain a dot or subTitles[1] throws. Only the first two dot parts
            	// are used: "IMG.JPG" tries "IMG(1).jpg", "IMG(2).jpg" and so on, while "a.b.c"
            	// becomes "a(1).b".
            	String[] subTitles = task.getName().split("\\.");
            	int postfixIndex = 1;
            	while(true)
            	{
            		File lastFile = new File(savePath,subTitles[0] + "(" +postfixIndex+")"+ "."+subTitles[1].toLowerCase());
            		if (!isInsideFolder(savePath, lastFile))
            		{
            			return;
            		}
            		boolean outerDup = false;
            		for (int k = 0; k < downloadInfos.get(index).size(); k++)
    				{
    					if (lastFile.getName().equals(downloadInfos.get(index).get(k).getTitle()))
    					{
    						if (download.getUrl().equals(downloadInfos.get(index).get(k).getUrl()))
    						{
    							return;
    						}
    						outerDup = true;
    						break;
    					}
    				}
					// An existing candidate of the expected size means the file is already there,
					// so the share is dropped.
					if (lastFile.exists() && lastFile.length() == download.getIndex())
    				{
    					return;
    				}
    				if (outerDup || lastFile.exists())
    				{
    					postfixIndex ++;
    					continue;
    				}
    				else
    				{
    					download.setTitle(lastFile.getName());
    					break;
    				}
            	}
            }
			// The row is saved before the entry joins the in-memory lists.
			dbHelper.insertFileDown(download, 0,download.getSaveDirectory().getPath());
			downloadInfos.get(index).add(download);
			DownloadTask downloadTask = new DownloadTask(this,download,dbHelper);
			// The listener routes verified or stopped states into finishTask.
			downloadTask.setStateListener(downloadListener);
			
			downloadTasks.get(index).add(downloadTask);
			if(DownloadActive.handler != null)
			{
				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putInt("group", index);
				data.putInt("index", downloadTasks.get(index).size() -1);
				msg.setData(data);
				DownloadActive.handler.sendMessage(msg);
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			// Canonical paths resolve ".." and links. Adding the separator keeps "/x/files2/a"
			// from matching base "/x/files"; an IOException counts as outside.
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return path.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * 开始下一个任务
	 */
	private void startPendingTask()
	{
		Message msg = new Message();
		msg.what = -1;
		boolean finish = false;
		// Find the pending task to execute
		for(int i=0; i < downloadTasks.size() && i <= downloadTasks.size();i++)
		{
			for(int j=0; j< downloadTasks.get(i).size() && j < downloadInfos.get(i).size();j++)
			{
				DownloadTask task = downloadTasks.get(i).get(j);
				// Only tasks in state -1 or connecting are candidates; once one is started, finish
				// breaks both loops, so at most one starts per call.
				if(task.getState() == -1 || task.getState() == task.STATE_CONNECTING)
				{
					if(settings.detectDevice())
					{
						String mac = settings.getMacAddress();
						DownloadInfo down = downloadInfos.get(i).get(j);
						
						// With no MAC the task is marked finished with status "error", and the
						// scan moves on.
						if (mac == null)
						{
							DownloadTask workTask = task;
							workTask.changeState(task.STATE_FINISHED);
							downloadTasks.get(i).set(j,workTask);
							dbHelper.updateStatus(down.getReferer(), down.getTitle(),"error",down.getSaveDirectory());
							if(DownloadActive.isDataLoaded)
							{
								msg = DownloadActive.handler.obtainMessage();
								msg.what = -1;
								DownloadActive.handler.sendMessage(msg);
							}
							continue;
						}
						// A task without a key adopts the current MAC and saves it.
						if (down.getKey() == null)
						{
							down.setKey(mac);
							downloadInfos.get(i).set(j, down);
							dbHelper.updateMac(down.getReferer(), down.getTitle(), mac,down.getSaveDirectory());
						}
						// A key that differs from the current MAC cancels the task; a later resume
						// makes it connecting again only if the MAC matches.
						if (!down.getKey().equals(mac))
						{
							DownloadTask workTask = task;
							workTask.changeState(task.STATE_CANCELLED);
							downloadTasks.get(i).set(j,workTask);
							if(DownloadActive.isDataLoaded)
							{
								msg = DownloadActive.handler.obtainMessage();
								msg.what = -1;
								DownloadActive.handler.sendMessage(msg);
							}
							continue;
						}
						
						task.setStopRequested(false);
						// The started task is marked idle, and while any task is idle DownloadLoop
						// starts no other; it runs on its own low-priority thread.
						task.changeState(task.STATE_IDLE);
						Thread thread = new Thread(task);
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
						if(DownloadActive.isDataLoaded)
						{
							msg = DownloadActive.handler.obtainMessage();
							msg.what = -1;
							DownloadActive.handler.sendMessage(msg);
						}
						finish = true;
					}
					else
					{
						// With no device, the task is parked as running and scheduling pauses; the
						// scan continues, so every candidate gets parked.
						networkOk = false;
						task.setState(task.STATE_RUNNING);
						downloadTasks.get(i).set(j, task);
						if(DownloadActive.isDataLoaded)
						{
							msg = DownloadActive.handler.obtainMessage();
							msg.what = -1;
							DownloadActive.handler.sendMessage(msg);
						}
					}
				}	
				if(finish)
				{
					break;
				}
			}
			if(finish)
			{
				break;
			}
		}
		idle = true;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service only runs as started.
		return null;
	}

	class LoadTask implements Runnable
	{
		@Override
		public void run()
		{
			synchronized (pendingShares)
			{
				if (initialLoad)
				{
					initialLoad = false;
					TaskGrouper grouper = new TaskGrouper();
					// groupTasks and getFiles return group lists in the same order, and one task
					// is built per restored info in that order.
					downloadInfos.addAll(grouper.groupTasks(dbHelper, true));
					groupFolders.addAll(grouper.getFiles());
					for(int i=0;i<downloadInfos.size();i++)
					{
						for(int j=0;j<downloadInfos.get(i).size();j++)
						{
							if(i>=downloadTasks.size())
							{
								downloadTasks.add(new ArrayList<DownloadTask>());
							}
							   DownloadInfo download = downloadInfos.get(i).get(j);
							   DownloadTask task = new DownloadTask(DownloadService.this,download,dbHelper);
							   // A stored thread count of 2 restores the task as error and 3 as
							   // finished.
							   if(download.getThreadCount() == 2)
								{
									task.changeState(task.STATE_ERROR);
								}
							   else if(download.getThreadCount() == 3)
							   {
								   task.changeState(task.STATE_FINISHED);
							   }
							   task.setStateListener(downloadListener);
							   downloadTasks.get(i).add(task);
							  
							
						}
					}
					initialized = true;
					// The loop starts only after the restore, through message 2 handled on the
					// handler's thread.
					messageHandler.sendMessage(messageHandler.obtainMessage(2));
				}
				else
				{
					if(DownloadActive.handler != null)
					{
						Message msg = new Message();
						msg.what = 1;
						DownloadActive.handler.sendMessage(msg);
					}
					// After a 1 second delay, the thumbnail grid is refreshed in preference to the
					// local folder list.
					if(ThumbGridActive.handler != null)
					{
						Message msg = new Message();
						msg.what = 0;
						ThumbGridActive.handler.sendMessageDelayed(msg, 1000);
					}
					else if(LocalFolderActive.handler != null)
					{
						Message msg = new Message();
						msg.what = -2;
						LocalFolderActive.handler.sendMessageDelayed(msg, 1000);
					}
					// With a device present, each share goes through addTask under the buckets
					// lock; a failing share is logged and skipped. Without one, all pending shares
					// are dropped.
					if(settings.detectDevice())
					{
						while(pendingShares.size() > 0)
						{
							try
							{
								PhotoInfo share = pendingShares.remove(0);
								synchronized (BucketLoader.buckets)
								{
									addTask(share);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						synchronized (monitor)
						{
							monitor.notify();
						}
					}
					else
					{
						pendingShares.clear();
					}
					initialized = true;
				}
				
			}
		}
		
	}
	
	class DownloadLoop implements Runnable
	{
		@Override
		public synchronized void run()
		{
			while (running)
			{
				if(downloadTasks.size() > 0)
				{
					// 如果有待处理的任务

					if(resumePending && settings.detectDevice())
					{
						// 恢复网络连接
						for(int i=0;i<downloadTasks.size();i+=1)
						{
							// Resume pass: parked tasks go back to connecting, and cancelled tasks
							// do too when their key matches the current MAC.
							for(int j=0;j<downloadTasks.get(i).size();j+=1)
							{
								DownloadTask task = downloadTasks.get(i).get(j);
								String mac = settings.getMacAddress();
								DownloadInfo save = downloadInfos.get(i).get(j);
								if(task.getState() == task.STATE_RUNNING)
								{
									task.setState(task.STATE_CONNECTING);
								}
								if(task.getState() == task.STATE_CANCELLED
										&& save.getKey().equals(mac))
								{
									task.setState(task.STATE_CONNECTING);
								}
							}
						}
						resumePending = false;
						networkOk = true;
					}
					idle = false;
					if(networkOk)
					{
						// 如果无待处理任务或无状态是正在下载的则开始处理待处理任务
						boolean done = true;
						try
						{
							for(int i=0;i<downloadTasks.size() && done;i++)
							{
								for(int j=0;j<downloadTasks.get(i).size() && done;j++)
								{
									DownloadTask task = downloadTasks.get(i).get(j);
									if(task.getState() == task.STATE_IDLE)
									{
										done = false;
										DownloadInfo save = downloadInfos.get(i).get(j);
										if(save.getIndex() == 0)
										{
											save.setIndex( task.getTotalSize() );
											downloadInfos.get(i).set(j, save);
										}
										break;
									}
								}
								if (done == false)
								{
									break;
								}
							}
							if(done)
							{
								// A new task starts only when none is idle, which keeps downloads
								// to one at a time.
								startPendingTask();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					try
					{
						synchronized (monitor)
						{
							// Sleeps up to 5 seconds or until notified; if the wait throws, it
							// sleeps 5 seconds instead.
							monitor.wait(5000);
						}
					}
					catch(Exception e)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch(InterruptedException interusption)
						{
						}
					}
				}
				else
				{
					// 如果没有待处理的任务则等待
					try
					{
						synchronized (monitor)
						{
							// With an empty queue the wait lasts up to 30 seconds, unless a notify
							// arrives first.
							monitor.wait(10000*3);
						}
					}
					catch(Exception e)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch(InterruptedException interusption)
						{
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// monitor and messageHandler must exist before LoadTask starts, because it posts to the
		// handler and notifies the monitor.
		monitor = new Object();
		syncLock = new Object();
		messageHandler = new ServiceHandler();
		startThread = new Thread(new LoadTask());
		startThread.start();
	}

	@Override
	public void onStart(Intent intent,int startId)
	{
		super.onStart(intent,startId);
		// Replaces loopThread with a new unstarted thread; startLoop starts whichever thread is
		// held.
		loopThread = new Thread(new DownloadLoop());
		System.out.println("start again");
	}
	
	Thread loopThread;
	public class ServiceHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				new Thread(new LoadTask()).start();
				break;
			case 1:
				networkOk = true;
				if(EZApplication.debugMode)
				{
					// In debug mode, running or cancelled tasks become connecting when the device
					// id or the task key is missing, or when they match; a mismatch makes them
					// cancelled.
					retryCount = 0;
					String current = UpdatePhotoService.deviceId;
					for(int i=0;i<downloadTasks.size();i++)
					{
						for(int j=0;j<downloadTasks.get(i).size();j++)
						{
							DownloadTask task = downloadTasks.get(i).get(j);
							if(task.getState() == task.STATE_RUNNING
									|| task.getState() == task.STATE_CANCELLED)
							{
								if(current == null ||
				    					downloadInfos.get(i).get(j).getKey() == null)
				    			{
									task.changeState(task.STATE_CONNECTING);
				    			}
				    			else 
				    			{
									if(current.equals(downloadInfos.get(i).get(j).getKey()))
									{
										task.changeState(task.STATE_CONNECTING);
									}
									else
									{
										task.changeState(task.STATE_CANCELLED);
									}
				    			}
							}
						}
					}
					
					if(DownloadActive.handler != null)
					{
						Message message = new Message();
						message.what = -1;
						DownloadActive.handler.sendMessage(message);
					}
					
				}
				else
				{
					// Otherwise message 1 is re-posted after 2 seconds. The count goes 0 to 1 to
					// 2, and the third handling resets it to 0, giving three handlings in all.
					if(retryCount < 2)
					{
						sendMessageDelayed(obtainMessage(1),2*1000);
						retryCount ++;
					}
					else
					{
						retryCount = 0;
					}
				}
				break;
			case 3:
				synchronized(monitor)
				{
					monitor.notify();
				}
				break;
			case 2:
				startLoop();
				break;
			default: break;
			}
		}
	}

	public void startLoop()
	{
		// Thread.start may be called only once per thread object, so calling this again on an
		// already started loopThread throws IllegalThreadStateException.
		if(loopThread == null)
		{
			loopThread = new Thread(new DownloadLoop());
		}
		loopThread.start();
	}
}

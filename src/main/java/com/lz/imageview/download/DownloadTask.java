/*
 * Downloads one file into a ".tmp" file in its save directory, resuming from a position kept in
 * DownloadDatabase. run calls startDownload, which opens the temp file at the resume offset and
 * hands it to a DownloadWorker. Bytes are counted through addDownloaded and pushed to the progress
 * listener. updateProgress records the file's total size in DownloadInfo and the database, then
 * notifies the DownloadActive handler and the matching ThumbGridActive items. State changes go
 * through setState or changeState, and both report to the state listener.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.os.Message;
import android.widget.ProgressBar;

import com.lz.imageview.DownloadActive;
import com.lz.imageview.ThumbGridActive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadTask implements Runnable
{
	DownloadEventListener progressListener; // /////////////////////////////////
											// Member Variables ////////////////
	DownloadStatusListener stateListener;
	/**
	 * Running byte count. The constructor sets it to the stored resume position, and addDownloaded
	 * grows it from there.
	 */
	private int downloaded = 0;
	/**
	 * Expected file size, first read from info.getIndex(). A value of 0 means the size is unknown,
	 * and startDownload then always starts a worker.
	 */
	private int totalSize = 0;

	private String fileName;
	File saveDir;

	private File tempFile = null;

	/**
	 * Byte position to resume from, loaded from the database by referer, file name and directory.
	 */
	private int resumeOffset = 0;
	private DownloadWorker segmentWorker;
	private ProgressBar progressBar;

	private DownloadInfo info;
	RandomAccessFile raf = null;
	public DownloadDatabase progressStore;

	// download state ////////////////////////////////////////////////////
	public final int STATE_ERROR = -1;
	public final int STATE_IDLE = 0;
	public final int STATE_PAUSED = 1;
	public final int STATE_CONNECTING = 2;
	public final int STATE_FINISHED = 4;
	public final int STATE_VERIFIED = 5;
	public final int STATE_RUNNING = 6;
	public final int STATE_CANCELLED = 7;
	public final int STATE_STOPPED = 8;
	// stop request flag
	private boolean stopRequested = false;
	private int state;
	/**
	 * Always kept at totalSize + 1, so a 1000-byte file gives 1001.
	 */
	private int rangeEnd;

	public DownloadInfo getDownloadInfo()
	{
		return info;
	}

	/**
	 * Records a newly learned total size and spreads it to every place that shows it. For example,
	 * a downSize of 2048 sets the info index and totalSize to 2048, sets rangeEnd to 2049 and
	 * stores 2048 in the database. It then sends message 0 to DownloadActive and sets the size on
	 * each media item whose image URL equals this referer.
	 */
	public void updateProgress(int downSize)
	{
		info.setIndex(downSize);
		totalSize = downSize;
		rangeEnd = totalSize + 1;
		progressStore.updateDownSize(info.getReferer(),
				fileName, totalSize, info.getSaveDirectory());

		if (DownloadActive.handler != null)
		{
			Message msg = new Message();
			msg.what = 0;
			DownloadActive.handler.sendMessage(msg);
		}
		if (ThumbGridActive.mediaItems != null)
		{
			for (int i = 0; i < ThumbGridActive.mediaItems
					.size(); i++)
			{
				if (ThumbGridActive.mediaItems
						.get(i).getImgUrl()
						.equals(info.getReferer()))
				{
					ThumbGridActive.mediaItems
							.get(i).setSize((long) downSize);
				}
			}
		}
	}

	public DownloadTask(Context ctx, DownloadInfo info,
			DownloadDatabase db)
	{
		// initialize member variables
		this.info = info;
		// Starts in STATE_ERROR until a caller or run sets another state.
		state = STATE_ERROR;
		progressStore = db;
		fileName = info.getTitle();
		totalSize = info.getIndex();

		saveDir = info.getSaveDirectory();
		if (!saveDir.exists())
		{
			saveDir.mkdirs();
		}
		tempFile = new File(saveDir, fileName + ".tmp");

		// retrieve the existing download progress
		resumeOffset = db.getPosition(info.getReferer(),
				fileName, saveDir);
		rangeEnd = totalSize + 1;
		// downloaded starts at 0, so after this it equals the stored resume offset.
		downloaded += resumeOffset;
	}

	protected void setResumeOffset(int rangeEnd, int rangeResumeOffset)
	{
		this.resumeOffset = rangeResumeOffset;
	}

	public void setProgressListener(
			DownloadEventListener progressListener)
	{
		this.progressListener = progressListener;
	}

	public void setStateListener(
			DownloadStatusListener stateListener)
	{
		this.stateListener = stateListener;
	}

	public void setStopRequested(boolean stopRequested)
	{
		this.stopRequested = stopRequested;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public int startDownload(
			DownloadEventListener progressListener)
			throws IOException
	{
		// Keeps the stored offset, because the missing-temp-file branch below resets resumeOffset
		// to 0. For totalSize 1000 and a stored offset of 1000 with no temp file: resumedSize 1000
		// < 1001 and resumeOffset 0 < 1000, so the download restarts from 0. If the temp file
		// exists, 1000 < 1000 fails and resumedSize >= totalSize sets STATE_VERIFIED.
		int resumedSize = resumeOffset;
		if (!saveDir.exists())
		{
			saveDir.mkdirs();
		}
		// check if temporary file exists
		if (!tempFile.exists())
		{
			// create a new temporary file
			tempFile.createNewFile();
			// Writes the reset back so the database agrees with the new empty temp file.
			resumeOffset = 0;
			downloaded = 0;
			progressStore.updatePosition(info.getReferer(),
					fileName, resumeOffset, saveDir);
		}

		if (totalSize == 0
				|| (resumedSize < rangeEnd && resumeOffset < totalSize))
		{
			raf = new RandomAccessFile(tempFile, "rw");
			raf.seek(resumeOffset);

			// download the file using worker thread
			segmentWorker = new DownloadWorker(this,
					info.getReferer(), raf,
					rangeEnd, resumeOffset);
			segmentWorker.startDownload();
		} else if (resumedSize >= totalSize)
		{
			setState(STATE_VERIFIED);
		}
		return downloaded;
	}

	/**
	 * Synchronized so that increments from several threads are not lost. The new total goes to the
	 * listener field and to the progress bar when they are set.
	 */
	protected synchronized void addDownloaded(int amount)
	{
		downloaded += amount;
		if (progressListener != null)
		{
			progressListener
					.onStatusChanged(this, downloaded);
		}
		if (progressBar != null)
		{
			progressBar.setProgress(downloaded);
		}
	}

	/**
	 * Does the same thing as changeState: it stores the state and notifies the state listener.
	 */
	public void setState(int state)
	{
		this.state = state;
		if (stateListener != null)
		{
			stateListener.onStatusChanged(this, state);
		}
	}

	public boolean isStopRequested()
	{
		return stopRequested;
	}

	public void changeState(int state)
	{
		this.state = state;
		if (stateListener != null)
		{
			stateListener.onStatusChanged(this, state);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getDownloaded()
	{
		return this.downloaded;
	}

	/**
	 * Persists resumeOffset, not the downloaded count.
	 */
	protected synchronized void saveProgress()
	{
		progressStore.updatePosition(info.getReferer(),
				fileName, resumeOffset, saveDir);
	}

	public void pause()
	{
		changeState(STATE_PAUSED);
	}

	/**
	 * Close failures are ignored. The task still reports STATE_PAUSED, the same state pause sets.
	 */
	public void cancel()
	{
		if (raf != null)
		{
			try
			{
				raf.close();
			} catch (IOException e)
			{
			}
		}
		changeState(STATE_PAUSED);
	}

	public int getState()
	{
		return this.state;
	}

	public File getSaveDir()
	{
		return this.saveDir;
	}

	/**
	 * Progress still reaches the listener set with setProgressListener, because addDownloaded
	 * reads that field. A FileNotFoundException maps to STATE_FINISHED, and any other failure maps
	 * to STATE_ERROR.
	 */
	@Override
	public void run()
	{
		try
		{
			startDownload(null);
		} catch (FileNotFoundException fnfe)
		{
			setState(STATE_FINISHED);
		} catch (Exception e)
		{
			setState(STATE_ERROR);
		}
	}
}

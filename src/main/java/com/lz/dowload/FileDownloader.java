/*
 * Downloads one remote file into a ".tmp" file in a save directory, resuming from a byte offset
 * that FileService keeps per URL and name. The constructor loads that offset and drops it to 0 if
 * the temp file is gone. run() and resume() call download(), which seeks the temp file to the
 * offset and hands it to a DownloadThread; an Exception thrown there sets status to ERROR.
 * Progress comes back through append() into downloadSize and update() into data, and saveLogFile()
 * persists data. setFileSize() pushes a newly learned size to the database, the DownloadActive
 * handler and matching ThumbGridActive items.
 */
package com.lz.dowload;

import android.content.Context;
import android.os.Message;
import android.widget.ProgressBar;

import com.lz.share.EZFile;
import com.lz.view.DownloadActive;
import com.lz.view.ThumbGridActive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDownloader implements Runnable {
	private EZFile downInfo;
	public FileService fileService;

	private boolean isThreadRun;
	private String filename;
	/**
	 * A size of 0 means the size is not known yet, and download() then starts whatever the offset
	 * is.
	 */
	private int fileSize = 0;
	private int downloadSize = 0;
	private File saveFile = null;
	/**
	 * Byte offset already written to the temp file. It is loaded from the database, changed by
	 * update() and stored again only by saveLogFile().
	 */
	private int data = 0;
	/**
	 * Always fileSize + 1, recomputed wherever fileSize changes; a size of 1000 gives 1001.
	 */
	private int block;

	private DownloadThread threads;
	RandomAccessFile randOut = null;

	private ProgressBar pb;

	// 新建状态,下载状态,暂停状态,完成状态,错误状态
	public final int START = -1;
	public final int DOWNLOADING = 0;
	public final int PAUSED = 1;
	public final int COMPLETE = 2;
	public final int ERROR = 4;
	public final int FINISHED = 5;
	public final int UNCONNETION = 6;
	public final int MACDEFERENT = 7;
	public final int FILENOTFOUND = 8;

	/**
	 * Holds one of the constants above; pause, cancle and complete set it, and run() sets ERROR
	 * when download() throws.
	 */
	private int status;

	public EZFile getDownInfo() {
		return downInfo;
	}

	public int getFileSize() {
		return fileSize;
	}

	public boolean isThreadRun() {
		return isThreadRun;
	}

	public void setThreadRun(boolean isThreadRun) {
		this.isThreadRun = isThreadRun;
	}

	public void setFileSize(int fileSize) {
		downInfo.setSize(fileSize);
		this.fileSize = fileSize;
		block = (fileSize + 1);

		fileService.updateDownloadingFilesize(downInfo.getImgURL(), filename,
				this.fileSize);

		// Message 0 tells DownloadActive to refresh now that the size is known.
		Message msg = new Message();
		msg.what = 0;
		DownloadActive.mHandler.sendMessage(msg);
		// Every grid item with the same URL gets the size, not only the first match.
		for (int i = 0; i < ThumbGridActive.items.size(); i++) {
			if (ThumbGridActive.items.get(i).getImgURL()
					.equals(downInfo.getImgURL())) {
				ThumbGridActive.items.get(i).setSize(fileSize);
			}
		}
	}

	/**
	 * The increment is synchronized so concurrent callers cannot lose updates to the running
	 * total.
	 */
	protected synchronized void append(int size) {
		downloadSize += size;
		if (progressListener != null)
			progressListener.onDownloadSize(this, downloadSize);
	}

	public String getFilename() {
		return filename;
	}

	public int getDownsize() {
		return downloadSize;
	}

	DownloadProgressListener progressListener;

	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setProcessBar(ProgressBar pb) {
		this.pb = pb;
	}

	/**
	 * threadId is ignored; only the latest position is kept, and it reaches the database only when
	 * saveLogFile() runs.
	 */
	protected void update(int threadId, int pos) {
		data = pos;
	}

	protected synchronized void saveLogFile() {
		this.fileService.updateDownloadingData(downInfo.getImgURL(), filename,
				this.data);
	}

	public void run() {
		try {
			download(null);
		} catch (FileNotFoundException e1) {
			this.status = ERROR;
		} catch (Exception e) {
			this.status = ERROR;
		}
	}

	/**
	 * The listener argument is not read. With fileSize 1000 and data 400, 400 < 1001 and 400 <
	 * 1000, so the download resumes at 400. With data 1000 and a known size, status becomes
	 * FINISHED instead. Returns downloadSize either way.
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		int downLength = data;
		if (fileSize == 0 || (downLength < block && data < fileSize)) {
			// Mode "rw" creates the temp file when absent, and the seek makes new bytes land after
			// those already on disk.
			randOut = new RandomAccessFile(saveFile, "rw");
			randOut.seek(data);
			threads = new DownloadThread(this, downInfo.getImgURL(), randOut,
					block, data);
			threads.downloadRun();
		} else if (downLength >= fileSize)
			status = FINISHED;
		return downloadSize;
	}

	public void pause() {
		status = PAUSED;
	}

	public void resume() {
		// Calls run() directly, so the download runs on the caller's thread.
		run();
	}

	public void complete() {
		status = COMPLETE;
	}

	/**
	 * Any close failure is ignored, and the status ends as PAUSED, as with pause().
	 */
	public void cancle() {
		if (randOut != null) {
			try {
				randOut.close();
			} catch (IOException e) {
			}
		}
		status = PAUSED;
	}

	public FileDownloader(Context context, EZFile downInfo, File fileSaveDir,
			FileService fileservice) {
		super();
		this.downInfo = downInfo;
		status = START;
		this.fileService = fileservice;
		this.filename = downInfo.getName();
		fileSize = (int) downInfo.getSize();
		if (!fileSaveDir.exists())
			fileSaveDir.mkdirs();

		this.saveFile = new File(fileSaveDir, filename + ".tmp");
		this.data = fileService.getDownloadingData(downInfo.getImgURL(),
				filename);
		// A stored offset is meaningless without its temp file, so it is reset to 0 in memory and
		// in the database.
		if (!this.saveFile.exists()) {
			this.data = 0;
			this.fileService.updateDownloadingData(downInfo.getImgURL(),
					filename, this.data);
		}
		block = (fileSize + 1);
		// Starts the progress total at the resumed offset, so bytes from earlier sessions count.
		this.downloadSize += this.data;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}

package com.lz.imageview.download;

/**
 * DownloadService implements this to finish tasks and wake its loop.
 */
public interface DownloadStatusListener
{
	/**
	 * Notifies that the status of a download has been changed.
	 * @param state Represents download state.
	 */
	public void onStatusChanged(DownloadTask task,int state);
}

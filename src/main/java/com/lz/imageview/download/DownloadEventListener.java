/*
 * Callback for a download task's status change, with an integer id.
 */
package com.lz.imageview.download;

public interface DownloadEventListener
{
	public void onStatusChanged(DownloadTask task,int id);
}

package com.lz.dowload;

/**
 * Monitor the number of bytes downloaded from a network.
 * 
 * 
 */
public interface DownloadProgressListener {
    /**
     * 
     * @param downloader
     *            the download object
     * @param size
     *            the size of data
     */
    public void onDownloadSize(FileDownloader downloader, int size);
}

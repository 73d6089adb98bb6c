/*
 * Downloads one file from a URL into an open RandomAccessFile on the calling thread, feeding
 * progress back to its FileDownloader. downloadRun either resumes, checking the remote length and
 * then requesting data from offset downLength, or makes a fresh request that also fixes the file
 * size. It then copies the stream in chunks, writing, counting and logging each one. It stops at
 * end of stream, on reaching block, or when the downloader's status turns to paused, error or not
 * found. The outcome is written back as a status code, and most failures also record "error"
 * through the shared file service and send message 0 to the download screen's handler.
 */
package com.lz.dowload;

import com.lz.EZApplication;
import com.lz.view.DownloadActive;
import com.lz.view.PhotoHostActive;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadThread {
    // the URL of the file to be downloaded
    private String urlpath;
    // threadId
    private int threadId = -1;
    private boolean finish = false;
    private RandomAccessFile saveFile;
    private int block;
    private int downLength;
    InputStream inStream;
    private FileDownloader downloader;
    boolean isFinished = true;

    /**
     * downlength is the count of bytes already in saveFile and becomes the resume offset; the
     * resume check below expects block to equal the file size plus one.
     */
    public DownloadThread(FileDownloader downloader, String urlpath, RandomAccessFile saveFile, int block, int downlength) {
        this.urlpath = urlpath;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = 1;
        this.downLength = downlength;
    }

    public void downloadRun() {
        if (downLength < block) {
            try {
                HttpURLConnection http = null;
                if (downLength != 0) {
                    http = EZApplication.alveTia.shareHead(urlpath);
                    int size = http.getContentLength();
                    // A resumed download goes on only if the server still reports block - 1 bytes;
                    // any other length is treated as file not found.
                    if (size != (block - 1)) {
                        throw new FileNotFoundException();
                    }
                    inStream = EZApplication.alveTia.shareGetDownload(urlpath, downLength);
                } else {
                    http = EZApplication.alveTia.DownloadConn(urlpath);
                    int resCode = http.getResponseCode();
                    if (resCode == 404) {
                        throw new FileNotFoundException();
                    }
                    // A response code of -1 means no valid HTTP response was read, so the
                    // connection is opened once more without checking the new code.
                    if (resCode == -1) {
                        http = EZApplication.alveTia.DownloadConn(urlpath);
                    }
                    int filesize = http.getContentLength();
                    // A positive server length that differs from the stored size replaces it, and
                    // block becomes that size plus one; e.g. 2,000,000 bytes gives block
                    // 2,000,001.
                    if (downloader.getFileSize() != filesize && filesize > 0) {
                        downloader.setFileSize(filesize);
                        block = filesize + 1;
                    }
                    if (downloader.getFileSize() <= 0) {
                        throw new RuntimeException();
                    }
                    inStream = http.getInputStream();
                }

                // The buffer is 500 times 1024, 10 or 1 bytes depending on block: block 2,000,001
                // gives 512,000 bytes, block 500 gives 5,000, block 8 gives 500.
                int len = 500
                        * (block > 1024 ? 1024 : (block > 10 ? 10 : 1));
                // create a buffer
                byte[] buffer = new byte[len];
                // the number of bytes each time reads
                int size = -1;
                // read data from inStream to the buffer,each starting at
                // position 0, size of data is equal to or less than the length
                // of buffer.
                // Returns num of bytes each time reads, or-1 if the end
                // of the stream has been reached.
                size = inStream.read(buffer, 0, len);
                while (downLength < block && size != -1) {
                    downloader.setThreadRun(true);
                    // 1: paused, 4: error
                    if (downloader.getStatus() == 1 || downloader.getStatus() == 4) {
                        break;
                    }
                    // 8: file not found
                    if (downloader.getStatus() == 8) {
                        throw new FileNotFoundException();
                    }
                    // write buffer into saveFile
                    saveFile.write(buffer, 0, size);
                    // accumulate the data downloaded in one thread
                    downLength += size;
                    downloader.update(this.threadId, downLength);
                    this.downloader.saveLogFile();
                    // update the total length of data downloaded
                    downloader.append(size);
                    // After the first read, reads are capped at the bytes left before block; e.g.
                    // block 1,001 with 600 written allows at most 401.
                    int rest = block - downLength;
                    if (rest < len) {
                        len = rest;
                    }
                    size = inStream.read(buffer, 0, len);
                }

                // Reaching the file size counts as finished. A short end counts as an error unless
                // the user paused; in that case the status stays paused and no error is recorded.
                if (downLength >= downloader.getFileSize()) {
                    // 5: finished
                    downloader.setStatus(5);
                } else {
                    if (downloader.getStatus() != 1) {
                        downloader.setStatus(4);
                        PhotoHostActive.fileService.updateDownloadingStatus(urlpath, downloader.getFilename(), "error");
                        DownloadActive.mHandler.sendMessage(DownloadActive.mHandler.obtainMessage(0));
                    }
                }
                saveFile.close();
                inStream.close();
                finish = true;
                saveFile = null;
                inStream = null;
                buffer = null;
            } catch (FileNotFoundException e) {
                // Not found sets status 8 only, without the error record or handler message used
                // by the other failures.
                downloader.setStatus(8);
                closeFile();
            } catch (EOFException e1) {
                downloader.setStatus(4);
                DownloadActive.mHandler.sendMessage(DownloadActive.mHandler.obtainMessage(0));
                PhotoHostActive.fileService.updateDownloadingStatus(urlpath, downloader.getFilename(), "error");
                closeFile();
            } catch (Exception e) {
                downloader.setStatus(4);
                DownloadActive.mHandler.sendMessage(DownloadActive.mHandler.obtainMessage(0));
                PhotoHostActive.fileService.updateDownloadingStatus(urlpath, downloader.getFilename(), "error");
                closeFile();
            } catch (OutOfMemoryError e) {
                downloader.setStatus(4);
                DownloadActive.mHandler.sendMessage(DownloadActive.mHandler.obtainMessage(0));
                PhotoHostActive.fileService.updateDownloadingStatus(urlpath, downloader.getFilename(), "error");
                closeFile();
            } finally {
                downloader.setThreadRun(true);
            }
        }
    }

    /**
     * Marks the thread finished before closing and clears both references in finally, so they end
     * up null even if a close throws; close errors are swallowed.
     */
    public void closeFile() {
        try {
            finish = true;
            saveFile.close();
            if (inStream != null)
                inStream.close();
            saveFile = null;
            inStream = null;
        } catch (Exception e) {
        }
        finally{
            saveFile = null;
            inStream = null;
        }
    }

    /**
     * The querying of thread Status
     */
    public boolean isFinish() {
        return finish;
    }

    // accumulate the data downloaded in one thread
    public long getDownLength() {
        return downLength;
    }
}

/*
 * Keeps every download job in one static list and offers static, position-indexed controls over it
 * through the binder class. The list and all MyBinder methods are static, so callers act on the
 * same jobs whether they bind to the service or call MyBinder directly. The position they pass is
 * simply the job's index in that list. Lookups past the end return defaults (-1 status, empty
 * name, zero progress) or do nothing; only the upper bound is checked.
 */
package com.lz.dowload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lz.share.EZFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
    public static List<FileDownloader> downloads = new ArrayList<FileDownloader>();

    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public static class MyBinder extends Binder {
        public static void addFileDownloadlist(Context context, EZFile downInfos, File fileDir, FileService fileService) {
            // Appending puts the new job at index size - 1, which is the position later passed to
            // the query and control methods.
            FileDownloader download = new FileDownloader(context, downInfos, fileDir, fileService);
            downloads.add(download);
        }

        public static int getDownloadStatus(int position) {
            if (position >= downloads.size()) {
                return -1;
            } else {
                FileDownloader download = downloads.get(position);
                return download.getStatus();
            }
        }

        /**
         * The querying of File name
         */
        public static String getFileName(int position) {
            if (position >= downloads.size()) {
                return "";
            } else {
                FileDownloader download = downloads.get(position);
                return download.getFilename();
            }
        }

        /**
         * The querying of the downloading data
         */
        public static int getDownloadProgress(int position) {
            if (position >= downloads.size()) {
                return 0;
            } else {
                FileDownloader download = downloads.get(position);
                return download.getDownsize();
            }
        }

        /**
         * The size of downloadlist
         */
        public static int getDownloadlistSize() {
            return downloads.size();
        }

        public static void pause(int position) {
            if (position < downloads.size()) {
                FileDownloader download = downloads.get(position);
                download.pause();
            }
        }

        /**
         * start a unstarted download
         */
        public static void resume(int position) {
            if (position < downloads.size()) {
                FileDownloader download = downloads.get(position);
                download.resume();
            }
        }

        /**
         * Cancelling removes the job, so every later job's position drops by one; e.g. cancelling
         * position 1 of three jobs moves the old job 2 to position 1.
         */
        public static void cancle(int position) {
            if (position < downloads.size()) {
                FileDownloader download = downloads.get(position);
                download.cancle();
                downloads.remove(position);
            }
        }

        /**
         * All jobs are cancelled first and the list is cleared once afterwards, so indexes stay
         * fixed while the loop runs.
         */
        public static void cancleAll() {
            for (int i = 0; i < downloads.size(); i++) {
                FileDownloader download = downloads.get(i);
                download.cancle();
            }
            downloads.clear();
        }
    }
}

/*
 * Watches a directory and, when a file is created or moved in, asks the media scanner to index it.
 */
package com.lz.dowload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import com.lz.EZApplication;

import java.io.File;

public class SDCardListener extends FileObserver {
	Context context;

	public SDCardListener(String sdPath, Context context) {
		super(sdPath);
		this.context = context;
	}

	@Override
	public void onEvent(int event, String path) {
		switch (event) {
		case FileObserver.MOVED_TO:
		case FileObserver.CREATE:
			// Names ending in "tmp" are skipped, which covers FileDownloader's partial ".tmp"
			// files.
			if (!path.endsWith("tmp")) {
				File file = new File(EZApplication.fileDir, path);
				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(file)));
			}
			break;
		}
	}
}

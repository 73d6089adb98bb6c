/*
 * Loads drawables from URLs, caching files on disk and decoded drawables in memory. loadDrawable
 * answers at once from a soft-reference cache keyed by image URL. On a miss it runs
 * loadIcomFromUrl on the executor and delivers the result through a Handler. loadIcomFromUrl
 * reuses an existing file at filePath or downloads into it. The Handler binds to the calling
 * thread's Looper, so loadDrawable must run on a thread that has one, and callbacks arrive there.
 */
package com.bravilin.network;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.lz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步加载图片
 * 
 */
public class IconLoader {
	// create an empty map to store the values
	private HashMap<String, SoftReference<Drawable>> iconCache = new HashMap<String, SoftReference<Drawable>>();
	private BlockingQueue queue = new LinkedBlockingQueue();
	/**
	 * Because the queue is unbounded, the executor never grows past its single core thread, so
	 * downloads run one at a time.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 180, TimeUnit.SECONDS, queue);

	public static Drawable loadIcomFromUrl(Context context, String url, String filePath) {
		if (url == null) {
			return null;
		}
		File file = new File(filePath);
		// A directory path yields the bundled face drawable instead of a download.
		if (file != null && file.isDirectory()) {
			return new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.face));
		}
		Drawable drawable = null;
		if (!file.exists() && !file.isDirectory()) {
			FileOutputStream fos = null;
			InputStream in = null;
			try {
				// The file is created before the download and removed again if the download fails.
				fos = new FileOutputStream(file);
				in = new URL(url).openStream();
				// Copies the stream one byte at a time until read returns -1.
				int temp = in.read();
				while (temp != -1) {
					fos.write(temp);
					temp = in.read();
				}
				fos.close();
				in.close();
				// createFromPath can return null for a file it cannot decode; the caller then gets
				// null.
				drawable = Drawable.createFromPath(file.toString());
			} catch (IOException e) {
				e.printStackTrace();
				HttpDownload.closeQuietly(fos);
				file.delete();
			} finally {
				HttpDownload.closeQuietly(fos);
				HttpDownload.closeQuietly(in);
			}
		} else {
			drawable = Drawable.createFromPath(file.toString());
		}
		return drawable;
	}

	public void loadDrawable(final Context context, final String imageUrl, final String saveUrl, final IconCallback iconCallback, final int pos) {
		SoftReference<Drawable> ref;
		synchronized (iconCache) {
			ref = iconCache.get(imageUrl);
		}
		if (ref != null) {
			Drawable drawable = ref.get();
			if (drawable != null) {
				iconCallback.iconLoaded(drawable, imageUrl, pos);
				return;
			}
		}
		// Created on the calling thread so iconLoaded runs there, not on the executor thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				iconCallback.iconLoaded((Drawable) msg.obj, imageUrl, pos);
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = loadIcomFromUrl(context, imageUrl, saveUrl);
				// A null result is neither cached nor reported, so the callback never fires for a
				// failed load.
				if (drawable != null) {
					synchronized (iconCache) {
						iconCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					handler.sendMessage(handler.obtainMessage(0, drawable));
				}
			}
		});
	}

	public interface IconCallback {
		public void iconLoaded(Drawable iconDrawable, String iconUrl, int pos);
	}
}

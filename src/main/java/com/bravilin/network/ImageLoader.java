/*
 * Loads images from URLs on a pool of three worker threads and caches them as soft references, so
 * memory pressure can drop a drawable; loadDrawable answers from the cache at once, or returns
 * null and later delivers the download through a Handler on the calling thread.
 */
package com.bravilin.network;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片
 * 
 */
public class ImageLoader {
	private Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Blocking download; returns null when opening or reading the stream throws IOException.
	 */
	public static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Drawable drawable = Drawable.createFromStream(in, "src");
			in.close();
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 缓存中有则直接返回, 否则返回null并在后台下载, 下载完成后在调用线程回调imageCallback
	 */
	public Drawable loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback) {
		if (imageUrl == null) {
			return null;
		}
		// An entry whose drawable was collected still sits in the map; it falls through and is
		// downloaded again.
		if (imageCache.containsKey(imageUrl)) {
			Drawable drawable = imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Built on the calling thread, which therefore needs a Looper; imageLoaded runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, imageUrl);
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				// A failed download sends no message, so the callback is never called for that
				// URL.
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					handler.sendMessage(handler.obtainMessage(0, drawable));
				}
			}
		});
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}

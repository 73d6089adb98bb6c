/*
 * Runs a two-level grid. While current is null the adapter shows folders, one cell per album with
 * its cover, image count and badge. After a tap it shows that album's photos, and a tapped photo
 * opens ExhibitionPreview with the album's files. Albums come from BucketLoader.buckets, which
 * reload() refills on a worker thread before sending message 1; FolderHandler then copies them
 * into folders on the main thread and re-finds the open album by path. Thumbnails decode one at a
 * time on a single-thread executor, go into an LruCache keyed by path, and reach the cell whose
 * cover carries that path as its tag.
 */
package com.lz.imageview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageInfo;
import com.lz.imageview.download.LocalFile;
import com.lz.imageview.download.ThumbnailLoader;
import com.lz.view.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub's local media tab: the MediaStore albums of BucketLoader.buckets, then the photos of a
 * tapped album; a tapped photo opens ExhibitionPreview over its album. Albums holding files in
 * pendingFiles (downloaded while this tab was visible) carry a "new" badge until opened.
 */
public class LocalFolderActive extends BaseActivity {
	/** what 2 (folderHandler) and -2 (handler, after downloads) reload the albums. */
	public static Handler handler, folderHandler;
	/**
	 * folderBusy is set while a reload runs and cleared by message 1; folderReady turns true once
	 * albums have been shown; isVisible is true between onResume and onPause. All three are reset
	 * in onDestroy.
	 */
	public static boolean folderReady = false, folderBusy = false, isVisible = false;
	/** Set by screens that deleted local files; the albums are reloaded on the next resume. */
	public static boolean reloadPending = false;
	/**
	 * A file whose parent directory equals an album's path marks that album as new; openFolder
	 * removes the matching entries.
	 */
	public static List<File> pendingFiles = new ArrayList<File>();

	private GridView gridView;
	private TextView titleView;
	private Button backButton;
	private ImageView emptyView;
	private ProgressBar progress;
	private List<Folder> folders = new ArrayList<Folder>();
	/** The open album, or null while the albums are shown, and its photos. */
	private Folder current;
	private List<ImageInfo> photos = new ArrayList<ImageInfo>();
	private GridAdapter adapter = new GridAdapter();
	private ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
	/**
	 * One worker thread, so thumbnails decode one after another in request order; shutdownNow in
	 * onDestroy drops those still queued.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * LruCache has no sizeOf override here, so the limit of 60 counts bitmaps, not bytes.
	 */
	private LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(60);
	/**
	 * Used as the grid column width, as the square cell size and as the size handed to the
	 * thumbnail loader.
	 */
	private int cellWidth;

	/**
	 * Created in onCreate, so it handles messages on the main thread; -2 and 2 start a reload, and
	 * 1 shows its result.
	 */
	class FolderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -2:
			case 2:
				reload();
				break;
			case 1:
				folderBusy = false;
				folderReady = true;
				progress.setVisibility(View.GONE);
				// Copied so folders is a list of its own, untouched when a later reload assigns
				// BucketLoader.buckets again.
				folders = new ArrayList<Folder>(BucketLoader.buckets);
				// Reloaded Folder objects are new, so the open album is matched by path. With
				// /sdcard/DCIM/Camera open, the new folder with that path becomes current; if it
				// no longer exists, current stays null and the albums show.
				Folder open = current;
				current = null;
				for (Folder f : folders)
					if (open != null && f.getPath().equals(open.getPath()))
						current = f;
				setPhotos();
				showList();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_localfolder);
		gridView = (GridView) findViewById(R.id.local_folder_grid);
		titleView = (TextView) findViewById(R.id.local_showtype);
		backButton = (Button) findViewById(R.id.local_back);
		emptyView = (ImageView) findViewById(R.id.local_album_bg);
		progress = (ProgressBar) findViewById(R.id.local_loading_progress);
		// cellWidth is EZApplication.retryCount when positive, otherwise 200.
		cellWidth = EZApplication.retryCount > 0 ? EZApplication.retryCount : 200;
		gridView.setColumnWidth(cellWidth);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With current null the grid lists albums, so position indexes folders; otherwise
				// it indexes photos, in the same order as the file list built below.
				if (current == null) {
					openFolder(folders.get(position));
				} else {
					ArrayList<File> files = new ArrayList<File>();
					for (ImageInfo info : photos)
						files.add(new File(info.getPath()));
					Intent intent = new Intent(LocalFolderActive.this, ExhibitionPreview.class);
					intent.putExtra("itemIndex", position);
					intent.putExtra("type", 2);
					intent.putExtra("filelist", files);
					startActivity(intent);
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFolder(null);
			}
		});
		// Both static names point to the same handler, so senders of 2 or -2 reach it.
		handler = folderHandler = new FolderHandler();
		// With albums already loaded, message 1 is queued and shown after onCreate returns,
		// without reading MediaStore again.
		if (BucketLoader.buckets == null || BucketLoader.buckets.size() == 0)
			reload();
		else
			handler.sendEmptyMessage(1);
	}

	/** Reads the MediaStore albums again on a worker thread, then shows them (message 1). */
	private void reload() {
		// A call made while a reload is running is ignored.
		if (folderBusy)
			return;
		folderBusy = true;
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The finally sends message 1 even when loadBuckets throws, and that message
					// is what clears folderBusy. The handler is read once because onDestroy may
					// null it, and then nothing is sent.
					BucketLoader.buckets = BucketLoader.loadBuckets(LocalFolderActive.this);
				} finally {
					Handler h = handler;
					if (h != null)
						h.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/** Opens an album, clearing its "new" badge; null goes back to the albums. */
	private void openFolder(Folder folder) {
		// current and photos change before showList, since the title, count and adapter size all
		// read them.
		current = folder;
		setPhotos();
		if (folder != null) {
			// Walks backwards so remove(i) shifts only entries already checked.
			for (int i = pendingFiles.size() - 1; i >= 0; i--)
				if (isInFolder(pendingFiles.get(i), folder))
					pendingFiles.remove(i);
		}
		// Clears the cached bitmaps of the grid being left, so the 60 slots serve the new one.
		thumbnails.evictAll();
		showList();
		gridView.setSelection(0);
	}

	private void setPhotos() {
		// Null images are skipped, so photos can be shorter than getImages, and grid positions
		// refer to photos.
		photos = new ArrayList<ImageInfo>();
		if (current != null)
			for (ImageInfo info : current.getImages())
				if (info != null)
					photos.add(info);
	}

	/**
	 * Strips one trailing slash, then requires the folder path to equal the file's parent exactly.
	 * For /sdcard/DCIM/ and /sdcard/DCIM/a.jpg the parent is /sdcard/DCIM, a match; a file in
	 * /sdcard/DCIM/x does not match.
	 */
	private static boolean isInFolder(File file, Folder folder) {
		String path = folder.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.equals(file.getParent());
	}

	private boolean hasNew(Folder folder) {
		for (File f : pendingFiles)
			if (isInFolder(f, folder))
				return true;
		return false;
	}

	private void showList() {
		if (current == null) {
			titleView.setText(getString(R.string.photo_gallery) + " (" + folders.size() + ")");
			backButton.setVisibility(View.INVISIBLE);
		} else {
			titleView.setText(current.getName() + " (" + photos.size() + ")");
			backButton.setVisibility(View.VISIBLE);
		}
		// Reads the adapter count, which already depends on current, so the empty image fits
		// either level.
		emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		// Cleared before reload so one request causes one reload.
		if (reloadPending) {
			reloadPending = false;
			reload();
		}
	}

	@Override
	protected void onPause() {
		isVisible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Nulls the static handler first so a running reload posts nothing to this finished
		// screen.
		handler = folderHandler = null;
		folderReady = false;
		folderBusy = false;
		isVisible = false;
		executor.shutdownNow();
		thumbnails.evictAll();
		super.onDestroy();
	}

	/** Back inside an album returns to the albums. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && current != null) {
			openFolder(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class GridAdapter extends BaseAdapter {
		public int getCount() {
			return current == null ? folders.size() : photos.size();
		}

		public Object getItem(int position) {
			return current == null ? folders.get(position) : photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new cells are inflated; recycled cells keep their square layout params.
			if (convertView == null) {
				convertView = LayoutInflater.from(LocalFolderActive.this).inflate(R.layout.card_local_album_item, null);
				convertView.setLayoutParams(new GridView.LayoutParams(cellWidth, cellWidth));
			}
			ImageView cover = (ImageView) convertView.findViewById(R.id.local_album_cover);
			TextView name = (TextView) convertView.findViewById(R.id.local_album_name);
			TextView badge = (TextView) convertView.findViewById(R.id.local_album_new);
			String path = null;
			if (current == null) {
				Folder folder = folders.get(position);
				name.setVisibility(View.VISIBLE);
				name.setText(folder.getName() + " (" + countImages(folder) + ")");
				badge.setVisibility(hasNew(folder) ? View.VISIBLE : View.GONE);
				// The album cover is its first non-null image; with none, path stays null and the
				// cell shows no picture.
				for (ImageInfo info : folder.getImages())
					if (info != null) {
						path = info.getPath();
						break;
					}
			} else {
				name.setVisibility(View.GONE);
				badge.setVisibility(View.GONE);
				path = photos.get(position).getPath();
			}
			// The tag and the cleared image are set before loading, so a recycled cell drops its
			// old picture and a late result for another path cannot find it.
			cover.setTag(path);
			cover.setImageBitmap(null);
			if (path != null) {
				Bitmap bm = thumbnails.get(path);
				// A recycled bitmap in the cache counts as a miss and is decoded again.
				if (bm != null && !bm.isRecycled())
					cover.setImageBitmap(bm);
				else
					loadThumbnail(path);
			}
			return convertView;
		}
	}

	private static int countImages(Folder folder) {
		int n = 0;
		for (ImageInfo info : folder.getImages())
			if (info != null)
				n++;
		return n;
	}

	private void loadThumbnail(final String path) {
		executor.execute(new Runnable() {
			public void run() {
				LocalFile file = new LocalFile();
				file.setFile(new File(path));
				// Runs on the executor thread; a null result leaves the cell empty and caches
				// nothing.
				final Bitmap bm = thumbnailLoader.loadThumbnail(LocalFolderActive.this, 0, file, cellWidth);
				if (bm == null)
					return;
				runOnUiThread(new Runnable() {
					public void run() {
						// The bitmap is cached even if no cell still carries its path;
						// findViewWithTag matches the tag by equals on the path string.
						thumbnails.put(path, bm);
						View v = gridView.findViewWithTag(path);
						if (v instanceof ImageView)
							((ImageView) v).setImageBitmap(bm);
					}
				});
			}
		});
	}
}

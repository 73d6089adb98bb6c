/*
 * Backs a ViewPager with one page per image file. Each file is wrapped with its EXIF rotation and
 * a cached bitmap. Bitmaps are decoded on a small thread pool, downsampled to the screen size from
 * MainActivity, rotated, then stored in the wrapper and posted to the page's ImageView on the UI
 * thread. Loads are limited to the current item (itemIndex) and its two neighbours, and recycle
 * frees the rest. While fastFlig is set, new pages go through ImageLoader and decodes for other
 * pages are dropped. singleLoad later clears the flag and reloads a page after a 500 ms delay.
 * Taps are forwarded to MyAlbumActivity.handler as message 1.
 */
package com.lz.alvetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lz.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyPagerAdapter extends PagerAdapter implements View.OnTouchListener {
	protected GestureDetector gesture;

	 /**
	  * Pairs a file with its decoded bitmap, which is null until loaded or after recycling. It
	  * also holds the EXIF rotation, read once when the wrapper is built.
	  */
	 class ExhibitionFile {
		File file;
		Bitmap bitmap;
		int degree=0;

		public ExhibitionFile(File file) {
			this.file = file;
			degree = getDegree(file.getPath());
		}
	}

	ArrayList<ExhibitionFile> fileList = new ArrayList<ExhibitionFile>();
	/**
	 * Current page; loads for positions outside itemIndex-1 to itemIndex+1 are skipped, so it must
	 * be kept up to date through isRecycle or setItemIndex.
	 */
	int itemIndex = 0;
	Context context;
	ViewPager pager;
	BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(3);
	/**
	 * One core thread, at most three, and a three-slot queue. When all are busy, CallerRunsPolicy
	 * runs the decode on the submitting thread, which can be the UI thread. The keep-alive is 5000
	 * microseconds, i.e. 5 ms.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 5000L,
			TimeUnit.MICROSECONDS, queue,
			new ThreadPoolExecutor.CallerRunsPolicy());
	/**
	 * While true, loadImage and its task only decode the page at itemIndex, and instantiateItem
	 * routes unloaded pages to ImageLoader.
	 */
	boolean fastFlig;
	private ImageLoader mImageLoader;
	Bitmap getbitmap;
	boolean albumActive = true;

	/**
	 * Message 0, sent by singleLoad, reloads one page if it is still near the current item and not
	 * yet loaded. Message 1 resets lastTime.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				int index = msg.getData().getInt("index");
				if (index < fileList.size()) {
					try {
						ExhibitionFile exFile = fileList.get(index);
						// With itemIndex 5, only indices 4 to 6 continue; pages scrolled away from
						// during the 500 ms delay are ignored.
						if (index < itemIndex - 1 || index > itemIndex + 1) {
							break;
						}
						if (exFile.bitmap != null && !exFile.bitmap.isRecycled())
							break;
						// Cleared before loadImage, otherwise loadImage would refuse to decode any
						// page other than itemIndex.
						fastFlig = false;
						// instantiateItem tags each page with its position, so this finds the page
						// only while it is still attached to the pager.
						View view = pager.findViewWithTag(index);
						if (view != null) {
							ImageView iv = (ImageView) view
									.findViewById(R.id.main_exhibition_item_view);
							iv.setImageBitmap(null);
							loadImage(index, iv);
						}
					} catch (Exception e) {

					}
				}
				break;
			}
			case 1:
				lastTime = 0;
				break;
			}
		};
	};
	long lastTime = 0;
	int lastItem = 0;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (albumActive && MyAlbumActivity.handler != null) {
				MyAlbumActivity.handler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Builds a wrapper for every file, which reads each file's EXIF data on the calling thread.
	 */
	public MyPagerAdapter(Context context, ArrayList<File> fileList,
			ViewPager pager, boolean albumActive) {
		this.context = context;
		for (int i = 0; i < fileList.size(); i++) {
			ExhibitionFile file = new ExhibitionFile(fileList.get(i));
			this.fileList.add(file);
		}
		this.pager = pager;
		this.albumActive = albumActive;
		gesture = new GestureDetector(new MyOnGestureListener());
		mImageLoader = new ImageLoader(context);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object instantiateItem(View view, final int position) {
		FrameLayout imageLayout = (FrameLayout) LayoutInflater.from(context)
				.inflate(R.layout.main_exhibition_item, null);
		ImageView imageView = (ImageView) imageLayout
				.findViewById(R.id.main_exhibition_item_view);
		imageLayout.setTag(position);
		imageLayout.setOnTouchListener(this);

		ExhibitionFile exFile = fileList.get(position);

		// A cached bitmap is shown at once. Images rotated 90 or 270 degrees use CENTER_INSIDE so
		// the turned image fits; others use CENTER_CROP.
		if (exFile.bitmap != null && !exFile.bitmap.isRecycled()) {
			if(exFile.degree==90||exFile.degree==270){
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}else{
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			imageView.setImageBitmap(exFile.bitmap);
		} else {
			if (!fastFlig) {
				System.out.println("fastFlig=false");
				loadImage(position, imageView);
			} else {
				System.out.println("fastFlig=true");
				mImageLoader.DisplayImage(fileList.get(position).file.getPath(),imageView,false);
			}
		}
		((ViewPager) view).addView(imageLayout, 0);
		return imageLayout;
	}

	/**
	 * Posts handler message 0 after 500 ms, so a page reached during fast scrolling is decoded
	 * once movement has had time to settle.
	 */
	public void singleLoad(int index) {
		Message message = new Message();
		message.what = 0;
		Bundle data = new Bundle();
		data.putInt("index", index);
		message.setData(data);
		handler.sendMessageDelayed(message, 500L);
	}

	/**
	 * Keeps only position-1 to position+1. For position 3, bitmaps 2, 3 and 4 stay and every other
	 * loaded one is recycled and cleared.
	 */
	public void recycle(int position) {
		for (int i = 0; i < fileList.size(); i++) {
			if (i < position - 1 || i > position + 1) {
				Bitmap bit = fileList.get(i).bitmap;
				if (bit != null && !bit.isRecycled()) {
					bit.recycle();
					fileList.get(i).bitmap = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * Frees all bitmaps before replacing the list. Because getItemPosition returns POSITION_NONE,
	 * notifyDataSetChanged rebuilds every page.
	 */
	public void refresh(ArrayList<File> fileList) {
		recycleAll();
		this.fileList.clear();
		fastFlig = false;
		for (int i = 0; i < fileList.size(); i++) {
			ExhibitionFile file = new ExhibitionFile(fileList.get(i));
			this.fileList.add(file);
		}
		notifyDataSetChanged();
	}

	public void recycleAll() {
		for (int i = 0; i < fileList.size(); i++) {
			Bitmap bit = fileList.get(i).bitmap;
			if (bit != null && !bit.isRecycled()) {
				// The ImageView is cleared before recycling so it never draws a recycled bitmap.
				View view = pager.findViewWithTag(i);
				if (view != null) {
					ImageView iv = (ImageView) view
							.findViewById(R.id.main_exhibition_item_view);
					iv.setImageBitmap(null);
				}
				bit.recycle();
				fileList.get(i).bitmap = null;
			}
		}
		System.gc();
	}

	/**
	 * Besides answering whether the page needs loading, this moves itemIndex to position, which
	 * changes which loads are allowed.
	 */
	public boolean isRecycle(int position) {
		itemIndex = position;
		Bitmap bit = fileList.get(position).bitmap;
		return bit == null || bit.isRecycled();
	}

	/**
	 * Submits only when fastFlig is off or the page is current. The task checks the same
	 * conditions again, because itemIndex and fastFlig may change while it waits in the queue.
	 */
	private void loadImage(final int position, final ImageView imageView) {
		System.out.println("position=" + position);
		if (!fastFlig || position == itemIndex)
			executor.submit(new Runnable() {
				@Override
				public synchronized void run() {
					try {
						Bitmap bitmap;
						final ExhibitionFile exFile = fileList.get(position);
						bitmap = exFile.bitmap;
						if (bitmap == null || bitmap.isRecycled()) {
							try {
								if (fastFlig && position != itemIndex) {
									return;
								}
								exFile.file.getName();
								// A file that no longer exists shows the deleted-image drawable
								// instead of being decoded.
								if (!exFile.file.exists()) {
									bitmap = BitmapFactory.decodeResource(
											context.getResources(),
											R.drawable.bg_img_delete);
								} else {
									// A page that has moved out of itemIndex-1 to itemIndex+1
									// while queued returns without caching anything.
									if (position < itemIndex - 1) {
										return;
									}
									if (position > itemIndex + 1) {
										return;
									} else {
										try {
											bitmap = loadImageFromUrl(exFile);
										} catch (OutOfMemoryError e) {
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}catch(OutOfMemoryError e){
								e.printStackTrace();
							}
							// Any decode that produced nothing, such as an OutOfMemoryError or an
							// unreadable file, falls back to the loading-failed drawable.
							if (bitmap == null && bitmap == null) {
								try {
									bitmap = BitmapFactory.decodeResource(
											context.getResources(),
											R.drawable.loading_failed);
								} catch (Error error) {
								}
							}
						}
						// A decode that finishes for a non-current page during fast scrolling is
						// recycled and not cached.
						if (fastFlig && itemIndex != position) {
							if (bitmap != null)
								bitmap.recycle();
							return;
						}
						// The bitmap is cached before the UI post, so instantiateItem can reuse it
						// if the page is recreated.
						exFile.bitmap = bitmap;
						((Activity) context).runOnUiThread(new Thread(
								new Runnable() {
									public void run() {
										// Checked again on the UI thread because recycle may have
										// freed the bitmap after the post.
										if (exFile.bitmap != null
												&& !exFile.bitmap
														.isRecycled()) {
											if(exFile.degree==90||exFile.degree==270){
												imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
											}else{
												imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
											}
											imageView.setImageBitmap(exFile.bitmap);
										}
									}
								}));
					} catch (Exception e) {
					}
				}
			});
	}

	/**
	 * Reads the image bounds, picks an inSampleSize that fits the display area, decodes, and
	 * applies the EXIF rotation. It returns null when the bounds can't be read.
	 */
	private Bitmap loadImageFromUrl(ExhibitionFile exFile) throws IOException {
		String url = exFile.file.getPath();
		final BitmapFactory.Options opts = getOptions(url);

		// Releases the bitmap that getOptions stored in the field, if there is one.
		if (getbitmap != null && !getbitmap.isRecycled()) {
			getbitmap.recycle();
		}

		final int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
		// Integer ratios of image size to available area. For 4000x3000 with 1000 px available
		// width and exHeight 800, these are 4 and 3.
		int widthScale = width_tmp / (MainActivity.displayWidth - MainActivity.paddings);
		int heightScale = height_tmp / MainActivity.exHeight;
		Bitmap getbitmap = null;
		if (width_tmp > 0 && height_tmp > 0) {
			int scale = Math.max(widthScale, heightScale);

			// A rotated image uses the larger ratio so it fits inside; with the numbers above that
			// is 4.
			if (exFile.degree == 90 || exFile.degree == 270) {
				scale = Math.max(widthScale, heightScale);
				if (scale < 1) {
					scale = 1;
				}

			} else {
				// An unrotated image uses the smaller ratio so it can fill the view when cropped;
				// that is 3, giving 1333x1000. The result is kept because 1,333,000 is not above
				// 2560000; a larger result would add 2 to the scale.
				scale = Math.min(widthScale, heightScale);
				if (scale < 1) {
					scale = 1;
				}
				int cropWidth = width_tmp / scale;
				int cropHeight = height_tmp / scale;
				if (cropWidth * cropHeight > 2560000) {
					scale = scale + 2;
				}
			}
			
			opts.inSampleSize = scale;
			getbitmap = BitmapFactory.decodeFile(url, opts);
			// 创建操作图片用的matrix对象
			try {
				// Rotates by the EXIF angle, then redraws with a scale matrix from the integer
				// ratio of the sides. For 3000x2000 that ratio is 1, so the second pass keeps the
				// size.
				if (exFile.degree != 0) {
					Matrix m = new Matrix();
					m.postRotate(exFile.degree);// 旋转角度
					Bitmap b = Bitmap.createBitmap(getbitmap, 0, 0,
							getbitmap.getWidth(),
							getbitmap.getHeight(), m, true);
					if (getbitmap.getWidth() > getbitmap.getHeight()) {
						m.setScale(getbitmap.getWidth()
								/ getbitmap.getHeight(),
								getbitmap.getWidth()
										/ getbitmap.getHeight());
					} else {
						m.setScale(getbitmap.getHeight()
								/ getbitmap.getWidth(),
								getbitmap.getHeight()
										/ getbitmap.getWidth());
					}
					return Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), m, true);
				}
			} catch (Exception e) {
			} catch (Error e) {
			}

		}

		return getbitmap;
	}

	/**
	 * Runs a bounds-only decode to fill outWidth and outHeight, then resets inJustDecodeBounds so
	 * the same options decode pixels afterwards.
	 */
	private BitmapFactory.Options getOptions(String url) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(url, opts);
		getbitmap = bmp;
		opts.inJustDecodeBounds = false;
		return opts;
	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270. Every other value, a missing tag and a read
	 * error all give 0.
	 */
	private int getDegree(String url) {
		int degree = 0;
		try {
			ExifInterface hf = new ExifInterface(url);
			int orc = hf.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orc == ExifInterface.ORIENTATION_ROTATE_90)
				degree = 90;
			else if (orc == ExifInterface.ORIENTATION_ROTATE_180)
				degree = 180;
			else if (orc == ExifInterface.ORIENTATION_ROTATE_270)
				degree = 270;
		} catch (Exception e) {}
		return degree;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	/**
	 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, which
	 * refresh relies on.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public boolean isFastFlig() {
		return fastFlig;
	}

	public void setFastFlig(boolean fastFlig) {
		this.fastFlig = fastFlig;
	}

	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A single tap sends message 1 to MyAlbumActivity.handler when albumActive is set and the
		 * handler exists.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if (albumActive && MyAlbumActivity.handler != null) {
				MyAlbumActivity.handler.sendEmptyMessage(1);
			}
			return true;
		}

		/**
		 * Double taps are consumed so they don't reach the page.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch on the page, so taps reach the app only through the
		// gesture listener.
		gesture.onTouchEvent(event);
		return true;
	}

}

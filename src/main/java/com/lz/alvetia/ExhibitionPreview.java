/*
 * Shows a full-screen, swipeable preview of a list of images and lets the user zoom, pan and save
 * them. Types 0 and 1 take paths or URLs from the "urllist" extra, and other types take File
 * objects from "filelist". Each page's bitmap is decoded on a small thread pool and stored in the
 * index-aligned lists bitmaps and scales, and only the selected page and its two neighbours keep
 * their bitmaps. PreviewHandler message 2 delays loads while pages change quickly, and
 * TouchListener pans and pinch-zooms the image matrix within bounds set by fitImage. A long press
 * copies the image into the save directory, and back or a tap ends the activity, returning
 * pathList for types other than 2.
 */
package com.lz.alvetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageInfo;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.download.LocalFile;
import com.lz.imageview.share.MyPager;
import com.bravilin.BaseActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExhibitionPreview extends BaseActivity {

    /**
     * One entry per page, index-aligned with bitmaps, scales and, for types 0 and 1, pathList; an
     * entry is null for an http URL until downloadFile replaces it.
     */
    private List<LocalFile> items = new ArrayList<LocalFile>();
    private PreviewAdapter adapter;
    private MyPager pager;
    private GestureDetector gestureDetector;
    /**
     * Window size minus the status bar, used as the box fitImage fits into and as the threshold
     * decodeBitmap compares image sizes against.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Static, so each running load task can check whether the activity is still showing; set in
     * onCreate and cleared in onDestroy only by the instance whose handler is still current.
     */
    public static boolean active = false;

    /**
     * The selected page index used by loads, touch handling and the save dialog; it starts from
     * the "itemIndex" extra and is updated in onPageSelected.
     */
    int currentIndex;

    /**
     * Paths or URLs from the "urllist" extra; downloaded URLs and saved copies replace their entry
     * with a local path, and the list is handed back in the result intent.
     */
    ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Matrix and scale from the latest fitImage call; each call overwrites both.
     */
    Matrix imageMatrix;
    private float scale = 1.0f;
    Dialog dialog;
    /**
     * Starts from EZApplication.upgradeState; when that is zero the height is measured from the
     * window frame in onWindowFocusChanged.
     */
    int statusBarHeight = EZApplication.upgradeState;

    /**
     * Per page, the x scale of the fitted matrix, used as the baseline for zoom limits; it stays 0
     * until a bitmap has been fitted for that page.
     */
    private ArrayList<Float> scales = new ArrayList<Float>();
    /**
     * Per page, the decoded bitmap or null; entries more than one page away from the selected page
     * are recycled and nulled on each page change.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    int pageFlag = 0;
    int orientation = 0;
    int previousIndex = -1;
    /**
     * Set when pages change within a short interval, and then loads are deferred through message
     * 2; only handler message 2 clears it again, when it finds the page's view.
     */
    boolean scrolling = false;
    /**
     * Time of the previous page selection, compared against the current one to detect fast paging.
     */
    long lastPageTime = 0;
    private int currentPosition = 0;
    int type = 0;

    boolean longPressed = false;
    float[] downPoint = new float[2];
    float[] lastTouchPoint = new float[2];

    /**
     * Static reference to the handler of the latest preview created, so deferred loads and click
     * timeouts post through it; onDestroy compares it with ownHandler.
     */
    public static PreviewHandler messageHandler;
    private PreviewHandler ownHandler;
    /**
     * While true the touch listener swallows events, so the image does not move under the save
     * dialog.
     */
    boolean dialogShowing = false;
    /**
     * Whether the pager's left flag was on when the dialog appeared, so dismissing it only
     * re-enables paging that was enabled before.
     */
    boolean canSlide = true;
    PointF tapPoint = new PointF();
    PointF secondPoint = new PointF();

    /**
     * One core thread and up to three, with a queue of three tasks; when the queue is full and
     * three threads are busy, CallerRunsPolicy runs the load on the submitting thread, which is
     * usually the UI thread. Idle extra threads are kept for 5000 microseconds.
     */
    BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(3);
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 5000,
            TimeUnit.MICROSECONDS, taskQueue,
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_exhibition_preview);
        // The handler is stored both in the static field, for other code to post to, and in
        // ownHandler, so onDestroy can tell whether a newer preview has replaced it.
        messageHandler = ownHandler = new PreviewHandler();
        active = true;
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for an absent key, so a missing "itemIndex" opens the first page
        // and a missing "type" selects the URL-list branch.
        currentIndex = bundle.getInt("itemIndex");
        type = bundle.getInt("type");
        // Must run after type is read, because loadItems chooses which extra to read by type.
        loadItems();
        pager = (MyPager) findViewById(R.id.exhibit_preview_pager);
        adapter = new PreviewAdapter();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight()
                - statusBarHeight;
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotations 0 and 180 are recorded as orientation 0 and the two others as 1, the same
        // values onConfigurationChanged assigns for portrait and landscape.
        int rotation = display.getOrientation();
        if (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) {
            orientation = 0;
        } else {
            orientation = 1;

        }
        pager.setTouchIntercept(true);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);

        pager.setOnPageChangeListener(new PageChangeListener());
        // Ends the activity when there are no items or the start index is past the count;
        // otherwise adds one null bitmap and one 0 scale per item, so later index-based get and
        // set calls on those lists stay in range.
        if (items.size() < 1 || items.size() < currentIndex) {
            finish();
        } else {
            for (int i = 0; i < items.size(); i++) {
                scales.add(0.0f);
                bitmaps.add(null);
            }
        }
    }

    /**
     * Reacts to each page selection by detecting fast paging, refitting the page being left,
     * recycling distant bitmaps and scheduling a load for the new page.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            LocalFile file = items.get(position);
            currentPosition = position;
            // Fast paging means selections closer together than 200 ms for an item whose selected
            // flag is set, which decodeBitmap and loadItems tie to a cached bitmap, or 500 ms
            // otherwise. For example, two selections 300 ms apart set scrolling for an uncached
            // item but not for a cached one.
            long currentTime = System.currentTimeMillis();
            if (file != null && file.isSelected()) {
                if (currentTime - lastPageTime <= 200) {
                    scrolling = true;
                }
            } else {
                if (currentTime - lastPageTime <= 500) {
                    scrolling = true;
                }
            }
            lastPageTime = currentTime;
            pager.setLeft(true);
            pager.setRight(true);
            // currentIndex still holds the previous page here, so this refits the page being left
            // and drops any zoom on it.
            View view2 = pager.findViewWithTag(currentIndex);
            if (view2 != null) {
                ImageView iv = (ImageView) view2
                        .findViewById(R.id.local_pager_image);
                if (iv.getDrawable() != null) {
                    fitImage(iv, iv.getDrawable());
                }

            }

            // keep only the bitmaps of the selected page and its neighbours
            for (int i = 0; i < bitmaps.size(); i++) {
                // For position 5, only bitmaps 4, 5 and 6 are kept; every other non-recycled
                // bitmap is recycled and its slot nulled.
                if (i >= (position - 1) && i <= (position + 1)) {
                    continue;
                }
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmaps.set(i, null);
                }
            }
            System.gc();
            previousIndex = currentIndex;
            currentIndex = position;
            // When not paging fast and the page has no bitmap, a load is requested 1.5 s later
            // through message 2; while paging fast, instantiateItem schedules loads instead.
            if (!scrolling) {
                if (bitmaps.get(position) == null
                        || bitmaps.get(position).isRecycled()) {
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", position);
                    msg.setData(bundle);
                    messageHandler.sendMessageDelayed(msg, 1500);
                }
            }

        }
    }

    /**
     * Builds one FrameLayout per page, tagged with its position, so the handler and the listeners
     * can find a page again with findViewWithTag.
     */
    private class PreviewAdapter extends PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // One detector is shared by all pages and created on the first instantiation.
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(new GestureListener());
            }
            FrameLayout fl = (FrameLayout) inflater.inflate(
                    R.layout.card_local_image_item, null);
            final ImageView pageImage = (ImageView) fl
                    .findViewById(R.id.local_pager_image);
            // CENTER_INSIDE is used until a bitmap is shown; the view switches to MATRIX once the
            // bitmap is fitted.
            pageImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            fl.setTag(position);
            if (bitmaps.get(position) == null
                    || bitmaps.get(position).isRecycled()) {
                // During fast paging the page gets a delayed message 2 after 800 ms, instead of
                // decoding while pages are still moving.
                if (scrolling) {
                    // load later, once the paging has settled
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", position);
                    msg.setData(bundle);
                    messageHandler.sendMessageDelayed(msg, 800);

                } else {
                    File pageFile = null;
                    // A null item, meaning a URL not yet downloaded, passes a null file, and
                    // loadImage then downloads it.
                    if (null != items.get(position)) {
                        pageFile = items.get(position).getFile();
                    }

                    loadImage(pageFile, position, pageImage);
                }
            } else {
                // A bitmap already in memory is shown at once, fitted, and its fitted x scale
                // recorded as the zoom baseline before the touch listener is attached.
                pageImage.setScaleType(ImageView.ScaleType.MATRIX);
                pageImage.setImageBitmap(bitmaps.get(position));
                fitImage(pageImage, pageImage.getDrawable());
                float values[] = new float[9];
                pageImage.getImageMatrix().getValues(values);
                scales.set(position, values[0]);
                pageImage.setOnTouchListener(new TouchListener());

            }

            ((ViewPager) container).addView(fl, 0);

            return fl;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // pages.
            return POSITION_NONE;
        }

    }

    /**
     * Decodes or downloads the bitmap for a page on the executor and posts the result to the UI
     * thread. It returns at once when paging is fast and the page is not the selected one, and it
     * re-checks paging, activity state and distance from currentIndex before each costly step.
     */
    private void loadImage(final File imageFile, final int index,
            final ImageView view) {
        if (scrolling && index != currentPosition) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    // A bitmap already stored for this page skips decoding, but fitImage stays
                    // false, so it is shown with FIT_CENTER below.
                    Bitmap bitmap = bitmaps.get(index);
                    boolean fitImage = false;
                    if (bitmap == null || bitmap.isRecycled()) {
                        File file = imageFile;
                        try {
                            try {
                                if (scrolling) {
                                    if (index != currentPosition) {
                                        return;
                                    }
                                }
                                // For the URL-list types, a missing file is fetched; a null result
                                // throws so the catch below leaves bitmap null and the
                                // loading_failed image is used.
                                if (type == 1 || type == 0) {
                                    if (null == file) {
                                        file = downloadFile(pathList.get(index));
                                        if (file == null) {
                                            throw new NullPointerException();
                                        }
                                    }
                                }

                                // fails when there is no file to show
                                file.getName();
                                // Before decoding, the task stops when the activity is gone or the
                                // page is more than one away from currentIndex, because
                                // onPageSelected would recycle that bitmap anyway.
                                if (file.exists()) {

                                    if (!active) {
                                        return;
                                    }
                                    if (index < currentIndex - 1) {
                                        return;
                                    }
                                    if (index > currentIndex + 1) {
                                        return;
                                    }
                                    // An OutOfMemoryError from decoding is swallowed, leaving
                                    // bitmap null so the loading_failed image is shown.
                                    try {
                                        bitmap = decodeBitmap(file.getPath(), index);
                                    } catch (OutOfMemoryError error) {
                                    }
                                } else {
                                    // A path with no file on disk shows the bg_img_delete image,
                                    // which is then fitted like a real picture.
                                    bitmap = BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.bg_img_delete);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (OutOfMemoryError e2) {
                            e2.printStackTrace();
                        }
                        // Only a successfully decoded bitmap or the bg_img_delete image is fitted
                        // with a matrix; the loading_failed image falls back to FIT_CENTER without
                        // a touch listener.
                        if (bitmap != null) {
                            fitImage = true;
                        } else {
                            try {
                                bitmap = BitmapFactory.decodeResource(
                                        getResources(), R.drawable.loading_failed);
                                fitImage = false;
                            } catch (Error e) {
                            }
                        }
                    }
                    // When the user has paged away during a fast swipe the result is recycled and
                    // not stored.
                    if (scrolling && currentIndex != index) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }

                    // The bitmap is stored only while the activity is active; after onDestroy it
                    // is recycled instead.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (!active) {
                            bitmap.recycle();
                            return;
                        }
                        bitmaps.set(index, bitmap);
                    }
                    final boolean fitNeeded = fitImage;
                    // The Thread is never started; runOnUiThread only calls its run method on the
                    // UI thread, where the view can be changed.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmaps.get(index) != null
                                    && !bitmaps.get(index).isRecycled()) {
                                view.setImageBitmap(bitmaps.get(index));
                                // Fitted images switch to MATRIX, get fitted to the screen, record
                                // their fitted x scale in scales and get a new TouchListener;
                                // other images use FIT_CENTER.
                                if (fitNeeded) {
                                    view.setScaleType(ImageView.ScaleType.MATRIX);
                                    view.setScaleType(ImageView.ScaleType.MATRIX);
                                    view.setImageBitmap(bitmaps.get(index));
                                    fitImage(view, view.getDrawable());
                                    float values[] = new float[9];
                                    view.getImageMatrix().getValues(values);
                                    scales.set(index, values[0]);
                                    view.setOnTouchListener(new TouchListener());
                                } else {
                                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                            }
                        }
                    });
                    runOnUiThread(thread);
                } catch (Exception e) {
                }
            }
        };
        // Submitting after shutdown throws RejectedExecutionException, which propagates to the
        // caller.
        executor.submit(runnable);
    }

    /**
     * Translates gestures on a page: long press opens the save dialog for the URL-list types, and
     * a single tap ends the preview.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true makes TouchListener return before changing the matrix for the events
            // of a double tap.
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            if (type == 1 || type == 0) {
                showSaveDialog();
            }
            super.onLongPress(e);
        }

        /**
         * Type 2 just finishes; other types return pathList, including any downloaded or saved
         * local paths, as the result before finishing. Returning false lets TouchListener still
         * process the up event.
         */
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            if (type == 2) {
                finish();
                return true;
            } else {
                Intent it = new Intent(ExhibitionPreview.this,
                        WebpagePreview.class);
                it.putExtra("urllist", pathList);
                setResult(RESULT_OK, it);
                finish();
                return false;
            }
        }
    }

    /**
     * Pans a zoomed image with one finger (mode 1) and scales it with two (mode 2), then keeps it
     * within the view. After every event the resulting savedMatrix is set on the view, and each
     * event consumes the touch.
     */
    public class TouchListener implements View.OnTouchListener {
        Matrix savedMatrix = new Matrix();
        Matrix startMatrix = new Matrix();
        /**
         * Taken from the view's matrix on the first event, which is the fitted matrix, and
         * restored when the image is zoomed back to or below the fitted scale.
         */
        Matrix baseMatrix = null;
        /**
         * 0 means no gesture, 1 a one-finger drag and 2 a two-finger pinch.
         */
        int mode = 0;
        PointF startPointA = new PointF();
        PointF startPointB = new PointF();
        PointF pointA = null;
        PointF pointB = null;
        PointF lastPointA = null;
        PointF lastPointB = null;
        PointF touchDown = new PointF();
        PointF midPoint = new PointF();
        float oldDistance = 1f;
        /**
         * Sum of the angles measured between successive pinch events; reset on each up event.
         */
        Float totalAngle = 0f;
        float lastScale = 0;
        boolean enabled = true;
        long lastDownTime = 0;

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Events the gesture detector consumes, such as a double tap, do not move the image.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            if (dialogShowing) {
                return true;
            }
            try {
                ImageView view = (ImageView) v;
                logEvent(event);
                // Filled only once per listener, so a listener created after a refit captures the
                // new fitted matrix.
                if (baseMatrix == null) {
                    baseMatrix = new Matrix(view.getImageMatrix());
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // The current matrix becomes both the drag start and the working matrix,
                        // and the finger position is kept so moves translate by the offset from
                        // here.
                        savedMatrix.set(view.getImageMatrix());
                        startMatrix.set(savedMatrix);
                        touchDown.set(event.getX(), event.getY());
                        mode = 1;
                        downPoint = new float[] {
                                event.getX(), event.getY()
                        };
                        lastTouchPoint = downPoint;
                        lastDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        longPressed = false;
                        // Lifting a finger ends the gesture before the zoom limits below are
                        // applied.
                        mode = 0;
                        pointA = null;
                        pointB = null;
                        totalAngle = 0f;
                        float[] values = new float[9];
                        view.getImageMatrix().getValues(values);
                        float endScale = values[0];
                        float startScale = scales.get(currentIndex);
                        // Zoomed out to the fitted scale or less, the image snaps back to its
                        // fitted matrix and the pager's left and right flags are turned on again.
                        if (endScale <= startScale) {
                            savedMatrix.set(baseMatrix);
                            pager.setLeft(true);
                            pager.setRight(true);
                        }

                        // More than five times the fitted scale is reduced to exactly five times
                        // around the last pinch midpoint. For example, with a fitted scale of 0.5
                        // and an end scale of 3.0 the factor is 2.5 / 3.0, about 0.83, giving 2.5.
                        if (endScale > startScale * 5) {
                            savedMatrix.postScale(startScale * 5 / endScale,
                                    startScale * 5 / endScale, midPoint.x,
                                    midPoint.y);
                        }
                    }
                    // falls through so that the bounds below are applied as well
                    case MotionEvent.ACTION_MOVE: {
                        // Mode is already 0 on an up event, so this branch and the pinch branch
                        // only run on moves.
                        if (mode == 1) {
                            lastTouchPoint = new float[] {
                                    event.getX(), event.getY()
                            };
                            float values1[] = new float[9];
                            startMatrix.getValues(values1);
                            // Dragging is ignored while the image is not zoomed past its fitted
                            // scale; break leaves the switch, so the bounds checks below are
                            // skipped.
                            if (values1[0] <= scales.get(currentIndex)) {
                                break;
                            }
                            savedMatrix.set(startMatrix);
                            savedMatrix.postTranslate(event.getX()
                                    - touchDown.x, event.getY()
                                    - touchDown.y);
                        } else if (mode == 2) {
                            // During a pinch the pager's left and right flags are turned off.
                            pager.setLeft(false);
                            pager.setRight(false);
                            // The scale is the ratio of the current finger distance to the
                            // distance at pointer down, applied to the start matrix. For example,
                            // 200 px growing to 300 px scales by 1.5 around the midpoint.
                            float newDistance = spacing(event);
                            if (newDistance > 10f) {
                                savedMatrix.set(startMatrix);
                                float scale = (newDistance / oldDistance);
                                Matrix matrix = new Matrix(savedMatrix);
                                matrix.postScale(scale, scale, midPoint.x,
                                        midPoint.y);

                                float[] values = new float[9];
                                matrix.getValues(values);
                                savedMatrix.postScale(scale, scale, midPoint.x,
                                        midPoint.y);
                                startPointA.set(event.getX(0),
                                        event.getY(0));
                                startPointB.set(event.getX(1),
                                        event.getY(1));
                                float degrees = (float) angleBetween(lastPointA,
                                        lastPointB, startPointA, startPointB);
                                totalAngle += new Float(degrees);

                                lastPointA.set(event.getX(0), event.getY(0));
                                lastPointB.set(event.getX(1), event.getY(1));
                                float values1[] = new float[9];
                                savedMatrix.getValues(values1);
                                // Below half the fitted scale the matrix is replaced by a pure
                                // scale of exactly half, since setScale overwrites the copy of
                                // baseMatrix; the bounds checks below then move it into place.
                                if (values1[0] < (scales.get(currentIndex) * .5)) {
                                    savedMatrix.set(baseMatrix);
                                    savedMatrix.setScale(scales
                                            .get(currentIndex) * 0.5f, scales
                                            .get(currentIndex) * 0.5f);
                                }
                            }
                        }
                        float[] values1 = new float[9];
                        savedMatrix.getValues(values1);
                        float endScale = values1[0];
                        float startScale = scales.get(currentIndex);
                        float values2[] = new float[9];
                        startMatrix.getValues(values2);

                        // A hard cap of nine times the fitted scale holds while moving. For
                        // example, a fitted scale of 0.5 and an end scale of 6 give a factor of
                        // 4.5 / 6 = 0.75.
                        if (endScale > startScale * 9) {
                            savedMatrix.postScale(startScale * 9 / endScale,
                                    startScale * 9 / endScale, midPoint.x,
                                    midPoint.y);
                        }
                        // Mapping the drawing rect's top-left point and the drawable's intrinsic
                        // size through savedMatrix gives the image's on-screen corners when the
                        // view is not scrolled.
                        Rect recDraw = new Rect();
                        view.getDrawingRect(recDraw);
                        float[] leftTopValues = new float[] {
                                recDraw.left, recDraw.top
                        };
                        float[] leftTopValuesDst = new float[leftTopValues.length];
                        savedMatrix.mapPoints(leftTopValuesDst, leftTopValues);

                        float[] bottomRightValues = new float[] {
                                view.getDrawable().getIntrinsicWidth(),
                                view.getDrawable().getIntrinsicHeight()
                        };
                        float[] bottomRightValuesDst = new float[bottomRightValues.length];
                        savedMatrix.mapPoints(bottomRightValuesDst,
                                bottomRightValues);
                        float width = bottomRightValuesDst[0]
                                - leftTopValuesDst[0];
                        float height = bottomRightValuesDst[1]
                                - leftTopValuesDst[1];
                        boolean imageWidthGtScreenWidth = width > recDraw.right;

                        // For an image narrower than the view, screnCenterX is the left edge and
                        // imageCenterX the right edge at which it would be centred. For example, a
                        // 1080 px view and a drawn width of 720 px give 180 and 900.
                        float imageCenterX = (recDraw.right + view
                                .getDrawable().getIntrinsicWidth() * endScale) / 2;
                        float screnCenterX = (recDraw.right - view
                                .getDrawable().getIntrinsicWidth() * endScale) / 2;

                        // An image wider than the view whose left edge has moved inside the view
                        // is pulled back flush left, and paging to the left is enabled unless a
                        // pinch is in progress.
                        if (leftTopValuesDst[0] >= recDraw.left
                                && bottomRightValuesDst[0] >= recDraw.right
                                && imageWidthGtScreenWidth) {

                            savedMatrix.postTranslate(-leftTopValuesDst[0], 0);

                            if (mode != 2) {
                                pager.setLeft(true);
                            }
                        } else if (bottomRightValuesDst[0] <= recDraw.right
                                && leftTopValuesDst[0] <= recDraw.left
                                && imageWidthGtScreenWidth) {

                            savedMatrix.postTranslate(recDraw.right
                                    - bottomRightValuesDst[0], 0);

                            if (mode != 2) {
                                pager.setRight(true);
                            }
                        } else if (leftTopValuesDst[0] >= screnCenterX
                                && bottomRightValuesDst[0] >= imageCenterX
                                && !imageWidthGtScreenWidth) {
                            savedMatrix.postTranslate(-(leftTopValuesDst[0]
                                    - screnCenterX), 0);

                            if (mode != 2) {
                                pager.setLeft(true);
                            }

                        } else if (bottomRightValuesDst[0] <= imageCenterX
                                && leftTopValuesDst[0] <= screnCenterX
                                && !imageWidthGtScreenWidth) {

                            savedMatrix.postTranslate(
                                    -(bottomRightValuesDst[0] - imageCenterX),
                                    0);
                            if (mode != 2) {
                                pager.setRight(true);
                            }

                        } else if (mode != 2) {

                            pager.setLeft(false);
                            pager.setRight(false);

                        }
                        // The same rules apply vertically: a taller image has gaps at the top or
                        // bottom closed, and a shorter one is centred by placing its bottom at
                        // imageCenterY.
                        boolean imageHeightGtScreenHeight = height > recDraw.bottom;
                        float imageCenterY = (recDraw.bottom + view
                                .getDrawable().getIntrinsicHeight() * endScale) / 2;
                        if (bottomRightValuesDst[1] > recDraw.bottom
                                && leftTopValuesDst[1] > recDraw.top
                                && imageHeightGtScreenHeight) {
                            savedMatrix.postTranslate(0, -leftTopValuesDst[1]);
                        } else if (bottomRightValuesDst[1] < recDraw.bottom
                                && leftTopValuesDst[1] < recDraw.top
                                && imageHeightGtScreenHeight) {
                            savedMatrix.postTranslate(0, recDraw.bottom
                                    - bottomRightValuesDst[1]);
                        } else if (bottomRightValuesDst[1] != imageCenterY
                                && !imageHeightGtScreenHeight) {

                            savedMatrix.postTranslate(0,
                                    -(bottomRightValuesDst[1] - imageCenterY));
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        longPressed = false;
                        // A pinch only starts when the two fingers are more than 10 px apart,
                        // which keeps the distance ratio away from tiny divisors.
                        oldDistance = spacing(event);
                        if (oldDistance > 10f) {
                            // The working matrix becomes the pinch start, and the midpoint and
                            // both finger positions are stored for scaling and angle tracking.
                            startMatrix.set(savedMatrix);
                            midPoint(midPoint, event);
                            mode = 2;
                            pointA = new PointF();
                            pointB = new PointF();
                            pointA.set(event.getX(0), event.getY(0));
                            pointB.set(event.getX(1), event.getY(1));
                            lastPointA = new PointF();
                            lastPointB = new PointF();
                            lastPointA.set(event.getX(0), event.getY(0));
                            lastPointB.set(event.getX(1), event.getY(1));
                        }
                        break;
                    default:
                        break;
                }
                // Applied for each handled event, including up events, so limits and snapping take
                // effect when the finger lifts.
                view.setImageMatrix(savedMatrix);
                float[] lastValues = new float[9];
                view.getImageMatrix().getValues(lastValues);
            } catch (Exception ex) {

            }
            return true;
        }
    }

    /**
     * Euclidean distance between the first two pointers; for example (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onDestroy() {
        // active is cleared first, unless a newer preview has set it again, so that loads still
        // running recycle their result instead of storing it.
        if (messageHandler == ownHandler) {
            active = false;
        }
        // shutdown stops new submissions but lets queued loads run; they see active is false and
        // recycle what they decode.
        executor.shutdown();
        // All remaining bitmaps are recycled and both per-page lists emptied.
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap temp = bitmaps.get(i);
            if (temp != null && !temp.isRecycled()) {
                temp.recycle();
                bitmaps.set(i, null);
            }
        }
        bitmaps.clear();
        scales.clear();
        System.gc();
        super.onDestroy();
    }

    /**
     * Message 1 ends the activity, 2 runs a deferred page load, 3 opens the save dialog and 4
     * closes the double-click window.
     */
    public class PreviewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                case 2:
                    // The page index comes from the message bundle, and indexes outside bitmaps
                    // are ignored.
                    int hasLoadIndex = msg.getData().getInt("index");
                    if (hasLoadIndex < bitmaps.size()) {
                        if (hasLoadIndex < hasLoadIndex - 1
                                && hasLoadIndex > hasLoadIndex + 1) {
                            return;
                        }
                        // A deferred load runs only if the page still has no bitmap and its view
                        // is still attached to the pager; it clears scrolling first so loadImage
                        // does not skip it.
                        if (bitmaps.get(hasLoadIndex) == null
                                || bitmaps.get(hasLoadIndex).isRecycled()) {
                            View realView = pager.findViewWithTag(hasLoadIndex);
                            if (realView != null) {
                                scrolling = false;
                                ImageView iv = (ImageView) realView
                                        .findViewById(R.id.local_pager_image);
                                LocalFile item = items.get(hasLoadIndex);
                                loadImage(item != null ? item.getFile() : null,
                                        hasLoadIndex, iv);

                            }

                        }

                    }
                    break;
                case 3:
                    showSaveDialog();
                    break;
                case 4:
                    // Sent one second after a first click, this reset makes the next click start a
                    // new double-click window.
                    lastClickTime = 0;
                    tapPoint.set(0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the bitmap for a page: the cached copy keyed by path hash and last-modified time if
     * ImageUtils2.loadCachedBitmap returns one, otherwise the file decoded with a long side of at
     * most 1500 px and rotated by its EXIF orientation. The decoded result is saved back to the
     * cache, and the item's selected flag records whether that save succeeded. Returns null when
     * the EXIF or cache step throws.
     */
    private Bitmap decodeBitmap(String imageFilePath, int index) {
        long pathHash = items.get(index).getPathHash();
        String imageFile = items.get(index).getPath();
        // -1 means the item has no path hash yet, so it is computed from the path.
        if (pathHash == -1) {
            pathHash = ImageUtils2.computePathHash(imageFile);
        }
        Bitmap bitmap = ImageUtils2.loadCachedBitmap(this, pathHash, items.get(index)
                .getLastModified(), false);
        int degree = 0;
        if (bitmap == null) {
            BitmapFactory.Options option = null;
            option = new BitmapFactory.Options();
            option.inPurgeable = true;
            option.inInputShareable = true;
            // Paths not ending in "png" (case-sensitive) decode as RGB_565, at two bytes per
            // pixel; png files keep alpha with ARGB_8888.
            if (!imageFilePath.endsWith("png")) {
                option.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, option);
            int imageWidth = option.outWidth;
            int imageHeight = option.outHeight;
            int sampleSize = 1;
            // Sampling starts only when the image is larger than the screen in some direction and
            // its long side exceeds 1500. For example, 4000 x 3000 gives 3 for both sides, and
            // 4000 / 3 = 1333 is within the limit, so 3 is kept.
            if (screenWidth < imageWidth || screenHeight < imageHeight) {
                if (Math.max(imageWidth, imageHeight) > 1500) {
                    int wSR = computeSampleSize(imageWidth, 1500);
                    int hSR = computeSampleSize(imageHeight, 1500);
                    sampleSize = Math.min(wSR, hSR);
                    if (Math.max(imageWidth / sampleSize, imageHeight
                            / sampleSize) > 1500) {
                        sampleSize = Math.max(wSR, hSR);
                    }
                }
            }
            option.inSampleSize = sampleSize;
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, option);
            // Each increment re-runs the bounds decode, so the loop tests the size the decoder
            // reports for the current inSampleSize until the long side is 1500 or less.
            while (Math.max(option.outWidth, option.outHeight) > 1500) {
                option.inSampleSize++;
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFilePath, option);
            }

            try {
                option.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(imageFilePath, option);

            } catch (OutOfMemoryError error) {
                // On running out of memory the decode is retried once with the next sample size; a
                // second OutOfMemoryError goes up to loadImage.
                option.inSampleSize++;
                option.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(imageFilePath, option);
            }
            try {
                // Only the 90, 180 and 270 degree EXIF orientations rotate; any other value, or a
                // missing tag read as -1, keeps degree at 0.
                ExifInterface exif = new ExifInterface(imageFilePath);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, -1);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // This is integer division. A rotated 1000 x 1500 bitmap gets a factor of 1,
                    // and only sides differing at least twofold enlarge, never past a long side of
                    // 1500; 500 x 1500 stays at 1.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        matrix.setScale(Math.min(bitmap.getWidth() / bitmap.getHeight(),
                                1500f / bitmap.getWidth()),
                                Math.min(bitmap.getWidth() / bitmap.getHeight(),
                                1500f / bitmap.getWidth()));
                    } else {
                        matrix.setScale(Math.min(bitmap.getHeight() / bitmap.getWidth(),
                                1500f / bitmap.getHeight()),
                                Math.min(bitmap.getHeight() / bitmap.getWidth(),
                                1500f / bitmap.getHeight()));
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // Setting the selected flag from the save result makes onPageSelected use the
                    // shorter 200 ms fast-paging window for this item later.
                    boolean success = ImageUtils2.saveCachedBitmap(this, pathHash, items
                            .get(index).getLastModified(), bitmap, false);
                    items.get(index).setSelected(success);
                } else {
                    boolean success = ImageUtils2.saveCachedBitmap(this, pathHash, items.get(
                            index).getLastModified(), bitmap, false);
                    items.get(index).setSelected(success);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while reading EXIF data or caching discards the bitmap, and
                // loadImage then shows the loading_failed image.
                bitmap = null;
            }

        }
        return bitmap;
    }

    /**
     * Returns one plus the number of halvings needed to bring size below maxSize. For example,
     * 3000 against 1500 halves to 1500 and then 750, returning 3; a size already below maxSize
     * returns 1.
     */
    private int computeSampleSize(int size, int maxSize) {
        int sampleSize = 1;
        while (size >= maxSize) {
            size /= 2;
            sampleSize++;
        }
        return sampleSize;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Message msg = new Message();
        msg.what = 3;
        // pageFlag is reset to 0 each time the activity resumes.
        pageFlag = 0;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only when no status bar height is known yet, the top of the visible display frame is
        // used as that height, and the screen size is recomputed without it.
        if (statusBarHeight == 0) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            screenHeight = getWindowManager().getDefaultDisplay().getHeight()
                    - statusBarHeight;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation values other than landscape and portrait leave the field as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        }
        pager.setLeft(true);
        pager.setRight(true);
        // After rotation the fit box is recomputed, and the current page and its neighbours are
        // refitted with new baseline scales.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight()
                - statusBarHeight;
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            View view2 = pager.findViewWithTag(i);
            if (view2 != null) {
                ImageView iv = (ImageView) view2
                        .findViewById(R.id.local_pager_image);
                if (iv.getDrawable() != null) {
                    fitImage(iv, iv.getDrawable());
                    float values[] = new float[9];
                    iv.getImageMatrix().getValues(values);
                    scales.set(i, values[0]);
                    // A new listener is attached so its baseMatrix is taken from the refitted
                    // matrix, not the old one.
                    iv.setOnTouchListener(new TouchListener());
                }

            }
        }

    }

    /**
     * Writes the average of the first two pointers into p, the pivot that pinch scaling uses.
     */
    private void midPoint(PointF p, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        p.set(x / 2, y / 2);
    }

    /**
     * Signed angle in degrees between the line p1-p2 and the line p3-p4.
     */
    public double angleBetween(PointF p1, PointF p2, PointF p3, PointF p4) {
        // The cosine of the angle comes from the dot product of the two direction vectors, clamped
        // to [-1, 1] against float rounding before acos. For example, (0,0)-(1,0) against
        // (0,0)-(1,1) gives a cosine of about 0.707, acos of 0.785 rad, and about 45 degrees with
        // 180 / 3.142; slope2 of 1 exceeds slope of 0, so the result is positive.
        float x1 = p2.x - p1.x;
        float y1 = p2.y - p1.y;
        float x2 = p4.x - p3.x;
        float y2 = p4.y - p3.y;
        float slope = (p2.y - p1.y) / (p2.x - p1.x);
        float slope2 = (p4.y - p3.y) / (p4.x - p3.x);
        double degrees = (x1 * x2 + y1 * y2)
                / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        if (degrees > 1) {
            degrees = 1;
        }
        if (degrees < -1) {
            degrees = -1;
        }
        degrees = Math.acos(degrees);
        return slope2 > slope ? degrees * 180d / 3.142d : -degrees * 180d / 3.142d;
    }

    /**
     * Fills items from the intent extras according to type, one entry per page.
     */
    private void loadItems() {
        if (type == 1 || type == 0) {
            pathList = (ArrayList<String>) getIntent().getSerializableExtra(
                    "urllist");
            if (pathList != null) {
                for (int i = 0; i < pathList.size(); i++) {
                    // Entries starting with "http" get a null item, which loadImage later fills
                    // through downloadFile; other entries are wrapped as local files.
                    if (pathList.get(i).startsWith("http")) {
                        items.add(null);
                    } else {
                        LocalFile file = new LocalFile();
                        file.setFile(new File(pathList.get(i)));
                        file.setIndex(0);
                        items.add(file);
                    }
                }
            }
        } else {
            ArrayList<File> fileList = (ArrayList<File>) getIntent()
                    .getSerializableExtra("filelist");
            for (int i = 0; i < fileList.size(); i++) {
                LocalFile file = new LocalFile();
                File f = fileList.get(i);
                file.setFile(f);
                file.setIndex(0);
                // For the file-list type, an item's selected flag records whether its cached file
                // already exists, which shortens the fast-paging window in onPageSelected.
                boolean exist = ImageUtils2.getCachedFile(this, file.getPathHash(), file
                        .getLastModified(), false).exists();
                file.setSelected(exist);
                items.add(file);
            }
        }
    }

    /**
     * Scales the drawable uniformly so it fits inside the screen box and centres it, storing the
     * matrix in imageMatrix and scale. For example, a 2000 x 1500 drawable on 1080 x 1800 gives
     * scale min(0.54, 1.2) = 0.54, a drawn size of 1080 x 810 and dy = 900 - 405 = 495.
     */
    public void fitImage(ImageView imageView, Drawable d) {
        imageMatrix = new Matrix();
        // postScale also scales this starting translation, so the final offset is dx or dy plus
        // scale.
        imageMatrix.setTranslate(1f, 1f);
        scale = 1f;
        float sw = (float) screenWidth / d.getIntrinsicWidth();
        float sh = (float) screenHeight / d.getIntrinsicHeight();
        scale = Math.min(sw, sh);
        imageMatrix.postScale(scale, scale);
        imageView.setImageMatrix(imageMatrix);
        float dx = (screenWidth / 2f) - d.getIntrinsicWidth() * scale / 2f;
        float dy = (screenHeight / 2f) - d.getIntrinsicHeight() * scale / 2f;
        imageMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * Returns a local file for a path or URL and updates items, and for URLs pathList as well,
     * with the result. A path not starting with "http" is used as is; a URL is streamed into a
     * time-named file in the web preview temporary directory.
     */
    private File downloadFile(String url) {
        File f = null;
        if (!url.startsWith("http")) {
            f = new File(url);
            int index = pathList.indexOf(url);
            if (index != -1) {
                LocalFile item = new LocalFile();
                item.setFile(f);
                item.setIndex(0);
                items.set(index, item);
            }
        } else {
            f = new File(StorageUtils.getWebPreviewTmpDirectory(this), "pai_" + System
                    .currentTimeMillis());
            InputStream is = null;
            OutputStream os = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url)
                        .openConnection();
                // Connecting may take up to 3 s and each read up to 30 s; the body is copied in
                // 200-byte chunks.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(30000);
                is = conn.getInputStream();
                byte[] body = new byte[200];
                os = new FileOutputStream(f);
                int len = 0;
                while ((len = is.read(body, 0, 200)) != -1) {
                    os.write(body, 0, len);
                }
                os.close();
                // On success the URL in pathList is replaced by the local path, so later lookups
                // and the result intent use the file.
                if (f.exists()) {
                    int index = pathList.indexOf(url);
                    if (index != -1) {
                        pathList.set(index, f.getPath());
                    }
                    LocalFile item = new LocalFile();
                    item.setFile(f);
                    item.setIndex(0);
                    items.set(index, item);
                }
            } catch (Exception ex) {

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }

            }
            // Any exception during download is swallowed, and the caller gets the file only if it
            // exists on disk, otherwise null.
            if (!f.exists()) {
                f = null;
            }
        }
        return f;
    }

    private void showSaveDialog() {
        // An item still null, meaning an undownloaded URL, shows no dialog.
        final LocalFile item = items.get(currentIndex);
        if (null == item) {
            return;
        }
        // The dialog is built once and reused; only its show and dismiss listeners are replaced on
        // each call.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pai_save_title)
                    .setItems(
                            new String[] {
                                getText(R.string.pai_save_message).toString()
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    LocalFile file = items
                                            .get(currentIndex);
                                    // A path containing "ez_edit" is reported as already saved and
                                    // is not copied.
                                    if (file.getPath().contains("ez_edit")) {
                                        DialogUtils.showShortToast(
                                                ExhibitionPreview.this,
                                                getString(R.string.file_had_saved));
                                        return;
                                    }
                                    File source = new File(
                                            pathList.get(currentIndex));
                                    // The copy goes into ImageUtils2.getSaveDirectory() under a
                                    // name that includes the current time in milliseconds, with a
                                    // ".jpg" suffix whatever the source format.
                                    File target = new File(ImageUtils2.getSaveDirectory(),
                                            "pai_" + System.currentTimeMillis() + ".jpg");
                                    ImageUtils2.copyFile(ExhibitionPreview.this,
                                            source, target);
                                    if (target.exists()) {
                                        saveToGallery(target);
                                        DialogUtils.showShortToast(
                                                ExhibitionPreview.this,
                                                getString(R.string.preview_download_ok));
                                        // indexOf finds the first equal entry, so when pathList
                                        // holds the same path twice, only the first entry and its
                                        // item are pointed at the saved copy.
                                        int index = pathList.indexOf(pathList
                                                .get(currentIndex));
                                        if (index != -1) {
                                            pathList.set(index, target.getPath());
                                            items.get(index).setFile(target);
                                        }
                                    } else {
                                        DialogUtils.showShortToast(
                                                ExhibitionPreview.this,
                                                getString(R.string.preview_download_failed));
                                    }
                                }
                            }).create();
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // While the dialog is up, paging is turned off if it was on, and the earlier state
                // is kept in canSlide for the dismiss listener.
                dialogShowing = true;
                canSlide = pager.isLeftEnabled();
                if (canSlide) {
                    pager.setLeft(false);
                    pager.setRight(false);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogShowing = false;
                if (canSlide) {
                    pager.setLeft(true);
                    pager.setRight(true);
                }
            }
        });
        dialog.show();
    }

    private void saveToGallery(File f) {
        long id = ImageUtils2.queryMediaId(getBaseContext().getContentResolver(), f);
        // Only files absent from the media store are inserted, unless the name is a
        // video. The new entry goes first in the bucket whose path matches the parent folder.
        if (id == -1) {
            if (f.exists()) {
                if (EZApplication.shareManager.isVideoFile(f.getName())) {
                    return;
                }
                int imageId = ImageUtils2.insertMedia(getBaseContext()
                        .getContentResolver(), f);
                String parentPath = f.getParent();
                // A slash is appended to parentPath when a bucket path ends with one, so
                // "/sdcard/DCIM" matches a bucket stored as "/sdcard/DCIM/"; the first matching
                // bucket gets the new entry and its count is refreshed.
                for (int i = 0; i < BucketLoader.buckets.size(); i++) {
                    Folder bucket = BucketLoader.buckets.get(i);
                    if (bucket.getPath().endsWith("/")
                            && !parentPath.endsWith("/")) {
                        parentPath += "/";
                    }
                    if (parentPath.equals(bucket.getPath())) {
                        ImageInfo info = new ImageInfo();
                        info.setPath(f.getPath());
                        info.setDisplayName(f.getName());
                        info.setImageId(imageId);
                        info.setSize((int) f.length());
                        info.setDateModified(f.lastModified());
                        info.setDateAdded(f.lastModified());
                        bucket.getImages().add(0, info);
                        bucket.setCount(bucket.getImages().size());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Time of the first click in a pending double click, or 0 when no click is pending.
     */
    long lastClickTime = 0;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A first click opens a one-second window, closed by message 4; a second click inside
            // it exits exactly like the back key.
            if (lastClickTime == 0) {
                lastClickTime = System.currentTimeMillis();
                messageHandler.sendEmptyMessageDelayed(4, 1000);
            } else {
                if ((System.currentTimeMillis() - lastClickTime) < 1000) {
                    lastClickTime = 0;
                    if (type == 2) {
                        finish();
                    } else {
                        Intent it = new Intent(ExhibitionPreview.this,
                                WebpagePreview.class);
                        it.putExtra("urllist", pathList);
                        setResult(RESULT_OK, it);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back ends the preview, and for types other than 2 it returns pathList as the result;
        // every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (type == 2) {
                finish();
            } else {
                Intent it = new Intent(ExhibitionPreview.this,
                        WebpagePreview.class);
                it.putExtra("urllist", pathList);
                setResult(RESULT_OK, it);
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void logEvent(MotionEvent ev) {
        // Builds a text line naming the masked action and each pointer's id and position; the
        // table covers action codes 0 to 9.
        String[] touchEvents = new String[] {
                "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
        };
        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(touchEvents[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // For pointer down and up, the shifted action value gives the id of the pointer that
            // changed.
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(ev.getPointerId(i));
            sb.append(")=").append((int) ev.getX(i));
            sb.append(",").append((int) ev.getY(i));
            if (i + 1 < ev.getPointerCount()) {
                sb.append(";");
            }
        }
        sb.append("]");
    }
}

/*
 * Feeds a ListView that shows a photo list as a grid: row 0 holds the first image, square at two
 * column widths, and each later row holds the next pair of images side by side. getView inflates a
 * fresh row, tags it with its row number and tags each ImageView with its list index as a string,
 * then asks loadImage for a bitmap. A cached bitmap is set at once; otherwise a background thread
 * decodes a thumbnail and hands it to the callback on the UI thread, after posting recyclePart to
 * free rows far from the last one built. onClick reads the image tag back and, depending on the
 * host activity's name and the shared static bundle and flags, adds the image to the share bar,
 * sends its path back through a handler, or opens an editor.
 */
package com.lz.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lz.R;
import com.lz.imageview.AppUtil;
import com.lz.imageview.download.LocalFile;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ImgGridViewAdapter extends BaseAdapter implements View.OnClickListener {

    public static int startPostion = 0;
    public static int endPosition = 0;
    /**
     * Read in onClick: the shared MeituFolderSelectActivity bundle is answered only while this is
     * 0, and it is set back to 0 after the editor starts.
     */
    public static int backtag = 0;
    /**
     * Set by onClick to the list index of the last image tapped while clickable; -1 until then.
     */
    public static int clickposition = -1;
    public static int remFoldPosition = 0;
    /**
     * Shared by every adapter instance: each loader thread holds it for its whole run, so
     * thumbnails are decoded one at a time.
     */
    public static Object imageLock = new Object();

    private List<Images> imagesList;
    private Context context;
    private ParentActivity parentActivity;
    /**
     * Row number most recently passed to getView; loader threads read it later to decide which
     * rows still count as on screen.
     */
    public int currentPostion = 0;
    ListView listView;
    /**
     * False until the handler's delayed message arrives, about 600 ms after construction; until
     * then taps are ignored unless the bottom bar is visible.
     */
    Boolean clickable = false;
    /**
     * Loads requested while this is 0 are dropped if it becomes 1 before their thread runs; see
     * loadImage.
     */
    public int state;
    /**
     * 根据Activity和图片列表创建适配器
     */
    public ImgGridViewAdapter(ParentActivity parentActivity,
                              List<Images> imageList, ListView lview) {
        this.context = parentActivity;
        this.listView = lview;
        this.imagesList = imageList;
        // A null list is replaced with an empty one so getCount returns 0 instead of failing.
        if (imagesList == null) {
            this.imagesList = new ArrayList<Images>();
        }
        this.parentActivity = parentActivity;
        // The handler field is initialized before this constructor body runs, so the delayed
        // message can be queued here.
        handler.sendEmptyMessageDelayed(0, 600);
        state = 0;
    }

    public void setImageList(List<Images> imgeList) {
        this.imagesList = imgeList;
    }

    /**
     * Maps a row number to the list index of its left image: row k starts at 2k-1, so row 1 shows
     * images 1 and 2 and row 2 shows 3 and 4. With zero or one image it returns 0.
     */
    private int getImageIndex(int position) {
        int index = position * 2 - 1;
        if (imagesList.size() <= 1) {
            index = 0;
        }
        return index;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Row 0 holds one image and every other row two, so the count is 1 plus the remaining size-1
     * images halved and rounded up. Example: 6 images give 6/2+1 = 4 rows (0 | 1,2 | 3,4 | 5); 5
     * images give 4/2+1 = 3 rows.
     */
    public int getCount() {
        if (!(imagesList.size() == 1 || imagesList.size() == 0)) {
            if ((imagesList.size() - 1) % 2 == 0) {
                return (imagesList.size() - 1) / 2 + 1;
            } else {
                return imagesList.size() / 2 + 1;
            }
        } else {
            return imagesList.size();
        }
    }

    public Object getItem(int position) {
        int imageIndex = getImageIndex(position);
        return imagesList.get(imageIndex);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Bound to the looper of the thread that builds the adapter; its only message turns clickable
     * on.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            clickable = true;
        }
    };

    /**
     * A new row is inflated on every call instead of reusing convertView, so the row and image
     * tags always match the current index.
     */
    public View getView(int index, View convertView, ViewGroup parent) {

        currentPostion = index;
        Images[] iimages = null;
        View view = null;
        // Row 0 uses the single-image layout, two column widths square; other rows are two column
        // widths wide and one tall.
        boolean isFirstLine = index == 0;
        ImageView photoImageViews[] = null;

        if (isFirstLine) {
            view = LayoutInflater.from(parentActivity).inflate(
                    R.layout.imageitem, null);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ((ParentActivity) parentActivity).columnWidth * 2,
                    ((ParentActivity) parentActivity).columnWidth * 2));
            iimages = new Images[1];
            iimages[0] = imagesList.get(index);
        } else {
            view = LayoutInflater.from(parentActivity).inflate(
                    R.layout.imageitem2, null);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ((ParentActivity) parentActivity).columnWidth * 2,
                    ((ParentActivity) parentActivity).columnWidth));
            iimages = new Images[2];
            int realIndex = getImageIndex(index);
            iimages[0] = imagesList.get(realIndex);
            // The last row of an even-sized list has only a left image; iimages[1] stays null and
            // is skipped when loading.
            if (realIndex + 1 < imagesList.size()) {
                iimages[1] = imagesList.get(realIndex + 1);
            }
        }
        // Row views carry their Integer row number so imageClear can find them through
        // findViewWithTag.
        view.setTag(index);

        // 设置图片
        if (isFirstLine) {
            photoImageViews = new ImageView[1];
            photoImageViews[0] = (ImageView) view
                    .findViewById(R.id.share_select_photo);
            photoImageViews[0].setLayoutParams(new RelativeLayout.LayoutParams(
                    ((ParentActivity) parentActivity).columnWidth * 2,
                    ((ParentActivity) parentActivity).columnWidth * 2));
            photoImageViews[0].setImageResource(R.drawable.img_back);
            photoImageViews[0].setOnClickListener(this);
            // Image views carry their list index as a String; onClick parses it back, so these
            // tags must stay numeric strings.
            photoImageViews[0].setTag(0 + "");
        } else {
            int realIndex = getImageIndex(index);
            photoImageViews = new ImageView[2];
            LinearLayout[] linears = new LinearLayout[2];
            linears[0] = (LinearLayout) view
                    .findViewById(R.id.share_select_layout1);
            linears[1] = (LinearLayout) view
                    .findViewById(R.id.share_select_layout2);
            photoImageViews[0] = (ImageView) view
                    .findViewById(R.id.share_select_photo1);
            photoImageViews[1] = (ImageView) view
                    .findViewById(R.id.share_select_photo2);
            linears[0]
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            ((ParentActivity) parentActivity).columnWidth,
                            ((ParentActivity) parentActivity).columnWidth));
            // Padding of 5 on each side is why the image inside is sized columnWidth - 10.
            linears[0].setPadding(5, 5, 5, 5);
            photoImageViews[0]
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            ((ParentActivity) parentActivity).columnWidth - 10,
                            ((ParentActivity) parentActivity).columnWidth - 10));
            // The placeholder stays until a bitmap arrives, either from the cache below or later
            // through the callback.
            photoImageViews[0].setImageResource(R.drawable.img_back);
            photoImageViews[0].setTag(realIndex + "");
            photoImageViews[0].setOnClickListener(this);

            iimages[0] = imagesList.get(realIndex);
            if (realIndex + 1 < imagesList.size()) {
                linears[1]
                        .setLayoutParams(new LinearLayout.LayoutParams(
                                ((ParentActivity) parentActivity).columnWidth,
                                ((ParentActivity) parentActivity).columnWidth));
                linears[1].setPadding(5, 5, 5, 5);
                photoImageViews[1]
                        .setLayoutParams(new LinearLayout.LayoutParams(
                                ((ParentActivity) parentActivity).columnWidth - 10,
                                ((ParentActivity) parentActivity).columnWidth - 10));
                photoImageViews[1].setImageResource(R.drawable.img_back);
                photoImageViews[1].setTag((realIndex + 1) + "");
                photoImageViews[1].setOnClickListener(this);
            }
        }

        if (iimages != null) {
            // Images are requested only while the activity's IMGDOWLODING flag is set; otherwise
            // rows keep the placeholder.
            if (ParentActivity.IMGDOWLODING) {
                for (int i = 0; i < iimages.length; i++) {
                    if (iimages[i] == null)
                        continue;
                    CallbackImpl callback = new CallbackImpl(photoImageViews[i], 3);
                    // Snapshot of state at request time; the loader thread compares it with the
                    // live state when it runs.
                    int mystate = 0;
                    if (state == 0)
                        mystate = 0;
                    else
                        mystate = 1;
                    Bitmap bmp = this.loadImage(
                            index,
                            iimages[i].get_data(),
                            iimages[i].get_id(),
                            callback,
                            ((ParentActivity) parentActivity).columnWidth - 10,
                            ((ParentActivity) parentActivity).columnWidth - 10,
                            mystate);

                    // A null result means the thumbnail is being loaded in the background and will
                    // reach this ImageView through the callback.
                    if (bmp == null || bmp.isRecycled())
                        continue;

                    photoImageViews[i].setImageBitmap(bmp);
                }
            }
        }
        return view;
    }

    /**
     * Recycles cached bitmaps of every row outside [start, end], both bounds inclusive; row 0 is
     * never touched since the loop starts at 1. Example: with 20 rows and a window of 3 to 13,
     * rows 1-2 and 14-19 are freed.
     */
    public void recyclePart(int start, int end) {

        if (start < 0 || end < 0 || listView == null)
            return;

        for (int k = 1; k < getCount(); k++) {
            if (k < start || k > end) {
                int i = getImageIndex(k);
                if (imagesList.get(i) != null) {
                    recycle(imagesList.get(i).get_data());
                }
                if (i + 1 < imagesList.size()
                        && imagesList.get(i + 1) != null) {
                    recycle(imagesList.get(i + 1).get_data());
                }
            }

        }
    }

    public void recycleAllImage() {
        imageClear();
    }

    /**
     * Detaches bitmaps from row views still attached to the list before recycling them, so no
     * visible ImageView keeps drawing a recycled bitmap; detached rows are skipped by the null
     * check.
     */
    public void imageClear() {
        View view = null;
        // 销毁在view上场景图片
        for (int k = 0; k < getCount(); k++) {
            view = listView.findViewWithTag(k);
            if (view == null)
                continue;
            if (k == 0) {
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.share_select_photo);
                if (imageView != null) {
                    imageView.setImageBitmap(null);
                }
            } else {
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.share_select_photo1);
                if (imageView != null) {
                    imageView.setImageBitmap(null);
                }
                ImageView imageView2 = (ImageView) view
                        .findViewById(R.id.share_select_photo2);
                if (imageView2 != null) {
                    imageView2.setImageBitmap(null);
                }
            }

        }

        // Second pass frees the cached bitmaps of rows 1 and up; each row's right image is also
        // passed to Constant.loader.recycle.
        for (int k = 1; k < getCount(); k++) {
            int i = getImageIndex(k);
            if (imagesList.get(i) != null) {
                recycle(imagesList.get(i).get_data());
            }
            if (i + 1 < imagesList.size() && imagesList.get(i + 1) != null) {
                Constant.loader.recycle(imagesList.get(i + 1).get_data());
                recycle(imagesList.get(i + 1).get_data());
            }
        }
    }

    /**
     * 图片点击事件
     */
    public void onClick(View v) {
        // While the bottom share bar is visible, a tap only adds the image there, even before
        // clickable turns on.
        if (parentActivity.getBottomVisible()) {
            int index = Integer.parseInt((String) v.getTag());
            parentActivity.addShareImageView(imagesList.get(index));
        } else if (clickable) {
            Log.i("clickable", String.valueOf(clickable));
            int index = Integer.parseInt((String) v.getTag());
            clickposition = index;
            // The host activity is told apart by the simple class name taken from its toString.
            String runningAtivityNm = getRunningActivityName();
            String outFramenm = "MeituFolderSelectActivity";
            String wishNm = "WishFolderSelectActivity";
            Log.i("name=", runningAtivityNm);
            Log.i("equal", String.valueOf(runningAtivityNm.equals(outFramenm)));
            if (runningAtivityNm.equals(outFramenm)) {
                Bundle bundle = MeituFolderSelectActivity.Meitudata;
                Log.i("data==", String.valueOf(bundle));
                Log.i("backtag==", String.valueOf(backtag));
                // With no bundle or a non-zero backtag, the tap skips this branch and opens the
                // editor below.
                if (bundle != null && backtag == 0) {
                    String activityName = bundle
                            .getString(Constant.ACTIVITY_INTENT_KEY);
                    Log.i("from==", String.valueOf(activityName));
                    // Coming from the album activity, the bundle is sent back unchanged through
                    // the handler and nothing else happens.
                    if (activityName != null && activityName.equals(Constant.ALBUM_ACTIVITY)) {
                        if (MeituFolderSelectActivity.meituHandler != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.setData(bundle);
                            MeituFolderSelectActivity.meituHandler.sendMessage(msg);
                        }
                        return;
                    }
                    // The source key in the shared static bundle is overwritten with "0", so
                    // unless it is set again a later tap matches no source and opens the editor.
                    bundle.putString(Constant.ACTIVITY_INTENT_KEY, "0");
                    if (activityName != null
                            && (activityName.equals(Constant.SHARE_ACTIVITY) || activityName
                            .equals(Constant.WEBPAGE_ACTIVITY))) {
                        // For the share and webpage sources the chosen path is added as the
                        // replacement image and the bundle is sent back; nothing is sent if the
                        // handler is null.
                        bundle.putString(Constant.REPLACE_INTENT_KEY,
                                imagesList.get(index).get_data());
                        if (MeituFolderSelectActivity.meituHandler != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.setData(bundle);
                            MeituFolderSelectActivity.meituHandler.sendMessage(msg);
                        }
                        return;
                    }
                }
                // Every other case, including an unknown source, opens the editor on the image
                // path and resets backtag.
                Uri uri = Uri.parse(imagesList.get(index).get_data());
                if (uri != null) {
                    parentActivity.startFeather(uri,
                            imagesList.get(index).get_data());
                    backtag = 0;
                }
            }
            // Checked separately from the branch above; in the wish activity a tap passes the path
            // to startWish.
            if (runningAtivityNm.equals(wishNm)) {
                Uri uri = Uri.parse(imagesList.get(index).get_data());
                if (uri != null) {
                    parentActivity.startWish(imagesList.get(index).get_data());
                }
            }

        }
    }

    /**
     * 获得Activity的名称
     */
    private String getRunningActivityName() {
        // Cuts between the last '.' and the '@' of the default toString form; for example
        // "com.lz.beauty.WishFolderSelectActivity@41a2c8" gives "WishFolderSelectActivity".
        String contextString = context.toString();
        return contextString.substring(contextString.lastIndexOf(".") + 1,
                contextString.indexOf("@"));
    }

    // 存储异步加载图片的缓存
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private Vector<String> cacheList = new Vector<String>();
    public int counts = 0;

    /**
     * Returns the cached bitmap if it is still alive; otherwise returns null at once and starts a
     * thread whose result, if any, goes to callback. mIndex is the row number, used to drop
     * requests for rows scrolled far away.
     */
    public Bitmap loadImage(final int mIndex, final String imageUrl,
                            final int id, final AsyncImageLoader.ImageCallback callback,
                            final int imgWidth, final int imgHeight, final int mystate) {
        // 如果缓存过就会从缓存中取出数据
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
            // A soft reference the VM has cleared, or a bitmap recycled by recyclePart, counts as
            // a miss and is reloaded.
            Bitmap cached = softReference != null ? softReference.get() : null;
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }

        // Created on the calling thread so it binds to that looper, the UI thread when called from
        // getView; both the recycle post and the result message run there.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                callback.imageLoaded((Bitmap) message.obj);
            }
        };

        // 建立一个新的线程加载图片
        new Thread() {
            public void run() {
                synchronized (imageLock) {
                    int start;
                    int end;
                    // 获取当前显示的屏幕
                    if (currentPostion - 5 >= 0) {
                        start = currentPostion - 5;
                    } else {
                        start = 0;
                    }
                    if (currentPostion + 5 > getCount()) {
                        end = getCount();
                    } else {
                        end = currentPostion + 5;
                    }
                    // 销毁超出屏幕外的图片, on the UI thread, which draws the rows, with the window
                    // around the row getView bound last by then.
                    handler.post(new Runnable() {
                        public void run() {
                            recyclePart(currentPostion - 5 >= 0 ? currentPostion - 5 : 0, currentPostion + 5);
                        }
                    });
                    // A row that has left the window is dropped without a callback and keeps its
                    // placeholder until getView runs for it again.
                    if (mIndex < start || mIndex > end) {
                        return;
                    }
                    // A request made while state was 0 is discarded if state has since become 1;
                    // requests made under any other state always proceed.
                    if (mystate == 0 && ImgGridViewAdapter.this.state == 1) {
                        return;
                    }
                    Bitmap drawable = loadImageFromUrl(imageUrl, id, imgWidth,
                            imgHeight);
                    if (drawable != null && !drawable.isRecycled()) {
                        // Cached under the path so the next getView for that image gets the bitmap
                        // synchronously.
                        imageCache.put(imageUrl, new SoftReference<Bitmap>(
                                drawable));
                        Message message = handler.obtainMessage(0, drawable);
                        handler.sendMessage(message);
                    }
                }
            }
        }.start();
        return null;
    }

    /**
     * Looks up a thumbnail file cache keyed by the CRC-64 of the path and the file's modification
     * time. On a miss it decodes a thumbnail of the given size and writes it back under the
     * LocalFile index id, or the CRC-64 of the LocalFile path when that id is -1; the write is
     * skipped if the cache file already exists.
     */
    protected Bitmap loadImageFromUrl(String imgURL, int id, int imgWidth,
                                      int imgHeight) {

        try {
            long cache_id = AppUtil.Crc64Long(imgURL);
            Bitmap map = AppUtil.createFromShareCache(context,
                    cache_id, new File(imgURL).lastModified(), true);
            if (map != null) {
                return map;
            }
            map = ImageUtil.getImageThumbnail(imgURL, imgWidth, imgHeight);
            if (map != null) {
                LocalFile localFile = new LocalFile();
                File src = new File(imgURL);
                localFile.setFile(src);
                long id_local = localFile.getIndexId();
                if (id_local == -1) {
                    id_local = AppUtil.Crc64Long(localFile.getPath());
                }
                File cache = AppUtil.getShareCatchDir(context, id_local,
                        src.lastModified(), true);
                if (!cache.exists())
                    AppUtil.writeToShareCache(context, id_local,
                            localFile.getLastModifyTime(), map, true);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Recycles the bitmap and drops the entry, so a later loadImage for the path decodes again;
     * unknown paths are ignored.
     */
    public void recycle(String imageUrl) {
        SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
        if (softReference != null) {
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                bitmap.recycle();
            }
            imageCache.remove(imageUrl);
        }

    }

    public void recycleAll() {
        // Iterating a synchronizedMap's values needs a manual lock on the map; holding it also
        // keeps other threads' puts and removes out until clear finishes.
        synchronized (imageCache) {
            Collection<SoftReference<Bitmap>> voc = imageCache.values();
            Iterator<SoftReference<Bitmap>> vocIter = voc.iterator();
            SoftReference<Bitmap> ref = null;
            while (vocIter.hasNext()) {
                ref = vocIter.next();
                Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            imageCache.clear();
        }
    }
}

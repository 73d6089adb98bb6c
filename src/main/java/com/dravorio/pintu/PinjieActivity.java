/*
 * Joins image files passed in the launching intent into one tall bitmap with a white background,
 * then lets the user lay one of fourteen decorative frames over it and save the result as a JPEG.
 * onCreate reads the file list, sets the target width from the screen, and calls joinImages.
 * joinImages first sizes every image with computeScaledHeight to fix the canvas height, then
 * decodes, rotates and scales each image with loadScaledBitmap and draws them in turn. The
 * unframed result stays in plainBitmap. Each frame button recycles the previous effectBitmap and
 * builds a new one from plainBitmap through applyFrameStyle and composeFrame, so frames replace
 * each other instead of stacking. Saving writes whichever bitmap is current and finishes the
 * activity, and onDestroy recycles both bitmaps and clears the static views if they belong to this
 * instance.
 */
package com.dravorio.pintu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.view.GobackView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PinjieActivity extends Activity {
    /**
     * Tile resource IDs for the film frame, in the order composeFrame reads them: index 0 is the
     * strip drawn at the top, 1 the strip repeated down the whole height, and 2 the strip drawn at
     * the bottom. The other three-element arrays below follow the same order.
     */
    private final int[] frameTopTiles = {R.drawable.f9_top, R.drawable.f9_middle, R.drawable.f9_bottom};
    private final int[] aroundFrameTiles = {R.drawable.frame_around2_left_top, R.drawable.frame_around2_left,
            R.drawable.frame_around2_left_bottom, R.drawable.frame_around2_bottom, R.drawable.frame_around2_right_bottom,
            R.drawable.frame_around2_right, R.drawable.frame_around2_right_top, R.drawable.frame_around2_top};
    private final int[] f3Tiles = {R.drawable.f3_top, R.drawable.f3_middle, R.drawable.f3_bottom};
    private final int[] f8Tiles = {R.drawable.f8_top, R.drawable.f8_middle, R.drawable.f8_bottom};
    private final int[] f22Tiles = {R.drawable.f22_top, R.drawable.f22_middle, R.drawable.f22_bottom};
    private final int[] f08Tiles = {R.drawable.f08_top, R.drawable.f08_middle, R.drawable.f08_bottom};
    private final int[] f03Tiles = {R.drawable.f03_top, R.drawable.f03_middle, R.drawable.f03_bottom};
    private final int[] f01Tiles = {R.drawable.f01_top, R.drawable.f01_middle, R.drawable.f01_bottom};
    private final int[] f12Tiles = {R.drawable.f12_top, R.drawable.f12_middle, R.drawable.f12_bottom};
    private final int[] f15Tiles = {R.drawable.f15_top, R.drawable.f15_middle, R.drawable.f15_bottom};
    private final int[] f10Tiles = {R.drawable.f10_top, R.drawable.f10_middle, R.drawable.f10_bottom};
    private final int[] f19Tiles = {R.drawable.f19_top, R.drawable.f19_middle, R.drawable.f19_bottom};
    private final int[] f04Tiles = {R.drawable.f04_top, R.drawable.f04_middle, R.drawable.f04_bottom};
    private final int[] f23Tiles = {R.drawable.f23_top, R.drawable.f23_middle, R.drawable.f23_bottom};
    private final int[] f24Tiles = {R.drawable.f24_top, R.drawable.f24_middle,
            R.drawable.f24_bottom};
    /**
     * Folder the saved JPEGs go into; it comes from ImageUtils2.getSaveDir, and onCreate creates
     * it if it does not exist.
     */
    File saveDir;
    private ProgressDialog progressDialog;
    /**
     * One Matrix per input image, reallocated by joinImages on each call; computeScaledHeight adds
     * the EXIF rotation and then the width scale to the entry at its index.
     */
    private Matrix[] matrices;
    ArrayList<File> fileList;
    /**
     * Frame style indices 0 to 13, passed by the click cases to applyFrameStyle, which maps each
     * one to a single tile array.
     */
    private static final int INDEX_FRAME_FILM = 0;
    private static final int INDEX_FRAME_QIAODAI = 1;
    private static final int INDEX_FRAME_MOSHU = 2;
    private static final int INDEX_FRAME_TANJIN = 3;
    private static final int INDEX_FRAME_ZHENGZHAO = 4;
    private static final int INDEX_FRAME_XIAOZI = 5;
    private static final int INDEX_FRAME_JINGDIAN = 6;
    private static final int INDEX_FRAME_BAOHU = 7;
    private static final int INDEX_FRAME_YUANTONG = 8;
    private static final int INDEX_FRAME_DIJIAO = 9;
    private static final int INDEX_FRAME_BAIJIAO = 10;
    private static final int INDEX_FRAME_WUHUAKUANG = 11;
    private static final int INDEX_FRAME_XIAOQINGXIN = 12;
    private static final int INDEX_FRAME_XIAOTIANSHI = 13;

    /**
     * Holds the joined image built in onCreate; every frame is composed from it, and only
     * recycleBitmaps recycles it.
     */
    Bitmap plainBitmap;            // 未加效果的图片
    /**
     * Null while no frame is chosen; in that case the save button falls back to plainBitmap.
     */
    Bitmap effectBitmap;        // 添加了效果的图片
    /**
     * Static, so it can outlive this instance; onDestroy clears it only when the view's context is
     * this activity, which leaves a newer instance's view in place.
     */
    public static ImageView previewView;
    public static FrameLayout puzzleContainer;
    RelativeLayout chooseLayout;
    ImageButton filmButton; // 胶卷效果按钮
    ImageButton emsButton;
    ImageButton easypaperButton;
    ImageButton paperButton;
    ImageButton recordButton;
    ImageButton xiaoziButton;
    ImageButton jingdianButton;
    ImageButton caWhiteButton;
    ImageButton caBlackButton;
    ImageButton cycleWhiteButton;
    ImageButton cycleBlackButton;
    ImageButton freeButton;
    ImageButton whiteButton;
    ImageButton nullButton; // 拼图——无外边框按钮
    ImageButton blackButton;
    Button saveButton;
    GobackView backButton;
    TextView titleView;
    public static String[] imagePaths;
    /**
     * Width every image is scaled to, set in onCreate to the screen width minus 30; it must be set
     * before joinImages runs, because computeScaledHeight and loadScaledBitmap both read it.
     */
    public static int targetWidth;
    public static int targetHeight;
    boolean active = true;
    /**
     * A single listener serves the back button, the save button and all fifteen effect buttons,
     * switching on the clicked view's id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    finish();
                    break;

                case R.id.btn_save:
                    // Saves the framed image if one exists and otherwise the plain join; the
                    // current time in milliseconds becomes part of the file name.
                    if (effectBitmap == null)
                        saveBitmap(System.currentTimeMillis(), plainBitmap);
                    else
                        saveBitmap(System.currentTimeMillis(), effectBitmap);
                    break;

                case R.id.null_sp:
                    // The view is switched to plainBitmap before effectBitmap is recycled, so the
                    // view is never left holding a recycled bitmap when it next draws.
                    previewView.setImageBitmap(plainBitmap);
                    if (effectBitmap != null && !effectBitmap.isRecycled()) {
                        effectBitmap.recycle();
                    }
                    effectBitmap = null;
                    break;

                case R.id.black_sp:
                    // Frees the previous frame's bitmap before building a new one. The new frame
                    // is always composed from plainBitmap, never from the old effect, so choosing
                    // another frame replaces the current one. Here black_sp leads to the f24
                    // tiles; every case below repeats the pattern with its own index.
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_XIAOTIANSHI);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.white_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    // white_sp leads to the f23 tiles.
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_XIAOQINGXIN);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.free_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_WUHUAKUANG);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.cycle_black_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_BAIJIAO);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.cycle_white_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_DIJIAO);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.ca_black_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_YUANTONG);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.ca_white_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_BAOHU);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.jingdian_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_JINGDIAN);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.xiaozi_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_XIAOZI);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.record_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_ZHENGZHAO);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.paper_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_TANJIN);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.easypaper_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_MOSHU);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.ems_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_QIAODAI);
                    previewView.setImageBitmap(effectBitmap);
                    break;

                case R.id.film_sp:
                    if (effectBitmap != null) {
                        if (!effectBitmap.isRecycled()) {
                            effectBitmap.recycle();
                            effectBitmap = null;
                        }
                    }
                    // film_sp is the only case whose tiles come from frameTopTiles rather than an
                    // fNN array.
                    effectBitmap = applyFrameStyle(plainBitmap, INDEX_FRAME_FILM);
                    previewView.setImageBitmap(effectBitmap);
                    break;
            }

        }
    };

    /**
     * 取样比例
     */
    private int computeSampleSize(int w, int h, int mWidth, int mHeight) {
        int sampleSize = 1;
        int standardRatio;
        if (w <= mWidth)
            standardRatio = 1;
        else {
            // Whole-number ratio of the source width to the target width; for example, 3000 pixels
            // wide into 690 gives 4. Widths at or below the target use 1.
            standardRatio = w / mWidth;
        }
        while (sampleSize > standardRatio) {
            sampleSize = sampleSize * 2;
        }
        return sampleSize;
    }

    /**
     * 根据pintu图片id读取pintu图片
     *
     * @param resId
     * @return
     */
    private Bitmap decodeRawResource(int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, which keeps the tile decodes small.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // Purgeable, input-shareable decoding lets older platforms reclaim the pixel memory and
        // decode it again on demand.
        opt.inInputShareable = true;
        opt.inPurgeable = true;
        InputStream is = getResources().openRawResource(resId);
        // The finally block closes the stream whether or not decoding succeeds; if decoding fails,
        // the null result is returned as it is.
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加特效 <br>
     *
     * @param srcBitmap
     * @param effectIndex
     * @return
     */
    private Bitmap applyFrameStyle(Bitmap srcBitmap, int effectIndex) {
        // Stays null for an index outside 0 to 13, and that null is what the method returns.
        Bitmap _temp = null;
        switch (effectIndex) {
            case INDEX_FRAME_FILM:
                _temp = composeFrame(srcBitmap, frameTopTiles);
                break;
            case INDEX_FRAME_QIAODAI:
                _temp = composeFrame(srcBitmap, f3Tiles);
                break;
            case INDEX_FRAME_MOSHU:
                _temp = composeFrame(srcBitmap, f8Tiles);
                break;
            case INDEX_FRAME_TANJIN:
                _temp = composeFrame(srcBitmap, f22Tiles);
                break;
            case INDEX_FRAME_ZHENGZHAO:
                _temp = composeFrame(srcBitmap, f08Tiles);
                break;
            case INDEX_FRAME_XIAOZI:
                _temp = composeFrame(srcBitmap, f03Tiles);
                break;
            case INDEX_FRAME_JINGDIAN:
                _temp = composeFrame(srcBitmap, f01Tiles);
                break;
            case INDEX_FRAME_BAOHU:
                _temp = composeFrame(srcBitmap, f12Tiles);
                break;
            case INDEX_FRAME_YUANTONG:
                _temp = composeFrame(srcBitmap, f15Tiles);
                break;
            case INDEX_FRAME_DIJIAO:
                _temp = composeFrame(srcBitmap, f10Tiles);
                break;
            case INDEX_FRAME_BAIJIAO:
                _temp = composeFrame(srcBitmap, f19Tiles);
                break;
            case INDEX_FRAME_WUHUAKUANG:
                _temp = composeFrame(srcBitmap, f04Tiles);
                break;
            case INDEX_FRAME_XIAOQINGXIN:
                _temp = composeFrame(srcBitmap, f23Tiles);
                break;

            case INDEX_FRAME_XIAOTIANSHI:
                _temp = composeFrame(srcBitmap, f24Tiles);
                break;
        }
        return _temp;
    }

    /**
     * 将某图片添加相框效果 <br>
     *
     * @param sc          the original bitmap
     * @param tileResIDs: 0: top tileResId, 1: middle tileResId,2:bottom tileResId
     * @return
     */
    private Bitmap composeFrame(Bitmap sc, int[] tileResIDs) {
        // The result has the same size as sc, so the frame is painted over the image's edges
        // rather than added around it.
        Bitmap des;
        int scWidth = sc.getWidth();
        int scHeight = sc.getHeight();

        // 创建一个和sc相同尺寸的bitmap对象。
        des = Bitmap.createBitmap(scWidth, scHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(des);
        Paint p0 = new Paint();
        p0.setColor(Color.TRANSPARENT);
        Rect rect0 = new Rect(0, 0, scWidth, scHeight);
        // A transparent paint under the default blend mode leaves the fresh bitmap unchanged; the
        // white fill below is what sets the background.
        canvas.drawRect(rect0, p0);

        // 添加纸张背景
        Rect rect = new Rect(0, 0, scWidth, scHeight);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);

        // 添加图片
        canvas.drawBitmap(sc, 0, 0, null);

        Bitmap bitmapTiles;
        Bitmap scaleBitmapLeft;
        int topHeight;
        int topLength;
        int bottomHeight;
        int bottomLength;
        Matrix matrix = new Matrix();
        // The middle tile sets the horizontal scale for all three tiles: sx stretches its width to
        // scWidth, while sy = 1 keeps every tile at its own height.
        Bitmap bitmapTiles2 = decodeRawResource(tileResIDs[1]);
        topHeight = bitmapTiles2.getHeight();
        topLength = bitmapTiles2.getWidth();
        float sx; // 宽度缩放比例
        float sy = 1f; // 高度缩放率
        // For example, a 90-pixel-wide middle tile on a 720-pixel-wide image gives sx = 8.0.
        sx = (float) scWidth / (float) topLength;
        matrix.postScale(sx, sy);
        scaleBitmapLeft = Bitmap.createBitmap(bitmapTiles2, 0, 0, topLength,
                topHeight, matrix, true);
        // Number of middle strips needed to reach the bottom, rounded up, so the last strip can
        // run past scHeight and be clipped. For example, scHeight 1010 with a 40-pixel tile gives
        // 26 strips at y = 0, 40, ..., 1000.
        int leftLength = ((int) Math.ceil((scHeight * 1.0 / topHeight)));
        for (int k = 0; k < leftLength; k++) {
            canvas.drawBitmap(scaleBitmapLeft, 0, topHeight * k, null);
        }
        Bitmap scaleBitmapBottom = null;
        bitmapTiles = decodeRawResource(tileResIDs[2]);
        bottomHeight = bitmapTiles.getHeight();
        bottomLength = bitmapTiles.getWidth();
        // The bottom tile reuses the same matrix, so its width is scaled by the middle tile's sx
        // and its height stays bottomHeight; that is why it is placed at scHeight - bottomHeight.
        scaleBitmapBottom = Bitmap.createBitmap(bitmapTiles, 0, 0, bottomLength,
                bottomHeight, matrix, true);

        Bitmap scaleBitmapTop0 = null;
        bitmapTiles = decodeRawResource(tileResIDs[0]);
        topHeight = bitmapTiles.getHeight();
        scaleBitmapTop0 = Bitmap.createBitmap(bitmapTiles, 0, 0, bitmapTiles.getWidth(), topHeight,
                matrix, true);
        // The bottom and top strips are drawn after the repeated middle strips, so they overlay
        // the middle strips' ends at each edge.
        canvas.drawBitmap(scaleBitmapBottom, 0, scHeight - bottomHeight, null);
        canvas.drawBitmap(scaleBitmapTop0, 0, 0, null);

        // The scaled copies are freed once drawn; des keeps only the pixels already painted onto
        // it.
        scaleBitmapLeft.recycle();
        scaleBitmapBottom.recycle();
        scaleBitmapTop0.recycle();

        // save all clip states (so we can pop them at the end)
        canvas.save(Canvas.ALL_SAVE_FLAG);

        // restore, unchanged
        canvas.restore();
        return des;
    }

    /**
     * 生成pintu图片 <br>
     *
     * @param imagePaths
     * @return
     */
    private Bitmap joinImages(String[] imagePaths) {
        // Works in two passes. The first reads only image bounds to fix the canvas height; the
        // second decodes the images one at a time and recycles each right after drawing it.
        Bitmap[] images = new Bitmap[imagePaths.length];
        // matrices must be allocated before the first loop, because computeScaledHeight writes
        // into matrices[i].
        matrices = new Matrix[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            matrices[i] = new Matrix();
        }
        Bitmap result = null;

        int mWidth = targetWidth;
        // 15-pixel gaps go above the first image and below each image, and 15 more on each side
        // through the + 30 in the width. For example, scaled heights 600 and 400 give 15 + 615 +
        // 415 = 1045. With no paths, the result is a white strip 15 pixels high.
        int mHeight = 15;

        for (int i = 0; i < images.length; i++) {
            int singleHeight = computeScaledHeight(imagePaths[i], i);
            mHeight += singleHeight + 15;
        }
        // Since targetWidth is the screen width minus 30, the canvas comes out exactly as wide as
        // the screen.
        result = Bitmap.createBitmap(mWidth + 30, mHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawColor(Color.WHITE);

        int startY = 15;
        for (int i = 0; i < images.length; i++) {
            images[i] = loadScaledBitmap(imagePaths[i]);
            // Each image is drawn at x = 15 under the previous one. startY advances by the
            // bitmap's actual height, while the canvas height came from the first pass's estimate.
            canvas.drawBitmap(images[i], 15, startY, null);
            startY = startY + images[i].getHeight() + 15;
            images[i].recycle();
            images[i] = null;
            // System.gc is a hint to reclaim the recycled image before the next file is decoded.
            System.gc();
        }
        return result;
    }

    /**
     * Estimates the height an image will have once it is rotated upright and scaled to
     * targetWidth, without decoding pixels, and records that rotation and scale in
     * matrices[index].
     */
    protected int computeScaledHeight(String imagePath, int index) {

        int scaledWidth = 0;
        int scaledHeight = 0;
        int scaleSize = 1;

        BitmapFactory.Options frameOptions = new BitmapFactory.Options();
        // inJustDecodeBounds makes every decodeFile call in this method fill only outWidth and
        // outHeight, so the repeated calls below read no pixel data.
        frameOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, frameOptions);
        int bufferHeight = frameOptions.outHeight;
        int bufferWidth = frameOptions.outWidth;

        scaledWidth = targetWidth;
        // For example, a 3000x4000 file at targetWidth 690 gives 920.
        scaledHeight = (int) ((float) bufferHeight / (float) bufferWidth * scaledWidth);

        // 按取样比例重新读取尺寸
        scaleSize = computeSampleSize(bufferWidth, bufferHeight, scaledWidth, scaledHeight);
        frameOptions.inSampleSize = scaleSize;
        BitmapFactory.decodeFile(imagePath, frameOptions);

        // 增大取样比例，直到最长边不超过1000
        while (Math.max(frameOptions.outWidth, frameOptions.outHeight) > 1000) { // 1000: pintu图片的最大尺寸
            frameOptions.inSampleSize += 1;
            BitmapFactory.decodeFile(imagePath, frameOptions);
        }

        int degree = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(imagePath);
            // Any orientation other than 90, 180 or 270 degrees counts as 0, and an exception
            // while reading EXIF is printed and leaves degree at 0.
            int pictureOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            } else {
                degree = 0;
            }

            if (degree != 0) {
                // The rotation is added before the scale further down, so the matrix rotates first
                // and scales second.
                matrices[index].postRotate(degree);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = frameOptions.outWidth;
        int height = frameOptions.outHeight;
        // A 90 or 270 degree rotation swaps the sides; for example, bounds of 1000x750 turned 90
        // degrees become 750 wide and 1000 high.
        if ((degree == 90) || (degree == 270)) {
            width = frameOptions.outHeight;
            height = frameOptions.outWidth;
        }
        int bmpWidth = targetWidth;
        // The scale is taken against the upright sampled width; with targetWidth 690 and width
        // 750, widthScale is 0.92 and the returned height is 920.
        float widthScale = (float) bmpWidth / width;
        matrices[index].postScale(widthScale, widthScale);
        return (int) (height * widthScale);
    }

    /**
     * Decodes the image for real. It repeats computeScaledHeight's bounds probing and sample-size
     * steps on the same file, so both methods reach the same sampled size, then rotates the image
     * by its EXIF orientation and scales it to targetWidth.
     */
    protected Bitmap loadScaledBitmap(String imagePath) {
        Bitmap result = null;

        BitmapFactory.Options frameOptions = new BitmapFactory.Options();
        frameOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, frameOptions);
        int bufferHeight = frameOptions.outHeight; // 原始bitmap height
        int bufferWidth = frameOptions.outWidth;    // 原始bitmap width

        int scaledWidth, scaledHeight;
        scaledWidth = targetWidth;
        scaledHeight = (int) ((float) bufferHeight / (float) bufferWidth * scaledWidth);

        // 按取样比例重新读取尺寸
        int scaleSize = computeSampleSize(bufferWidth, bufferHeight,
                scaledWidth, scaledHeight);

        frameOptions.inSampleSize = scaleSize;
        BitmapFactory.decodeFile(imagePath, frameOptions);

        // 增大取样比例，直到最长边不超过1000
        while (Math.max(frameOptions.outWidth, frameOptions.outHeight) > 1000) {
            frameOptions.inSampleSize += 1;
            BitmapFactory.decodeFile(imagePath, frameOptions);
        }

        // Only now is inJustDecodeBounds cleared, so this call decodes pixels at the sample size
        // found above.
        frameOptions.inJustDecodeBounds = false;
        result = BitmapFactory.decodeFile(imagePath, frameOptions);

        int degree = 0;
        ExifInterface exif;
        Bitmap rotatedBitmap;
        try {
            exif = new ExifInterface(imagePath);
            int pictureOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (pictureOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            } else {
                degree = 0;
            }

            if (degree != 0) {
                Matrix rotatedMatrix = new Matrix();
                rotatedMatrix.postRotate(degree);
                // Rotating creates a new bitmap; the unrotated one is recycled and replaced by it.
                rotatedBitmap = Bitmap.createBitmap(result, 0, 0,
                        result.getWidth(), result.getHeight(), rotatedMatrix, true);
                result.recycle();
                result = rotatedBitmap;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int bmpWidth = targetWidth;
        // The same factor is applied to width and height, which keeps the aspect ratio; for
        // example, a width of 750 brought to 690 gives 0.92.
        float widthScale = (float) bmpWidth / (float) width;
        Matrix matrix = new Matrix();
        matrix.postScale(widthScale, widthScale);
        // Returns a new scaled bitmap, which joinImages recycles after drawing it.
        Bitmap scaledBitmap = Bitmap.createBitmap(result, 0, 0, width, height,
                matrix, true);
        return scaledBitmap;
    }

    /**
     * Called from onDestroy. Each field is nulled only when this call recycled it, so a second
     * call finds null fields and does nothing.
     */
    public void recycleBitmaps() {
        if (plainBitmap != null) {
            if (!plainBitmap.isRecycled()) {
                plainBitmap.recycle();
                plainBitmap = null;
            }
        }

        if (effectBitmap != null) {
            if (!effectBitmap.isRecycled()) {
                effectBitmap.recycle();
                effectBitmap = null;
            }
        }
        System.gc();
    }

    /**
     * 保存Bitmap为 pj_时间戳.jpg
     *
     * @param timeInMillis
     * @param bitmap
     */
    public void saveBitmap(long timeInMillis, Bitmap bitmap) {
        // The doubled plus is a unary plus on the timestamp, so the name is pj_ followed by the
        // milliseconds and .jpg.
        File fileHdpi = new File(saveDir, "pj_" + +timeInMillis + ".jpg");
        try {
            // A failure here is ignored; the FileOutputStream below creates or opens the file
            // anyway and decides whether saving continues.
            fileHdpi.createNewFile();
        } catch (IOException e1) {
        }// 生成文件
        FileOutputStream fosHdpi = null;
        try {
            fosHdpi = new FileOutputStream(fileHdpi);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the stream cannot be opened, the method returns without registering the file and
            // without finishing the activity.
            return;
        }// 打开文件输出流
        // Quality 100 is the highest value the JPEG encoder accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosHdpi);
        try {
            fosHdpi.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }// 生成图片文件
        try {
            fosHdpi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }// 关闭流

        // The written file is passed to ImageUtils2.insertImage along with the content resolver,
        // then the activity finishes, which leads to onDestroy recycling both bitmaps.
        ImageUtils2.insertImage(getContentResolver(), fileHdpi);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pintu_activity);
        // The dialog is shown before the blocking join below and dismissed in onResume, which runs
        // only after onCreate returns.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting) + "...");
        progressDialog.show();

        saveDir = ImageUtils2.getSaveDir();
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // 获取手机的分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        Intent intent = this.getIntent();
        // 30 pixels less than the screen, matching the 15-pixel side margins in joinImages; for
        // example, a 720-pixel screen gives 690.
        targetWidth = screenWidth - 30;
        targetHeight = screenHeight;
        // The intent must carry an ArrayList<File> under pinjie_pintu_list; each file's path
        // becomes one image in the join, in list order.
        fileList = (ArrayList<File>) intent.getSerializableExtra("pinjie_pintu_list");
        imagePaths = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); i++) {
            imagePaths[i] = fileList.get(i).getPath();
        }

        // The chooser layout is inflated without a parent and added to puzzleContainer; adding it
        // first puts its views in the content hierarchy that the findViewById lookups below
        // search.
        puzzleContainer = (FrameLayout) findViewById(R.id.pintu_mode_view);
        chooseLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pintu_puzzle_joint, null)
                .findViewById(R.id.layout_pintu_joint_choose);
        puzzleContainer.addView(chooseLayout);
        previewView = (ImageView) findViewById(R.id.joint_layoutview);

        // 拼图特效选择
        nullButton = (ImageButton) findViewById(R.id.null_sp);
        nullButton.setOnClickListener(clickListener);

        blackButton = (ImageButton) findViewById(R.id.black_sp);
        blackButton.setOnClickListener(clickListener);

        whiteButton = (ImageButton) findViewById(R.id.white_sp);
        whiteButton.setOnClickListener(clickListener);

        filmButton = (ImageButton) findViewById(R.id.film_sp);
        filmButton.setOnClickListener(clickListener);

        emsButton = (ImageButton) findViewById(R.id.ems_sp);
        emsButton.setOnClickListener(clickListener);

        easypaperButton = (ImageButton) findViewById(R.id.easypaper_sp);
        easypaperButton.setOnClickListener(clickListener);

        paperButton = (ImageButton) findViewById(R.id.paper_sp);
        paperButton.setOnClickListener(clickListener);

        recordButton = (ImageButton) findViewById(R.id.record_sp);
        recordButton.setOnClickListener(clickListener);

        xiaoziButton = (ImageButton) findViewById(R.id.xiaozi_sp);
        xiaoziButton.setOnClickListener(clickListener);

        jingdianButton = (ImageButton) findViewById(R.id.jingdian_sp);
        jingdianButton.setOnClickListener(clickListener);

        caWhiteButton = (ImageButton) findViewById(R.id.ca_white_sp);
        caWhiteButton.setOnClickListener(clickListener);

        caBlackButton = (ImageButton) findViewById(R.id.ca_black_sp);
        caBlackButton.setOnClickListener(clickListener);

        cycleWhiteButton = (ImageButton) findViewById(R.id.cycle_white_sp);
        cycleWhiteButton.setOnClickListener(clickListener);

        cycleBlackButton = (ImageButton) findViewById(R.id.cycle_black_sp);
        cycleBlackButton.setOnClickListener(clickListener);

        freeButton = (ImageButton) findViewById(R.id.free_sp);
        freeButton.setOnClickListener(clickListener);

        // The join runs on the main thread while the progress dialog is up; plainBitmap has to
        // exist before any effect or save click is handled.
        plainBitmap = joinImages(imagePaths);
        previewView.setImageBitmap(plainBitmap);

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);
        saveButton.setText(R.string.preview_save);
        saveButton.setVisibility(View.VISIBLE);

        backButton = (GobackView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.tvw_pintu_top_title);
        titleView.setText(R.string.puzzle_join_title);

        if (!EZApplication.adHubEnabled)
            titleView.setTextSize(18);

        // The result is set now, so whichever way the activity finishes, the caller receives code
        // 1 with pinjie set to "1".
        Intent returnIntent = new Intent();
        returnIntent.putExtra("pinjie", "1");
        setResult(1, returnIntent);
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled first, and then each static view field is cleared only if it still
        // belongs to this instance.
        active = false;
        recycleBitmaps();
        if (previewView != null && previewView.getContext() == this) {
            previewView = null;
        }
        if (puzzleContainer != null && puzzleContainer.getContext() == this) {
            puzzleContainer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Dismisses the dialog opened in onCreate; by this point the join has finished.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onResume();
    }
}

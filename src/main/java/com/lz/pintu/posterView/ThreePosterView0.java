/*
 * Shows three photos from the given files, each clipped into a fixed slot of a poster template,
 * with the template bitmap drawn over them, and lets the user drag or pinch-zoom each photo inside
 * its slot. The constructor builds the per-photo matrices, loads and stretches the template,
 * computes the on-screen slots, then decodes each photo and fits it to cover its slot. onDraw
 * paints every photo through its own Matrix and clip, then the template on top. onTouchEvent edits
 * those same matrices and, on release, pulls a dragged photo back to cover its slot or restores a
 * photo zoomed below its starting scale.
 */
package com.lz.pintu.posterView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.lz.pintu.PosterActivity;

import java.io.File;
import java.util.ArrayList;

public class ThreePosterView0 extends AbsoluteLayout {
    /**
     * These keep the display size used by FontMatrix; setFontBitmap declares locals with the same
     * names that hold the template bitmap's size instead.
     */
    private int fontImgWidth;
    private int fontImgHeight;

    private PosterActivity posterActivity;

    private ArrayList<File> files;

    private Bitmap[] dscBitmap;

    private Rect[] sourceRect;  //模板上人物所占的矩形位置
    /**
     * On-screen slot rectangles, used for clipping in onDraw, for hit tests on touch and as the
     * zoom pivot.
     */
    private Rect[] imgRect;
    private Bitmap fontBitmap;

    private int position;

    /**
     * One Matrix per photo mapping its decoded bitmap into view coordinates; touch handling posts
     * translations and scales onto these in place.
     */
    private Matrix[] matrix;
    private Matrix fontMatrix;  //字体文件的位置的矩阵
    /**
     * Per slot, the cover scale chosen by setMatrix, used on zoom release as the smallest scale
     * allowed.
     */
    float[] startScale;

    private int imageSize;

    /**
     * Gesture state: DRAG after the first finger, ZOOM once a second finger lands, NONE after the
     * last finger lifts.
     */
    private int ActionMode = -1;
    private int NONE = -1;
    private int DRAG = 0;
    private int ZOOM = 2;
    private int UP = 4;

    private PointF downPoint;
    /**
     * Finger distances; originalDis is replaced after each zoom step so every step scales relative
     * to the previous frame.
     */
    private float lastDis;
    private float originalDis;
    /**
     * Per slot, the top-left corner a photo is put back to after a zoom below its starting scale.
     */
    private PointF[] startPoint;
    /**
     * Index of the photo the current gesture acts on, or -1 when the touch started outside every
     * slot.
     */
    private int currentImageIndex = -1;
    private boolean isDoublePoint;


    public ThreePosterView0(PosterActivity posterActivity, ArrayList<File> files, int position, int size, int imgID) {
        super(posterActivity);

        this.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.posterActivity = posterActivity;
        this.files = files;
        this.position = position;
        imageSize = size;

        fontImgWidth = PosterActivity.displaywidth;
        fontImgHeight = PosterActivity.displayheight;

        // Order matters: setFontBitmap posts onto fontMatrix made by initMatrix, initSourceRect
        // needs the template bitmap and matrix, and initPath needs the slots, start points and
        // matrices. The slot tables below hold exactly three entries, so size is expected to be 3.
        initMatrix(size);
        setFontBitmap(imgID);
        initPoints(size);
        initSourceRect();
        initPath();

        setWillNotDraw(false);
    }

    private void initSourceRect() {
        //模板上人物所占的区域
        sourceRect = new Rect[imageSize];

        // Slot positions in template pixel coordinates.
        int left = 406, right = 1045, top = 60, bottom = 650;
        sourceRect[0] = new Rect(left, top, right, bottom);

        left = 33;
        right = 673;
        top = 667;
        bottom = 1257;
        sourceRect[1] = new Rect(left, top, right, bottom);

        left = 407;
        right = 1045;
        top = 1277;
        bottom = 1871;
        sourceRect[2] = new Rect(left, top, right, bottom);

        float[] scale = posterActivity.getTranstlateScale(fontBitmap, fontMatrix);
        imgRect = new Rect[imageSize];

        left = 406;
        right = 1045;
        top = 60;
        bottom = 650;
        // Each template coordinate is divided by the per-axis factor and truncated; with a factor
        // of 1.5, left 406 becomes 270.
        imgRect[0] = new Rect((int) (left / scale[0]), (int) (top / scale[1]), (int) (right / scale[0]), (int) (bottom / scale[1]));

        left = 33;
        right = 673;
        top = 667;
        bottom = 1257;
        imgRect[1] = new Rect((int) (left / scale[0]), (int) (top / scale[1]), (int) (right / scale[0]), (int) (bottom / scale[1]));

        left = 407;
        right = 1045;
        top = 1277;
        bottom = 1871;
        imgRect[2] = new Rect((int) (left / scale[0]), (int) (top / scale[1]), (int) (right / scale[0]), (int) (bottom / scale[1]));

        // This replaces the array made by initPoints, starting each slot at its own top-left
        // corner.
        startPoint = new PointF[imageSize];
        startPoint[0] = new PointF(imgRect[0].left, imgRect[0].top);
        startPoint[1] = new PointF(imgRect[1].left, imgRect[1].top);
        startPoint[2] = new PointF(imgRect[2].left, imgRect[2].top);
    }

    private void initPoints(int size) {
        downPoint = new PointF(0, 0);
        startPoint = new PointF[size];
        for (int i = 0; i < size; i++) {
            startPoint[i] = new PointF(0, 0);
        }
    }

    private void initMatrix(int size) {
        fontMatrix = new Matrix();
        matrix = new Matrix[size];
        for (int i = 0; i < size; i++) {
            matrix[i] = new Matrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Photos are drawn first and the template last, so the template's artwork covers the
        // photos' edges.
        super.onDraw(canvas);
        Paint paint = new Paint();
        for (int i = 0; i < imageSize; i++) {
            canvas.save();
            canvas.clipRect(imgRect[i]);
            canvas.drawBitmap(dscBitmap[i], matrix[i], paint);
            canvas.restore();
        }

        canvas.drawBitmap(fontBitmap, fontMatrix, paint);
    }

    private void initPath() {
        startScale = new float[imageSize];

        dscBitmap = new Bitmap[imageSize];
        for (int i = 0; i < imageSize; i++) {
            String imgPath = files.get(i).getPath();
            // First pass reads only the image size so the sample size can be chosen before
            // decoding any pixels.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, opt);

            int bmpWdh = opt.outWidth;
            int bmpHgt = opt.outHeight;

            int size = caculateSampleSize(bmpWdh, bmpHgt, imgRect[i].width(), imgRect[i].height());

            opt.inJustDecodeBounds = false;
            opt.inSampleSize = size;
            dscBitmap[i] = BitmapFactory.decodeFile(imgPath, opt);
            if (dscBitmap[i] == null) {
                // Unreadable image: an empty placeholder keeps the slot blank.
                dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            // The start point is reset to the slot corner before setMatrix reads it as the base
            // translation.
            startPoint[i].x = imgRect[i].left;
            startPoint[i].y = imgRect[i].top;
            setMatrix(matrix[i], imgRect[i].width(), imgRect[i].height(), dscBitmap[i].getWidth(), dscBitmap[i].getHeight(), startPoint[i], i);
        }
    }


    private void setMatrix(Matrix matrix, int showWidth, int showHeight, int factWidth, int factHeight, PointF sp, int i) {

        // Example: a 426x393 slot and a 1000x800 bitmap give 0.426 and 0.491; the larger, 0.491,
        // makes the photo 491x393, covering the slot.
        float scaleWidth = showWidth * 1.0f / factWidth; //缩放比例
        float scaleHeight = showHeight * 1.0f / factHeight;
        float scale;

        // In effect this takes the larger ratio when both are on the same side of 1, so the photo
        // covers the slot. Otherwise it also takes the larger ratio.
        if (scaleWidth > scaleHeight && scaleWidth <= 1 && scaleHeight <= 1) { //两个都小于1，取大
            scale = scaleWidth;
        } else if (scaleWidth > scaleHeight && scaleWidth > 1 && scaleHeight > 1) {  //两个都大于1，取大
            scale = scaleWidth;
        } else {  //其余情况也取大
            scale = Math.max(scaleWidth, scaleHeight);
        }

        // Scale is posted before the translation so the slot offset is not itself scaled.
        matrix.postScale(scale, scale);
        startScale[i] = scale;
        matrix.postTranslate(sp.x, sp.y);

        // The overflow is split evenly; in the example above the photo is 491 wide in a 426 slot,
        // so it shifts left by 32.5 to stay centred.
        if (scale * factWidth > showWidth) { //横向，向左推
            matrix.postTranslate((showWidth - scale * factWidth) / 2, 0);
        }
        if (scale * factHeight > showHeight) { //纵向，向上推
            matrix.postTranslate(0, (showHeight - scale * factHeight) / 2);
        }


    }

    private void FontMatrix(Matrix matrix, int optWidth, int optHeight) {
        // Non-uniform stretch to the display size plus 5 px, e.g. a 1080-wide display and a
        // 1242-wide bitmap give 1085 / 1242, about 0.874.
        float scaleWidth = (fontImgWidth + 5) * 1f / optWidth;
        float scaleHeight = (fontImgHeight + 5) * 1f / optHeight;
        matrix.postScale(scaleWidth, scaleHeight);
    }


    private int caculateSampleSize(int wid, int hgt, int viewWid, int viewHgt) {

        int size = 1;

        if (viewWid >= wid && viewHgt >= hgt) {
            size = 1;
        } else {
            // The smaller integer ratio is used and the loop stops at the first power of two not
            // below it, then halves it, so the result is the largest power of two strictly below
            // that ratio and both decoded sides stay larger than the slot. Ratio 5 gives 4, ratio
            // 4 gives 2, ratios 0 to 2 give 1.
            int ratio_wid = wid / viewWid; // wid可以大于viewWid，此处选择用一个大于view尺寸的图片
            int ratio_hgt = hgt / viewHgt;
            int ratio = ratio_wid > ratio_hgt ? ratio_hgt : ratio_wid;

            int temp = 2;
            while (ratio > temp) {
                temp *= 2;
            }
            size = temp >> 1;
        }
        return size;
    }


    private void setFontBitmap(int id) {
        fontBitmap = posterActivity.decodeBitmap(id);
        // These locals hide the fields, so the template is stretched from its own size to the
        // display size held in the fields.
        int fontImgWidth = fontBitmap.getWidth();
        int fontImgHeight = fontBitmap.getHeight();
        FontMatrix(fontMatrix, fontImgWidth, fontImgHeight);
    }


    private int getDragSelectImage(float dx, float dy) {
        for (int i = 0; i < imageSize; i++) {
            // Bounds are inclusive and later slots overwrite earlier ones; with no hit the
            // previous index is returned, which ACTION_UP has reset to -1.
            if (imgRect[i].left <= dx && dx <= imgRect[i].right && imgRect[i].top <= dy && dy <= imgRect[i].bottom) {
                currentImageIndex = i;
            }
        }
        return currentImageIndex;
    }

    private int getZOOMSelectImage(float dx1, float dy1, float dx2, float dy2) {
        for (int i = 0; i < imageSize; i++) {
            // Both fingers must lie inside the same slot for it to be selected.
            if (imgRect[i].left <= dx1 && dx1 <= imgRect[i].right && imgRect[i].top <= dy1 && dy1 <= imgRect[i].bottom &&
                    imgRect[i].left <= dx2 && dx2 <= imgRect[i].right && imgRect[i].top <= dy2 && dy2 <= imgRect[i].bottom) {
                currentImageIndex = i;
            }
        }
        return currentImageIndex;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masking drops the pointer index bits so second-finger down and up events match the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ActionMode = DRAG;
                downPoint.x = event.getX();
                downPoint.y = event.getY();

                currentImageIndex = getDragSelectImage(downPoint.x, downPoint.y);

                break;

            case MotionEvent.ACTION_MOVE:
                if (ActionMode == DRAG && currentImageIndex != -1) {  //大于minDx或者minDy才move

                    float dx = event.getX() - downPoint.x;
                    float dy = event.getY() - downPoint.y;

                    // The anchor moves only when a move is applied, so moves of 5 px or less
                    // accumulate.
                    if (Math.abs(dx) > 5f || Math.abs(dy) > 5f) {
                        downPoint.x = event.getX();
                        downPoint.y = event.getY();
                        matrix[currentImageIndex].postTranslate(dx, dy);
                        invalidate();
                    }

                } else if (ActionMode == ZOOM && currentImageIndex != -1) {

                    if (isDoublePoint) {
                        lastDis = spacing(event);
                        // Incremental ratio: going from 200 px to 220 px scales by 1.1, and the
                        // next move is measured from 220.
                        float scale = lastDis / originalDis;
                        matrix[currentImageIndex].postScale(scale, scale, (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f, (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f);
                        invalidate();
                        originalDis = lastDis;
                    }
                }


                break;

            case MotionEvent.ACTION_POINTER_DOWN: //这个mode在同时有两个事件发生的时候出现的
                // Cleared first because getZOOMSelectImage returns the old index when the two
                // fingers are not in one slot.
                currentImageIndex = -1;

                ActionMode = ZOOM;
                currentImageIndex = getZOOMSelectImage(event.getX(0), event.getY(0), event.getX(1), event.getY(1)); //没关系，之后在ActionMode==ZOOM里还判断了一次currentImageIndex不为-1

                originalDis = spacing(event);
                isDoublePoint = true;
                break;

            case MotionEvent.ACTION_POINTER_UP: //这个mode在同时有两个事件结束的时候出现，downPoint等不用给了
                // ActionMode stays ZOOM, so the remaining finger does not start a drag and its
                // moves are ignored until ACTION_UP.
                isDoublePoint = false;
                break;

            case MotionEvent.ACTION_UP:
                if (ActionMode == DRAG) {
                    if (currentImageIndex != -1) {

                        // Indices 0, 2 and 5 are the x scale, x translation and y translation; the
                        // x scale is also used for the height since every scale posted here is
                        // uniform.
                        float[] mValues = new float[9];
                        matrix[currentImageIndex].getValues(mValues);
                        float currentx = mValues[2];
                        float currenty = mValues[5];
                        float scaledWidth = dscBitmap[currentImageIndex].getWidth() * mValues[0];//缩放后的宽度
                        float scaledHeight = dscBitmap[currentImageIndex].getHeight() * mValues[0];//缩放后的高度
                        float currentRight = currentx + scaledWidth; //最右边那个点
                        float currentBottom = currenty + scaledHeight;

                        // Each gap is measured from values read before any correction; e.g. a
                        // photo left edge at 300 in a slot starting at 270 is moved left by 30.
                        if (currentx > imgRect[currentImageIndex].left) {
                            matrix[currentImageIndex].postTranslate(imgRect[currentImageIndex].left - currentx, 0);

                        }
                        if (currenty > imgRect[currentImageIndex].top) {
                            matrix[currentImageIndex].postTranslate(0, imgRect[currentImageIndex].top - currenty);

                        }
                        if (currentRight < imgRect[currentImageIndex].right) {
                            matrix[currentImageIndex].postTranslate(imgRect[currentImageIndex].right - currentRight, 0);

                        }
                        if (currentBottom < imgRect[currentImageIndex].bottom) {
                            matrix[currentImageIndex].postTranslate(0, imgRect[currentImageIndex].bottom - currentBottom);

                        }

                        invalidate();
                    }
                } else {
                    if (currentImageIndex != -1) {
                        float[] values = new float[9];
                        matrix[currentImageIndex].getValues(values);
                        // Only a photo smaller than its starting scale is reset; a larger zoom is
                        // kept as it is, with no edge correction.
                        if (values[0] < startScale[currentImageIndex]) { //图片小于初始化的缩放比，恢复到初始位置

                            float centerx = (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f;
                            float centery = (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f;

                            // Multiplying by startScale / current scale around the slot centre
                            // brings the scale back to exactly startScale.
                            matrix[currentImageIndex].postScale(startScale[currentImageIndex] / values[0], startScale[currentImageIndex] / values[0], centerx, centery);

                            matrix[currentImageIndex].getValues(values);
                            float currentx = values[2];
                            float currenty = values[5];

                            // Values are re-read after the scale so the translation puts the
                            // photo's top-left on the slot corner.
                            matrix[currentImageIndex].postTranslate(startPoint[currentImageIndex].x - currentx, startPoint[currentImageIndex].y - currenty);
                            invalidate();

                        }
                    }
                }
                // Reset so the next ACTION_DOWN begins with no mode and no selected photo.
                ActionMode = NONE;
                currentImageIndex = -1;

                break;
        }
        // Every event is consumed so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

}

/*
 * Shows a poster of photos laid out in four fixed slots under a frame image, with each photo
 * clipped to its slot and able to be dragged and pinch-scaled by touch. The constructor builds
 * state in a fixed order: matrices, then the frame bitmap and its matrix, then the slot rectangles
 * (which use scale factors the activity derives from that frame), then each file is decoded and
 * fitted into its slot. onDraw paints every photo through its own matrix and clip, then the frame
 * over them. onTouchEvent picks a slot, changes that slot's matrix while the fingers move, and
 * adjusts it again on release.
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

public class FourPosterView0 extends AbsoluteLayout {
    // ==========动作==========
    private int ActionMode = -1;// 操作模式，-1=释放时 0=拖动 2=两指下缩放
    private int NONE = -1;// 无操作
    private int DRAG = 0;// 拖动
    private int ZOOM = 2;// 捏合
    private int UP = 4;// 两指抬起
    // ==========Canvas==========
    // ========添加图片========
    private Bitmap[] dscBitmap;//贴纸的图片
    private Bitmap fontBitmap;//最顶层的图片
    //====图片的矩形区域===
    private int imageSize;//图片的个数
    /**
     * Slot bounds in the frame's own pixel space. They are filled in but never read here; hit
     * tests and clipping use imgRect.
     */
    private Rect[] sourceRect;//图片的显示区域
    /**
     * Slot bounds in view coordinates. Each is used as the clip in onDraw, the hit area for
     * touches and the target area for fitting and snapping.
     */
    private Rect[] imgRect;//根据矩阵改变后的图片矩形
    // 矩阵
    private Matrix[] matrix;//图片的矩阵
    private Matrix fontMatrix;//最顶层图片的矩阵
    // Canvas
    private int currentImageIndex = -1;//操作的图片编号,-1为没有图片

    /**
     * ************************************************
     * 1.自由缩放
     * 2.移动在视图内移动
     * <p>
     * *************************************************
     */
    private PointF downPoint;//手指按下时的初始点
    /**
     * Top-left corner of each slot in view coordinates. When a pinch leaves a photo too small,
     * ACTION_UP re-anchors the photo's origin here.
     */
    private PointF[] startPoint;//图片的初始点
    private int position;

    // 布尔
    private boolean isDoublePoint;// 双点操作
    private PosterActivity posterActivity;
    private ArrayList<File> files;//图片资源
    private int fontImgWidth, fontImgHeight;//顶层图片的定义缩放
    /**
     * Per-slot scale chosen by setMatrix, so that the photo exactly covers its slot. Pinches that
     * end below it are undone on ACTION_UP.
     */
    float[] startScale;//图片的最小缩放比例
    private float lastDis, originalDis;//图片刚开始的距离以及移动过程中的距离

    /**
     * > 构造方法
     *
     * @param context
     */
    public FourPosterView0(PosterActivity context, ArrayList<File> files, int position,
                           int imageSize, int fontResource) {
        super(context);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        posterActivity = context;
        this.files = files;
        this.position = position;
        this.imageSize = imageSize;
        fontImgWidth = PosterActivity.displaywidth;
        fontImgHeight = PosterActivity.displayheight;
        // Order matters here. fontMatrix must exist before setFontBitmap scales it. initSourceRect
        // reads fontBitmap and fontMatrix. initPath needs imgRect and startPoint from
        // initSourceRect.
        initMatrix(imageSize);
        setFontBitmap(fontResource);
        initPoints(imageSize);
        initSourceRect();
        initPath();
        // A ViewGroup skips onDraw by default. Without this call, neither the photos nor the frame
        // would be painted.
        this.setWillNotDraw(false);
    }

    /**
     *显示区域和图片显示区域的矩阵
     *
     */
    private void initSourceRect() {
        sourceRect = new Rect[imageSize];
        //统一走这个
        int leftW1 = 0;
        int topW1 = 0;
        int rightW1 = 1080;
        int bottomW1 =  1320;
        //不规则走这个
        int leftW2 = 0;
        int topW2 = 1344;
        int rightW2 = 531;
        int bottomW2 = 1897;
        int leftW3=554;
        int topW3=1344;
        int rightW3=1080;
        int bottomW3=1897;
        int leftW4=91;
        int topW4=116;
        int rightW4=436;
        int bottomW4=645;

        sourceRect[0] = new Rect(leftW1, topW1, rightW1, bottomW1);
        sourceRect[1] = new Rect(leftW2, topW2, rightW2, bottomW2);
        sourceRect[2] = new Rect(leftW3, topW3, rightW3, bottomW3);
        sourceRect[3] = new Rect(leftW4, topW4, rightW4, bottomW4);
        // Each slot edge is divided by the factor for its axis. With a factor of 2 on x, the right
        // edge 1080 becomes 540 in view coordinates.
        float[] scale = posterActivity.getTranstlateScale(fontBitmap, fontMatrix);
        imgRect = new Rect[imageSize];
        imgRect[0] = new Rect((int)(leftW1/scale[0]),(int)(topW1/scale[1]), (int)(rightW1/scale[0]),(int)(bottomW1/scale[1]));
        imgRect[1] = new Rect((int)(leftW2/scale[0]),(int)(topW2/scale[1]), (int)(rightW2/scale[0]),(int)(bottomW2/scale[1]));
        imgRect[2] = new Rect((int)(leftW3/scale[0]),(int)(topW3/scale[1]), (int)(rightW3/scale[0]),(int)(bottomW3/scale[1]));
        imgRect[3] = new Rect((int)(leftW4/scale[0]),(int)(topW4/scale[1]), (int)(rightW4/scale[0]),(int)(bottomW4/scale[1]));
        // Replaces the zeroed array from initPoints with each slot's top-left corner.
        startPoint = new PointF[imageSize];
        startPoint[0] = new PointF(imgRect[0].left,imgRect[0].top);
        startPoint[1]=new PointF(imgRect[1].left,imgRect[1].top);
        startPoint[2]=new PointF(imgRect[2].left,imgRect[2].top);
        startPoint[3]=new PointF(imgRect[3].left,imgRect[3].top);

    }

    /**
     * 初始化点图片的初始点
     *
     * @param len
     */
    private void initPoints(int len) {
        downPoint = new PointF(0, 0);
        startPoint = new PointF[len];
        for (int i = 0; i < len; i++) {
            startPoint[i] = new PointF(0, 0);
        }
    }

    /**
     * 初始化矩阵
     */
    private void initMatrix(int len) {
        fontMatrix = new Matrix();
        matrix = new Matrix[len];
        for (int i = 0; i < len; i++) {
            matrix[i] = new Matrix();
        }
    }

    /**
     * ********************画图操作 Start*************
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        for (int i = 0; i < imageSize; i++) {
            // save/restore keeps each clip limited to one photo. Without it, the clips would
            // intersect, and later photos and the frame would be cut off.
            canvas.save();
            canvas.clipRect(imgRect[i]);
            canvas.drawBitmap(dscBitmap[i], matrix[i], paint);
            canvas.restore();
        }
        // The frame is drawn last and unclipped, so it covers the photo edges.
        canvas.drawBitmap(fontBitmap, fontMatrix, paint);
    }

    /**
     * ********************画图操作 End*************
     **/

    /**
     * ********************设置图片以及设置内存图片 Start************
     **/
    private void initPath() {
        startScale = new float[imageSize];
        dscBitmap = new Bitmap[imageSize];
        for (int i = 0; i < imageSize; i++) {
            // Decoding takes two passes. The first pass, with inJustDecodeBounds, reads only the
            // size. The second pass decodes at a reduced sample size picked for this slot.
            String path = files.get(i).getPath();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            int bmpWdh = opt.outWidth;
            int bmpHgt = opt.outHeight;
            int size = caculateSampleSize(bmpWdh, bmpHgt, imgRect[i].width(),
                    imgRect[i].height());
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = size;
            dscBitmap[i] = BitmapFactory.decodeFile(path, opt);
            if (dscBitmap[i] == null) {
                // Unreadable image: an empty placeholder keeps the slot blank.
                dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            startPoint[i].x = imgRect[i].left;
            startPoint[i].y = imgRect[i].top;
            // Each matrix starts empty, so the fitting scale and translations below are the only
            // transform applied before any touch.
            setMatrix(matrix[i], imgRect[i].width(), imgRect[i].height(),
                    dscBitmap[i].getWidth(), dscBitmap[i].getHeight(),
                    startPoint[i], i);

        }
    }

    /**
     * 自适应大小
     *
     * @param matrix
     * @param fixedWidth
     * @param fixedHeight
     * @param optWidth
     * @param optHeight
     * @param startPoint
     */

    private void setMatrix(Matrix matrix, int fixedWidth, int fixedHeight,
                           int optWidth, int optHeight, PointF startPoint, int index) {
        // The scale ends up as the larger of the two ratios, so the photo covers the slot with no
        // gaps. For a 300x400 slot and a 600x600 photo, the ratios are 0.5 and 0.667. The else
        // branch picks 0.667, giving a 400x400 image.
        float widthRatio = 1.0f * fixedWidth / optWidth;
        float heightRatio = 1.0f * fixedHeight / optHeight;
        float scale;
        if (widthRatio > heightRatio && heightRatio <= 1) {
            scale = 1.0f * fixedWidth / optWidth;
        } else if (widthRatio > heightRatio && widthRatio > 1 && heightRatio > 1) {
            scale = 1.0f * fixedWidth / optWidth;
        } else {
            scale = 1.0f * fixedHeight / optHeight;
        }

        matrix.postScale(scale, scale);
        startScale[index] = scale;
        matrix.postTranslate(startPoint.x, startPoint.y);
        // Overflow is centered. In the 400-wide example, the photo is shifted by (300-400)/2 =
        // -50, so 50 px hang past each side of the slot.
        if (optWidth * scale > fixedWidth) {
            matrix.postTranslate((fixedWidth - (optWidth * scale)) / 2, 0);
        }
        if (optHeight * scale > fixedHeight) {
            matrix.postTranslate(0, (fixedHeight - (optHeight * scale)) / 2);
        }
    }

    /**
     * 设置顶层图片的尺寸
     *
     * @param matrix
     * @param optWidth
     * @param optHeight
     */
    private void FontMatrix(Matrix matrix, int optWidth, int optHeight) {
        // The frame is stretched to the display size plus 5 px on each axis, with the two axes
        // scaled independently. A 1080-wide frame on a 1080-wide display gets 1085/1080
        // horizontally.
        float scaleWidth = ((float) fontImgWidth + 5) / (float) optWidth;
        float scaleHeight = ((float) fontImgHeight + 5) / (float) optHeight;
        matrix.postScale(scaleWidth, scaleHeight);
    }

    private int caculateSampleSize(int bmpWdh, int bmpHgt, int fixedWdh,
                                   int fixedHgt) {
        int size = 1;
        // If the photo already fits inside the slot, it is decoded at full resolution.
        if (fixedWdh >= bmpWdh && fixedHgt >= bmpHgt) {
            size = 1;
        } else {
            int widthRatio = 0;
            int heightRatio = 0;
            widthRatio = bmpWdh / fixedWdh;
            heightRatio = bmpHgt / fixedHgt;

            // The smaller of the two integer ratios is used, so the sampled photo stays at least
            // as large as the slot on both axes.
            if (widthRatio > heightRatio) {
                size = heightRatio;
            } else {
                size = widthRatio;
            }
            // The loop finds the first power of two that is at least size, and the result is half
            // of it. For a 4000x3000 photo and a 500x600 slot, the ratios are 8 and 5, so size is
            // 5. The loop reaches 8, and the result is 4. A ratio of exactly 4 gives 2.
            int sample = 2;
            while (size > sample) {
                sample <<= 1;
            }
            size = sample >> 1;
        }
        return size;
    }

    /**
     * > 设置加边框的图片
     *
     * @param resourse
     */
    private void setFontBitmap(int resourse) {
        fontBitmap = posterActivity.decodeBitmap(resourse);
        int bmpWidth = fontBitmap.getWidth();
        int bmpHeigth = fontBitmap.getHeight();
        //缩放加边框图片以适应屏幕
        FontMatrix(fontMatrix, bmpWidth, bmpHeigth);
    }
    /**
     * ********************设置图片以及设置内存图片 End**************
     **/

    /**
     * ********************触摸事件 Start********************
     **/
    private int getDragSelectImage(float x, float y) {
        // The loop does not stop at the first hit, so where slots overlap the highest index wins.
        // If nothing is hit, the previous value is returned, which is -1 after ACTION_UP.
        for (int i = 0; i < imageSize; i++) {
            if (imgRect[i].left <= x && x <= imgRect[i].right
                    && imgRect[i].top <= y && y <= imgRect[i].bottom) {// 拖动图片
                currentImageIndex = i;
            }
        }
        return currentImageIndex;
    }

    /**
     * Both pointers must lie inside the same slot. If no slot qualifies, the result is the -1 set
     * by ACTION_POINTER_DOWN just before the call.
     */
    private int getZOOMSelectImage(float x, float y, float x1, float y1) {
        for (int i = 0; i < imageSize; i++) {
            if (imgRect[i].left <= x && x <= imgRect[i].right
                    && imgRect[i].top <= y && y <= imgRect[i].bottom
                    && imgRect[i].left <= x1 && x1 <= imgRect[i].right
                    && imgRect[i].top <= y1 && y1 <= imgRect[i].bottom) {
                currentImageIndex = i;
            }
        }
        return currentImageIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is masked so that ACTION_POINTER_DOWN/UP for any finger index match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 第一个手指按在照片上
            case MotionEvent.ACTION_DOWN:
                ActionMode = DRAG;

                // 获取操作的图片的编号
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                currentImageIndex = getDragSelectImage(downPoint.x, downPoint.y);
                break;
            /*拖动结束操作*/
            case MotionEvent.ACTION_UP:
                // After a drag, any slot edge left uncovered is closed by shifting the photo back.
                // For example, if the photo's left edge is at 120 and the slot starts at 100, the
                // photo is moved 20 px left. The far edges are computed from the bitmap size times
                // the matrix scale values[0], which also serves for y because scaling here is
                // always uniform.
                if (ActionMode == DRAG && currentImageIndex != -1) {
                    float[] values = new float[9];
                    matrix[currentImageIndex].getValues(values);
                    float startX = values[2];
                    float startY = values[5];
                    float endX = startX + dscBitmap[currentImageIndex].getWidth()
                            * values[0];
                    float endY = startY + dscBitmap[currentImageIndex].getHeight()
                            * values[0];
                    // 平移处理
                    if (startX > imgRect[currentImageIndex].left) {
                        matrix[currentImageIndex].postTranslate(
                                (imgRect[currentImageIndex].left - startX), 0);
                    }
                    if (startY > imgRect[currentImageIndex].top) {
                        matrix[currentImageIndex].postTranslate(0,
                                (imgRect[currentImageIndex].top - startY));
                    }
                    if (endX < imgRect[currentImageIndex].right) {
                        matrix[currentImageIndex].postTranslate(
                                (imgRect[currentImageIndex].right - endX), 0);
                    }
                    if (endY < imgRect[currentImageIndex].bottom) {
                        matrix[currentImageIndex].postTranslate(0, imgRect[currentImageIndex].bottom
                                - endY);
                    }
                    invalidate();
                } else if (currentImageIndex != -1) {
                    float[] values = new float[9];
                    matrix[currentImageIndex].getValues(values);
                    if (values[0] < startScale[currentImageIndex]) {
                        float wCenter = (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f;
                        float hCenter = (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f;
                        matrix[currentImageIndex]
                                .postScale(
                                        startScale[currentImageIndex]
                                                / values[0],
                                        startScale[currentImageIndex]
                                                / values[0], wCenter, hCenter);
                        matrix[currentImageIndex].getValues(values);
                        float startX = values[2];
                        float startY = values[5];
                        matrix[currentImageIndex].postTranslate(startPoint[currentImageIndex].x
                                - startX, startPoint[currentImageIndex].y
                                - startY);
                        invalidate();
                    }

                }
                // Resetting the index here makes the next finger down start a fresh hit test.
                ActionMode = NONE;
                currentImageIndex = -1;
                break;
            /*移动操作*/
            case MotionEvent.ACTION_MOVE:
                if (ActionMode == DRAG && currentImageIndex != -1) { // 拖拽--排除-1
                    float move_x = event.getX() - downPoint.x;
                    float move_y = event.getY() - downPoint.y;
                    // downPoint advances only when the photo moves, so moves of 5 px or less per
                    // event are accumulated, not dropped.
                    if (Math.abs(move_x) > 5 || Math.abs(move_y) > 5) {
                        downPoint.x = event.getX();
                        downPoint.y = event.getY();
                        matrix[currentImageIndex].postTranslate(move_x, move_y);// 图片移动
                        invalidate();
                    }
                } else if (ActionMode == ZOOM && currentImageIndex != -1) { // 捏合-缩放
                    if (isDoublePoint) {
                        lastDis = spacing(event);
                        // The ratio of successive distances is applied incrementally. For example,
                        // if the spread goes from 200 px to 220 px, the scale changes by 1.1.
                        // Storing lastDis afterwards keeps later events from compounding that same
                        // change.
                        float scale = lastDis / originalDis;// 构造出本次手势缩小的比例
                        // Scaling is around the slot center, not the fingers, so the photo grows
                        // or shrinks in place within its slot.
                        matrix[currentImageIndex].postScale(scale, scale, ((imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f),
                                ((imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f));
                        invalidate();
                        originalDis = lastDis;
                    }
                }
                break;
            /*第二个手指按下，选择两指都在其内的图片进行缩放*/
            case MotionEvent.ACTION_POINTER_DOWN:
                // The slot is chosen from pointers 0 and 1 only, and the starting spread is
                // measured between those same two pointers.
                currentImageIndex = -1;
                ActionMode = ZOOM;
                currentImageIndex = getZOOMSelectImage(event.getX(0),
                        event.getY(0), event.getX(1), event.getY(1));
                originalDis = spacing(event);// 开始捏合手势事件，计算两指之间的间距
                isDoublePoint = true;
                break;
            /*图片缩放结束*/
            case MotionEvent.ACTION_POINTER_UP:
                // ActionMode stays ZOOM, so single-finger moves after this do nothing until
                // ACTION_UP. That ACTION_UP then takes the minimum-scale branch.
                isDoublePoint = false;
                break;
        }
        return true;
    }

    /**
     * 获取两点间的距离
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Gives the straight-line distance between pointers 0 and 1. It is only valid while at
        // least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * ********************触摸事件 End********************
     */
}

/*
 * Lays out three photos in fixed frames under a full-screen front bitmap and lets the user drag or
 * pinch-zoom each photo within its frame. The constructor's steps depend on each other's order:
 * the matrices are created first, then the front bitmap that the frame scaling needs, then the
 * frame rectangles, and finally the photos, which are decoded and fitted into those frames. Each
 * photo has its own Matrix, which onTouchEvent changes and onDraw uses. When the finger lifts, a
 * dragged photo snaps back so it covers its frame, and a photo zoomed below its starting scale is
 * reset to that scale and position.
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

public class ThreePosterView1 extends AbsoluteLayout {
	/**
	 * One transform per photo, mapping bitmap pixels to view coordinates; touch handling changes
	 * these in place.
	 */
	private Matrix[] matrix;
	private Matrix fontMatrix;
	private Bitmap fontBitmap;
	private Bitmap[] dscBitmap;
	private Rect[] sourceRect, imgRect;

	private ArrayList<File> files;
	private PointF downPoint;

	private PointF[] startPoint;// 图片对应移动的点
	/**
	 * The cover scale set by setMatrix for each photo, used on release as the smallest scale a
	 * zoomed photo may keep.
	 */
	float[] startScale;
	private PosterActivity posterActivity;
	private int currentImageIndex = -1;// 当前触摸照片的序列
	private int imageSize;
	private int position;

	private int fontImgWidth, fontImgHeight;
	private float originalDis;
	private boolean isDoublePoint;
	private float lastDis;

	public ThreePosterView1(PosterActivity posterActivity,
                            ArrayList<File> files, int position, int imgSize, int fontImgRes) {
		// The call order below matters: setFontBitmap needs fontMatrix from initMatrix,
		// initSourceRect needs fontBitmap, and initPath needs imgRect and startPoint.
		super(posterActivity);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.posterActivity = posterActivity;
		this.files = files;
		this.position = position;
		this.imageSize = imgSize;
		this.fontImgWidth = PosterActivity.displaywidth;
		this.fontImgHeight = PosterActivity.displayheight;
		initMatrix(imgSize);
		setFontBitmap(fontImgRes);
		initPoints(imgSize);
		initSourceRect();
		initPath();
		setWillNotDraw(false);
	}

	private void initSourceRect() {
		// Exactly three frames are filled here, so the fixed indexes need imageSize to be at least
		// three.
		sourceRect = new Rect[imageSize];

		int LeftX1 = 20, TopY1 = 26, RightX1 = 579, DownY1 = 504, LeftX2 = 20, TopY2 = 523, RightX2 = 579, DownY2 = 1011, LeftX3 = 20, TopY3 = 1032, RightX3 = 579, DownY3 = 1513;

		sourceRect[0] = new Rect(LeftX1, TopY1,
				RightX1, DownY1);
		sourceRect[1] = new Rect(LeftX2, TopY2,
				RightX2, DownY2);
		sourceRect[2] = new Rect(LeftX3, TopY3,
				RightX3, DownY3);
		// Each frame edge is divided by the two factors that getTranstlateScale returns for the
		// front bitmap and its matrix, the first for x and the second for y, which gives imgRect
		// in view coordinates.
		float scale[] = this.posterActivity.getTranstlateScale(fontBitmap,
				this.fontMatrix);
		imgRect = new Rect[imageSize];
		imgRect[0] = new Rect((int) (LeftX1 / scale[0]),
				(int) (TopY1 / scale[1]), (int) (RightX1 / scale[0]),
				(int) (DownY1 / scale[1]));
		imgRect[1] = new Rect((int) (LeftX2 / scale[0]),
				(int) (TopY2 / scale[1]), (int) (RightX2 / scale[0]),
				(int) (DownY2 / scale[1]));
		imgRect[2] = new Rect((int) (LeftX3 / scale[0]),
				(int) (TopY3 / scale[1]), (int) (RightX3 / scale[0]),
				(int) (DownY3 / scale[1]));

		// This replaces the array made by initPoints: each photo starts at the top-left corner of
		// its frame.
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

	private int DRAG = 0;// 拖动
	private int ZOOM = 2;// 缩放
	private int UP = 4;// 两点触摸后松开
	private int NONE = -1;// 开始状态
	private int ActionMode = NONE;// 当前模式

	// 初始化matrix，每张图片对应一个矩阵
	private void initMatrix(int imgSize) {
		fontMatrix = new Matrix();
		matrix = new Matrix[imgSize];
		for (int i = 0; i < imgSize; i++) {
			matrix[i] = new Matrix();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each photo is clipped to its own frame so that a zoomed or moved photo cannot draw into
		// another frame; the front bitmap is drawn last, over all of them.
		Paint paint = new Paint();
		// 图片显示不能缩放而超出照片框范围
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
			// The first decode reads only the bounds, so the sample size can be picked before any
			// pixels are loaded.
			String imgSrcPath = files.get(i).getPath();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgSrcPath, opt);
			int BmpWdh = opt.outWidth, BmpHgt = opt.outHeight;

			int size = caculateSampleSize(BmpWdh, BmpHgt, imgRect[i].width(),
					imgRect[i].height());

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = size;
			dscBitmap[i] = BitmapFactory.decodeFile(imgSrcPath, opt);
			if (dscBitmap[i] == null) {
				// Unreadable image: an empty placeholder keeps the slot blank.
				dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			startPoint[i].x = imgRect[i].left;
			startPoint[i].y = imgRect[i].top;

			// The matrix is built up with post calls, so it must still be the identity matrix that
			// initMatrix created.
			setMatrix(matrix[i], imgRect[i].width(), imgRect[i].height(),
					dscBitmap[i].getWidth(), dscBitmap[i].getHeight(),
					startPoint[i], i);
		}

	}

	// 缩放图片填满照片框，移动到框的起点并居中
	private void setMatrix(Matrix matrix, int showWidth, int showHeight,
			int factWidth, int factHeight, PointF imgStartPoint, int index) {

		float scaleWidth = ((float) (showWidth)) / factWidth;
		float scaleHeight = ((float) (showHeight)) / factHeight;
		float scale = scaleHeight;
		// The larger ratio is used, so the photo covers the whole frame. For 1000x1000 into
		// 560x478, the ratios are 0.56 and 0.478, so 0.56 is used.
		if (scaleWidth > scaleHeight) {
			scale = scaleWidth;
		} else if (scaleWidth > scaleHeight && scaleWidth > 1
				&& scaleHeight > 1) {
			scale = scaleWidth;
		}
		matrix.postScale(scale, scale);
		startScale[index] = scale;
		// 移动到小图片的左上角

		matrix.postTranslate(imgStartPoint.x, imgStartPoint.y);

		// The part that overflows is split evenly to centre the photo. For 1000x1000 at scale 0.56
		// in a 560x478 frame, the height becomes 560, so the photo moves up by (478-560)/2 = -41.
		if (factWidth * scale > showWidth) {
			matrix.postTranslate((showWidth - factWidth * scale) / 2, 0);
		}
		if (factHeight * scale > showHeight) {
			matrix.postTranslate(0, (showHeight - factHeight * scale) / 2);
		}
	}

	private void FontMatrix(Matrix matrix, int optImgWidth, int optImgHeight) {

		// Stretches the front bitmap to the display size plus five pixels in each direction, with
		// a separate factor for each axis. For example, a 600 pixel wide bitmap on a 1080 pixel
		// display gets 1085/600, about 1.81.
		float scaleWidth = (fontImgWidth + 5) / ((float) optImgWidth);
		float scaleHeight = (fontImgHeight + 5) / ((float) optImgHeight);
		matrix.postScale(scaleWidth, scaleHeight);
	}

	// 计算图片缩放比率
	private int caculateSampleSize(int picWdh, int picHgt, int showWdh,
			int showHgt) {
		int wdhSample = 1, hgtSample = 1, sample = 1;
		if (showWdh >= picWdh && showHgt >= picHgt) {
			sample = 1;
		} else {
			// The smaller of the two integer ratios is rounded down to the largest power of two
			// strictly below it, with 1 as the lowest value. For 4000x3000 into 559x478 the ratios
			// are 7 and 6, i grows 2, 4, 8, and the result is 8>>1 = 4.
			wdhSample = picWdh / showWdh;
			hgtSample = picHgt / showHgt;
			sample = wdhSample > hgtSample ? hgtSample : wdhSample;
			int i = 2;
			while (sample > i) {
				i *= 2;
			}
			sample = i >> 1;
		}

		return sample;
	}

	private void setFontBitmap(int fontImgRes) {
		this.fontBitmap = this.posterActivity.decodeBitmap(fontImgRes);
		int FontBmpWdh = this.fontBitmap.getWidth();
		int FontBmpHgt = this.fontBitmap.getHeight();
		FontMatrix(this.fontMatrix, FontBmpWdh, FontBmpHgt);
	}

	// 根据触摸点判断被选中图片
	private int getDragSelectImage(float xPoint, float yPoint) {
		// The last frame that contains the point wins. If no frame contains it, the field's
		// existing value is returned unchanged.
		for (int i = 0; i < imageSize; i++) {
			if (imgRect[i].left <= xPoint && xPoint <= imgRect[i].right
					&& imgRect[i].top <= yPoint && yPoint <= imgRect[i].bottom) {
				this.currentImageIndex = i;
			}
		}
		return this.currentImageIndex;
	}

	// 两个触摸点都在同一照片框内时选中该图片
	private int getZOOMSelectImage(float ZOOM_RightX, float ZOOM_RightY,
			float ZOOM_LeftX, float ZOOM_LeftY) {
		// A photo is chosen only if both pointers are inside the same frame; otherwise the value
		// of -1 set by the caller stays.
		for (int i = 0; i < imageSize; i++) {
			if (imgRect[i].left <= ZOOM_RightX
					&& ZOOM_RightX <= imgRect[i].right
					&& imgRect[i].top <= ZOOM_RightY
					&& ZOOM_RightY <= imgRect[i].bottom) {
				if (imgRect[i].left <= ZOOM_LeftX
						&& ZOOM_LeftX <= imgRect[i].right
						&& imgRect[i].top <= ZOOM_LeftY
						&& ZOOM_LeftY <= imgRect[i].bottom) {
					this.currentImageIndex = i;
				}
			}
		}
		return this.currentImageIndex;
	}

	// 触碰两点间距离
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Uses only the first two pointers, so it requires at least two pointers in the event.
		return (float) Math.sqrt(x * x + y * y);
	}

	// 事件响应
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Masking removes the pointer index bits, so the second finger's down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ActionMode = DRAG;
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			currentImageIndex = getDragSelectImage(downPoint.x, downPoint.y);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The mode stays ZOOM, so later moves of the remaining finger neither drag nor zoom.
			isDoublePoint = false;
			break;
		case MotionEvent.ACTION_UP:

			// 当前image 执行移动操作现在检查左上、、右下点在合理的范围内没
			if (ActionMode == DRAG && currentImageIndex != -1) {
				// 移动图片
				float[] imageInfo = new float[9];
				// imageInfo 数组存的是映射矩阵值
				matrix[currentImageIndex].getValues(imageInfo);
				// Matrix values 2 and 5 are the x and y translation and value 0 is the x scale, so
				// these give the photo's drawn bounds.
				float tempStartX = imageInfo[2];
				float tempStartY = imageInfo[5];
				float tempWidth = dscBitmap[currentImageIndex].getWidth()
						* imageInfo[0];
				float tempHeight = dscBitmap[currentImageIndex].getHeight()
						* imageInfo[0];
				float tempEndX = tempStartX + tempWidth;
				float tempEndY = tempStartY + tempHeight;
				// Each edge that leaves a gap inside the frame is pushed back onto the frame edge.
				// For example, if the photo's left edge is at 30 and the frame's is at 20, the
				// photo moves by -10.
				if (tempStartX > imgRect[currentImageIndex].left) {
					matrix[currentImageIndex].postTranslate(
							(float) imgRect[currentImageIndex].left
									- tempStartX, 0);
				}
				if (tempStartY > imgRect[currentImageIndex].top) {
					matrix[currentImageIndex].postTranslate(
							0,
							(float) imgRect[currentImageIndex].top
									- tempStartY);
				}
				if (tempEndX < imgRect[currentImageIndex].right) {
					matrix[currentImageIndex].postTranslate(
							(float) imgRect[currentImageIndex].right - tempEndX,
							0);
				}
				if (tempEndY < imgRect[currentImageIndex].bottom) {
					matrix[currentImageIndex].postTranslate(
							0,
							(float) imgRect[currentImageIndex].bottom
									- tempEndY);
				}
				invalidate();
			} else if (currentImageIndex != -1) {
				float[] imageInfo = new float[9];
				// imageInfo 数组存的是映射矩阵值
				matrix[currentImageIndex].getValues(imageInfo);
				if (imageInfo[0] < startScale[currentImageIndex]) {
					// 缩小缩放比率至开始进入图片参数状态，并把图片移动到开始位置状态
					// 中心对称
					float cenPointX = (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / (float) 2.0;
					float cenPointY = (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / (float) 2.0;
					// Scaling by startScale divided by the current scale, about the frame centre,
					// brings the scale back to the value setMatrix chose. The photo is then moved
					// so its corner returns to startPoint.
					matrix[currentImageIndex].postScale(
							startScale[currentImageIndex] / imageInfo[0],
							startScale[currentImageIndex] / imageInfo[0],
							cenPointX, cenPointY);
					// 移动图片
					matrix[currentImageIndex].getValues(imageInfo);
					float tempStartX = imageInfo[2];
					float tempStartY = imageInfo[5];
					matrix[currentImageIndex].postTranslate(
							startPoint[currentImageIndex].x
									- tempStartX,
							startPoint[currentImageIndex].y
									- tempStartY);
					invalidate();

				}
			}
			// The gesture state is cleared, so the next touch must select a photo again.
			ActionMode = NONE;
			currentImageIndex = -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			currentImageIndex = -1;
			ActionMode = ZOOM;
			currentImageIndex = getZOOMSelectImage(event.getX(0), event.getY(0)
					, event.getX(1), event.getY(1));
			originalDis = spacing(event);
			isDoublePoint = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ActionMode == DRAG && currentImageIndex != -1) {
				// The movement is measured from the last applied position, not from the first
				// touch, so each move adds only the change since the last one.
				float dx = event.getX() - downPoint.x;
				float dy = event.getY() - downPoint.y;
				// The anchor moves only when a move is applied, so moves of 5 pixels or less add
				// up until they pass the threshold.
				if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
					downPoint.x = event.getX();
					downPoint.y = event.getY();
					matrix[currentImageIndex].postTranslate(dx, dy);
					invalidate();
				}

			} else if (ActionMode == ZOOM && currentImageIndex != -1) {
				if (isDoublePoint) {
					// 触碰两个点时缩放图片
					lastDis = spacing(event);
					// originalDis is updated after each step, so times is the change since the
					// last move; for example, fingers moving from 200 to 220 apart scale the photo
					// by 1.1.
					float times = lastDis / originalDis;

					matrix[currentImageIndex].postScale(times, times,
							(imgRect[currentImageIndex].left + imgRect[currentImageIndex].right)
									/ (float) 2.0, (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom)
									/ (float) 2.0);
					invalidate();
					originalDis = lastDis;
				}
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		default:
			break;
		}
		// All events are consumed so that this view keeps getting the rest of the gesture.
		return true;
	}
}

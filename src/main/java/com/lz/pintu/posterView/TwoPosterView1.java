/*
 * Lays out two photos behind a full-screen front bitmap and lets the user pan and pinch each photo
 * inside its own window. The constructor's steps depend on one another: the front bitmap and its
 * matrix come first because the windows are derived from them, and the photos are decoded last so
 * each can be sized to cover its window. onDraw clips each photo to its window and paints the
 * front bitmap over them. Touch handling picks a window from where the fingers land and edits that
 * photo's matrix. On release it either moves the photo's edges back to the window or restores its
 * starting scale.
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

public class TwoPosterView1 extends AbsoluteLayout {

	private PointF downPoint;

	private int fontImgWidth;
	private int fontImgHeight;

	private PosterActivity posterActivity;

	//图片数量
	private int imageSize;

	private Bitmap[] dscBitmap;

	private Bitmap fontBitmap;

	/**
	 * One matrix per photo, mapping bitmap pixels to view coordinates; drags and pinches post
	 * their changes onto these.
	 */
	private Matrix[] matrix;
	private Matrix fontMatrix;

	private PointF[] startPoint;
	/**
	 * The cover scale that setMatrix chose for each photo; a pinch that ends below it is reset to
	 * it.
	 */
	float[] startScale;

	/**
	 * Window bounds in the front bitmap's own coordinates.
	 */
	private Rect[] sourceRect;
	/**
	 * Window bounds in view coordinates, derived from sourceRect and used for clipping, hit tests
	 * and edge snapping.
	 */
	private Rect[] imgRect;

	private ArrayList<File> files;

	private int position;

	public TwoPosterView1(PosterActivity context, ArrayList<File> imageFiles, int pagePosition,
			int size, int id) {
		super(context);

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		this.posterActivity = context;
		this.files = imageFiles;
		this.position = pagePosition;
		this.imageSize = size;

		fontImgWidth = PosterActivity.displaywidth;
		fontImgHeight = PosterActivity.displayheight;

		// setFontBitmap must precede initSourceRect, which must precede initPath, because each
		// step reads what the one before it builds.
		initMatrix(size);
		setFontBitmap(id);
		initPoints(size);
		initSourceRect();
		initPath();
		
		setWillNotDraw(false);
	}

	private void initSourceRect() {
		sourceRect = new Rect[imageSize];

		 // Only indices 0 and 1 are filled, so size is expected to be 2.
		 sourceRect[0] = new Rect(586, 197, 1025, 612);
		 sourceRect[1] = new Rect(58, 670, 1029, 1856);

		float scale[] = posterActivity.getTranstlateScale(fontBitmap,fontMatrix);

		imgRect = new Rect[imageSize];
		// Each coordinate is divided by the x or y factor returned for the front bitmap and its
		// matrix, to place the window in view coordinates.
		imgRect[0] = new Rect((int) (sourceRect[0].left / scale[0]),
				(int) (sourceRect[0].top / scale[1]),
				(int) (sourceRect[0].right / scale[0]),
				(int) (sourceRect[0].bottom / scale[1]));
		imgRect[1] = new Rect((int) (sourceRect[1].left / scale[0]),
				(int) (sourceRect[1].top / scale[1]),
				(int) (sourceRect[1].right / scale[0]),
				(int) (sourceRect[1].bottom / scale[1]));
		// Replaces the array made by initPoints, putting each start point at its window's top-left
		// corner.
		startPoint = new PointF[imageSize];
		startPoint[0] = new PointF(imgRect[0].left, imgRect[0].top);
		startPoint[1] = new PointF(imgRect[1].left, imgRect[1].top);
	}

	private void initPoints(int size) {
		// downPoint is created only here; the startPoint array built below is later replaced in
		// initSourceRect.
		downPoint = new PointF();

		startPoint = new PointF[size];
		for (int i = 0; i < size; i++) {
			startPoint[i] = new PointF();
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
		super.onDraw(canvas);
		Paint paint = new Paint();

		for (int i = 0; i < imageSize; i++) {
			canvas.save();
			// Clipping keeps a zoomed or panned photo inside its window, and the front bitmap
			// drawn after the loop sits on top of every photo.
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
			// 载入图片路径
			String imgPath = files.get(i).getPath();
			// 读取图片
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first decode reads only the dimensions, so the sample size can be chosen before
			// any pixels are loaded.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opt);
			int bmpWdh = opt.outWidth;
			int bmpHgt = opt.outHeight;

			int size = caculateSampleSize(bmpWdh, bmpHgt,
					imgRect[i].width(), imgRect[i].height());
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = size;
			dscBitmap[i] = BitmapFactory.decodeFile(imgPath, opt);
			if (dscBitmap[i] == null) {
				// Unreadable image: an empty placeholder keeps the slot blank.
				dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			startPoint[i].x = imgRect[i].left;
			startPoint[i].y = imgRect[i].top;
			// Photo i is paired with window i, so the file order decides which window each photo
			// fills.
			setMatrix(matrix[i], imgRect[i].width(),imgRect[i].height(),
					dscBitmap[i].getWidth(), dscBitmap[i].getHeight(),
					startPoint[i], i);
		}
	}

	private void setMatrix(Matrix matrix, int showWidth, int showHeight,
			int factWidth, int factHeight, PointF imgStartPoint, int index) {
		float scaleWidth = showWidth * 1.0f / factWidth;
		float scaleHeight = showHeight * 1.0f / factHeight;
		float scale;
		// Picks the width factor when it is the larger one; otherwise the height factor. For
		// example, a 400x300 area and an 800x400 bitmap give 0.5 and 0.75, so the scale is 0.75.
		scale = (scaleWidth > scaleHeight) ? scaleWidth : scaleHeight;
		scale = (scaleWidth > scaleHeight && scaleWidth > 1 && scaleHeight > 1) ? scaleWidth : scale;
		matrix.postScale(scale, scale);
		startScale[index] = scale;
		matrix.postTranslate(imgStartPoint.x, imgStartPoint.y);
		// An overflowing bitmap is shifted back by half the excess to centre it. In the 400x300
		// example the bitmap becomes 600 wide, so it moves 100 to the left.
		if (factWidth * scale > showWidth) {
			matrix.postTranslate((showWidth - factWidth * scale) / 2f, 0);
		}
		if (factHeight * scale > showHeight) {
			matrix.postTranslate(0, (showHeight - factHeight * scale) / 2f);
		}
	}

	private void FontMatrix(Matrix matrix, int optWidth, int optHeight) {
		// Stretches the front bitmap on each axis separately to the display size plus 5 pixels, so
		// its aspect ratio is not kept.
		float scaleWidth = (fontImgWidth + 5.0f) / optWidth;
		float scaleHeight = (fontImgHeight + 5.0f) / optHeight;
		matrix.postScale(scaleWidth, scaleHeight);
	}

	/**
	 * Returns 1 when the picture fits. Otherwise it takes the smaller of the integer width and
	 * height ratios and returns the largest power of two below it, or 1 for ratios up to 2. For a
	 * 3000x2000 picture in a 500x400 window the ratios are 6 and 5, s grows 2, 4, 8, and the
	 * result is 4. The window is expected to have nonzero width and height.
	 */
	private int caculateSampleSize(int picWdh, int picHgt, int showWdh,
			int showHgt) {
		int bsr = 1;
		if (showWdh >= picWdh && showHgt >= picHgt) {
			bsr = 1;
		} else {
			int wdhSample = picWdh / showWdh;
			int hgtSample = picHgt / showHgt;
			int sample = wdhSample > hgtSample ? hgtSample : wdhSample;
			int s = 2;
			while (sample > s) {
				s *= 2;
			}
			bsr = s >> 1;
		}

		return bsr;
	}

	private void setFontBitmap(int id) {
		fontBitmap = posterActivity.decodeBitmap(id);
		int bmpWdh = fontBitmap.getWidth();
		int bmpHgt = fontBitmap.getHeight();
		FontMatrix(fontMatrix, bmpWdh, bmpHgt);
	}

	// 拖动事件
	private int NONE = -1;
	private int DRAG = 0;
	private int ZOOM = 2;
	private int UP = 4;
	/**
	 * ActionMode holds NONE, DRAG or ZOOM and decides what a move event and the final release do.
	 */
	private int ActionMode = -1;

	private int currentImageIndex = -1;

	/**
	 * Returns the last window that contains the point. When no window does, the field keeps its
	 * earlier value, which the release handler has reset to -1.
	 */
	private int getDragSelectImage(float x, float y) {
		for (int i = 0; i < imageSize; i++) {
			if (imgRect[i].left <= x && x <= imgRect[i].right
					&& imgRect[i].top <= y && y <= imgRect[i].bottom) {
				currentImageIndex = i;
			}
		}
		return currentImageIndex;
	}

	// 缩放
	private float originalDis;
	private float lastDis;
	private boolean isDoublePoint;

	/**
	 * Both pointers must lie in the same window; otherwise the previous value comes back, which is
	 * why ACTION_POINTER_DOWN clears the field first.
	 */
	private int getZOOMSelectImage(float x1, float y1, float x2, float y2) {
		for (int i = 0; i < imageSize; i++) {
			if (imgRect[i].left <= x1 && x1 <= imgRect[i].right
					&& imgRect[i].top <= y1 && y1 <= imgRect[i].bottom
					&& imgRect[i].left <= x2 && x2 <= imgRect[i].right
					&& imgRect[i].top <= y2 && y2 <= imgRect[i].bottom) {
				currentImageIndex = i;
			}
		}
		return currentImageIndex;
	}

	// 返回距离
	private float spacing(MotionEvent event) {
		// Measures only between pointers 0 and 1.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 如果是单点操作
			ActionMode = DRAG;
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			currentImageIndex = getDragSelectImage(downPoint.x, downPoint.y);
			break;

		// 单点松开
		case MotionEvent.ACTION_UP:
			// After a drag, reads the translation (values 2 and 5) and the x scale (value 0),
			// applying the x scale to both sides. Any edge that has pulled inside the window is
			// moved back to it so no gap shows.
			if (ActionMode == DRAG && currentImageIndex != -1) {
				// 边缘判断
				float imageValues[] = new float[9];
				matrix[currentImageIndex].getValues(imageValues);
				float tempStartX = imageValues[2];
				float tempStartY = imageValues[5];
				float tempWidth = imageValues[0]
						* dscBitmap[currentImageIndex].getWidth();
				float tempHeight = imageValues[0]
						* dscBitmap[currentImageIndex].getHeight();
				float tempEndX = tempStartX + tempWidth;
				float tempEndY = tempStartY + tempHeight;
				if (tempStartX > imgRect[currentImageIndex].left) {
					matrix[currentImageIndex].postTranslate(
							imgRect[currentImageIndex].left - tempStartX, 0);
				}
				if (tempStartY > imgRect[currentImageIndex].top) {
					matrix[currentImageIndex].postTranslate(0,
							imgRect[currentImageIndex].top - tempStartY);
				}
				if (tempEndX < imgRect[currentImageIndex].right) {
					matrix[currentImageIndex].postTranslate(
							imgRect[currentImageIndex].right - tempEndX, 0);
				}
				if (tempEndY < imgRect[currentImageIndex].bottom) {
					matrix[currentImageIndex].postTranslate(0,
							imgRect[currentImageIndex].bottom - tempEndY);
				}
				invalidate();
			} else {
				// After a pinch the mode stays ZOOM even once the second finger lifts, so the
				// final release lands here. If the photo is below its start scale, it is scaled
				// back around the window centre and then moved so its top-left corner sits on the
				// start point.
				if (currentImageIndex != -1){
					float imageValues[] = new float[9];
					matrix[currentImageIndex].getValues(imageValues);
					if (imageValues[0] < startScale[currentImageIndex]) {
						float tempScale = startScale[currentImageIndex]
								/ imageValues[0];
						float centerX = (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f; 
						float centerY = (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f; 
						matrix[currentImageIndex].postScale(tempScale,tempScale,centerX,centerY);
						matrix[currentImageIndex].getValues(imageValues);
						float tempStartX = imageValues[2];
						float tempStartY = imageValues[5];
						matrix[currentImageIndex].postTranslate(startPoint[currentImageIndex].x - tempStartX,startPoint[currentImageIndex].y - tempStartY);
						invalidate();
					}
				}
			}
			// Clearing both lets the next gesture start fresh and lets getDragSelectImage report
			// -1 when no window is hit.
			ActionMode = NONE;
			currentImageIndex = -1;
			break;

		// 第二个点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			currentImageIndex = -1;
			ActionMode = ZOOM;
			currentImageIndex = getZOOMSelectImage(event.getX(0),
					event.getY(0), event.getX(1), event.getY(1));
			originalDis = spacing(event);
			isDoublePoint = true;
			break;

		// 第二个点松开
		case MotionEvent.ACTION_POINTER_UP:
			// The mode stays ZOOM, so any remaining single-finger moves are ignored until release.
			isDoublePoint = false;
			break;

		// 移动事件
		case MotionEvent.ACTION_MOVE:
			// 单点平移
			if (ActionMode == DRAG && currentImageIndex != -1) {
				float dx = event.getX() - downPoint.x;
				float dy = event.getY() - downPoint.y;
				// downPoint is updated only inside this check, so moves under 5 px are added up
				// until they pass it.
				if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
					downPoint.x = event.getX();
					downPoint.y = event.getY();
					matrix[currentImageIndex].postTranslate(dx, dy);
					invalidate();
				}
			}
			// 放大缩小事件
			else if (ActionMode == ZOOM && currentImageIndex != -1
					&& isDoublePoint) {
				lastDis = spacing(event);
				// The scale is the ratio to the spacing at the previous move and is applied step
				// by step; a spacing of 200 followed by 220 gives 1.1. Storing lastDis as
				// originalDis keeps each step relative to the one before.
				float scale = lastDis / originalDis;
				matrix[currentImageIndex].postScale(scale, scale,
						(imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f,
						(imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f);
				invalidate();
				originalDis = lastDis;
			}
			break;
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

}

/*
 * Builds a two-slot poster. Each of two photo files is decoded at a reduced size and placed by its
 * own matrix inside a slot rectangle. The slots are drawn clipped beneath a full-screen overlay
 * bitmap. The constructor's call order matters: setFontBitmap fills fontMatrix, which
 * initSourceRect needs to map slot rectangles into view coordinates, and initPath needs those
 * rectangles and start points to size and place each photo. Touch handling then changes the
 * per-slot matrices: one finger drags a photo, two fingers in the same slot pinch-scale it, and
 * lifting the finger snaps or restores the photo.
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

/**
 * 海报模板
 */
public class TwoPosterView0 extends AbsoluteLayout {

	/**
	 * Holds NONE, DRAG or ZOOM; once a second finger goes down it stays ZOOM until ACTION_UP, so
	 * later single-finger moves in that gesture do nothing.
	 */
	private int ActionMode = -1;// 操作模式

	private int NONE = -1; // 空闲状态

	private int DRAG = 0; // 单点拖拽状态

	private int ZOOM = 2; // 多点缩放状态

	@SuppressWarnings("unused")
	private int UP = 4; // 单点滑动状态

	private Matrix fontMatrix;// 前景图片矩阵

	/**
	 * One matrix per slot, indexed like imgRect, dscBitmap and startScale; touch handling changes
	 * only the entry at currentImageIndex.
	 */
	private Matrix[] matrix;

	private PointF downPoint,startPoint[]; // 单点操作的手指位置原始坐标点

	private float originalDis, lastDis; // 双点操作手指的原始距离

	private boolean isDoublePoint;

	/**
	 * Index of the slot being touched, or -1 when no gesture has a target; ACTION_UP and
	 * ACTION_POINTER_DOWN reset it.
	 */
	private int currentImageIndex = -1;

	private Rect imgRect[],sourceRect[];//图片放入位置

	/**
	 * Scale each photo was first given by setMatrix; ACTION_UP uses it as the lower bound after a
	 * pinch.
	 */
	float startScale[];//初始缩放比例

	private PosterActivity posterActivity;

	/**
	 * 缩放图片
	 */
	private Bitmap[] dscBitmap;

	/**
	 * 装饰
	 */
	private Bitmap fontBitmap ;

	/**
	 * 图片集
	 */
	private ArrayList<File> files;

	/**
	 * width height
	 */
	private int fontImgWidth, fontImgHeight;

	/**
	 * 当前页数
	 */
	private int position;

	/**
	 * 图片个数
	 */
	private int imageSize;

	public TwoPosterView0(PosterActivity activity, ArrayList<File> files,
								  int position,int imageSize,int res1) {
		super(activity);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		this.posterActivity = activity;
		this.files = files;
		this.position = position;
		this.imageSize = imageSize;
		fontImgWidth = PosterActivity.displaywidth;
		fontImgHeight = PosterActivity.displayheight;
		initMatrix(imageSize);// 初始化矩阵
		setFontBitmap(res1);//设置本地图片
		initPoints(imageSize);//初始化点
		initSourceRect();//初始化贴图原图位置
		initPath();
		setWillNotDraw(false);
	}

	/**
	 * 初始化原始贴图位置
	 */
	private void initSourceRect() {
		// Both slots are written by fixed index, so imageSize must be at least 2, and files must
		// hold at least imageSize entries for initPath.
		sourceRect = new Rect[imageSize];
		//截图预览原图位置 2 个位置
		sourceRect[0] = new Rect(0,0,1078,1321);
		sourceRect[1] = new Rect(67,1238,527,1811);

		//实际图片要放入的位置 2 个位置
		float [] scale = posterActivity.getTranstlateScale(fontBitmap, fontMatrix);
		imgRect = new Rect[imageSize];
		imgRect[0] = new Rect((int) (sourceRect[0].left / scale[0]),
				(int) (sourceRect[0].top / scale[1]),
				(int) (sourceRect[0].right / scale[0]),
				(int) (sourceRect[0].bottom / scale[1]));
		imgRect[1] = new Rect((int) (sourceRect[1].left / scale[0]),
				(int) (sourceRect[1].top / scale[1]),
				(int) (sourceRect[1].right / scale[0]),
				(int) (sourceRect[1].bottom / scale[1]));

		// Replaces the array built in initPoints, so each photo's starting offset is the top-left
		// corner of its slot.
		startPoint = new PointF[imageSize];
		startPoint[0] = new PointF(imgRect[0].left,imgRect[0].top);
		startPoint[1] = new PointF(imgRect[1].left,imgRect[1].top);

	}

	/*
	 * 初始化Points
	 */
	private void initPoints(int imageSize) {
		downPoint = new PointF(0, 0);
		startPoint = new PointF[imageSize];
		for(int i=0;i<imageSize;i++) {
			startPoint[i] = new PointF(0, 0);
		}
	}

	/**
	 * 初始化矩阵
	 */
	private void initMatrix(int imageSize) {
		fontMatrix = new Matrix();

		matrix = new Matrix[imageSize];
		for(int i=0;i<imageSize;i++) {
			matrix[i] = new Matrix();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each photo is clipped to its own slot, and save/restore stops that clip from reaching
		// the next slot or the overlay. The overlay is drawn last so its frame covers the photos'
		// edges.
		Paint paint = new Paint();
		for(int i=0;i<imageSize;i++) {
			canvas.save();
			canvas.clipRect(imgRect[i]);
			canvas.drawBitmap(dscBitmap[i], matrix[i], paint);//图片
			canvas.restore();
		}

		//画出前景图片
		canvas.drawBitmap(fontBitmap, fontMatrix, paint);

	}

	/**
	 * 加载图片
	 */
	private void initPath() {
		//设置图片显示矩阵
		startScale = new float[imageSize];
		dscBitmap = new Bitmap[imageSize];
		for(int i=0;i<imageSize;i++) {
			String imgPath = files.get(i).getPath();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first decode reads only the image size, so the sample size can be picked before
			// any pixels are loaded.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opt);

			int bmpWdh = opt.outWidth;
			int bmpHgt = opt.outHeight;

			int size = caculateSampleSize(bmpWdh, bmpHgt, imgRect[i].width(),
					imgRect[i].height());

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = size;

			dscBitmap[i] = BitmapFactory.decodeFile(imgPath, opt);
			if (dscBitmap[i] == null) {
				// Unreadable image: an empty placeholder keeps the slot blank.
				dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			startPoint[i].x = imgRect[i].left;
			startPoint[i].y = imgRect[i].top;

			setMatrix(matrix[i], imgRect[i].width(), imgRect[i].height(),
					dscBitmap[i].getWidth(), dscBitmap[i].getHeight(),
					startPoint[i] , i);
		}
	}

	/**
	 * 设置缩放比例
	 * @param matrix 图片矩阵
	 * @param viewWidth 图片显示区宽
	 * @param viewHeight 图片显示区高
	 * @param bitmapWidth 图片宽
	 * @param bitmapHeight 图片高
	 * @param startPoint 图片放入起始位置点
	 * @param index   图片序列
	 */
	private void setMatrix(Matrix matrix, int viewWidth, int viewHeight,
						   int bitmapWidth, int bitmapHeight, PointF startPoint,int index) {

		float sx = (float) viewWidth / bitmapWidth;

		float sy = (float) viewHeight / bitmapHeight;

		float scale = 1f;
		// Uses sx when it is the larger factor; otherwise uses sy. For a 400x600 slot and an
		// 800x600 bitmap, sx=0.5 and sy=1, so the scale is 1.
		if (sx > sy) {
			scale = sx;
		} else if (sx > sy && sx > 1 && sy > 1) {
			scale = sx;
		} else
			scale = sy;

		// Scaling comes before the translation, so the slot offset is not itself scaled.
		matrix.postScale(scale, scale);

		startScale[index] = scale;

		matrix.postTranslate(startPoint.x, startPoint.y);

		// 超出显示区的部分居中
		if(bitmapWidth*scale > viewWidth) {
			// Centres any overflow. For a 400x600 slot and an 800x600 bitmap at scale 1, the width
			// overflows by 400, so the image shifts left by 200 and the same amount is cut off
			// each side.
			matrix.postTranslate((viewWidth -  bitmapWidth*scale) / 2, 0);
		}
		if(bitmapHeight*scale > viewHeight) {
			matrix.postTranslate(0,(viewHeight -   bitmapHeight*scale) / 2);
		}
	}

	/**
	 * 设置缩放比例
	 *
	 * @param matrix 图片矩阵
	 * @param optWidth 图片宽
	 * @param optHeight 图片高
	 */
	private void FontMatrix(Matrix matrix, int optWidth, int optHeight) {
		float sx, sy;

		// Stretches the overlay on each axis, not uniformly, to the screen size plus 5 pixels. For
		// a 1080-wide screen and a 540-wide bitmap, sx = 1085/540 ≈ 2.009.
		sx = (fontImgWidth + 5f) / optWidth;

		sy = (fontImgHeight + 5f) / optHeight;
		matrix.postScale(sx, sy);
	}

	/*
	 * 设置缩放大小
	 */
	private int caculateSampleSize(int picWdh, int picHgt, int showWdh,
			int showHgt) {
		int sampleSize = 1;
		// Uses the smaller of the two integer ratios, so the decoded image stays at least as large
		// as the slot along its tighter side.
		if (showWdh < picWdh || showHgt < picHgt) {
			int wdhRatio = picWdh / showWdh;
			int hgtRatio = picHgt / showHgt;
			sampleSize = wdhRatio > hgtRatio ? hgtRatio : wdhRatio;
			int sample = 2;
			// Finds the largest power of two strictly below that ratio, or 1 when the ratio is 2
			// or less. For a 4000x3000 image in a 1000x1000 slot, the ratios are 4 and 3, the
			// minimum is 3, the loop stops at 4, and the result is 2.
			for (; sampleSize > sample; sample *= 2)
				;
			sampleSize = sample >> 1;
		}
		return sampleSize;
	}

	/**
	 * 设置本地图片
	 *
	 * @param resId 图片id
	 */
	private void setFontBitmap(int resId) {
		fontBitmap = posterActivity.decodeBitmap(resId);

		int optWidth = fontBitmap.getWidth();
		int optHeight = fontBitmap.getHeight();
		FontMatrix(fontMatrix, optWidth, optHeight);

	}

	/**
	 * 拖拽选择图片
	 *
	 * @param x
	 *            单点x坐标
	 * @param y
	 *            单点y坐标
	 */
	private int getDragSelectImage(float x, float y) {
		// Edges count as inside. The index is not reset here, so a miss returns whatever was in
		// currentImageIndex, and where slots overlap the higher index wins.
		for (int i = 0; i < imageSize; i++) {
			//添加选中图片
			if (imgRect[i].left <= x && x <= imgRect[i].right
					&& imgRect[i].top <= y  && y <= imgRect[i].bottom ) {
				currentImageIndex = i;
			}
		}
		return currentImageIndex;
	}

	/**
	 * 缩放选择图片
	 *
	 * @param x1
	 *            双点1x坐标
	 * @param y1
	 *            双点1y坐标
	 * @param x2
	 *            双点2x坐标
	 * @param y2
	 *            双点2y坐标
	 */
	private int getZOOMSelectImage(float x1, float y1, float x2, float y2) {
		for (int i = 0; i < imageSize; i++) {
			//双点同时选中添加图片
			if ((imgRect[i].left <= x1 && x1 <= imgRect[i].right)
					&& (imgRect[i].top <= y1  && y1 <= imgRect[i].bottom )
					&& (imgRect[i].left <= x2 && x2 <= imgRect[i].right)
					&& (imgRect[i].top <= y2  && y2 <= imgRect[i].bottom )) {
				currentImageIndex = i;
			}
		}
		return currentImageIndex;

	}

	/**
	 * 双点距离 return
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:// 单指压下
			ActionMode = DRAG;
			// 获取当前按下点坐标
			downPoint.x = event.getX();
			downPoint.y = event.getY();

			// 拖拽选择图片
			currentImageIndex = getDragSelectImage(downPoint.x, downPoint.y);
			break;

		case MotionEvent.ACTION_MOVE:// 移动手指
			if (ActionMode == DRAG && currentImageIndex != -1) {
				float dx = event.getX() - downPoint.x;
				float dy = event.getY() - downPoint.y;

				// downPoint moves only when a step is applied, so several small moves under 5
				// pixels add up until they pass the threshold.
				if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
					// 每次将当前位置与上一次位置的差存入存入downPoint x,y
					downPoint.x = event.getX();
					downPoint.y = event.getY();
					matrix[currentImageIndex].postTranslate(dx, dy);
					invalidate();
				}
			}
			else {
				if (ActionMode == ZOOM && currentImageIndex != -1 && isDoublePoint == true) {
					lastDis = spacing(event);
					// The ratio is incremental, so originalDis must become lastDis after each step
					// or the zoom would compound. Scaling pivots on the slot centre, not on the
					// fingers.
					float scale = lastDis / originalDis;

					matrix[currentImageIndex].postScale(scale, scale,
							(imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f,
							(imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f);
					invalidate();
					originalDis = lastDis;// 这里必须更新这次距离为原始距离,
				}
			}
			break;
			case MotionEvent.ACTION_UP:
				if(ActionMode == DRAG && currentImageIndex != -1) {
					float[] values = new float[9];
					// 获取图片当前matrix
					matrix[currentImageIndex].getValues(values);
					// Entries 2 and 5 are the matrix's x and y translation, meaning the photo's
					// top-left corner on screen; entry 0, the x scale, is used for both width and
					// height.
					float tempStartX = values[2];
					float tempStartY = values[5];
					float imgW = dscBitmap[currentImageIndex].getWidth() * values[0];// scaleX

					float imgH = dscBitmap[currentImageIndex].getHeight() * values[0];

					float lastX = tempStartX + imgW;
					float lastY = tempStartY + imgH;

					// Each check pulls an edge back so no gap shows inside the slot. For example,
					// a slot left of 0 with the photo's left edge at 30 gives a shift of -30.
					if (tempStartX > imgRect[currentImageIndex].left) {//移动图片到区域左边
						matrix[currentImageIndex].postTranslate(
								(imgRect[currentImageIndex].left - tempStartX),
								0);
					}

					if (tempStartY > imgRect[currentImageIndex].top) {//移动图片到区域上边
						matrix[currentImageIndex].postTranslate(
								0,
								imgRect[currentImageIndex].top - tempStartY);
					}

					if (lastX < imgRect[currentImageIndex].right) {//移动图片到区域右边
						matrix[currentImageIndex].postTranslate(
								(imgRect[currentImageIndex].right - lastX),
								0);
					}

					if (lastY < imgRect[currentImageIndex].bottom) {//移动图片到区域下边
						matrix[currentImageIndex].postTranslate(0,
								imgRect[currentImageIndex].bottom - lastY);
					}
					invalidate();
				}
				else {
					// Reached after a pinch, since ActionMode is still ZOOM. If the photo shrank
					// below its start scale, it is scaled back about the slot centre; for example,
					// a start scale of 0.5 and a current scale of 0.25 gives a factor of 2. It is
					// then moved so its corner sits at startPoint.
					if(currentImageIndex != -1) {//返回原始比例
						float[] values = new float[9];
						// 获取图片当前matrix
						matrix[currentImageIndex].getValues(values);
						if(values[0] < startScale[currentImageIndex]) {
							float px = (imgRect[currentImageIndex].left + imgRect[currentImageIndex].right) / 2.0f;
							float py = (imgRect[currentImageIndex].top + imgRect[currentImageIndex].bottom) / 2.0f;
							matrix[currentImageIndex].postScale(
									startScale[currentImageIndex] / values[0],
									startScale[currentImageIndex] / values[0],
									px,
									py);
							matrix[currentImageIndex].getValues(values);
							float tempStartX = values[2];
							float tempStartY = values[5];
							matrix[currentImageIndex].postTranslate(
									(startPoint[currentImageIndex].x - tempStartX),
									startPoint[currentImageIndex].y - tempStartY);
							invalidate();
						}
					}
				}
				ActionMode = NONE;
				currentImageIndex = -1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:// 两个手指压下
				// Cleared before the lookup so a slot left over from the one-finger press cannot
				// be reused when the two fingers share no slot.
				currentImageIndex = -1;
				ActionMode = ZOOM;
				currentImageIndex = getZOOMSelectImage(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				originalDis = spacing(event);
				isDoublePoint = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:// 放开手指
				isDoublePoint = false;
				break;
		}
		// Every event is consumed so that later MOVE and UP events of the gesture keep arriving at
		// this view.
		return true;
	}

}

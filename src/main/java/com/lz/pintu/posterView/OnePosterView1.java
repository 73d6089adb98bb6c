/*
 * Shows a photo from a file path so that it fills the screen, draws a resource overlay image on
 * top of it, and lets the user drag the photo under the overlay. Both bitmaps are decoded with a
 * power-of-two sample size that is worked out from the screen size. Each bitmap is then placed by
 * its own matrix: matrix[0] scales the photo evenly to cover the screen and centres it, and
 * matrix[1] stretches the overlay to the screen. Touch moves only matrix[0], and on release the
 * photo's edges are pulled back so it still covers the screen.
 */
package com.lz.pintu.posterView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.lz.R;
import com.lz.pintu.PosterActivity;

public class OnePosterView1 extends AbsoluteLayout {
	
	private PosterActivity posterActivity;

	private String imgPath;

	private Bitmap dscBitmap;

	private Bitmap fontBitmap;

	private int imgWidth;

	private int imgHeight;
	
	private int position;

	// matrix[0] 用于原图，matrix[1] 用于骨架图
	private Matrix[] matrix;

	private PointF startPoint;

	private PointF downPoint;

	// 定义常量 对应touch事件的三个触摸
	public static int DOWN = 0;

	public static int MOVE = 2;

	public static int UP = 4;

	/**
	 * Set to DOWN on each press, and moves are applied only while it is DOWN or MOVE.
	 */
	private int ActionMode = -1;

	public OnePosterView1(PosterActivity posterActivity, String path, int position) {
		super(posterActivity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(layoutParams);
		this.posterActivity = posterActivity;
		this.imgPath = path;
		this.position = position;
		// The screen size is the target for sampling, scaling and edge clamping, so it must be set
		// before the decode calls below run.
		this.imgWidth = PosterActivity.displaywidth;
		this.imgHeight = PosterActivity.displayheight;
		startPoint = new PointF(0, 0);
		downPoint = new PointF(0, 0);
		// The matrices must exist before initPath and setFontBitmap, because those calls post
		// their starting transforms into them.
		initMatrix();
		initPath();
		setFontBitmap(R.drawable.poster_1_4);
		// A ViewGroup skips onDraw by default, so without this call neither bitmap would be
		// painted.
		setWillNotDraw(false);
	}


	private void initMatrix() {
		matrix = new Matrix[2];
		for (int i = 0; i < 2; i++) {
			matrix[i] = new Matrix();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		// The photo is drawn first and the overlay second, so the overlay sits on top.
		canvas.drawBitmap(dscBitmap, matrix[0], paint);
		// 绘制骨架
		canvas.drawBitmap(fontBitmap, matrix[1], paint);
	}

	/**
	 * 按采样率加载原图并设置初始位置
	 */
	private void initPath() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen without
		// loading the full image.
		opt.inJustDecodeBounds = true;
		// 设置图片长宽和大小
		BitmapFactory.decodeFile(imgPath, opt);
		int bmpWidth = opt.outWidth;
		int bmpHeight = opt.outHeight;
		int be = caculateSampleSize(bmpWidth, bmpHeight, imgWidth,
				imgHeight);
		opt.inJustDecodeBounds = false;
		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false
		opt.inSampleSize = be;
		dscBitmap = BitmapFactory.decodeFile(imgPath, opt);
		if (dscBitmap == null) {
			// Unreadable image: an empty placeholder keeps the picture blank.
			dscBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		// The sizes passed are the bounds divided by the sample size, which approximates the size
		// of the decoded bitmap.
		setMatrix(matrix[0], bmpWidth / be, bmpHeight / be);
	}

	/**
	 * 设置初始位置，按屏幕由小变大显
	 * 
	 * @param matrix
	 * @param oldWidth
	 * @param oldHeight
	 */
	private void setMatrix(Matrix matrix, int oldWidth, int oldHeight) {
		// In effect this picks the larger ratio so the photo covers both axes. For example,
		// 500x1000 on a 1000x800 screen gives xScale 2 and yScale 0.8, so the scale is 2.
		float xScale = imgWidth / (float) oldWidth;
		float yScale = imgHeight / (float) oldHeight;
		float newScale = xScale;
		if (xScale > yScale) {
			newScale = xScale;
		} else if (xScale > yScale && xScale > 1 && yScale > 1) {
			newScale = xScale;
		} else {
			newScale = yScale;
		}
		/*
		 * 图片的缩放方法，第一个参数是x轴缩放的比例，第二个参数是y轴的,x,y同时拉升度一样比 才能防止图片失真
		 */

		matrix.postScale(newScale, newScale);
		// The overflowing axis is shifted back by half its excess to centre it. In the example,
		// the 2000 px height moves by (800-2000)/2 = -600, and startPoint keeps that offset.
		if (oldWidth * newScale > imgWidth) {
			// 图片的移动
			matrix.postTranslate((imgWidth - oldWidth * newScale) / 2f, 0);
			startPoint.x = ((imgWidth - oldWidth * newScale) / 2f);
		}
		if (oldHeight * newScale > imgHeight) {
			matrix.postTranslate(0, (imgHeight - oldHeight * newScale) / 2f);
			startPoint.y = ((imgHeight - oldHeight * newScale) / 2f);
		}
	}

	/**
	 * 设置骨架页面的初始位置
	 * 
	 * @param matrix
	 * @param oldWidth
	 * @param oldHeight
	 */
	private void FontMatrix(Matrix matrix, int oldWidth, int oldHeight) {
		// Each axis scales separately, so the overlay fills the screen plus 5 px and does not keep
		// its aspect ratio.
		float xs = (5.0f + imgWidth) / oldWidth;
		float ys = (5.0f + imgHeight) / oldHeight;
		/*
		 * 按x,y分别缩放，使骨架铺满屏幕
		 */
		matrix.postScale(xs, ys);
	}

	/**
	 * 计算图片的缩放值
	 * 
	 * @param picWidth
	 * @param picHeight
	 * @param showWidth
	 * @param showHeight
	 * @return
	 */
	private int caculateSampleSize(int picWidth, int picHeight,
			int showWidth, int showHeight) {
		int inSampleSize = 1;
		// The image shrinks only when it exceeds the target in some dimension, and the smaller
		// integer ratio is used so that neither side drops below the target.
		if (showWidth < picWidth || showHeight < picHeight) {
			int widthRadio = picWidth / showWidth;
			int heightRadio = picHeight / showHeight;
			if (widthRadio > heightRadio) {
				inSampleSize = heightRadio;
			} else {
				inSampleSize = widthRadio;
			}
			// This rounds to the largest power of two strictly below the ratio, with a minimum of
			// 1: a ratio of 3 or 4 gives 2, 5 gives 4, and 2 or less gives 1. For example,
			// 4000x3000 on 1000x800 gives ratios 4 and 3, the minimum is 3, and the result is 2.
			int result = 2;
			while (inSampleSize > result) {
				result *= 2;
			}
			inSampleSize = result >> 1;
		}
		return inSampleSize;
	}

	/**
	 * 定制骨架图片
	 * 
	 */
	private void setFontBitmap(int bitmapId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(posterActivity.getResources(), bitmapId, opt);
		int oldWidth = opt.outWidth;
		int oldHeight = opt.outHeight;
		int be = caculateSampleSize(oldWidth, oldHeight, imgWidth,
				imgHeight);
		opt.inJustDecodeBounds = false;
		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false
		opt.inSampleSize = be;
		fontBitmap = BitmapFactory.decodeResource(posterActivity.getResources(),
				bitmapId, opt);
		// The real decoded size is used here, so the stretch factors match the bitmap exactly.
		oldWidth = fontBitmap.getWidth();
		oldHeight = fontBitmap.getHeight();
		FontMatrix(matrix[1], oldWidth, oldHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so actions are compared by type alone.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ActionMode = DOWN;
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (ActionMode == DOWN || ActionMode == MOVE) {
				float disX = event.getX() - downPoint.x;
				float disY = event.getY() - downPoint.y;
				// The reference point moves only when a step is applied, so steps of 5 px or less
				// accumulate.
				if (Math.abs(disX) > 5 || Math.abs(disY) > 5) {
					downPoint.x = event.getX();
					downPoint.y = event.getY();
					System.out.println("disX===========" + disX
							+ "   disY===========" + disY);
					// Only the photo's matrix moves, and the overlay stays fixed.
					matrix[0].postTranslate(disX, disY);
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// 松开后把图片边缘拉回屏幕边缘，避免露出空白
			float[] valuess = new float[9];
			matrix[0].getValues(valuess);
			float tempStartX = valuess[2];
			float tempStartY = valuess[5];
			// Index 0 is the x scale. It serves both axes because this matrix only receives
			// uniform scales.
			float widthss = dscBitmap.getWidth() * valuess[0];
			float heightss = dscBitmap.getHeight() * valuess[0];
			float tempEndX = tempStartX + widthss;
			float tempEndY = tempStartY + heightss;
			// A start above 0 leaves a gap at the left or top, and an end short of the screen
			// leaves a gap at the right or bottom. For example, a start x of 30 is shifted by -30.
			if (tempStartX > 0) {
				matrix[0].postTranslate(0 - tempStartX, 0);
			}
			if (tempStartY > 0) {
				matrix[0].postTranslate(0, 0 - tempStartY);
			}
			if (tempEndX < imgWidth) {
				matrix[0].postTranslate(imgWidth - tempEndX, 0);
			}
			if (tempEndY < imgHeight) {
				matrix[0].postTranslate(0, imgHeight - tempEndY);
			}
			invalidate();
			break;
		default:
			break;
		}
		// Consuming every event keeps the later MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}
	
}

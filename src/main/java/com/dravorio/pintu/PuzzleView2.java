/*
 * Lays out three photos inside one of eight templates selected by layoutType, and lets the user
 * pan and pinch-zoom each photo inside its own outline. The constructor runs computeSizes, which
 * derives the view and cell sizes from the screen size, and then initPieces. initPieces builds a
 * closed clip Path per piece, decodes and rotates each photo, and sets its Matrix so the photo
 * covers its box with its top-left on pieceOrigins. onDraw clips to each Path and draws through
 * the Matrix. onTouchEvent hit-tests touches against the same geometry, edits the chosen Matrix,
 * and on release moves the photo back so it still covers its box.
 */
package com.dravorio.pintu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * All per-piece arrays share one index: piece i uses piecePaths[i], bitmaps[i], matrices[i],
 * pieceOrigins[i], minScales[i] and pieceSelected[i], so every array needs pieceCount entries.
 * Each layout's geometry is written out several times: as Paths and box sizes in initPieces, as
 * edge tests in onTouchEvent, and as snap limits on ACTION_UP. None of these is derived from
 * another, so a change to one layout has to be repeated in all of those places.
 */
public class PuzzleView2 extends View
{
	// 触摸模式枚举值
	private static final int TOUCH_NONE = 0;
	/**
	 * Set on every ACTION_DOWN. While it holds, ACTION_MOVE translates the selected piece's matrix
	 * and ACTION_UP pulls the photo back so it covers its box again.
	 */
	private static final int TOUCH_DRAGCHILD = 1;
	/**
	 * Entered only from ACTION_POINTER_DOWN, when the second finger lands on the same piece as the
	 * first. ACTION_MOVE then scales that piece, and ACTION_UP restores the minimum scale if the
	 * pinch went below it. Only the next ACTION_DOWN leaves this state.
	 */
	private static final int TOUCH_SCALECHILD = 2;
	
	// 保存shape的array
	private Path[] piecePaths;
	
	/**
	 * Maps each bitmap's pixel coordinates to view coordinates. Every postScale in this class
	 * passes equal x and y factors, and EXIF rotation is applied to the pixels rather than to a
	 * matrix. Each matrix therefore stays a uniform scale plus a translation, so MTRANS_X and
	 * MTRANS_Y give the photo's on-screen top-left and MSCALE_X equals MSCALE_Y, which ACTION_UP
	 * relies on.
	 */
	Matrix[] matrices;

	// shape被选中的状态
	private boolean[] pieceSelected;
	
	// 每块图片的附加偏移量
	private float[][] pieceOffset;
	
	/**
	 * Top-left corner of each piece's bounding box in view coordinates, set once by initPieces. On
	 * release, the photo's left and top edges may not lie right of or below this point, and its
	 * right and bottom edges are measured against this point plus the box size.
	 */
	PointF[] pieceOrigins;

	private float[][] pieceBase;

	// 子图片数量
	int pieceCount = 3;
	
	private Context context;

	// view的宽和高
	private int viewWidth, viewHeight;
	/**
	 * Base cell size set by computeSizes. Each layout builds its pieces from multiples of these
	 * plus margin, and the hit tests and snap limits recompute the same edges from them.
	 */
	private int cellHeight, cellWidth;
	/**
	 * Gap in pixels between the pieces and around the border. Because every hit test uses strict
	 * comparisons, a touch that falls in a gap selects no piece.
	 */
	private int margin = 8;

	// 图片的本地路径
	public final String[] photoPaths = MubanActivity.picPaths;

	/**
	 * Static, so all instances share one array. Each construction replaces it in initPieces, and
	 * recycle3 recycles whatever the most recently built view placed there.
	 */
	public static Bitmap[] bitmaps;

	/**
	 * Current gesture state, one of the TOUCH_ constants. ACTION_DOWN resets it to dragging, and
	 * only ACTION_POINTER_DOWN can switch it to scaling.
	 */
	private int dragState = TOUCH_NONE;

	/**
	 * Set when a second finger arrives. ACTION_MOVE scales only when this and TOUCH_SCALECHILD
	 * both hold.
	 */
	private boolean twoFingers = false;

	// 单指按下时选中的图片在数组的位置
	int selectedPiece;

	/**
	 * Everything is computed here, once. MubanActivity's static layout index, photo paths and
	 * screen size must already be set, because layoutType, photoPaths and the view sizes are read
	 * from them only at construction.
	 */
	public PuzzleView2(Context context)
	{

		super(context);

		this.context = context;
		// pieceCount is already 3 at this point, because field initializers run before the
		// constructor body. The explicit assignments below fill indices 0 to 2, and initPieces
		// calls postScale on each entry, so every slot must hold a Matrix before initPieces runs.
		matrices = new Matrix[pieceCount];

		
		matrices[0] = new Matrix();
		matrices[1] = new Matrix();
		matrices[2] = new Matrix();

		pieceOrigins = new PointF[pieceCount];
		
		pieceOrigins[0]= new PointF();
		pieceOrigins[1]= new PointF();
		pieceOrigins[2]= new PointF();
		
		// Allocated here because initPieces writes minScales[i] and the field declaration has no
		// initializer.
		minScales=new float[pieceCount];
		

		
		//生成图片
		computeSizes();
		// Must follow computeSizes: every Path, sample size, box size and origin in initPieces is
		// built from viewWidth, viewHeight, cellWidth and cellHeight.
		initPieces();	
		

	}
	/**
	 * Although declared below the constructor, this initializer runs before the constructor body,
	 * so computeSizes and initPieces already see the layout index. It is read only once, so a
	 * later change to MubanActivity.styleIndex does not affect an existing view.
	 */
	int layoutType = MubanActivity.styleIndex;
	/**
	 * Releases the decoded photos and clears the path and matrix arrays. After this, the next
	 * drawPiece finds a null path and finishes the activity instead of drawing. Null slots are
	 * skipped, so a second call recycles nothing.
	 */
	public void recycle3()
	{
		for (int i = 0; i < bitmaps.length; i++)
		{
			if (bitmaps[i] != null)
			{
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
		for (int i = 0; i < piecePaths.length; i++)
		{
			if (piecePaths[i] != null)
			{
				piecePaths[i]=null;
			}
		}

		for (int i = 0; i < matrices.length; i++)
		{
			if (matrices[i] != null)
			{
				matrices[i] = null;
			}
		}
		
	}
	
	// 计算两个手指间的距离
	private float distance (MotionEvent event) {
	float dis = 0.0f;
	// Euclidean distance between pointers 0 and 1; fingers at (0, 0) and (30, 40) give 50. If
	// reading pointer index 1 throws IllegalArgumentException, the trace is printed and 0 is
	// returned, which the spacing > 5 check in ACTION_MOVE then rejects.
	try {
	float x = event.getX(0) - event.getX(1);
	float y = event.getY(0) - event.getY(1);
	dis = (float) Math.sqrt(x * x + y * y);
	} catch (IllegalArgumentException ex) {
	ex.printStackTrace();
	dis = 0;
	}
	return dis;
	}
	
	// 计算缩放比例
		private int calculateInSampleSize(int bmpWidth, int bmpHeight,
				int maxWidth, int maxHeight) {
			// The result is always a power of two: 1 when the bitmap already fits both limits,
			// otherwise the largest power of two not above the smaller of the two integer
			// ratios. Example: 4000x3000 into 872x437 gives ratios 4 and 6, factor 4, result 4,
			// which decodes as 1000x750. 1200x800 into 1000x700 gives ratios 1 and 1 and returns
			// 1, which decodes at full size. maxWidth and maxHeight must be positive, or the integer
			// division throws.
			int suitableSize = 1;

			if (maxWidth < bmpWidth || maxHeight < bmpHeight) {
				int widthFactor = bmpWidth / maxWidth;
				int heightFactor = bmpHeight / maxHeight;

				// 取较小的缩放倍数
				int factor = heightFactor;
				// The smaller factor wins, so the decoded image is never reduced below either
				// limit. When one side already fits, its factor is 0: 800x3000 into 872x437 gives
				// factors 0 and 6, picks 0, skips the loop and returns 1, so the photo decodes at
				// full size.
				if (widthFactor <= heightFactor) {
					factor = widthFactor;
				}

				while (factor >= suitableSize << 1) {
					suitableSize = suitableSize << 1;
				}
			}

			return suitableSize;

		}
		// 逐块裁剪并绘制图片
		private void drawPieces(Canvas canvas, Paint paint)
		{
			// Pieces are drawn in index order, so where two outlines overlap, the higher index
			// paints on top.
			for (int i = 0; i < pieceCount; i++)
			{
				// The save and restore bracket each piece so that the clip set in drawPiece
				// applies to that piece alone. Without them, each clipPath would intersect with
				// the previous piece's clip, and later pieces would draw nothing.
				canvas.save();
				drawPiece(canvas, paint, i);
				canvas.restore();
			}
		}
		/**
		 * Index that drawPiece records when the selected piece is drawn while scaling or while
		 * mode is 1. The unselected branch compares against it.
		 */
		int drawnPiece;
		/**
		 * Clips the canvas to piece i's outline and fills that area white, so parts the photo does
		 * not cover show white, then draws the bitmap through matrix i. The clip is undone by the
		 * caller's restore, not here.
		 */
		private void drawPiece(Canvas canvas, Paint paint, int i)
		{
			if(piecePaths[i]!=null)
			{
			// The clip is the only thing that confines a photo to its outline. The bitmap itself
			// is usually larger than the box, because initPieces scales it to cover the box.
			canvas.clipPath(piecePaths[i]);
			canvas.drawColor(Color.WHITE);
			// Adds anti-aliasing and bitmap filtering to every draw on this canvas, so photos
			// enlarged or shrunk by their matrices are resampled smoothly rather than with
			// nearest-pixel sampling.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
			// Every branch below draws bitmaps[i] through matrices[i]. Selection changes only
			// whether drawnPiece is updated and what is logged, not the pixels.
			if (pieceSelected[i])
			{
				//判断select被选中后的动作
				if(dragState==TOUCH_SCALECHILD||mode==1)
				{
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
					drawnPiece=i;
					
				}
				else
				{
				canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				}
			}
			else
			{
				if(mode==1&&i==drawnPiece&&scale>1)
				{
					Log.i("z==1", "z==1");
					if (scale < 1f)
					{
						matrices = new Matrix[2];
					}
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				}
				else
				{
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				}

			}
			}
			else
			{
				// Reached once recycle3 has cleared the paths. Drawing stops, and the activity
				// held in MubanActivity.instance is finished.
				MubanActivity.instance.finish();
			}
		}
		

		
		
		/**
		 * Screen position of the first pointer at ACTION_DOWN, then at each ACTION_MOVE. Because
		 * it moves forward on every move event, each translation is the step since the previous
		 * event.
		 */
		float downRawX;
		float downRawY;

		/**
		 * Raw minus view-local position of the first pointer at ACTION_DOWN, which is where the
		 * view's origin sits on screen. Subtracting it turns raw coordinates into the view
		 * coordinates the outlines are built in.
		 */
		float offsetX;
		float offsetY;
		
		// 第二个手指按下时选中的图片在数组的位置
		int activePiece;
			
		/**
		 * Position of the second pointer at ACTION_POINTER_DOWN, moved into the same raw-style
		 * space as downRawX by adding offsetX. The shared hit-test formulas can then subtract the
		 * offset back, exactly as they do for the first finger.
		 */
		float pointer1X;
		float pointer1Y;
		
		/**
		 * Same value as dragX. The matrix is translated by it on each drag step.
		 */
		float deltaX;
		float deltaY;
		
		/**
		 * Scratch results of the hit tests. Each holds the 2D cross product of one outline edge
		 * with the vector from that edge's start to the touch point. The edges are walked so that
		 * the interior lies on the negative side of every edge, so a point counts as inside only
		 * when all products are below zero.
		 */
		float edgeW;
		float edgeX;
		float edgeY;
		float edgeZ;
		
		/**
		 * Extra cross products for outlines with more than four sides: the middle piece of layout
		 * 2 uses both, and the bottom piece of layout 7 uses hitA.
		 */
		float hitA;
		float hitB;	
		
		/**
		 * Distance the first pointer moved since the previous event. initPieces also adds dragX
		 * and dragY to each origin; they are still 0 while the constructor runs, so origins are
		 * the plain box corners.
		 */
		float dragX;
		float dragY;
		
		int mode = 0;

		int moved = 0;
		
		/**
		 * Finger spacing at the last zoom step that was applied. ACTION_MOVE scales by spacing /
		 * lastSpacing and then stores the new spacing, so each step is relative to the previous
		 * one and the steps multiply.
		 */
		float lastSpacing;
		
		float spacing;
		
		/**
		 * Midpoint of the two fingers in view coordinates, fixed at ACTION_POINTER_DOWN. Every
		 * zoom step, and the restore on release, pivots on this point even if the fingers drift.
		 */
		PointF pinchCenter = new PointF();
		
		/**
		 * Scale at which each photo exactly covers its box on its tighter side, as set by
		 * initPieces. The pinch release restores a photo to this value if it ended smaller.
		 */
		float[] minScales;
		
		/**
		 * Factor of the last zoom step from ACTION_MOVE, capped at 3. drawPiece also reads it.
		 */
		float scale;
		//两指中点
		private void midpoint (PointF point, MotionEvent event) {
		// Averages pointers 0 and 1; fingers at (100, 200) and (300, 400) give (200, 300). It
		// reads pointer index 1, so the event must carry at least two pointers.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
		}
	
		// 计算图片尺寸
		private void computeSizes()
		{
			// Example on a 1080x1920 screen: width (1080 + 30) * 0.8 = 888 and height 1920 * 0.7 =
			// 1344, both truncated to int. onMeasure reports exactly these sizes. For a layoutType
			// outside 0 to 7, none of the branches below runs, and both cell sizes stay 0.
			viewWidth = (int)((MubanActivity.screenWidth +30)*0.8);
			viewHeight = (int) (MubanActivity.screenHeight*0.7);

			// 根据不同的布局规划计算高宽
			
			if (layoutType == 0)
			{
				// Three stacked full-width rows with four margins (top, two gaps, bottom). With
				// the sizes above, (1344 - 32) / 3 = 437 high and 888 - 16 = 872 wide. The integer
				// division can leave up to two unused pixels at the bottom.
				cellHeight = (viewHeight - margin * 4) / 3;
				cellWidth = viewWidth - margin * 2;
			}
			// Six height units shared 1:2:3 among three rows: (1344 - 32) / 6 = 218, giving rows
			// of 218, 436 and 654 pixels.
			if (layoutType == 1)
			{

				cellHeight = (viewHeight - margin * 4) / 6;
				cellWidth = viewWidth - margin * 2;

			}
			// Two-thirds of the usable area after three margins: (1344 - 24) * 2 / 3 = 880 high
			// and (888 - 24) * 2 / 3 = 576 wide. These are the legs of the two corner triangles;
			// the middle piece fills the space between them.
			if (layoutType == 2)
			{
				cellHeight = (viewHeight - margin * 3) * 2 / 3;
				cellWidth = (viewWidth - margin * 3) * 2 / 3;
			}
			// Half cells for a two-by-two grid in which one row or column is merged: (1344 - 24) /
			// 2 = 660 high and (888 - 24) / 2 = 432 wide.
			if (layoutType == 3 || layoutType == 4 || layoutType == 5)
			{
				cellHeight = (viewHeight - margin * 3) / 2;
				cellWidth = (viewWidth - margin * 3) / 2;
			}
			// Five height units over the full width: (1344 - 32) / 5 = 262. The sloped bands'
			// bounding boxes span 2, 3 and 2 units.
			if (layoutType == 6)
			{
				cellHeight = (viewHeight - margin * 4) / 5;
				cellWidth = viewWidth - margin * 2;
			}
			// Three height units and half the width: (1344 - 24) / 3 = 440 high and 432 wide. Each
			// top piece's box spans two units, and the bottom piece takes the rest.
			if (layoutType == 7)
			{
				cellHeight = (viewHeight - margin * 3) / 3;
				cellWidth = (viewWidth - margin * 3) / 2;
			}

		}
		// 初始化Path、Bitmap
		private void initPieces()
		{
			// The Paths are closed and in view coordinates, so clipPath sees the same outlines the
			// hit tests describe. Each layout branch must agree with its hit test in onTouchEvent
			// and with the box sizes chosen later in this method.
			piecePaths = new Path[pieceCount];
			// 初始化赋值path
			for (int i = 0; i < pieceCount; i++) {
				piecePaths[i] = new Path();
			}
			// 初始化图片移动的标记位
			pieceSelected = new boolean[pieceCount];
			pieceBase = new float[pieceCount][2];
			pieceOffset = new float[pieceCount][2];
			// Clears selection and offsets. pieceOffset stays 0 here, so each origin computed
			// below is the plain corner of its box.
			for (int i = 0; i < pieceCount; i++) {
				pieceSelected[i] = false;
				pieceBase[i][0] = 0;
				pieceBase[i][1] = 0;
				pieceOffset[i][0] = 0;
				pieceOffset[i][1] = 0;


			}
			// 初始化path
			for (int i = 0; i < pieceCount; i++) {
				// Layout 0: three rectangles of cellWidth by cellHeight, one margin apart. With
				// the example sizes, piece 1 spans y = 453 to 890 and piece 2 spans y = 898 to
				// 1335.
				if (layoutType == 0) {
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight
								+ margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 2
								+ margin * 2);
						piecePaths[i].lineTo(margin, cellHeight * 2 + margin * 2);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(margin, cellHeight * 2 + margin * 3);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 2
								+ margin * 3);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 3
								+ margin * 3);
						piecePaths[i].lineTo(margin, cellHeight * 3 + margin * 3);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 1) {
					// Layout 1: the same column, but the rows are 1, 2 and 3 cell heights tall.
					// Piece 2 runs from 3 * cellHeight + 3 * margin down to 6 * cellHeight + 3 *
					// margin.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight
								+ margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 3
								+ margin * 2);
						piecePaths[i].lineTo(margin, cellHeight * 3 + margin * 2);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(margin, cellHeight * 3 + margin * 3);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 3
								+ margin * 3);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight * 6
								+ margin * 3);
						piecePaths[i].lineTo(margin, cellHeight * 6 + margin * 3);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 2) {
					// Layout 2, piece 0: a right triangle in the top-left corner, with legs
					// cellWidth and cellHeight and its right angle at (margin, margin).
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(margin + cellWidth, margin);
						piecePaths[i].lineTo(margin, margin + cellHeight);
						piecePaths[i].close();

					}
					// Six-sided middle piece. It runs along the top edge to the right corner, down
					// the right edge, along the bottom and up the left edge, and cuts across near
					// each triangle's long side. Its corners sit one margin away from the
					// triangles' corners.
					if (i == 1) {
						piecePaths[i].moveTo(cellWidth + margin * 2, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - cellHeight
								- margin * 2);
						piecePaths[i].lineTo(viewWidth - cellWidth - margin * 2,
								viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].lineTo(margin, margin * 2 + cellHeight);
						piecePaths[i].close();
					}
					// Piece 2: the mirror triangle, with its right angle at (viewWidth - margin,
					// viewHeight - margin).
					if (i == 2) {
						piecePaths[i].moveTo(viewWidth - margin, viewHeight - margin
								- cellHeight);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(viewWidth - margin - cellWidth, viewHeight
								- margin);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 3) {
					// Layout 3: a full-width row on top and two half-width cells below, the right
					// cell starting at cellWidth + 2 * margin.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(margin + cellWidth, cellHeight + margin * 2);
						piecePaths[i].lineTo(margin + cellWidth, viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(cellWidth + margin * 2, cellHeight + margin
								* 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(cellWidth + margin * 2, viewHeight - margin);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 4) {
					// Layout 4: two half-width cells on top and a full-width row below. The bottom
					// row ends at viewHeight - margin, so after the integer halving it is
					// cellHeight or one pixel taller.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(margin + cellWidth, margin);
						piecePaths[i].lineTo(margin + cellWidth, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(cellWidth + margin * 2, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight + margin);
						piecePaths[i].lineTo(cellWidth + margin * 2, cellHeight + margin);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 5) {
					// Layout 5: a full-height column on the left and two stacked cells on the
					// right.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(margin + cellWidth, margin);
						piecePaths[i].lineTo(margin + cellWidth, viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(cellWidth + margin * 2, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight);
						piecePaths[i].lineTo(cellWidth + margin * 2, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(cellWidth + margin * 2, cellHeight + margin
								* 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight + margin * 2);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(cellWidth + margin * 2, viewHeight - margin);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 6) {
					// Layout 6: three full-width bands with sloped borders. Piece 0's bottom rises
					// from (margin, margin + 2 * cellHeight) on the left to (viewWidth - margin,
					// margin + cellHeight) on the right. Piece 1 starts one margin below that
					// line, and piece 2 one margin below piece 1's sloped bottom.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight * 2);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(margin, margin * 2 + cellHeight * 2);
						piecePaths[i].lineTo(viewWidth - margin, cellHeight + margin
								* 2);
						piecePaths[i].lineTo(viewWidth - margin, margin * 2 + cellHeight
								* 4);
						piecePaths[i].lineTo(margin, margin * 2 + cellHeight * 3);
						piecePaths[i].close();
					} else if (i == 2) {
						piecePaths[i].moveTo(margin, margin * 3 + cellHeight * 3);
						piecePaths[i].lineTo(viewWidth - margin, margin * 3 + cellHeight
								* 4);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].close();
					}

				}
				else if (layoutType == 7) {
					// Layout 7: two upper pieces split by the vertical gap, each with a bottom
					// edge that slopes up toward the middle, above a five-sided piece.
					if (i == 0) {
						piecePaths[i].moveTo(margin, margin);
						piecePaths[i].lineTo(cellWidth + margin, margin);
						piecePaths[i].lineTo(cellWidth + margin, margin + cellHeight);
						piecePaths[i].lineTo(margin, margin + cellHeight * 2);
						piecePaths[i].close();
					} else if (i == 1) {
						piecePaths[i].moveTo(margin * 2 + cellWidth, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin);
						piecePaths[i].lineTo(viewWidth - margin, margin + cellHeight * 2);
						piecePaths[i].lineTo(margin * 2 + cellWidth, margin + cellHeight);
						piecePaths[i].close();
					} else if (i == 2) {
						// The bottom piece's roof peaks at (viewWidth / 2, 2 * margin +
						// cellHeight), one margin under the inner ends of the upper pieces' sloped
						// edges. Its two sides meet the borders at 2 * margin + 2 * cellHeight.
						piecePaths[i].moveTo(viewWidth / 2, margin * 2 + cellHeight);
						piecePaths[i].lineTo(viewWidth - margin, margin * 2 + cellHeight
								* 2);
						piecePaths[i].lineTo(viewWidth - margin, viewHeight - margin);
						piecePaths[i].lineTo(margin, viewHeight - margin);
						piecePaths[i].lineTo(margin, margin * 2 + cellHeight * 2);
						piecePaths[i].close();

					}

				}

			}
			// A new array on every construction, replacing the static one shared by all instances.
			bitmaps = new Bitmap[pieceCount];
			// 初始化矩阵
			for (int i = 0; i < pieceCount; i++) {
				
				//获取图片尺寸
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode pass reads only the header: outWidth and outHeight are filled
				// and no pixel memory is allocated.
				options.inJustDecodeBounds = true;
				// photoPaths is copied from MubanActivity.picPaths at construction and needs a
				// path for each piece index. If the header cannot be read, BitmapFactory sets
				// outWidth and outHeight to -1, no limit is exceeded, and the sample size stays 1.
				BitmapFactory.decodeFile(photoPaths[i], options);
				int bitmapWidth = options.outWidth;
				int bitmapHeight = options.outHeight;

				// Each piece is sampled against its own box: the same width and height later used
				// as ww and hh. Sizes are taken before EXIF rotation, so a photo tagged for 90 or
				// 270 degrees is compared with its unrotated width against the box width.
				int inSampleSize = 1;

				if (layoutType == 0) {
					inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight);
				}
				if (layoutType == 1) {
					if (i == 0) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight);
					}
					if (i == 1) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight * 2);
					}
					if (i == 2) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight * 3);
					}
				}
				if (layoutType == 2) {
					if (i == 0) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight);
					}

					if (i == 1) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, viewHeight - margin * 2);
					}
					if (i == 2) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight);
					}

				}
				if (layoutType == 3) {
					if (i == 0) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight);
					} else {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight);
					}

				}
				if (layoutType == 4) {
					if (i == 2) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight);
					} else {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight);
					}

				}
				if (layoutType == 5) {
					if (i == 0) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, viewHeight - margin * 2);
					} else {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight);
					}

				}
				if (layoutType == 6) {
					if (i == 0) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight * 2);
					}
					if (i == 1) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight * 3);
					}
					if (i == 2) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, cellHeight * 2);
					}
				}
				if (layoutType == 7) {
					if (i == 2) {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, viewWidth - margin * 2, viewHeight - cellHeight - margin * 2);
					} else {
						inSampleSize = calculateInSampleSize(bitmapWidth, bitmapHeight, cellWidth, cellHeight * 2);
					}

				}
				// inJustDecodeBounds must be reset, or this second pass would again return no
				// pixels.
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;

				//生成Bitmap
				bitmaps[i] = BitmapFactory.decodeFile(photoPaths[i], options);
				if (bitmaps[i] == null) {
					// Unreadable image: an empty placeholder keeps the piece blank.
					bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
				
				//获取图片旋转角度
				try {
					ExifInterface exif = new ExifInterface(photoPaths[i]);
					// A missing orientation tag yields -1. Any value other than the three plain
					// rotations, mirrored orientations included, leaves degree at 0 and the bitmap
					// untouched.
					int oritentation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					int degree = 0;
					switch (oritentation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					}
					//对旋转过的图片重新生成
					if (degree != 0) {
						// The rotation is applied to the pixels, not to matrices[i], so the matrix
						// keeps only scale and translation. Example: a 1000x750 decode tagged
						// ROTATE_90 becomes a 750x1000 bitmap.
						Matrix m = new Matrix();
						m.postRotate(degree);
						Bitmap bmp2 = Bitmap.createBitmap(bitmaps[i], 0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight(), m, true);
						// The unrotated decode is recycled as soon as the rotated copy exists,
						// because only the copy is kept.
						bitmaps[i].recycle();
						bitmaps[i] = null;
						bitmaps[i] = bmp2;
					}
				} catch (Exception e) {
					// A failure to read EXIF or to build the rotated copy is only printed. The
					// piece then keeps its unrotated decode.
					e.printStackTrace();
				}

				// Kept so that the copy below is made from the decoded, possibly rotated bitmap
				// after bitmaps[i] has been reassigned.
				Bitmap tempbmp = bitmaps[i];
				int width = bitmaps[i].getWidth();
				int height = bitmaps[i].getHeight();
				
				//最终拼接图片的指定尺寸
				int ww = cellWidth;
				// ww and hh are the piece's bounding box: the same sizes used for sampling above,
				// and as right and bottom limits on ACTION_UP.
				int hh = cellHeight;

				if (layoutType == 0) {
					ww = cellWidth;
					hh = cellHeight;
				}
				if (layoutType == 1) {
					ww = cellWidth;
					if (i == 0) {
						hh = cellHeight;
					}
					if (i == 1) {
						hh = cellHeight * 2;
					}
					if (i == 2) {
						hh = cellHeight * 3;
					}
				}
				if (layoutType == 2) {

					if (i == 1) {
						ww = viewWidth - margin * 2;
						hh = viewHeight - margin * 2;
					} else {
						ww = cellWidth;
						hh = cellHeight;
					}

				}
				if (layoutType == 3) {
					if (i == 0) {
						ww = viewWidth - margin * 2;
						hh = cellHeight;
					} else {
						ww = cellWidth;
						hh = cellHeight;
					}

				}
				if (layoutType == 4) {

					if (i == 2) {
						ww = viewWidth - margin * 2;
						hh = cellHeight;
					} else {
						ww = cellWidth;
						hh = cellHeight;
					}

				}
				if (layoutType == 5) {
					if (i == 0) {
						ww = cellWidth;
						hh = viewHeight - margin * 2;
					} else {
						ww = cellWidth;
						hh = cellHeight;
					}

				}
				if (layoutType == 6) {
					if (i == 1) {
						ww = viewWidth - margin * 2;
						hh = cellHeight * 3;
					} else {
						ww = viewWidth - margin * 2;
						hh = cellHeight * 2;
					}

				}
				if (layoutType == 7) {
					if (i == 2) {
						ww = viewWidth - margin * 2;
						hh = viewHeight - cellHeight - margin * 2;
					} else {
						ww = cellWidth;
						hh = cellHeight * 2;
					}

				}

				// The cover factor is the larger ratio, so the photo fills the box in both
				// directions and overflows on one. Example: 1000x750 into 872x437 gives 0.872 and
				// 0.583; 0.872 wins and the photo shows as 872x654, 217 pixels taller than the
				// box. matrices[i] is still the identity when the next statement copies the
				// bitmap, so the copy keeps width by height, and the scaling exists only in the
				// matrix.
				float scalex = (float) ww / width;
				float scaley = (float) hh / height;

				// 重新生成图片
				bitmaps[i] = Bitmap.createBitmap(tempbmp, 0, 0, width, height,matrices[i], true);
				
				// The chosen factor is also stored in minScales. A pinch that leaves the photo
				// smaller than this is reset to it on release.
				if (scalex > scaley)
				{
					matrices[i].postScale(scalex, scalex);
					minScales[i]=scalex;
				} else
				{
					matrices[i].postScale(scaley, scaley);
					minScales[i]=scaley;
				}

				// 缩放完成，进行移动,postTranslate是相对于上一次矩阵的操作
				if (layoutType == 0) {
					// postTranslate after postScale moves the already-scaled photo so its top-left
					// sits on pieceOrigins[i]. With offsets and drag values at 0, piece 0 of
					// layout 0 starts at (8, 8) and piece 1 at (8, 453).
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);
					} else if (i == 1) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin * 2 + cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					} else if (i == 2) {
						pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
						pieceOrigins[i].y = cellHeight * 2 + margin*3+dragY+pieceOffset[i][1];
						matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					}

				}
				if (layoutType == 1) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);
					} else if (i == 1) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin * 2 + cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					} else if (i == 2) {
						pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
						pieceOrigins[i].y = cellHeight * 3 + margin*3+dragY+pieceOffset[i][1];
						matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					}

				}
				if (layoutType == 2) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);
					} else if (i == 1) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					} else if (i == 2) {

							// Layout 2, piece 2 is placed from the bottom-right of its box. With
							// the example sizes, x = 888 - 8 - 576 = 304 and y = 1344 - 8 - 880 =
							// 456.
							pieceOrigins[i].x = viewWidth - margin - cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = viewHeight - margin - cellHeight+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					}

				}
				if (layoutType == 3) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);

					} else if (i == 1) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							// The lower cells are placed from the bottom edge: y = 1344 - 8 - 660
							// = 676, which also equals cellHeight + 2 * margin.
							pieceOrigins[i].y = viewHeight - margin - cellHeight+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					} else if (i == 2) {
							pieceOrigins[i].x = margin * 2 + cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = viewHeight - margin - cellHeight+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);
					}

				}
				if (layoutType == 4) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);

					} else if (i == 1) {

							pieceOrigins[i].x = margin * 2 + cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					} else if (i == 2) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = viewHeight - margin - cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					}

				}
				if (layoutType == 5) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);

					} else if (i == 1) {

							pieceOrigins[i].x = margin * 2 + cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					} else if (i == 2) {

							pieceOrigins[i].x = margin * 2 + cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = viewHeight - margin - cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					}

				}
				if (layoutType == 6) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);

					} else if (i == 1) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin*2+cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					} else if (i == 2) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							// The last band's box is two units tall and anchored to the bottom
							// edge: y = 1344 - 8 - 524 = 812 with the example sizes.
							pieceOrigins[i].y = viewHeight - margin - cellHeight * 2+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					}

				}
				if (layoutType == 7) {
					if (i == 0) {
							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];
							matrices[i].postTranslate(pieceOrigins[i].x,pieceOrigins[i].y);

					} else if (i == 1) {

							pieceOrigins[i].x = margin * 2 + cellWidth+dragX+pieceOffset[i][0];
							pieceOrigins[i].y = margin+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					} else if (i == 2) {

							pieceOrigins[i].x = margin+dragX+pieceOffset[i][0];
							// The bottom piece's box starts at the roof's peak height, 2 * margin
							// + cellHeight = 456. It is viewHeight - cellHeight - 2 * margin = 888
							// tall, as set in hh above.
							pieceOrigins[i].y = margin * 2 + cellHeight+dragY+pieceOffset[i][1];

							matrices[i].postTranslate(pieceOrigins[i].x, pieceOrigins[i].y);

					}
				}
	
	
	}
		}
		
		// 各种操作完成后调用invalidate，重绘屏幕
		@Override
		protected void onDraw(Canvas canvas)
		{
			// The white drawColor and the white drawPaint both cover the whole canvas before any
			// piece is drawn, so margins and uncovered areas show white.
			super.onDraw(canvas);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			canvas.drawPaint(paint);
			// A new Paint is built on every frame and passed to every piece, so all pieces draw
			// with the same anti-aliased settings.
			drawPieces(canvas, paint);
		}

		/**
		 * Ignores the parent's measure specs and reports viewWidth by viewHeight, the sizes every
		 * path and box was built from. The result of the super call is replaced by
		 * setMeasuredDimension.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(viewWidth, viewHeight);
		}

		/**
		 * Handles one gesture as a small state machine. DOWN selects the piece under the finger
		 * and enters drag mode. POINTER_DOWN tests the second finger and switches to scale mode
		 * only if it lands on that same piece. MOVE translates or scales that piece's matrix, and
		 * UP pulls the photo back so it covers its box. State lives in fields, so each event
		 * builds on what earlier events left behind.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// ACTION_MASK strips the pointer-index bits, so a second finger arrives as
			// ACTION_POINTER_DOWN whichever index it has.
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			//单指按下
			case MotionEvent.ACTION_DOWN:
			{
				// 按下的时候根据坐标判断进行事件分发
				dragState = TOUCH_DRAGCHILD;

				// 先清除所有标记
				for (int i = 0; i < pieceCount; i++)
				{
					// Selection is rebuilt on each new gesture. If the finger lands in a margin or
					// outside every outline, all flags stay false and selectedPiece keeps its
					// previous value, which is 0 before any hit.
					pieceSelected[i] = false;
				}
				downRawX = event.getRawX();
				Log.i("ptx",String.valueOf(downRawX));
				offsetX=downRawX - event.getX(0);
				Log.i("ptx0",String.valueOf(offsetX));
				downRawY = event.getRawY();
				Log.i("pty",String.valueOf(downRawY));
				offsetY=downRawY - event.getY(0);
				Log.i("pty0",String.valueOf(offsetY));

				// Reset per gesture. ACTION_MOVE overwrites them with the distance moved since the
				// previous event.
				dragX = 0;
				dragY = 0;
				
				 int[] loc = new int[2];
				 MubanActivity.templateLayout.getLocationOnScreen(loc);
				// a and b are the view's screen offset, so downRawX - a and downRawY - b are the
				// touch in view coordinates, the space the outlines were built in.
				float a = offsetX;
				float b = offsetY;
				// 用叉积判断触点是否落在各块多边形内部
				for (int i = 0; i < pieceCount; i++)
				{
				
				// Layout 0, worked through with cellWidth 872, cellHeight 437 and margin 8: a
				// local touch at (100, 200) gives edgeW = -437 * 92, edgeX = 872 * (200 - 445),
				// edgeY = 437 * (100 - 880) and edgeZ = -872 * 192. All four are negative, so
				// piece 0 is selected.
				if (layoutType == 0) {
					if (i == 0) {
					// Each product is dx * ty - dy * tx, for edge vector (dx, dy) and touch offset
					// (tx, ty) from the edge's start. This edge is the left side going down, (0,
					// cellHeight), so its sign depends only on the x offset: it is negative when
					// the touch lies right of margin.
					edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
							* (downRawX - margin-a);
					edgeX = cellWidth * (downRawY - margin - cellHeight-b)
							- (downRawX - margin-a) * 0;
					edgeY = (downRawY - margin - cellHeight-b) * 0
							- (-cellHeight * (downRawX - margin - cellWidth-a));
					edgeZ = (-cellWidth * (downRawY - margin-b))
							- (downRawX - margin - cellWidth-a) * 0;
					// Strict comparisons: a touch exactly on an edge, or in a margin, selects
					// nothing. When more than one piece passes, the later index overwrites
					// selectedPiece.
					if(edgeW < 0 && edgeX < 0 && edgeY < 0 && edgeZ < 0 )
					{
						pieceSelected[i] = true;
						selectedPiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					// For the same touch at (100, 200), piece 1 fails: edgeZ becomes -872 * (200 -
					// 453), which is positive because the touch lies above the row's top edge at
					// 453.
					if(i == 1){
					edgeW = (margin - margin) * (downRawY - margin
							* 2-b - cellHeight) - cellHeight
							* (downRawX - margin-a);
					edgeX = cellWidth
							* (downRawY - margin * 2 - cellHeight * 2-b)
							- (downRawX - margin-a) * 0;
					edgeY = (downRawY - margin * 2 - cellHeight * 2-b) * 0
							- (-cellHeight * (downRawX - margin - cellWidth-a));
					edgeZ = (-cellWidth * (downRawY - margin * 2
							-b - cellHeight))
							- (downRawX - margin - cellWidth-a) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0
							&& edgeZ < 0 )
					{
						pieceSelected[i] = true;
						selectedPiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (downRawY - margin
							* 3-b - cellHeight * 2) - cellHeight
							* (downRawX - margin-a);
					edgeX = cellWidth
							* (downRawY - margin * 3 - cellHeight * 3-b)
							- (downRawX - margin-a) * 0;
					edgeY = (downRawY - margin * 3 - cellHeight * 3-b)
							* 0
							- (-cellHeight * (downRawX - margin - cellWidth-a));
					edgeZ = (-cellWidth * (downRawY
							- margin * 3 -b - cellHeight * 2))
							- (downRawX - margin - cellWidth-a) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						selectedPiece = i;
						
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
				}
			
			// Layout 1 runs the same rectangle tests, with vertical edge lengths of 1, 2 and 3
			// cell heights to match its rows.
			if (layoutType == 1) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY - margin - cellHeight-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin - cellHeight-b) * 0
						- (-cellHeight * (downRawX - margin - cellWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin-b))
						- (downRawX - margin - cellWidth-a) * 0;
				if(edgeW < 0 && edgeX < 0 && edgeY < 0 && edgeZ < 0 )
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if(i == 1){
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight*2
						* (downRawX - margin-a);
				edgeX = cellWidth
						* (downRawY - margin * 2 - cellHeight * 3-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight * 3-b) * 0
						- (cellHeight*-2 * (downRawX - margin - cellWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin * 2
						-b - cellHeight))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0 && edgeY < 0
						&& edgeZ < 0 )
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 3-b - cellHeight * 3) - cellHeight*3
						* (downRawX - margin-a);
				edgeX = cellWidth
						* (downRawY - margin * 3 - cellHeight * 6-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 3 - cellHeight * 6-b)
						* 0
						- (cellHeight*-3 * (downRawX - margin - cellWidth-a));
				edgeZ = (-cellWidth * (downRawY
						- margin * 3 -b - cellHeight * 3))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
			}

			// Layout 2, piece 0 is a triangle, so three products suffice. edgeX tests against the
			// long side, edge vector (cellWidth, -cellHeight), starting at (margin, margin +
			// cellHeight).
			if (layoutType == 2) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY - margin - cellHeight-b)
						- (-cellHeight * (downRawX - margin-a));
				edgeY = (-cellWidth)
						* (downRawY - margin-b)
						- (downRawX - margin - cellWidth-a)
						* 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0)
				{

					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				// The middle piece of layout 2 must pass six products, kept in edgeW through edgeZ
				// plus hitA and hitB.
				if (i == 1) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight / 2
						* (downRawX - margin-a);
				edgeX = cellWidth / 2 * (downRawY - margin * 2 - cellHeight
						* 3 / 2-b) - (downRawX - margin-a) * 0;
				edgeY = (cellWidth + margin)
						* (downRawY - margin * 2 - cellHeight * 3
								/ 2-b)
						- (-(cellHeight + margin) * (downRawX
								- margin - cellWidth / 2-a));

				edgeZ = (downRawY - margin-b - cellHeight / 2) * 0
						- (-cellHeight / 2 * (downRawX + margin - viewWidth-a));
				hitA = (-cellWidth / 2 * (downRawY - margin-b))
						- (downRawX + margin - viewWidth-a) * 0;
				hitB = (-(cellWidth + margin) * (downRawY - margin-b))
						- (margin + cellHeight)
						* (downRawX - margin * 2 - cellWidth-a);
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0
						&& hitA < 0 && hitB < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				// Bottom-right triangle with three products. edgeX keeps the touch left of x =
				// viewWidth - margin, and edgeW and edgeY bound it from the other two sides.
				if (i == 2) {
				edgeW = (cellWidth
						* (downRawY - margin * 2-b - cellHeight * 3
								/ 2) - (downRawX - margin * 2-a - cellWidth
						/ 2) * 0);
				edgeX = (downRawY + margin - viewHeight-b)
						* 0
						- (-cellHeight * (downRawX + margin-a
								- viewWidth));

				edgeY = (-cellWidth
						* (downRawY - margin * 2-b - cellHeight / 2))
						- (cellHeight * (downRawX + margin - viewWidth-a));

				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
			}

			// Layout 3, piece 0 spans both columns, so its horizontal edges use viewWidth - 2 *
			// margin instead of cellWidth. Pieces 1 and 2 are half-width rectangles, the second
			// shifted right by cellWidth + margin.
			if (layoutType == 3) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin-a);
				edgeX = (viewWidth - margin * 2)
						* (downRawY - margin - cellHeight-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin - cellHeight-b) * 0
						- (-cellHeight * (downRawX + margin - viewWidth-a));

				edgeZ = (margin * 2 - viewWidth)
						* (downRawY - margin-b)
						- (downRawX + margin - viewWidth-a) * 0;

				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0
						&& edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if(i == 1){
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight
						* (downRawX - margin-a);
				edgeX = cellWidth
						* (downRawY - margin * 2 - cellHeight * 2-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight * 2-b) * 0
						- (-cellHeight * (downRawX - margin - cellWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin * 2
						-b - cellHeight))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0 && edgeY < 0
						&& edgeZ < 0 )
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				
				}
				}
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight
						* (downRawX - margin * 2-a - cellWidth);
				edgeX = cellWidth
						* (downRawY - margin * 2 - cellHeight * 2-b)
						- (downRawX - margin * 2-a - cellWidth) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight * 2-b)
						* 0
						- (-cellHeight * (downRawX - margin * 2-a
								- cellWidth * 2));
				edgeZ = (-cellWidth * (downRawY - margin * 2
						-b - cellHeight))
						- (downRawX - margin * 2-a
								- cellWidth * 2) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
			}
			// Layout 4 mirrors layout 3 vertically: two half-width rectangles on top, and a bottom
			// row whose horizontal edges are viewWidth - 2 * margin long.
			if (layoutType == 4) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY - margin - cellHeight-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin - cellHeight-b) * 0
						- (-cellHeight * (downRawX - margin - cellWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin-b))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
			}
				if (i == 1) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin * 2 - cellWidth-a);
				edgeX = cellWidth * (downRawY - margin - cellHeight-b)
						- (downRawX - margin * 2 - cellWidth-a) * 0;
				edgeY = (downRawY - margin - cellHeight-b) * 0
						- (-cellHeight * (downRawX - margin * 2 - cellWidth * 2-a));
				edgeZ = (-cellWidth * (downRawY - margin-b))
						- (downRawX - margin * 2 - cellWidth * 2-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0&&edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight
						* (downRawX - margin-a);
				edgeX = (viewWidth - margin * 2)
						* (downRawY - margin * 2 - cellHeight * 2-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight * 2-b)
						* 0
						- (-cellHeight * (downRawX - margin * 2-a
								- cellWidth * 2));
				edgeZ = (margin * 2 - viewWidth)
						* (downRawY - margin * 2
								-b - cellHeight)
						- (downRawX - margin * 2-a
								- cellWidth * 2) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
			}
			// Layout 5, piece 0's vertical edges are viewHeight - 2 * margin long, covering the
			// full-height column.
			if (layoutType == 5) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - (viewHeight
						- margin * 2)
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY + margin - viewHeight-b)
						- (downRawX - margin-a) * 0;

				edgeY = (downRawY + margin - viewHeight-b)
						* 0
						- (-(viewHeight - margin * 2)
								* (downRawX - margin - cellWidth-a));

				edgeZ = (-cellWidth * (downRawY - margin-b))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 1) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight
						* (downRawX - margin * 2 - cellWidth-a);
				edgeX = cellWidth * (downRawY - margin - cellHeight-b)
						- (downRawX - margin * 2 - cellWidth-a) * 0;
				edgeY = (downRawY - margin - cellHeight-b) * 0
						- (-cellHeight * (downRawX - margin * 2 - cellWidth * 2-a));
				edgeZ = (-cellWidth * (downRawY - margin-b))
						- (downRawX - margin * 2 - cellWidth * 2-a) * 0;
				if (edgeW < 0 && edgeX < 0 && edgeY < 0
						&& edgeZ < 0 )
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight) - cellHeight
						* (downRawX - margin * 2-a - cellWidth);
				edgeX = cellWidth
						* (downRawY - margin * 2 - cellHeight * 2-b)
						- (downRawX - margin * 2-a - cellWidth) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight * 2-b)
						* 0
						- (-cellHeight * (downRawX - margin * 2-a
								- cellWidth * 2));
				edgeZ = (-cellWidth * (downRawY - margin * 2
						-b - cellHeight))
						- (downRawX - margin * 2-a
								- cellWidth * 2) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0&&edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
			}
			// Layout 6, piece 0's edgeX tests against the sloped bottom, edge vector (cellWidth,
			// -cellHeight). With cellWidth 872, cellHeight 262 and margin 8, the slope passes y ≈
			// 399.2 at x = 450. A touch at (450, 400) gives 872 * (400 - 532) + 262 * 442 = 700,
			// which is positive, so the touch is just below the slope and piece 0 is not hit.
			if (layoutType == 6) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight * 2
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY - margin-b - cellHeight * 2)
						- (-cellHeight * (downRawX - margin-a));

				edgeY = (downRawY - margin-b - cellHeight)
						* 0
						- (-cellHeight * (downRawX + margin - viewWidth-a));

				edgeZ = (-cellWidth
						* (downRawY - margin-b))
						- (downRawX + margin - viewWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 1) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight * 2) - cellHeight
						* (downRawX - margin-a);
				edgeX = cellWidth
						* (downRawY - margin * 2 - cellHeight * 3-b)
						- cellHeight * (downRawX - margin-a);
				edgeY = (downRawY - margin * 2 - cellHeight
						* 4-b) * 0
						- (-cellHeight * 3 * (downRawX + margin - viewWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin * 2
						-b - cellHeight))
						- cellHeight
						* (downRawX + margin - viewWidth-a);
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				
				}
				}
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 3-b - cellHeight * 3) - cellHeight
						* 2
						* (downRawX - margin-a);
				edgeX = cellWidth
						* (downRawY - margin * 3 - cellHeight * 5-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 3 - cellHeight
						* 5-b) * 0
						- (-cellHeight * (downRawX + margin - viewWidth-a));
				edgeZ = (-cellWidth * (downRawY - margin * 3
						-b - cellHeight * 4))
						- (-cellHeight * (downRawX + margin - viewWidth-a));
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				
				}
				}
			}
			// Layout 7, pieces 0 and 1 are quadrilaterals whose bottom sides slope. That is why
			// edgeX in each branch has both an x term and a y term.
			if (layoutType == 7) {
				if (i == 0) {
				edgeW = (margin - margin) * (downRawY - margin-b) - cellHeight * 2
						* (downRawX - margin-a);
				edgeX = cellWidth * (downRawY - margin-b - cellHeight * 2)
						- (-cellHeight * (downRawX - margin-a));

				edgeY = (downRawY - margin-b - cellHeight)
						* 0
						- (-cellHeight * (downRawX - margin - cellWidth-a));

				edgeZ = (-cellWidth
						* (downRawY - margin-b))
						- (downRawX - margin - cellWidth-a) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				}
				}
				if (i == 1) {
				edgeW = (margin - margin) * (downRawY - margin
						-b) - cellHeight
						* (downRawX - margin * 2-a - cellWidth);
				edgeX = cellWidth
						* (downRawY - margin - cellHeight-b)
						- cellHeight
						* (downRawX - margin * 2-a - cellWidth);
				edgeY = (downRawY - margin - cellHeight * 2-b)
						* 0
						- (-cellHeight * 2 * (downRawX - margin * 2-a
								- cellWidth * 2));
				edgeZ = (-cellWidth * (downRawY - margin
						-b))
						- (downRawX - margin * 2-a
								- cellWidth * 2) * 0;
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0 )
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				
				}
				}
				// Layout 7's bottom piece has five sides, so it needs a fifth product in hitA.
				if (i == 2) {
				edgeW = (margin - margin) * (downRawY - margin
						* 2-b - cellHeight * 2) - cellHeight
						* (downRawX - margin-a);
				edgeX = (viewWidth - margin * 2)
						* (downRawY - margin * 2 - cellHeight * 3-b)
						- (downRawX - margin-a) * 0;
				edgeY = (downRawY - margin * 2 - cellHeight
						* 3-b) * 0
						- (-cellHeight * (downRawX - margin * 2-a
								- cellWidth * 2));
				edgeZ = (margin
						- viewWidth / 2)
						* (downRawY - margin * 2
								-b - cellHeight * 2)
						- (-cellHeight * (downRawX - margin * 2-a
								- cellWidth * 2));
				// hitA is the roof's left side, from the peak (viewWidth / 2, 2 * margin +
				// cellHeight) down to (margin, 2 * margin + 2 * cellHeight). edgeZ above is the
				// right side rising to the same peak.
				hitA = (margin - viewWidth / 2)
						* (downRawY - margin * 2
								-b - cellHeight)
						- cellHeight * (downRawX - viewWidth / 2-a);
				if (edgeW < 0 && edgeX < 0
						&& edgeY < 0 && edgeZ < 0
						&& hitA < 0)
				{
					pieceSelected[i] = true;
					selectedPiece = i;
					Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
				
				}
				}
			}

	
			}
				// DOWN ends here. MOVE and UP act on selectedPiece, and flags set here gate the
				// drag.
				break;
			}
	
			case MotionEvent.ACTION_UP:
				
				// Drag release. The photo must keep covering its box, so any gap on one side is
				// closed by moving the photo back by exactly the size of the gap.
				if(dragState == TOUCH_DRAGCHILD)
				{
					// 平移边界回调
					// 记录参数,参数顺序为MSCALE_X, MSKEW_X, MTRANS_X, MSKEW_Y,MSCALE_Y, MTRANS_Y, MPERSP_0,MPERSP_1, MPERSP_2
					float[] values = new float[9];
					// The matrix values are read once. All four edges are computed before any
					// correction is applied, so a later correction does not see an earlier one.
					matrices[selectedPiece].getValues(values);
					// 图片左上角坐标
					float left = values[Matrix.MTRANS_X];
					float top = values[Matrix.MTRANS_Y];
					// 图片右下角坐标
					float right = values[Matrix.MTRANS_X] + bitmaps[selectedPiece].getWidth() * values[Matrix.MSCALE_X];
					// Right and bottom both multiply by MSCALE_X. Since every scale applied to
					// these matrices is uniform, MSCALE_X equals MSCALE_Y.
					float bottom = values[Matrix.MTRANS_Y] + bitmaps[selectedPiece].getHeight() * values[Matrix.MSCALE_X];
					// Left gap: the photo's left edge lies right of the box's left edge, so the
					// photo is shifted left by the difference. With origin x 8, a photo dragged 30
					// pixels right has left 38 and is shifted by -30.
					if (left > pieceOrigins[selectedPiece].x)
					{
						matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x - left, 0F);// x方向左移
					}
					// Same rule vertically: a top edge below the origin's y is shifted up by the
					// difference.
					if (top > pieceOrigins[selectedPiece].y)
					{
						matrices[selectedPiece].postTranslate(0F,  pieceOrigins[selectedPiece].y - top);// y方向上移
					}
					// The right and bottom limits are the origin plus the box size, which varies
					// per layout and piece and repeats ww and hh from initPieces. Layout 0
					// example: a 1000-wide photo at origin 8 dragged 50 left has right edge 958,
					// past 880, so it stays; an 872-wide one dragged 50 left has right edge 830
					// and moves back 50.
					if (layoutType == 0)
					{
						if (right < pieceOrigins[selectedPiece].x + cellWidth)
						{
							matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
						}
						if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
						{
							matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
						}
					}
					// Layout 1's limits use 1, 2 and 3 cell heights, matching the row heights.
					if (layoutType == 1)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 3)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 3 - bottom);// y方向下移
							}
						}
					}
					// Layout 2's triangles are limited by their bounding boxes, cellWidth by
					// cellHeight, not by their sloped sides.
					if (layoutType == 2)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}

						}
						// The middle piece's box is the whole area inside the border, viewWidth -
						// 2 * margin by viewHeight - 2 * margin.
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + viewHeight - margin * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + viewHeight - margin * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
					}
					// In layout 3, only piece 0 uses the full inner width; the lower cells use
					// cellWidth.
					if (layoutType == 3)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
					}
					if (layoutType == 4)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
					}
					if (layoutType == 5)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + viewHeight - margin * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + viewHeight - margin * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight - bottom);// y方向下移
							}
						}
					}
					// All layout 6 bands are full width. Their heights of 2, 3 and 2 cell units
					// are the bounding-box heights of the sloped bands.
					if (layoutType == 6)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 3)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 3 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 2 - bottom);// y方向下移
							}
						}
					}
					if (layoutType == 7)
					{
						if (selectedPiece == 0)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 1)
						{
							if (right < pieceOrigins[selectedPiece].x + cellWidth)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + cellWidth - right, 0F);// x方向右移
							}
							if (bottom < pieceOrigins[selectedPiece].y + cellHeight * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + cellHeight * 2 - bottom);// y方向下移
							}
						}
						if (selectedPiece == 2)
						{
							if (right < pieceOrigins[selectedPiece].x + viewWidth - margin * 2)
							{
								matrices[selectedPiece].postTranslate(pieceOrigins[selectedPiece].x + viewWidth - margin * 2 - right, 0F);// x方向右移
							}
							// Layout 7's bottom box is viewHeight - cellHeight - 2 * margin tall,
							// the same hh used in initPieces.
							if (bottom < pieceOrigins[selectedPiece].y + viewHeight - cellHeight - margin * 2)
							{
								matrices[selectedPiece].postTranslate(0F, pieceOrigins[selectedPiece].y + viewHeight - cellHeight - margin * 2 - bottom);// y方向下移
							}
						}
					}
				}
				else if(dragState == TOUCH_SCALECHILD)
				{
					// 缩放边界回调: 小于最小缩放比例时恢复
					float[] values = new float[9];
					// Pinch release. Only a photo scaled below its cover scale is corrected. At or
					// above that scale the matrix is left as it is, and its edges are only checked
					// on the release of a later drag.
					matrices[activePiece].getValues(values);
					// This local shadows the scale field. It holds the matrix's current total
					// scale, not the last step.
					float scale = values[Matrix.MSCALE_X];
					
					if (scale <  minScales[activePiece])
					{
						// Multiplying by minimum / current brings the total back to exactly
						// minScales; for example 0.872 / 0.6 ≈ 1.453 takes 0.6 back to 0.872.
						// Pivoting on pinchCenter keeps the point between the fingers where it
						// was.
						matrices[activePiece].postScale(minScales[activePiece] / scale,  minScales[activePiece] / scale, pinchCenter.x, pinchCenter.y);

						// The values are read again because scaling about a pivot also changed the
						// translation.
						matrices[activePiece].getValues(values);

						// The photo is then moved so its top-left lands on the origin of
						// selectedPiece, which equalled activePiece when scale mode was entered.
						// At minimum scale this covers the box exactly along the tighter side.
						float left_1 = values[Matrix.MTRANS_X];
						float top_1 = values[Matrix.MTRANS_Y];
						// 缩放完成，进行移动  
						matrices[activePiece].postTranslate(pieceOrigins[selectedPiece].x- left_1 , pieceOrigins[selectedPiece].y  - top_1);
					
					}

				}
				// Redraws whether a correction happened or not.
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				
				// Drag mode also holds when a second finger landed on a different piece. MOVE then
				// keeps translating by the first pointer's raw position.
				if(dragState == TOUCH_DRAGCHILD )
				{
					moved = 1;
					// dragX and deltaX both get the distance since the previous event, because
					// downRawX moves forward right after. Example: DOWN at x 300, then MOVE events
					// at 310 and 315, translate by 10 and then by 5.
					dragX =event.getRawX() - downRawX; 
					Log.i("mPathOffsetX",String.valueOf(dragX));
					dragY =event. getRawY() - downRawY; 
					deltaX= event. getRawX() - downRawX;// 当前手指与上次位置x方向的差值
					deltaY =  event. getRawY() - downRawY;// 当前手指与上次位置y方向的差值
					downRawX = event. getRawX();//记录当前手指位置
					downRawY = event. getRawY();
					Log.i("mPathOffsetY",String.valueOf(dragY));
					// Only a piece that was hit on DOWN moves. After a touch in a margin, all
					// flags are false and the drag has no visible effect.
					if (pieceSelected[selectedPiece]) {
						matrices[selectedPiece].postTranslate(deltaX, deltaY);//调整移动的位移
					}
					invalidate();
				}
				
				else if(dragState == TOUCH_SCALECHILD && twoFingers)
				{
					////////////////////// 两指缩放, 进行放大/缩小///////////////////////////////
					spacing = distance(event);
					// Both guards must pass. A spacing over 5 pixels rejects the 0 that distance
					// returns on failure, and a change over 5 pixels since the last step filters
					// jitter. Smaller changes are not lost, because lastSpacing keeps its value
					// until a step is applied, so they add up.
					if (spacing > 5f && Math.abs(spacing - lastSpacing) > 5f)
					{
						// Example: lastSpacing 200 and spacing 260 give a step of 1.3; 200 to 150
						// gives 0.75.
						scale = spacing / lastSpacing;
						System.out.println("scale=============" + scale);
						// Caps one step at 3x. There is no lower cap here; shrinking is undone
						// only by the restore on release.
						if (scale > 3)
						{
							scale = 3f;
						}
						// Equal x and y factors about pinchCenter keep the matrix a uniform scale
						// plus translation.
						matrices[activePiece].postScale(scale, scale, pinchCenter.x, pinchCenter.y);
						invalidate();
						// Stored only after a step is applied, so the next factor is relative to
						// this one and the steps compound.
						lastSpacing = spacing;
					}
				}
						break;
			// A second finger arrived. The same hit tests as on DOWN run on it, but they write
			// activePiece instead of selectedPiece and also set that piece's flag.
			case MotionEvent.ACTION_POINTER_DOWN:
				twoFingers = true;
				Log.i("MotionEvent.ACTION_POINTER_DOWN","MotionEvent.ACTION_POINTER_DOWN");
				// getX(1) is the pointer at index 1. Adding offsetX gives a raw-style position, so
				// the shared formulas can subtract a1 again and arrive back at getX(1) in view
				// coordinates.
				pointer1X = event. getX(1) + offsetX;
				Log.i("ptx1",String.valueOf(pointer1X));
				pointer1Y = event. getY(1) + offsetY;
				Log.i("pty1",String.valueOf(pointer1Y));

				 
				 int[] loc1 = new int[2];
				 MubanActivity.templateLayout.getLocationOnScreen(loc1);
				float a1 = offsetX;
				float b1 = offsetY;

				for (int i = 0; i < pieceCount; i++)
				{
					
				// The layout branches below repeat the DOWN tests term for term, with pointer1X,
				// pointer1Y, a1 and b1 in place of the first pointer's values. A change to one set
				// of tests needs the same change in the other.
				if (layoutType == 0) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0 && edgeZ < 0 )
					{
						// Nothing clears the flags first here. When the two fingers are on
						// different pieces, both pieces end up flagged as selected.
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if(i == 1){
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 2-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 2-b1) * 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0
							&& edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 3-b1 - cellHeight * 2) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 3 - cellHeight * 3-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 3 - cellHeight * 3-b1)
							* 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y
							- margin * 3 -b1 - cellHeight * 2))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						activePiece = i;
						pieceSelected[i] = true;
						
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
				}
				
				if (layoutType == 1) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0 && edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if(i == 1){
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight*2
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 3-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 3-b1) * 0
							- (cellHeight*-2 * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0
							&& edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 3-b1 - cellHeight * 3) - cellHeight*3
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 3 - cellHeight * 6-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 3 - cellHeight * 6-b1)
							* 0
							- (cellHeight*-3 * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y
							- margin * 3 -b1 - cellHeight * 3))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						activePiece = i;
						pieceSelected[i] = true;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
						
					}
					}
				}

				if (layoutType == 2) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (-cellHeight * (pointer1X - margin-a1));
					edgeY = (-cellWidth)
							* (pointer1Y - margin-b1)
							- (pointer1X - margin - cellWidth-a1)
							* 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0)
					{

						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 1) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight / 2
							* (pointer1X - margin-a1);
					edgeX = cellWidth / 2 * (pointer1Y - margin * 2 - cellHeight
							* 3 / 2-b1) - (pointer1X - margin-a1) * 0;
					edgeY = (cellWidth + margin)
							* (pointer1Y - margin * 2 - cellHeight * 3
									/ 2-b1)
							- (-(cellHeight + margin) * (pointer1X
									- margin - cellWidth / 2-a1));

					edgeZ = (pointer1Y - margin-b1 - cellHeight / 2) * 0
							- (-cellHeight / 2 * (pointer1X + margin - viewWidth-a1));
					hitA = (-cellWidth / 2 * (pointer1Y - margin-b1))
							- (pointer1X + margin - viewWidth-a1) * 0;
					hitB = (-(cellWidth + margin) * (pointer1Y - margin-b1))
							- (margin + cellHeight)
							* (pointer1X - margin * 2 - cellWidth-a1);
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0
							&& hitA < 0 && hitB < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (cellWidth
							* (pointer1Y - margin * 2-b1 - cellHeight * 3
									/ 2) - (pointer1X - margin * 2-a1 - cellWidth
							/ 2) * 0);
					edgeX = (pointer1Y + margin - viewHeight-b1)
							* 0
							- (-cellHeight * (pointer1X + margin-a1
									- viewWidth));

					edgeY = (-cellWidth
							* (pointer1Y - margin * 2-b1 - cellHeight / 2))
							- (cellHeight * (pointer1X + margin - viewWidth-a1));

					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
				}

				if (layoutType == 3) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = (viewWidth - margin * 2)
							* (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X + margin - viewWidth-a1));

					edgeZ = (margin * 2 - viewWidth)
							* (pointer1Y - margin-b1)
							- (pointer1X + margin - viewWidth-a1) * 0;

					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0
							&& edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if(i == 1){
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 2-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 2-b1) * 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0
							&& edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight
							* (pointer1X - margin * 2-a1 - cellWidth);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 2-b1)
							- (pointer1X - margin * 2-a1 - cellWidth) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 2-b1)
							* 0
							- (-cellHeight * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- (pointer1X - margin * 2-a1
									- cellWidth * 2) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
				}
				if (layoutType == 4) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
				}
					if (i == 1) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin * 2 - cellWidth-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin * 2 - cellWidth-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X - margin * 2 - cellWidth * 2-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin * 2 - cellWidth * 2-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0&&edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = (viewWidth - margin * 2)
							* (pointer1Y - margin * 2 - cellHeight * 2-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 2-b1)
							* 0
							- (-cellHeight * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					edgeZ = (margin * 2 - viewWidth)
							* (pointer1Y - margin * 2
									-b1 - cellHeight)
							- (pointer1X - margin * 2-a1
									- cellWidth * 2) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
				}
				if (layoutType == 5) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - (viewHeight
							- margin * 2)
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y + margin - viewHeight-b1)
							- (pointer1X - margin-a1) * 0;

					edgeY = (pointer1Y + margin - viewHeight-b1)
							* 0
							- (-(viewHeight - margin * 2)
									* (pointer1X - margin - cellWidth-a1));

					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 1) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight
							* (pointer1X - margin * 2 - cellWidth-a1);
					edgeX = cellWidth * (pointer1Y - margin - cellHeight-b1)
							- (pointer1X - margin * 2 - cellWidth-a1) * 0;
					edgeY = (pointer1Y - margin - cellHeight-b1) * 0
							- (-cellHeight * (pointer1X - margin * 2 - cellWidth * 2-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin-b1))
							- (pointer1X - margin * 2 - cellWidth * 2-a1) * 0;
					if (edgeW < 0 && edgeX < 0 && edgeY < 0
							&& edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight) - cellHeight
							* (pointer1X - margin * 2-a1 - cellWidth);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 2-b1)
							- (pointer1X - margin * 2-a1 - cellWidth) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight * 2-b1)
							* 0
							- (-cellHeight * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- (pointer1X - margin * 2-a1
									- cellWidth * 2) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0&&edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
				}
				if (layoutType == 6) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight * 2
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin-b1 - cellHeight * 2)
							- (-cellHeight * (pointer1X - margin-a1));

					edgeY = (pointer1Y - margin-b1 - cellHeight)
							* 0
							- (-cellHeight * (pointer1X + margin - viewWidth-a1));

					edgeZ = (-cellWidth
							* (pointer1Y - margin-b1))
							- (pointer1X + margin - viewWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 1) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight * 2) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 2 - cellHeight * 3-b1)
							- cellHeight * (pointer1X - margin-a1);
					edgeY = (pointer1Y - margin * 2 - cellHeight
							* 4-b1) * 0
							- (-cellHeight * 3 * (pointer1X + margin - viewWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin * 2
							-b1 - cellHeight))
							- cellHeight
							* (pointer1X + margin - viewWidth-a1);
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 3-b1 - cellHeight * 3) - cellHeight
							* 2
							* (pointer1X - margin-a1);
					edgeX = cellWidth
							* (pointer1Y - margin * 3 - cellHeight * 5-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 3 - cellHeight
							* 5-b1) * 0
							- (-cellHeight * (pointer1X + margin - viewWidth-a1));
					edgeZ = (-cellWidth * (pointer1Y - margin * 3
							-b1 - cellHeight * 4))
							- (-cellHeight * (pointer1X + margin - viewWidth-a1));
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
				}
				if (layoutType == 7) {
					if (i == 0) {
					edgeW = (margin - margin) * (pointer1Y - margin-b1) - cellHeight * 2
							* (pointer1X - margin-a1);
					edgeX = cellWidth * (pointer1Y - margin-b1 - cellHeight * 2)
							- (-cellHeight * (pointer1X - margin-a1));

					edgeY = (pointer1Y - margin-b1 - cellHeight)
							* 0
							- (-cellHeight * (pointer1X - margin - cellWidth-a1));

					edgeZ = (-cellWidth
							* (pointer1Y - margin-b1))
							- (pointer1X - margin - cellWidth-a1) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					}
					}
					if (i == 1) {
					edgeW = (margin - margin) * (pointer1Y - margin
							-b1) - cellHeight
							* (pointer1X - margin * 2-a1 - cellWidth);
					edgeX = cellWidth
							* (pointer1Y - margin - cellHeight-b1)
							- cellHeight
							* (pointer1X - margin * 2-a1 - cellWidth);
					edgeY = (pointer1Y - margin - cellHeight * 2-b1)
							* 0
							- (-cellHeight * 2 * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					edgeZ = (-cellWidth * (pointer1Y - margin
							-b1))
							- (pointer1X - margin * 2-a1
									- cellWidth * 2) * 0;
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0 )
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
					if (i == 2) {
					edgeW = (margin - margin) * (pointer1Y - margin
							* 2-b1 - cellHeight * 2) - cellHeight
							* (pointer1X - margin-a1);
					edgeX = (viewWidth - margin * 2)
							* (pointer1Y - margin * 2 - cellHeight * 3-b1)
							- (pointer1X - margin-a1) * 0;
					edgeY = (pointer1Y - margin * 2 - cellHeight
							* 3-b1) * 0
							- (-cellHeight * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					edgeZ = (margin
							- viewWidth / 2)
							* (pointer1Y - margin * 2
									-b1 - cellHeight * 2)
							- (-cellHeight * (pointer1X - margin * 2-a1
									- cellWidth * 2));
					hitA = (margin - viewWidth / 2)
							* (pointer1Y - margin * 2
									-b1 - cellHeight)
							- cellHeight * (pointer1X - viewWidth / 2-a1);
					if (edgeW < 0 && edgeX < 0
							&& edgeY < 0 && edgeZ < 0
							&& hitA < 0)
					{
						pieceSelected[i] = true;
						activePiece = i;
						Log.i("mBmpFlag[cflag] = true",String.valueOf(i));
					
					}
					}
				}

		
				}

				// 两指落在同一块图片上时进入缩放模式
				if (activePiece == selectedPiece ) {
					// Scale mode starts only when both fingers are on the same piece. If the
					// second finger hits nothing, activePiece keeps its previous value (0 before
					// any hit) and that value is compared. Otherwise dragState stays
					// TOUCH_DRAGCHILD.
					dragState = TOUCH_SCALECHILD;
					// The starting spacing is the baseline for the first zoom step. The midpoint
					// taken next serves as the pivot for the whole pinch.
					lastSpacing = distance(event);
					// 通过两点计算出中点
					midpoint(pinchCenter, event);
				}
				Log.i("mode",String.valueOf(dragState));
				break;

			// Other actions, including one finger lifting while another stays down, are consumed
			// without any change of state.
			default:
				break;
			}

			// Returning true for every event, ACTION_DOWN included, is what makes Android deliver
			// the rest of the gesture to this view.
			return true;
		}
	}

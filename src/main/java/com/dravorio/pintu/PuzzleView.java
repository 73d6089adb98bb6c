/*
 * Shows four images in one of ten collage layouts and lets the user drag or pinch-zoom each image
 * inside its own frame. Construction reads the layout index, screen size and image paths from
 * MubanActivity. computeSizes then sets the cell sizes, and initPieces builds one clip outline per
 * frame. initPieces also decodes each image subsampled to about its frame size, applies the EXIF
 * rotation, and gives each piece a Matrix that scales the image to cover its frame and moves it to
 * the frame's top-left corner. onDraw clips to each outline in turn and draws the bitmap through
 * its Matrix over white. onTouchEvent finds the frame under the first finger by edge cross
 * products, moves that piece's Matrix while dragging, and scales it about the two-finger midpoint
 * when the second finger lands on the same frame. On release it shifts or rescales the image back
 * over its frame.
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
 * All geometry lives in view-local pixels, the space MotionEvent.getX/getY report in. Outlines,
 * pieceOrigins and matrices all share it. Raw screen coordinates from getRawX/getRawY are turned
 * back into it by subtracting the offset captured at ACTION_DOWN.
 */
public class PuzzleView extends View {
	/**
	 * Last incremental pinch factor applied in ACTION_MOVE: the new finger distance divided by the
	 * previous one, capped at 3. It is a per-step ratio, not a cumulative zoom level.
	 */
	float scale;
	/**
	 * Finger distance measured in the current pinch ACTION_MOVE, in view pixels.
	 */
	float spacing;
	/**
	 * Copy of touchOffsetX taken at ACTION_DOWN. Each hit test subtracts it from lastRawX to turn
	 * a raw screen x back into a view-local x.
	 */
	float startOffsetX;
	/**
	 * Vertical counterpart of startOffsetX, subtracted from lastRawY in every hit test.
	 */
	float startOffsetY;
	/**
	 * Raw x minus view-local x of the first pointer at ACTION_DOWN, which is the view's left edge
	 * in screen coordinates. For example, a raw x of 160 over a view-local x of 100 gives 60.
	 */
	float touchOffsetX;
	/**
	 * Vertical counterpart of touchOffsetX: the view's top edge in screen coordinates, taken at
	 * ACTION_DOWN.
	 */
	float touchOffsetY;
	/**
	 * Second pointer's x at ACTION_POINTER_DOWN, converted to screen coordinates by adding
	 * touchOffsetX to its view-local x.
	 */
	float pointer1X;
	/**
	 * Second pointer's y at ACTION_POINTER_DOWN, converted to screen coordinates with
	 * touchOffsetY.
	 */
	float pointer1Y;
	/**
	 * Loop counter of the ACTION_POINTER_DOWN scan, held as a field. After the scan it equals
	 * pieceCount.
	 */
	int scanIndex;
	/**
	 * Set by drawPiece to a flagged piece it draws while touchState is 2.
	 */
	int activeIndex;
	/**
	 * Piece found by the scan at ACTION_POINTER_DOWN; pinch scaling and the pinch release act on
	 * this index. It keeps its previous value, initially 0, when the scan hits nothing.
	 */
	int pointerPieceIndex;
	/**
	 * Four edge cross products from the most recent hit test. A point counts as inside a piece
	 * only when all four are strictly negative, so points exactly on an edge or in a gap match
	 * nothing.
	 */
	float hitTermX,hitTermY,hitTermZ,hitTermW;
	/**
	 * Piece found by the ACTION_DOWN scan; dragging and the release clamp act on it. It keeps its
	 * old value, initially 0, when a touch lands on no piece.
	 */
	int pieceIndex;
	/**
	 * Number of pieces. initPieces sizes its arrays from it, but the constructor sizes matrices,
	 * pieceOrigins and pieceScales to 4 directly. Every layout also defines exactly pieces 0 to 3,
	 * so this count and those sizes must agree.
	 */
	int pieceCount=4;
	/**
	 * Margin in pixels between the view edge and the outer frames, and between neighbouring
	 * frames.
	 */
	private int gap=8;
	/**
	 * Image file for each piece by index, taken from MubanActivity when the instance is created.
	 * It must hold at least pieceCount paths, since initPieces reads entries 0 to pieceCount-1.
	 */
	public final String[] imagePaths = MubanActivity.picPaths;
	// pieces hit by the current touch
	private boolean[] pieceTouched;
	/**
	 * Extra per-piece shift added into pieceOrigins in initPieces. initPieces zeroes every entry
	 * just before, so it adds nothing during construction.
	 */
	private float[][] pieceOffsets;
	/**
	 * Finger distance at the last applied pinch step. Each step scales by spacing over this value
	 * and then stores spacing here, so step factors multiply over the gesture.
	 */
	float pinchDistance;
	
	private float[][] pieceBase;
	/**
	 * Cover scale chosen for each piece in initPieces. Releasing a pinch restores it if the piece
	 * was zoomed below it.
	 */
	float[] pieceScales;
	
	private Context context; 
	
	/**
	 * Layout index, read once from MubanActivity.styleIndex at construction; computeSizes,
	 * initPieces and every touch branch switch on it. Values 0 to 9 have branches. Any other value
	 * leaves the cell sizes at 0 and the outlines empty, so nothing is drawn or hit.
	 */
	int layoutType=MubanActivity.styleIndex;
	/**
	 * Static, so every PuzzleView shares one array. Each construction replaces it, and recycle2
	 * recycles what it holds.
	 */
	public static Bitmap[] bitmaps;
	/**
	 * ACTION_DOWN sets 1. ACTION_POINTER_DOWN sets 2 only when both scans found the same piece.
	 * ACTION_UP leaves the value as it is.
	 */
	private int touchState = 0;// 0-Null; 1-Drag; 2-PinchResize;
	/**
	 * Set at ACTION_POINTER_DOWN and not cleared in this class; pinch handling in ACTION_MOVE
	 * requires it.
	 */
	private boolean pinchActive=false;
	/**
	 * Midpoint of the two fingers at ACTION_POINTER_DOWN, in view coordinates. It is the pivot for
	 * every pinch step and for the release rescale.
	 */
	PointF pinchCenter=new PointF();
	/**
	 * Zeroed at ACTION_DOWN and set to the latest raw step on each drag MOVE. initPieces also adds
	 * it into each origin, where it is still 0.
	 */
	float pathOffsetX;
	/**
	 * Vertical counterpart of pathOffsetX, with the same lifecycle.
	 */
	float pathOffsetY;
	// zoom or drag flag
	int zoomState = 0;
	int dragging = 0;
	/**
	 * One matrix per piece, mapping its bitmap into view coordinates. initPieces posts the cover
	 * scale, then the translate to the frame origin. Drag, pinch and release post further
	 * translates and uniform scales, so no rotation or skew is ever added.
	 */
	Matrix[] matrices;
	// puzzle path
	private Path[] piecePaths;
	/**
	 * Raw screen x of the first pointer at ACTION_DOWN, advanced on every drag MOVE; both hit
	 * scans read it.
	 */
	float lastRawX;
	/**
	 * Raw screen y of the first pointer, with the same lifecycle as lastRawX.
	 */
	float lastRawY;
	/**
	 * Raw x movement since the previous drag MOVE, posted directly onto the dragged matrix.
	 */
	float dragDeltaX;
	/**
	 * Raw y movement since the previous drag MOVE.
	 */
	float dragDeltaY;
	/**
	 * Top-left corner of each piece's frame. The image's top-left is placed here at setup and
	 * pulled back to it on release.
	 */
	PointF[] pieceOrigins;
	/**
	 * Fixed view width from computeSizes, reported by onMeasure.
	 */
	private int viewWidth;
	/**
	 * Fixed view height from computeSizes, reported by onMeasure.
	 */
	private int viewHeight;
	/**
	 * Base cell width for the current layout; each layout builds its frame widths from it and gap.
	 */
	private int cellWidth;
	/**
	 * Base cell height for the current layout; each layout builds its frame heights from it and
	 * gap.
	 */
	private int cellHeight;

	/**
	 * Decodes all four images synchronously inside the constructor. MubanActivity.screenWidth,
	 * screenHeight, styleIndex and picPaths must therefore be set before the view is created.
	 */
	public PuzzleView(Context context) {

		super(context);
		this.context = context;
		// Four identity matrices, one per piece. initPieces relies on them still being identity
		// when it copies each bitmap.
		matrices = new Matrix[4];
		matrices[0] = new Matrix();
		matrices[1] = new Matrix();
		matrices[2] = new Matrix();
		matrices[3] = new Matrix();
		// One origin per piece; initPieces fills them, and the release handling in onTouchEvent
		// reads them.
		pieceOrigins = new PointF[4];
		pieceOrigins[0] = new PointF();
		pieceOrigins[1] = new PointF();
		pieceOrigins[2] = new PointF();
		pieceOrigins[3] = new PointF();
		pieceScales = new float[4];
		// computeSizes must run first, because initPieces reads viewWidth, viewHeight, cellWidth
		// and cellHeight to build outlines and pick scales.
		computeSizes();
		initPieces();
	}
	
	/**
	 * count point distance
	 * 
	 * @param event
	 * @return
	 */
	private float getSpacing(MotionEvent event) {

		try {
			// Euclidean distance between pointers 0 and 1, in view pixels. Fingers at (100,100)
			// and (400,500) give sqrt(300*300 + 400*400) = 500.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (IllegalArgumentException ex) {
			// When reading pointer 1 throws IllegalArgumentException the result is 0. The pinch
			// MOVE check spacing > 5 then rejects it, so no scale is applied.
			ex.printStackTrace();
			return 0;

		}
	}

	/**
	 * Picks a power-of-two subsampling factor for decoding. It returns 1 when the destination is
	 * at least as large as the source in both dimensions; otherwise it takes the smaller of the
	 * two integer ratios and rounds it down to a power of two. Example: 4000x3000 into 288x436
	 * gives ratios 13 and 6, so 6 rounds down to 4 and the decoded image is 1000x750, which still
	 * covers the destination. A destination dimension of 0 with a larger source throws
	 * ArithmeticException.
	 */
	private int calculateInSampleSize(int srcWidth, int srcHeight,
			int desWidth, int desHeight) {
		int inSampleSize = 1;
		if (desWidth < srcWidth || desHeight < srcHeight) {
			int widthRatio = srcWidth / desWidth;
			int heightRatio = srcHeight / desHeight;
			// If the destination is larger than the source along one axis, that ratio is 0. The
			// loop then does not run and the result is 1.
			inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
			int i = 1;
			// Doubling stops at the largest power of two not above the ratio: a ratio of 13 gives
			// 8, a ratio of 1 gives 1.
			while (inSampleSize >= i * 2) {
				i *= 2;
			}
			inSampleSize = i;
		}
		return inSampleSize;
	}

	/**
	 * Draws pieces in index order, so where outlines overlap the higher index paints last. Save
	 * and restore around each piece keep one piece's clip from narrowing the next, because
	 * clipPath intersects with the current clip.
	 */
	private void drawPieces(Canvas canvas, Paint paint) {
		for (int i = 0; i < pieceCount; i++) {
			canvas.save();
			drawPiece(canvas, paint, i);
			canvas.restore();
		}
	}

	/**
	 * Clips to piece i's outline and fills it white, so frame areas the bitmap does not cover stay
	 * white. It then draws the bitmap through the piece's matrix. A flagged piece drawn while
	 * touchState is 2 is also recorded in activeIndex.
	 */
	private void drawPiece(Canvas canvas, Paint paint, int i) {
		if (piecePaths[i] != null) {
			canvas.clipPath(piecePaths[i]);
			canvas.drawColor(Color.WHITE);
			// Turns on antialiasing and bitmap filtering for drawing on this canvas, smoothing the
			// edges of scaled bitmaps. The filter clears no flags, since its first argument is 0.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			if (pieceTouched[i]) {
				if (touchState == 2 || zoomState == 1) {
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
					activeIndex = i;
				} else {
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				}

			} else {
				if (zoomState == 1 && i == activeIndex && scale > 1) {
					Log.i("z==1", "z==1");
					if (scale < 1) {
						matrices = new Matrix[2];
					}
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				} else {
					canvas.drawBitmap(bitmaps[i], matrices[i], paint);
				}

			}

		} else {
			// A null outline appears only after recycle2 has run. In that case the host activity
			// is finished instead of drawing, which needs MubanActivity.instance to be set.
			MubanActivity.instance.finish();
		}
	}

	/**
	 * Stores the average of pointers 0 and 1 in view coordinates: (100,100) and (400,500) give
	 * (250,300). It reads pointer 1 directly, so it expects two pointers; its only caller is
	 * ACTION_POINTER_DOWN.
	 */
	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Derives the view size from the screen and then the base cell for the layout. The view is 0.8
	 * * (screenWidth + 30) wide and 0.7 * screenHeight high. A 720x1280 screen gives 750*0.8 = 600
	 * by 1280*0.7 = 896. Each layout then divides the space left after its gaps, and integer
	 * division drops remainders.
	 */
	private void computeSizes() {
		this.viewWidth = (int)((MubanActivity.screenWidth + 30)*0.8);
		this.viewHeight = (int)((MubanActivity.screenHeight)*0.7);
		// Layout 0 has two equal columns and two equal rows: (600-24)/2 = 288 by (896-24)/2 = 436.
		if(layoutType==0){
			this.cellWidth=(viewWidth-3*gap)/2;
			this.cellHeight=(viewHeight-3*gap)/2;
		}
		// Layout 1 has three columns under a full-width strip, so the width leaves four gaps:
		// (600-32)/3 = 189, while the height still splits in two.
		if(layoutType==1){
			this.cellWidth=(viewWidth-4*gap)/3;
			this.cellHeight=(viewHeight-3*gap)/2;
		}
		// Layout 2 uses the same base cell as layout 0. initPieces splits the top-right cell into
		// two halves.
		if(layoutType==2){
			this.cellWidth=(viewWidth-3*gap)/2;
			this.cellHeight=(viewHeight-3*gap)/2;
		}
		// Layout 3 takes two fifths of the usable width: 576*2/5 = 230. initPieces also uses one
		// and a half of it, 345, for the wider frames.
		if(layoutType==3){
			this.cellHeight=(viewHeight-3*gap)/2;
			this.cellWidth=(viewWidth-3*gap)*2/5;
		}
		// Layout 4 has three equal rows on one side: (896-32)/3 = 288 high, with two columns of
		// (600-24)/2 = 288.
		if(layoutType==4){
			this.cellHeight=(viewHeight-4*gap)/3;
			this.cellWidth=(viewWidth-3*gap)/2;
		}
		// Layout 5 has the same sizes as layout 4; initPieces puts the tall frame on the right
		// instead.
		if(layoutType==5){
			this.cellHeight=(viewHeight-4*gap)/3;
			this.cellWidth=(viewWidth-3*gap)/2;
		}
		// Layout 6 takes two fifths of the usable height: 872*2/5 = 348. initPieces pairs it with
		// one and a half of it, 522, in staggered columns.
		if(layoutType==6){
			this.cellHeight=(viewHeight-3*gap)*2/5;
			this.cellWidth=(viewWidth-3*gap)/2;
		}
		// Layout 7 uses square cells, both sides 576*2/5 = 230.
		if(layoutType==7){
			this.cellWidth=(viewWidth-3*gap)*2/5;
			this.cellHeight=cellWidth;
		}
		// Layout 8 also uses square 230 cells. initPieces widens one column to 345 and gives the
		// top row the leftover height.
		if(layoutType==8){
			this.cellWidth=(viewWidth-3*gap)*2/5;
			this.cellHeight=cellWidth;
		}
		// Layout 9 has one column across the width, 600-16 = 584. Its height unit is one seventh
		// of what five gaps leave, 856/7 = 122, and each sloped strip spans two or three units.
		if(layoutType==9){
			this.cellWidth=viewWidth-2*gap;
			this.cellHeight=(viewHeight-5*gap)/7;
		}
		
	}

	/**
	 * init puzzle pieces of image
	 */
	private void initPieces() {
		// init cache
		int i;
		// Three stages depend on the same per-layout sizes: outline here, then decoding and cover
		// scale, then origin. Changing a frame means changing all three together, plus the
		// matching hit tests and release clamps in onTouchEvent.
		piecePaths = new Path[pieceCount];
		for (i = 0; i < pieceCount; i++) {
			piecePaths[i] = new Path();
		}
		pieceTouched = new boolean[pieceCount];
		pieceBase = new float[pieceCount][2];
		pieceOffsets = new float[pieceCount][2];
		// init path piece flag points
		for (i = 0; i < pieceCount; i++) {
			
			pieceTouched[i] = false;
			pieceBase[i][0] = 0;
			pieceBase[i][1] = 0;
			pieceOffsets[i][0] = 0;
			pieceOffsets[i][1] = 0;
			
		}
		// init path arguments

		for (i = 0; i < pieceCount; i++) {
			// Layout 0 is a 2x2 grid. With 288x436 cells, piece 0 spans x 8..296 and y 8..444, and
			// piece 1 starts one gap to the right at x 304.
			if(layoutType==0){
			if (i == 0) {
				// Points go clockwise on screen: top-left, top-right, bottom-right, bottom-left.
				// close() adds the final left edge.
				piecePaths[i].moveTo(gap, gap);
				piecePaths[i].lineTo(gap + cellWidth,gap);
				piecePaths[i].lineTo(cellWidth + gap, gap + cellHeight);
				piecePaths[i].lineTo(gap, gap + cellHeight);
				piecePaths[i].close();
			}
			if (i == 1) {
				piecePaths[i].moveTo(gap*2 + cellWidth, gap);
				// The right column runs to viewWidth - gap, so it absorbs any pixel lost to
				// integer division. With viewWidth 601 the left cell is 288 wide and the right one
				// 289.
				piecePaths[i].lineTo(viewWidth-gap, gap);
				piecePaths[i].lineTo(viewWidth-gap,gap+cellHeight);
				piecePaths[i].lineTo(gap*2+ cellWidth, gap + cellHeight);
				piecePaths[i].close();
			}
			if (i == 2) {
				piecePaths[i].moveTo(gap, gap*2 + cellHeight);
				piecePaths[i].lineTo(gap + cellWidth, cellHeight + gap*2);
				piecePaths[i].lineTo(gap+cellWidth,viewHeight-gap);
				piecePaths[i].lineTo(gap,viewHeight-gap);
				piecePaths[i].close();
			}
			if (i == 3) {
				piecePaths[i].moveTo(gap*2 + cellWidth, gap*2 + cellHeight);
				piecePaths[i].lineTo(viewWidth-gap, gap*2 + cellHeight);
				piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
				piecePaths[i].lineTo(gap*2 + cellWidth, viewHeight-gap);
				piecePaths[i].close();
			}
			}
			// Layout 1 puts a full-width strip on top as piece 0, with pieces 1 to 3 as three
			// columns below it. The last column takes whatever width remains up to viewWidth -
			// gap.
			if(layoutType==1){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(viewWidth-gap,gap);
					piecePaths[i].lineTo(viewWidth-gap, gap + cellHeight);
					piecePaths[i].lineTo(gap, gap + cellHeight);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap, cellHeight + gap*2);
					piecePaths[i].lineTo(gap + cellWidth, cellHeight + gap*2);
					piecePaths[i].lineTo(gap+cellWidth,viewHeight-gap);
					piecePaths[i].lineTo(gap,viewHeight-gap);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(cellWidth + gap*2, cellHeight + gap*2);
					// The middle column ends at 2*gap + 2*cellWidth, which is 394 for 189-wide
					// cells. The third column then starts one gap later, at 402.
					piecePaths[i].lineTo(gap*2 + cellWidth*2, cellHeight+ gap*2);
					piecePaths[i].lineTo(gap*2+cellWidth*2,viewHeight-gap);
					piecePaths[i].lineTo(cellWidth + gap*2, viewHeight-gap);
					piecePaths[i].close();
				}
				if (i == 3) {
					piecePaths[i].moveTo(gap*3 + cellWidth*2, cellHeight + gap*2);
					piecePaths[i].lineTo(viewWidth-gap, cellHeight + gap*2);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(gap*3 + cellWidth*2, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 2 puts piece 0 top left, with pieces 1 and 2 stacked in the top-right cell
			// and piece 3 as a full-width bottom strip. With cellHeight 436, the split point
			// (436+8)/2 = 222 gives piece 1 y 8..222 and piece 2 y 230..444, each 214 tall.
			if(layoutType==2){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(gap + cellWidth,gap);
					piecePaths[i].lineTo(gap+cellWidth,gap + cellHeight);
					piecePaths[i].lineTo(gap, gap + cellHeight);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(cellWidth + gap*2, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					// (cellHeight+gap)/2 is integer arithmetic, so an odd sum loses half a pixel:
					// (437+8)/2 = 222.
					piecePaths[i].lineTo(viewWidth-gap,(cellHeight+gap)/2);
					piecePaths[i].lineTo(cellWidth + gap*2, (cellHeight+gap)/2);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(cellWidth + gap*2,gap + (cellHeight+gap)/2);
					piecePaths[i].lineTo(viewWidth-gap, gap + (cellHeight+gap)/2);
					piecePaths[i].lineTo(viewWidth-gap, cellHeight + gap);
					piecePaths[i].lineTo(cellWidth + gap*2, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 3) {
					piecePaths[i].moveTo(gap, gap*2 + cellHeight);
					piecePaths[i].lineTo(viewWidth-gap, gap*2 + cellHeight);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 3 has two rows whose splits differ. The top row divides after one and a half
			// cell widths (x 353 for 230 cells), the bottom row after one (x 238).
			if(layoutType==3){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					// cellWidth*3/2 is evaluated in int: 230 gives 345, 231 gives 346.
					piecePaths[i].lineTo(gap + cellWidth*3/2,gap);
					piecePaths[i].lineTo(gap+cellWidth*3/2,gap + cellHeight);
					piecePaths[i].lineTo(gap, gap + cellHeight);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(cellWidth*3/2 + gap*2, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap,cellHeight +gap);
					piecePaths[i].lineTo(cellWidth*3/2 + gap*2, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap,gap+cellHeight+gap);
					piecePaths[i].lineTo(cellWidth+gap,gap+cellHeight+gap);
					piecePaths[i].lineTo(cellWidth+gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
				if (i == 3) {
					piecePaths[i].moveTo(gap*2+cellWidth, cellHeight+gap*2);
					piecePaths[i].lineTo(viewWidth-gap, cellHeight+gap*2);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(gap*2+cellWidth, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 4 makes piece 0 a full-height left column. Pieces 1 to 3 stack on the right
			// at y 8..296, 304..592 and 600..888 for 288-high cells.
			if(layoutType==4){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(gap + cellWidth,gap);
					// The full view height minus both margins, 896 - 8 = 888 at the bottom.
					piecePaths[i].lineTo(gap+cellWidth,viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap*2 + cellWidth, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap,cellHeight +gap);
					piecePaths[i].lineTo(gap*2 + cellWidth, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap*2+cellWidth, gap*2+cellHeight);
					piecePaths[i].lineTo(viewWidth-gap, gap*2+cellHeight);
					piecePaths[i].lineTo(viewWidth-gap,cellHeight*2+gap*2);
					piecePaths[i].lineTo(gap*2+cellWidth, cellHeight*2+gap*2);
					piecePaths[i].close();
				}
			
				if (i == 3) {
					piecePaths[i].moveTo(gap*2+cellWidth, gap*3+cellHeight*2);
					piecePaths[i].lineTo(viewWidth-gap, gap*3+cellHeight*2);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(gap*2+cellWidth, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 5 mirrors layout 4: pieces 0 to 2 stack on the left and piece 3 is a
			// full-height right column.
			if(layoutType==5){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, gap);
					piecePaths[i].lineTo(cellWidth+gap, cellHeight + gap);
					piecePaths[i].lineTo(gap, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap, cellHeight + gap*2);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight+gap*2);
					piecePaths[i].lineTo(cellWidth + gap,cellHeight*2 +gap*2);
					piecePaths[i].lineTo(gap, cellHeight*2 + gap*2);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap, cellHeight*2 + gap*3);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight*2+gap*3);
					piecePaths[i].lineTo(cellWidth+gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
				if (i == 3) {
					piecePaths[i].moveTo(cellWidth + gap*2, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(cellWidth + gap*2, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 6 splits the left column after one and a half cell heights and the right
			// column after one, so the horizontal gaps are staggered. With cellHeight 348, piece 0
			// is 522 high and piece 1 is 348 high.
			if(layoutType==6){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight*3/2 + gap);
					piecePaths[i].lineTo(gap, cellHeight*3/2+ gap);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap*2 + cellWidth, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap,cellHeight +gap);
					piecePaths[i].lineTo(gap*2 + cellWidth, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap, gap*2+cellHeight*3/2);
					piecePaths[i].lineTo(cellWidth+gap, gap*2+cellHeight*3/2);
					piecePaths[i].lineTo(cellWidth+gap,viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
			
				if (i == 3) {
					piecePaths[i].moveTo(cellWidth+gap*2, gap*2+cellHeight);
					piecePaths[i].lineTo(viewWidth-gap, gap*2+cellHeight);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(cellWidth+gap*2, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 7 is a 2x2 grid anchored on a square top-left cell. The right column and
			// bottom row take the remaining width and height.
			if(layoutType==7){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight + gap);
					piecePaths[i].lineTo(gap, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(cellWidth + gap*2, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap, cellHeight + gap);
					piecePaths[i].lineTo(cellWidth + gap*2, cellHeight + gap);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap, cellHeight + gap*2);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight + gap*2);
					piecePaths[i].lineTo(cellWidth + gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
			
				if (i == 3) {
					piecePaths[i].moveTo(cellWidth + gap*2, cellHeight + gap*2);
					piecePaths[i].lineTo(viewWidth-gap, cellHeight + gap*2);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(cellWidth + gap*2, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 8 has two rows split at x = gap + cellWidth*3/2. The bottom row is one
			// cellHeight tall and ends at viewHeight - gap; the top row takes the rest. With 230
			// cells and height 896, the rows cover y 8..650 and 658..888.
			if(layoutType==8){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(cellWidth*3/2 + gap, gap);
					// The top row ends one cell height plus two gaps above the view's bottom,
					// leaving room for the gap and the bottom row.
					piecePaths[i].lineTo(cellWidth*3/2 + gap, viewHeight - cellHeight - gap*2);
					piecePaths[i].lineTo(gap, viewHeight - cellHeight - gap*2);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap*2 + cellWidth*3/2, gap);
					piecePaths[i].lineTo(viewWidth-gap, gap);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight - cellHeight - gap*2);
					piecePaths[i].lineTo(gap*2 + cellWidth*3/2, viewHeight - cellHeight - gap*2);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap, viewHeight - cellHeight - gap);
					piecePaths[i].lineTo(cellWidth*3/2 + gap, viewHeight- cellHeight - gap);
					piecePaths[i].lineTo(cellWidth*3/2 + gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
			
				if (i == 3) {
					piecePaths[i].moveTo(cellWidth*3/2 + gap*2, viewHeight - cellHeight - gap);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight - cellHeight - gap);
					piecePaths[i].lineTo(viewWidth-gap, viewHeight-gap);
					piecePaths[i].lineTo(cellWidth*3/2 + gap*2, viewHeight-gap);
					piecePaths[i].close();
				}
			}
			// Layout 9 stacks four full-width strips whose shared edges slope by one cellHeight
			// across the width, lower on the left. With cellHeight 122, piece 0's bottom edge runs
			// from y 130 on the right to 252 on the left. Piece 1's top edge runs from 138 to 260,
			// keeping a gap of 8 between them.
			if(layoutType==9){
				if (i == 0) {
					piecePaths[i].moveTo(gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, gap);
					piecePaths[i].lineTo(cellWidth + gap, cellHeight + gap);
					// The fourth point is one cellHeight lower than the third, which makes this
					// bottom edge slope.
					piecePaths[i].lineTo(gap, cellHeight*2 + gap);
					piecePaths[i].close();
				}
				if (i == 1) {
					piecePaths[i].moveTo(gap, gap*2+cellHeight*2);
					// The second point is higher than the first, giving a sloped top edge parallel
					// to piece 0's bottom edge.
					piecePaths[i].lineTo(cellWidth + gap, gap*2+cellHeight);
					piecePaths[i].lineTo(cellWidth + gap, gap*2+cellHeight*3);
					piecePaths[i].lineTo(gap, gap*2+cellHeight*4);
					piecePaths[i].close();
				}
				if (i == 2) {
					piecePaths[i].moveTo(gap, gap*3+cellHeight*4);
					piecePaths[i].lineTo(cellWidth + gap, gap*3+cellHeight*3);
					piecePaths[i].lineTo(cellWidth + gap, gap*3+cellHeight*5);
					piecePaths[i].lineTo(gap, gap*3+cellHeight*6);
					piecePaths[i].close();
				}
				if (i == 3) {
					// The last strip's bottom is flat at viewHeight - gap, while its top slopes
					// like the others.
					piecePaths[i].moveTo(gap, gap*4+cellHeight*6);
					piecePaths[i].lineTo(cellWidth + gap, gap*4+cellHeight*5);
					piecePaths[i].lineTo(cellWidth + gap, viewHeight-gap);
					piecePaths[i].lineTo(gap, viewHeight-gap);
					piecePaths[i].close();
				}
			}
		}

		// init pic sizes
		bitmaps = new Bitmap[pieceCount];
		int srcWidth;
		int srcHeight;
		int desWidth;
		int desHeight;
		int inSampleSize;
		// Second stage, per piece: read the stored size, decode at a reduced size, rotate per
		// EXIF, then set the matrix to cover the frame.
		for (i = 0; i < pieceCount; i++) {
			// sub sampling image to the size of its piece
			BitmapFactory.Options option = new BitmapFactory.Options();
			// The first pass decodes only the header: with inJustDecodeBounds set, no pixels are
			// allocated and outWidth/outHeight receive the stored size.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePaths[i], option);
			srcWidth = option.outWidth;
			srcHeight = option.outHeight;
			// Stays 1 when layoutType is outside 0 to 9, since no branch below matches.
			inSampleSize = 1;

			// Each branch passes the bounding box of the piece's frame, the same size used later
			// for desWidth/desHeight. The decoded, unrotated image is then at least as large as
			// that box in both directions.
			if(layoutType==0){
				 inSampleSize = calculateInSampleSize(srcWidth,
					srcHeight, cellWidth, cellHeight);
			}
			// In layout 1, piece 0 is the full-width strip, viewWidth - 2*gap wide; the other
			// pieces are single cells.
			if(layoutType==1){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, viewWidth-gap*2, cellHeight);
				}else{
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);	
				}
			}
			// In layout 2, pieces 1 and 2 are half cells (cellHeight - gap)/2 tall, 214 for 436
			// cells, and piece 3 spans the full width.
			if(layoutType==2){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
						srcHeight, cellWidth, cellHeight);
				}
				if(i==1||i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, (cellHeight-gap)/2);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, viewWidth-gap*2, cellHeight);
				}
			}
			// In layout 3, pieces 0 and 3 use the one-and-a-half width and pieces 1 and 2 a single
			// cell.
			if(layoutType==3){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, cellHeight);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, cellHeight);
				}
			}
			// In layout 4, piece 0 spans the full height viewHeight - 2*gap, 880 for an 896 view.
			if(layoutType==4){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, viewHeight-gap*2);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
			}
			// In layout 5, piece 3 is the full-height column, sampled against viewHeight - 2*gap.
			if(layoutType==5){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, viewHeight-gap*2);
				}
			}
			// In layout 6, pieces 0 and 3 are one and a half cell heights tall, 522 for 348 cells.
			if(layoutType==6){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight*3/2);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
						srcHeight, cellWidth, cellHeight*3/2);
				}
			}
			// In layout 7, the right column is one and a half cells wide. The bottom row takes
			// viewHeight - 3*gap - cellHeight, 896 - 24 - 230 = 642.
			if(layoutType==7){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, viewHeight-gap*3-cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, viewHeight-gap*3-cellHeight);
				}
			}
			// In layout 8, the top row is viewHeight - 3*gap - cellHeight tall, 642 in the 896
			// example, and the bottom row one cell.
			if(layoutType==8){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, viewHeight - gap*3 - cellHeight);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, viewHeight - gap*3 - cellHeight);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth*3/2, cellHeight);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight);
				}
			}
			// Layout 9 uses the bounding boxes of the sloped strips: two height units for the end
			// strips and three for the middle ones, 244 and 366 for cellHeight 122.
			if(layoutType==9){
				if(i==0){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight*2);
				}
				if(i==1){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight*3);
				}
				if(i==2){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight*3);
				}
				if(i==3){
					inSampleSize = calculateInSampleSize(srcWidth,
							srcHeight, cellWidth, cellHeight*2);
				}
			}
			// reload sub sampling image
			option.inJustDecodeBounds = false;
			option.inSampleSize = inSampleSize;
			bitmaps[i] = BitmapFactory.decodeFile(imagePaths[i], option);
			if (bitmaps[i] == null) {
				// Unreadable image: an empty placeholder keeps the piece blank on its white fill.
				bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			
			// read exif infomation
			
			try {  
                // Orientation comes from the file's EXIF. A missing tag yields the default -1,
                // which leaves degrees at 0.
                ExifInterface exif = new ExifInterface(imagePaths[i]);  
                  
                int orientation = exif.getAttributeInt(  
                		ExifInterface.TAG_ORIENTATION,   
                		-1);  
                          
                int degrees = 0;  
                  
                // Only the three pure rotations are handled; flipped and transposed orientations
                // fall through with degrees 0.
                switch (orientation) {  
                case ExifInterface.ORIENTATION_ROTATE_90:  
                    // Rotated 90 degrees clockwise  
                    degrees = 90;  
                    break;  
                case ExifInterface.ORIENTATION_ROTATE_180:  
                    // Rotated 180 degrees clockwise  
                    degrees = 180;  
                    break;  
                case ExifInterface.ORIENTATION_ROTATE_270:  
                    // Rotated 270 degrees clockwise  
                    degrees = 270;  
                    break;  
                }  
                  
                // Rotating creates a new bitmap, with width and height swapped for 90 and 270. The
                // decoded one is recycled once the copy exists, so nothing else may still hold it.
                if (degrees != 0) {  
                    Matrix matrix = new Matrix();  
                    matrix.postRotate(degrees);  
                    Bitmap adjustedBitmap = Bitmap.createBitmap(    
                    		bitmaps[i], 0, 0,   
                    		bitmaps[i].getWidth(),   
                    		bitmaps[i].getHeight(),   
                    		matrix, true);  
                    bitmaps[i].recycle();  
                    bitmaps[i]=null;
                    bitmaps[i] = adjustedBitmap;  
                }  
                  
                } catch (Exception e) {  
                    e.printStackTrace();  
                } 
			
			Bitmap bitmap = bitmaps[i];
			// The size is read after rotation, so the cover scale below fits the image as it will
			// appear.
			int bitmapWidth = bitmaps[i].getWidth();
			int bitmapHeight = bitmaps[i].getHeight();
			// The target size defaults to the base cell, and each layout branch overrides it with
			// the frame's bounding box. It must match the sampling sizes above and the clamp sizes
			// in ACTION_UP.
			desWidth = cellWidth;
			desHeight = cellHeight;
			if(layoutType==0){
				desWidth = cellWidth;
				desHeight = cellHeight;
			}
			if(layoutType==1){
				if(i==0){
					desWidth = viewWidth-gap*2;
					desHeight = cellHeight;
				}else{
					desWidth = cellWidth;
					desHeight = cellHeight;	
				}
			}
			if(layoutType==2){
				if(i==0){
					desWidth = cellWidth;
					desHeight = cellHeight;
				}
				if(i==1){
					desWidth = cellWidth;
					desHeight = (cellHeight-gap)/2;
				}
				if(i==2){
					desWidth = cellWidth;
					desHeight = (cellHeight-gap)/2;
				}
				if(i==3){
					desWidth = viewWidth-gap*2;
					desHeight = cellHeight;
				}
			}
			if(layoutType==3){
				if(i==0){
					desWidth = cellWidth*3/2;
					desHeight = cellHeight;
				}
				if(i==1){
					desWidth = cellWidth;
					desHeight = cellHeight;
				}
				if(i==2){
					desWidth = cellWidth;
					desHeight = cellHeight;
				}
				if(i==3){
					desWidth = cellWidth*3/2;
					desHeight = cellHeight;
				}
			}
			if(layoutType==4){
				if(i==0){
					desWidth = cellWidth;
					desHeight = viewHeight-gap*2;
				}else{
					desWidth = cellWidth;
					desHeight = cellHeight;	
				}
			}
			if(layoutType==5){
				if(i==3){
					desWidth = cellWidth;
					desHeight = viewHeight-gap*2;
				}else{
					desWidth = cellWidth;
					desHeight = cellHeight;	
				}
			}
			if(layoutType==6){
				if(i==0||i==3){
					desWidth = cellWidth;
					desHeight = cellHeight*3/2;
				}else{
					desWidth = cellWidth;
					desHeight = cellHeight;	
				}
			}
			if(layoutType==7){
				if(i==0){
					desWidth = cellWidth;
					desHeight = cellHeight;
				}
				if(i==1){
					desWidth = cellWidth*3/2;
					desHeight = cellHeight;
				}
				if(i==2){
					desWidth = cellWidth;
					desHeight = viewHeight-gap*3-cellHeight;
				}
				if(i==3){
					desWidth = cellWidth*3/2;
					desHeight = viewHeight-gap*3-cellHeight;
				}
			}
			if(layoutType==8){
				if(i==0){
					desWidth = cellWidth*3/2;
					desHeight = viewHeight - gap*3 - cellHeight;
				}
				if(i==1){
					desWidth = cellWidth;
					desHeight = viewHeight - gap*3 - cellHeight;
				}
				if(i==2){
					desWidth = cellWidth*3/2;
					desHeight = cellHeight;
				}
				if(i==3){
					desWidth = cellWidth;
					desHeight = cellHeight;
				}
			}
			if(layoutType==9){
				if(i==0){
					desWidth = cellWidth;
					desHeight = cellHeight*2;
				}
				if(i==1){
					desWidth = cellWidth;
					desHeight = cellHeight*3;
				}
				if(i==2){
					desWidth = cellWidth;
					desHeight = cellHeight*3;
				}
				if(i==3){
					desWidth = cellWidth;
					desHeight = cellHeight*2;
				}
			}
			// The cover scale is the larger of the two ratios: the image fills one dimension
			// exactly and overflows the other, which the outline clips. An 816x612 image into
			// 288x436 gives 0.353 and 0.712, so 0.712 is used and the image is drawn about
			// 581x436.
			float scaleX = (float) desWidth / bitmapWidth;
			float scaleY = (float) desHeight / bitmapHeight;
			// set matrix and scale
			// save to piece bitmap
			bitmaps[i] = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
					matrices[i], true);
			if (scaleX > scaleY) {
				matrices[i].postScale(scaleX, scaleX);
				pieceScales[i] = scaleX;
			} else {
				matrices[i].postScale(scaleY, scaleY);
				pieceScales[i] = scaleY;
			}
			// set image pic matrix offsets
			if(layoutType==0){
			if (i == 0) {
				pieceOrigins[i].x = gap + pathOffsetX
						+ pieceOffsets[i][0];
				pieceOrigins[i].y = gap + pathOffsetY
						+ pieceOffsets[i][1];
				matrices[i].postTranslate(pieceOrigins[i].x,
						pieceOrigins[i].y);
			} else if (i == 1) {
				pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
						+ pieceOffsets[i][0];
				pieceOrigins[i].y = gap + pathOffsetY
						+ pieceOffsets[i][1];
				matrices[i].postTranslate(pieceOrigins[i].x,
						pieceOrigins[i].y);
			} else if (i == 2) {
				pieceOrigins[i].x = gap + pathOffsetX
						+ pieceOffsets[i][0];
				pieceOrigins[i].y = gap*2 + cellHeight + pathOffsetY
						+ pieceOffsets[i][1];
				matrices[i].postTranslate(pieceOrigins[i].x,
						pieceOrigins[i].y);
			} else if (i == 3) {
				pieceOrigins[i].x = gap*2+cellWidth + pathOffsetX
						+ pieceOffsets[i][0];
				pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
						+ pieceOffsets[i][1];
				matrices[i].postTranslate(pieceOrigins[i].x,
						pieceOrigins[i].y);
			}
			}
			// Layout 1 origins: piece 0 sits at (gap, gap), and the three lower columns start at x
			// gap, 2*gap + cellWidth and 3*gap + 2*cellWidth, all at y 2*gap + cellHeight.
			if(layoutType==1){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==1) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2 + cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==2) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2+cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==3) {
					pieceOrigins[i].x = gap*3+cellWidth*2 + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2+cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 2, piece 2's top is gap + (cellHeight + gap)/2, one gap below the end of
			// piece 1: 230 for 436 cells.
			if(layoutType==2){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + (cellHeight + gap)/2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap+ pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2+cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 3, the top-right frame starts after one and a half cell widths and the
			// bottom-right frame after one, matching the differing splits of the outlines.
			if(layoutType==3){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==1) {
					pieceOrigins[i].x = gap*2+cellWidth*3/2 + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==2) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==3) {
					pieceOrigins[i].x = gap*2+cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 4, the right column's origins step down by cellHeight + gap: y 8, 304 and
			// 600 for 288 cells.
			if(layoutType==4){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight*2+gap*3 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 5, pieces 0 to 2 step down the left column and piece 3 starts at the top
			// of the right column.
			if(layoutType==5){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==1) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2+cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==2) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight*2+gap*3 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i ==3) {
					pieceOrigins[i].x = gap*2+cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 6, piece 2 starts under the taller left frame, at 2*gap + cellHeight*3/2,
			// and piece 3 under the shorter right one, at 2*gap + cellHeight.
			if(layoutType==6){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap+ pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight*3/2+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap*2+cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 7, the lower frames start at 2*gap + cellHeight and the right frames at
			// 2*gap + cellWidth.
			if(layoutType==7){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap*2 + cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2+ pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap*2+cellWidth + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight+gap*2 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// In layout 8, the bottom row's y is viewHeight - gap - cellHeight: 658 for an 896
			// view with 230 cells.
			if(layoutType==8){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap*2 + cellWidth*3/2 + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap+ pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = viewHeight - gap - cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap*2+cellWidth*3/2 + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = viewHeight - gap - cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
			// Layout 9 origins are the top of each strip's bounding box, its higher right-hand
			// corner: y 8, 138, 390 and 642 for cellHeight 122.
			if(layoutType==9){
				if (i == 0) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 1) {
					pieceOrigins[i].x = gap + pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = gap*2 + cellHeight + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 2) {
					pieceOrigins[i].x = gap+ pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight*3+gap*3 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				} else if (i == 3) {
					pieceOrigins[i].x = gap+ pathOffsetX
							+ pieceOffsets[i][0];
					pieceOrigins[i].y = cellHeight*5+gap*4 + pathOffsetY
							+ pieceOffsets[i][1];
					matrices[i].postTranslate(pieceOrigins[i].x,
							pieceOrigins[i].y);
				}
			}
		}

	}
	
	/**
	 * Recycles every bitmap in the shared static array, then nulls the outlines and matrices.
	 * After it runs, the next onDraw finishes MubanActivity.instance through drawPiece. Because
	 * bitmaps is static, the recycled bitmaps are those any other PuzzleView would draw too.
	 */
	public void recycle2() {
	    for(int i=0;i<bitmaps.length;i++) {
	        if(bitmaps[i] != null) {
	        	bitmaps[i].recycle();
	        	bitmaps[i] = null;
	        }
	    }
	    for(int i=0;i<piecePaths.length;i++) {
	        if(piecePaths[i] != null) {
	        	piecePaths[i] = null;
	        }
	    }
	    for(int i=0;i<matrices.length;i++) {
	        if(matrices[i] != null) {
	        	matrices[i] = null;
	        }
	    }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fills the whole canvas white first, so the gaps between frames and the area outside them
		// show white.
		canvas.drawColor(Color.WHITE);
		// A new white, antialiased paint is made for each draw and passed to every drawBitmap
		// call.
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);// 筆刷顏色
		paint.setAntiAlias(true);
		canvas.drawPaint(paint);
		drawPieces(canvas, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The parent's measure specs are ignored. super runs first and its result is overwritten
		// with the fixed size from computeSizes, for example 600 x 896.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(this.viewWidth, this.viewHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking with ACTION_MASK strips the pointer-index bits, so a second finger arrives as
		// ACTION_POINTER_DOWN. ACTION_POINTER_UP and ACTION_CANCEL have no case, so lifting one
		// finger of a pinch leaves touchState at 2.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		
		case MotionEvent.ACTION_DOWN:
			// Every new gesture starts as a drag of whatever piece is under the finger.
			touchState = 1;
			for (int j = 0; j < pieceCount; j++) {
				pieceTouched[j] = false;// 手指壓下屏幕
			}
			// lastRawX/Y hold screen coordinates. Subtracting the view-local position of the same
			// pointer gives the view's screen offset, used to convert between the two for the rest
			// of the gesture.
			lastRawX = event.getRawX();
			Log.i("ptx", String.valueOf(lastRawX));
			touchOffsetX = lastRawX-event.getX(0);
			Log.i("ptx0", String.valueOf(touchOffsetX));
			lastRawY = event.getRawY();
			Log.i("pty", String.valueOf(lastRawY));
			touchOffsetY = lastRawY-event.getY(0);
			Log.i("pty0", String.valueOf(touchOffsetY));
			// A fresh gesture has no pending movement.
			pathOffsetX=0;
			pathOffsetY=0;
			int[] loc = new int[2]; 
			MubanActivity.templateLayout.getLocationOnScreen(loc);  
			// The hit tests read the offset through these copies. They are set only here, so they
			// stay fixed until the next ACTION_DOWN.
			startOffsetX = touchOffsetX;
			startOffsetY = touchOffsetY;
			
			// handle touch points for image selected:
			// edge cross products, all negative means the touch lies inside the piece
			for (int i = 0; i < pieceCount; i++) {
				// Layout 0 tests: four cellWidth x cellHeight rectangles on the 2x2 grid.
				if(layoutType==0){
				if (i == 0) {
					// px = lastRawX - startOffsetX and py = lastRawY - startOffsetY are the
					// view-local touch point. This term, for the left edge (gap,gap) to
					// (gap,gap+cellHeight), is -cellHeight*(px-gap), negative only right of x =
					// gap. With 288x436 cells, a touch at (100,200) gives -436*92, 288*(-244),
					// 436*(-196) and -288*192, all negative, so piece 0 is hit.
					hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
					
					// The comparisons are strict, so a touch exactly on a frame edge, or in the
					// gap between frames, fails at least one term and selects nothing.
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						
						pieceTouched[i] = true;
						pieceIndex = i;
						Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
					}
				
				}
				if (i == 1) {
					// The same rectangle shifted right by gap + cellWidth, covering x 304..592 for
					// 288-wide cells.
					hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						
						pieceTouched[i] = true;
						pieceIndex = i;
						Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
					}
		
				}
				if (i == 2) {
					// The lower-left cell: the top edge moves down by gap + cellHeight, to y 452
					// for 436 cells.
					hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						
						pieceTouched[i] = true;
						pieceIndex = i;
						Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
					}
			
				}
				if (i == 3) {
					// The lower-right cell combines both shifts.
					hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						
						pieceTouched[i] = true;
						pieceIndex = i;
						Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
					}
				
				}
				}
				// Layout 1 tests: piece 0's right edge is written as lastRawX + gap - viewWidth,
				// negative left of viewWidth - gap. The three lower columns step right by gap +
				// cellWidth.
				if(layoutType==1){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=(viewWidth-gap*2)*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX+gap-viewWidth-startOffsetX);
						hitTermZ=(gap*2-viewWidth)*(lastRawY-gap-startOffsetY)-(lastRawX+gap-viewWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
				
					}
					if (i == 1) {
						// The lower-left column spans y from 2*gap + cellHeight to 2*gap +
						// 2*cellHeight.
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
			
					}
					if (i == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						// The third column starts at 3*gap + 2*cellWidth, 402 for 189-wide cells.
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap*3-cellWidth*2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*3-cellWidth*2-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*3-cellWidth*3-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*3-cellWidth*3-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 2 tests: pieces 1 and 2 use the half height (cellHeight-gap)/2, computed
				// in int, and piece 3 the full width.
				if(layoutType==2){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					
					
					}
					if (i == 1) {
						// The upper half of the right cell, y from gap to gap +
						// (cellHeight-gap)/2: 8..222 for 436 cells.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(cellHeight-gap)/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-(cellHeight-gap)/2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-(cellHeight-gap)/2-startOffsetY)-(-(cellHeight-gap)/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
				
					}
					if (i == 2) {
						// The lower half starts at 2*gap + (cellHeight-gap)/2 = 230 and ends at
						// gap + cellHeight = 444.
						hitTermW=(gap-gap)*(lastRawY-gap*2-(cellHeight-gap)/2-startOffsetY)-(cellHeight-gap)/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-(cellHeight-gap)/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-(cellHeight-gap)/2-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
			
					}
					if (i == 3) {
						// The full-width bottom strip, tested with the width viewWidth - 2*gap in
						// hitTermX and hitTermZ.
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=(viewWidth-gap*2)*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(gap*2-viewWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 3 tests: the top row divides at gap + cellWidth*3/2 and the bottom row at
				// gap + cellWidth, matching the outlines.
				if(layoutType==3){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					
					}
					if (i == 1) {
						// The top-right frame spans from 2*gap + cellWidth*3/2 to that plus
						// cellWidth: 361..591 for 230 cells.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
			
					}
					if (i == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 4 tests: piece 0's height is viewHeight - 2*gap, and its bottom edge is
				// tested through lastRawY + gap - viewHeight.
				if(layoutType==4){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*2)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*2))*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					
					}
					if (i == 1) {
						// The right column's rows step down by gap + cellHeight.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
			
					}
					if (i == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*3-cellHeight*3-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*3-cellWidth*3-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 5 tests mirror layout 4, with the tall frame as piece 3 on the right.
				if(layoutType==5){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 2) {
						
						hitTermW=(gap-gap)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*3-cellHeight*3-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						// The tall right frame, tested from y gap down to viewHeight - gap.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*2)*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*2))*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 6 tests: the tall frames use cellHeight*3/2 as their height, 522 for 348
				// cells.
				if(layoutType==6){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*3/2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight*3/2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight*3/2-startOffsetY)-(-cellHeight*3/2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 2) {
						// Below the tall left frame: from 2*gap + cellHeight*3/2 to 2*gap +
						// cellHeight*5/2.
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight*3/2)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(-cellHeight*1)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight*3/2-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*3/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(-cellHeight*3/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 7 tests: the right column is cellWidth*3/2 wide, and the bottom row
				// reaches viewHeight - gap.
				if(layoutType==7){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 1) {
						// The top-right frame starts at 2*gap + cellWidth and ends at 2*gap +
						// cellWidth*5/2.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 2) {
						// The bottom-left frame is tested from 2*gap + cellHeight down to
						// viewHeight - gap.
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// Layout 8 tests: the top row's bottom edge is at viewHeight - 2*gap - cellHeight,
				// and the bottom row starts one gap lower.
				if(layoutType==8){
					if (i == 0) {
						// The top-left frame, cellWidth*3/2 wide and viewHeight - 3*gap -
						// cellHeight tall, 345 x 642 in the 896 example.
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 1) {
						
						
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 2) {
						
						
						// The bottom-left frame has its top at viewHeight - gap - cellHeight, 658
						// in the example.
						hitTermW=(gap-gap)*(lastRawY-viewHeight+gap+cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-viewHeight-startOffsetY+gap+cellHeight)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
						hitTermW=(gap-gap)*(lastRawY-viewHeight+gap+cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-viewHeight-startOffsetY+gap+cellHeight)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
				// In layout 9, the sloped edges make hitTermX and hitTermZ full cross products.
				// Piece 0's bottom edge runs from (gap, gap+2*cellHeight) to (gap+cellWidth,
				// gap+cellHeight), vector (cellWidth, -cellHeight). With 584 and 122, a touch at
				// (300,150) gives 584*(150-252) + 122*292 = -23944. That is negative because the
				// edge lies at y 191 there, below the touch.
				if(layoutType==9){
					if (i == 0) {
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap)-cellHeight*2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*2-startOffsetY-gap)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight-startOffsetY-gap)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 1) {
			
						
						// Piece 1 adds a sloped top edge in hitTermZ. It runs from (gap+cellWidth,
						// 2*gap+cellHeight) back to (gap, 2*gap+2*cellHeight), vector (-cellWidth,
						// cellHeight).
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*2-cellHeight*2)-cellHeight*2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*4-startOffsetY-gap*2)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight*3-startOffsetY-gap*2)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*2-cellHeight)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
				
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 2) {
			
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*3-cellHeight*4)-cellHeight*2*(lastRawX-gap-startOffsetX);
						// Piece 2 repeats piece 1's shape two height units and one gap lower.
						hitTermX=cellWidth*(lastRawY-cellHeight*6-startOffsetY-gap*3)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight*5-startOffsetY-gap*3)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*3-cellHeight*3)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					if (i == 3) {
			
						// Piece 3 keeps the sloped top edge in hitTermZ; its bottom is tested as a
						// horizontal edge in hitTermX.
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*4-cellHeight*6)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*7-startOffsetY-gap*4)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=(gap-gap)*(lastRawY-cellHeight*7-startOffsetY-gap*4)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*4-cellHeight*5)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[i] = true;
							pieceIndex = i;
							Log.i("mBmpFlag[cflag] = true", String.valueOf(i));
						}
					}
					}
			}

		
			break;
		
		// A second finger landed. The scan below decides whether the gesture becomes a pinch of
		// the piece being dragged.
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// 當屏幕上已經有觸點（手指），再有一個手指壓下屏幕
			pinchActive=true;
			Log.i("MotionEvent.ACTION_POINTER_DOWN",String.valueOf("MotionEvent.ACTION_POINTER_DOWN"));
			// getX(1) is view-local; adding touchOffsetX from ACTION_DOWN gives its screen x.
			pointer1X = event.getX(1)+touchOffsetX;
			Log.i("ptx1", String.valueOf(pointer1X));
			pointer1Y = event.getY(1)+touchOffsetY;
			Log.i("pty1", String.valueOf(pointer1Y));
			int[] loc2 = new int[2]; 
			MubanActivity.templateLayout.getLocationOnScreen(loc2);  
			
			// The same tests as ACTION_DOWN, evaluated at lastRawX/lastRawY minus startOffset: the
			// first pointer's position from ACTION_DOWN or the latest drag MOVE. A hit flags the
			// piece and stores it in pointerPieceIndex. pieceTouched is not cleared first, so the
			// ACTION_DOWN flag stays set.
			for (scanIndex = 0; scanIndex < pieceCount; scanIndex++) {
				// Layout 0 bounds: four 288x436 rectangles in the 600x896 example.
				if(layoutType==0){
				if (scanIndex == 0) {
					hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						pieceTouched[scanIndex] = true;
						pointerPieceIndex = scanIndex;
						Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
					}
				}

				if (scanIndex == 1) {
					hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						pieceTouched[scanIndex] = true;
						pointerPieceIndex = scanIndex;
						Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
					}
		
				}
				if (scanIndex == 2) {
					hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						pieceTouched[scanIndex] = true;
						pointerPieceIndex = scanIndex;
						Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
					}
				}
				if (scanIndex == 3) {
					hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
					hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
					hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
					hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
					
					if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
						pieceTouched[scanIndex] = true;
						pointerPieceIndex = scanIndex;
						Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
					}
		
				}
				}
				// Layout 1 bounds: a 584-wide top strip and three 189-wide columns below it in the
				// example.
				if(layoutType==1){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=(viewWidth-gap*2)*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX+gap-viewWidth-startOffsetX);
						hitTermZ=(gap*2-viewWidth)*(lastRawY-gap-startOffsetY)-(lastRawX+gap-viewWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
			
					}		
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap*3-cellWidth*2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*3-cellWidth*2-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*3-cellWidth*3-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*3-cellWidth*3-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 2 bounds: the half cells are 214 tall for 436 cells.
				if(layoutType==2){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}				
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(cellHeight-gap)/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-(cellHeight-gap)/2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-(cellHeight-gap)/2-startOffsetY)-(-(cellHeight-gap)/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
			
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-(cellHeight-gap)/2-startOffsetY)-(cellHeight-gap)/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-(cellHeight-gap)/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-(cellHeight-gap)/2-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY-cellHeight)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=(viewWidth-gap*2)*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(gap*2-viewWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 3 bounds: the top row splits at x 353 and the bottom row at x 238 for 230
				// cells.
				if(layoutType==3){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
			
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 4 bounds: the left column is 880 tall and the right rows 288 each.
				if(layoutType==4){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*2)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*2))*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*3-cellHeight*3-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap*3-cellWidth*3-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 5 bounds: three 288-high rows on the left and an 880-high right frame.
				if(layoutType==5){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-startOffsetY-cellHeight)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*3-cellHeight*3-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*3-cellHeight*2-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*2)*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*2))*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 6 bounds: 522-high and 348-high frames, staggered between the columns.
				if(layoutType==6){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*3/2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight*3/2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight*3/2-startOffsetY)-(-cellHeight*3/2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight*3/2-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight*3/2-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-cellHeight*3/2*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap*2-cellHeight*5/2-startOffsetY)-(-cellHeight*3/2)*(lastRawX-gap*2-cellWidth*2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 7 bounds: a 230 square, a 345-wide right column and a 642-high bottom
				// row.
				if(layoutType==7){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY-gap-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY-gap-cellHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-gap*2-cellHeight-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap*2-cellWidth-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap*2-cellHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 8 bounds: a 642-high top row over a 230-high bottom row, split at one and
				// a half cell widths.
				if(layoutType==8){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-gap-startOffsetY)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
						hitTermW=(gap-gap)*(lastRawY-gap-startOffsetY)-(viewHeight-gap*3-cellHeight)*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY-viewHeight-startOffsetY+gap*2+cellHeight)-(-(viewHeight-gap*3-cellHeight))*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-gap-startOffsetY)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-viewHeight+gap+cellHeight-startOffsetY)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*3/2*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap-cellWidth*3/2-startOffsetX);
						hitTermZ=(-cellWidth*3/2)*(lastRawY-viewHeight-startOffsetY+gap+cellHeight)-(lastRawX-gap-cellWidth*3/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
						hitTermW=(gap-gap)*(lastRawY-viewHeight+gap+cellHeight-startOffsetY)-cellHeight*(lastRawX-gap*2-cellWidth*3/2-startOffsetX);
						hitTermX=cellWidth*(lastRawY+gap-viewHeight-startOffsetY)-(lastRawX-gap*2-cellWidth*3/2-startOffsetX)*0;
						hitTermY=0*(lastRawY+gap-viewHeight-startOffsetY)-(-cellHeight)*(lastRawX-gap*2-cellWidth*5/2-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-viewHeight-startOffsetY+gap+cellHeight)-(lastRawX-gap*2-cellWidth*5/2-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
				// Layout 9 bounds: the four sloped strips, tested with the same cross products as
				// at ACTION_DOWN.
				if(layoutType==9){
					if (scanIndex == 0) {
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap)-cellHeight*2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*2-startOffsetY-gap)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight-startOffsetY-gap)-(-cellHeight)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap)-(lastRawX-gap-cellWidth-startOffsetX)*0;
						
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 1) {
			
						
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*2-cellHeight*2)-cellHeight*2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*4-startOffsetY-gap*2)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight*3-startOffsetY-gap*2)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*2-cellHeight)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
				
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
			
					}
					if (scanIndex == 2) {
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*3-cellHeight*4)-cellHeight*2*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*6-startOffsetY-gap*3)-(-cellHeight)*(lastRawX-gap-startOffsetX);
						hitTermY=(gap-gap)*(lastRawY-cellHeight*5-startOffsetY-gap*3)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*3-cellHeight*3)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					if (scanIndex == 3) {
			
						hitTermW=(gap-gap)*(lastRawY-startOffsetY-gap*4-cellHeight*6)-cellHeight*(lastRawX-gap-startOffsetX);
						hitTermX=cellWidth*(lastRawY-cellHeight*7-startOffsetY-gap*4)-(lastRawX-gap-startOffsetX)*0;
						hitTermY=(gap-gap)*(lastRawY-cellHeight*7-startOffsetY-gap*4)-(-cellHeight*2)*(lastRawX-gap-cellWidth-startOffsetX);
						hitTermZ=(-cellWidth)*(lastRawY-startOffsetY-gap*4-cellHeight*5)-cellHeight*(lastRawX-gap-cellWidth-startOffsetX);
						if(hitTermW<0&&hitTermX<0&&hitTermY<0&&hitTermZ<0){
							pieceTouched[scanIndex] = true;
							pointerPieceIndex = scanIndex;
							Log.i("mBmpFlag[cflag1] = true", String.valueOf(scanIndex));
						}
					}
					}
			}
			// Pinch mode starts only when both scans found the same piece; otherwise touchState
			// stays 1 and the first finger keeps dragging. The starting distance and midpoint are
			// captured now, so the first pinch MOVE scales relative to this moment.
			if(pointerPieceIndex ==  pieceIndex){
				touchState = 2;//如果點在同一圖片範圍內則為縮放模式
				pinchDistance = getSpacing(event);
				midpoint(pinchCenter, event);
				
			}
			Log.i("mode", String.valueOf(touchState));
			
			break;


		// On release, a drag is clamped so the image again covers its frame, and a pinch that left
		// the image below its cover scale is restored. One invalidate then redraws either result.
		case MotionEvent.ACTION_UP:
			if(touchState==1){
				// getValues fills the 3x3 matrix row by row: v[0] is the x scale, and v[2] and
				// v[5] are the x and y translation.
				float[] v = new float[9];
				matrices[pieceIndex].getValues(v);
				// translation
				float nowX = v[2];// 圖片左上角Ｘ坐標
				float nowY = v[5]; 
				float picSizeX = bitmaps[pieceIndex].getWidth()*v[0]; 
				// The height also uses v[0], because every scale posted in this class is uniform,
				// so the x and y scales stay equal.
				float picSizeY = bitmaps[pieceIndex].getHeight()*v[0]; 
				float picRbX = v[2]+picSizeX;
				float picRbY = v[5]+picSizeY;
				// If the image's left edge lies inside the frame, shift it left by the excess.
				// With origin x 8 and a drag of +50, nowX 58 moves back by -50.
				if (nowX > pieceOrigins[pieceIndex].x) {
					matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x - nowX,
							0);
				}
				// The same check for the top edge against the frame's top.
				if (nowY > pieceOrigins[pieceIndex].y) {
					matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
							- nowY );
				}	
				// The right and bottom checks use this layout's frame size for the piece. They
				// read picRbX/picRbY computed before the left/top shifts. A 581-wide image in a
				// 288-wide frame at x 8, dragged to nowX -392, has its right edge at 189, short of
				// 296, so it moves right by 107.
				if(layoutType==0){
				if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
					matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
							- picRbX, 0);
				}
				if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
					matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
							+ cellHeight - picRbY );
				}	
				}
				
				
				// In layout 1, piece 0 is checked against the full strip width viewWidth - 2*gap,
				// the others against one cell.
				if(layoutType==1){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + viewWidth - gap*2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + viewWidth - gap*2
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}else{
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
				}
				
				
				// In layout 2, pieces 1 and 2 are checked against their half height (cellHeight -
				// gap)/2, and piece 3 against the full width.
				if(layoutType==2){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + (cellHeight-gap)/2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ (cellHeight-gap)/2 - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + (cellHeight-gap)/2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ (cellHeight-gap)/2 - picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + viewWidth - gap*2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + viewWidth - gap*2
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight- picRbY );
						}	
					}
				}
				// In layout 3, pieces 0 and 3 use the one-and-a-half width and pieces 1 and 2 a
				// single cell.
				if(layoutType==3){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight )) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight- picRbY );
						}	
					}
				}
				// In layout 4, piece 0 is checked against the full height viewHeight - 2*gap.
				if(layoutType==4){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight-2*gap)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight-2*gap - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight )) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight- picRbY );
						}	
					}
				}
				// In layout 5, piece 3 is the full-height frame.
				if(layoutType==5){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight- picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight-2*gap)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight-2*gap - picRbY );
						}	
					}
				}
				// In layout 6, pieces 0 and 3 use cellHeight*3/2 as their height.
				if(layoutType==6){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*3/2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*3/2- picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight- picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*3/2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*3/2- picRbY );
						}	
					}
				}
				// In layout 7, the right column is cellWidth*3/2 wide and the bottom row
				// viewHeight - 3*gap - cellHeight tall.
				if(layoutType==7){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight-gap*3-cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight-gap*3-cellHeight- picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight-gap*3-cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight-gap*3-cellHeight- picRbY );
						}	
					}
				}
				// In layout 8, the top row is viewHeight - 3*gap - cellHeight tall and the bottom
				// row cellHeight, with the left column cellWidth*3/2 wide.
				if(layoutType==8){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2 )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight - gap*3 - cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight - gap*3 - cellHeight- picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + viewHeight - gap*3 - cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ viewHeight - gap*3 - cellHeight- picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth*3/2)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth*3/2
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight - picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth - picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + (cellHeight))) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ (cellHeight) - picRbY );
						}	
					}
				}
				// Layout 9 clamps use each strip's bounding box, two or three cellHeight units
				// tall. Covering the box also covers the sloped outline inside it.
				if(layoutType==9){
					if(pieceIndex==0){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth )) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*2 - picRbY );
						}	
					}
					if(pieceIndex==1){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth - picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*3)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*3 - picRbY );
						}	
					}
					if(pieceIndex==2){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth 
									- picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*3)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*3 - picRbY );
						}	
					}
					if(pieceIndex==3){
						if (picRbX < (pieceOrigins[pieceIndex].x + cellWidth)) {
							matrices[pieceIndex].postTranslate(pieceOrigins[pieceIndex].x + cellWidth - picRbX, 0);
						}
						if (picRbY < (pieceOrigins[pieceIndex].y + cellHeight*2)) {
							matrices[pieceIndex].postTranslate(0, pieceOrigins[pieceIndex].y
									+ cellHeight*2 - picRbY );
						}	
					}
				}
			}else if(touchState==2){	
				float[] v = new float[9];
				matrices[pointerPieceIndex].getValues(v);
				if(v[0]<pieceScales[pointerPieceIndex]){
					
					// Scaling by base/current about the pinch midpoint brings v[0] back to the
					// cover scale. A scale of 0.5 against a base of 0.712 is multiplied by about
					// 1.42.
					matrices[pointerPieceIndex].postScale(pieceScales[pointerPieceIndex]/v[0], pieceScales[pointerPieceIndex]/v[0],pinchCenter.x,pinchCenter.y);
					matrices[pointerPieceIndex].getValues(v);
					// 校正圖片左上角X坐標
					float nowX = v[2];
					float nowY = v[5];
					// The image's top-left is then moved onto the frame origin. pieceIndex equals
					// pointerPieceIndex here, because pinch mode starts only when they match and
					// only ACTION_DOWN changes pieceIndex.
					matrices[pointerPieceIndex].postTranslate(pieceOrigins[pieceIndex].x- nowX, pieceOrigins[pieceIndex].y- nowY);
				}
			
			}
			
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// Drag: move by the raw step since the last event, then advance lastRawX/Y so the next
			// step is relative. Raw coordinates are used so the step stays correct even though the
			// matrix moves.
			if(touchState==1){
				dragging = 1;
				pathOffsetX = event.getRawX() - lastRawX;
				Log.i("mPathOffsetX", String.valueOf(pathOffsetX));
				pathOffsetY = event.getRawY() - lastRawY;
				dragDeltaX = event.getRawX() - lastRawX;
				dragDeltaY = event.getRawY() - lastRawY;
				lastRawX = event.getRawX();
				lastRawY = event.getRawY();
				Log.i("mPathOffsetY", String.valueOf(pathOffsetY));

				// Only a piece hit at ACTION_DOWN moves. A drag that began in a gap or on an edge
				// changes nothing but still redraws.
				if (pieceTouched[pieceIndex]) {
					matrices[pieceIndex].postTranslate(dragDeltaX, dragDeltaY);
				}
				invalidate();
			
			}else if(touchState==2){
				if (pinchActive) {
					spacing = getSpacing(event);
	
					// Steps with fingers under 5 pixels apart, including the 0 from getSpacing, or
					// with a change under 5 pixels, are ignored. This filters jitter and keeps
					// tiny distances from producing extreme ratios.
					if (spacing > 5f
							&& Math.abs(spacing - pinchDistance) > 5f) {
						
						// 如果兩手指距離大於5圖片比例放大
						// 放大比例為兩中心點距離的變化值
						scale = (spacing / pinchDistance);
						System.out.println("scale=============" + scale);
						scale = scale > 3? 3: scale;
						
						// Scales the pinched piece about the midpoint fixed at
						// ACTION_POINTER_DOWN; the pivot does not follow the fingers.
						matrices[pointerPieceIndex].postScale(scale, scale, pinchCenter.x, pinchCenter.y);
						invalidate();
						// Stores the new distance so the next step is relative to this one; the
						// factors multiply over the gesture.
						pinchDistance = spacing;
					}
				}
			}
			
			break;
		}
		// Returning true for every event keeps this view receiving the rest of the gesture,
		// including ACTION_MOVE and ACTION_UP.
		return true;
	}

}

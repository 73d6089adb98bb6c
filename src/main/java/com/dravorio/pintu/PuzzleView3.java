/*
 * A custom Android View that shows two photos side by side or stacked, each clipped to a cell of a
 * template chosen by MubanActivity.styleIndex, and lets the user drag one photo inside its cell or
 * pinch-zoom it. The constructor runs computeLayout to size the view and cells from the screen
 * size. It then runs initPieces, which builds each cell's clip path, decodes and rotates each
 * image from MubanActivity.picPaths, and gives it a matrix that scales it to cover its cell at the
 * cell's top-left corner. onDraw clips to each path and draws each bitmap through its matrix.
 * onTouchEvent hit-tests fingers against the cells, edits those matrices while fingers move, and
 * on release pulls the image back to cover its cell.
 */
package com.dravorio.pintu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PuzzleView3 extends View {
	private Context context;
	/**
	 * Number of pieces used by initPieces, drawing and the hit-test loops; the constructor
	 * hard-sizes the matrix, location and scale arrays to 2, so both must change together.
	 */
	int pieceCount = 2;
	/**
	 * One closed clip outline per piece in view coordinates, built once by initPieces; drawPiece
	 * finishes the activity if an entry is null, which is the state release() leaves behind.
	 */
	private Path[] piecePaths;
	/**
	 * Static, so every instance of this view shares the same array; initPieces replaces it and
	 * release() recycles its bitmaps.
	 */
	public static Bitmap[] pieceBitmaps;
	/**
	 * viewWidth and viewHeight come from computeLayout and are also the size reported by
	 * onMeasure.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Base cell size from computeLayout; several layouts derive other cell heights from it as
	 * pieceHeight * 3 / 2 or pieceHeight * 2 / 3 with integer division.
	 */
	private int pieceHeight;
	private int pieceWidth;
	/**
	 * True for the piece the first finger landed in; every ACTION_DOWN clears all entries before
	 * testing again.
	 */
	private boolean[] pieceSelected;
	/**
	 * Gap in pixels around the view edge and between neighbouring cells; every path, clamp and hit
	 * test offsets by multiples of it.
	 */
	private int margin = 8;
	/**
	 * Read from MubanActivity.picPaths when the instance is created; initPieces reads one path per
	 * piece, so the array needs at least pieceCount entries.
	 */
	public final String[] imagePaths = MubanActivity.picPaths;
	/**
	 * Top-left offset of each cell used while building paths; only layouts 0, 1, 3 and 4 set it,
	 * layouts 2 and 5 use absolute coordinates.
	 */
	private float[][] pieceOrigins;
	/**
	 * Extra per-piece shift added into each starting location; initPieces sets every entry to zero
	 * before use.
	 */
	private float[][] pieceShifts;
	/**
	 * Bitmap-to-view transform for each piece; initPieces sets scale and translation, and drags
	 * and pinches post-concatenate onto it, so it always holds the accumulated placement.
	 */
	Matrix[] pieceMatrices;
	/**
	 * Top-left corner of each cell in view coordinates where the image is first placed; ACTION_UP
	 * clamps the image edges against it.
	 */
	PointF[] pieceLocations;
	/**
	 * Read once when the instance is created; selects which of the six cell geometries every
	 * branch below uses.
	 */
	int layoutMode = MubanActivity.styleIndex;
	/**
	 * 0 before any touch, 1 after ACTION_DOWN (drag), 2 once a second finger lands on the same
	 * piece as the first (pinch).
	 */
	private int touchMode = 0;
	/**
	 * True between ACTION_POINTER_DOWN and ACTION_POINTER_UP; pinch moves are applied only while
	 * it holds.
	 */
	private boolean pointerDown = false;
	/**
	 * Finger spacing at the last applied zoom step, so each step scales by the ratio to the
	 * previous step rather than to the gesture start.
	 */
	float pinchDistance;
	float newPinchDistance;
	/**
	 * Midpoint of the two fingers when the pinch began; it stays fixed as the pivot for every zoom
	 * step and for the scale restore on release.
	 */
	PointF pinchCenter = new PointF();
	/**
	 * Cover scale computed by initPieces for each piece; a pinch release that leaves the image
	 * smaller than this scales it back up to it.
	 */
	float[] pieceScales;
	/**
	 * Raw screen position of the first finger, set on ACTION_DOWN and replaced on every drag move
	 * so each move applies only its increment.
	 */
	float downRawX;
	float downRawY;
	/**
	 * Screen position of the view's origin, found as raw minus local coordinates of the first
	 * finger; subtracting it turns raw coordinates back into view coordinates in the hit tests.
	 */
	float offsetX;
	float offsetY;
	/**
	 * Zeroed on every ACTION_DOWN; initPieces adds them into the starting locations while they are
	 * still zero at construction.
	 */
	float pathOffsetX;
	float pathOffsetY;
	int pointerIndex;
	/**
	 * Written by drawPiece with the index of the selected piece drawn during a pinch or after a
	 * second finger lifted; read back by drawPiece for unselected pieces.
	 */
	int pendingIndex;
	/**
	 * Index of the piece under the first finger, or -1 when the touch missed every cell.
	 */
	int selectedIndex;
	/**
	 * Second finger position brought into the same raw screen frame as downRawX and downRawY, so
	 * the same hit-test formulas apply.
	 */
	float pointerX;
	float pointerY;
	int touchIndex;
	/**
	 * Index of the piece under the second finger, or -1; a pinch only starts when it equals
	 * selectedIndex.
	 */
	int pinchIndex;
	/**
	 * Edge cross products of the last hit test; a point lies strictly inside a cell only when all
	 * four are negative.
	 */
	float edgeA;
	float edgeB;
	float edgeC;
	float edgeD;
	/**
	 * Movement since the previous ACTION_MOVE, applied as a translation to the selected piece's
	 * matrix.
	 */
	float dragDeltaX;
	float dragDeltaY;
	/**
	 * Set to 1 by the first ACTION_POINTER_UP; nothing in this class clears it, and drawPiece
	 * checks it.
	 */
	int rearrangeFlag = 0;
	int dragged = 0;
	/**
	 * Last zoom step ratio, capped at 3 in ACTION_MOVE and checked by drawPiece.
	 */
	float scale;
	
	/**
	 * Matrices, locations and scales are allocated first because initPieces post-concatenates onto
	 * pieceMatrices and writes pieceLocations and pieceScales. computeLayout must run before
	 * initPieces, since the paths and decode targets use viewWidth, viewHeight, pieceWidth and
	 * pieceHeight.
	 */
	public PuzzleView3(Context context) {
		super(context);
		this.context = context;
		pieceMatrices = new Matrix[2];
		pieceMatrices[0] = new Matrix();
		pieceMatrices[1] = new Matrix();

		pieceLocations = new PointF[2];
		pieceLocations[0] = new PointF();
		pieceLocations[1] = new PointF();

		pieceScales = new float[2];

		computeLayout();
		initPieces();
	}

	/**
	 * Distance between pointers 0 and 1, so the event must carry at least two pointers; fingers at
	 * (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 计算缩放比例（不超过较小比例的最大 2 的幂，图片不超出目标尺寸时为 1）
	 * 
	 * @param width
	 * @param height
	 * @param reqWidth
	 * @param reqHeight
	 * @return inSampleSize
	 */
	private int calculateInSampleSize(int width, int height, int reqWidth,
			int reqHeight) {
		int inSampleSize;
		// When the target is at least as large as the image on both axes, no subsampling is
		// needed. A failed bounds decode leaves width and height at -1, which also lands here and
		// yields 1.
		if (reqWidth >= width && reqHeight >= height) {
			inSampleSize = 1;
		} else {
			// Example: 4000x3000 into 1000x800 gives ratios 4 and 3. The smaller, 3, is rounded down
			// to a power of two, 2, so the decoded bitmap still covers the target. When one ratio
			// is 0 or 1, the result is 1. A requested size of 0 on this path throws
			// ArithmeticException from the integer division.
			int widthRatio = width / reqWidth;
			int ratio = height / reqHeight;
			if (widthRatio <= ratio) {
				ratio = widthRatio;
			}
			// Empty body: doubling stops at the largest power of two not above ratio, so ratio 5
			// steps through 1, 2, 4 and stops because 8 > 5.
			for (inSampleSize = 1; ratio >= inSampleSize * 2; inSampleSize *= 2) {
			}
		}
		return inSampleSize;
	}

	/**
	 * Each piece is drawn between save and restore because clipPath intersects with the current
	 * clip; without restore the second piece would be clipped to the overlap with the first cell
	 * and vanish.
	 */
	private void drawPieces(Canvas canvas, Paint paint) {
		for (int i = 0; i < pieceCount; i++) {
			canvas.save();
			drawPiece(canvas, paint, i);
			canvas.restore();
		}
	}

	/**
	 * Clips to the piece's cell, fills it white so any part the bitmap does not cover shows white,
	 * then draws the bitmap through the piece's matrix. Every branch draws the same way, and the
	 * branches differ only in bookkeeping on pendingIndex.
	 */
	private void drawPiece(Canvas canvas, Paint paint, int cflag) {

		if (piecePaths[cflag] != null) {
			canvas.clipPath(piecePaths[cflag]);
			canvas.drawColor(android.graphics.Color.WHITE);

			if (pieceSelected[cflag]) {

				if (touchMode == 2 || rearrangeFlag == 1) {
					canvas.drawBitmap(pieceBitmaps[cflag], pieceMatrices[cflag],
							paint);
					// Remembers the selected piece drawn while a pinch is active or after a second
					// finger has lifted; the unselected-piece branch below compares against it.
					pendingIndex = cflag;
				} else {
					canvas.drawBitmap(pieceBitmaps[cflag], pieceMatrices[cflag],
							paint);
				}

			} else {
				if (rearrangeFlag == 1 && cflag == pendingIndex && scale > 1.0) {
					
					Log.i("z==1", "z==1");
					if (scale < 1.0) {
						pieceMatrices = new Matrix[2];
					} 
					  canvas.drawBitmap(pieceBitmaps[cflag],
					  pieceMatrices[cflag], paint);
					
				} else {
					canvas.drawBitmap(pieceBitmaps[cflag], pieceMatrices[cflag],
							paint);
				}

			}
		} else {
			// A null path is the state release() leaves, so drawing after release ends the hosting
			// activity through MubanActivity.instance.
			MubanActivity.instance.finish();
		}
	}

	/**
	 * Writes the midpoint of pointers 0 and 1 into point; fingers at (0,0) and (100,40) give
	 * (50,20).
	 */
	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Builds the cell outlines, then for each piece decodes its image at a reduced size, rotates
	 * it upright from EXIF, and sets its matrix to cover its cell. It must run after
	 * computeLayout, and only once per instance, because it post-concatenates onto matrices
	 * assumed to start as identity.
	 */
	private void initPieces() {
		piecePaths = new Path[pieceCount];
		for (int a = 0; a < pieceCount; a++) {
			piecePaths[a] = new Path();
		}
		pieceSelected = new boolean[pieceCount];
		pieceOrigins = new float[pieceCount][2];
		pieceShifts = new float[pieceCount][2];
		for (int i = 0; i < pieceCount; i++) {
			pieceSelected[i] = false;
			pieceOrigins[i][0] = 0f;
			pieceOrigins[i][1] = 0f;
			pieceShifts[i][0] = 0f;
			pieceShifts[i][1] = 0f;
		}

		// Layout 0: two full-width rows, each pieceHeight tall. With viewHeight 700 and margin 8,
		// pieceHeight is (700-24)/2 = 338, so row 1 has origin y 346 and its path spans y 354 to
		// 692.
		for (int j = 0; j < pieceCount; j++) {
			if (layoutMode == 0) {
				pieceOrigins[j][0] = 0f;
				pieceOrigins[j][1] = (pieceHeight + margin) * j;
				piecePaths[j].moveTo(pieceOrigins[j][0] + margin, margin
						+ pieceOrigins[j][1]);
				piecePaths[j].lineTo(viewWidth - margin,
						pieceOrigins[j][1] + margin);
				piecePaths[j].lineTo(viewWidth - margin, pieceOrigins[j][1]
						+ pieceHeight + margin);
				piecePaths[j].lineTo(pieceOrigins[j][0] + margin, pieceOrigins[j][1]
						+ pieceHeight + margin);
				piecePaths[j].close();
			} else if (layoutMode == 1) {
				pieceOrigins[j][0] = 0f;
				pieceOrigins[j][1] = (pieceHeight + margin) * j;
				piecePaths[j].moveTo(pieceOrigins[j][0] + margin, margin
						+ pieceOrigins[j][1]);
				piecePaths[j].lineTo(viewWidth - margin,
						pieceOrigins[j][1] + margin);
				if (j == 0) {
					piecePaths[j].lineTo(viewWidth - margin, pieceOrigins[j][1]
							+ pieceHeight + margin);
					piecePaths[j].lineTo(pieceOrigins[j][0] + margin,
							pieceOrigins[j][1] + pieceHeight + margin);
				} else {
					piecePaths[j].lineTo(viewWidth - margin,
							pieceOrigins[j][1] + pieceHeight * 3 / 2 + margin);
					piecePaths[j].lineTo(pieceOrigins[j][0] + margin,
							pieceOrigins[j][1] + pieceHeight * 3 / 2 + margin);
				}

				piecePaths[j].close();
			} else if (layoutMode == 2) {
				if (j == 0) {
					piecePaths[j].moveTo(margin, margin);
					piecePaths[j].lineTo(viewWidth - margin, margin);
					piecePaths[j].lineTo(viewWidth - margin, margin
							+ pieceHeight);
					piecePaths[j].lineTo(margin, margin + pieceHeight * 3 / 2);
					piecePaths[j].close();

				}
				if (j == 1) {
					piecePaths[j].moveTo(margin, margin * 2 + pieceHeight * 3
							/ 2);
					piecePaths[j].lineTo(viewWidth - margin, pieceHeight
							+ margin * 2);
					piecePaths[j].lineTo(viewWidth - margin, pieceHeight
							+ margin * 2 + pieceHeight * 3 / 2);
					piecePaths[j].lineTo(margin, pieceHeight + margin * 2
							+ pieceHeight * 3 / 2);
					piecePaths[j].close();
				}
			} else if (layoutMode == 3) {
				pieceOrigins[j][0] = 0f;
				pieceOrigins[j][1] = (pieceHeight + margin) * j;
				piecePaths[j].moveTo(pieceOrigins[j][0] + margin, margin
						+ pieceOrigins[j][1]);
				piecePaths[j].lineTo(viewWidth - margin,
						pieceOrigins[j][1] + margin);
				if (j == 0) {
					piecePaths[j].lineTo(viewWidth - margin, pieceOrigins[j][1]
							+ pieceHeight + margin);
					piecePaths[j].lineTo(pieceOrigins[j][0] + margin,
							pieceOrigins[j][1] + pieceHeight + margin);
				} else {
					piecePaths[j].lineTo(viewWidth - margin,
							pieceOrigins[j][1] + pieceHeight * 2 / 3 + margin);
					piecePaths[j].lineTo(pieceOrigins[j][0] + margin,
							pieceOrigins[j][1] + pieceHeight * 2 / 3 + margin);
				}

				piecePaths[j].close();
			} else if (layoutMode == 4) {
				pieceOrigins[j][0] = (pieceWidth + margin) * j;
				pieceOrigins[j][1] = 0f;
				piecePaths[j].moveTo(pieceOrigins[j][0] + margin, margin
						+ pieceOrigins[j][1]);
				piecePaths[j].lineTo(pieceWidth + margin + pieceOrigins[j][0],
						pieceOrigins[j][1] + margin);
				piecePaths[j].lineTo(pieceWidth + margin + pieceOrigins[j][0],
						viewHeight - margin);
				piecePaths[j].lineTo(pieceOrigins[j][0] + margin, viewHeight
						- margin);
				piecePaths[j].close();
			} else if (layoutMode == 5) {
				if (j == 0) {
					piecePaths[j].moveTo(margin, margin);
					piecePaths[j].lineTo(viewWidth - margin, margin);
					piecePaths[j].lineTo(viewWidth - margin, viewHeight
							- pieceHeight - margin * 2);
					piecePaths[j].lineTo(viewWidth - pieceWidth - margin * 2,
							viewHeight - pieceHeight - margin * 2);
					piecePaths[j].lineTo(viewWidth - pieceWidth - margin * 2,
							viewHeight - margin);
					piecePaths[j].lineTo(margin, viewHeight - margin);
					piecePaths[j].close();

				} else {
					piecePaths[j].moveTo(viewWidth - margin - pieceWidth,
							viewHeight - margin - pieceHeight);
					piecePaths[j].lineTo(viewWidth - margin, viewHeight
							- margin - pieceHeight);
					piecePaths[j].lineTo(viewWidth - margin, viewHeight
							- margin);
					piecePaths[j].lineTo(viewWidth - margin - pieceWidth,
							viewHeight - margin);
					piecePaths[j].close();
				}
			}

		}

		// Each image is decoded twice: first for its bounds only, then at the sample size that
		// keeps it no smaller than its target, which limits memory for large photos.
		pieceBitmaps = new Bitmap[pieceCount];
		for (int a = 0; a < pieceCount; a++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // 只解析图片边沿，获取宽高
			BitmapFactory.decodeFile(this.imagePaths[a], options);
			int widthBounds = options.outWidth;
			int heightBounds = options.outHeight;
			// 设置缩放比例
			int sampleSize = 1;

			// The decode target per piece is the cell it must cover; layout 5 piece 0 uses the
			// whole inner area because its L shape spans the full width and height.
			if (layoutMode == 0) {
				sampleSize = calculateInSampleSize(widthBounds, heightBounds,
						pieceWidth, pieceHeight);
			} else if (layoutMode == 1) {
				if (a == 0) {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, pieceWidth, pieceHeight);
				}
				if (a == 1) {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, pieceWidth, pieceHeight * 3 / 2);
				}
			} else if (layoutMode == 2) {
				sampleSize = calculateInSampleSize(widthBounds, heightBounds,
						pieceWidth, pieceHeight * 3 / 2);
			} else if (layoutMode == 3) {
				if (a == 0) {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, pieceWidth, pieceHeight);
				}
				if (a == 1) {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, pieceWidth, pieceHeight * 2 / 3);
				}
			} else if (layoutMode == 4) {
				sampleSize = calculateInSampleSize(widthBounds, heightBounds,
						pieceWidth, pieceHeight);
			} else if (layoutMode == 5) {
				if (a == 0) {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, viewWidth - margin * 2, viewHeight
									- margin * 2);
				} else {
					sampleSize = calculateInSampleSize(widthBounds,
							heightBounds, pieceWidth, pieceHeight);
				}
			}

			options.inJustDecodeBounds = false; // 重新设置为false
			// With inSampleSize 2, for example, a 4000x3000 file decodes to about 2000x1500.
			options.inSampleSize = sampleSize; // 设置缩放

			pieceBitmaps[a] = BitmapFactory.decodeFile(this.imagePaths[a],
					options);
			if (pieceBitmaps[a] == null) {
				// Unreadable image: an empty placeholder keeps the piece blank.
				pieceBitmaps[a] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			// To correct the orientation of the photo if needed
			try {
				// Only the three pure rotations are handled; a missing tag reads as -1, and
				// mirrored or normal values leave rotate at 0, so the bitmap is kept as decoded.
				// The sample size was already chosen from the unrotated bounds.
				ExifInterface exif = new ExifInterface(imagePaths[a]);
				int exifOrientation = exif
						.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								-1);

				int rotate = 0;

				if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
					rotate = 90;
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
					rotate = 180;
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
					rotate = 270;

				if (rotate != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					// The rotated copy replaces the decoded bitmap, and the decoded one is
					// recycled to free its pixels at once.
					Bitmap photoOrientationRotated = Bitmap.createBitmap(
							pieceBitmaps[a], 0, 0, pieceBitmaps[a].getWidth(),
							pieceBitmaps[a].getHeight(), matrix, true);
					pieceBitmaps[a].recycle();
					pieceBitmaps[a] = null;
					pieceBitmaps[a] = photoOrientationRotated;
				}
			} catch (Exception e) {
				// Any failure reading EXIF only skips the rotation; the decoded bitmap stays in
				// place.
				e.printStackTrace();
			}

			// pieceCrop holds the upright bitmap; its size, not the file's, sets the cover scale
			// below.
			Bitmap pieceCrop = pieceBitmaps[a];
			int pieceCropWidth = pieceCrop.getWidth();
			int pieceCropHeight = pieceCrop.getHeight();
			// Cell size the image must cover, chosen per layout and piece to match the decode
			// targets above.
			int pieceVisibleWidth = pieceWidth;
			int pieceVisibleHeight = pieceHeight;

			if (layoutMode == 0) {
				pieceVisibleWidth = pieceWidth;
				pieceVisibleHeight = pieceHeight;
			}

			if (layoutMode == 1) {
				pieceVisibleWidth = pieceWidth;
				if (a == 0) {
					pieceVisibleHeight = pieceHeight;
				}
				if (a == 1) {
					pieceVisibleHeight = pieceHeight * 3 / 2;
				}
			}
			if (layoutMode == 2) {
				pieceVisibleWidth = pieceWidth;
				pieceVisibleHeight = pieceHeight * 3 / 2;
			}

			if (layoutMode == 3) {
				if (a == 0) {
					pieceVisibleWidth = pieceWidth;
					pieceVisibleHeight = pieceHeight;
				} else {
					pieceVisibleWidth = pieceWidth;
					pieceVisibleHeight = pieceHeight * 2 / 3;
				}

			}
			if (layoutMode == 4) {
				pieceVisibleWidth = pieceWidth;
				pieceVisibleHeight = pieceHeight;
			}
			
			if (layoutMode == 5) {
				if (a == 0) {
					pieceVisibleWidth = viewWidth - margin * 2;
					pieceVisibleHeight = viewHeight - margin * 2;
				} else {
					pieceVisibleWidth = pieceWidth;
					pieceVisibleHeight = pieceHeight;
				}

			}

			// Cover scale: the larger ratio makes the image fill both sides of the cell, and the
			// excess is clipped by the path. A 2000x1500 bitmap in a 1000x400 cell gives ratios
			// 0.5 and 0.267; 0.5 scales it to 1000x750, which covers the 400 height.
			float scaleA = pieceVisibleWidth / (float) pieceCropWidth;
			float scaleB = pieceVisibleHeight / (float) pieceCropHeight;

			// The matrix is still identity here, so this copy keeps pieceCrop's size; scaling is
			// applied to the matrix afterwards, not to the pixels.
			pieceBitmaps[a] = Bitmap.createBitmap(pieceCrop, 0, 0,
					pieceCropWidth, pieceCropHeight, pieceMatrices[a], true);
			// The chosen scale is stored in pieceScales as the floor that a pinch release
			// restores.
			if (scaleA > scaleB) {
				pieceMatrices[a].postScale(scaleA, scaleA);
				pieceScales[a] = scaleA;
			} else {
				pieceMatrices[a].postScale(scaleB, scaleB);
				pieceScales[a] = scaleB;
			}

			// Each piece's top-left is placed at its cell's top-left corner; pathOffset and
			// pieceShifts are zero at construction, so the location is pure margin and cell
			// arithmetic.
			if (layoutMode == 0) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin * 2 + pieceHeight
							+ pathOffsetY + pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}
			}

			// Piece 1 starts one margin below row 0, at y = 2*margin + pieceHeight, which is where
			// its path's top edge begins.
			if (layoutMode == 1) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin * 2 + pieceHeight
							+ pathOffsetY + pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}
			}

			// For the slanted layout, piece 1 is placed at y = 2*margin + pieceHeight, the highest
			// point of its slanted top edge, so the image reaches the top of the cell on the right
			// side.
			if (layoutMode == 2) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin * 2 + pieceHeight
							+ pathOffsetY + pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}
			}

			if (layoutMode == 3) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin * 2 + pieceHeight
							+ pathOffsetY + pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}

			}

			// Piece 1 sits in the second column, at x = 2*margin + pieceWidth.
			if (layoutMode == 4) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = margin * 2 + pieceWidth + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}
			}
			// Piece 1 is placed at the bottom-right square, one margin in from the right and
			// bottom edges.
			if (layoutMode == 5) {
				if (a == 0) {
					pieceLocations[a].x = margin + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = margin + pathOffsetY
							+ pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				} else {
					pieceLocations[a].x = viewWidth - margin - pieceWidth + pathOffsetX
							+ pieceShifts[a][0];
					pieceLocations[a].y = viewHeight - margin - pieceHeight
							+ pathOffsetY + pieceShifts[a][1];
					pieceMatrices[a].postTranslate(pieceLocations[a].x,
							pieceLocations[a].y);
				}
			}

		}

	}

	/**
	 * Sizes the view from MubanActivity's screen size, then derives the base cell size for the
	 * current layout. A layoutMode outside 0 to 5 leaves pieceWidth and pieceHeight at 0.
	 */
	private void computeLayout() {

		context.getResources().getDisplayMetrics();
		int viewMargin = 30;
		// With a 1080x1920 screen this gives viewWidth (1080+30)*0.8 = 888 and viewHeight 1920*0.7
		// = 1344.
		viewWidth = (int) ((MubanActivity.screenWidth + viewMargin) * 0.8);
		viewHeight = (int) (MubanActivity.screenHeight * 0.7);

		if (layoutMode == 0) {
			pieceHeight = (viewHeight - margin * 3) / 2;
			pieceWidth = viewWidth - margin * 2;
		} else if (layoutMode == 1) {
			pieceHeight = (viewHeight - margin * 3) * 2 / 5;
			pieceWidth = viewWidth - margin * 2;
		} else if (layoutMode == 2) {
			pieceHeight = (viewHeight - margin * 3) * 2 / 5;
			pieceWidth = viewWidth - margin * 2;
		} else if (layoutMode == 3) {
			pieceHeight = (viewHeight - margin * 3) * 3 / 5;
			pieceWidth = viewWidth - margin * 2;
		} else if (layoutMode == 4) {
			pieceHeight = viewHeight - margin * 2;
			pieceWidth = (viewWidth - margin * 3) / 2;
		}else if (layoutMode == 5) {
			// Layout 5 uses a square: with viewWidth 888 and margin 8, pieceWidth and pieceHeight
			// are both (888-24)/2 = 432.
			pieceWidth = (viewWidth - margin * 3) / 2;
			pieceHeight = pieceWidth;
		}

		Log.d("screen parameter", "wdh = " + viewWidth + ":hgt = " + viewHeight);

	}

	/**
	 * Recycles the shared bitmaps and nulls the paths and matrices, so this view cannot draw or
	 * handle touches afterwards; a later draw reaches the null-path branch in drawPiece.
	 */
	public void release() {

		for (int i = 0; i < pieceBitmaps.length; i++) {
			if (pieceBitmaps[i] != null) {
				// 回收图片所占的内存
				pieceBitmaps[i].recycle();
				// 将图片引用指向为null
				pieceBitmaps[i] = null;
			}
		}

		for (int j = 0; j < piecePaths.length; j++) {
			if (piecePaths[j] != null) {
				piecePaths[j] = null;
			}
		}
		for (int k = 0; k < pieceMatrices.length; k++) {
			if (pieceMatrices[k] != null) {
				pieceMatrices[k] = null;
			}
		}
	}

	/**
	 * The canvas is painted white before the pieces, so the margins between cells stay white.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(android.graphics.Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(android.graphics.Color.WHITE);
		canvas.drawPaint(paint);
		drawPieces(canvas, paint);
		Log.i("onDraw","onDraw");
	}

	/**
	 * The measure specs from the parent are passed to super and then overridden, so the view
	 * always reports the size computed in computeLayout.
	 */
	@Override
	protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture starts as a drag with nothing selected; the hit test below may set
			// selectedIndex.
			touchMode = 1;
			selectedIndex = -1;
			pinchIndex = -1;

			for (int i = 0; i < pieceCount; i++) {
				pieceSelected[i] = false;

			}

			downRawX = event.getRawX();
			Log.i("ptx", String.valueOf(downRawX));
			
			// Raw minus local gives the view's screen origin; touching raw x 500 at local x 120
			// yields offsetX 380, so downRawX - offsetX - margin below is the local x measured
			// from the inner margin.
			offsetX = downRawX - event.getX(0);
			Log.i("ptx0", String.valueOf(offsetX));
			downRawY = event.getRawY();
			Log.i("pty", String.valueOf(downRawY));
			offsetY = downRawY - event.getY(0);
			Log.i("pty0", String.valueOf(offsetY));
			pathOffsetX = 0;
			pathOffsetY = 0;
			RelativeLayout pictureLayout2 = MubanActivity.templateLayout;
			int[] location2 = new int[2];
			pictureLayout2.getLocationOnScreen(location2);

			// 用各边的叉积符号判断按下点落在哪一块图片内
			for (touchIndex = 0; touchIndex < pieceCount; touchIndex++) {
				// For a rectangle these four products reduce to bounds checks on local x and y.
				// With margin 8, pieceWidth 872 and pieceHeight 338, a touch at local (100,50)
				// gives edgeA -338*92, edgeB 872*(50-346), edgeC 338*(100-880), edgeD -872*42, all
				// negative, so piece 0 is hit. Points exactly on the border give 0 and miss. The
				// loop does not stop at a hit, so a later matching piece would overwrite
				// selectedIndex.
				if (layoutMode == 0) {
					if (touchIndex == 0) {
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					} else {
						// Same test shifted down one cell: local y must lie strictly between
						// 2*margin + pieceHeight and 2*margin + 2*pieceHeight.
						edgeA = (margin - margin)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin * 2 - pieceHeight * 2 - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin * 2 - pieceHeight * 2 - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}

				}

				if (layoutMode == 1) {
					if (touchIndex == 0) {
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {

							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}

					} else {
						// Piece 1 here is pieceHeight * 3 / 2 tall, so the lower bound on local y
						// moves to 2*margin + pieceHeight + pieceHeight*3/2.
						edgeA = (margin - margin)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin * 2 - pieceHeight
										- pieceHeight * 3 / 2 - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin * 2 - pieceHeight
										- pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}
				}
				if (layoutMode == 2) {
					if (touchIndex == 0) {
						// Slanted cell: edgeB is the line from (margin, margin+pieceHeight*3/2) to
						// (margin+pieceWidth, margin+pieceHeight). At the right edge it reduces to
						// local y < margin + pieceHeight, which matches the path's sloping bottom.
						// pieceHeight / 2 is integer division.
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* 3 / 2 * (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight / 2)
								* (downRawX - margin - offsetX);
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					} else {
						// Piece 1 lies below the slope: edgeB bounds local y by 2*margin +
						// pieceHeight*5/2, and edgeD is the slanted top. edgeD requires local y >
						// 2*margin + pieceHeight at the right edge and > 2*margin +
						// pieceHeight*3/2 at the left edge.
						edgeA = (margin - margin)
								* (downRawY - margin * 2 - pieceHeight * 3 / 2 - offsetY)
								- pieceHeight * (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin * 2 - pieceHeight * 5 / 2 - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin * 2 - pieceHeight
										- pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight * 3 / 2)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- (pieceHeight / 2)
								* (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}

				}

				if (layoutMode == 3) {
					if (touchIndex == 0) {
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}

					} else {
						// Piece 1 is two thirds of pieceHeight tall, so local y must lie between
						// 2*margin + pieceHeight and that plus pieceHeight * 2 / 3.
						edgeA = (margin - margin)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * 2 / 3
								* (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin * 2 - pieceHeight
										- pieceHeight * 2 / 3 - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin * 2 - pieceHeight
										- pieceHeight * 2 / 3 - offsetY)
								- (-pieceHeight * 2 / 3)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (downRawY - margin * 2 - pieceHeight - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}

				}
				if (layoutMode == 4) {
					if (touchIndex == 0) {
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* (downRawX - margin - offsetX);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}

					} else {
						// Second column: local x must lie strictly between 2*margin + pieceWidth
						// and 2*margin + 2*pieceWidth, with the same vertical range as column 0.
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - pieceHeight
								* (downRawX - margin * 2 - offsetX - pieceWidth);
						edgeB = pieceWidth
								* (downRawY - margin - pieceHeight - offsetY)
								- (downRawX - margin * 2 - offsetX - pieceWidth)
								* 0;
						edgeC = 0
								* (downRawY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}

				}
				
				if (layoutMode == 5) {
					if (touchIndex == 0) {
						// The L-shaped piece 0 is tested as two rectangles. This first one is the
						// top band: local x from margin to 2*margin + 2*pieceWidth, and local y
						// from margin to viewHeight - 2*margin - pieceWidth, which is just above
						// the gap over the square.
						edgeA = (margin - margin)
								* (downRawY - margin - offsetY) - (viewHeight-margin*3-pieceWidth)
								* (downRawX - margin - offsetX);
						edgeB = (pieceWidth*2+margin)
								* (downRawY - (offsetY+viewHeight - margin * 2 - pieceWidth))
								- (downRawX - margin - offsetX)* 0;
						edgeC = ((downRawY+margin*2-viewHeight) - offsetY+viewWidth)
								* 0
								- (-(viewHeight-margin*3-pieceWidth))
								* (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth*2-margin) * (downRawY - margin - offsetY)
								- 0 * (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
						//右下角的圖片在這裡判斷
						edgeA = (margin - margin)
								* (downRawY-viewHeight - offsetY+margin*2+pieceWidth) - (margin+pieceWidth)
								* (downRawX - margin - offsetX);
						// With edgeA above requiring local x > margin, these products test the
						// lower-left strip of the L: local y < viewHeight - margin, local x <
						// margin + pieceWidth, and local y > viewHeight - 2*margin - pieceWidth.
						// Together with the band above this covers piece 0's outline.
						edgeB = pieceWidth
								* (downRawY+margin-viewHeight - offsetY)
								- (downRawX - margin - offsetX) * 0;
						edgeC = (downRawY+margin-viewHeight - offsetY)
								* 0
								- (-(margin+pieceWidth))
								* (downRawX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (downRawY-viewHeight- offsetY+margin*2+pieceWidth)
								- 0 * (downRawX - margin - pieceWidth - offsetX);
						
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}

					} else {
						// Bottom-right square: local x between 2*margin + pieceWidth and 2*margin
						// + 2*pieceWidth, and local y between viewHeight - margin - pieceWidth and
						// viewHeight - margin.
						edgeA = (margin - margin)
								* (downRawY -offsetY-viewHeight+pieceWidth+margin) - pieceWidth
								* (downRawX - margin * 2 - offsetX-pieceWidth);
						edgeB = pieceWidth
								* (downRawY - offsetY-viewHeight+margin)
								- (downRawX - margin * 2 - offsetX-pieceWidth)
								* 0;
						edgeC = (downRawY -offsetY-viewHeight+margin)
								* 0
								- (-pieceWidth)
								* (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth)
								* (downRawY - offsetY-viewHeight+pieceWidth+margin)
								- 0 * (downRawX - margin * 2 - pieceWidth * 2 - offsetX);
						
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pieceSelected[touchIndex] = true;
							selectedIndex = touchIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(touchIndex));
						}
					}

				}
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger only marks pointerDown; whether it becomes a pinch depends on the
			// hit test and the check after the loop.
			pointerDown = true;
			Log.i("MotionEvent.ACTION_POINTER_DOWN","MotionEvent.ACTION_POINTER_DOWN");
			// Pointer 1's local position is shifted by the offsets from ACTION_DOWN, so the
			// formulas below, which subtract offsetX and offsetY, work on local coordinates again.
			pointerX = event.getX(1) + offsetX;
			Log.i("ptx1", String.valueOf(pointerX));
			pointerY = event.getY(1) + offsetY;
			Log.i("pty1", String.valueOf(pointerY));
			RelativeLayout pictureLayout = MubanActivity.templateLayout;
			int[] location = new int[2];
			pictureLayout.getLocationOnScreen(location);

			// 判断第二个触点落在哪一块图片内
			for (pointerIndex = 0; pointerIndex < pieceCount; pointerIndex++) {
				// Same cell tests as ACTION_DOWN, applied to the second finger; a hit sets only
				// pinchIndex and leaves the selection untouched.
				if (layoutMode == 0) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					} else {
						edgeA = (margin - margin)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin * 2 - pieceHeight * 2 - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin * 2 - pieceHeight * 2 - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}

					}
				}
				if (layoutMode == 1) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					} else {
						edgeA = (margin - margin)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin * 2 - pieceHeight - pieceHeight
										* 3 / 2 - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin * 2 - pieceHeight
										- pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					}
				}
				if (layoutMode == 2) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* 3 / 2 * (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight / 2)
								* (pointerX - margin - offsetX);
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					} else {
						edgeA = (margin - margin)
								* (pointerY - margin * 2 - pieceHeight * 3 / 2 - offsetY)
								- pieceHeight * (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin * 2 - pieceHeight * 5 / 2 - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin * 2 - pieceHeight
										- pieceHeight * 3 / 2 - offsetY)
								- (-pieceHeight * 3 / 2)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- (pieceHeight / 2)
								* (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					}
				}

				if (layoutMode == 3) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					} else {
						edgeA = (margin - margin)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- pieceHeight * 2 / 3
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin * 2 - pieceHeight
										- pieceHeight * 2 / 3 - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin * 2 - pieceHeight
										- pieceHeight * 2 / 3 - offsetY)
								- (-pieceHeight * 2 / 3)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth)
								* (pointerY - margin * 2 - pieceHeight - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					}

				}
				if (layoutMode == 4) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					} else {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - pieceHeight
								* (pointerX - margin * 2 - offsetX - pieceWidth);
						edgeB = pieceWidth
								* (pointerY - margin - pieceHeight - offsetY)
								- (pointerX - margin * 2 - offsetX - pieceWidth)
								* 0;
						edgeC = 0
								* (pointerY - margin - pieceHeight - offsetY)
								- (-pieceHeight)
								* (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					}

				}
				
				if (layoutMode == 5) {
					if (pointerIndex == 0) {
						edgeA = (margin - margin)
								* (pointerY - margin - offsetY) - (viewHeight-margin*3-pieceWidth)
								* (pointerX - margin - offsetX);
						edgeB = (pieceWidth*2+margin)
								* (pointerY - (offsetY+viewHeight - margin * 2 - pieceWidth))
								- (pointerX - margin - offsetX)* 0;
						edgeC = ((pointerY+margin*2-viewHeight) - offsetY+viewWidth)
								* 0
								- (-(viewHeight-margin*3-pieceWidth))
								* (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth*2-margin) * (pointerY - margin - offsetY)
								- 0 * (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
						
						//右下角的圖片在這裡判斷
						edgeA = (margin - margin)
								* (pointerY-viewHeight - offsetY+margin*2+pieceWidth) - (margin+pieceWidth)
								* (pointerX - margin - offsetX);
						edgeB = pieceWidth
								* (pointerY+margin-viewHeight - offsetY)
								- (pointerX - margin - offsetX) * 0;
						edgeC = (pointerY+margin-viewHeight - offsetY)
								* 0
								- (-(margin+pieceWidth))
								* (pointerX - margin - pieceWidth - offsetX);
						edgeD = (-pieceWidth) * (pointerY-viewHeight- offsetY+margin*2+pieceWidth)
								- 0 * (pointerX - margin - pieceWidth - offsetX);
						
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}

					} else {
                        edgeA = (margin - margin)
								* (pointerY -offsetY-viewHeight+pieceWidth+margin) - pieceWidth
								* (pointerX - margin*2 - offsetX-pieceWidth);
						edgeB = pieceWidth
								* (pointerY-offsetY-viewHeight+margin)
								- (pointerX - margin * 2 - offsetX-pieceWidth)
								* 0;
						edgeC = (pointerY -offsetY-viewHeight+margin)
								* 0
								- (-pieceWidth)
								* (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						edgeD = (-pieceWidth)
								* (pointerY - offsetY-viewHeight+pieceWidth+margin)
								- 0 * (pointerX - margin * 2 - pieceWidth * 2 - offsetX);
						
						if (edgeA < 0 && edgeB < 0 && edgeC < 0 && edgeD < 0) {
							pinchIndex = pointerIndex;
							Log.i("mBmpFlag[cflag] = true",
									String.valueOf(pointerIndex));
						}
					}

				}
				
			}
			
			// A pinch starts only when both fingers are inside the same piece. Otherwise touchMode
			// stays 1 and the first finger keeps dragging. Spacing and centre are captured here as
			// the baseline for zoom steps.
			if (pinchIndex == selectedIndex && pinchIndex >= 0) {
				 touchMode = 2;
	             pinchDistance = spacing(event);
	             midpoint(pinchCenter, event);
	
			}
			Log.i("mode", String.valueOf(touchMode));
			break;

		case MotionEvent.ACTION_UP:
			// Releasing a drag pulls the image back so it covers its cell again. The matrix holds
			// a uniform scale in values[0] and translation in values[2] and values[5], so the
			// image's view-space box is translation plus bitmap size times scale.
			if (touchMode == 1 && selectedIndex >= 0) {
				
				// 拖动结束后把图片边缘拉回到所在格子内
				float[] moveValues = new float[9];
				pieceMatrices[selectedIndex].getValues(moveValues);
				float reviseLeft = moveValues[2];
				float reviseRight = (pieceBitmaps[selectedIndex].getWidth()) * moveValues[0]
						+ moveValues[2];
				float reviseTop = moveValues[5];
				float reviseBottom = (pieceBitmaps[selectedIndex].getHeight()) * moveValues[0]
						+ moveValues[5];
				
				// A gap on the left or top means the image edge is inside the cell; it is shifted
				// back so the edge meets the cell corner. Left at 30 with location x 8 shifts by
				// -22.
				if (reviseLeft > pieceLocations[selectedIndex].x) {
					pieceMatrices[selectedIndex].postTranslate(
							pieceLocations[selectedIndex].x - reviseLeft, 0);
				}
				if (reviseTop > pieceLocations[selectedIndex].y) {
					pieceMatrices[selectedIndex].postTranslate(0,
							pieceLocations[selectedIndex].y - reviseTop);
				}
				
				// The right and bottom checks use edges measured before any left or top shift, and
				// compare them with the cell's far side, which is pieceWidth and pieceHeight for
				// this layout.
				if (layoutMode == 0) {
					if (reviseRight < pieceLocations[selectedIndex].x
							+ pieceWidth) {
						pieceMatrices[selectedIndex].postTranslate(
								pieceLocations[selectedIndex].x + pieceWidth
										- reviseRight, 0);
					}
					if (reviseBottom < pieceLocations[selectedIndex].y
							+ pieceHeight) {
						pieceMatrices[selectedIndex].postTranslate(0,
								pieceLocations[selectedIndex].y + pieceHeight
										- reviseBottom);
					}
				}

				// In layout 1 the far bottom side depends on the piece: pieceHeight for row 0 and
				// pieceHeight * 3 / 2 for row 1.
				if (layoutMode == 1) {
					if (selectedIndex == 0) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ pieceWidth) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x
											+ pieceWidth - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ pieceHeight) {
							pieceMatrices[selectedIndex].postTranslate(0,
									pieceLocations[selectedIndex].y
											+ pieceHeight - reviseBottom);
						}
					}
					if (selectedIndex == 1) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ pieceWidth) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x
											+ pieceWidth - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ pieceHeight * 3 / 2) {
							pieceMatrices[selectedIndex].postTranslate(
									0,
									pieceLocations[selectedIndex].y
											+ pieceHeight * 3 / 2
											- reviseBottom);
						}
					}
				}

				// Both slanted cells are clamped against a pieceHeight * 3 / 2 tall box starting
				// at their stored location.
				if (layoutMode == 2) {
					if (reviseRight < pieceLocations[selectedIndex].x
							+ pieceWidth) {
						pieceMatrices[selectedIndex].postTranslate(
								pieceLocations[selectedIndex].x + pieceWidth
										- reviseRight, 0);
					}
					if (reviseBottom < pieceLocations[selectedIndex].y
							+ pieceHeight * 3 / 2) {
						pieceMatrices[selectedIndex].postTranslate(
								0,
								pieceLocations[selectedIndex].y + pieceHeight
										* 3 / 2 - reviseBottom);
					}
				}
				// In layout 3, row 1's far bottom side is pieceHeight * 2 / 3 below its location.
				if (layoutMode == 3) {
					if (selectedIndex == 0) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ pieceWidth) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x
											+ pieceWidth - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ pieceHeight) {
							pieceMatrices[selectedIndex].postTranslate(0,
									pieceLocations[selectedIndex].y
											+ pieceHeight - reviseBottom);
						}
					}
					if (selectedIndex == 1) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ pieceWidth) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x
											+ pieceWidth - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ pieceHeight * 2 / 3) {
							pieceMatrices[selectedIndex].postTranslate(
									0,
									pieceLocations[selectedIndex].y
											+ pieceHeight * 2 / 3
											- reviseBottom);
						}
					}
				}

				if (layoutMode == 4) {
					if (reviseRight < pieceLocations[selectedIndex].x
							+ pieceWidth) {
						pieceMatrices[selectedIndex].postTranslate(
								pieceLocations[selectedIndex].x + pieceWidth
										- reviseRight, 0);
					}
					if (reviseBottom < pieceLocations[selectedIndex].y
							+ pieceHeight) {
						pieceMatrices[selectedIndex].postTranslate(0,
								pieceLocations[selectedIndex].y + pieceHeight
										- reviseBottom);
					}
				}
				
				// In layout 5, piece 0's box is the whole inner area and piece 1's is the
				// pieceWidth square.
				if (layoutMode == 5) {
					if (selectedIndex == 0) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ viewWidth-margin*2) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x + viewWidth-margin*2 - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ viewHeight-margin*2) {
							pieceMatrices[selectedIndex].postTranslate(0,
									pieceLocations[selectedIndex].y + viewHeight-margin*2 - reviseBottom);
						}
					}
					if (selectedIndex == 1) {
						if (reviseRight < pieceLocations[selectedIndex].x
								+ pieceWidth) {
							pieceMatrices[selectedIndex].postTranslate(
									pieceLocations[selectedIndex].x + pieceWidth - reviseRight, 0);
						}
						if (reviseBottom < pieceLocations[selectedIndex].y
								+ pieceHeight) {
							pieceMatrices[selectedIndex].postTranslate(0,
									pieceLocations[selectedIndex].y + pieceHeight - reviseBottom);
						}
					}
					
				}
				
				
			} else if (touchMode == 2) {
				// 缩放后小于初始比例时恢复到初始比例
				float[] values2 = new float[9];
				// If the pinch left the image below its cover scale, it is scaled back up about
				// the pinch centre, then moved so its top-left meets the cell corner. Current 0.4
				// against base 0.5 gives a factor of 1.25. selectedIndex equals pinchIndex here,
				// since a pinch only starts when they match.
				pieceMatrices[pinchIndex].getValues(values2);
				
				if (values2[0] < pieceScales[pinchIndex]) {
					pieceMatrices[pinchIndex].postScale(
							pieceScales[pinchIndex] / values2[0],
							pieceScales[pinchIndex] / values2[0], pinchCenter.x, pinchCenter.y);
					
					
					pieceMatrices[pinchIndex].getValues(values2);
					float left = values2[2];
					float top = values2[5];
					pieceMatrices[pinchIndex].postTranslate(pieceLocations[selectedIndex].x-left, pieceLocations[selectedIndex].y-top);
					
				}
				
				
			}

			// Redraws after any release, covering both the clamp and the scale restore.
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// Drag step: both the path offset and the delta are the movement since the previous
			// event, and downRaw is then moved to the current position. Moving from 500 to 510 to
			// 525 applies 10, then 15, for 25 in total.
			if (touchMode == 1 && selectedIndex >= 0) {
				dragged = 1;

				pathOffsetX = event.getRawX() - downRawX;
				Log.i("mPathOffsetX", String.valueOf(pathOffsetX));
				pathOffsetY = event.getRawY() - downRawY;

				dragDeltaX = event.getRawX() - downRawX;
				dragDeltaY = event.getRawY() - downRawY;
				downRawX =event.getRawX();
				downRawY = event.getRawY();
				Log.i("mPathOffsetY", String.valueOf(pathOffsetY));

				pieceMatrices[selectedIndex].postTranslate(dragDeltaX,
						dragDeltaY);
				invalidate();
				break;

			} else if (touchMode == 2 && pointerDown == true) {
				// Zoom steps only when the fingers are more than 5 px apart and the spacing
				// changed by more than 5 px since the last step. Each step compounds: 200 to 220
				// scales by 1.1, and 220 becomes the new baseline. A single step is capped at 3,
				// with no lower cap; shrinking below the cover scale is undone on release.
				newPinchDistance = spacing(event);
				if (newPinchDistance > 5
						&& (Math.abs(newPinchDistance - pinchDistance) > 5)) {
					scale = newPinchDistance / pinchDistance;
					System.out.println("scale=============" + scale);
					scale = (scale > 3) ? 3 : scale;
					pieceMatrices[pinchIndex].postScale(scale, scale,
							pinchCenter.x, pinchCenter.y);

					invalidate();
					pinchDistance = newPinchDistance;
				}
				break;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			 Log.i("MotionEvent.ACTION_POINTER_UP","MotionEvent.ACTION_POINTER_UP");
			// Lifting a finger ends pinch moves; touchMode stays 2, so later one-finger moves
			// match neither branch of ACTION_MOVE until the next ACTION_DOWN.
			rearrangeFlag = 1;
			pointerDown = false;
			break;

		}
		// Returning true consumes every event, which keeps the rest of the gesture coming to this
		// view after ACTION_DOWN.
		return true;
	}
}

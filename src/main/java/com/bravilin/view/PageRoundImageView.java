/*
 * Draws an ImageView's content through a bitmap shader as a circle or part of one, chosen by the
 * constructor's type: 2 to 6, other values draw nothing. onMeasure derives the radius from the
 * measured width. onDraw builds or reuses a shader bitmap from the current drawable and paints the
 * shape. setImageDrawable drops that bitmap, recycling it when the image changes. The bitmap is
 * held both strongly and through a weak reference, and each draw reads the weak one first.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PageRoundImageView extends ImageView {

	private BitmapShader mBitmapShader;
	private Paint mPaint = null;
	private Matrix matrix;

	private int type;
	/**
	 * Half the measured width for types 2 to 4 and the full width for types 5 and 6. It stays 0
	 * for other types.
	 */
	private int mRadius;

	private WeakReference<Bitmap> mWeakBitmap;
	private Bitmap mBitmap;
	private int mWidth;

	public PageRoundImageView(Context context, int typeShape) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		type = typeShape;
		mPaint = new Paint();
		matrix = new Matrix();
		mPaint.setAntiAlias(true);
	}

	/**
	 * A BitmapDrawable's bitmap is used as is unless the view is wider; then it is scaled up
	 * uniformly, so a 100px bitmap in a 200px view gets scale 2.0. Other drawables are drawn into
	 * a new mWidth square: type 2 fills it, 3 the top half, 4 the bottom half, 5 the left half, 6
	 * the right half.
	 */
	private Bitmap drawableToBitamp(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
			if (mWidth > bitmap.getWidth()) {
				float scale = ((float) mWidth) / bitmap.getWidth();
				matrix.setScale(scale, scale);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
		} else {
			int w = mWidth;
			int h = mWidth;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			switch (type) {
			case 2:
				drawable.setBounds(0, 0, w, h);
				break;
			case 3:
				drawable.setBounds(0, 0, w, h / 2);
				break;
			case 4:
				drawable.setBounds(0, h / 2, w, h);
				break;
			case 5:
				drawable.setBounds(0, 0, w / 2, h);
				break;
			case 6:
				drawable.setBounds(w / 2, 0, w, h);
				break;
			// Other types keep the drawable's existing bounds.
			default:
				break;
			}
			drawable.draw(canvas);
		}

		return bitmap;
	}

	private void setUpShader() {
		mBitmap = mWeakBitmap == null ? null : mWeakBitmap.get();
		// Rebuilds from the drawable when the weak reference is empty or the bitmap was recycled.
		// With no drawable it returns and leaves the paint's earlier shader.
		if (mBitmap == null || mBitmap.isRecycled()) {
			Drawable drawable = getDrawable();

			if (drawable == null) {
				return;
			}
			mBitmap = drawableToBitamp(drawable);
			mWeakBitmap = new WeakReference<Bitmap>(mBitmap);
		}
		mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		mPaint.setShader(mBitmapShader);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The normal ImageView drawing is never called, so only the shape below is painted.
		if (null != getDrawable()) {
			setUpShader();

			// Types 2, 3 and 5 centre at (r, r). Type 4 centres at (r, 0), so only the lower half
			// lies inside the view; type 6 centres at (0, r), keeping only the right half. At
			// width 200, type 2 draws radius 100 at (100, 100) and type 5 radius 200 at (200,
			// 200).
			switch (type) {
			case 2:
				canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
				break;
			case 3:
				canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
				break;
			case 4:
				canvas.drawCircle(mRadius, 0, mRadius, mPaint);
				break;
			case 5:
				canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
				break;
			case 6:
				canvas.drawCircle(0, mRadius, mRadius, mPaint);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		switch (type) {
		case 2:
		case 3:
		case 4:
			mWidth = getMeasuredWidth();
			mRadius = mWidth / 2;
			break;
		case 5:
		case 6:
			mWidth = getMeasuredWidth();
			mRadius = mWidth;
			break;
		default:
			break;
		}
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Clears the cache so the next draw rebuilds from the new drawable.
		mWeakBitmap = null;
		if (mBitmap != null) {
			// Recycles only a bitmap that neither the old nor the new drawable holds, such as a
			// scaled copy or one drawn from a non-bitmap drawable.
			if (!holdsBitmap(getDrawable(), mBitmap) && !holdsBitmap(drawable, mBitmap)) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
		super.setImageDrawable(drawable);
	}

	private static boolean holdsBitmap(Drawable drawable, Bitmap bitmap) {
		return drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap() == bitmap;
	}

}

/*
 * Shows one full-screen photo under a decorative overlay bitmap, with three fixed text labels
 * placed over it, and lets the user drag the photo with one finger. matrix[0] places the photo and
 * matrix[1] stretches the overlay to the display. The label positions are computed through the
 * overlay's matrix, so setFontBitmap must run before setTextView. On release the photo is shifted
 * back so that it covers the whole view.
 */
package com.lz.pintu.posterView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.pintu.PosterActivity;

public class OnePosterView0 extends AbsoluteLayout {
	private PosterActivity posterActivity;
	/**动作标志*/
	private int ActionMode=-1;
	private int position;
	/**
	 * Values for ActionMode; only DOWN is assigned in this class, while ACTION_MOVE accepts DOWN
	 * or MOVE.
	 */
	public static int DOWN=0x00;
	public static int MOVE = 0x02;
	public static int UP = 0x04;
	private Bitmap fontBitmap;
	private Bitmap dscBitmap;
	private int imgWidth,imgHeight;
	private String imgPath;
	/**
	 * Index 0 is the photo's matrix and index 1 the overlay's; both are created before anything
	 * scales them.
	 */
	private Matrix[] matrix;
	/**
	 * Offset of the overflowing axis after the initial fit; it stays 0 on an axis that does not
	 * overflow.
	 */
	private PointF startPoint;
	private PointF downPoint;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	public OnePosterView0(PosterActivity posterActivity,String imgPath, int position) {
		super(posterActivity);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
		this.posterActivity=posterActivity;
		this.imgPath=imgPath;
		this.position=position;
		imgWidth=PosterActivity.displaywidth;
		imgHeight=PosterActivity.displayheight;
		startPoint = new PointF(0.0f, 0.0f);
		downPoint = new PointF(0.0f, 0.0f);
		initMatrix();
		initPath();
		// Must come after initMatrix and before setTextView, because the labels are positioned
		// through the overlay's matrix.
		setFontBitmap(R.drawable.poster_1_2);
		setTextView();
		this.setWillNotDraw(false);
	}

	private void initMatrix(){
		matrix = new Matrix[2];
		for(int i=0;i<2;i++){
			matrix[i]=new Matrix();
		}
	}
	private void setTextView(){
		// The four numbers are a label box in the overlay's own pixel coordinates; element 0 of
		// the result is used as the width and text size, and elements 2 and 3 as the x and y
		// position.
		int[] textInfo1 = posterActivity.transtlatePointAndLength(fontBitmap,matrix[1],685,1345,324,65);
		textView1 = new TextView(posterActivity);
		textView1.setText("LEAF & LIFE");
		textView1.setTextColor(Color.WHITE);
		// The alpha byte is zero, so the background is fully transparent.
		textView1.setBackgroundColor(0x00FF0000);
		posterActivity.setMyTextSize(textView1, textInfo1[0]);
		addView(textView1, new AbsoluteLayout.LayoutParams(textInfo1[0], LayoutParams.WRAP_CONTENT, textInfo1[2], textInfo1[3]));

		int[] textInfo2 = posterActivity.transtlatePointAndLength(fontBitmap,matrix[1],585,1455,426,46);
		textView2 = new TextView(posterActivity);
		textView2.setText("life is too short to feel sorry");
		textView2.setTextColor(Color.WHITE);
		textView2.setBackgroundColor(0x00FF0000);
		posterActivity.setMyTextSize(textView2, textInfo2[0]);
		addView(textView2, new AbsoluteLayout.LayoutParams(textInfo2[0], LayoutParams.WRAP_CONTENT, textInfo2[2], textInfo2[3]));

		int[] textInfo3 = posterActivity.transtlatePointAndLength(fontBitmap,matrix[1],792,1518,212,46);
		textView3 = new TextView(posterActivity);
		textView3.setText("Jan 26,2014");
		textView3.setTextColor(Color.WHITE);
		textView3.setBackgroundColor(0x00FF0000);
		posterActivity.setMyTextSize(textView3, textInfo3[0]);
		addView(textView3, new AbsoluteLayout.LayoutParams(textInfo3[0], LayoutParams.WRAP_CONTENT, textInfo3[2], textInfo3[3]));
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		// The photo is drawn first so the overlay covers it.
		canvas.drawBitmap(dscBitmap, matrix[0], paint);
		canvas.drawBitmap(fontBitmap, matrix[1], paint);
	}
	private void initPath(){
		BitmapFactory.Options opt;
		opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// First pass reads only the dimensions into opt; no pixels are decoded.
		BitmapFactory.decodeFile(imgPath, opt);

		int bmpWdh = opt.outWidth;
		int bmpHgt = opt.outHeight;
		// The target is the full display size.
		int size = caculateSampleSize(bmpWdh, bmpHgt, imgWidth, imgHeight);

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = size;

		dscBitmap = BitmapFactory.decodeFile(imgPath, opt);
		if (dscBitmap == null) {
			// Unreadable image: an empty placeholder keeps the picture blank.
			dscBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		// Passes the sampled size, the file size divided by the sample size, as the photo's
		// dimensions.
		setMatrix(matrix[0], bmpWdh/size, bmpHgt/size);
	}
	private void setMatrix(Matrix matrix,int factWidth,int factHeight){
		// Both branches keep the larger ratio, so the photo covers the screen. Example: a
		// 1080x1920 display and a 1000x1000 bitmap give 1.08 and 1.92, so 1.92 is kept; the width
		// of 1920 overflows and is shifted by (1080-1920)/2 = -420.
		float scaleWidth = (float) imgWidth / factWidth;  
		float scaleHeight = (float)imgHeight/factHeight;  
		if(scaleWidth>scaleHeight&&scaleWidth<=1&&scaleHeight<=1)
			;
		else if(scaleWidth>scaleHeight)
			;
		else
			scaleWidth=scaleHeight;
		// Uniform scale keeps the photo's aspect ratio.
		matrix.postScale(scaleWidth, scaleWidth);  
		if(factWidth*scaleWidth>imgWidth){
			matrix.postTranslate((imgWidth-factWidth*scaleWidth)/2, 0);
			startPoint.x=(imgWidth-factWidth*scaleWidth)/2;
		}
		if(factHeight*scaleWidth>imgHeight){
			matrix.postTranslate(0, (imgHeight-factHeight*scaleWidth)/2);
			startPoint.y=(imgHeight-factHeight*scaleWidth)/2;
		}
	}

	private void FontMatrix(Matrix matrix,int optWidth,int optHeight){
		// Stretches each axis on its own to the display size plus 5 pixels, so the overlay's
		// aspect ratio is not kept.
		float scaleWidth = ((float)imgWidth+5)/optWidth;    
		float scaleHeight = ((float)imgHeight+5)/optHeight;    
		matrix.postScale(scaleWidth, scaleHeight);
	}

	private int caculateSampleSize(int picWdh, int picHgt, int showWdh,
			int showHgt) {
		// Rounds the smaller integer ratio down to the largest power of two strictly below it,
		// minimum 1; a photo that fits on one axis gets ratio 0 there and so sample size 1.
		int sampleSize=1;
		if(showWdh>=picWdh&&showHgt>=picHgt){
			sampleSize=1;
		}else{
			int wdh = picWdh / showWdh;
			int hgt = picHgt / showHgt;
			if(wdh>hgt)
				sampleSize=hgt;
			else
				sampleSize=wdh;
			int i = 2;// 初始和最小采样率   
			while (sampleSize > i) {   
				i *= 2;   
			}   
			sampleSize= i >> 1;// 最终采样率   
		}

		return sampleSize;
	}
	private void setFontBitmap(int FontSrc){
		fontBitmap = posterActivity.decodeBitmap(FontSrc);
		int bmpWdh = fontBitmap.getWidth(), bmpHgt = fontBitmap.getHeight();
		FontMatrix(matrix[1], bmpWdh, bmpHgt);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the main finger's events are handled; POINTER actions fall through the switch
		// unhandled.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {  

		// 触屏拖动  
		case MotionEvent.ACTION_DOWN:  
			// Records where the finger went down so the first move is measured from here.
			ActionMode = DOWN;  
			downPoint.x = event.getX();  
			downPoint.y = event.getY();  
			break;  
		// 触屏放开  
		case MotionEvent.ACTION_UP: 
			// Runs on every release, whether or not the finger moved.
			float[] imageInfo_0= new float[9];//矩阵参数
			matrix[0].getValues(imageInfo_0);
			float tempStartX = imageInfo_0[Matrix.MTRANS_X];
			float tempStartY = imageInfo_0[Matrix.MTRANS_Y];
			// Height uses MSCALE_X too, since the photo's scale is uniform.
			float tempWidth = dscBitmap.getWidth() * imageInfo_0[Matrix.MSCALE_X];
			float tempHeight = dscBitmap.getHeight() * imageInfo_0[Matrix.MSCALE_X];
			float tempEndX = tempStartX + tempWidth;
			float tempEndY = tempStartY + tempHeight;

			// Example: after a drag the photo starts at x=50, so it is moved back 50 to close the
			// gap at the left edge.
			if (tempStartX > 0) {
				matrix[0].postTranslate(0 - tempStartX, 0);
			}
			if (tempStartY > 0) {
				matrix[0].postTranslate(0, 0 - tempStartY);
			}
			// Likewise the far edges are pulled out to the view's width and height if the photo
			// stops short of them.
			if (tempEndX < imgWidth) {
				matrix[0].postTranslate(imgWidth - tempEndX, 0);
			}
			if (tempEndY < imgHeight) {
				matrix[0].postTranslate(0, imgHeight - tempEndY);
			}
			invalidate();  
			break;

			//多点拨动，触点不是(0,0)时，就要减去这个差  
		case MotionEvent.ACTION_MOVE:  
			/**正在操作图片*/  
			if (ActionMode == DOWN||ActionMode == MOVE) {  

				// Offset since the last applied step, not since the touch began, because downPoint
				// moves with each applied step.
				float disX = event.getX() - downPoint.x;  
				float disY = event.getY() - downPoint.y;  
				// downPoint is updated only once the 5 px threshold is passed, so the threshold
				// applies to the travel since the last applied step.
				//拿到了此处的坐标  
				//避免和双击冲突,大于5f才算是拖动  
				if (Math.abs(disX) > 5f|| Math.abs(disY) > 5f) {  
					// 横向、纵向位移变化  
					//用矩阵操作之
					matrix[0].postTranslate(disX, disY);
					// Only updated once a step is applied, so small movements accumulate until
					// they pass 5 pixels.
					downPoint.x = event.getX();  
					downPoint.y = event.getY();  
					invalidate();  
				}
			} 
			break;
		}  
		return true;
	}


}

/*
 * Shows four photos in the four slots of a poster, with a decorative overlay bitmap drawn on top,
 * and lets the user drag or pinch-zoom each photo inside its own slot. The constructor runs in a
 * fixed order: it sets the overlay's matrix, maps the slot rectangles to the screen through that
 * overlay, then samples, decodes and fits each photo to its slot with a matrix of its own. Touch
 * handling records the chosen slot in currentImageIndex and the gesture in ActionMode, and changes
 * only that slot's matrix. On release the photo is pulled back to cover its slot, or restored to
 * its starting scale.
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

public class FourPosterView1 extends AbsoluteLayout {
	private PosterActivity posterActivity;
	/**动作标志*/
	private int ActionMode=-1;
	private int NONE=-1;
	private int DRAG=0x00;
	private int ZOOM = 0x02;
	private int UP = 0x04;
	
	private ArrayList<File> files;
	/**当前点击位置*/
	private int position;
	
	/**初始位置坐标*/
	private PointF downPoint;
	/**两指最近一次距离*/
	private float lastDis;
	/**
	 * Finger distance at the previous zoom step, not at the pinch start: every move overwrites it,
	 * so each applied scale is relative to the step before.
	 */
	private float originalDis;
	
	//当前操作图片索引
	private int currentImageIndex=-1;
	/**前景图片*/
	private Bitmap fontBitmap;
	/**初始显示矩形*/
	private Rect[] sourceRect;
	/**实际显示矩形*/
	private Rect[] imgRect;
	/**图片初始默认状态位置*/
	private PointF[] startPoint;
	/**
	 * True between the second finger going down and either finger lifting; zoom moves are ignored
	 * while it is false.
	 */
	private boolean isDoublePoint;
	/**变化矩阵*/
	private Matrix fontMatrix;
	/**
	 * One matrix per slot, indexed like files, imgRect and dscBitmap; gestures edit only the entry
	 * at currentImageIndex.
	 */
	private Matrix[] matrix;
	private Bitmap[] dscBitmap;
	
	private int fontImgWidth,fontImgHeight;
	private int imageSize;
	/**
	 * initSourceRect fills indices 0 to 3 of arrays sized imageSize, and onDraw draws every index,
	 * so imageSize must be exactly 4 and files must hold at least that many entries; imgID is the
	 * overlay drawable.
	 */
	public FourPosterView1(PosterActivity posterActivity, ArrayList<File> files,int position, int imageSize,int imgID) {
		super(posterActivity);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
		this.posterActivity=posterActivity;
		this.files=files;
		this.position=position;
		this.imageSize=imageSize;
		fontImgWidth=PosterActivity.displaywidth;
		fontImgHeight=PosterActivity.displayheight;
		// Order matters: fontMatrix must exist before setFontBitmap scales it, the overlay must be
		// set before initSourceRect maps slots through it, and imgRect must exist before initPath
		// sizes each photo to its slot.
		initMatrix(imageSize);
		setFontBitmap(imgID);
		initPoints(imageSize);
		initSourceRect();
		initPath();
		// A ViewGroup skips onDraw by default, so this is what makes the photos and overlay
		// appear.
		this.setWillNotDraw(false);
	}
	/**图片初始默认状态*/
	private void initSourceRect(){
		sourceRect=new Rect[imageSize];
		
		int lf,lt,rf,rt;
		// Slot corners in a 1080 by 1920 space, split into columns at x=540 and rows at y=910:
		// top-left, top-right, bottom-left, bottom-right.
		lf=0;
		lt=0;
		rf=540;
		rt=910;
		sourceRect[0]=new Rect(lf, lt, rf, rt);
		
		lf=540;
		lt=0;
		rf=1080;
		rt=910;
		sourceRect[1]=new Rect(lf, lt, rf, rt);
		
		lf=0;
		lt=910;
		rf=540;
		rt=1920;
		sourceRect[2]=new Rect(lf, lt, rf, rt);
		
		lf=540;
		lt=910;
		rf=1080;
		rt=1920;
		sourceRect[3]=new Rect(lf, lt, rf, rt);
		// 按前景图缩放比例换算到屏幕坐标
		float[] scaleInfo = posterActivity.getTranstlateScale(fontBitmap, fontMatrix);
		// Each slot coordinate is divided by the matching factor from getTranstlateScale, x by
		// element 0 and y by element 1, and truncated to int.
		imgRect=new Rect[imageSize];
		imgRect[0]=new Rect(((int)(sourceRect[0].left/scaleInfo[0])), ((int)(sourceRect[0].top/scaleInfo[1])), ((int)(sourceRect[0].right/scaleInfo[0])), ((int)(sourceRect[0].bottom/scaleInfo[1])));
		imgRect[1]=new Rect(((int)(sourceRect[1].left/scaleInfo[0])), ((int)(sourceRect[1].top/scaleInfo[1])), ((int)(sourceRect[1].right/scaleInfo[0])), ((int)(sourceRect[1].bottom/scaleInfo[1])));
		imgRect[2]=new Rect(((int)(sourceRect[2].left/scaleInfo[0])), ((int)(sourceRect[2].top/scaleInfo[1])), ((int)(sourceRect[2].right/scaleInfo[0])), ((int)(sourceRect[2].bottom/scaleInfo[1])));
		imgRect[3]=new Rect(((int)(sourceRect[3].left/scaleInfo[0])), ((int)(sourceRect[3].top/scaleInfo[1])), ((int)(sourceRect[3].right/scaleInfo[0])), ((int)(sourceRect[3].bottom/scaleInfo[1])));
		
		// Replaces the array made in initPoints with each slot's top-left corner, which ACTION_UP
		// later uses as the photo's reset position.
		startPoint=new PointF[imageSize];
		startPoint[0] = new PointF(imgRect[0].left, imgRect[0].top);
		startPoint[1] = new PointF(imgRect[1].left, imgRect[1].top);
		startPoint[2] = new PointF(imgRect[2].left, imgRect[2].top);
		startPoint[3] = new PointF(imgRect[3].left, imgRect[3].top);
	}
	/**初始化坐标点*/
	private void initPoints(int len){
		// Its entries are replaced later in construction, so initial zeros matter only if the call
		// order changes.
		downPoint = new PointF(0, 0);
		startPoint=new PointF[len];
		for (int i = 0; i < len; i++) {
			startPoint[i] = new PointF(0, 0);
		}
	}
	/**
	 * 初始化图片变化矩阵
	 * @param len 矩阵数量
	 */
	private void initMatrix(int len){
		fontMatrix=new Matrix();
		matrix = new Matrix[len];
		for(int i=0;i<len;i++){
			matrix[i]=new Matrix();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each photo is clipped to its slot so the overflow of a zoomed or dragged photo stays
		// hidden; save and restore undo the clip before the next slot, and the overlay is drawn
		// last so it sits on top.
		Paint paint = new Paint();
		for(int i=0;i<imageSize;i++){
			canvas.save();
			canvas.clipRect(imgRect[i]);
			canvas.drawBitmap(dscBitmap[i], matrix[i], paint);
			canvas.restore();
		}
		canvas.drawBitmap(fontBitmap, fontMatrix, paint);
		
	}
	float[] startScale;
	private void initPath(){
		// Decodes in two passes: the first reads only the file's dimensions, and the second
		// decodes a subsampled bitmap sized for the slot.
		startScale = new float[imageSize];
		dscBitmap=new Bitmap[imageSize];
		for(int i=0;i<imageSize;i++){
			String imgPath=files.get(i).getPath();
			BitmapFactory.Options opt;
			opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opt);

			int bmpWdh = opt.outWidth;
			int bmpHgt = opt.outHeight;
			// The sample size comes from the file's full size and the on-screen slot size, so
			// large photos decode smaller.
			int size = caculateSampleSize(bmpWdh, bmpHgt, imgRect[i].width(), imgRect[i].height());

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = size;

			dscBitmap[i] = BitmapFactory.decodeFile(imgPath, opt);
			if (dscBitmap[i] == null) {
				// Unreadable image: an empty placeholder keeps the slot blank.
				dscBitmap[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			// Start point is reset to the slot's top-left before fitting, so setMatrix places the
			// photo relative to the slot.
			startPoint[i].x=imgRect[i].left;
			startPoint[i].y=imgRect[i].top;
			setMatrix(matrix[i], imgRect[i].width(), imgRect[i].height(), dscBitmap[i].getWidth(), dscBitmap[i].getHeight(),startPoint[i],i);
		}
	}
	/**
	 * Keeps the width ratio when it is the larger one.
	 * Otherwise it uses the height ratio. For example, a 360x606 slot with a 400x800 bitmap gives
	 * 0.9 and 0.757, so 0.9 is kept. The scaled height of 720 is then shifted up by (606-720)/2 =
	 * -57.
	 */
	private void setMatrix(Matrix matrix,int showWidth,int showHeight,int factWidth,int factHeight,PointF imgStartPoint,int index){
		float scaleWidth = (float) showWidth / factWidth;  
		float scaleHeight = (float)showHeight/factHeight;  
		if(scaleWidth>scaleHeight)
			;
		else if(scaleWidth>scaleHeight&&scaleWidth>1&&scaleHeight>1)
			;
		else
			scaleWidth=scaleHeight;
		matrix.postScale(scaleWidth, scaleWidth);  
		startScale[index]=scaleWidth;
		// Translating after the scale keeps the offset in screen pixels rather than scaled units.
		matrix.postTranslate(imgStartPoint.x,imgStartPoint.y);
		// Centres the overflowing axis: the excess is split so half hangs off each side of the
		// slot.
		if(factWidth*scaleWidth>showWidth)
			matrix. postTranslate((showWidth-factWidth*scaleWidth)/2, 0);

		if(factHeight*scaleWidth>showHeight)
			matrix. postTranslate(0, (showHeight-factHeight*scaleWidth)/2);
	}

	private void FontMatrix(Matrix matrix,int optWidth,int optHeight){
		// Stretches the overlay on each axis independently to the display size plus 5 pixels, so
		// its aspect ratio is not kept.
		float scaleWidth = ((float)fontImgWidth+5)/optWidth;    
		float scaleHeight = ((float)fontImgHeight+5)/optHeight;    
		matrix.postScale(scaleWidth, scaleHeight);
	}

	private int caculateSampleSize(int picWdh, int picHgt, int showWdh,
			int showHgt) {
		// Rounds the smaller integer ratio down to the largest power of two strictly below it,
		// minimum 1. Example: 4000x3000 into 540x910 gives ratios 7 and 3, min 3; i goes 2 to 4
		// and stops, giving 2. A ratio of exactly 4 also gives 2.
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
		// The overlay bitmap's own size sets the scale that makes it fill the display.
		int bmpWdh = fontBitmap.getWidth(), bmpHgt = fontBitmap.getHeight();
		FontMatrix(fontMatrix, bmpWdh, bmpHgt);
	}


	/**
	 * 检测选择的图片
	 */
	private int  getDragSelectImage(float pointX,float pointY){
		// Bounds are inclusive and neighbouring slots share edges, so a touch on a shared edge
		// picks the later slot; with no match it returns currentImageIndex unchanged, which is -1
		// after any ACTION_UP.
		for(int i=0;i<imageSize;i++){ 
			if(imgRect[i].left<=pointX&&pointX<=imgRect[i].right
					&&imgRect[i].top<=pointY&&pointY<=imgRect[i].bottom){
				currentImageIndex=i;
			}
		}
		return currentImageIndex;
	}
	/**
	 * 检测选择的图片
	 */
	private int  getZOOMSelectImage(float pointX1,float pointY1,float pointX2,float pointY2){
		// Matches only a slot holding both fingers; the caller sets currentImageIndex to -1 first,
		// so a pinch spanning two slots selects nothing.
		for(int i=0;i<imageSize;i++){  
			if(imgRect[i].left<=pointX1&&pointX1<=imgRect[i].right
					&&imgRect[i].top<=pointY1&&pointY1<=imgRect[i].bottom
					&&imgRect[i].left<=pointX2&&pointX2<=imgRect[i].right
					&&imgRect[i].top<=pointY2&&pointY2<=imgRect[i].bottom){
				currentImageIndex=i;
			}
		}
		return currentImageIndex;
	}
	/** 计算两个触摸点之间的距离**/  
	private float spacing(MotionEvent event) {  
		float x = event.getX(0) - event.getX(1);  
		float y = event.getY(0) - event.getY(1);  
		return (float) Math.sqrt(x * x + y * y);  
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits so the POINTER_DOWN and POINTER_UP cases match for
		// any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {  

		// 触屏拖动  
		case MotionEvent.ACTION_DOWN:  
			ActionMode = DRAG;  
			downPoint.x = event.getX();  
			downPoint.y = event.getY();  
			currentImageIndex=getDragSelectImage(downPoint.x,downPoint.y);
			break;  

		// 触屏放开  
		case MotionEvent.ACTION_UP:  
			// After a plain drag, the photo is pushed back so that no edge of the slot is left
			// uncovered.
			if (ActionMode == DRAG && currentImageIndex != -1) { 
				float[] imageInfo_0= new float[9];//矩阵参数
				matrix[currentImageIndex].getValues(imageInfo_0);
				float tempStartX = imageInfo_0[Matrix.MTRANS_X];
				float tempStartY = imageInfo_0[Matrix.MTRANS_Y];
				// Height uses MSCALE_X too, because every scale applied here is uniform.
				float tempWidth = dscBitmap[currentImageIndex].getWidth() * imageInfo_0[Matrix.MSCALE_X];
				float tempHeight = dscBitmap[currentImageIndex].getHeight() * imageInfo_0[Matrix.MSCALE_X];
				float tempEndX = tempStartX + tempWidth;
				float tempEndY = tempStartY + tempHeight;

				// Example: a photo starting at x=30 with the slot's left at 0 is moved 30 left, so
				// its left edge meets the slot edge.
				if (tempStartX > imgRect[currentImageIndex].left) {
					matrix[currentImageIndex].postTranslate(imgRect[currentImageIndex].left - tempStartX, 0);
				}
				if (tempStartY > imgRect[currentImageIndex].top) {
					matrix[currentImageIndex].postTranslate(0, imgRect[currentImageIndex].top - tempStartY);
				}
				if (tempEndX < imgRect[currentImageIndex].right) {
					matrix[currentImageIndex].postTranslate(imgRect[currentImageIndex].right - tempEndX, 0);
				}
				if (tempEndY < imgRect[currentImageIndex].bottom) {
					matrix[currentImageIndex].postTranslate(0, imgRect[currentImageIndex].bottom - tempEndY);
				}
				invalidate();  
			}else if(currentImageIndex != -1){
				float[] imageInfo_1= new float[9];//矩阵参数
				matrix[currentImageIndex].getValues(imageInfo_1);
				if(imageInfo_1[Matrix.MSCALE_X]<startScale[currentImageIndex]){
					float pointX=(imgRect[currentImageIndex].left+imgRect[currentImageIndex].right)/2.0f;
					float pointY=(imgRect[currentImageIndex].top+imgRect[currentImageIndex].bottom)/2.0f;
					// Scales about the slot centre by the ratio needed to return exactly to the
					// fitted scale.
					matrix[currentImageIndex].postScale(startScale[currentImageIndex]/imageInfo_1[Matrix.MSCALE_X], startScale[currentImageIndex]/imageInfo_1[Matrix.MSCALE_X],pointX,pointY);  
					matrix[currentImageIndex].getValues(imageInfo_1);
					float tempStartX = imageInfo_1[Matrix.MTRANS_X];
					float tempStartY = imageInfo_1[Matrix.MTRANS_Y];
					// Then moves the photo's top-left back to the slot's start point, resetting
					// the pan as well.
					matrix[currentImageIndex].postTranslate(startPoint[currentImageIndex].x-tempStartX, (startPoint[currentImageIndex].y/1-tempStartY));
					invalidate();
				}
			}
			// Both are cleared so the next gesture must pick a slot again.
			ActionMode = NONE;  
			currentImageIndex=-1;
			break; 

		// 两触点 缩放  
		case MotionEvent.ACTION_POINTER_DOWN:  
			// Cleared first so getZOOMSelectImage returns -1 when no single slot holds both
			// fingers.
			currentImageIndex=-1;
			ActionMode = ZOOM;  
			currentImageIndex=getZOOMSelectImage(event.getX(0),event.getY(0),event.getX(1), event.getY(1));
			// 两个手指的开始距离  
			originalDis = spacing(event);  
			isDoublePoint=true;
			break;  

		case MotionEvent.ACTION_POINTER_UP:  
			// Lifting either finger stops zooming, but ActionMode stays ZOOM, so the remaining
			// finger cannot drag.
			isDoublePoint=false;
			break;

			//多点拨动，触点不是(0,0)时，就要减去这个差  
		case MotionEvent.ACTION_MOVE:  
			/**正在操作图片*/  
			if (ActionMode == DRAG&&currentImageIndex != -1) {  
				// downPoint is updated only when the photo moves, so the 5 px threshold applies to
				// the travel since the last step.
				float disX = event.getX() - downPoint.x;  
				float disY = event.getY() - downPoint.y;  
				//拿到了此处的坐标  
				// 避免和双击冲突,大于5f才算是拖动  
				if (Math.abs(disX) > 5f|| Math.abs(disY) > 5f) {  
					// 横向、纵向位置变化  
					// 图片移动  
					//用矩阵操作之
					matrix[currentImageIndex].postTranslate(disX, disY);
					downPoint.x = event.getX();  
					downPoint.y = event.getY();  
					invalidate();  
				}  
			} 

			else if (ActionMode == ZOOM&&currentImageIndex!=-1&&isDoublePoint) {  
				// 两个手指滑动后的距离  
				lastDis = spacing(event);  
				// 滑动的距离作为缩放倍率  
				float scale = lastDis / originalDis;   

				// Example: the distance going from 200 to 220 scales by 1.1, about the slot centre
				// rather than the fingers.
				matrix[currentImageIndex].postScale(scale, scale, (imgRect[currentImageIndex].left+imgRect[currentImageIndex].right)/2.0f, (imgRect[currentImageIndex].top+imgRect[currentImageIndex].bottom)/2.0f);  
				invalidate();  
				// Storing the new distance makes the next move scale relative to this one, so the
				// steps multiply into the total zoom.
				originalDis = lastDis;  
			} 
			break;
		}  
		return true;
	}


}

/*
 * Draws a round colour swatch whose fill comes from a colour resource. When selected, it paints a
 * white disc and then a coloured disc smaller by the border width, which leaves a white ring.
 * onMeasure always forces the view to a square, and the image content is drawn on top inside the
 * padding.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

public class RoundColorImageView  extends ImageView {
	private final RectF bgRectf = new RectF();
	private final Paint zonePaint = new Paint();
	private boolean isSelected;//是否选中   
	private int colorId;//填充颜色的资源id
	/**
	 * Given in dp and converted to pixels by the screen density in the constructor; at density 3
	 * the border and padding both become 6 px.
	 */
	private float rect_adius=2;//边框
	private float rect_padding=2;//内边距
	 public RoundColorImageView(Context context, int colorId,int width) {
         super(context);
         this.colorId=colorId;
         zonePaint.setAntiAlias(true); 
///////////////外部布局--------------外框Rectf
         bgRectf.set(0, 0, width, width);         
//////////////内部布局
         float scale=getResources().getDisplayMetrics().density;   
         rect_adius=rect_adius*scale;
         rect_padding=rect_padding*scale;
         int padding=(int) rect_padding;
         setPadding(padding, padding, padding, padding);
	 }
	 public boolean getItemSelected() {  	     
		return isSelected;
	}
	 @Override
	 protected void onDraw(Canvas canvas) {
/////////////////圆形
		 if (isSelected) {          
              zonePaint.setColor(Color.WHITE);
              // The circle is centred at half the given width and fills it.
              canvas.drawCircle(bgRectf.right / 2,bgRectf.bottom / 2, bgRectf.right / 2 ,zonePaint);
              zonePaint.setColor(getResources().getColor(colorId));
              // Shrinking the radius by the border width lets the white disc show as a ring.
              canvas.drawCircle(bgRectf.right / 2,bgRectf.bottom / 2, bgRectf.right / 2-rect_adius ,zonePaint);
		 }else{
             zonePaint.setColor(getResources().getColor(colorId));
             canvas.drawCircle(bgRectf.right / 2,bgRectf.bottom / 2, bgRectf.right / 2 ,zonePaint);
		 }
         // The image draws after the circle, so it sits on top.
         super.onDraw(canvas);
         canvas.save();
         canvas.restore();
     }
	 
     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          // getDefaultSize returns the spec's size for AT_MOST and EXACTLY and returns 0 for
          // UNSPECIFIED.
          setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
          int childWidthSize = getMeasuredWidth();
          int childHeightSize = getMeasuredHeight();
          
          // When both sides are non-zero the smaller wins, so 120x80 becomes 80x80. Otherwise the
          // non-zero side is used, so 0x80 also becomes 80x80.
          if (childWidthSize != 0 && childHeightSize != 0 ) {
        	  heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(childWidthSize, childHeightSize), MeasureSpec.EXACTLY);
          }else{
        	  heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidthSize, childHeightSize), MeasureSpec.EXACTLY);
          }
          
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }

     public void setItemSelected(boolean isSelected) {
         this.isSelected = isSelected;
         // Redraws so the ring appears or disappears at once.
         invalidate();
     }	 
}

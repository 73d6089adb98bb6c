/*
 * Builds a full-screen, vertically centered LinearLayout shown when the network cannot be reached:
 * a scaled picture, then three text lines, each preceded by a white spacer. The constructor loads
 * the three strings and computes scale from MainUtils.wWidth before calling the add methods. Each
 * add method appends a child, so the order of those calls is the on-screen order. addTopView must
 * run before addCenterView and addBottomView because it sets the padding field they reuse. recycle
 * releases the bitmap that the constructor decoded into resourceBitmap.
 */
package com.lz.imageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.util.MainUtils;

import java.io.IOException;
import java.io.InputStream;

public class NoWifiPage extends LinearLayout{

	private ImageView imageView ;
	private TextView topView,centerView,bottomView ;
	private Bitmap resourceBitmap;
	/**
	 * Ratio of screen width to the design width; the image and spacer pixel sizes are multiplied
	 * by it, while text sizes stay in dip.
	 */
	private float scale;
    private String topString,centerString,bottomString;
    private float mainWidth ;
    /**
     * Horizontal padding computed by addTopView from the top line's width, so the center and
     * bottom text wrap within roughly the same box.
     */
    private int padding ;
    private Activity activity ;
    
	public NoWifiPage(Activity activity) {
		super(activity);
		setOrientation(LinearLayout.VERTICAL);
		this.activity = activity ;
		resourceBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.album_no_wifi);
		setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		setGravity(android.view.Gravity.CENTER);
		topString = getResources().getString(R.string.net_error_connect_topstring);
		centerString = getResources().getString(R.string.net_error_connect_centerstring);
		bottomString = getResources().getString(R.string.net_error_connect_bottomstring);
		// Example: wWidth 720 gives scale 0.667, so an 80px spacer becomes (int)53.3 = 53px.
		mainWidth = 1.0f * MainUtils.wWidth ;
		// layout is designed for a 1080px wide screen
		scale = mainWidth / (1080 *1.0f);
		
		addImageView();
		addSpace();
		addTopView();
		addSpace();
		addCenterView();
		addSpace();
		addBottomView();
	}
	private void addImageView(){
		// Decoded as RGB_565 through decodeBitmap, and sized to the bitmap's pixel size times
		// scale; e.g. a 300x200 image with wWidth 540 (scale 0.5) gives a 150x100 view, and
		// CENTER_INSIDE fits the image without cropping.
		Bitmap resourceBitmap = decodeBitmap(R.drawable.album_no_wifi);
		int resourceBitmapWidth = resourceBitmap.getWidth();
		int resourceBitmapHeight = resourceBitmap.getHeight();
		imageView = new ImageView(activity);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((int)(resourceBitmapWidth*scale), (int)(resourceBitmapHeight*scale));
		imageView.setLayoutParams(imgParams);
		imageView.setImageBitmap(resourceBitmap);
		addView(imageView);
	}
	private void addSpace(){
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setBackgroundColor(Color.WHITE);
		int spaceHeight = (int)(80f*scale);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight);
		linearLayout.setLayoutParams(linearParams);
		addView(linearLayout);
	}
	private void addTopView(){
		topView = new TextView(activity);
		topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		topView.getPaint().setFakeBoldText(true);
		topView.setIncludeFontPadding(false);
		topView.setTextColor(0xff7d8089);
		topView.setText(topString);
		// Text width plus 5px of slack; the padding then centers a box of that width, e.g.
		// mainWidth 1080 and a measured width of 495 give (1080-500)/2 = 290 on each side, so
		// longer text in the lines below wraps at that width.
		int topViewWidth = (int)topView.getPaint().measureText(topString)+5;
		padding = (int)((mainWidth-topViewWidth)/2f) ;
		topView.setPadding(padding, 0, padding, 0);
		topView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(topView);
	}
	private void addCenterView(){
		centerView = new TextView(activity);
		centerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		centerView.setIncludeFontPadding(false);
		centerView.setTextColor(0xff9c9b9b);
		centerView.setText(centerString);
		// Uses the padding set by addTopView; if this ran first, padding would still be 0 and the
		// text would span the full width.
		centerView.setPadding(padding, 0, padding, 0);
		centerView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(centerView);
	}
	private void addBottomView(){
		bottomView = new TextView(activity);
		bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bottomView.setIncludeFontPadding(false);
		bottomView.setTextColor(0xff6d6c6c);
		bottomView.setText(bottomString);
		// Width of a two-character sample string at 14dip; the left padding shrinks by three
		// quarters of it and the right padding by all of it, e.g. padding 290 and width 40 give
		// left 260 and right 250, a slightly wider box shifted right.
		int wordWidth = (int) bottomView.getPaint().measureText("网络");
		bottomView.setPadding(padding-(int)(wordWidth*0.75), 0, padding-wordWidth, 0);
		bottomView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(bottomView);
	}
	
	/**
	 * Multiplies by display density and adds 0.5 so that an int cast rounds to the nearest pixel,
	 * e.g. 10dp at density 2.0 gives 20.5.
	 */
	private float dip2px(float dpValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (dpValue * scale + 0.5f);
    }
	/**
	 * Decodes a raw resource as RGB_565, two bytes per pixel with no alpha, marked purgeable and
	 * shareable; returns null when the stream cannot be decoded, and on an IOException it prints
	 * the trace and returns whatever was assigned before.
	 */
	public Bitmap decodeBitmap(int res){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		Bitmap tempbitmap = null;
		InputStream is;
		try {
			is = getResources().openRawResource(res);
			tempbitmap = BitmapFactory.decodeStream(is,null,opt);
			is.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return tempbitmap;
	}
	/**
	 * Can be called more than once: the null and isRecycled checks make later calls do nothing.
	 */
	public void recycle(){
		if(resourceBitmap != null && !resourceBitmap.isRecycled()){
			resourceBitmap.recycle();
			resourceBitmap = null ;
		}
	}
}

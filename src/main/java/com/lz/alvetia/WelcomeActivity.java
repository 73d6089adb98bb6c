/*
 * Full-screen pager of help pages in a MyScrollLayout with one dot per page, where the disabled
 * dot marks the current page. The "webpage" extra of the starting intent sets the mode: "welcome"
 * hides the close button and opens MainActivity once the user reaches the last page, while "help"
 * removes the last page and shows a close button that finishes the activity. onCreate decodes five
 * page backgrounds, reads the mode and only then calls setupViews, which branches on it; onDestroy
 * recycles the bitmaps.
 */
package com.lz.alvetia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class WelcomeActivity extends BaseActivity implements
		MyScrollLayout.PageChangeListener {

	private MyScrollLayout scrollLayout;
	private ImageView[] dots;
	private int pageCount;
	private int currentPage;
	private ImageView closeButton;
	private RelativeLayout page1Layout, page2Layout, page3Layout, page4Layout,page5Layout;
	private Bitmap helpBitmaps[];
	/**
	 * Must be read from the intent before setupViews runs; any value other than "welcome" or
	 * "help" keeps every page and dot and leaves the close button as the layout defines it.
	 */
	private String mode = "";

	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.welcome_closed:
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 加载每一页及其小圆点
	 */
	private void setupViews() {
		scrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.llayout);

		closeButton = (ImageView) findViewById(R.id.welcome_closed);
		closeButton.setOnClickListener(closeListener);

		// Example: if the layout holds five pages, help mode drops page 4 and keeps dots 0 to 3,
		// while welcome mode keeps five pages but fills only dots 0 to 3, leaving dots[4] null;
		// goToPage never touches it because reaching page 4 opens MainActivity.
		pageCount = scrollLayout.getChildCount();
		if (mode.equals("welcome")) {
			closeButton.setVisibility(View.GONE);
		} else if (mode.equals("help")) {
			scrollLayout.removeViewAt(pageCount - 1);
			closeButton.setVisibility(View.VISIBLE);
			pageCount = pageCount - 1;
		}

		dots = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			// 欢迎模式下最后一页没有小圆点
			if (!mode.equals("welcome") || i != pageCount - 1) {
				// Dots are taken from pointLayout by position, so it needs at least as many
				// children as there are dotted pages.
				dots[i] = (ImageView) pointLayout.getChildAt(i);
				dots[i].setEnabled(true);
				dots[i].setTag(i);
			}
		}

		currentPage = 0;
		dots[currentPage].setEnabled(false);
		scrollLayout.setPageListener(this);
	}

	/**
	 * 打开主界面
	 */
	private void openMainActivity() {
		Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
		// Forwards the incoming extras, the mode among them, to MainActivity.
		if (this.getIntent().getExtras() != null) {
			i.putExtras(this.getIntent().getExtras());
		}
		startActivity(i);
		finish();
	}

	/**
	 * 设置当前页的小圆点，欢迎模式下滑到最后一页时打开主界面
	 * @param index
	 *            页的值
	 */
	private void goToPage(int index) {
		// Out-of-range indexes and the page already shown are ignored, so repeated notifications
		// change nothing.
		if (index < 0 || index > pageCount - 1 || currentPage == index) {
			return;
		}

		if (mode.equals("welcome") && index == pageCount - 1) {
			openMainActivity();
		} else {

			dots[currentPage].setEnabled(true);
			dots[index].setEnabled(false);
			currentPage = index;
		}
	}

	/**
	 * 实现PageChangeListener接口，该方法用于当前页被改变时被调用并传递改变的值
	 */
	@Override
	public void onPageChanged(int index) {
		// 设置当前页的小圆点.
		goToPage(index);
	}
	
	

   public Bitmap loadHelpBitmap(int res) {
	   //尝试加载位图，并设置一些选项
	   BitmapFactory.Options options = new BitmapFactory.Options();
	   options.inPreferredConfig = Bitmap.Config.RGB_565; 
	   options.inInputShareable = true;
	   options.inPurgeable = true;
	   // A sample size of 2 halves width and height; with RGB_565 at 2 bytes per pixel, a 720 x
	   // 1280 image decodes to 360 x 640, or 460,800 bytes. The result is null if decoding fails.
	   options.inSampleSize = 2;
		   
	   InputStream is;
	   Bitmap result = null;
	   try {
		is = getResources().openRawResource(res);
		result = BitmapFactory.decodeStream(is, null, options);
		is.close();
	} catch (IOException e) {
		e.printStackTrace();
	}

	   return result;
}
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   
	   this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   setContentView(R.layout.welcome);
	   	   
	  page1Layout = (RelativeLayout) findViewById(R.id.help01_back);
	  page2Layout = (RelativeLayout) findViewById(R.id.help02_back);
	  page3Layout = (RelativeLayout) findViewById(R.id.help03_back);
	  page4Layout = (RelativeLayout) findViewById(R.id.help04_back);
	  page5Layout = (RelativeLayout) findViewById(R.id.help05_back);

	  //设置每一张页面图片
	  helpBitmaps = new Bitmap[5];
	  this.helpBitmaps[0]=this.loadHelpBitmap(R.drawable.help01);
	  this.helpBitmaps[1]=this.loadHelpBitmap(R.drawable.help02);
	  this.helpBitmaps[2]=this.loadHelpBitmap(R.drawable.help03);
	  this.helpBitmaps[3]=this.loadHelpBitmap(R.drawable.help04);
	  this.helpBitmaps[4]=this.loadHelpBitmap(R.drawable.help05);

	  page1Layout.setBackgroundDrawable(new BitmapDrawable(this.helpBitmaps[0]));
	  page2Layout.setBackgroundDrawable(new BitmapDrawable(this.helpBitmaps[1]));
	  page3Layout.setBackgroundDrawable(new BitmapDrawable(this.helpBitmaps[2]));
	  page4Layout.setBackgroundDrawable(new BitmapDrawable(this.helpBitmaps[3]));
	  page5Layout.setBackgroundDrawable(new BitmapDrawable(this.helpBitmaps[4]));
	   
	   // getExtras() must be non-null here, so this activity has to be started with an intent
	   // carrying extras.
	   mode = this.getIntent().getExtras().getString("webpage");

	   setupViews();
   }
   
   @Override
protected void onDestroy() {
		super.onDestroy();
		// Each entry is checked for null and for earlier recycling, since a failed decode leaves
		// an entry null.
		if(this.helpBitmaps!= null && this.helpBitmaps.length>0){
			for(int i=0;i<this.helpBitmaps.length;i++){
				if(this.helpBitmaps[i]!=null && !this.helpBitmaps[i].isRecycled()){
					this.helpBitmaps[i].recycle();
				}
			}
		}
	}
}

/*
 * Shows one image, whose URL comes from the touxiang extra, in a full-screen view. A cached copy
 * shows at once; otherwise a placeholder shows until the loader's callback sets it. A loading
 * dialog closes itself after one second, whether or not the image has come. Any touch closes the
 * screen.
 */
package com.lz.social.mine;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.network.ImageLoader;

public class ImageShower extends BaseActivity {
	ImageView imageView;
	ImageLoader imageLoader;
	String imageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshower);

		imageUrl = this.getIntent().getExtras().getString("touxiang");

		imageView = (ImageView) findViewById(R.id.bigimage);
		imageLoader = new ImageLoader();
	
		// onCreate is already on the UI thread, so runOnUiThread runs this block at once.
		this.runOnUiThread(new Runnable(){
			public void run(){
				Drawable cachedImage = imageLoader.loadDrawable(ImageShower.this,imageUrl,
						new ImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageView != null && imageDrawable != null) {
									imageView.setImageDrawable(imageDrawable);
								}
							}
				});
				if (cachedImage == null) {
					imageView.setImageResource(R.drawable.face);
				} else {
					imageView.setImageDrawable(cachedImage);
				}
			}
		});

		final ImageLoadingDialog imageLoadingDialog = new ImageLoadingDialog(
				this);
		imageLoadingDialog.setCanceledOnTouchOutside(false);
		imageLoadingDialog.show();

		// The dialog is dismissed after 1000 ms by timer, not when the image arrives.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				imageLoadingDialog.dismiss();
			}
		};
		handler.postDelayed(runnable, 1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}

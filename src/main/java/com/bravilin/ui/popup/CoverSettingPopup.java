/*
 * A popup showing the magazine cover with OK, Cancel and a tappable thumbnail. Tapping the
 * thumbnail dismisses and hands the ImageView to the editing activity's selectCover with 640 and
 * 360; a picked image is supplied through setUrl as newUrl. OK promotes a non-empty newUrl to
 * oldUrl and reports it under "url"; Cancel discards it.
 */
package com.bravilin.ui.popup;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;

/**
 * 封面设置
 */
public class CoverSettingPopup extends PopupWindow{

	private View conentView;
	private Button btn_cancel,btn_ok;
	private ImageView img_thumb;

	private MagazineEditActivity context;
	private DisplayImageOptions options;
	/**
	 * Set when a thumbnail tap starts a pick; setUrl, OK and Cancel clear it.
	 */
	private boolean isSeleted = false;
	/**
	 * oldUrl is the committed cover; newUrl is a pending pick not yet confirmed.
	 */
	private String oldUrl  = "";
	private String newUrl = "";
	MagazineMenuPopup.MyCompleteListener completeListener;

	public CoverSettingPopup(MagazineEditActivity context,String oldUrl) {
		super(context);
		this.context = context;
		this.oldUrl = oldUrl;

		// Images are cached on disk but not in memory, decoded as RGB_565 (2 bytes per pixel, no
		// alpha) and subsampled by an integer factor.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		inflateView();
	}

	/**
	 * Sends oldUrl, so OK without a new pick re-sends the existing cover, which may be empty.
	 */
	private void complete(){
		if (completeListener!=null) {
			Bundle bundle = new Bundle();
			bundle.putString("url", oldUrl);
			completeListener.onComplete(bundle);
		}
		dismiss();
	}

	private void initView(){
		btn_cancel = (Button) conentView.findViewById(R.id.magazine_cover_cancel);
		btn_ok = (Button) conentView.findViewById(R.id.magazine_cover_ok);
		img_thumb = (ImageView) conentView.findViewById(R.id.magazine_cover_image);

		btn_cancel.setOnClickListener(clickListener);
		btn_ok.setOnClickListener(clickListener);
		img_thumb.setOnClickListener(clickListener);

		// With no cover the layout's own image stays in place.
		if (!ImageUtils2.isEmpty(oldUrl)) {
			ImageLoader.getInstance().displayImage(oldUrl, img_thumb, options);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	protected void inflateView(){
		conentView = LayoutInflater.from(context).inflate(R.layout.pop_magazine_cover_setting,null);
		setContentView(conentView);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);

		initView();
	}

	public boolean isSeleted() {
		return isSeleted;
	}

	public void setCompleteListener(MagazineMenuPopup.MyCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	public void setUrl(String newUrl){
		this.newUrl = newUrl;
		isSeleted = false;
	}

	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.magazine_cover_ok:
				// An empty newUrl keeps the current cover.
				if (!ImageUtils2.isEmpty(newUrl)) {
					oldUrl = newUrl;
				}
				isSeleted = false;
				complete();
				break;
			case R.id.magazine_cover_cancel:
				// Reverts the pending pick. An empty cover falls back to the add placeholder image.
				newUrl = oldUrl;
				isSeleted = false;
				if (ImageUtils2.isEmpty(oldUrl)) {
					img_thumb.setImageResource(R.drawable.magazine_cover_add);
				}else {
					ImageLoader.getInstance().displayImage(oldUrl, img_thumb, options);
				}
				dismiss();
				break;
			case R.id.magazine_cover_image:
				// The popup closes before selectCover opens the picking flow, and the flag marks
				// that a pick is in progress.
				dismiss();
				isSeleted = true;
				context.selectCover(img_thumb, options,640,360);
				break;
			default:
				break;
			}
		}
	};
}

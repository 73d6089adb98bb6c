/*
 * Dialog that shows a title and a layout built by the caller inside a scrolling container, and
 * closes when the user touches outside it.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lz.R;

public class MoreTagDialog extends Dialog {
	private String title;
	Context context;
	AddMusicDialog.MusicCallBack callBack;
	LinearLayout contentLayout;
	
	public MoreTagDialog(Context context, LinearLayout linlay, String title) {
		super(context, R.style.ContentOverlay);
		this.context = context;
		this.contentLayout = linlay;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_tag);
		setCanceledOnTouchOutside(true);
		
		TextView titView = (TextView)findViewById(R.id.more_tag_title);
		titView.setText(title);
		
		ScrollView contentlay = (ScrollView)findViewById(R.id.more_tag_lay);
		// A ScrollView holds one direct child, so the supplied layout is its only content; it must
		// not already have a parent when the dialog is created.
		contentlay.addView(contentLayout);
		
		this.getWindow().setBackgroundDrawable(new BitmapDrawable());

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
}

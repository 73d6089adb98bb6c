/*
 * Lets the user type a background music name or pick one. The choose button opens a system chooser
 * for audio/mp3 content from the hosting Activity. OK hands the field's text to the registered
 * MusicCallBack, and cancel just closes. The chooser's result goes to the Activity with request
 * code 201, not to this dialog, so putting the picked name into the field has to go through
 * setText.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lz.R;

public class AddMusicDialog extends Dialog {

	/**
	 * The request code passed to startActivityForResult; the host Activity's result handler
	 * receives it to recognise this chooser.
	 */
	private static final int FILECHOOSER_RESULTCODE = 201;
	Context context;
	Button choose;
	Button ok;
	Button cancel;
	EditText musicText;
	MusicCallBack callBack;
	String bgMusic;

	public AddMusicDialog(Context context, String bgMusic) {
		super(context, R.style.ContentOverlay);
		this.context = context;
		this.bgMusic = bgMusic;
	}

	/**
	 * 回调接口
	 */
	public interface MusicCallBack {
		public void callBack(String musicName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_add_music);
		this.getWindow().setBackgroundDrawable(new BitmapDrawable());
		this.choose = (Button) findViewById(R.id.share_music_local);
		this.ok = (Button) findViewById(R.id.share_music_ok);
		this.cancel = (Button) findViewById(R.id.share_music_cancel);
		this.musicText = (EditText) findViewById(R.id.share_music_edit);
		this.musicText.setText(bgMusic);
		this.choose.setOnClickListener(listener);
		this.ok.setOnClickListener(listener);
		this.cancel.setOnClickListener(listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 点击事件响应
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_music_local:
				Intent intent = new Intent(
						Intent.ACTION_GET_CONTENT);
				intent.setType("audio/mp3");
				// The cast below requires the constructor's context to be an Activity.
				// CATEGORY_OPENABLE limits results to content that can be opened as a stream.
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				((Activity) context)
						.startActivityForResult(Intent
								.createChooser(intent, "File Chooser"),
								FILECHOOSER_RESULTCODE);

				break;
			case R.id.share_music_ok:
				// With no callback registered, OK only dismisses and the typed text is dropped.
				if (callBack != null) {
					callBack.callBack(musicText.getText().toString());
				}
				dismiss();
				break;
			case R.id.share_music_cancel:
				dismiss();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 设置回调
	 */
	public void setCallBack(MusicCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * musicText is assigned in onCreate, so this must only be called after the dialog has been
	 * created.
	 */
	public void setText(String text) {
		musicText.setText(text);
	}
}

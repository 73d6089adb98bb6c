/*
 * Gives fragments a handler that forwards every message to handlerMessage, one replaceable
 * progress dialog in mDialog, and a helper that swaps a view's background for an error image;
 * subclasses post results to getHandler() and override handlerMessage.
 */
package com.bravilin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lz.R;

/**
 * Fragment 基类，与 BaseActivity 相同的 Handler、进度框和出错背景。
 */
public class BaseFragment extends Fragment {

	protected Dialog mDialog;

	/**
	 * Created with the fragment, so it binds to the looper of the thread that constructs the
	 * fragment.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handlerMessage(msg);
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * 处理mHandler收到的消息，子类需重写。
	 */
	protected void handlerMessage(Message msg) {
		throw new RuntimeException("You need overwrite handlerMessage method!");
	}

	public void dismissDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	public void showProgress(Activity activity) {
		// Closes any earlier dialog first so only one stays in mDialog.
		dismissDialog();
		mDialog = new AlertDialog.Builder(activity).create();
		mDialog.show();
		// Set after show() so the loading layout replaces the dialog's own content.
		mDialog.setContentView(R.layout.dialog_loading_process);
	}

	public void setErrorBackground(View view, boolean error) {
		if (view != null) {
			if (error) {
				view.setBackgroundResource(R.drawable.loading_failed);
			} else {
				view.setBackgroundResource(0);
			}
		}
	}
}

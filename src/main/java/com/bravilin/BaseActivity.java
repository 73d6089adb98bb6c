/*
 * Base activity for the app's screens. On creation it locks portrait orientation, removes the
 * title bar, registers itself with the ActivityStack singleton and notifies the push agent if one
 * exists. It holds at most one progress dialog through showProgress and dismissDialog. Its Handler
 * passes every message to handlerMessage, which subclasses must override or the first message
 * throws. The startOtherActivity overloads build explicit intents with optional extras, flags, a
 * request code, or finishing of this screen.
 */
package com.bravilin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.util.ActivityStack;

public class BaseActivity extends FragmentActivity {
	
	public static final String TAG = BaseActivity.class.getSimpleName();

	protected Dialog mDialog;
	
	/**
	 * Created when the activity is constructed, so it is bound to the Looper of that thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				handlerMessage(msg);
		}
	};

	public void dismissDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void finish() {
		// Hides the soft keyboard from the focused view first. If focus disappears between the
		// check and the second getCurrentFocus call, the NullPointerException is ignored and
		// finish still runs.
		try {
			if (this.getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (NullPointerException e) {
		}
		super.finish();
	}

	public Handler getHandler() {
		return mHandler;
	}
	/**
	 * 处理mHandler收到的消息，子类需重写。
	 */
	protected void handlerMessage(Message msg) {
		throw new RuntimeException("You need overwrite handlerMessage method!");
	}
	
	public void moveToLogin() {
		startActivityForResult(new Intent(this,
				RegisterActivity.class), 20000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature only works before any content is set, so a subclass must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStack.getInstance().pushActivity(this);
		if (EZApplication.instance.pushAgent != null)
			EZApplication.instance.pushAgent.onAppStart();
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

	public void showProgress() {
		dismissDialog();
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// An AlertDialog installs its own layout when it is first shown, so the loading layout has
		// to be set after show() or it would be replaced.
		mDialog.setContentView(R.layout.dialog_loading_process);
	}

	public void startOtherActivity(Class<?> activity) {
		startOtherActivity(activity, null);
	}

	public void startOtherActivity(Class<?> activity, Bundle bundle) {
		startOtherActivity(activity, bundle, false);
	}

	public void startOtherActivity(Class<?> activity, Bundle bundle, int what) {
		Intent intent = new Intent();
		intent.setClass(this, activity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// what is the request code returned to onActivityResult; this overload never finishes the
		// current screen.
		startActivityForResult(intent, what);
	}

	public void startOtherActivity(Class<?> activity, Bundle bundle,
			boolean isFinish) {
		Intent intent = new Intent();
		intent.setClass(this, activity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		if (isFinish) {
			finish();
		}
	}

	public void startOtherActivity(Class<?> activity, Bundle bundle, boolean isFinish,int flags) {
		Intent intent = new Intent();
		intent.setClass(this, activity);
		// setFlags replaces any flags already on the intent instead of adding to them.
		intent.setFlags(flags);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		if (isFinish) {
			finish();
		}
	}

}

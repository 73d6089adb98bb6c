package com.lz.imageview;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Popup anchored to a view: subclasses build their content in onCreate() through setContentView,
 * then show it. A tap outside or Back closes it.
 */
public abstract class ActionPopupBase {
	protected View anchor;
	protected PopupWindow window;

	public ActionPopupBase(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void showInCenter(int x, int y) {
		window.showAtLocation(anchor, Gravity.CENTER, x, y);
	}

	/** x from the left edge, y from the bottom edge. */
	public void showInLeft(int x, int y) {
		window.showAtLocation(anchor, Gravity.LEFT | Gravity.BOTTOM, x, y);
	}

	public void showInLeftFade(int x, int y) {
		window.setAnimationStyle(android.R.style.Animation_Toast);
		showInLeft(x, y);
	}

	/** x from the right edge, y from the top edge. */
	public void showInTop(int x, int y) {
		window.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}

package com.lz.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A list of choices shown from the bottom of the screen; tapping one closes the list and hands the
 * item to the listener.
 */
public class ItemPopup {

	public static class PopItem {
		private String text;
		private int index;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	public interface PopItemListener {
		void onClick(View view, PopItem popItem);
	}

	private final Activity activity;
	private PopupWindow window;
	private PopItemListener listener;

	public ItemPopup(Activity activity) {
		this.activity = activity;
	}

	public void setOnItemClickListener(PopItemListener listener) {
		this.listener = listener;
	}

	public void show(View anchor, List<PopItem> items) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		for (final PopItem item : items) {
			TextView tv = new TextView(activity);
			tv.setText(item.getText());
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onClick(v, item);
				}
			});
			root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		window = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public void dismiss() {
		if (window != null)
			window.dismiss();
	}
}

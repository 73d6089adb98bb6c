package com.lz.view;

import android.content.Context;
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
 * A small row of choices shown over the view that was pressed (copy / delete on a chat message).
 * Tapping a choice closes the menu and hands the item to the listener.
 */
public class MenuPopup {

	/** One choice: its title and the type the caller tells the choices apart by. */
	public static class PopupItem {
		private String title;
		private int type;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	public interface OnItemClickListener {
		void onClick(View view, PopupItem item);
	}

	private final Context context;
	private PopupWindow window;
	private OnItemClickListener listener;

	public MenuPopup(Context context) {
		this.context = context;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor, List<PopupItem> items) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setBackgroundColor(Color.DKGRAY);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		for (final PopupItem item : items) {
			TextView tv = new TextView(context);
			tv.setText(item.getTitle());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad * 2, pad, pad * 2, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onClick(v, item);
				}
			});
			root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// centred above the pressed view
		window.showAsDropDown(anchor, (anchor.getWidth() - root.getMeasuredWidth()) / 2,
				-anchor.getHeight() - root.getMeasuredHeight());
	}

	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public void dismiss() {
		if (window != null)
			window.dismiss();
	}
}

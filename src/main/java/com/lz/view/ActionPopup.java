/*
 * Builds a new PopupWindow of tappable text rows on each show and places it at the bottom of the
 * anchor's window. A tap first dismisses the window, then calls the plain item listener and, when
 * the item is an ActionPopupItem, the action-item listener as well, so both can fire for one tap.
 * The dismiss listener runs from the window's own dismiss callback, whether the list closed from a
 * tap, an outside touch or dismiss().
 */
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
 * A list of choices shown from the bottom of the screen (take a photo, pick from the album, save a
 * draft, ...). Tapping a choice closes the list and hands the item to the listener. A caller may
 * keep an object of its own on the popup (setCallback) to find it again when a result comes back.
 */
public class ActionPopup {

	/** One choice: its text, and the index or id the caller tells the choices apart by. */
	public static class PopupItem {
		private String title;
		private int index;
		private int id;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * setText, setLabel and setName all write the same title as setTitle; the last call wins.
		 */
		public void setText(String text) {
			this.title = text;
		}

		public void setLabel(String label) {
			this.title = label;
		}

		public void setName(String name) {
			this.title = name;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	public static class ActionPopupItem extends PopupItem {
	}

	public interface PopupItemClickListener {
		void onClick(View view, PopupItem item);
	}

	public interface ActionPopupItemClickListener {
		void onClick(View view, ActionPopupItem item);
	}

	public interface OnPopupDismissListener {
		void onDismiss();
	}

	private final Activity activity;
	private PopupWindow window;
	private PopupItemClickListener itemListener;
	private ActionPopupItemClickListener actionItemListener;
	private OnPopupDismissListener dismissListener;
	/**
	 * The popup never reads this itself; it only holds what setCallback stored until getCallback
	 * returns it.
	 */
	private Object callback;

	public ActionPopup(Activity activity) {
		this.activity = activity;
	}

	public void show(View anchor, List<? extends PopupItem> items) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		for (final PopupItem item : items) {
			TextView tv = new TextView(activity);
			tv.setText(item.getTitle());
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing before calling out means a listener that opens another popup or
					// asks isShowing sees this one already closed.
					dismiss();
					if (itemListener != null)
						itemListener.onClick(v, item);
					if (actionItemListener != null && item instanceof ActionPopupItem)
						actionItemListener.onClick(v, (ActionPopupItem) item);
				}
			});
			root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Each show replaces window, so isShowing and dismiss act only on the latest list;
		// focusable (last argument true) lets it take back presses and outside touches.
		window = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Transparent, since root paints the white; a set background together with
		// outside-touchable is what lets a touch outside close the window.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
		// Gravity.BOTTOM with zero offsets puts the list flush with the bottom of the anchor's
		// window; the anchor only supplies that window.
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void showPopup(View anchor, List<? extends PopupItem> items) {
		show(anchor, items);
	}

	public void setOnItemClickListener(PopupItemClickListener listener) {
		itemListener = listener;
	}

	/**
	 * Stored apart from the plain listener, so setting one never clears the other.
	 */
	public void setOnItemClickListener(ActionPopupItemClickListener listener) {
		actionItemListener = listener;
	}

	public void setOnDismissListener(OnPopupDismissListener listener) {
		dismissListener = listener;
	}

	public void setCallback(Object callback) {
		this.callback = callback;
	}

	public Object getCallback() {
		return callback;
	}

	/**
	 * False before the first show.
	 */
	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public boolean isPopupShowing() {
		return isShowing();
	}

	public void dismiss() {
		if (window != null)
			window.dismiss();
	}

	public void dismissPopup() {
		dismiss();
	}
}

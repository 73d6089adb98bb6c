package com.lz.view;

import android.app.Activity;
import android.view.View;

/**
 * A list of choices shown from the bottom of the screen, as ActionPopup shows it; tapping one closes
 * the list and hands the item to the listener.
 */
public class ItemPopup extends ActionPopup {

	public static class PopItem extends ActionPopup.PopupItem {
	}

	public interface PopItemListener {
		void onClick(View view, PopItem popItem);
	}

	public ItemPopup(Activity activity) {
		super(activity);
	}

	public void setOnItemClickListener(final PopItemListener listener) {
		setOnItemClickListener(new PopupItemClickListener() {
			@Override
			public void onClick(View view, PopupItem item) {
				listener.onClick(view, (PopItem) item);
			}
		});
	}
}

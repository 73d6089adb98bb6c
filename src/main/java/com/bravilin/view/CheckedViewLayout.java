/*
 * LinearLayout used as one choice in a group. On first use it finds its icon, text and optional
 * line children by tag. It enables or disables all of them to show the checked state. isChecked
 * only reports the last value passed to setOnChecked.
 */
package com.bravilin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckedViewLayout extends LinearLayout {

	ImageView icon;
	TextView text;
	ImageView line;
	boolean isChecked = false;
	public CheckedViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckedViewLayout(Context context) {
		super(context);
	}


	/**
	 * Lookup waits until first use because the constructors do not search for children. line is
	 * optional and may stay null.
	 */
	private void initVew() {
		icon = (ImageView) findViewWithTag("icon");
		text = (TextView) findViewWithTag("text");
		try {
			line = (ImageView) findViewWithTag("line");
		} catch (Exception e) {
		}
	}

	public String getText() {
		if (text == null)
			initVew();
		// Needs a child tagged "text"; otherwise text stays null and this call throws.
		return text.getText().toString();
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setOnChecked(boolean value) {
		if (icon == null || text == null)
			initVew();
		isChecked = value;
		if (value) {
			icon.setEnabled(true);
			text.setEnabled(true);
			if (line != null)
				line.setEnabled(true);
		} else {
			icon.setEnabled(false);
			text.setEnabled(false);
			if (line != null)
				line.setEnabled(false);
		}
	}

}

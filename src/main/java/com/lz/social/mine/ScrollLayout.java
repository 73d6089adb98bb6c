package com.lz.social.mine;

import android.content.Context;
import android.util.AttributeSet;

import com.lz.alvetia.MyScrollLayout;

/**
 * Horizontal pages, one child per screen (the album pages shown with PageControlView), paged as
 * MyScrollLayout pages. Each screen change is told to the ScreenChangeListener.
 */
public class ScrollLayout extends MyScrollLayout {

	public interface ScreenChangeListener {
		void onScreenChange(int whichScreen);
	}

	public ScrollLayout(Context context) {
		super(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScreenChangeListener(final ScreenChangeListener listener) {
		setPageListener(new PageChangeListener() {
			@Override
			public void onPageChanged(int index) {
				listener.onScreenChange(index);
			}
		});
	}

	public int getCurrentScreenIndex() {
		return getCurrentPage();
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		snapToPage(0);
	}
}

/*
 * Draws a row of page dots for a ScrollLayout and rebuilds them on every screen change. Pages are
 * grouped in sixes, and only the current group gets one dot per page. An extra dot appears before
 * the group when earlier pages exist, and after it when later ones do.
 */
package com.lz.social.mine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lz.R;

public class PageControlView extends LinearLayout {

	private Context context;
	private int pageCount;

	public PageControlView(Context context) {
		super(context);
		this.setContext(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setContext(context);
	}

	/**
	 * Example: 14 pages, whichScreen 7 gives currentPage 8 and group start 6. A leading page_now
	 * dot comes first, then dots for pages 7 to 12 with page 8 marked, then a trailing dot because
	 * 14 > 12.
	 */
	private void updateIndicators(int whichScreen) {
		this.removeAllViews();
		int currentPage = whichScreen+1;
		int pageCount = this.pageCount;
		if (pageCount > 1) {
			// 滑动到第几个效果（6个为一组滑动）
			int pageindex = 0;
			// A multiple of 6 is the last page of its group, so it takes the lower group: page 6
			// gives group 0, and page 7 gives group 1.
			if (currentPage % 6 == 0)
				pageindex = currentPage / 6 - 1;
			else
				pageindex = currentPage / 6;
			pageindex = pageindex * 6;
			if (pageindex < 0)
				pageindex = 0;
			if (currentPage > 6) {
				ImageView img = new ImageView(context);
				img.setPadding(10, 0, 10, 0);
				img.setImageResource(R.drawable.page_now);
				this.addView(img);
			}
			for (int i = 0; i < 6; i++) 
			{
				if (pageindex + i + 1 > pageCount){
					break;
				}
				if (pageCount < 2){
					break;
				}
				ImageView img = new ImageView(context);
				img.setPadding(10, 0, 10, 0);
				// 滑动到第几个
				if (pageindex + i + 1 == currentPage)
				{
					img.setImageResource(R.drawable.page_now);
				}
				else{
					img.setImageResource(R.drawable.page);
				}
				this.addView(img);
			}
			// 大于6个模式（6个为一组）
			if (pageCount > pageindex + 6) {
				ImageView img = new ImageView(context);
				img.setPadding(10, 0, 10, 0);
				img.setImageResource(R.drawable.page);
				this.addView(img);
			}
		}
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * pageCount is taken once, at bind time; pages added to the layout later are not counted
	 * unless it is bound again.
	 */
	public void bindScrollLayout(ScrollLayout layout) {
		this.pageCount = layout.getChildCount();
		this.updateIndicators(layout.getCurrentScreenIndex());
		layout.setOnScreenChangeListener(new ScrollLayout.ScreenChangeListener() {
			@Override
			public void onScreenChange(int whichScreen) {
				PageControlView.this.updateIndicators(whichScreen);
			}
		});
	}
}

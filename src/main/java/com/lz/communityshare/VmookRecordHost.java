/*
 * Hosts two embedded activities as tabs of a TabHost: the upload history list and the draft list.
 * Two radio buttons in the layout switch between the tabs. onCreate wires the title bar, registers
 * both tabs and opens the history tab. clickListener then handles the back button and the radio
 * buttons, selecting the tab by tag and swapping text colours and checked states. The tags
 * "history" and "draft" used in addTab must match every setCurrentTabByTag call, or the switch
 * finds no tab.
 */
package com.lz.communityshare;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lz.R;

public class VmookRecordHost extends TabActivity {

	GobackView back;

	TabHost tabHost;

	TabWidget tabWidget;

	TabSpec tabSpec;

	RadioButton history;

	RadioButton draft;

	RelativeLayout bottom_layout;

	int startLeft;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_wenpage_record);

		// 返回事件
		back = (GobackView) findViewById(R.id.btn_share_back);
		back.setOnClickListener(clickListener);
		// The send button of the shared title bar layout is hidden, since this screen has nothing
		// to send.
		findViewById(R.id.btn_share_send).setVisibility(View.GONE);
		((TextView)findViewById(R.id.webpage_center_title)).setText(R.string.my_vmook);
		
		bottom_layout = (RelativeLayout) findViewById(R.id.vmook_record_top);

		// TabActivity requires the layout to hold a TabHost with the standard android ids, and
		// throws if it is missing.
		tabHost = getTabHost();
		tabWidget = tabHost.getTabWidget();
		tabHost.getTabWidget().setOrientation(LinearLayout.HORIZONTAL);// HORIZONTAL
																		// 横向显示，VERTICAL
																		// 纵向显示
		tabHost.addTab(tabHost.newTabSpec("history")
				.setIndicator(getResources().getString(R.string.vmook_upload_history))
				.setContent(new Intent(this, WebpageHistory.class)));

		// Each tab's content is a whole activity, launched from an Intent and run inside the tab
		// content area.
		tabHost.addTab(tabHost.newTabSpec("draft")
				.setIndicator(getResources().getString(R.string.vmook_upload_draft))
				.setContent(new Intent(this, WebpageDraft.class)));
		
		this.history = (RadioButton)findViewById(R.id.vmook_record_history);
		history.setOnClickListener(clickListener);
		this.draft = (RadioButton)findViewById(R.id.vmook_record_draft);
		draft.setOnClickListener(clickListener);
		
		// Only the tab is selected here, so the radio buttons start with whatever checked state
		// and colours the layout gives them.
		tabHost.setCurrentTabByTag("history");
	}

	protected void switchActivity(int tabIndex) {
	}

	/**
	 * Slides the view by the given pixel offsets over 200 ms. setFillAfter keeps it drawn at the
	 * end point, although its layout position does not change.
	 */
	public void moveFrontBg(View v, int startX, int endX, int startY, int endY) {
		TranslateAnimation anim = new TranslateAnimation(startX, endX, startY, endY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	// 返回及标签切换事件
	OnClickListener clickListener = new OnClickListener()
	{

		public void onClick(View v)
		{
			// One listener serves the back button and both radio buttons by switching on the view
			// id; any other id is ignored.
			switch(v.getId())
			{
			case R.id.btn_share_back:
				finish();
				break;
				
			case R.id.vmook_record_history:
				
				tabHost.setCurrentTabByTag("history");
				// The unselected button turns orange, rgb(254,73,2), and the selected one turns
				// white. Both checked states are set explicitly, so the pair stays exclusive
				// however the layout groups them.
				draft.setTextColor(Color.rgb(254, 73, 2));
				history.setTextColor(Color.rgb(255, 255, 255));
				
				history.setChecked(true);
				draft.setChecked(false);
				
				break;
				
			case R.id.vmook_record_draft:
				
				tabHost.setCurrentTabByTag("draft");
				history.setTextColor(Color.rgb(254, 73, 2));
				draft.setTextColor(Color.rgb(255, 255, 255));
				
				draft.setChecked(true);
				history.setChecked(false);
				
				break;
			}
		}
	};
	
	/**
	 * Switches to the tab of whichever button changed, on both check and uncheck events.
	 */
	private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked)
		{
			switch(view.getId())
			{
			case R.id.vmook_record_history:
				
				tabHost.setCurrentTabByTag("history");
				
				break;
				
			case R.id.vmook_record_draft:
				
				tabHost.setCurrentTabByTag("draft");
				
				break;
			}
		}
		
	};

	/**
	 * These gesture-style callbacks all return false, so they consume no events.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}

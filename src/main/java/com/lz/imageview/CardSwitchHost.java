/*
 * Hosts two tabs, a media thumbnail grid and a file list, in one TabActivity, and lets other code
 * switch between them by posting messages to the static handler. The static startTab decides which
 * tab is added first and shown at start. Message 0 selects media and message 1 selects files, and
 * currentTab records the last choice so a repeated message does nothing. Activity results that
 * arrive while the files tab is current are passed on to the file list.
 */
package com.lz.imageview;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lz.R;

public class CardSwitchHost extends TabActivity {
	TabHost tabHost;
	TabWidget tabWidget;
	TextView statusText;
	/**
	 * Read only in onCreate: 0 adds the media tab first and shows it, and any other value adds and
	 * shows the files tab first.
	 */
	public static int startTab = 0;
	/**
	 * Last tab chosen through the handler: 0 for media, 1 for files, and -1 after a pause so the
	 * next message of either kind selects its tab again.
	 */
	int currentTab = 0;
	
	public static Handler handler = null;
	@Override
	protected void onActivityResult(int requestCode, 
			 int resultCode, 
			 Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		if("files".equals(tabHost.getCurrentTabTag())) {
			if(FileListActive.getInstance()!=null) {
				FileListActive.getInstance().handleActivityResult(requestCode, resultCode, data);
			}
		}

	
	}		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.card_switch_only_tab);
		
		handler = new CardSwitchHandler();
		tabHost = getTabHost();
		tabWidget = tabHost.getTabWidget();
		tabHost.getTabWidget().setOrientation(TabWidget.HORIZONTAL);
		currentTab = startTab;
		if(startTab==0) {
			tabHost.addTab(tabHost.newTabSpec("media")
				.setIndicator("Media View")
				.setContent(new Intent(this, ThumbGridActive.class)));
			tabHost.addTab(tabHost.newTabSpec("files")
				.setIndicator("Files View")
				.setContent(new Intent(this, FileListActive.class)));	
			tabHost.setCurrentTabByTag("media");
		} else {
			tabHost.addTab(tabHost.newTabSpec("files")
					.setIndicator("Files View")
					.setContent(new Intent(this, FileListActive.class)));			
			tabHost.addTab(tabHost.newTabSpec("media")
					.setIndicator("Media View")
					.setContent(new Intent(this, ThumbGridActive.class)));
			tabHost.setCurrentTabByTag("files");
		}
		PhotoHostActive parent = (PhotoHostActive)this.getParent();
		// The unread badge comes from PhotoHostActive's static field, and message 0 checks whether
		// it is visible.
		statusText = PhotoHostActive.netUnreadBadge;
	}
	class CardSwitchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				
				// Media is selected again even when it is already current if the badge is showing,
				// and ThumbGridActive's handler is then sent message 4.
				if(currentTab!=0||statusText.getVisibility()==View.VISIBLE) {
					currentTab = 0;
					tabHost.setCurrentTabByTag("media");
					msg = new Message();
					msg.what = 4;
					ThumbGridActive.handler.sendMessage(msg);	
				}
				break;
			case 1:
				if(currentTab!=1) {
					currentTab = 1;
					tabHost.setCurrentTabByTag("files");
				}
				break;
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Cleared so the static field does not keep a handler bound to a destroyed activity.
		handler=null;
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		currentTab = -1;
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}	
}

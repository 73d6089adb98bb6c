package com.lz.imageview;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.lz.R;

/**
 * The hub's process tab: the download queue ("active", DownloadActive) and the finished downloads
 * ("finish", DownloadFinish), switched by the tab bar on top.
 */
@SuppressWarnings("deprecation")
public class DownloadHost extends TabActivity {
	TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_download_host);
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("active")
				.setIndicator(getString(R.string.download))
				.setContent(new Intent(this, DownloadActive.class)));
		tabHost.addTab(tabHost.newTabSpec("finish")
				.setIndicator(getString(R.string.download_finish))
				.setContent(new Intent(this, DownloadFinish.class)));
		tabHost.setCurrentTabByTag("active");
	}
}

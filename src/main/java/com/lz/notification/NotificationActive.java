/*
 * Fills the title and text views from the intent's title and detail extras. A non-empty url extra
 * is loaded into a WebView with JavaScript on; otherwise the WebView is hidden. The back view
 * finishes the activity.
 */
package com.lz.notification;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.view.GobackView;

/* 一条推送消息的详细内容：标题、内容，有活动页面地址时在下方打开该页面
 * 由通知栏（UpdateMessageService）和消息列表（MessageActivity）打开，extras: title, detail, url
 */
public class NotificationActive extends Activity {

	GobackView back;
	TextView title, detail;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_active);
		back = (GobackView) findViewById(R.id.pic_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.pic_center_title);
		title.setText(getIntent().getStringExtra("title"));
		detail = (TextView) findViewById(R.id.noti_active_detail);
		detail.setText(getIntent().getStringExtra("detail"));
		webView = (WebView) findViewById(R.id.noti_active_web);
		// TextUtils.isEmpty treats null and an empty string alike, so a missing url extra also
		// hides the WebView.
		String url = getIntent().getStringExtra("url");
		// 没有活动页面时只显示消息内容
		if (TextUtils.isEmpty(url)) {
			webView.setVisibility(View.GONE);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			// Without a WebViewClient, link taps inside the page would be handed to another app;
			// this client keeps them in the WebView.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
		}
	}
}

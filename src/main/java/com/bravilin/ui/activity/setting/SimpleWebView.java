/*
 * Shows one web page with JavaScript on, taking its address and title from intent extras, keeping
 * link navigation inside the WebView and letting Back step through its history before leaving.
 */
package com.bravilin.ui.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseActivity;

/**
 * 打开一个网页（帮助、隐私声明、活动报名页）。extras: weburl 要打开的地址，title 标题栏文字。
 */
public class SimpleWebView extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_webview);
		Bundle extras = getIntent().getExtras();
		// With no extras both values are null: the title is blank and nothing is loaded.
		String url = extras == null ? null : extras.getString("weburl");
		String title = extras == null ? null : extras.getString("title");
		((TextView) findViewById(R.id.title)).setText(title == null ? "" : title);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接留在本页打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView the load was handled here, after loadUrl
				// already started it in this view.
				return true;
			}
		});
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while history exists; only then does the activity handle
		// it and close.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

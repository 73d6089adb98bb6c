/*
 * Shows a web page, either a remote http address or a local HTML file, in a WebView and lets the
 * user share it, save its images and mark it as collected on a remote server. onCreate reads the
 * intent extras, configures the WebView and registers JavaScript bridges, then starts a background
 * check of the collected state. Bridges and network threads report back through mHandler or the
 * static WPPreviewHandler, which updates the share and store buttons. Page scripts fill title,
 * content, coverUrl and the index-aligned lists netUrls (page image addresses) and imgUrls (the
 * same entries, swapped for local paths once saved).
 */
package com.lz.communityshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Bucket;
import com.lz.beauty.Constant;
import com.lz.beauty.ImageManager;
import com.lz.beauty.Images;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.alvetia.MainActivity;
import com.lz.alvetia.RadioWeiboActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.share.NetworkChecked;
import com.bravilin.util.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Suppresses the lint warning raised by enabling JavaScript on the WebView in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebpagePreview extends Activity {
	
	GobackView back;
	Button share;
	/**
	 * Static, so each new instance overwrites it; handler cases 2 to 5 change its background to
	 * show the collected state.
	 */
	public static Button store;
	WebView webView;
    ProgressBar progressBar;
	/**
	 * True when path starts with "http". It decides whether Back deletes path as a local file and
	 * whether a long click on a non-http image is ignored.
	 */
	boolean isHistory = false;
	NetworkChecked network;
	/**
	 * Starts as the intent extras and is later passed on to WebpageShare. cover, title, content
	 * and, after a local share returns, path, type and cbyte are added to it.
	 */
	Bundle bundle = null;
	private Handler mHandler = new Handler();
	String mUrl ="";
	String path,title = "",content = "";
    /**
     * Whether the current page is collected. Handler cases 2 to 5 set it, and the store click
     * reads it to choose between the collect and cancel requests.
     */
    public static boolean stored = false;
	private FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);
	/**
	 * Reassigned in every onCreate; the background threads in this class send their results to it.
	 */
	public static WPPreviewHandler handler;
	TextView titleView;
	RelativeLayout webpage_top;
	LinearLayout layout;
	private final static int FILECHOOSER_RESULTCODE = 1;  
	/**
	 * Pending upload callback from the page's file input. It is held until onActivityResult hands
	 * it a value and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;  
	/**
	 * 1 makes the store button visible and keeps share disabled until the page has finished
	 * loading.
	 */
	int type = 0;
	long numDays = 0;
	/**
	 * imgUrls and netUrls always gain the same entries in the same order, so an index found in
	 * netUrls also addresses imgUrls.
	 */
	ArrayList<String> imgUrls = new ArrayList<String>();
	ArrayList<String> netUrls = new ArrayList<String>();
	int RADIO_AUTH_ACTIVITU_CODE_STORE = 8;
	String coverUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_webpage_preview);
		numDays = System.currentTimeMillis();
		
		webpage_top = (RelativeLayout) findViewById(R.id.webpage_top);
		handler = new WPPreviewHandler();
		bundle = this.getIntent().getExtras();
		// path must be present, because the startsWith checks below and in the click listener
		// dereference it.
		path = bundle.getString("path");
		title = bundle.getString("title");
		content = bundle.getString("content");
		type = bundle.getInt("type");
		titleView = (TextView) findViewById(R.id.webpage_center_title);
		titleView.setText(R.string.share_by_webpage);
		back = (GobackView) findViewById(R.id.btn_share_back);
		back.setOnClickListener(listener);
		share = (Button) findViewById(R.id.btn_share_send);
		share.setOnClickListener(listener);
		store = (Button) findViewById(R.id.btn_store);
		store.setOnClickListener(listener);
		
		progressBar = (ProgressBar) findViewById(R.id.share_loading_progress);
		if(type == 1)
		{
			store.setVisibility(View.VISIBLE);
		}
		
		// Runs after path is read, because the status request takes its id from path.
		isCollected();
		webView = (WebView) findViewById(R.id.share_webpage_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Every load goes to the network instead of the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Only remote pages get the custom clients, the context menu and the imagelistner2 bridge.
		if(path.startsWith("http"))
		{
			isHistory = true;
			mUrl = path;
			webView.setWebViewClient(new MyClient());//监听页面交互
			webView.setWebChromeClient(new MyWebChromeClient());//监听页面js
			webView.setOnCreateContextMenuListener(createMenuListener);
			webView.addJavascriptInterface(new JavascriptInterface(), "imagelistner2");
			// When MainActivity.status is 0, downloads are handed to other apps and the author and
			// imageclick2 bridges are added.
			if(MainActivity.status == 0)
			{
				webView.setDownloadListener(new MyWebViewDownLoadListener());
				setWebview();
			}
		}
		else
		{
			isHistory = false;
			mUrl = Uri.fromFile(new File(path)).toString();
		}

		//获取js值
		webView.addJavascriptInterface(new Object(){
			// Page scripts call this off the main thread, so the write is posted to mHandler and
			// the fields change on the main thread, where the share click reads them.
			public void shareclick(final String title, final String desc){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						WebpagePreview.this.title = title;
						WebpagePreview.this.content = desc;
					}
				});
			}
		}, "content");
		
		//获取封面
		webView.addJavascriptInterface(new Object(){
			public void setCover(final String name){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Swaps the page file name for the cover name, e.g. "a/b/magazine.html"
						// with "c.jpg" gives "a/b/c.jpg". If mUrl lacks "magazine.html", coverUrl
						// equals mUrl.
						coverUrl = mUrl.replace("magazine.html", name);
						bundle.putString("cover", coverUrl);
					}
				});
			}
		}, "cover");
		
		//添加本地js
	    webView.addJavascriptInterface(new Object(){
			public void onLongClick(final String imgurl){
				// Remote pages accept only http image addresses; local pages accept any path. The
				// check runs on the bridge thread before posting.
				if(isHistory && !imgurl.startsWith("http"))
				{
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showSavedDialog(imgurl);
					}
				});
			}
		}, "longclick");

		// Share stays disabled until onPageFinished sends message 1.
		if(type == 1)
		{
			share.setEnabled(false);
		}
		// Loads the page after every bridge is registered, so its scripts can reach them on the
		// first load.
		webView.loadUrl(mUrl);
		webView.requestFocus();
	}

	/**
	 * Uses reflection to walk the WebView internals from mWebViewCore through mBrowserFrame to the
	 * static sConfigCallback, and sets that object's mWindowManager. If the callback is null it
	 * returns, and any missing field or access error is swallowed, so on platforms without these
	 * fields the call has no effect.
	 */
	public void setConfigCallback(WindowManager windowManager) {
		 try {
		        Field field =  WebView.class.getDeclaredField("mWebViewCore");
		        field = field.getType().getDeclaredField("mBrowserFrame");
		        field = field.getType().getDeclaredField("sConfigCallback");
		        field.setAccessible(true);
		        Object configCallback = field.get(null);
		    
		        if (null == configCallback) {
		            return;
		        }
		    
		        field = field.getType().getDeclaredField("mWindowManager");
		        field.setAccessible(true);
		        field.set(configCallback, windowManager);
		        
		    } catch (Exception e) {
		    }
	}
	
	/**
	 * Fetches mUrl with Jsoup on a new thread, taking title from the <title> element and content
	 * from elements with class "text". The fields are written from that thread, and any failure
	 * only prints and leaves the fields as they were.
	 */
	private void ThreadStart() {
		//用java获取页面交互正文
		new Thread(){
			public void run() {
				try {
					Document doc = Jsoup.connect(mUrl).get();
					Elements elemtitle = doc.getElementsByTag("title");
					Elements elemcontent = doc.getElementsByClass("text");
					title = elemtitle.text();
					content = elemcontent.text();
					if(title == null)
					{
						title = "";
					}
					if(content == null)
					{
						content = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Registers two more bridges; onCreate calls this only for remote pages when
	 * MainActivity.status is 0.
	 */
	private void setWebview() {
		 //添加本地js
	    webView.addJavascriptInterface(new Object(){
			// A stored status of "1" counts as logged in; a missing value reads as "2" and reloads
			// the home page instead. Both URL branches send the stored token, because the first
			// branch runs only when the page token equals it. The branch decides only whether
			// logmc is set.
			public void authorclick(final String token, final String uid){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String statusvalue;
				        SharedPreferences preferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						statusvalue = preferences.getString("status_data", "2");
						//获取token值
						 String gettoken = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE).getString("token_data", "0");
						//判断是否登录
						if(statusvalue.equals("1"))
						{
							String url;
							if(gettoken.equals(token))
							{
								url = "http://api-server.example:8090/yonghuUI.m?uid="+uid+"&token="+token;
								RadioWeiboActivity.logmc = 1;
							}
							else
							{
								url = "http://api-server.example:8090/yonghuUI.m?uid="+uid+"&token="+gettoken;
							}
							
							Intent i = new Intent();
							RadioWeiboActivity.radiotag = 1;
							i.setClass(WebpagePreview.this, RadioWeiboActivity.class);
							i.putExtra("ActivityName", "author");
							i.putExtra("path", url);
							startActivity(i);
						}
						else
						{
							webView.loadUrl("http://www.home-site.example/");
						}
					}
				});
			}
		}, "author");
		//获取imageclick值
		webView.addJavascriptInterface(new Object(){
			public void onImageClick(final String[] adImgs){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An empty array keeps the previous lists; any other call replaces both
						// lists.
						if(adImgs.length !=0)
						{
							imgUrls.clear();
							netUrls.clear();
						}
						for(int i=0; i<adImgs.length; i++)
						{
							// Skips addresses containing "weizazhi" or "webcode" and adds every
							// other address to both lists together, so the two lists stay aligned.
							if(!adImgs[i].contains("weizazhi")&&!adImgs[i].contains("weizazhi_line")&&!adImgs[i].contains("webcode"))
							{
							    imgUrls.add(adImgs[i]);
							    netUrls.add(adImgs[i]);
							}
						}
					}
				});
			}
		}, "imageclick2");
	}

	//检查网络连接
	private boolean checkInternet() {
		// Creates NetworkChecked on first use. When offline it returns false after showing the
		// settings dialog.
		boolean isConnect = false;
		if(network==null)
		{
			network = new NetworkChecked(this);
		}
		if (!network.internetEnable()) {
			showWifiDialog();
		} else {
			isConnect = true;
		}
		return isConnect;
	}
	
	//如果没有网络给出提示框
	private void showWifiDialog() {
		// Positive button calls connectWiFi(false) and opens system settings; the neutral button
		// calls connectWiFi(true) and opens Wi-Fi settings. Dismissing does nothing.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.setting_share_wifi_connection)
				.setPositiveButton(
						getResources().getString(R.string.setting_gprs),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								network.connectWiFi(false);
								Intent intent = new Intent(
										android.provider.Settings.ACTION_SETTINGS);
								startActivity(intent);
							}
						})
				.setNeutralButton(
						getResources().getString(R.string.setting_wifi),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								network.connectWiFi(true);
								Intent intent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						}).create();
		dialog.show();
	}

	/**
	 * Built on the main thread in onCreate, so these cases run on the UI thread. Case 0 tells both
	 * edit screens (message 2) and finishes; 1 enables share; 2 and 3 follow a cancel or collect
	 * request with a toast; 4 and 5 set the initial state without a toast.
	 */
	public class WPPreviewHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Each edit screen's handler is checked for null before use.
				if(WebpageEditActivity.handler!=null)
				{
					WebpageEditActivity.handler.sendEmptyMessage(2);
				}
				if(WebpageTemplateEditActivity.myhandle!=null)
				{
					WebpageTemplateEditActivity.myhandle.sendEmptyMessage(2);
				}
				WebpagePreview.this.finish();
				break;
			case 1:
				share.setEnabled(true);
				break;
			case 2:
				store.setBackgroundResource(R.drawable.store_normal);
				stored = false;
				EZApplication.ezToast.setText("取消收藏操作成功");
				EZApplication.ezToast.show();
				break;
			case 3:
				store.setBackgroundResource(R.drawable.store_click);
				stored = true;
				EZApplication.ezToast.setText("添加收藏操作成功");
				EZApplication.ezToast.show();
				break;
			case 4:
				store.setBackgroundResource(R.drawable.store_normal);
				stored = false;
				break;
			case 5:
				store.setBackgroundResource(R.drawable.store_click);
				stored = true;
				break;
			}
		}
	}
	
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_share_back:
				// A local preview's HTML file is removed on leaving; remote pages keep nothing to
				// delete.
				if(!isHistory)
				{
					File file = new File(path);
					if(file.exists())
					{
						file.delete();
					}
				}
				RadioWeiboActivity.logmc = 1;
				WebpagePreview.this.finish();
				break;
			case R.id.btn_share_send:
				
				// Marks share as pressed; onRestart restores the normal background.
				share.setBackgroundResource(R.drawable.share_click);
				// Copies the latest values from the page bridges into the bundle before it is sent
				// on.
				bundle.putString("title", title);
				bundle.putString("content", content);
				Intent intent = new Intent(WebpagePreview.this, WebpageShare.class);
				intent.putExtras(bundle);
				// Local previews wait for a result so onActivityResult can switch path to the
				// published http address.
				if(path.startsWith("http"))
				{
					startActivity(intent);
				}
				else
				{
					startActivityForResult(intent, Constant.SHARE_LOCALWEB_CODE);
				}
				break;
			case R.id.btn_store:
				if(checkInternet())
				{
					//设置判断是否登录
			        SharedPreferences preferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
					statusvalue = preferences.getString("status_data", "2");
					//判断是否登录
					if(statusvalue.equals("1"))
					{
						new Thread(new Runnable(){
							@Override
							public void run(){
				                // mid is the second-to-last path segment, e.g.
				                // ".../m/123/magazine.html" gives "123". path needs at least one
				                // "/".
				                String[] value = path.split("/");
				                final String mid = value[value.length-2];
				                SharedPreferences inforpreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
				                String gettoken = inforpreferences.getString("token_data", "0");
				                String getuseid = inforpreferences.getString("userid_data", "0");
				    			// stored is read on this background thread, so it picks the
				    			// request from the state shown when the thread runs.
				    			if(!stored)
				    			{
					                //用get发送请求
									try {
										// Only an HTTP 200 reply sends message 3.
										// HttpURLConnection throws for error replies, so other
										// outcomes just print and leave the button as it is.
										URL httpurl = new URL("http://api-server.example:8090/toCollect.m?token="+gettoken+"&uid="+getuseid+"&mid="+mid);
										HttpURLConnection connection = (HttpURLConnection)httpurl.openConnection();
										connection.setConnectTimeout(5000);
										connection.setRequestMethod("GET");
										InputStream retInput = connection.getInputStream();
										ByteArrayOutputStream retOut = new ByteArrayOutputStream();
										byte[] retBuf = new byte[1000];
										int ret = 0;
										try {
											while ((ret = retInput.read(retBuf)) != -1) {
												retOut.write(retBuf, 0, ret);
											}
										} catch (IOException e) {
											// A failed read disconnects and rethrows, so the outer
											// IOException catch handles it.
											connection.disconnect();
											throw e;
										} finally {
											retInput.close();
										}
										retOut.close();
										String errStr;
										try {
											errStr = retOut.toString("UTF-8");
										} catch (UnsupportedEncodingException e) {
											errStr = retOut.toString();
										}
										// The reply body is read, but only the status code decides
										// the result.
										if (connection.getResponseCode() == 200)
										{
											handler.sendEmptyMessage(3);
										}
									}
									catch (MalformedURLException e) 
									{
										e.printStackTrace();
									}
									catch (IOException e) 
									{
										e.printStackTrace();
									}
				    			}
				    			else
				    			{
					                //用get发送请求
									try {
										// Same as the collect request, but a 200 reply sends
										// message 2 to show the page as not collected.
										URL httpurl = new URL("http://api-server.example:8090/toCancelCollect.m?token="+gettoken+"&uid="+getuseid+"&mid="+mid);
										HttpURLConnection connection = (HttpURLConnection)httpurl.openConnection();
										connection.setConnectTimeout(5000);
										connection.setRequestMethod("GET");
										InputStream retInput = connection.getInputStream();
										ByteArrayOutputStream retOut = new ByteArrayOutputStream();
										byte[] retBuf = new byte[1000];
										int ret = 0;
										try {
											while ((ret = retInput.read(retBuf)) != -1) {
												retOut.write(retBuf, 0, ret);
											}
										} catch (IOException e) {
											connection.disconnect();
											throw e;
										} finally {
											retInput.close();
										}
										retOut.close();
										String errStr;
										try {
											errStr = retOut.toString("UTF-8");
										} catch (UnsupportedEncodingException e) {
											errStr = retOut.toString();
										}
										if (connection.getResponseCode() == 200)
										{
											handler.sendEmptyMessage(2);
										}
									}
									catch (MalformedURLException e) 
									{
										e.printStackTrace();
									}
									catch (IOException e) 
									{
										e.printStackTrace();
									}
				    			}
							}
						}).start();
					}
					else
					{
						// When not logged in, no request is made; the login screen opens with this
						// page's path.
						RadioWeiboActivity.radiotag = 1;
						Intent i = new Intent();
						i.setClass(WebpagePreview.this, RadioWeiboActivity.class);
						i.putExtra("ActivityName", "preview");
						i.putExtra("path", path);
						startActivity(i);
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. On the first page it sets logmc and finishes,
        // and super still receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {    
            if(webView.canGoBack()) {
            	webView.goBack();
                return true;
            }
            else
            {
    		    RadioWeiboActivity.logmc = 1;
                WebpagePreview.this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy() {
		// Stops and destroys the WebView before the temporary preview folder is passed to AppUtil
		// for deletion.
		webView.stopLoading();
		webView.setVisibility(View.GONE);
		webView.destroy();
		File file = StorageUtils.getWebPreviewTmpDirectory(this);
		AppUtil.deleteFolderExpPanrent(file);
		super.onDestroy();
	}
	
	//处理页面自定义功能
	class MyClient extends WebViewClient {
		 
		/**
		 * Every navigation clears both image lists, so indexes from the old page are not reused.
		 * With status 0 the default result lets the WebView load the link itself. Otherwise the
		 * URL opens in an outside app and true stops the WebView. If no app can handle it, the
		 * error is printed and nothing opens.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) // status为0时在当前webView内跳转，否则交给外部浏览器打开
		{
			imgUrls.clear();
			netUrls.clear();
			boolean ret = true;
			if(MainActivity.status == 0)
			{
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			else
			{
				System.out.println("load ----  " + url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			System.out.println("received ----  " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("start ----  " + url);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			System.out.println("finish ----  " + url);
			progressBar.setVisibility(View.GONE);
			// Type 1 calls the page's getcontent() on magazine.html, then enables share after 200
			// ms through message 1. Other types enable share at once.
			if(type == 1)
			{
				if(url.endsWith("magazine.html"))
				{
				    webView.loadUrl("javascript:getcontent()");
				}
				handler.sendEmptyMessageDelayed(1, 200);
			}
			else
			{
				share.setEnabled(true);
			}
		}
	}
	
	class MyWebChromeClient extends WebChromeClient {
		/**
		 * The three overloads match different WebView callback signatures; all store the callback
		 * and open an image picker. A new call replaces any pending callback.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg);
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg);			
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
	        i.addCategory(Intent.CATEGORY_OPENABLE);  
	        i.setType("image/*");  
			WebpagePreview.this.startActivityForResult(Intent.createChooser(i,  
	                "File Chooser"), FILECHOOSER_RESULTCODE); 
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}
		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		}
	}
	
	/**
	 * Hands each download URL to any app that can view it; any exception, such as no matching app,
	 * is ignored.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {  
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
        	try
        	{
        		Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
        	}
        	catch(Exception e)
        	{
        		
        	}
        	
        }  
    }  
	
	@Override
	protected void onRestart() {
		super.onRestart();
		share.setBackgroundResource(R.drawable.normal);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		// Cancel or missing data passes null so the page's file input is released. A pick that
		// cannot be resolved to a file path also passes null. Otherwise the file goes through
		// AppUtil.handleFile and its file URI is returned. The callback is then cleared so it
		// receives only one value.
		if(requestCode==FILECHOOSER_RESULTCODE)     
		{  
			if (null == mUploadMessage) {  
				return;  
			}   
			Uri result = intent == null || resultCode != RESULT_OK ? null  
					: intent.getData();
			if(result != null)
			{
				String imagePath = AppUtil.getPath(WebpagePreview.this, result);
				if(imagePath == null)
				{
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
					return;
				}
				File file = new File(imagePath);
				if(mUploadMessage == null)
				{
					return;
				}
				file = AppUtil.handleFile(WebpagePreview.this, file);
				result = Uri.fromFile(file);
			}
			mUploadMessage.onReceiveValue(result);  
			mUploadMessage = null;  
		}
		// After a local share, a returned http address switches this preview to the remote page:
		// path, type 1 and the cover bytes go into the bundle for the next share. When extras
		// exist, the "url" extra must be present.
		if (requestCode == Constant.SHARE_LOCALWEB_CODE) 
		{
			if(intent == null)
			{
				return;
			}
			Bundle bundle = intent.getExtras();
			if(bundle == null)
			{
				return;
			}
			String url = bundle.getString("url");
			if(url.startsWith("http"))
			{
				byte[] cover = EZApplication.fileService.getWebpageCover(url);
				path = url;
				this.bundle.putString("path", path);
				this.bundle.putInt("type", 1);
				this.bundle.putByteArray("cbyte", cover);
			}
		}
		// The gallery's list is accepted only if its size equals imgUrls, keeping it aligned with
		// netUrls.
		if(requestCode == Constant.MAIN_EXHIBIT_CODE)
		{
			if(intent == null)
			{
				return;
			}
			ArrayList<String> urls = intent.getStringArrayListExtra("urllist");
			if(urls == null || urls.size() != imgUrls.size())
			{
				return;
			}
			imgUrls = urls;
		}
	}

    /**
     * Turns off cookie acceptance, then removes session, all and expired cookies and syncs the
     * store.
     */
    @SuppressWarnings("deprecation")
	public void synCookies(Context context, String url){        
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager= CookieManager.getInstance();        
        cookieManager.setAcceptCookie(false);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();     
    }
    
    /**
     * Injects a script that builds each image address by replacing "magazine.html" in the page
     * location with the img src attribute. It binds each image's click to
     * window.imagelistner.openImage and passes the list to window.imageclick.onImageClick. Script
     * errors are caught inside the page.
     */
    private void addImageClickListner() { 
        webView.loadUrl("javascript:(function(){" +
                "try{" +
                "var imgsSrc = [];" +
                "var imgs = document.getElementsByTagName('img');" +
                "for( var i=0,l=imgs.length; i<l; i++ ){" +
                "var img = imgs[i];" +
                "var src = location.href.replace('magazine.html', img.getAttribute('src'));" +
                "imgsSrc.push(src);" +
                "imgs[i].onclick=function()  " +
                "{window.imagelistner.openImage(this.src);" +
                "} " +
                "}" +
                "window.imageclick.onImageClick(imgsSrc);" +
                "} catch(e){}" +
                "})()");
    }

    public class JavascriptInterface{
        @SuppressWarnings("unused")
		public void openImage(String img){
        	// Acts only on magazine.html pages and skips the same filtered names as onImageClick.
        	if(!webView.getUrl().endsWith("magazine.html"))
        	{
        		return;
        	}
        	if (img.contains("weizazhi") || img.contains("weizazhi_line") || img.contains("webcode"))
        	{
        		return;
        	}
        	// The clicked address is looked up in netUrls, but the viewer gets imgUrls, so images
        	// already saved open from their local paths.
        	int index = netUrls.indexOf(img);
        	if(index != -1)
        	{
        		Intent intent = new Intent(WebpagePreview.this, ExhibitionPreview.class);
        		Bundle bundle = new Bundle();
        		bundle.putInt("itemIndex", index);
        		bundle.putInt("type", 1);
        		bundle.putStringArrayList("urllist", imgUrls);
        		intent.putExtras(bundle);
        		startActivityForResult(intent, Constant.MAIN_EXHIBIT_CODE);
        	}
        }
    }
    
    private View.OnCreateContextMenuListener createMenuListener = 
    new View.OnCreateContextMenuListener()
    {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// A long press on an image on a magazine.html page opens the save dialog. Nothing is
			// added to the menu itself.
			WebView.HitTestResult hitTestResult = webView.getHitTestResult();
			if(hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
					&& webView.getUrl().endsWith("magazine.html"))
			{
				String url = hitTestResult.getExtra();
				if(url.contains("weizazhi") || url.contains("weizazhi_line") || url.contains("webcode"))
				{
					return;
				}
				// Downloaded images resolve to their local path, so downImage copies the file
				// instead of fetching it again.
				int index = netUrls.indexOf(url);
				if(index != -1)
				{
					url = imgUrls.get(index);
				}
				showSavedDialog(url);
			}
		}
    };
    
    /**
     * The single item starts downImage on a new thread, keeping network and file work off the main
     * thread.
     */
    private void showSavedDialog(final String imgUrl) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.pai_save_title)
		.setItems(
			new String[] { WebpagePreview.this.getText(R.string.pai_save_message).toString() },
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					new Thread(new Runnable(){
						public void run(){
								downImage(imgUrl);
						}}).start();
				}})
			.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

    private void downImage(String imgUrl)
    {
		if(imgUrl.startsWith("http"))
		{
			// Downloads into an extensionless temp file and renames it to .jpg only after the
			// whole body is written, e.g. "pai_123" becomes "pai_123.jpg". If the rename fails,
			// finally deletes the temp file.
			File file = new File(AppUtil.getEditFolder(), "pai_" + System.currentTimeMillis()
					+ ".jpg");
			File tmp = new File(AppUtil.getEditFolder(), "pai_" + System.currentTimeMillis());
			InputStream inStream = null;
			OutputStream output = null;
			try {
				URL cvurl = new URL(imgUrl);
				HttpURLConnection httpc = (HttpURLConnection) cvurl
						.openConnection();
				httpc.setConnectTimeout(3000);
				httpc.setReadTimeout(15000);
				inStream = httpc.getInputStream();
				byte[] buffer = new byte[200];
				output = new FileOutputStream(tmp);
				while (true) {
					int count = inStream.read(buffer, 0, buffer.length);
					if (count == -1)
						break;
					output.write(buffer, 0, count);
				}
				output.close();
				tmp.renameTo(file);
				if (file.exists()) {
					AppUtil.addToMedia(getBaseContext().getContentResolver(), file);
					EZApplication.ezToast.setText(R.string.preview_download_ok);
					final String srcUrl = imgUrl;
					final String savedPath = file.getPath();
					runOnUiThread(new Runnable(){
						public void run(){
							// netUrls is searched because imgUrl is the page's own address here;
							// the list change is posted to the UI thread.
							int index = netUrls.indexOf(srcUrl);
							if(index != -1)
							{
								imgUrls.set(index, savedPath);
							}
						}
					});
				} 
				else 
				{
					EZApplication.ezToast.setText(R.string.preview_download_failed);
				}
			} catch (Exception e1) {
				EZApplication.ezToast.setText(R.string.preview_download_failed);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
					}
				}
				if(tmp.exists())
				{
					tmp.delete();
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		else
		{
			// Paths containing "ez_edit" are reported as already saved without copying.
			if(imgUrl.contains("ez_edit"))
			{
				EZApplication.ezToast.setText(R.string.file_had_saved);
			}
			else
			{
				File tmp = new File(imgUrl);
				File newfile = new File(AppUtil.getEditFolder(), "pai_"
						+ System.currentTimeMillis() + ".jpg");
				AppUtil.copyFile(this, tmp, newfile);
				if(newfile.exists())
				{
					addToMedia(newfile);
					EZApplication.ezToast.setText(R.string.preview_download_ok);
					final String srcPath = imgUrl;
					final String savedPath = newfile.getPath();
					runOnUiThread(new Runnable(){
						public void run(){
							// Here imgUrls is searched, because a local path is stored in imgUrls
							// rather than netUrls.
							int index = imgUrls.indexOf(srcPath);
							if(index != -1)
							{
								imgUrls.set(index, savedPath);
							}
						}
					});
				}
				else
				{
					EZApplication.ezToast.setText(R.string.preview_download_failed);
				}
			}
		}
		// The toast text is chosen on this worker thread, but the toast is shown on the UI thread.
		runOnUiThread(new Runnable(){
			public void run(){
				EZApplication.ezToast.show();
			}
		});
    }

	/**
	 * Adds the file only if the media store has no entry for it (-1), the file exists and it is
	 * not a video. It then puts a new Images entry at the front of the first bucket whose path
	 * matches the folder. A trailing slash is added when the bucket has one, e.g. "/sdcard/edit"
	 * matches "/sdcard/edit/". With no matching bucket, only the media store is updated.
	 */
	private void addToMedia(File file) {
        //判断如果不存在才添加
		if(AppUtil.queryUriforImage(this.getBaseContext().getContentResolver(), file) == -1)
		{
			if(file.exists())
			{
		        //判断是否是视频
		        if(!EZApplication.alveTia.isVideo(file.getName()))
		        {
		        	
			        int id = AppUtil.addToMediaId(this.getBaseContext().getContentResolver(), file);
					String folder = file.getParent();
					for(int x=0; x<ImageManager.bucketList.size(); x++)
					{
						Bucket tmpItem = ImageManager.bucketList.get(x);
						if(tmpItem.getPath().endsWith("/") && !folder.endsWith("/"))
						{
							folder = folder + "/";
						}
						if(folder.equals(tmpItem.getPath()))
						{
							Images image = new Images();
							image.set_data(file.getPath());
							image.set_display_name(file.getName());
							image.set_id(id);
							image.set_size((int) file.length());
							image.setDate_modified(file.lastModified());
							image.setDate_added(file.lastModified());
							//放在该bucket的Images列表首位
							(tmpItem.getImages()).add(0, image);
							tmpItem.setImageCount(tmpItem.getImages().size());
							break;
						}
					}
		        }
			}
		}
	}
	
	/**
	 * Login status shared by isCollected and the store click; "1" means logged in.
	 */
	String statusvalue = "2";
	/**
	 * Only when logged in, asks the server on a new thread whether this page's mid is collected. A
	 * 200 reply containing "false" sends 4 and one containing "true" sends 5. If both words
	 * appear, 5 comes last and the page shows as collected. Other replies and errors change
	 * nothing.
	 */
	public void isCollected()
	{
        //设置判断是否登录
        SharedPreferences preferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
		statusvalue = preferences.getString("status_data", "2");
		//判断是否登录
		if(statusvalue.equals("1"))
		{
			new Thread(new Runnable(){
				@Override
				public void run(){				
	                String[] value = path.split("/");
	                final String mid = value[value.length-2];
	                //获取token值
	                String gettoken = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE).getString("token_data", "0");
	                //用get发送请求
					try {
						URL httpurl = new URL("http://api-server.example:8090/isCollected.m?token="+gettoken+"&mid="+mid);
						HttpURLConnection connection = (HttpURLConnection)httpurl.openConnection();
						connection.setConnectTimeout(5000);
						connection.setRequestMethod("GET");
						InputStream retInput = connection.getInputStream();
						ByteArrayOutputStream retOut = new ByteArrayOutputStream();
						byte[] retBuf = new byte[1000];
						int ret = 0;
						while ((ret = retInput.read(retBuf)) != -1) 
						{
							retOut.write(retBuf, 0, ret);
						}
						retOut.close();
						retInput.close();
						String errStr;
						try {
							errStr = retOut.toString("UTF-8");
						} catch (UnsupportedEncodingException e) {
							errStr = retOut.toString();
						}
						if (connection.getResponseCode() == 200)
						{
							if (errStr.contains("false"))
							{
								handler.sendEmptyMessage(4);
							}
							if (errStr.contains("true"))
							{
								handler.sendEmptyMessage(5);
							}						
						}
					}
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}

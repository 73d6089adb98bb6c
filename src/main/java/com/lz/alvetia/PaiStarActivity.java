/*
 * Shows the app's remote star pages in a WebView and decides per load whether to use the web
 * cache, based on a connectivity probe and per-section flags kept in a single-row SQLite table.
 * onCreate wires the views, WebView clients and database; onResume starts a load through
 * loadWebview, and the WebViewClient sends every link click back through loadWebview as well. When
 * a page finishes, ThreadStart polls the server for fresh section counts on a background thread,
 * writes them to the table and hands them to MyHandler. MyHandler injects them into the page by
 * calling its getdata script and sets loadfinish, so the next onPageFinished skips one poll.
 */
package com.lz.alvetia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.beauty.ParentActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.download.DBOpenHelper;
import com.lz.imageview.share.NetworkHelper;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 明星WEBVIEW显示页面
 */

public class PaiStarActivity extends ParentActivity {

	/**
	 * Set when the WebView reports a load error or when an offline reload has no URL to load;
	 * onPageFinished reads it to choose between the page and the no-network layout.
	 */
	boolean erron = false;

	// 加载进度条，在本页布局中（onCreate 里取得）
	ProgressBar progressBar;
	LinearLayout progressLayout;

	public WebView mwebView;
	
	ArrayList<String> imgUrls = new ArrayList<String>();
	
	NetworkHelper network;
	
	/**
	 * Last URL that loadWebview loaded online; ThreadStart forces that section's flag to "0" so
	 * the page being viewed is not flagged as new, and the back key clears it.
	 */
	String loadurl;

	ImageView no_net_image;
	LinearLayout no_net_show;
	
	Toast toast;
	
	private final String SERVER_RUL = "http://m.photoapp.example";

	private DBOpenHelper openHelper;
	/**
	 * Static, so it holds whichever database the most recently created instance opened; the UI
	 * thread and ThreadStart's worker threads share it.
	 */
	private static SQLiteDatabase db;
	
	/**
	 * Snapshot of the table row taken by ThreadStart; -1 means no row has been read yet, which
	 * makes ThreadStart insert the initial all-zero row.
	 */
	int id = -1;
	int hotvalue = 0;
	int expertvalue = 0;
	int tourvalue = 0;
	int beautyvalue = 0;
	int indexvalue = 0;
	
	private static Handler mHandler = new Handler();
	/**
	 * Lock object shared by ThreadStart threads around their read/insert and their update of the
	 * table.
	 */
	public static final byte[] _writeLock = new byte[0];
	
	/**
	 * Section counts parsed from the last successful poll, kept as strings because they are
	 * inserted into the getdata script text.
	 */
	String beauty;
	String tour;
	String hot;
	String expert;
	String newid;
	String index;
	
	/**
	 * Created while the activity object is built, so its messages run on the main thread, where
	 * the WebView may be touched.
	 */
	MyHandler myhandler = new MyHandler();
	
	int webpageviewclick = 0;
	int reloadtag = 0;
	/**
	 * 1 after MyHandler has injected counts, so the next onPageFinished resets it instead of
	 * starting another poll; onResume clears it before a reload.
	 */
	int loadfinish = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pai_star);
		progressBar = (ProgressBar) findViewById(R.id.pai_loading_progress);
		progressLayout = (LinearLayout) findViewById(R.id.pai_loading_layout);
		toast = Toast.makeText(this, "加载失败请检查网络连接", Toast.LENGTH_LONG);

		no_net_show = (LinearLayout) findViewById(R.id.no_net_show);
		no_net_image = (ImageView) findViewById(R.id.image_no_wifi);
		// Sizes the no-network image to a third of MainUtils.wWidth on both sides, keeping it
		// square.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainUtils.wWidth/3, MainUtils.wWidth/3);
		no_net_image.setLayoutParams(params);
		
		mwebView = (WebView) findViewById(R.id.pai_star_name);
		WebSettings webSettings = mwebView.getSettings();
		
        // Caps the WebView application cache at this many bytes.
        webSettings.setAppCacheMaxSize(20971520L);   
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mwebView.setWebViewClient(new webViewClient());
        mwebView.setWebChromeClient(new MyWebChromeClient());
        
        openHelper = new DBOpenHelper(this);
        // Writable handle stays open for the life of the activity; loadWebview and the finish
        // callbacks use it directly on the UI thread.
        db = openHelper.getWritableDatabase();
	}
	
	@Override
	protected void onResume() {
		// Progress layout is shown on every resume and hidden again in onPause.
		progressLayout.setVisibility(android.view.View.VISIBLE);
		// No URL yet means first entry, so the index page is loaded; later resumes pass an empty
		// URL, which loadWebview treats as reload the current page.
		if (mwebView.getUrl() == null) {
			loadWebview(SERVER_RUL + "/html/app/index.htm");
		} else if (!erron) {
			// A nonzero webpageviewclick skips a single reload and is then reset to 0.
			if (webpageviewclick == 0) {
				loadfinish = 0;
				loadWebview("");
			} else
				webpageviewclick = 0;
		} else {
			loadWebview("");
			erron = false;
		}
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause(); 
		progressLayout.setVisibility(android.view.View.GONE);
	}
	
	/**
	 * An empty url means reload the current page rather than navigate. Offline, the WebView is
	 * switched to cache-only and the URL is loaded from cache, or for a reload erron is set;
	 * online, a probe request decides on a worker thread and the result is applied on the UI
	 * thread.
	 */
	public void loadWebview(final String url) {
		// Cleared at the start of every load, so only this load's outcome or a WebView error sets
		// it again.
		erron = false;
		progressBar.setProgress(0);
		if (!checkInternet()) {
			if (mwebView.getSettings().getCacheMode()!= WebSettings.LOAD_CACHE_ONLY) {
				mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			}
			if (!url.equals("")) {
				mwebView.loadUrl(url);
			}else {
				erron = true;
			}
			toast.show();
		} else {
			// Network calls may not run on the main thread, so the probe runs on a new thread and
			// every WebView or table change is posted back with runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					BufferedReader br = null;
					try {
						URL connurl = new URL(
								"http://api.photoapp.example/html/app/testNet.htm");
						conn = (HttpURLConnection) connurl.openConnection();
						conn.setConnectTimeout(5 * 1000);
						conn.setReadTimeout(10 * 1000);
						InputStream is = conn.getInputStream();
						
						InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				        br = new BufferedReader(isr);
				        
						// Non-empty lines are joined with no separator, so a body of "ok" followed
						// by a newline, or "o" and "k" on two lines, both give "ok"; anything else
						// falls through to the cache-only fallback.
						String str = "";
						while (true) {
							String line = br.readLine();
							if (line == null) {
								break;
							} else { 
								if (!TextUtils.isEmpty(line)) {
									str += line;
								}
							}
						}
						if ("ok".equals(str)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (url.equals("")) {
										// Reload path: the cache is bypassed and reloadtag tells
										// onPageFinished to clear the current section's flag once
										// the reload succeeds.
										mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
										mwebView.reload();
										reloadtag = 1;
									} else {
										if (url.equals(SERVER_RUL + "/html/app/hot.htm")) {
											// Loop leaves the value from the last row; with an
											// empty table it stays 0. A zero flag means nothing
											// new for the section, so cached content is allowed;
											// nonzero forces a fresh fetch. The same pattern
											// repeats below for each section, each with its own
											// column.
											Cursor cursor = db.rawQuery("select * from datatable ",null);
											int hotvalue = 0;
											while (cursor.moveToNext()) {
												hotvalue = cursor.getInt(2);
											}
											cursor.close();
											if (hotvalue == 0) {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
											}else {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/expert.htm")) {
											Cursor cursor = db.rawQuery("select * from datatable ",null);
											int expertvalue = 0;
											while (cursor.moveToNext()) {
												expertvalue = cursor.getInt(3);
											}
											cursor.close();
											if (expertvalue == 0) {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
											}else {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/tour.htm")) {
											Cursor cursor = db.rawQuery("select * from datatable ",null);
											int tourvalue = 0;
											while (cursor.moveToNext()) {
												tourvalue = cursor.getInt(4);
											}
											cursor.close();
											if (tourvalue == 0) {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
											}else {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/beauty.htm")) {
											Cursor cursor = db.rawQuery("select * from datatable ",null);
											int beautyvalue = 0;
											while (cursor.moveToNext()) {
												beautyvalue = cursor.getInt(5);
											}
											cursor.close();
											if (beautyvalue == 0) {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
											}else {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/index.htm")) {
											Cursor cursor = db.rawQuery("select * from datatable ",null);
											int indexvalue = 0;
											while (cursor.moveToNext()) {
												indexvalue = cursor.getInt(6);
											}
											cursor.close();
											if (indexvalue == 0) {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
											}else {
												mwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											}
										}
										// Flags are cleared only after loadUrl has been issued
										// with the cache mode chosen above, so the fresh-fetch
										// decision still sees the old value.
										mwebView.loadUrl(url);
										loadurl = url;
										// Viewing a section counts as seeing its new content, so
										// that section's column is reset to 0 for every row.
										if (url.equals(SERVER_RUL + "/html/app/hot.htm")) {
											db.beginTransaction();
											try {
												db.execSQL("update datatable set hot=?",new Object[]{0});
												db.setTransactionSuccessful();
											} finally{
												db.endTransaction();
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/expert.htm")) {
											db.beginTransaction();
											try {
												db.execSQL("update datatable set expert=?",new Object[]{0});
												db.setTransactionSuccessful();
											} finally{
												db.endTransaction();
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/tour.htm")) {
											db.beginTransaction();
											try {
												db.execSQL("update datatable set tour=?",new Object[]{0});
												db.setTransactionSuccessful();
											} finally{
												db.endTransaction();
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/beauty.htm")) {
											db.beginTransaction();
											try {
												db.execSQL("update datatable set beauty=?",new Object[]{0});
												db.setTransactionSuccessful();
											} finally{
												db.endTransaction();
											}
										}
										if (url.equals(SERVER_RUL + "/html/app/index.htm")) {
											db.beginTransaction();
											try {
												db.execSQL("update datatable set myindex=?",new Object[]{0});
												db.setTransactionSuccessful();
											} finally{
												db.endTransaction();
											}
										}
									}
								}
							});
							
							// Skips the fallback below; reaching it means the probe failed, threw,
							// or returned something other than "ok", and any exception is
							// swallowed so it takes the same path.
							return;
						}
					} catch (Exception e) {
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
					// Same offline behaviour as the no-network branch at the top of this method,
					// applied when the probe fails.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mwebView.getSettings().getCacheMode()!= WebSettings.LOAD_CACHE_ONLY) {
								mwebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
							}
							if (!url.equals("")) {
								mwebView.loadUrl(url);
							}else {
								erron = true;
							}
							toast.show();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * NetworkHelper is fetched lazily on first use and reused afterwards.
	 */
	private boolean checkInternet() {
		if (network == null) {
			network = NetworkHelper.getInstance(this);
		}
		return network.isNetworkUsable();
	}

	/**
	 * Back navigates WebView history when possible; otherwise back and menu go to the parent
	 * activity's onKeyDown, and other keys to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuper = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mwebView.canGoBack()) {
				mwebView.goBack();
				// After going back the shown page is no longer the one last loaded, so ThreadStart
				// must not zero that section's flag.
				loadurl = null;
				erron = false;
				isSuper = true;
			} else {
				isSuper = getParent().onKeyDown(keyCode, event);
			}
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			isSuper = getParent().onKeyDown(keyCode, event);
		}else {
			isSuper = super.onKeyDown(keyCode, event);
		}
		return isSuper;

	}

	// 页面图片点击时由js回调,打开图片预览
	public class JavascriptInterface {
		public void openImage(String prop) {
			if (checkInternet()) {
				int index = imgUrls.indexOf(prop);
				if (index == -1)
					index = 0;
				Intent intent = new Intent(PaiStarActivity.this,
						ExhibitionPreview.class);
				Bundle bundle = new Bundle();
				bundle.putInt("itemIndex", index);
				bundle.putInt("type", 0);
				bundle.putStringArrayList("urllist", imgUrls);
				intent.putExtras(bundle);
				startActivityForResult(intent, BeautyManager.REQUEST_PREVIEW);
			}
		}
	}

	/**
	 * Script gathers the src of every img inside ul elements whose class is exactly scrollImg,
	 * makes each one call window.adimglistner.openImage with its src on click, then passes the
	 * gathered list to window.adimgclick.onAdClick.
	 */
	private void addImageClickListner() {
		// 遍历所有的图片，并添加onClick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
		mwebView.loadUrl("javascript:(function(){" + 
						 "var imgsSrc = [];" +
						 "var tags = document.getElementsByTagName(\"ul\"); " +
						 "for (var i = 0; i < tags.length; i++)  { " +
						 " if (tags[i].className == \"scrollImg\")" +
						 "  { "+ 
						 "   var imgs = tags[i].getElementsByTagName(\"img\");" +
						 "    for (var a = 0; a < imgs.length; a++) {" +
						 "      imgsSrc.push(imgs[a].getAttribute(\"src\"));" +
						 "      imgs[a].onclick=function()  {" +
						 "          window.adimglistner.openImage(this.src);" +
						 "        }" +
						 "}}}" +
				         "window.adimgclick.onAdClick(imgsSrc);" +
				      "})()");
	}
	
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Uses the WebView's own progress, and only updates when the value rises, is 0 (new
			// load) or has reached 100, so the bar does not jump backwards; for example, a report
			// of 30 after 60 is ignored.
			if (newProgress == 0 || mwebView.getProgress() == 100 || newProgress >= mwebView.getProgress()) {
				super.onProgressChanged(view, newProgress);
				// 设置进度
				progressBar.setProgress(mwebView.getProgress());
			}
		}
	}

	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			
			// Returning true stops the WebView from loading the link itself; loadWebview loads it
			// after the connectivity check and cache-mode choice.
			loadWebview(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			erron = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					PaiStarActivity.this);
			builder.setMessage("SSL Error Notify");
			builder.setPositiveButton("continue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						}
					});
			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Success shows the WebView and hides the no-network layout; an error swaps them, and
			// the toast shows either way while erron is set.
			if (!erron) {
				if (mwebView.getVisibility() != View.VISIBLE) {
					mwebView.setVisibility(View.VISIBLE);
					no_net_show.setVisibility(View.GONE);
				}
			} else {
				if (no_net_show.getVisibility() != View.VISIBLE) {
					no_net_show.setVisibility(View.VISIBLE);
					mwebView.setVisibility(View.GONE);
					toast.show();
				}else{
					toast.show();
				}
			}
			super.onPageFinished(view, url);
			
			progressBar.setVisibility(View.GONE);
			
			// Set only by the online reload path; the reloaded page's flag is cleared here, after
			// the page actually finished without error, and reloadtag is reset so a later finish
			// does not clear it again.
			if (reloadtag == 1) {
				reloadtag = 0;
				if (url.equals(SERVER_RUL + "/html/app/hot.htm") && !erron) {
					db.beginTransaction();
					try {
						db.execSQL("update datatable set hot=?",new Object[]{0});
						db.setTransactionSuccessful();
					} finally{
						db.endTransaction();
					}
				}
				if (url.equals(SERVER_RUL + "/html/app/expert.htm") && !erron) {
					db.beginTransaction();
					try {
						db.execSQL("update datatable set expert=?",new Object[]{0});
						db.setTransactionSuccessful();
					} finally{
						db.endTransaction();
					}
				}
				if (url.equals(SERVER_RUL + "/html/app/tour.htm") && !erron) {
					db.beginTransaction();
					try {
						db.execSQL("update datatable set tour=?",new Object[]{0});
						db.setTransactionSuccessful();
					} finally{
						db.endTransaction();
					}
				}
				if (url.equals(SERVER_RUL + "/html/app/beauty.htm") && !erron) {
					db.beginTransaction();
					try {
						db.execSQL("update datatable set beauty=?",new Object[]{0});
						db.setTransactionSuccessful();
					} finally{
						db.endTransaction();
					}
				}
				if (url.equals(SERVER_RUL + "/html/app/index.htm") && !erron) {
					db.beginTransaction();
					try {
						db.execSQL("update datatable set myindex=?",new Object[]{0});
						db.setTransactionSuccessful();
					} finally{
						db.endTransaction();
					}
				}
			}
			// Every normal finish starts a poll; a finish right after MyHandler's injection
			// consumes loadfinish instead, so at most one extra finish is skipped.
			if (loadfinish == 0) {
				ThreadStart();
			} else {
				loadfinish = 0;
			}
		}
	}
	
	
	/**
	 * Polls the server for section counts. It reads the stored row under _writeLock, inserting an
	 * all-zero row when none exists, then sends the stored id and, on an HTTP 200 response with
	 * all six JSON fields, merges the counts and posts message 1, or posts message 2 when the
	 * server id is not newer.
	 */
	private void ThreadStart() {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream retInput = null;
				try {
					synchronized (_writeLock) {
						Cursor cursor = db.rawQuery("select * from datatable ",null);
						// Each row overwrites the fields, so the last row wins; with no rows id
						// keeps its previous value, which is -1 on the first run.
						while (cursor.moveToNext()) {
							id = cursor.getInt(1);
							hotvalue = cursor.getInt(2);
							expertvalue = cursor.getInt(3);
							tourvalue = cursor.getInt(4);
							beautyvalue = cursor.getInt(5);
							indexvalue = cursor.getInt(6);
						}
						cursor.close();
						if (id == -1) {
							id = 0;
							db.beginTransaction();
							try {
								
								db.execSQL("insert into datatable(newid,hot,expert,tour,beauty,myindex) values(?,?,?,?,?,?)",
										new Object[]{0,0,0,0,0,0});
								db.setTransactionSuccessful();
							} finally{
								db.endTransaction();
							}
						}
					}

					URL httpurl = new URL(
							"http://api.photoapp.example:8090/pstarCheck.m?id="
									+ String.valueOf(id));
					connection = (HttpURLConnection) httpurl.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					retInput = connection.getInputStream();
					ByteArrayOutputStream retOut = new ByteArrayOutputStream();
					byte[] retBuf = new byte[1000];
					int ret = 0;
					// Reads the whole body in chunks of up to 1000 bytes before decoding it.
					while (true) {
						ret = retInput.read(retBuf);
						if (ret == -1) {
							break;
						} else {
							retOut.write(retBuf, 0, ret);
						}
					}
					retOut.close();
					retInput.close();
					String responseText;
					try {
						responseText = retOut.toString("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						responseText = retOut.toString();
					}
					int resCode = connection.getResponseCode();
					if (resCode == 200) {
						try {
							JSONObject jsonobject = new JSONObject(
									responseText);
							beauty = jsonobject.getString("beauty");
							tour = jsonobject.getString("tour");
							hot = jsonobject.getString("hot");
							expert = jsonobject.getString("expert");
							newid = jsonobject.getString("new_id");
							index = jsonobject.getString("index");
						} catch (JSONException e) {
							e.printStackTrace();
							// A response missing any of the six fields ends the poll without
							// updating the table or the page.
							return;
						}
						// Only a newer new_id updates the table. A server count below the stored
						// value is replaced by "1", so a section already flagged stays flagged;
						// for example, stored hot 3 and server hot "0" give "1".
						if (Integer.valueOf(newid) > id) {
							if (Integer.valueOf(hot) < hotvalue) {
								hot = "1";
							}
							if (Integer.valueOf(expert) < expertvalue) {
								expert = "1";
							}
							if (Integer.valueOf(tour) < tourvalue) {
								tour = "1";
							}
							if (Integer.valueOf(beauty) < beautyvalue) {
								beauty = "1";
							}
							if (Integer.valueOf(index) < indexvalue) {
								index = "1";
							}
							// The section whose page is currently loaded is reset to "0" before
							// the write, matching the clearing done when loadWebview opened it.
							if (loadurl != null) {
								if (loadurl.equals(SERVER_RUL + "/html/app/hot.htm")) {
									hot = "0";
								}
								if (loadurl.equals(SERVER_RUL + "/html/app/expert.htm")) {
									expert = "0";
								}
								if (loadurl.equals(SERVER_RUL + "/html/app/beauty.htm")) {
									beauty = "0";
								}
								if (loadurl.equals(SERVER_RUL + "/html/app/tour.htm")) {
									tour = "0";
								}
								if (loadurl.equals(SERVER_RUL + "/html/app/index.htm")) {
									index = "0";
								}
							}
							
							synchronized (_writeLock) {
								db.beginTransaction();
								try {
									// One update sets all six columns on every row, storing the
									// merged counts and the new id for the next poll.
									db.execSQL("update datatable set newid=?,hot=?,expert=?,tour=?,beauty=?,myindex=?",
											new Object[]{Integer.valueOf(newid),Integer.valueOf(hot),Integer.valueOf(expert),Integer.valueOf(tour),Integer.valueOf(beauty),Integer.valueOf(index)});
									db.setTransactionSuccessful();
								} finally{
									db.endTransaction();
								}
							}
							myhandler.sendEmptyMessage(1);
						} else {
							// Server id not newer: the page gets the stored counts read at the
							// start instead.
							myhandler.sendEmptyMessage(2);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (retInput != null) {
						try {
							retInput.close();
						} catch (IOException e) {
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread. Message 1 injects the merged server counts, message 2 the stored
	 * counts; both call the page's getdata with five quoted values in hot, expert, tour, beauty,
	 * index order and set loadfinish.
	 */
	public class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mwebView.loadUrl("javascript:getdata('"+ hot +"','"+ expert +"','"+ tour +"','"+ beauty +"','"+ index +"')");
				loadfinish = 1;
				break;
			case 2:
				mwebView.loadUrl("javascript:getdata('"+ hotvalue +"','"+ expertvalue +"','"+ tourvalue +"','"+ beautyvalue +"','"+ indexvalue +"')");
				loadfinish = 1;
				break;
			}
		}
	}
	
	/**
	 * Downloads url into the fixed file pai_tmp in the app's temporary directory and returns its
	 * path. An empty url returns the path without touching the file, and a failed download still
	 * returns the path, so callers cannot tell from the result alone whether the file holds fresh
	 * data.
	 */
	private String saveFromInternet(String url) throws Exception {
		File parent = StorageUtils.getVmookTmpDirectory(this);
		File tmp = new File(parent, "pai_tmp");

		if (AppUtil.isStrEmpty(url)) {
			return tmp.getPath();
		}

		// The previous download is deleted first, so after a failed fetch any stale file is
		// already gone.
		if (tmp.exists()) {
			tmp.delete();// 注意删除历史缓存文件
		}

		InputStream inStream = null;
		try {
			URL cvurl = new URL(url);
			HttpURLConnection httpc = (HttpURLConnection) cvurl.openConnection();
			httpc.setConnectTimeout(3 * 1000);
			httpc.setReadTimeout(30 * 1000);

			inStream = httpc.getInputStream();
			byte[] buffer = new byte[200];
			int count = 0;

			OutputStream output = null;
			output = new FileOutputStream(tmp);
			while ((count = inStream.read(buffer, 0, 200)) != -1) {
				output.write(buffer, 0, count);
			}
			output.close();
		} catch (Exception e) {
			// 下载失败时仍返回临时文件路径
		} finally {
			if (inStream != null)
				inStream.close();
		}

		return tmp.getPath();
	}


}

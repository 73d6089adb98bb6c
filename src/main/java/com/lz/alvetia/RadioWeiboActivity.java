/*
 * Hosts a WebView that shows a portal web app and links it to native code. The JavaScript
 * interfaces registered in onCreate let page scripts open preview and sharing screens, start a
 * Sina or Tencent login, read and write the login token and status in SharedPreferences, pick
 * images and post uploads. Each SDK login result, whether from AuthDialogListener,
 * WeiboRequestListener, mCallBack or MyHandle, ends in uploadWebview or uploadWebviewfromtencent,
 * which load the portal's login-status page with the token, nick and a sex flag. onResume chooses
 * what to load from the stored status, where "1" means logged in, and from the static oldtoken,
 * olduid, logmc and radiotag flags. The WebViewClient switches between the page and the no-network
 * panel, and once login finishes it can return to the calling screen.
 */
package com.lz.alvetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.communityshare.ShareFolderSelectActivity;
import com.lz.communityshare.WebpagePreview;
import com.lz.communityshare.WebpageShare;
import com.lz.imageview.AppUtil;
import com.lz.imageview.share.NetworkChecked;
import com.lz.setting.util.ShareAccounts;
import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.tencent.weibo.sdk.android.network.HttpReqWeiBo;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed lint check concerns the anonymous objects passed to addJavascriptInterface in
 * onCreate; page scripts call their public methods through the names given there.
 */
@SuppressLint("JavascriptInterface")
public class RadioWeiboActivity extends Activity {

	public WebView webView;
	ImageView no_net_image ;
	private SsoHandler mSsoHandler;
	/**
	 * Both widgets are read from MainActivity's static fields when this instance is built, so this
	 * activity drives MainActivity's own loading bar and layout: onResume shows the layout,
	 * onPause hides it, and the page callbacks move the bar.
	 */
	ProgressBar progressBar = MainActivity.radioLoadingProgress;
	LinearLayout progressLayout =  MainActivity.radioLoadingLayout;
	public MyHandle myHandler = new MyHandle();
	/**
	 * Request codes that onActivityResult compares against; only the first is passed to the Sina
	 * SsoHandler.
	 */
	int DEFAULT_AUTH_ACTIVITY_CODE = 32973;
	int TENCENT_AUTH_ACTIVITY_CODE = 5657;
	/**
	 * Shared account holder from EZApplication; it keeps both the Sina and the Tencent token that
	 * the bridge and login callbacks read and write.
	 */
	ShareAccounts accounts = EZApplication.accounts;
	/**
	 * Copies of the most recent Sina and Tencent login, used to build the login-status URL.
	 * starturl is the last URL given to onPageStarted and is checked by onKeyDown.
	 */
	String tencentuseid,sinauseid,sinatoken, sinausenick, 
			  tencentusenick, tencenttoken,tencentgender,sinagender,starturl;
	LinearLayout no_net_show;
	NetworkChecked network;
	private long timeout = 5000;
	/**
	 * Set by onReceivedError and read by onPageFinished to show the no-network panel. It is
	 * cleared only in the branch of onResume that reloads from scratch.
	 */
	boolean erron = false;
	Toast toast;
	/**
	 * Comes from the "ActivityName" extra. A null value means no calling screen: "author" loads
	 * path directly, while "share" and "preview" decide what onPageFinished does after login.
	 */
	String activityname = "", path;
	/**
	 * JavaScript interface methods run on a WebView background thread, so every bridge method
	 * posts its work through this handler instead of touching the WebView or starting activities
	 * on the calling thread.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * True while an upload thread runs; both upload and the chooserclick bridge do nothing while
	 * it is set.
	 */
	boolean uploading = false;
	private static final int FILECHOOSER_RESULTCODE = 101;
 	/**
 	 * Set by openFileChooser when the page's file input opens a picker. It stays null when the
 	 * picker came from the chooserclick bridge, and that changes how onActivityResult reports the
 	 * choice.
 	 */
 	private ValueCallback<Uri> mUploadMessage;
 	/**
 	 * Holds the paths of files returned by the picker; showImg only encodes files whose path is in
 	 * this set.
 	 */
 	private final Set<String> chosenImages = new HashSet<String>();
 	private Timer timer;
 	/**
 	 * A snapshot of the stored token and uid, taken when the page reports logout. onResume
 	 * compares it with the current values to reload the center page after a different account logs
 	 * in, then sets both back to null.
 	 */
 	public static String oldtoken, olduid;
 	int dversion = EZApplication.apiVersion;
 	/**
 	 * When 1 and a caller is set, finishing one of the login pages returns to the caller; the back
 	 * key also finishes the activity and clears it.
 	 */
 	public static int radiotag = 0 ;
 	/**
 	 * When 1, onResume sends a logged-out user who is still on a URL carrying a token back to the
 	 * portal root, then clears the flag.
 	 */
 	public static int logmc = 0 ;
 	/**
 	 * Set to 1 by onKeyDown before going back from the follow, fans, collection or profile pages.
 	 * onPageFinished then reloads the user page with the stored token and uid and sets it back to
 	 * 0.
 	 */
 	int backclick = 0;
 	
	/**
	 * Builds the views, reads the caller's extras and registers every bridge object. No page is
	 * loaded here; onResume loads the first page when the WebView still has no URL.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radioweibo_activity);
		webView = (WebView) findViewById(R.id.vadio_name);
		no_net_show = (LinearLayout) findViewById(R.id.no_net_show);
		no_net_image = (ImageView) findViewById(R.id.image_no_wifi);
		// The no-network image is made a square one third of MainActivity's display width, for
		// example 360 by 360 px on a screen 1080 px wide.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainActivity.displayWidth/3,MainActivity.displayWidth/3);
		no_net_image.setLayoutParams(params);
		Intent intent = getIntent();
		// getStringExtra returns null for a missing extra, so a caller that omits "ActivityName"
		// makes activityname null, which later code reads as "opened without a caller". Only a
		// null intent keeps the initial empty string.
		if(intent != null) {
			activityname = intent.getStringExtra("ActivityName");
			path = intent.getStringExtra("path");
		}
		
		// Built once and reused by onPageFinished and onResume, so a repeated failure shows this
		// same toast again.
		toast = Toast.makeText(this, "加载失败请检查网络连接", Toast.LENGTH_LONG);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);		
		// The "vookview" bridge opens WebpagePreview for the given URL with type 1 and an empty
		// title and content.
		webView.addJavascriptInterface(new Object() {
			public void vookviewclick(final String url) {
				mHandler.post(new Runnable() {
					public void run() {
						Intent intent = new Intent(RadioWeiboActivity.this,
								WebpagePreview.class);
						Bundle bundle = new Bundle();
						bundle.putString("path",url);// 字符串存
						bundle.putInt("type", 1);
						bundle.putString("title","");
						bundle.putString("content","");
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}, "vookview");
		// The "vook" and "share" bridges both open ShareFolderSelectActivity and differ only in
		// the entry extra, 1 here and 0 below.
		webView.addJavascriptInterface(new Object() {
			public void vookclick() {
				mHandler.post(new Runnable() {
					public void run() {
						
						Intent intent = new Intent(RadioWeiboActivity.this,
								ShareFolderSelectActivity.class);
						intent.putExtra("entry", 1);
						startActivity(intent);
					}
				});
			}
		}, "vook");
		
		webView.addJavascriptInterface(new Object() {
			public void shareclick() {
				mHandler.post(new Runnable() {
					public void run() {
						
						Intent intent = new Intent(RadioWeiboActivity.this,
								ShareFolderSelectActivity.class);
						intent.putExtra("entry", 0);
						startActivity(intent);
					}
				});
			}
		}, "share");
		
		// With a stored Sina token the bridge copies its fields and loads the login-status page at
		// once. Without one it starts SSO authorization, whose result comes back through
		// onActivityResult and AuthDialogListener.
		webView.addJavascriptInterface(new Object() {
			public void sinaclick() {
				mHandler.post(new Runnable() {
					public void run() {
						if (accounts.getWeiboToken() != null) {
							sinauseid = accounts.getWeiboToken().getUserId();
							sinausenick = accounts.getWeiboToken().getUserNick();
							sinatoken = accounts.getWeiboToken().getToken();
							sinagender = accounts.getWeiboToken().getGender();
							uploadWebview();
						} else {
							
							Weibo mWeibo = Weibo.getInstance(
									"YOUR_SINA_APP_KEY",
									"http://home.example");

							mSsoHandler = new SsoHandler(RadioWeiboActivity.this,
									mWeibo);
							mSsoHandler.authorize(new AuthDialogListener());
						}
					}
				});
			}
		}, "sina");

		// The Tencent bridge has three paths: a token with nick and sex loads the page now; a
		// token missing either of them fetches the profile first; no token starts auth.
		webView.addJavascriptInterface(new Object() {
			public void tencentclick() {
				mHandler.post(new Runnable() {
					public void run() {
						
						if (accounts.getTencentToken() != null) {
							tencentuseid = accounts.getTencentToken().userName;
							tencentusenick = accounts.getTencentToken().userNick;
							tencenttoken = accounts.getTencentToken().accessToken;
							tencentgender = accounts.getTencentToken().sex;
							// The profile request hands its result to mCallBack. Message 4 also
							// reads HttpReqWeiBo.stringBuffer, and it is sent 1500 ms later when
							// that buffer is still null, which gives the request time to fill it.
							if(tencentusenick == null || tencentgender == null) {
								AccountModel account = new AccountModel(accounts.getTencentToken().accessToken);
								
								UserAPI tencentUser = new UserAPI(account);
								tencentUser.getUserInfo(
										RadioWeiboActivity.this,
										"json", mCallBack, null,
										4);
								
								if (HttpReqWeiBo.stringBuffer == null) {
									myHandler.sendEmptyMessageDelayed(4, 1500);
								} else {
									myHandler.sendEmptyMessage(4);
								}
							}else {
								uploadWebviewfromtencent();
							}

						} else {
							// Key and secret come from the SDK configuration; a key that is not
							// numeric makes Long.valueOf throw NumberFormatException, and in that
							// case auth is never called.
							String APP_KEY = Util.getConfig().getProperty("APP_KEY");
							long appid = Long.valueOf(APP_KEY);
							String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
							auth(appid, app_secket);
						}
					}
				});
			}
		}, "tencent");
		
		webView.addJavascriptInterface(new Object() {
			// Stores the page's token, uid and nick in the UserInfor preferences that loadWebview,
			// pushtojs, onResume and onPageFinished read. commit writes them before the runnable
			// returns.
			public void getfromjsclick(final String token, final String useid, final String usenick) {
				mHandler.post(new Runnable() {
					public void run() {
						getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						SharedPreferences stpreferences2 = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = stpreferences2.edit();
						editor2.putString("token_data", token);
						editor2.putString("userid_data", useid);
						editor2.putString("usernick_data", usenick);
						editor2.commit();
					}
				});
			}
		}, "getfromjs");
		
		webView.addJavascriptInterface(new Object() {
			// Gives the stored token and uid back to the page's getinfor function; a value that
			// was never stored arrives as "0".
			public void pushtojsclick() {
				mHandler.post(new Runnable() {
					public void run() {
						
						SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
						String gettoken = stpreferences.getString("token_data", "0");
						String getuseid = stpreferences.getString("userid_data", "0");
						Log.i("getuseid", getuseid);
						webView.loadUrl("javascript:getinfor('"+gettoken+"','"+getuseid+"')"); 
					}
				});
			}
		}, "pushtojs");
		
		webView.addJavascriptInterface(new Object() {
			// Stores the login status the page reports; loadWebview and onResume treat "1" as
			// logged in. Clearing the history leaves canGoBack false in onKeyDown until the user
			// navigates further.
			public void loginSucessclick(final String status) {
				mHandler.post(new Runnable() {
					public void run() {
						
						SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = stpreferences.edit();
						editor.putString("status_data", status);
						editor.commit();	
						webView.clearHistory();
					}
				});
			}
		}, "loginSucess");
		
		webView.addJavascriptInterface(new Object() {
			// Stores the new status, then takes the current token and uid into oldtoken and olduid
			// for onResume's check for a changed account.
			public void exitSucessclick(final String status) {
				mHandler.post(new Runnable() {
					public void run() {
						
						SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = stpreferences.edit();
						editor.putString("status_data", status);
						editor.commit();
						SharedPreferences stpreferences2 = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
						oldtoken = stpreferences2.getString("token_data", "0");
						olduid = stpreferences2.getString("userid_data", "0");
					}
				});
			}
		}, "exitSucess");
		
		webView.addJavascriptInterface(new Object() {
			// Passes the stored status to the page's getstatusdata; it is "2" when no status was
			// ever stored.
			public void getstatusclick() {
				mHandler.post(new Runnable() {
					public void run() {
						SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						String statusvalue = stpreferences.getString("status_data", "2");
						webView.loadUrl("javascript:getstatusdata('"+statusvalue+"')");
					}
				});
			}
		}, "getstatus");
		
		webView.addJavascriptInterface(new Object() {
			// Runs the back-key logic with a null event, and onKeyDown reads a null event as a cue
			// to finish directly rather than call super.
			public void backpress() {
				mHandler.post(new Runnable() {
					public void run() {
						onKeyDown(KeyEvent.KEYCODE_BACK, null);
					}
				});
			}
		}, "backclick");
		
		webView.addJavascriptInterface(new Object() {
			// Opens the image picker unless an upload is running. mUploadMessage stays unset, so
			// onActivityResult reports the choice to the page through chooseOk.
			public void choose() {
				mHandler.post(new Runnable() {
					public void run() {
						if (!uploading) {
							// 选择相册
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.setType("image/*");
							i.addCategory(Intent.CATEGORY_OPENABLE);
							startActivityForResult(
									Intent.createChooser(i, "File Chooser"),
									FILECHOOSER_RESULTCODE);
						}
					}
				});
			}
		}, "chooserclick");
		
		webView.addJavascriptInterface(new Object() {
			// An empty values or files string becomes a null JSONObject. Malformed JSON is only
			// logged, so nothing is uploaded and the page gets no uploadOk call.
			public void upload(final String url, final String values, final String files) {
				mHandler.post(new Runnable() {
					public void run() {
						JSONObject vobj = null;
						JSONObject fobj = null;
						try {
							if (!AppUtil.isStrEmpty(values)) {
								vobj = new JSONObject(values);
							}
							if (!AppUtil.isStrEmpty(files)) {
								fobj = new JSONObject(files);
							}
							RadioWeiboActivity.this.upload(url, vobj, fobj);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, "uploadclick");
		
		webView.addJavascriptInterface(new Object() {
			// Only a path that the picker returned earlier is read. The file becomes a data URL,
			// typed as JPEG unless its name ends in "png". The line breaks that Base64.DEFAULT
			// inserts are removed because the value is placed inside a single-quoted JavaScript
			// string.
			public void showImg(final String url) {
				mHandler.post(new Runnable() {
					public void run() {
						File file = new File(url);
						if (!chosenImages.contains(file.getPath())) {
							return;
						}
						byte[] data = AppUtil.file2byte(file);
						String type = "image/jpeg";
						if (file.getName().toLowerCase().endsWith("png")) {
							type = "image/png";
						}
						final String value = "data:" + type + ";base64,"
								+ Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");
						runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:showImgData('"
										+ value + "')");
							}
						});
					}
				});
			}
		}, "imgshowlistener");
		
		webView.setWebViewClient(new webViewClient());
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		webView.setWebChromeClient(new MyWebChromeClient());
		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not start.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				WebView.HitTestResult result = webView.getHitTestResult();
				result.getExtra();
			}
		});

	}

	/**
	 * Chooses the first page from the stored status and the caller. When logged in, an "author"
	 * caller loads path and a null caller loads the center page with the stored token, while any
	 * other caller loads nothing here. When logged out, a null caller gets the portal root,
	 * "author" gets path and any other caller gets the login page.
	 */
	public void loadWebview() {
		SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
		String statusvalue = stpreferences.getString("status_data", "2");
		Log.i("statusvalue==", statusvalue);
		if(statusvalue.equals("1")){
			SharedPreferences stpreferences2 = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
			String gettoken = stpreferences2.getString("token_data", "0");
			String getuseid = stpreferences2.getString("userid_data", "0");
			Log.i("getuseid", getuseid);
			if(activityname != null) {
				if(activityname.equals("author")) {
					webView.loadUrl(path);
				}
			}else {
				uploadWebviewfromtoken(gettoken, getuseid);
			}
		}else {
			if(activityname == null) {
				webView.loadUrl("http://portal.example:8090");
			}else {
				if(activityname.equals("author")){
					webView.loadUrl(path);
				}else {
					webView.loadUrl("http://portal.example:8090/loginUI.m");
				}
			}
		}
		webView.requestFocus();
		progressBar.setProgress(0);
	}

	/**
	 * The three request codes are checked one after another, and each branch is independent of the
	 * others.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE && mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		
		// The Authorize activity has returned, so the Tencent token is read again from storage.
		// When one exists the profile is fetched and handled by mCallBack.
		if (requestCode == Authorize.SHARE_LOGIN_CODE) {
			accounts.readTencentToken();
			if(accounts.getTencentToken() != null) {
				Authorize.logsucess = 0;
				AccountModel account = new AccountModel(accounts.getTencentToken().accessToken);
				
				UserAPI tencentUser = new UserAPI(account);
				tencentUser.getUserInfo(
						this, "json", mCallBack, null,
						4);
			}
		}
		// Turns the picker result into a local image path, records it, and then tells either the
		// page or the file-input callback.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			Uri result = (data == null) ? null : data.getData();
			if (result != null) {
				String imgPath = "";
				if (result.toString().startsWith("content")) {
					if (result.toString().startsWith("content://com")
							&& checkImg(result.toString())) {
						String[] split0 = result.toString().split("/");
						System.out.println("split0=" + split0);
						for (int i = 3; i < split0.length; i++) {
							imgPath += (i > 3 ? "/" : "") + split0[i];
						}
					} else {
						// Other content URIs are resolved through AppUtil.getPath.
						imgPath = AppUtil.getPath(this, result);
					}
				} else {
					imgPath = result.getPath();
				}

				// A path without an image extension is dropped, so the file-input callback
				// receives null.
				if (!checkImg(imgPath)) {
					imgPath = null;
				}
				// result is reset so that the callback gets only the handled file's path or null,
				// never the picker's original URI.
				result = null;
				System.out.println("imgPath = " + imgPath);
				if (!AppUtil.isStrEmpty(imgPath)) {
					// The path of the file that AppUtil.handleFile returns is what goes into
					// chosenImages, so a later showImg call has to use this path.
					File file = AppUtil.handleFile(
							this, new File(imgPath));
					if (file != null) {
						chosenImages.add(file.getPath());
						// A picker started by the chooserclick bridge has no callback, so the page
						// is told through chooseOk and the method returns early.
						if (mUploadMessage == null) {
							webView.loadUrl("javascript:chooseOk('"
									+ file.getPath() + "');");
							return;
						}
						result = Uri.parse(file.getPath());
					}
				}
			}

			// The file-input callback is answered even with null when the pick was cancelled or
			// rejected, and then it is cleared.
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	}

	/**
	 * Checks case-insensitively for a .jpg, .jpeg, .png or .bmp ending; a path that
	 * AppUtil.isStrEmpty reports as empty gives false.
	 */
	private boolean checkImg(String path) {
		boolean ok = false;
		if (!AppUtil.isStrEmpty(path)) {
			if (path.toLowerCase().endsWith(".jpg")) {
				ok = true;
			} else if (path.toLowerCase().endsWith(".jpeg")) {
				ok = true;
			} else if (path.toLowerCase().endsWith(".png")) {
				ok = true;
			} else if (path.toLowerCase().endsWith(".bmp")) {
				ok = true;
			}
		}
		return ok;
	}
	/**
	 * Answers the page's file inputs with the image picker and mirrors load progress on the shared
	 * bar.
	 */
	class MyWebChromeClient extends WebChromeClient {
		// openFileChooser is not part of the public WebChromeClient API, so no @Override

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			
			// Kept so that onActivityResult can hand the chosen file back to this input.
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			i.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg);
		}
		/**
		 * newProgress runs from 0 to 100 and goes straight onto MainActivity's bar.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}
	}
	/**
	 * Allows one upload at a time: a call made while uploading is dropped silently. PostShare runs
	 * on a new thread, and only the exact reply "ok" counts as success, so an exception, which
	 * leaves the result empty, reports false. uploading is cleared on the UI thread before the
	 * page is told.
	 */
	private void upload(final String url, final JSONObject obj, final JSONObject fileobj) {
		if (!uploading) {
			uploading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = "";
					try {
						PostShare postShare = new PostShare();
						result = postShare.shareConfig(url, obj, fileobj);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String tmp = result;
					runOnUiThread(new Runnable() {
						public void run() {
							uploading = false;
							if (!"ok".equals(tmp)) {
								// 上传失败
								webView.loadUrl("javascript:uploadOk(false);");
							} else {
								webView.loadUrl("javascript:uploadOk(true);");
							}
						}
					});
				}
			}).start();
		}
	}
	/**
	 * Receives the Sina SSO result and turns the bundle into an Oauth2AccessToken.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		public void onComplete(Bundle values) {
			sinatoken = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			Oauth2AccessToken weiboToken = new Oauth2AccessToken(sinatoken,
					expires_in);
			String uid = values.getString("uid");
			weiboToken.setUserId(uid);
			sinauseid = weiboToken.getUserId();
			// The token is stored and the friendship request made only when the session is valid,
			// but the profile request below is sent in every case.
			if (weiboToken.isSessionValid()) {

				accounts.setWeiboToken(weiboToken);
				FriendshipsAPI friendships = new FriendshipsAPI(weiboToken);
				friendships.create(2099237495, "DemoShare", new FriendShipListener());
			}
			UsersAPI usersAPI = new UsersAPI(weiboToken);
			// A uid that is missing or not numeric makes Long.valueOf throw here, so no profile
			// request is sent.
			usersAPI.show(Long.valueOf(uid).longValue(), new WeiboRequestListener());
		}

		/**
		 * Errors and cancellation are ignored, so the page stays as it was.
		 */
		public void onError(WeiboDialogError e) {
		}

		public void onCancel() {
		}

		public void onWeiboException(WeiboException e) {
		}
	}
	/**
	 * Only logs the friendship response; failures are ignored.
	 */
	class FriendShipListener implements RequestListener{

		@Override
		public void onComplete(String response) {
			System.out.println(response);
		}

		@Override
		public void onIOException(IOException e) {
			
		}

		@Override
		public void onError(WeiboException e) {
			
		}}
	/**
	 * Parses the Sina profile: "m" maps to the label 男, "f" to 女, and any other value to 未知. The
	 * nick and gender are stored on the token, in AccessTokenKeeper and in the login preferences,
	 * and then the login-status page is loaded. Any exception posts a "登录失败" toast through
	 * runOnUiThread.
	 */
	public class WeiboRequestListener implements RequestListener {

		
		public void onComplete(String response) {
			try {
				JSONObject values = new JSONObject(response);
				String nick = values.getString("name");
				accounts.getWeiboToken().setUserNick(nick);
				AccessTokenKeeper.keepAccessValue(RadioWeiboActivity.this, "userName", nick);
				String gender = values.getString("gender");
				if (gender.equals("m")) {
					accounts.getWeiboToken().setGender("男");
					AccessTokenKeeper.keepAccessValue(RadioWeiboActivity.this, "gender", "男");

				} else if (gender.equals("f")) {
					accounts.getWeiboToken().setGender("女");
					AccessTokenKeeper.keepAccessValue(RadioWeiboActivity.this, "gender", "女");

				} else {
					accounts.getWeiboToken().setGender("未知");
					AccessTokenKeeper.keepAccessValue(RadioWeiboActivity.this, "gender", "未知");

				}

				sinausenick = nick;
				sinagender = accounts.getWeiboToken().getGender();

				SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = stpreferences.edit();
				editor.putString("sinauseid_data", sinauseid);
				editor.putString("sinausenick_data", sinausenick);
				editor.putString("sinausetoken_data", sinatoken);
				editor.putString("sinagender_data", sinagender);
				editor.commit();

				uploadWebview();

			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RadioWeiboActivity.this, "登录失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onIOException(IOException e) {

		}

		@Override
		public void onError(WeiboException e) {

		}

	}
	
	/**
	 * Handles the Tencent profile result. The "data" field is itself JSON text and is parsed
	 * again. A sex of 1 maps to 男, 2 to 女 and anything else to 未知. The values go to the SDK's
	 * storage, to the fields and to the login preferences, and then the login-status page is
	 * loaded. A null result is ignored, and any exception shows a toast.
	 */
	HttpCallback mCallBack = new HttpCallback() {
		@Override
		public void onResult(Object object) {
			JSONObject jobj ;
			try {
				if (object != null) {
					ModelResult result=(ModelResult) object;
					jobj = (JSONObject) result.getObj();
					JSONObject item = new JSONObject(jobj.getString("data"));
					accounts.getTencentToken().userName = item
							.getString("name");
					Util.saveSharePersistent(
							RadioWeiboActivity.this, "NAME",
							item.getString("name"));

					accounts.getTencentToken().userNick = item
							.getString("nick");
					Util.saveSharePersistent(
							RadioWeiboActivity.this, "NICK",
							item.getString("nick"));
					
					int sex = item.getInt("sex");
					if (sex == 1) {
						accounts.getTencentToken().sex = "男";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "男");
					} else if(sex == 2){
						accounts.getTencentToken().sex = "女";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "女");
					} else{
						accounts.getTencentToken().sex = "未知";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "未知");
					}
					tencentuseid = accounts.getTencentToken().userName;
					tencentusenick = accounts.getTencentToken().userNick;
					tencenttoken = accounts.getTencentToken().accessToken;
					tencentgender = accounts.getTencentToken().sex;
					SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = stpreferences.edit();
					editor.putString("tencentuseid_data", tencentuseid);
					editor.putString("tencentusenick_data", tencentusenick);
					editor.putString("tencentusetoken_data", tencenttoken);
					editor.putString("tencentusesex_data", tencentgender);
					editor.commit();
					uploadWebviewfromtencent();
					
					
				} 
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RadioWeiboActivity.this, "登录失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
	
	 /**
	  * Keeps navigation inside this WebView, switches between the page and the no-network panel,
	  * and runs the steps that follow login.
	  */
	 class webViewClient extends WebViewClient {
		 @Override  
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 progressBar.setProgress(0);
             view.loadUrl(url);
             return true;  
         } 

		@Override
		public void onPageFinished(WebView view, String url) {
			
			// erron decides whether the page or the no-network panel shows; in the error state the
			// toast shows again on every finished load.
			if(!erron){
				if(webView.getVisibility() != View.VISIBLE)
					webView.setVisibility(View.VISIBLE);
				no_net_show.setVisibility(View.GONE);
			}else{
				if(no_net_show.getVisibility() != View.VISIBLE){
					no_net_show.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					toast.show();
				}else{
					toast.show();
				}
			}
			// After a login or register flow that a caller started, reaching the center, register
			// or login-status page ends it. A "share" caller gets status 1 set on
			// WebpageShare.radio, and a "preview" caller first starts the collection check; both
			// then finish.
			if((radiotag == 1) && (activityname != null)){
				if((url.contains("http://portal.example:8090/myCenterUI.m")) || (url.contains("http://portal.example:8090/register.m")) || (url.contains("http://portal.example:8090/LoginStatus.m"))) {
						radiotag = 0;
						if (activityname.equals("share")) {
							WebpageShare.radio.setStatus(1);
							finish();
						}
						if(activityname.equals("preview")) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// mid is the second-to-last path segment; for example
									// "a/b/123/x" splits into four parts, and index 2 gives "123".
									String[] value = path.split("/");
									String mid = value[value.length-2];
									String gettoken = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE).getString("token_data", "0");			
									URL httpurl;
									HttpURLConnection connection = null;
									InputStream retInput = null;
									try {
										httpurl = new URL("http://portal.example:8090/isCollected.m?token="+gettoken+"&mid="+mid);
										connection = (HttpURLConnection)httpurl.openConnection();
								        connection.setConnectTimeout(5000);
								        connection.setRequestMethod("GET");
								        
								        retInput  = connection.getInputStream ();
								        ByteArrayOutputStream retOut = new ByteArrayOutputStream();
								        byte[] retBuf = new byte[1000];
								        int ret = 0;
								        
								        while((ret = retInput.read(retBuf)) != -1) {
								            retOut.write(retBuf, 0, ret);
								        }
								        retOut.close();
								        retInput.close();
								        
								        String errStr = null;
								        try {
								                    errStr = retOut.toString( "UTF-8");
								            } catch (java.io.UnsupportedEncodingException e) {
								                    errStr = retOut.toString();
								            }
										       // A 200 reply containing "false" sends message 2 and
										       // one containing "true" sends 3, which set
										       // WebpagePreview's store button. The check runs on
										       // its own thread, and the activity finishes without
										       // waiting for it.
										       if(connection.getResponseCode() == 200){
										    	   if(errStr.contains("false")){
										    		   myHandler.sendEmptyMessage(2);
										    	   }
										    	   if(errStr.contains("true")){
										    		   myHandler.sendEmptyMessage(3);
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
							}).start();
							finish();
						}
					}
			}
			
		
			 
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			// Completes the back step started in onKeyDown by reloading the user page with the
			// stored token and uid, then clears the flag.
			if((backclick == 1) && url.contains("http://portal.example:8090/yonghuUI.m")){
				SharedPreferences stpreferences2 = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
				String gettoken = stpreferences2.getString("token_data", "0");
				String getuseid = stpreferences2.getString("userid_data", "0");
				webView.loadUrl("http://portal.example:8090/yonghuUI.m?token="+gettoken+"&uid="+getuseid);
				backclick = 0;
			}
			
		}
		
		 @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded for onKeyDown, which compares it with the logout URL.
			starturl = url;
				 progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The load failure is recorded here, and the no-network panel appears when
			// onPageFinished runs for the same load.
			erron = true;
			Toast.makeText(RadioWeiboActivity.this, "加载失败请检查网络连接",
					Toast.LENGTH_SHORT).show();
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		@Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler,
	            SslError error) {  
	        // Any certificate error cancels the load.
	        handler.cancel(); 
	        super.onReceivedSslError(view, handler, error);  
	    } 
		
	}

	/**
	 * Registers the listener first and then calls AuthHelper.auth. When the client is not
	 * installed or its version does not match, login falls back to the Authorize activity, whose
	 * result onActivityResult handles under SHARE_LOGIN_CODE. On success the token is stored,
	 * unless it is null, and the profile is fetched through mCallBack. Every outcome unregisters
	 * the listener.
	 */
	private void auth(final long appid, String app_secket) {
		
		/**
		 * 授权认证，先判断手机是否安装微博，没有则进行授权，成功后回调改过的accessToken
		 */
		AuthHelper.register(RadioWeiboActivity.this, appid, app_secket, new OnAuthListener() {

			/**
			 * 如果未安装微博，回调
			 */
			@Override
			public void onWeiBoNotInstalled() {
				AuthHelper.unregister(RadioWeiboActivity.this);
				Intent i = new Intent(RadioWeiboActivity.this,
						Authorize.class);
				startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);
			}

			/**
			 * 如果微博需要更新或版本不对，回调
			 */
			@Override
			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(RadioWeiboActivity.this);
				Intent i = new Intent(RadioWeiboActivity.this,
						Authorize.class);
				startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);

			}

			/**
			 * 授权失败，回调
			 */
			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(RadioWeiboActivity.this);
			}

			/**
			 * 授权成功，回调
			 */
			@Override
			public void onAuthPassed(String name, WeiboToken tecentToken) {
				AuthHelper.unregister(RadioWeiboActivity.this);
				if(tecentToken != null)
					accounts.setTencentToken(tecentToken);

				AccountModel account = new AccountModel(accounts.getTencentToken().accessToken);
				
				UserAPI tencentUser = new UserAPI(account);
				tencentUser.getUserInfo(
						RadioWeiboActivity.this, "json", mCallBack, null,
						4);
				
			}
		});

		/**
		 * 授权API
		 */
		AuthHelper.auth(RadioWeiboActivity.this, "");
	}
	/**
	 * Loads the center page with the token and uid as query parameters.
	 */
	public void uploadWebviewfromtoken(String gettoken,String getuseid) {
		try {
			webView.loadUrl("http://portal.example:8090/myCenterUI.m?token="+gettoken+"&uid="+getuseid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The sex flag is "0" only for the label 女 and "1" otherwise, 未知 included. The page is loaded
	 * with the Tencent token and nick.
	 */
	public void uploadWebviewfromtencent() {
		tencentgender = accounts.getTencentToken().sex;
		String sex = "1";
		if (tencentgender.equals("女")) {
			sex = "0";
		}
		try {
			webView.loadUrl("http://portal.example:8090/LoginStatus.m?token="+tencenttoken+"&userName="+tencentusenick+"&sex="+sex+"&type=third");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The same as the Tencent version with the Sina fields; comparing from the literal side makes
	 * a null gender give "1".
	 */
	public void uploadWebview() {
		sinagender = accounts.getWeiboToken().getGender();
		String sex = "1";
		if ("女".equals(sinagender)) {
			sex = "0";
		}
		try {
			webView.loadUrl("http://portal.example:8090/LoginStatus.m?token="+sinatoken+"&userName="+sinausenick+"&sex="+sex+"&type=third");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Without a network it shows the no-network panel. With no URL yet it runs the first load.
	 * After an earlier error it reloads from scratch. Otherwise it reacts to a status or account
	 * change made while the activity was paused.
	 */
	protected void onResume() {
		progressLayout.setVisibility(View.VISIBLE);
		if (checkInternet()) {
			if(webView.getUrl() == null) {
				loadWebview();
			}else {
				if(!erron){
					webView.setVisibility(View.VISIBLE);
					no_net_show.setVisibility(View.GONE);
					SharedPreferences stpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
					String statusvalue = stpreferences.getString("status_data", "2");
					// Still on the portal root while the status now says logged in, so the page
					// chosen by loadWebview is loaded.
					if((webView.getUrl().equals("http://portal.example:8090/"))){
						Log.i("statusvalue==", statusvalue);
						if(statusvalue.equals("1")){
							loadWebview();
						}
					}else{
						// A user who has logged out and is still on a URL carrying a token is sent
						// back to the root, once, per logmc.
						if((!statusvalue.equals("1")) && logmc == 1 && webView.getUrl().contains("token")){
							webView.loadUrl("http://portal.example:8090/");
							logmc = 0;
						}
						if(statusvalue.equals("1")){
							SharedPreferences stpreferences2 = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
							String token = stpreferences2.getString("token_data", "0");
							String uid = stpreferences2.getString("userid_data", "0");
							// Reloads only after a logout snapshot exists and the stored token or
							// uid differs from it. For example, oldtoken "a" and a stored token
							// "b" reload the page, while the same account logging back in leaves
							// it as it is.
							if( (oldtoken != null && olduid != null) && (!((token.equals(oldtoken)) && (uid.equals(olduid))))){
								uploadWebviewfromtoken(token, uid);
								oldtoken = null;
								olduid = null;
							}
						}
					}
				}else{
					// erron is cleared after the reload is requested; errors from the new load set
					// it again through onReceivedError.
					loadWebview();
					erron = false;
				}
			}
		}else {
			no_net_show.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			toast.show();
		}
		super.onResume();
	}

	/**
	 * Hides MainActivity's loading layout, which onResume shows.
	 */
	protected void onPause() {
		progressLayout.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Message 1 hides the page and shows the network toast. Messages 2 and 3 set WebpagePreview's
	 * static store button and flag from the collection check. Message 4 reads the Tencent profile
	 * from HttpReqWeiBo.stringBuffer the way mCallBack does, but it does not write the login
	 * preferences.
	 */
	public class MyHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				webView.setVisibility(View.GONE);
				Toast.makeText(RadioWeiboActivity.this, "加载失败请检查网络连接",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				WebpagePreview.store.setBackgroundResource(R.drawable.store_normal);
				WebpagePreview.stored = false;
				break;
			case 3:
				WebpagePreview.store.setBackgroundResource(R.drawable.store_click);
				WebpagePreview.stored = true;
				break;
			case 4:
				try {
					// If the buffer is still empty, this waits another 1500 ms before parsing; a
					// JSONException is only logged.
					if(HttpReqWeiBo.stringBuffer == null) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					JSONObject jobj = new JSONObject(HttpReqWeiBo.stringBuffer);
					JSONObject item = new JSONObject(jobj.getString("data"));
					accounts.getTencentToken().userName = item
							.getString("name");
					Util.saveSharePersistent(
							RadioWeiboActivity.this, "NAME",
							item.getString("name"));

					accounts.getTencentToken().userNick = item
							.getString("nick");
					Util.saveSharePersistent(
							RadioWeiboActivity.this, "NICK",
							item.getString("nick"));
					
					int sex = item.getInt("sex");
					if (sex == 1) {
						accounts.getTencentToken().sex = "男";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "男");
					} else if(sex == 2){
						accounts.getTencentToken().sex = "女";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "女");
					} else{
						accounts.getTencentToken().sex = "未知";
						Util.saveSharePersistent(RadioWeiboActivity.this,"SEX" , "未知");
					}
					tencentuseid = accounts.getTencentToken().userName;
					tencentusenick = accounts.getTencentToken().userNick;
					tencenttoken = accounts.getTencentToken().accessToken;
					tencentgender = accounts.getTencentToken().sex;
					uploadWebviewfromtencent();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	}
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * The upload folder from AppUtil.getuploadFolder is removed when the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		File parent = AppUtil.getuploadFolder();
		if (parent.exists()) {
			delete(parent);
		}
	}
	/**
	 * A file is deleted directly. For a directory only the files directly inside are removed
	 * before it is deleted; a nested directory is not entered, so File.delete on the parent then
	 * fails and the folder stays.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isFile()) {
					childFiles[i].delete();
				}
			}
			file.delete();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // On the root, the center page, with no URL yet, or after a logout was started, back
			 // leaves the page: it goes to the parent activity when hosted in one, finishes when
			 // the bridge sent a null event, and otherwise uses the default handling.
			 if((webView.getUrl() == null)|| (webView.getUrl().contains("http://portal.example:8090/myCenterUI.m")) || (starturl.contains("http://portal.example:8090/logout.m?")) || (webView.getUrl().equals("http://portal.example:8090/"))){
				 if(getParent() != null){
					 handled = getParent().onKeyDown(keyCode, event);
				 }else if(event == null){
					 finish();
				 }else{
					 handled = super.onKeyDown(keyCode, event);
				 }
			 }else if(webView.canGoBack()){
				 // Going back from the follow, fans, collection or profile page sets backclick, so
				 // onPageFinished reloads the user page with the stored token.
				 if(webView.getUrl().contains("http://portal.example:8090/userFollowUI.m") || (webView.getUrl().contains("http://portal.example:8090/userFansUI.m")) || (webView.getUrl().contains("http://portal.example:8090/userCollectionUI.m")) || webView.getUrl().contains("http://portal.example:8090/setProfileUI.m")){
					 backclick = 1;
				 }
				 webView.goBack();
				 // The calling thread pauses 500 ms after goBack before returning.
				 try {
					 Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }else{
				 // With no history left, the same exit rules apply when radiotag is 0; a
				 // caller-started flow, where radiotag is 1, simply finishes and clears the flag.
				 if(radiotag==0){
					 if(getParent() != null){
						 handled = getParent().onKeyDown(keyCode, event);
					 }else if(event == null){
						 finish();
					 }else{
						 handled = super.onKeyDown(keyCode, event);
					 }
				 }else{
					 finish();
					 radiotag = 0;
				 }
			 }
		}else if (keyCode == KeyEvent.KEYCODE_MENU && getParent() != null) {
			handled = getParent().onKeyDown(keyCode, event);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * The NetworkChecked helper is created on first use and reused after that.
	 */
	private boolean checkInternet() {
		if (network == null)
			network = new NetworkChecked(this);
		return network.internetEnable();
	}
	/**
	 * Downloads are not handled here; the URL is given to an ACTION_VIEW intent, and startActivity
	 * throws ActivityNotFoundException when no app can open it.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	
}

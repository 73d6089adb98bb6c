/*
 * Shows a magazine page in a WebView and connects the page's JavaScript to native like, favorite,
 * comment, share, image-saving and navigation actions. The page is either a remote http page or a
 * local HTML file. onCreate first reads the launch extras through initData. It then sets up the
 * toolbar according to `from`, installs the WebView clients and JavaScript bridges, and loads
 * mUrl. Like and favorite requests run on worker threads and post Messages to handlerMessage on
 * the UI handler. That handler resets the in-flight flags, updates counters and icons, and mirrors
 * the state into the page through setCommentStatus. The bridges and dialogs share the parallel
 * lists imgUrls/netUrls, the liked/favorited flags and counts, and the mutable `bundle` that is
 * forwarded to the share and edit screens.
 */
package com.bravilin.ui.activity.magazine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageInfo;
import com.lz.alvetia.CrashHandler;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.alvetia.ScreenSize;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.share.NetworkHelper;
import com.lz.social.square.ui.MorThemeActivity;
import com.lz.view.ActionPopup;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.magazine.classic.WebpageComments;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.activity.mine.BusinessActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineActionHandler;
import com.bravilin.ui.handler.MagazineComplaintHandler;
import com.bravilin.ui.popup.PreviewMenuPopup;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.FileUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StorageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The lint suppression covers setJavaScriptEnabled(true) in onCreate. The class is also the touch
 * listener for the like, comments and favorite bars, so it can tint the comments button while it
 * is pressed.
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(12)
public class WebpagePreview extends BaseActivity implements View.OnTouchListener {
	WebView webView;
	GobackView back;
	GobackView magazine_share;
	ImageView magazine_menu;
	/**
	 * Source code from the extras, defaulting to "0". The values "0" and "4" show the
	 * like/comment/favorite bar and the menu icon. The value "3" turns the share button into the
	 * edit chooser.
	 */
	private String from;
	TextView titleView;
	ProgressBar progressBar;
	LinearLayout layout_favorite;
	LinearLayout layout_comments;
	LinearLayout layout_like;
	ImageView favorite_iv;
	ImageView comments_iv;
	ImageView like_iv;
	TextView favorite_tv;
	TextView comments_tv;
	TextView like_tv;
	RelativeLayout webpage_top;
	PreviewMenuPopup menuPopup ;
	/**
	 * Becomes true when path is an http URL. While it is false, the back button deletes the local
	 * file at path before leaving.
	 */
	boolean isHistory = false;
	String path , content;
	// 路径mid
	private String mid;
	//分享的标题
	String title = "";
	
	/**
	 * The launching intent's extras. The activity keeps this object and changes it (title, cover,
	 * path, type, from) so it can be passed on to WebpageShare or MagazineEditActivity.
	 */
	Bundle bundle = null;
	String mUrl = "";
	/**
	 * Read from the extras. When it is 1, share and menu stay disabled until onPageFinished has
	 * injected the image listeners and message 1 enables them again.
	 */
	int type = 0;
	long numDays = 0;
	/**
	 * imgUrls and netUrls are parallel lists. netUrls keeps each image URL as the page reports it,
	 * while imgUrls may later hold a saved local path or an edited list at the same index. A
	 * netUrls.indexOf lookup therefore gives the index to use in imgUrls.
	 */
	ArrayList<String> imgUrls = new ArrayList<String>();
	ArrayList<String> netUrls = new ArrayList<String>();
	// 网络共享
	NetworkHelper network;
	String statusvalue = "2";
	// 封面
	String coverUrl = "";
	//喜欢数、收藏数
	private int likeNum = 0;
	private int favoritNum = 0;
	//喜欢、收藏状态
	private boolean liked = false;
	private boolean favorited = false;
	//手动配图所需数量
	private int pic_counts = 0;
	/**
	 * Static reference to the most recent instance, assigned as the last step of onCreate.
	 */
	public static WebpagePreview instance;
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending file-chooser callback from the page. It is set in openFileChooser and cleared in
	 * onActivityResult after the picker returns.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * likeFinished and collectFinished stop overlapping requests. A tap sets the flag to false
	 * before starting a request, and handlerMessage cases 8/9 and 11/12 set it back to true.
	 */
	private boolean likeFinished = true;
	private boolean collectFinished = true;
	private ActionPopup mPopup;
	public static final int REQUEST_COMMENTS = 20;
	private static final int REQUEST_COMPLAINT = 102;
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_share_back:
				if (!isHistory) {
					// 清除缓存
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
				back();
				break;
			case R.id.layout_like:// 喜欢
				// A tap is ignored while an earlier like request is still running. Otherwise liked
				// chooses cancel or add, and the worker thread reports back through message 9 or
				// 8.
				if(likeFinished)
				{
					if (!HttpUtil.getInstance().ISLOGIN) {
						moveToLogin();
					} else {
						likeFinished = false;
						if (liked) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									cancleLike();
								}
							}).start();
						} else {
							new Thread(new Runnable() {
								@Override
								public void run() {
									addLike();
								}
							}).start();
						}
					}
				}
				break;
			case R.id.layout_comments:// 评论
				Intent intent = new Intent();
				// Opens the comments screen with the current like count and state.
				// onActivityResult copies the possibly changed values back under REQUEST_COMMENTS.
				if (!HttpUtil.getInstance().ISLOGIN) {
					moveToLogin();
				} else {
					intent.setClass(WebpagePreview.this, WebpageComments.class);
					intent.putExtra("mid", mid);
					intent.putExtra("title", title);
					intent.putExtra("fromwhere", 1);//1表示从WebpagePreview
					intent.putExtra("likenum", likeNum);
					intent.putExtra("liked", liked);
					startActivityForResult(intent, REQUEST_COMMENTS);
				}
				break;
			case R.id.layout_favorite:// 收藏
				// Same pattern as the like button, using collectFinished and reporting through
				// message 12 or 11.
				if(collectFinished)
				{
					if (!HttpUtil.getInstance().ISLOGIN) {
						moveToLogin();
					} else {
						collectFinished = false;
						if (favorited) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									cancleFavorited();
								}
							}).start();
						} else {
							new Thread(new Runnable() {
								@Override
								public void run() {
									addFavorited();
								}
							}).start();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// 网页长按图片时弹出保存对话框
	private View.OnCreateContextMenuListener createMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			WebView.HitTestResult result = webView.getHitTestResult();
			if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
					&& (from.equalsIgnoreCase("0") || from.equalsIgnoreCase("4"))) {
				String extra = result.getExtra();
				if (!extra.contains("line")) {
					int indexOf = netUrls.indexOf(extra);
					String imgUrl = indexOf != -1 ? imgUrls.get(indexOf) : extra;
					showSavedDialog(imgUrl);
				}
			}
		}
	};

	/**
	 * Fetches mUrl with Jsoup on a background thread. title is set from the text of the <title>
	 * elements and content from the text of elements with class "text". Any network or parse error
	 * is only printed.
	 */
	private void ThreadStart() {
		new Thread() {
			@Override
			public void run() {
				try {
					Document document = Jsoup.connect(mUrl).get();
					Elements titles = document.getElementsByTag("title");
					Elements texts = document.getElementsByClass("text");
					title = titles.text();
					content = texts.text();
					if (title == null) {
						title = "";
					}
					if (content == null) {
						content = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through back(), so it behaves exactly like the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. initData must run before initLinearlayout, because that method reads
		// `from`, and initLinearlayout must run before the http branch, because that branch uses
		// magazine_share and magazine_menu.
		setContentView(R.layout.share_webpage_preview);
		WebpageShare.activityPreview = this;
		numDays = System.currentTimeMillis();
		webpage_top = (RelativeLayout) findViewById(R.id.webpage_top);
		initData();
		titleView = (TextView) findViewById(R.id.webpage_center_title);
		titleView.setText(R.string.share_by_webpage);
		back = (GobackView) findViewById(R.id.btn_share_back);
		back.setOnClickListener(listener);
		initLinearlayout();
		progressBar = (ProgressBar) findViewById(R.id.share_loading_progress);
		webView = (WebView) findViewById(R.id.share_webpage_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Turning off the cache makes every load fetch fresh counts and status from the server
		// page.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置无缓存

		if (path.startsWith("http")) {
			// For "0"/"4" the share button is hidden and the menu icon is shown. Its listener is
			// still set so the same cover check applies if the button is ever made visible.
			if (from.equalsIgnoreCase("0") || from.equalsIgnoreCase("4")) {
				magazine_share.setVisibility(View.INVISIBLE);
				magazine_menu.setVisibility(View.VISIBLE);
				magazine_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(coverUrl == null || coverUrl.trim().length() == 0)
						{
							DialogUtils.showShortToast(WebpagePreview.this,"页面未加载完，请稍后再分享");
							return;
						}
						// The cover URL gets a fixed query string appended before it is handed to
						// the share sheet.
						ShareManager.getInstance().openShare(WebpagePreview.this, title, path, coverUrl+"?imageView2/2/w/320");
					}
				});
			} else {
				magazine_share.setVisibility(View.VISIBLE);
				magazine_menu.setVisibility(View.GONE);
				magazine_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (from.equalsIgnoreCase("3")) {
							String[] items = {"手动配图","批量选图"};
							createChooseItem(magazine_share, items);
						}else if(from.equalsIgnoreCase("4"))
						{
							if(coverUrl == null || coverUrl.trim().length() == 0)
							{
								DialogUtils.showShortToast(WebpagePreview.this,"页面未加载完，请稍后再分享");
								return;
							}
							ShareManager.getInstance().openShare(WebpagePreview.this, title, path, coverUrl+"?imageView2/2/w/320");
						}
						else {
							intent2share();
						}
					}
				});
			}
			// Only http pages initialise ShareManager. onActivityResult also forwards SSO results
			// to its controller.
			ShareManager.getInstance().init(this);
			isHistory = true;
			// source=40为Android平台
			if (from.equalsIgnoreCase("0")) {
				mUrl = path + "&source=40&channel=90";
			} else {
				mUrl = path;
			}
			webView.setWebViewClient(new MyClient());
			webView.setWebChromeClient(new MyWebChromeClient());
			// 网页长按
			webView.setOnCreateContextMenuListener(createMenuListener);
			// The "imagelistner2" bridge receives the image clicks wired up by
			// addImageClickListner.
			webView.addJavascriptInterface(new JavascriptInterface(),
					"imagelistner2");
			webView.setDownloadListener(new MyWebViewDownLoadListener());
			// Only "user_classic" pages get the "imageclick2" bridge that fills imgUrls/netUrls.
			// Without it, the injected script's call to onImageClick fails inside its own
			// try/catch.
			if (mUrl.contains("user_classic")) {
				setWebview();
			}
			showProgress();
		} else {
			// Local pages get the same clients but none of the http-only bridges, the context menu
			// or the download listener.
			mUrl = Uri.fromFile(new File(path)).toString();
			webView.setWebViewClient(new MyClient());
			webView.setWebChromeClient(new MyWebChromeClient());
		}
		if (type == 1) {
			magazine_share.setEnabled(false);
			magazine_menu.setEnabled(false);
		}
		// Bridges are registered before loadUrl so the first page load can already see them.
		// addJavascriptInterface only affects pages loaded after the call.
		addJSInterface();
		webView.loadUrl(mUrl);
		webView.requestFocus();
		// Without a mid, the like, comment and favorite actions have nothing to act on, so the bar
		// is hidden whatever `from` says.
		if(mid == null)
		{
			invalidMagazineButton();
		}
		WebpagePreview.instance = this;
	}

	/**
	 * For local pages it first runs a script that calls the page's audioInit() when the bg_music
	 * element is playing, swallowing any script error. It then forwards the stored bundle. Local
	 * previews wait for REQUEST_SHARE so onActivityResult can switch path to the published URL.
	 */
	public void intent2share() {
		if (!path.startsWith("http"))
			webView.loadUrl("javascript:try { if (!document.getElementById('bg_music').paused) audioInit(); } catch(e){}");
		Intent intent = new Intent(WebpagePreview.this, WebpageShare.class);
		intent.putExtras(bundle);
		if (path.startsWith("http")) {
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			startActivityForResult(intent, BeautyManager.REQUEST_SHARE);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	private void setWebview() {
		// Bridge methods run on a WebView background thread, so the list update is posted to
		// mHandler. An empty array leaves the old lists untouched, and entries containing "line"
		// are left out of both lists so their indexes stay aligned.
		webView.addJavascriptInterface(new Object() {
			@android.webkit.JavascriptInterface
			public void onImageClick(final String[] adImgs) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (adImgs.length != 0) {
							imgUrls.clear();
							netUrls.clear();
						}
						for (int i = 0; i < adImgs.length; i++) {
							if (!adImgs[i].contains("line")) {
								imgUrls.add(adImgs[i]);
								netUrls.add(adImgs[i]);
							}
						}
					}
				});
			}
		}, "imageclick2");
	}

	private void setMagazineInfo(String mid,String title)
	{
		this.mid = mid;
		this.title = title;		
	}
	
	/**
	 * Builds a jQuery script whose selector depends on whether mUrl contains "classic" or
	 * "dynamic". If it contains neither, imgs is undefined, the catch logs the error and no
	 * handlers are attached. Each image click calls imagelistner2.openImage, and the full src list
	 * is sent to imageclick2.onImageClick.
	 */
	private void addImageClickListner() {
		String js = "javascript:(function(){try{var imgsSrc = [];";
		if (mUrl.contains("classic")) {
			js += "var imgs = $('.page-content img');";
		}else if(mUrl.contains("dynamic"))
		{
			js += "var imgs = $('.m-img img');";
		}
		js += "for( var i=0; i < imgs.size(); i++ ){imgsSrc.push(imgs.eq(i).attr('src'));imgs[i].onclick=function()  { window.imagelistner2.openImage(this.src);} }window.imageclick2.onImageClick(imgsSrc);} catch(e){ console.log(e.message);}})()";
		webView.loadUrl(js);
	}

	private void back2top() {
		WebBackForwardList mWebBackForwardList = webView
				.copyBackForwardList();
		// A negative step equal to the current index jumps to the first history entry. For
		// example, index 3 gives goBackOrForward(-3).
		int historyStep = 0 - mWebBackForwardList
				.getCurrentIndex();
		webView.goBackOrForward(historyStep);
	}

	
	private void invalidMagazineButton()
	{
		layout_favorite.setVisibility(View.GONE);
		layout_comments.setVisibility(View.GONE);
		layout_like.setVisibility(View.GONE);
	}
	
	private void initData() {
		Intent intent = getIntent();
		// Without extras every field keeps its default. When the "from" key is missing it defaults
		// to "0", and pic_counts defaults to 0.
		if (intent != null)
			bundle = getIntent().getExtras();
		if (bundle != null) {
			mid = bundle.getString("mid");
			path = bundle.getString("path");
			title = bundle.getString("title");
			content = bundle.getString("content");
			type = bundle.getInt("type");
			from = bundle.getString("from", "0");
			pic_counts = bundle.getInt("pic_counts", 0);
		}
	}
	
	private void initLinearlayout() {
		magazine_share = (GobackView) this.findViewById(R.id.magazine_share);
		if (from.equalsIgnoreCase("3")) {
			magazine_share.setBtnIds(R.drawable.file_edit_1,
					R.drawable.file_edit_2, R.string.magazine_edit);
		} else {
			magazine_share.setBtnIds(R.drawable.empty, R.drawable.empty,
					R.string.ok);
		}
		this.magazine_menu = (ImageView)this.findViewById(R.id.magazine_preview_menu);
		magazine_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // A new popup is built on each tap. The menu icon switches to its pressed image
			   // while the popup is shown and is restored in onDismiss.
			   menuPopup = new PreviewMenuPopup(WebpagePreview.this, magazine_menu);
				menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						magazine_menu.setImageResource(R.drawable.webpage_preview_menu);
					}
				});
				menuPopup.setFrom(path, from);
				int statusbarheight = MainUtils.getRectHeight(WebpagePreview.this);		
				menuPopup.setTop(statusbarheight);
				magazine_menu.setImageResource(R.drawable.webpage_preview_menu_click);
				// The popup is positioned just below the status bar plus the menu icon's height,
				// with 1 pixel of gap.
				menuPopup.show(1, statusbarheight+magazine_menu.getHeight()+1);
			}
		});
		
		//评论、点赞、收藏部分
		layout_favorite = (LinearLayout)this.findViewById(R.id.layout_favorite);
		favorite_tv = (TextView)this.findViewById(R.id.favorite_tv);
		favorite_iv = (ImageView)this.findViewById(R.id.favorite_iv);
		layout_favorite.setOnClickListener(listener);
		layout_favorite.setOnTouchListener(this);
		
		layout_comments = (LinearLayout)this.findViewById(R.id.layout_comments);
		comments_tv = (TextView)this.findViewById(R.id.comments_tv);
		comments_iv = (ImageView)this.findViewById(R.id.comments_iv);
		layout_comments.setOnClickListener(listener);
		layout_comments.setOnTouchListener(this);
		
		layout_like = (LinearLayout)this.findViewById(R.id.layout_like);
		like_tv = (TextView)this.findViewById(R.id.like_tv);
		like_iv = (ImageView)this.findViewById(R.id.like_iv);
		layout_like.setOnClickListener(listener);
		layout_like.setOnTouchListener(this);
		// The like, comment and favorite bar is only shown for from "0" or "4". onCreate may hide
		// it again if mid is null.
		if(from.equalsIgnoreCase("0") || from.equalsIgnoreCase("4")){
			layout_favorite.setVisibility(View.VISIBLE);
			layout_comments.setVisibility(View.VISIBLE);
			layout_like.setVisibility(View.VISIBLE);
		}else
		{
			layout_favorite.setVisibility(View.GONE);
			layout_comments.setVisibility(View.GONE);
			layout_like.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is checked independently rather than with else-if. A result can
		// therefore also reach the social SSO forwarding at the end.
		if (requestCode == 20000) {
			if(!HttpUtil.getInstance().ISLOGIN)
			{
				// 登录失败
				Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
			}
		}
		
		// Copies back the like count and state that the comments screen may have changed, so the
		// next comments launch and the next like toggle start from those values.
		if(requestCode == REQUEST_COMMENTS && data != null)
		{//从评论页收到回传
			likeNum = data.getIntExtra("likenum", 0);
			liked = data.getBooleanExtra("liked", false);
		}		
		
		if (requestCode == FILECHOOSER_RESULTCODE) {
			// 文件获取回调
			if (null == mUploadMessage)
				return;
			// A cancelled or empty pick leaves result null. In that case the callback is not
			// invoked, but it is still cleared below.
			Uri result = data == null || resultCode != RESULT_OK ? null
					: data.getData();
			if (result != null) {
				String filePath = ImageUtils2.getRealPathFromUri(
						WebpagePreview.this, result);
				if (filePath == null) {
					return;
				}
				File file = new File(filePath);
				if (mUploadMessage == null) {
					return;
				}
				try {
					// If converting to an upload file fails, filePath keeps the real path from the
					// picker, and that path is returned to the page.
					file = ImageUtils2.toUploadFile(WebpagePreview.this, file);
					filePath = FileUtils.getSimpleFilePath(file.getAbsolutePath(),
							WebpagePreview.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				result = Uri.fromFile(new File(filePath));
				mUploadMessage.onReceiveValue(result);
			}
			mUploadMessage = null;
		}
		if (requestCode == BeautyManager.REQUEST_SHARE && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			String path = bundle.getString("url");

			// Only an http URL in the result counts as published. The cover bytes are cached, and
			// path/bundle are switched to the online URL with type 1 for later shares.
			if (path.startsWith("http")) {
				byte[] cbyte = EZApplication.downloadManager.getWebpageCover(path);
				this.path = path;
				this.bundle.putString("path", path);
				this.bundle.putInt("type", 1);
				this.bundle.putByteArray("cbyte", cbyte);
			}
		}
		if (requestCode == BeautyManager.REQUEST_PREVIEW && data != null) {
			// 编辑后，删除其中的图片
			ArrayList<String> list;
			list = data.getStringArrayListExtra("urllist");
			if (list != null) {
				// The edited list is adopted only when its size matches. This keeps imgUrls
				// index-aligned with netUrls for later lookups.
				if (list.size() == imgUrls.size()) {
					imgUrls = list;
				}
			}
		}
		
		// Lets the social sharing SDK finish any single sign-on flow whose request code it
		// recognises.
		if (ShareManager.getInstance().getController() != null) {
			UMSsoHandler ssoHandler = ShareManager.getInstance().getController().getConfig()
					.getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	private void back() {
		// Inside an http page with history, back returns to the first history entry and keeps the
		// activity open. In every other case the activity finishes with a slide-out animation.
		if (webView.canGoBack()) {
			if(webView.getUrl().startsWith("http"))
			{
				back2top();
			}else
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		} else{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	/**
	 * Follows a chain of private WebView fields down to a static config callback and sets its
	 * window manager. Any missing field or access failure is swallowed, so the call does nothing
	 * where that chain does not exist.
	 */
	public void setConfigCallback(WindowManager windowManager) {
		try {
			Field field = WebView.class.getDeclaredField("mWebViewCore");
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
	 * Turns off cookie acceptance and removes session, all and expired cookies, then syncs. The
	 * url argument is not read.
	 */
	public void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(false);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		cookieManager.removeExpiredCookie();
		CookieSyncManager.getInstance().sync();
	}

	  /**
	   * The three openFileChooser overloads all lead to the one-argument version. That version
	   * stores the callback and opens an image picker, and onActivityResult completes it under
	   * FILECHOOSER_RESULTCODE.
	   */
	  class MyWebChromeClient extends WebChromeClient {
		  @Override
		    public void openFileChooser(ValueCallback<Uri> uploadMsg,
					        String acceptType, String capture) {
		    openFileChooser(uploadMsg);
		  }

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				WebpagePreview.this.startActivityForResult(
						Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
		  }
		
		  public void openFileChooser(ValueCallback<Uri> uploadMsg,
					 String acceptType) {
							openFileChooser(uploadMsg);
		  }
		  
		  @Override
		  public void onProgressChanged(WebView view, int newProgress) {
			  super.onProgressChanged(view, newProgress);
			  progressBar.setProgress(newProgress);
			  // The loading dialog closes once progress passes 70. The progress bar itself is
			  // hidden in onPageFinished.
			  if(newProgress > 70){
				  dismissDialog();
			  }
		  }

		  @Override
		  public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
				  WebStorage.QuotaUpdater quotaUpdater) {
			  super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		  }
		  
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The page title is used only when no share title was supplied. It is also written
			// into bundle so WebpageShare receives it.
			if (ImageUtils2.isBlank(WebpagePreview.this.title)) {
				WebpagePreview.this.title = title;
				WebpagePreview.this.bundle.putString("title", title);
			}
			super.onReceivedTitle(view, title);
		}
}

	/**
	 * Sends the complaint through MagazineComplaintHandler. The callback passes the handler itself
	 * as msg.obj with what 102, so handlerMessage can read its error message.
	 */
	public void complaint(String item,String detail,String mobile)
	{
		final MagazineComplaintHandler chandler = new MagazineComplaintHandler();
		Bundle extras = new Bundle();
		extras.putString("mid", mid);
		extras.putString("item", item);
		extras.putString("detail", detail);
		extras.putString("mobile", mobile);
		showProgress();
		chandler.request(this,extras, new BaseHandler.IRequestCallBack() {		
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_COMPLAINT,chandler));
			}
		});
	}
	
	// 页面可见
	class MyClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			dismissDialog();
			// For type 1 it injects the image listeners and calls getcontent() on pages ending in
			// magazine.html. After 200 ms, message 1 enables the buttons and then message 10
			// pushes the like and favorite state into the page.
			if (type == 1) {
				addImageClickListner();
				if(url.endsWith("magazine.html"))
				{
					webView.loadUrl("javascript:getcontent()");
				}
				getHandler().sendEmptyMessageDelayed(1,200);
			}else{
				magazine_share.setEnabled(true);
				magazine_menu.setEnabled(true);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("start ----  " + url);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			System.out.println("received ----  " + failingUrl);
			// Replaces the failed page with an inline error page whose retry link is mUrl. For
			// example, "magazine_url" in the template becomes the real address, so tapping the
			// link reloads the original page.
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			String errstr = "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta http-equiv=Content-Type content=\"text/html;charset=utf-8\"></head><body><div style='width:480px;position:absolute;text-align:center; top:45%;left:50%;margin-left:-240px;font-size:40px;'><div>页面读取失败，请稍候重试</div><div><a href=\"magazine_url\">刷新重试</a></div></div></body></html>";
			errstr = errstr.replace("magazine_url", mUrl);
			webView.loadDataWithBaseURL(null, errstr, "text/html", "utf-8", null);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// "ios:" links are swallowed. Any other navigation clears both image lists, because
			// they describe the page being left.
			if (url.startsWith("ios:")) {
				return true;
			} else {
				imgUrls.clear();
				netUrls.clear();
				if (EZApplication.netType == 0 || url.contains("magazine")) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					System.out.println("load ----  " + url);
					Uri content_url = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
					startActivity(intent);
				}
				return true;
			}
		}
	}

	// 拦截下载链接，默认用手机自带浏览器打开
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	public class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			// Opens the gallery preview only for images found in netUrls. It passes imgUrls with
			// the matching index, and the REQUEST_PREVIEW result may replace imgUrls.
			if (!img.contains("line")) {
				// 获取图片在数组中的位置
				int indexOf = netUrls.indexOf(img);
				if (indexOf != -1) {
					Intent intent = new Intent(WebpagePreview.this,
							ExhibitionPreview.class);
					Bundle bundle = new Bundle();
					bundle.putInt("itemIndex", indexOf);
					bundle.putInt("type", 1);
					bundle.putStringArrayList("urllist", imgUrls);
					intent.putExtras(bundle);
					startActivityForResult(intent,
							BeautyManager.REQUEST_PREVIEW);
				}
			}
		}
	}
	
	/**
	 * A single-item dialog. Choosing the item runs downImage on a new thread so the network or
	 * file copy stays off the UI thread.
	 */
	private void showSavedDialog(final String imgUrl) {
		final Dialog alert = new AlertDialog.Builder(WebpagePreview.this)
				.setTitle(R.string.pai_save_title)
				.setItems(
						new String[] { getText(R.string.pai_save_message)
								.toString() },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										downImage(imgUrl);
									}
								}).start();
							}
						}).create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	// 保存图片至图库
	private void downImage(String url) {
		try {
			// http images are streamed into a temporary file with no extension and then renamed to
			// pai_<time>.jpg. The finally block closes the streams and removes the temporary file
			// if it is still there.
			if (url.startsWith("http")) {
				File newfile = new File(ImageUtils2.getPictureDir(),
						"pai_" + System.currentTimeMillis() + ".jpg");
				// 下载前临时文件
				File tempfile = new File(ImageUtils2.getPictureDir(), "pai_"
						+ System.currentTimeMillis());
				InputStream is = null;
				OutputStream outStream = null;
				try {
					URL loadurl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) loadurl
							.openConnection();
					conn.setConnectTimeout(3000);// 设置超时间为3秒
					conn.setReadTimeout(15000);
					is = conn.getInputStream();
					byte[] buffer = new byte[200];
					int len = 0;
					// 实例化OutputStream，指定要输出路径
					outStream = new FileOutputStream(tempfile);
					// 读取输入流并将其内容写入到输出流中，边读边写
					while ((len = is.read(buffer, 0, 200)) != -1) {
						outStream.write(buffer, 0, len);
					}
					outStream.close();
					tempfile.renameTo(newfile);
					if (newfile.exists()) {
						ImageUtils2.insertIntoMedia(getBaseContext()
								.getContentResolver(), newfile);
						DialogUtils.showShortToast(this,
								getString(R.string.preview_download_ok));
						// Records the saved local path at the image's index, so a later long-press
						// on the same page image offers that local file.
						int indexOf = netUrls.indexOf(url);
						if (indexOf != -1) {
							imgUrls.set(indexOf, newfile.getPath());
						}
					} else {
						// 拷贝图片失败
						DialogUtils.showShortToast(this,
								getString(R.string.preview_download_failed));
					}
				} catch (Exception e) {
					DialogUtils.showShortToast(this,
							getString(R.string.preview_download_failed));
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
						}
					}
					if (tempfile.exists()) {
						tempfile.delete();
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// Paths containing "ez_edit" are reported as already saved and not copied. Other
				// local files are copied under a new pai_<time>.jpg name and registered with
				// addToMedia.
				if (!url.contains("ez_edit")) {
					File file = new File(url);
					File newfile = new File(ImageUtils2.getPictureDir(),
							"pai_" + System.currentTimeMillis() + ".jpg");
					// 拷贝文件至系统存储目录下，名称为"pai_时间.jpg"
					ImageUtils2.copyFile(this, file, newfile);
					if (newfile.exists()) {
						addToMedia(newfile);
						DialogUtils.showShortToast(this,
								getString(R.string.preview_download_ok));
						int indexOf = imgUrls.indexOf(url);
						if (indexOf != -1) {
							imgUrls.set(indexOf, newfile.getPath());
						}
					} else {
						// 拷贝图片失败
						DialogUtils.showShortToast(this,
								getString(R.string.preview_download_failed));
					}
				} else {
					// 已经保存过的不再保存
					DialogUtils.showShortToast(this,
							getString(R.string.file_had_saved));
				}
			}
		} catch (Throwable e) {
			// Any Throwable, checked or not, is rethrown unchanged without adding a throws clause.
			throw sneakyThrow(e);
		}
	}

	// 不声明地重新抛出任意异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Does nothing when the file is already in the media store, is missing, or is a video.
	 * Otherwise the id returned by insertMedia is stored as the image id.
	 */
	private void addToMedia(File file) {
		// 不在图库中、文件存在且不是视频时，加入对应相册
		if (ImageUtils2.queryMediaId(getBaseContext().getContentResolver(), file) == -1
				&& file.exists() && !EZApplication.shareManager.isVideoFile(file.getName())) {
			int mediaOrientation = ImageUtils2.insertMedia(
					getBaseContext().getContentResolver(), file);
			String dir = file.getParent();
			for (int i = 0; i < BucketLoader.buckets.size(); i++) {
				Folder folder = BucketLoader.buckets.get(i);
				// A trailing slash is added to dir to match bucket paths that have one. For
				// example, "/sd/Pictures" matches the folder "/sd/Pictures/". The new image is put
				// first and the loop stops at the first matching bucket.
				if (folder.getDirPath().endsWith("/") && !dir.endsWith("/")) {
					dir += "/";
				}
				if (dir.equals(folder.getDirPath())) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setPath(file.getPath());
					imageInfo.setDisplayName(file.getName());
					imageInfo.setImageId(mediaOrientation);
					imageInfo.setSize((int) file.length());
					imageInfo.setDateModified(file.lastModified());
					imageInfo.setDateAdded(file.lastModified());
					folder.getImages().add(0, imageInfo);
					folder.setImageCount(folder.getImages().size());
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the like and favorite state on every resume, so changes made on other screens
		// after logging in are shown.
		if(HttpUtil.getInstance().ISLOGIN)
			getMagazineActionData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// The view is stopped and detached from its RelativeLayout parent before destroy(). The
		// preview temp directory is cleared before the superclass call.
		webView.stopLoading();
		RelativeLayout zoomParent = (RelativeLayout) webView.getParent();
		zoomParent.removeView(webView);
		webView.removeAllViews();
		webView.setVisibility(View.GONE);
		webView.destroy();
		ImageUtils2.clearDirectory(StorageUtils
				.getWebPreviewTmpDirectory(this));
		super.onDestroy();
	}
	
	@Override
	public void handlerMessage(Message msg) {
		switch(msg.what)
		{
		// Sent 200 ms after a type-1 page finishes. It enables share and menu, then chains into
		// message 10 to sync the icons and page state.
		case 1:
			magazine_share.setEnabled(true);
			magazine_menu.setEnabled(true);
			getHandler().sendEmptyMessage(10);
			break;
		case 6://已登录则打开评论页
			Intent intent = new Intent();
			// Opens the comments screen only when both uid and token are stored in the "reginf"
			// preferences; otherwise it goes to login.
			SharedPreferences preferences = getSharedPreferences("reginf", MODE_PRIVATE);
			String uid = preferences.getString("uid", "");
			String token = preferences.getString("token", "");
			if (!uid.equals("") && !token.equals("")) {
				intent.setClass(this, WebpageComments.class);
				intent.putExtra("mid", mid);
				intent.putExtra("title", title);
				intent.putExtra("fromwhere", 1);//1表示从WebpagePreview
				intent.putExtra("likenum", likeNum);
				intent.putExtra("liked", liked);
				startActivityForResult(intent, REQUEST_COMMENTS);
			} else {
				moveToLogin();
			}
			break;
		case 7://修改赞和收藏
			// Counts from the page are applied only when a mid is known.
			if(mid != null)
			{
				Bundle data = msg.getData();
				likeNum = data.getInt("like");
				like_tv.setText(likeNum+"");
				comments_tv.setText(data.getInt("comment")+"");
				favoritNum = data.getInt("favorit");
				favorite_tv.setText(favoritNum+"");
			}
			break;
		case 8://点赞addlike
			// The in-flight flag is reset whatever the outcome. The count and icon change only on
			// success. For example, likeNum 4 becomes 5 and the page gets setCommentStatus('like',
			// 0, 5); in these calls 0 marks the active state and 1 the inactive one.
			likeFinished = true;
			if(msg.getData().getBoolean("addLike"))
			{
				liked = true;
				likeNum++;
				like_tv.setText(likeNum+"");
				like_iv.setImageResource(R.drawable.magazine_favour1);
				webView.loadUrl("javascript:setCommentStatus('like', 0, "+likeNum+")");
			}
			break;
		case 9://点赞cancleLike
			likeFinished = true;
			if(msg.getData().getBoolean("cancleLike"))
			{
				liked = false;
				likeNum--;
				like_iv.setImageResource(R.drawable.magazine_favour0);
				like_tv.setText(likeNum+"");
				webView.loadUrl("javascript:setCommentStatus('like', 1, "+likeNum+")");
			}
			break;
		case 10://更新已点赞和已收藏状态
			// Pushes the current like and favorite state and counts into the page, so the page's
			// buttons match the native bar after loading.
			if(liked)
			{
				like_iv.setImageResource(R.drawable.magazine_favour1);
				webView.loadUrl("javascript:setCommentStatus('like', 0, "+likeNum+")");
			}else
			{
				like_iv.setImageResource(R.drawable.magazine_favour0);
				webView.loadUrl("javascript:setCommentStatus('like', 1, "+likeNum+")");
			}
			if(favorited)
			{
				favorite_iv.setImageResource(R.drawable.magazine_save1);
				webView.loadUrl("javascript:setCommentStatus('favorite', 0, "+favoritNum+")");
			}else
			{
				favorite_iv.setImageResource(R.drawable.magazine_save0);	
				webView.loadUrl("javascript:setCommentStatus('favorite', 1, "+favoritNum+")");
			}
			break;
		case 11://收藏addFavorited
			collectFinished = true;
			if(msg.getData().getBoolean("addFavorite"))
			{
				favorited = true;
				favoritNum++;
				favorite_iv.setImageResource(R.drawable.magazine_save1);
				favorite_tv.setText(favoritNum+"");				
				webView.loadUrl("javascript:setCommentStatus('favorite', 0, "+favoritNum+")");
			}
			break;
		case 12://收藏cancleFavorited
			collectFinished = true;
			if(msg.getData().getBoolean("cancleFavorite"))
			{
				favorited = false;
				favoritNum--;
				favorite_iv.setImageResource(R.drawable.magazine_save0);
				favorite_tv.setText(favoritNum+"");
				webView.loadUrl("javascript:setCommentStatus('favorite', 1, "+favoritNum+")");
			}
			break;
		case 102:
			// 投诉
			dismissDialog();
			MagazineComplaintHandler complaint = (MagazineComplaintHandler) msg.obj;
			// An empty error message means the complaint was accepted. In that case the menu
			// popup's dialog is also closed.
			if(StringUtils.isEmpty(complaint.getErrorMsg()))
			{
				DialogUtils.showLongToast(this, "举报成功");
				if (menuPopup != null) {
					menuPopup.dismissDialog();
				}
			}
			else
				DialogUtils.showLongToast(this, "举报失败");		
			break;
		default:
			break;
		}
	}

	/**
	 * The positive button switches the network helper off Wi-Fi and opens system settings. The
	 * neutral button switches it to Wi-Fi and opens Wi-Fi settings.
	 */
	private void showWifiDialog() {
		AlertDialog wifiDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.setting_share_wifi_connection)
				.setPositiveButton(
						getResources().getString(R.string.setting_gprs),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								network.switchWifi(false);
								Intent intent = new Intent(
										Settings.ACTION_SETTINGS);
								startActivity(intent);
							}
						})
				.setNeutralButton(
						getResources().getString(R.string.setting_wifi),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								network.switchWifi(true);
								Intent intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						}).create();
		wifiDialog.show();
	}
	
	/**
	 * Applies the same share rules as the toolbar button. The difference is that the "3" chooser
	 * is anchored on the menu icon, and local paths always go to intent2share.
	 */
	public void magazineShare()
	{
		if (path.startsWith("http")) {
			if (from.equalsIgnoreCase("0") || from.equalsIgnoreCase("4")) {
				if(coverUrl == null || coverUrl.trim().length() == 0)
				{
					DialogUtils.showShortToast(WebpagePreview.this,"页面未加载完，请稍后再分享");
					return;
				}
				ShareManager.getInstance().openShare(WebpagePreview.this, title, path, coverUrl+"?imageView2/2/w/320");
			} else {
				if (from.equalsIgnoreCase("3")) {
					String[] items = {"手动配图","批量选图"};
					createChooseItem(magazine_menu, items);
				}else if(!from.equalsIgnoreCase("4"))
				{
					intent2share();
				}
			}
		} else {
			intent2share();
		}
	}

	/**
	 * Popup items get ids 0, 1, … in array order, and the click handler branches on those ids. Any
	 * popup already showing is dismissed first.
	 */
	private void createChooseItem(View clickview, String[] items) {
		ArrayList<ActionPopup.PopupItem> popupItems = new ArrayList<ActionPopup.PopupItem>();
		int itemIndex = 0;		
		for(String item : items)
		{
			ActionPopup.PopupItem popupItem = new ActionPopup.PopupItem();
			popupItem.setLabel(item);
			popupItem.setId(itemIndex++);
			popupItems.add(popupItem);
		}

		if(mPopup!=null && mPopup.isShowing())
		{
			mPopup.dismiss();
		}
		mPopup = new ActionPopup(this);
		mPopup.show(clickview, popupItems);
		mPopup.setOnItemClickListener(new ActionPopup.PopupItemClickListener() {
			@Override
			public void onClick(View v, ActionPopup.PopupItem item) {
					if (item.getId() == 0) {//手动配图
					    Intent intent = new Intent(WebpagePreview.this, MagazineEditActivity.class);
					    // "from" is overwritten with "multipage" before the bundle is forwarded to
					    // the editor, and this preview finishes.
					    bundle.remove("from");
					    bundle.putString("from", "multipage");
					    intent.putExtras(bundle);
					    startActivity(intent);
					    finish();
					}else if (item.getId() == 1) {//批量选图
						// The picture selector gets the same minimum and maximum, at least 2. For
						// example, pic_counts 0 asks for exactly 2 pictures.
						if (pic_counts < 2) pic_counts = 2;
						// 跳到图库
						Intent intent = new Intent();
						intent.setClass(WebpagePreview.this, PictureSelectActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("entry", 1);
						extras.putInt("min_counts", pic_counts);
						extras.putInt("max_counts", pic_counts);
						extras.putInt("from", 20);
						extras.putSerializable("multipage", bundle.getSerializable("multipage"));
						intent.putExtras(extras);
						ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
						startActivity(intent);
						finish();
					}
			}
		});
	}

	/**
	 * 获取点赞 收藏状态
	 */
	private void getMagazineActionData()
	{
		// Without a mid nothing is requested. The like count text is set from the local likeNum;
		// only the two flags and their icons come from the server response.
		if(mid != null){
		Bundle params = new Bundle();
		params.putString("mid", mid);
		final MagazineActionHandler handler = new MagazineActionHandler();
		handler.request(this, params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack()
			{
				mHandler.post(new Runnable() {							
					@Override
					public void run() {											
						liked = handler.isLiked();
						like_tv.setText(likeNum+"");
						if(liked)
						{							
							like_iv.setImageResource(R.drawable.magazine_favour1);
						}else
						{
							like_iv.setImageResource(R.drawable.magazine_favour0);
						}
						favorited = handler.isFavorited();
						if(favorited)
						{
							favorite_iv.setImageResource(R.drawable.magazine_save1);
						}else
						{
							favorite_iv.setImageResource(R.drawable.magazine_save0);
						}
					}
				});
			}
		});
		}
	}
	
	/**
	 * 添加喜欢
	 */
	private void addLike()
	{		
		boolean success = false;
		try {
			String params = "mid=" + mid;
			String result = HttpUtil.getInstance().magazinePost(
					"like/add.json", params,this);
			if (!result.equalsIgnoreCase("false")) {
				success = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		Message handlerMsg = new Message();
		handlerMsg.what = 8;
		Bundle extras = new Bundle();
		extras.putBoolean("addLike", success);
		handlerMsg.setData(extras);
		getHandler().sendMessage(handlerMsg);
	}
	
	/**
	 * 取消喜欢
	 */
	private void cancleLike()
	{
		// Same contract as addLike, reporting through message 9 under the "cancleLike" key.
		boolean success = false;
		try {
			String params = "mid=" + mid;
			String result = HttpUtil.getInstance().magazinePost(
					"like/cancel.json", params, this);
			if (!result.equalsIgnoreCase("false")) {
				success = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		Message handlerMsg = new Message();
		handlerMsg.what = 9;
		Bundle extras = new Bundle();
		extras.putBoolean("cancleLike", success);
		handlerMsg.setData(extras);
		getHandler().sendMessage(handlerMsg);
	}
	
	/**
	 * 添加收藏
	 */
	private void addFavorited()
	{		
		// Same contract as addLike against the favorite endpoint, reporting through message 11.
		boolean success = false;
		try {
			String params = "mid=" + mid;
			String result = HttpUtil.getInstance().magazinePost(
					"favorite/add.json", params, this);
			if (!result.equalsIgnoreCase("false")) {
				success = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		Message handlerMsg = new Message();
		handlerMsg.what = 11;
		Bundle extras = new Bundle();
		extras.putBoolean("addFavorite", success);
		handlerMsg.setData(extras);
		getHandler().sendMessage(handlerMsg);
	}
	
	/**
	 * 取消收藏
	 */
	private void cancleFavorited()
	{
		// Same contract as addLike, reporting through message 12 under the "cancleFavorite" key.
		boolean success = false;
		try {
			String params = "mid=" + mid;
			String result = HttpUtil.getInstance().magazinePost(
					"favorite/cancel.json", params, this);
			if (!result.equalsIgnoreCase("false")) {
				success = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		Message handlerMsg = new Message();
		handlerMsg.what = 12;
		Bundle extras = new Bundle();
		extras.putBoolean("cancleFavorite", success);
		handlerMsg.setData(extras);
		getHandler().sendMessage(handlerMsg);
	}
	
	/**
	 * Registers the page-facing bridges. WebView calls these methods off the main thread, so every
	 * UI or state change inside them is posted to mHandler. getUID returns "" and starts login
	 * when no user id is stored.
	 */
	private void addJSInterface()
	{
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public String getUID()
			{
				String uid = HttpUtil.getInstance().getLoginUserId();
				if(StringUtils.isEmpty(uid))
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							moveToLogin();
						}
					});
					uid = "";
				} 
				return uid;
			}
		}, "JSUser");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public String getDevice()
			{
				// The returned value matches the source=40 parameter appended to mUrl.
				return "40";
			}
		}, "JSDevice");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void clickShare(final String shareurl, final String sharemsg,final String imgurl)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ShareManager.getInstance().openShare(WebpagePreview.this, sharemsg, shareurl, imgurl);
					}
				});
			}
		}, "JSShare");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void shareclick(final String title,final String desc)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						WebpagePreview.this.title = title;
						WebpagePreview.this.content = desc;
					}
				});
				
			}
		}, "content");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void setCover(final String url)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						coverUrl = url;
						bundle.putString("cover", coverUrl);
					}
				});
				
			}
		}, "setcover");
		
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void onLongClick(final String imgurl)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showSavedDialog(imgurl);
					}
				});		
			}
		}, "longclick");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void onLongClick(final String mid,final String title)
			{
				mHandler.post(new Runnable() {	
					@Override
					public void run() {
						// Adopts the page's mid and title, then message 6 opens the comments
						// screen if the user is logged in.
						setMagazineInfo(mid, title);
						getHandler().sendEmptyMessage(6);
					}
				});		
			}
		}, "magazineInfo");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void onCollect()
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!HttpUtil.getInstance().ISLOGIN) {
							moveToLogin();
						} else {
							if (favorited) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										cancleFavorited();
									}
								}).start();
							} else {
								new Thread(new Runnable() {
									@Override
									public void run() {
										addFavorited();
									}
								}).start();
							}
						}
					}
				});		
			}
		}, "collect");
		
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void likeClick()
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Mirrors the native like button, including the likeFinished guard, so
						// page and bar taps cannot overlap.
						if(likeFinished)
						{
							if (!HttpUtil.getInstance().ISLOGIN) {
								moveToLogin();
							} else {
								likeFinished = false;
								if (liked) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											cancleLike();
										}
									}).start();
								} else {
									new Thread(new Runnable() {
										@Override
										public void run() {
											addLike();
										}
									}).start();
								}
							}
						}		
					}
				});						
			}
		}, "like");
		
		
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void homepageOpen(final String puid,final int utype)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Nothing happens when the profile belongs to the logged-in user. A utype
						// of 1 opens BusinessActivity; any other value opens GuestActivity.
						if(!HttpUtil.getInstance().USERINFO.get("uid").equals(puid))
						{
							Intent it = new Intent();
							if(utype == 1) {
								//机构
					             it.setClass(WebpagePreview.this, BusinessActivity.class);
							} else {
								//个人
					             it.setClass(WebpagePreview.this, GuestActivity.class);

							}
							it.putExtra("attentionUid", puid);
				            startActivity(it);
				            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				});						
			}
		}, "homepage");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void magazineOpen(final String magazineOpen)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(WebpagePreview.this, WebpagePreview.class);
						Bundle bundle = new Bundle();
						
						bundle.putString("path",  mUrl.split("=")[0]+ "=" + magazineOpen);
						bundle.putInt("type", 1);
						bundle.putString("mid", magazineOpen);
						bundle.putString("content", "");
						intent.putExtras(bundle);
						startActivity(intent);
						ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
					}
				});						
			}
		}, "magazine");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void setLikeAndCommentCounts(final int likeNum,final int commentNum,final int saveNum)
			{
				//点赞、评论、收藏数
				mHandler.post(new Runnable() {
					@Override
					public void run() {        
	                    Message msg = new Message();
	                    Bundle bundle = new Bundle();
	                    bundle.putInt("like", likeNum);
	                    bundle.putInt("comment", commentNum);
	                    bundle.putInt("favorit", saveNum);
	                    msg.setData(bundle);
	                    msg.what = 7;
	                    getHandler().sendMessage(msg);
					}
				});						
			}
		}, "likeAndCommentCounts");
		
		webView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void activityDetail(final String aid) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The activity screen is opened only when checkInternet reports a
						// connection.
						if (HttpUtil.getInstance().checkInternet(WebpagePreview.this)) {
							Intent intent = new Intent();
							intent.setClass(WebpagePreview.this, HuoDongDetailActivity.class);
							intent.putExtra("activityid", aid);
							startActivity(intent);
							ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
						}
					}
				});
			}
		
			//编辑杂志
			@android.webkit.JavascriptInterface
			public void magazineEdit()
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {        
						Intent intent = new Intent(WebpagePreview.this,MainActivity.class);
						Bundle extras = new Bundle();
						extras.putBoolean("service",true);
						extras.putInt("jump", 3);
						intent.putExtras(extras);
						// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and clears
						// the screens above it. The "jump" extra tells MainActivity which section
						// to show.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});						
			}
			
			@android.webkit.JavascriptInterface
			public void showComments(final String mid,final String path,final String title)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {        
						final Intent intent = new Intent();
						intent.setClass(WebpagePreview.this, WebpageComments.class);
						intent.putExtra("mid", mid);
						intent.putExtra("title", title);
						intent.putExtra("fromwhere", 1);//1表示从WebpagePreview
						intent.putExtra("likenum", likeNum);
						intent.putExtra("liked", liked);
						startActivityForResult(intent, REQUEST_COMMENTS);
					}
				});						
			}
			
			@android.webkit.JavascriptInterface
			public void themeDetail(final String theme)
			{
				mHandler.post(new Runnable() {
					@Override
					public void run() {        
						final Intent intent = new Intent();
						intent.setClass(WebpagePreview.this, MorThemeActivity.class);
						intent.putExtra("theme", theme);
						startActivity(intent);
						ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
					}
				});						
			}
			
			@android.webkit.JavascriptInterface
			public void bravilinOnload()
			{
				LogUtils.d(null, "excute bravilin onload");
			}			
		}, "bravilin");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the comments bar gets a pressed tint. Returning false lets the click listener still
		// receive the tap.
		if(v.getId() == R.id.layout_comments)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				comments_tv.setTextColor(Color.parseColor("#c11924"));
				comments_iv.setImageResource(R.drawable.magazine_comments1);				
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				comments_tv.setTextColor(Color.parseColor("#666666"));
				comments_iv.setImageResource(R.drawable.magazine_comments0);				
			}
		}
		return false;
	}
}

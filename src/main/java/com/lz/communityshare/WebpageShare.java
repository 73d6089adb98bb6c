/*
 * Lets the user share one document or webpage link to several targets: a radio tile, Sina Weibo,
 * Tencent Weibo, WeChat friend or timeline, QQ, and a generic "more" chooser. onCreate reads the
 * intent extras and copies a cover image into a temp folder. A CreateByte thread then builds a
 * thumbnail byte array and, for remote covers, downloads the cover file. The send button either
 * uploads the local archive first (type 0, via uploadFiles, which then posts message 0) or posts
 * message 1 straight away. WPShareHandler runs the sequence: 0 marks checked tiles busy and posts
 * 1, 1 waits for the cover, 3 sends to each checked target, and 2 applies each target's result.
 * The fields url, type and coverByte are written by background threads and read on the UI thread.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Constant;
import com.lz.communityshare.upload.PostFilePart;
import com.lz.communityshare.upload.WebUtil;
import com.lz.alvetia.MainActivity;
import com.lz.alvetia.RadioWeiboActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.share.NetworkChecked;
import com.lz.imageview.share.ShareImage;
import com.lz.setting.util.ShareAccounts;
import com.lz.wxapi.ShareUtil;
import com.lz.wxapi.WXEntryActivity;
import com.bravilin.util.StorageUtils;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each ShareLayout tile is checked through setStatus(1), unchecked through setStatus(0), and
 * marked as sending through setStatus(2). The "more" tile is enabled only while no other target is
 * selected and url starts with "http".
 */
public class WebpageShare extends Activity {
	GobackView  back;
	Button      share;
	CheckBox    agree;
	RelativeLayout declareView;
	TextView titleView;
	ImageView enableView;
	
	EditText weiboEdit,tencentEdit;
	TextView weiboCount,tencentCount;
	/**
	 * Static, so it always refers to the radio tile of the most recently created instance.
	 */
	public static ShareLayout  radio;
	ShareLayout   weibo;
	ShareLayout   friend;
	ShareLayout   timeline;
	ShareLayout  tencent;
	ShareLayout         qq;
	ShareLayout       more;
	
	/**
	 * Temp folder that holds the cover files; onDestroy clears it through AppUtil.deleteFolder.
	 */
	File parent;
	/**
	 * Cover image, given a timestamped name inside parent. onCreate fills it by copying (types 0
	 * and 2); CreateByte fills it by download (types 1 and 3). Message 3 attaches it to the share.
	 */
	File bitmapfile;
	String remotePath="upload";
	NetworkChecked network;
	/**
	 * Monitor taken by uploadFiles around its isActive check and the start of the upload thread.
	 */
	Object lock;
	
	HttpMultipartPost postShare;
	/**
	 * Before upload (type 0), url is a local html path. After a successful upload it becomes the
	 * server's viewUrl. Every "more" enable check tests it for an "http" prefix.
	 */
	String  url = "",title = "",descrip = "";
	ShareAccounts accounts = EZApplication.accounts;
//	sina_weibo
	SsoHandler mSsoHandler;
	/**
	 * Request code that onActivityResult uses to send the Sina SSO result to mSsoHandler.
	 */
	int  DEFAULT_AUTH_ACTIVITY_CODE = 32973;
//	tencent_weibo
	int  TENCENT_AUTH_ACTIVITY_CODE = 0x1619;
	
	/**
	 * Source kind read from the extras. 0 means a local document that must be uploaded before
	 * sharing. 1 means a remote page with a cover URL and optional cover bytes. 2 means a cover
	 * file path. 3 is handled only in CreateByte. uploadFiles switches 0 to 1 on success.
	 */
	int    type = 0;
	/**
	 * Thumbnail bytes of the cover, written by the CreateByte thread. Message 1 waits on them;
	 * they are also used in WeChat intents and in local history items.
	 */
	byte[] coverByte = null;
	boolean upCanceled = false;
	/**
	 * Set to false in onDestroy. sendListener and uploadFiles check it, so results that arrive
	 * after the activity is gone are dropped.
	 */
	boolean isActive = true;
	public static WPShareHandler handler ;
	
	/**
	 * Remote cover address for types 1 and 3. If empty, CreateByte builds it from url by replacing
	 * "magazine.html" with "1.jpg", e.g. ".../magazine.html" becomes ".../1.jpg".
	 */
	String coverUrl = "";
	
	/**
	 * Stops the running upload, if any, and records that the user cancelled.
	 */
	DialogInterface.OnClickListener cancleListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			if(postShare!=null) postShare.shutDown();
			upCanceled = true;
		}
	};
	
	/**
	 * Called by ShareImageUtil when a target finishes. The result is turned into a what=2 message,
	 * delayed 500 ms, so the tile updates on the UI thread. Any exception while posting is
	 * swallowed.
	 */
	ShareImageUtil.SendListener sendListener = new ShareImageUtil.SendListener() {
		@Override
		public void sendFinished(String name, int sucess) {
			if(!isActive) return;
			try {
				Message msg =  new Message();
				msg.what    =  2;
				Bundle data = new Bundle();
				data.putInt(Constant.WECHAT_INTENT_KEY, sucess);
				data.putString("share_name", name);
				msg.setData(data);
				handler.sendMessageDelayed(msg, 500);
			}catch(Exception e){}
		}
		
	};
	
	/**
	 * One watcher serves both edit boxes, so focus decides which counter is updated. The counter
	 * shows the length capped at 120: 130 typed characters display "120/120". The text itself is
	 * not shortened.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
		@Override
		public void afterTextChanged(Editable arg0) {
			int remain = arg0.length();
			if(weiboEdit.isFocused()){
				weiboCount.setText(new StringBuilder(String.valueOf(remain>120?120:remain)).append("/120").toString());
			}else if(tencentEdit.isFocused()){
				tencentCount.setText(new StringBuilder(String.valueOf(remain>120?120:remain)).append("/120").toString());
			}
		}
	};

	
	/**
	 * The extras "path", "title" and "content" must be present. The cover source depends on
	 * "type".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_webpage_send);
		parent = StorageUtils.getVmookTmpDirectory(this);
		if(!parent.exists())
			parent.mkdirs();
		lock = new Object();
		Bundle bundle   = getIntent().getExtras();
		url     = bundle.getString("path");
		title   = bundle.getString("title");
		descrip = bundle.getString("content");
		// Only the first 75 characters of the description are kept. A 100-character description
		// drops its last 25. This shorter text feeds the hints, the default post text, WeChat and
		// the history record.
		if(descrip.length() > 75){
			descrip = descrip.substring(0,75);
		}
		type    = bundle.getInt("type");
		// The timestamp in the name keeps each instance's cover file distinct inside the shared
		// temp folder.
		bitmapfile = new File(parent,"wzz_"+System.currentTimeMillis()+".jpg");
		if(type  == 2){
			String cover =  bundle.getString("cover");
			// A missing cover extra is replaced before building the File, so copyFile never gets a
			// null path.
			if(cover == null) cover = "";
			AppUtil.copyFile(this, new File(cover), bitmapfile);
		}else if(type == 1){
			// For type 1 the file stays empty here; CreateByte downloads it from coverUrl. "cbyte"
			// can supply the thumbnail bytes ahead of time.
			coverUrl = bundle.getString("cover");
			coverByte = bundle.getByteArray("cbyte");
		}else if(type == 0){
			// The cover is looked for next to the document. For url "/sd/x/magazine.html" the code
			// tries "/sd/x/cover.png" and falls back to "/sd/x/1.jpg" if that is missing.
			// CreateByte repeats the same lookup.
			String cover = new StringBuilder(String.valueOf(new File(url).getParent())).append("/cover.png").toString();
			File cFile   = new File(cover);
			if(!cFile.exists()) 
				cover = new StringBuilder(String.valueOf(cFile.getParent())).append("/1.jpg").toString();
			AppUtil.copyFile(this, new File(cover), bitmapfile);
		}
		back   = (GobackView)findViewById(R.id.btn_share_back);
		share  = (Button)findViewById(R.id.btn_share_send);
		agree  = (CheckBox)findViewById(R.id.share_webpage_agree);
		
		declareView = (RelativeLayout)findViewById(R.id.share_webpage_declare);
		titleView = (TextView)findViewById(R.id.webpage_center_title);
		titleView.setText(R.string.share_webpage_share);
		enableView = (ImageView)findViewById(R.id.webpage_share_enable);
		
		weiboEdit   = (EditText)findViewById(R.id.webpage_share2Sina_content);
		tencentEdit = (EditText)findViewById(R.id.webpage_share2Tencent_content);
		
		weiboCount   = (TextView)findViewById(R.id.webpage_share2Sina_count);
		tencentCount = (TextView)findViewById(R.id.webpage_share2Tencent_count);
		
		// The hint shows the default post text, "发表了《title》" followed by the description. Message
		// 3 sends this same text when the box is left empty.
		weiboEdit.setHint("发表了《"+title+"》"+descrip);
		tencentEdit.setHint("发表了《"+title+"》"+descrip);
		weiboEdit.addTextChangedListener(watcher);
		tencentEdit.addTextChangedListener(watcher);
		radio   = (ShareLayout)findViewById(R.id.webpage_share2Radio);
		radio.setLogo(R.drawable.share_logo_alvetia);
		// The radio tile is visible only while MainActivity.status is 0.
		if(MainActivity.status==0){
			radio.setVisibility(View.VISIBLE);
		}else{
			radio.setVisibility(View.GONE);
		}
		weibo     = (ShareLayout)findViewById(R.id.webpage_share2Sina);
		weibo.setLogo(R.drawable.share_logo_sina);
		friend     = (ShareLayout)findViewById(R.id.webpage_share2weixin);
		friend.setLogo(R.drawable.share_logo_weixin);
		timeline     = (ShareLayout)findViewById(R.id.webpage_share2timeline);
		timeline.setLogo(R.drawable.share_logo_weixin_timeline);
		tencent     = (ShareLayout)findViewById(R.id.webpage_share2Tencent);
		tencent.setLogo(R.drawable.share_logo_tencent);
		qq     = (ShareLayout)findViewById(R.id.webpage_share2QQ);
		qq.setLogo(R.drawable.share_logo_qq);
		more   = (ShareLayout)findViewById(R.id.webpage_share_more);
		more.setLogo(R.drawable.share_logo_sharemore);
		
		back.setOnClickListener(listener);
		share.setOnClickListener(listener);
		radio.setOnClickListener(listener);
		weibo.setOnClickListener(listener);
		friend.setOnClickListener(listener);
		timeline.setOnClickListener(listener);
		tencent.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		more.setOnClickListener(listener);
		
		// The agreement checkbox switches every tile and the send button together. enableView is
		// the overlay shown while everything is disabled. "more" is only re-enabled for an http
		// url.
		agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					enableView.setVisibility(View.GONE);
					radio.setEnabled(true);
					weibo.setEnabled(true);
					tencent.setEnabled(true);
					friend.setEnabled(true);
					timeline.setEnabled(true);
					qq.setEnabled(true);
					share.setEnabled(true);
					if(url.startsWith("http")){
						more.setEnabled(true);
					}
				}else{
					enableView.setVisibility(View.VISIBLE);
					radio.setEnabled(false);
					weibo.setEnabled(false);
					tencent.setEnabled(false);
					friend.setEnabled(false);
					timeline.setEnabled(false);
					qq.setEnabled(false);
					more.setEnabled(false);
					share.setEnabled(false);
				}
			}
		});
		
		// Replaces the static handler, so posts from other threads reach this instance.
		handler = new WPShareHandler();
		// For types other than 0, the declaration and the overlay are hidden and the tiles keep
		// their layout defaults. For type 0 the tiles are enabled here and the radio tile is
		// hidden; the declaration stays until message 0 hides it after upload. A local path keeps
		// "more" disabled.
		if(type != 0){
			declareView.setVisibility(View.GONE);
			enableView.setVisibility(View.GONE);
			if (MainActivity.status==0) {
				radio.setVisibility(View.VISIBLE);
			}else{
				radio.setVisibility(View.GONE);
			}
		}else{
			radio.setVisibility(View.GONE);
			enableView.setVisibility(View.GONE);
			radio.setEnabled(true);
			weibo.setEnabled(true);
			tencent.setEnabled(true);
			friend.setEnabled(true);
			timeline.setEnabled(true);
			qq.setEnabled(true);
			share.setEnabled(true);
			if(url.startsWith("http")){
				more.setEnabled(true);
			}else{
				more.setEnabled(false);
			}
		}
		// Cover preparation runs off the UI thread. Message 1 gives it up to 3 seconds before
		// sending anyway.
		new Thread(new CreateByte()).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE) {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} else if (requestCode == TENCENT_AUTH_ACTIVITY_CODE) {
			accounts.getTencent().onActivityResult(requestCode, resultCode, data);
		}else if(requestCode == Authorize.SHARE_LOGIN_CODE){
			accounts.readTencentToken();
			if(accounts.getTencentToken()!=null){
				tencent.setStatus(1);
				more.setEnabled(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		// When WXEntryActivity reports a cancelled share, both WeChat tiles are re-enabled and set
		// back through changeStatus(1).
		if(WXEntryActivity.shareCancel){
			friend.setEnabled(true);
			timeline.setEnabled(true);
			friend.changeStatus(1);
			timeline.changeStatus(1);
		}
	}
	
	@Override
	protected void onDestroy() {//释放资源
		// isActive is cleared first, so background callbacks stop before the temp folder is
		// deleted and the handler is dropped.
		isActive = false;
		AppUtil.deleteFolder(this,parent, false);
		handler = null;
		super.onDestroy();
	}
	/**
	 * 点击事件监听器
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Routes clicks by view id. Every target branch calls checkInternet first, so nothing
			// changes while offline.
			switch(v.getId()){
			case R.id.btn_share_back:
				hideKeyboard();
				resultBack(); break;
			case R.id.btn_share_send:
				hideKeyboard();

				if(checkInternet()){
					// For type 0 only the upload starts here. The checked tiles are processed by
					// message 0 once the upload succeeds.
					if(type==0){//尚未上传时先上传文件
						uploadFiles();
					}else if(radio.isChecked()||weibo.isChecked()||friend.isChecked()||timeline.isChecked()||tencent.isChecked()||qq.isChecked()){
						if(radio.isChecked()){
							radio.setStatus(2);
							
						}
						if(weibo.isChecked()){
							weibo.setStatus(2);
						}
						if(tencent.isChecked()){
							tencent.setStatus(2);
						}
						if(friend.isChecked()){
							friend.setStatus(2);
						}else if(timeline.isChecked()){
							timeline.setStatus(2);
						}
						if(qq.isChecked()){
							qq.setStatus(2);
						}
						more.setEnabled(true);
						// The 500 ms delay lets the tiles redraw in their sending state before
						// message 1 checks the cover.
						handler.sendEmptyMessageDelayed(1, 500);
					}
				}
				break;
			// Enables the same tiles as the checkbox's change listener, but without hiding the
			// overlay.
			case R.id.share_webpage_agree:
				radio.setEnabled(true);
				weibo.setEnabled(true);
				tencent.setEnabled(true);
				friend.setEnabled(true);
				timeline.setEnabled(true);
				qq.setEnabled(true);
				if(url.startsWith("http")){
					more.setEnabled(true);
				}
				share.setEnabled(true);
				break;
			case R.id.webpage_share2Radio:
				hideKeyboard();

				//已登录时直接勾选，未登录时打开登录界面
				if(checkInternet()){
					// A checked radio tile is unchecked. Otherwise the stored login flag
					// "status_data" (default "2") decides: "1" checks the tile; anything else
					// opens RadioWeiboActivity with radiotag 1. Either way "more" is disabled.
					if(radio.isChecked()){
						radio.setStatus(0);
						if(url.startsWith("http")){
							more.setEnabled(true);
						}
					}else{
						
						SharedPreferences uidpreferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						String statusvalue=uidpreferences.getString("status_data", "2");
						Log.i("statusvalue==", statusvalue);
						if (statusvalue.equals("1")) {
							radio.setStatus(1);
						}else {
							RadioWeiboActivity.radiotag=1;
							Intent i = new Intent();
							i.setClass(WebpageShare.this, RadioWeiboActivity.class);
							i.putExtra("ActivityName", "share");
							i.putExtra("path", "");
							startActivity(i);
						}
						
						more.setEnabled(false);
					}
				}	
				break;

			case R.id.webpage_share2Sina:
				hideKeyboard();
				if(checkInternet()){
					// Unchecking Sina hides its text box. "more" returns only when friend,
					// timeline, tencent and qq are all unchecked and url is http.
					if(weibo.isChecked()){
						hideKeyboard();
						weibo.setStatus(0);
						if(!friend.isChecked()&&!timeline.isChecked()&&!tencent.isChecked()&&!qq.isChecked()&&url.startsWith("http")){
							more.setEnabled(true);
						}
						LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Sina_layout);
						layout.setVisibility(View.GONE);
					}else{
						// With no stored token, SSO authorization starts and AuthDialogListener
						// checks the tile on success. With a token the tile is checked at once and
						// the text box is shown.
						if(accounts.getWeiboToken() == null){
							String appKey = "YOUR_WEIBO_APP_KEY";
							String appSerect = "http://app.example";
							Weibo mWeibo = Weibo.getInstance(appKey, appSerect);
							mSsoHandler = new SsoHandler(WebpageShare.this, mWeibo);
							mSsoHandler.authorize(new AuthDialogListener());
						}else{
							weibo.setStatus(1);
							more.setEnabled(false);
							LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Sina_layout);
							layout.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			case R.id.webpage_share2Tencent:
				if(checkInternet()){
					if(tencent.isChecked()){
						hideKeyboard();
						tencent.setStatus(0);
						if(!weibo.isChecked()&&!friend.isChecked()&&!timeline.isChecked()&&!qq.isChecked()&&url.startsWith("http")){
							more.setEnabled(true);
						}
						LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Tencent_layout);
						layout.setVisibility(View.GONE);
					}else{
						// With no stored token, the app key and secret come from the Tencent SDK
						// config and auth() starts; a token already stored checks the tile right
						// away.
						if(accounts.getTencentToken() == null){
							long  appkey  = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
							String secret = Util.getConfig().getProperty("APP_KEY_SEC");
							auth(appkey,secret);
						}else{
							tencent.setStatus(1);
							more.setEnabled(false);
							LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Tencent_layout);
							layout.setVisibility(View.VISIBLE);
						}
					}
				}else{
					hideKeyboard();
				}
				break;
			case R.id.webpage_share2weixin:
				hideKeyboard();
				if(checkInternet()){
					// Friend and timeline exclude each other: checking one disables the other, and
					// unchecking re-enables it.
					if(friend.isChecked()){
						friend.setStatus(0);
						timeline.setEnabled(true);
						if(!weibo.isChecked()&&!timeline.isChecked()&&!tencent.isChecked()&&!qq.isChecked()&&url.startsWith("http")){
							more.setEnabled(true);
						}
					}else{
						// Checking needs WeChat to be installed and to support the API. Otherwise
						// a toast is shown and the tile stays unchecked.
						if(accounts.getWechatApi().isWXAppInstalled()&&accounts.getWechatApi().isWXAppSupportAPI()){
							friend.setStatus(1);
							timeline.setEnabled(false);
							more.setEnabled(false);
						}else{
							EZApplication.ezToast.setText(R.string.share_wechat_not_supported);
							EZApplication.ezToast.show();
						}
					}
				}
				break;
			case R.id.webpage_share2timeline:
				hideKeyboard();
				if(checkInternet()){
					if(timeline.isChecked()){
						timeline.setStatus(0);
						friend.setEnabled(true);
						if(!weibo.isChecked()&&!friend.isChecked()&&!tencent.isChecked()&&!qq.isChecked()&&url.startsWith("http")){
							more.setEnabled(true);
						}
					}else{
						if(accounts.getWechatApi().isWXAppInstalled()&&accounts.getWechatApi().isWXAppSupportAPI()){
							timeline.setStatus(1);
							friend.setEnabled(false);
							more.setEnabled(false);
						}else{
							EZApplication.ezToast.setText(R.string.share_wechat_not_supported);
							EZApplication.ezToast.show();
						}
					}
				}
				break;
			case R.id.webpage_share2QQ:
				hideKeyboard();
				if(checkInternet()){
					if(qq.isChecked()){
						qq.setStatus(0);
						if(!weibo.isChecked()&&!friend.isChecked()&&!timeline.isChecked()&&!tencent.isChecked()&&url.startsWith("http")){
							more.setEnabled(true);
						}
					}else{
						// QQ is checked with no account check; login is left to share2qq.
						qq.setStatus(1);
						more.setEnabled(false);
					}
				}
				break;
			case R.id.webpage_share_more:
				if(checkInternet()){
					ShareImage shareImage = new ShareImage(WebpageShare.this, bitmapfile, new StringBuilder(String.valueOf(title)).append(url).append(" ").toString());
					shareImage.setWebpage(true);
					shareImage.initSharedImage(more);
				}
				break;
			}
		}
	};
	
	private void resultBack(){
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to resultBack and consumed, so the default handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resultBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Hides the soft keyboard only if some view has focus. Any failure is ignored.
	 */
	private void hideKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null){
				View view = getCurrentFocus();
				if(view!=null){
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * NetworkChecked is created on first use and then reused. With no connection a settings dialog
	 * is shown and false is returned, so callers do nothing.
	 */
	private boolean checkInternet(){
		if(network==null){
			network = new NetworkChecked(this);
		}
		if(!network.internetEnable()){
			showWifiDialog();
			return false;
		}
		return true;
	}
	
	/**
	 * The positive button calls connectWiFi(false) and opens the system settings. The neutral
	 * button calls connectWiFi(true) and opens the Wi-Fi settings.
	 */
	private void showWifiDialog(){
		Dialog dialog = new AlertDialog.Builder(this)
		    .setMessage(R.string.setting_share_wifi_connection)
			.setPositiveButton(getResources().getString(R.string.setting_gprs),new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 network.connectWiFi(false);
					 Intent intent = new Intent("android.settings.SETTINGS");
					 startActivity(intent);
				 }
			}).setNeutralButton(getResources().getString(R.string.setting_wifi),new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 network.connectWiFi(true);
					 Intent intent = new Intent("android.settings.WIFI_SETTINGS");
					 startActivity(intent);
				 }
			}).create();
		dialog.show();
	}
	//第一次分享上传文件到服务器处理  
	private void uploadFiles(){
		// The lock covers only the isActive check and the thread start; the upload itself runs
		// outside it.
		synchronized(lock){
			if(!isActive) return;
			final PostFilePart pfp = new PostFilePart(this,1024,1024);
			new Thread(new Runnable(){
				@Override
				public void run() {
					String msg = "";//定义发送内容
					boolean islogin=false;//判断分享用户是否登录
					try{
						// The first request returns JSON with "mid" and "startPos". A negative
						// startPos copies the whole response into msg and aborts. The second block
						// then parses msg, finds no usable viewUrl, and shows the failure dialog.
						String  data = WebUtil.getContentByUrl(new StringBuilder(String.valueOf(EZApplication.serverURl)).append("getStartPos.m?uid=").append(EZApplication.uid).toString());

						String  mid = "";
						if(data!=null&&data.length()>0){
							JSONObject jsonObject = new JSONObject(data);
							mid = jsonObject.getString("mid");
							int  offset = jsonObject.getInt("startPos");
							if(offset<0){
								msg = data;
								throw new Exception();
							}
						}
						// An empty response leaves mid empty, which aborts with msg still "". The
						// failure dialog then appears unless the upload was shut down.
						if(mid == null || TextUtils.isEmpty(mid)) 
							throw new Exception();
						// The archive path comes from url with every "vmook" replaced by
						// "magazine" and every "html" by "zip". For example,
						// "/sd/vmook/123/magazine.html" becomes "/sd/magazine/123/magazine.zip".
						File file = new File(url.replace("vmook", "magazine").replace("html", "zip"));
						Map<String,String>  params = new HashMap<String,String>();
						params.put("token", "YOUR_UPLOAD_TOKEN");
						params.put("uid", EZApplication.uid);
						params.put("mid", mid);
						params.put("title", title);
						params.put("range", "0");
						// A logged-in user ("status_data" equals "1") adds the stored userid to
						// the upload and sets islogin, which skips the local history record.
						SharedPreferences status_Preferences = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
						String statusvalue=status_Preferences.getString("status_data", "2");
						if (statusvalue.equals("1")) {//已登录时附带userid上传
							 islogin=true;
							SharedPreferences uidpreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
							String getuseid =uidpreferences.getString("userid_data", "0");
							params.put("userid", getuseid);
						}
						msg = pfp.sendPostFile(new StringBuilder(String.valueOf(EZApplication.serverURl)).append("upload").toString(), params,file);
					}catch(Exception e){
						e.printStackTrace();
					}

					
					// The progress display is dismissed on the UI thread whatever the upload
					// result.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							pfp.progressDismiss();
						}
					});
					
					try{
						// Success needs a JSON reply with a non-empty "viewUrl". Anything else
						// ends in the failure dialog, unless the upload was shut down.
						if(msg!=null && !TextUtils.isEmpty(msg)){
							JSONObject jsonObject = new JSONObject(msg); 
							String murl = jsonObject.getString("viewUrl");
							if(murl == null || TextUtils.isEmpty(murl)) 
								throw new Exception();
							File file = new File(url.replace("vmook", "magazine").replace("html", "zip"));
							// The archive's folder is deleted once the server has the document.
							AppUtil.deleteFolder(file.getParentFile(),true);
							//未登录时保存到本地分享记录
							if (!islogin) {
								// Only logged-out shares are recorded in local history, with the
								// new remote URL and the cover bytes.
								WebpageHistory.HistoryItem item = new WebpageHistory.HistoryItem();
								item.url = murl;
								item.title = title;
								item.date  = AppUtil.getCurrentDate();
								item.content = descrip;
								item.cover  = coverByte;
								EZApplication.fileService.saveWebpageItems(item);
								
							}
							// From here on the activity shares the remote URL as type 1, so a
							// second tap on send skips the upload.
							url = murl;
							type = 1;
							// Other screens that still hold a handler are told, through message 0,
							// that the upload finished.
							if(WebpagePreview.handler!=null)
								WebpagePreview.handler.sendEmptyMessage(0);
							if(ShareFolderSelectActivity.handler!=null)
								ShareFolderSelectActivity.handler.sendEmptyMessage(0);
							handler.sendEmptyMessageDelayed(0, 500);
						}else if(!pfp.isShutDown()){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									new AlertDialog.Builder(WebpageShare.this)
									.setTitle(R.string.share_upload_fail)
									.setPositiveButton(R.string.ok, null)
									.create().show();
								}
							});
						}
					}catch(Exception e){
						if(!pfp.isShutDown()){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									new AlertDialog.Builder(WebpageShare.this)
									.setTitle(R.string.share_upload_fail)
									.setPositiveButton(R.string.ok, null)
									.create().show();
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * 微博认证授权回调类。授权成功后保存token并勾选新浪微博。
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// The token comes from "access_token" and "expires_in". Only a valid session is
			// stored, checks the tile and shows the text box. Errors and cancellation leave the
			// tile unchecked.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken weiboToken = new Oauth2AccessToken(token,expires_in);
            if (weiboToken.isSessionValid()) {
            	accounts.setWeiboToken(weiboToken);
            	weibo.setStatus(1);
            	more.setEnabled(false);
				LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Sina_layout);
				layout.setVisibility(View.VISIBLE);
				// After login a FriendshipsAPI.create request is sent. FriendShipListener only
				// prints its reply.
				FriendshipsAPI friendships = new FriendshipsAPI(weiboToken);
				friendships.create(2099237495l, "ExampleShare", new FriendShipListener());
            }
		}
		@Override
		public void onError(WeiboDialogError e) {}
		@Override
		public void onCancel() {}
		@Override
		public void onWeiboException(WeiboException arg0) {}
	}
	
	
	/**
	 * Each callback unregisters first. A missing or outdated Weibo app falls back to the Authorize
	 * web login, whose result returns to onActivityResult through SHARE_LOGIN_CODE.
	 */
	private void auth(long appid,String app_secket){
		AuthHelper.register(this, appid, app_secket,new OnAuthListener() {
			
			//未安装微博时回调，改用网页授权
			@Override
			public void onWeiBoNotInstalled() {
				AuthHelper.unregister(WebpageShare.this);
				Intent i = new Intent(WebpageShare.this, Authorize.class);
				startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);
			}
			
			//微博版本过低时回调，改用网页授权
			@Override
			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(WebpageShare.this);
			    Intent i = new Intent(WebpageShare.this, Authorize.class);
			    startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);
			}
			
			//授权失败
			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(WebpageShare.this);
			}
			
			//授权成功，返回腾讯微博token信息
			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				AuthHelper.unregister(WebpageShare.this);
				if(token!=null){
					accounts.setTencentToken(token);
					tencent.setStatus(1);
					more.setEnabled(false);
					LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Tencent_layout);
					layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Authorization starts only after the listener is registered, because results come back
		// only through that listener.
		AuthHelper.auth(this, "");
	}
	
	/**
	 * Prints the friendship reply. Errors and IO failures are ignored.
	 */
	class FriendShipListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			System.out.println(response);
		}
	
		@Override
		public void onError(WeiboException e) {
			
		}
	
		@Override
		public void onIOException(IOException e) {
			
		}
	}
	
	/**
	 * Fills coverByte with a 100x100 thumbnail, and for types 1 and 3 downloads the cover into
	 * bitmapfile. All failures are silent. Message 1 then waits 3 seconds and sends anyway.
	 */
	class CreateByte implements Runnable{
		@Override
		public void run() {
			try{
				Bitmap bitmap;
				// Type 0 uses the same cover.png / 1.jpg lookup as onCreate. The bitmap is
				// recycled once its bytes are taken.
				if(type==0){
					String cover = new StringBuilder(String.valueOf(new File(url).getParent())).append("/cover.png").toString();
					File cFile   = new File(cover);
					if(!cFile.exists()) 
						cover = new StringBuilder(String.valueOf(cFile.getParent())).append("/1.jpg").toString();
					bitmap    = ShareUtil.extractThumbNail(cover, 100, 100, false);
					if(bitmap!=null&&!bitmap.isRecycled()){
						coverByte = ShareUtil.bmpToByteArray(bitmap,false);
						bitmap.recycle();
					}
				}else if(type == 1){//封面在下方下载
					
				}else if(type == 3){
					// Type 3 makes its thumbnail from the "cover" path in the extras and also
					// downloads a remote cover below.
					String cover = getIntent().getExtras().getString("cover");
					if(cover == null) cover = "";
					bitmap       = ShareUtil.extractThumbNail(cover, 100, 100, false);
					coverByte    = ShareUtil.bmpToByteArray(bitmap,true);
				}else{
					// Other types, such as 2, make the thumbnail from the cover file that onCreate
					// copied.
					bitmap 		  = ShareUtil.extractThumbNail(bitmapfile.getPath(), 100, 100, false);
					coverByte     = ShareUtil.bmpToByteArray(bitmap, true);
				}
				// The download uses a 3 s connect timeout and a 30 s read timeout. It is written
				// to "wzz_tmp" in 200-byte chunks until read returns -1, then renamed over
				// bitmapfile. That way bitmapfile is never half-written.
				if(type == 1 || type == 3){//下载网络封面
					InputStream inStream = null;
					OutputStream output = null;
					try{
						File tmp = new File(parent,"wzz_tmp");
						if(AppUtil.isStrEmpty(coverUrl))
							coverUrl = url.replace("magazine.html","1.jpg");
						URL cvurl=new URL(coverUrl);
						HttpURLConnection httpc = (HttpURLConnection)cvurl .openConnection();
						httpc.setConnectTimeout(3 * 1000); 
						httpc.setReadTimeout(30 * 1000);
						inStream=httpc.getInputStream();
						byte[] buffer = new byte[200];   
						output = new FileOutputStream(tmp);   
						while (true) {   
						   int count = inStream.read(buffer,0,200);
						   if(count==-1){
							   break;
						   }
						   output.write(buffer,0, count);   
						}   
						output.close();
						if(bitmapfile.exists()){
							bitmapfile.delete();
						}
						tmp.renameTo(bitmapfile);
						// For type 1 with no "cbyte" extra, the thumbnail is built from the
						// downloaded file.
						if(coverByte==null||coverByte.length==0){
							bitmap     = ShareUtil.extractThumbNail(bitmapfile.getPath(), 100, 100, false);
							coverByte  = ShareUtil.bmpToByteArray(bitmap, true);
						}
					}catch(Exception e){
					}finally{
						if(output!=null) try{output.close();}catch(IOException e){}
						if(inStream!=null)inStream.close();
					}
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * All tile changes made by the background threads arrive here, so they run on the UI thread.
	 */
	public class WPShareHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//上传服务器后的操作
			case 0:
				// After upload: hide the declaration, confirm with a toast, and re-enable "more".
				// Then mark the checked tiles as sending and continue with message 1, as the send
				// button does for uploaded content.
				declareView.setVisibility(View.GONE);
				EZApplication.ezToast.setText(R.string.share_upload_sucess);
				EZApplication.ezToast.show();
				more.setEnabled(true);

				if(radio.isChecked()||weibo.isChecked()||friend.isChecked()||timeline.isChecked()||tencent.isChecked()||qq.isChecked()){
					if(radio.isChecked()){

						radio.setStatus(2);
					}
					if(weibo.isChecked()){
						weibo.setStatus(2);
					}
					if(tencent.isChecked()){
						tencent.setStatus(2);
					}
					if(friend.isChecked()){
						friend.setStatus(2);
					}else if(timeline.isChecked()){
						timeline.setStatus(2);
					}
					if(qq.isChecked()){
						qq.setStatus(2);
					}
					handler.sendEmptyMessageDelayed(1, 500);
				}
				break;
			// If the thumbnail bytes or the cover file are still missing, message 3 is delayed by
			// 3000 ms once. It is not re-checked, so sharing goes ahead even if the cover never
			// arrives.
			case 1://封面未就绪时延迟开始分享
				if(coverByte==null||coverByte.length<1||bitmapfile==null||!bitmapfile.exists()){
					sendEmptyMessageDelayed(3, 3000);
				}else{
					sendEmptyMessage(3);
				}
				break;
			// Applies one target's result. "share_name" picks the tile: "radio", "weibo",
			// "tencent", "wechat" or "qq". "wechat" updates both friend and timeline. The tile is
			// re-enabled and any text box is hidden.
			case 2:
				int    status =   msg.getData().getInt(Constant.WECHAT_INTENT_KEY);
				String name   =   msg.getData().getString("share_name");
				if("radio".equals(name)){
					radio.changeStatus(status);
					radio.setEnabled(true);
				}
				if("weibo".equals(name)){
					LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Sina_layout);
					layout.setVisibility(View.GONE);
					weibo.changeStatus(status);
					weibo.setEnabled(true);
				}
				if("tencent".equals(name)){
					LinearLayout layout = (LinearLayout)findViewById(R.id.webpage_share2Tencent_layout);
					layout.setVisibility(View.GONE);
					tencent.changeStatus(status);
					tencent.setEnabled(true);
				}
				if("wechat".equals(name)){
					friend.changeStatus(status);
					timeline.changeStatus(status);
					friend.setEnabled(true);
					timeline.setEnabled(true);
				}
				if("qq".equals(name)){
					qq.changeStatus(status);
					qq.setEnabled(true);
				}
				break;
			//文件已经准备好完毕后可以开始分享到相应的信息界面
			case 3:
				// Only the cover file is attached. The trailing true is passed through to
				// ShareImageUtil unchanged.
				ArrayList<File> files = new ArrayList<File>();
				files.add(bitmapfile);
				ShareImageUtil  shareUtil  = new ShareImageUtil(WebpageShare.this,files,true);
				shareUtil.setSendListener(sendListener);
				// Each tile is unchecked before its share starts, so one dispatch uses up the
				// selection.
				if(radio.isChecked()){
					radio.setChecked(false);

					uploadtoradio(url);
				}
				if(weibo.isChecked()){
					weibo.setChecked(false);
					if(weiboEdit.getText().length()>0){
						shareUtil.share2weibo(new StringBuilder(String.valueOf(weiboEdit.getText().toString())).append(url).toString());
					}else{
						shareUtil.share2weibo("发表了《"+title+"》"+descrip+url);
					}
				}
				if(tencent.isChecked()){
					tencent.setChecked(false);
					if(tencentEdit.getText().length()>0){
						shareUtil.share2tencent(new StringBuilder(String.valueOf(tencentEdit.getText().toString())).append(url).toString());
					}else{
						shareUtil.share2tencent("发表了《"+title+"》"+descrip+url);
					}
				}
				if(friend.isChecked()){
					friend.setChecked(false);
					// WeChat sharing goes through WXEntryActivity. "scene" is 0 for a friend and 1
					// for the timeline; the title is passed as "contents".
					Intent intent = new Intent(WebpageShare.this, WXEntryActivity.class);
					intent.putExtra("sendtype", 1);
					intent.putExtra("path", url);
					intent.putExtra("scene", 0);
					intent.putExtra("contents", title);
					intent.putExtra("descrip", descrip);
					intent.putExtra("cover", coverByte);
					startActivity(intent);
				}else if(timeline.isChecked()){
					timeline.setChecked(false);
					Intent intent = new Intent(WebpageShare.this, WXEntryActivity.class);
					intent.putExtra("sendtype", 1);
					intent.putExtra("path", url);
					intent.putExtra("scene", 1);
					intent.putExtra("contents", title);
					intent.putExtra("descrip", descrip);
					intent.putExtra("cover", coverByte);
					startActivity(intent);
				}
				if(qq.isChecked()){
					qq.setChecked(false);
					shareUtil.share2qq(title,descrip,url);
				}
				break;
			}
		}
	}
	/**
	 * Writes the bitmap as a JPEG at quality 100 into the temp folder under a timestamped name,
	 * then adds it to the media store. Because it sits in parent, onDestroy deletes it with the
	 * rest of the folder.
	 */
	public File saveMyBitmap(Bitmap mBitmap){
		File f = new File(parent, "wzz_"+System.currentTimeMillis() + ".jpg");
		try {
			f.createNewFile();
		} catch (IOException e) {}
		FileOutputStream fOut = null;
		try{
			fOut = new FileOutputStream(f);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		AppUtil.addToMedia(getContentResolver(), f);
		return f;
	}
	//请求服务器将分享转发到radio，结果通过handler通知
	public void uploadtoradio(final String url)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String[] value=url.split("/");
					String uid=value[value.length-3];
					String mid=value[value.length-2];
					// The stored token and userid both default to "0" when the user has never
					// logged in.
					SharedPreferences preferences = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
					String gettoken = preferences.getString("token_data", "0");
					String getuseid =preferences.getString("userid_data", "0");
					Log.i("value length", String.valueOf(value.length));
					URL httpurl = new URL("http://api.example:8090/toForwards.m?token="+gettoken+"&userid="+ getuseid +"&uid="+uid+"&mid="+mid);
					HttpURLConnection connection = (HttpURLConnection)httpurl.openConnection();
					connection.setConnectTimeout(5000);
					connection.setRequestMethod("GET");
					// HTTP 200 reports status 0 for "radio", and any other code reports -1. Both
					// arrive as message 2 after 500 ms.
					if(connection.getResponseCode()== 200){
						Message msg =  new Message();
						msg.what    =  2;
						Bundle data = new Bundle();
						data.putInt(Constant.WECHAT_INTENT_KEY, 0);
						data.putString("share_name", "radio");
						msg.setData(data);
						handler.sendMessageDelayed(msg, 500);
						
					}else{
						
						Message msg =  new Message();
						msg.what    =  2;
						Bundle data = new Bundle();
						data.putInt(Constant.WECHAT_INTENT_KEY, -1);
						data.putString("share_name", "radio");
						msg.setData(data);
						handler.sendMessageDelayed(msg, 500);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Failures go through sendListener, which respects isActive, and show the
					// radio result as -1.
					sendListener.sendFinished("radio", -1);
				}
			}
		}).start();
	}
}

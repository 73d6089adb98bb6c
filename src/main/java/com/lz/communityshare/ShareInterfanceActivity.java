/*
 * Shows the share screen for a list of picture files passed in the "share_list" intent extra, and
 * sends them to Sina Weibo, Tencent Weibo, Qzone, WeChat friends or the WeChat timeline, or
 * through a generic "more" chooser. Each picture gets a ShareImageView tile in a horizontal strip,
 * followed by a trailing "add" tile. Tapping a target button logs in through that service's SDK if
 * no token is stored, then marks the target as selected. The send button posts message 1 to
 * ShareHandler, which calls ShareImageUtil for each selected target; results come back through
 * sendListener as message 2, which resets each button. The shared fields shareImages, showLayout
 * and the ShareLayout buttons must stay in step: list index i is always view index i in
 * showLayout.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Constant;
import com.lz.beauty.MeituFolderSelectActivity;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.alvetia.MainActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.BetterPopupWindow;
import com.lz.imageview.download.SyncImageLoader;
import com.lz.imageview.share.NetworkChecked;
import com.lz.imageview.share.ShareImage;
import com.lz.setting.util.QQToken;
import com.lz.setting.util.ShareAccounts;
import com.lz.wxapi.WXEntryActivity;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareInterfanceActivity extends Activity{
	
	/**
	 * Pictures in display order; index i here matches child i of showLayout, because tiles are
	 * always inserted ahead of the trailing add tile.
	 */
	List<ShareImageView> shareImages = new ArrayList<ShareImageView>();
	GobackView back;
	Button pintu;
	ImageView addView;
	Button share;
	ShareLayout weibo;
	ShareLayout friend;
	ShareLayout timeline;
	ShareLayout tencent;
	ShareLayout qzone;
	ShareLayout more;
	TextView weiboCount;
	TextView tencentCount;
	TextView qzoneCount;
	EditText weiboEdit;
	EditText tencentEdit;
	EditText qzoneEdit;
	LinearLayout showLayout;
	/**
	 * Side length in pixels of every square tile, computed in onCreate so that four tiles and
	 * their margins fit across the screen.
	 */
	int imgLength;
	/**
	 * Shared application-wide holder for the login tokens and SDK objects of each service; tokens
	 * stored here survive this activity.
	 */
	ShareAccounts accounts = EZApplication.accounts;
	SsoHandler mSsoHandler; //新浪登录
	NetworkChecked network;
	
	private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";
	private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	String mOutputFilePath;
	private String mApiKey;
	
	private static final String FOLDER_NAME = "aviary";
	private File mGalleryFolder;
	/**
	 * Public and static, so the hi-res session id built for the last editor launch stays readable
	 * after this instance is gone.
	 */
	public static String mSessionId;
	
	/**
	 * Request codes compared in onActivityResult to route login results back to the matching SDK.
	 */
	int DEFAULT_AUTH_ACTIVITY_CODE = 32973;		  //新浪登录返回code
	int TENCENT_AUTH_ACTIVITY_CODE = 5657;    //腾讯微博登录返回code
	/**
	 * Set to 1 while the no-network dialog is showing, so checkInternet skips re-checking;
	 * dismissListener sets it back to 0.
	 */
	int clicktime = 0;
	/**
	 * Public and static so it can be reached without an instance; it is created in onCreate and
	 * cleared in onDestroy, so every poster must check it for null first, as sendListener and the
	 * send button do.
	 */
	public static ShareHandler handler;
	
	/**
	 * Read by the delayed logging thread started in onCreate; set false in onDestroy so no log is
	 * sent after the screen closes.
	 */
	boolean isActive = true;
	/**
	 * Tracks whether AuthHelper holds a registration for this activity, so auth and onDestroy
	 * unregister only when one exists.
	 */
	boolean tencentAuthRegistered = false;
	int tag = 0; //系统分享标记，0为默认值，1表示已调起微信多图分享
	
	/**
	 * Builds the buttons and editors, loads the passed pictures into tiles, starts the Aviary
	 * content service, reads the Aviary API key off the main thread, and makes sure the edit
	 * folder exists.
	 */
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		setContentView(R.layout.share_and_save_activity);
		
		back = (GobackView) findViewById(R.id.btn_share_back);
		share = (Button) findViewById(R.id.btn_share_send);
		weibo = (ShareLayout) findViewById(R.id.btn_shareSina);
		weibo.setLogo(R.drawable.share_logo_sina);
		friend = (ShareLayout) findViewById(R.id.btn_shareweixin);
		friend.setLogo(R.drawable.share_logo_weixin);
		timeline = (ShareLayout) findViewById(R.id.btn_share_weixin_timeline);
		timeline.setLogo(R.drawable.share_logo_weixin_timeline);
		tencent = (ShareLayout) findViewById(R.id.btn_shareTencent);
		tencent.setLogo(R.drawable.share_logo_tencent);
		qzone = (ShareLayout) findViewById(R.id.btn_shareQzone);
		qzone.setLogo(R.drawable.share_logo_qzone);
		more = (ShareLayout) findViewById(R.id.btn_share_more);
		more.setLogo(R.drawable.share_logo_sharemore);
		
		back.setOnClickListener(clickListener);
		share.setOnClickListener(clickListener);
		weibo.setOnClickListener(clickListener);
		friend.setOnClickListener(clickListener);
		timeline.setOnClickListener(clickListener);
		tencent.setOnClickListener(clickListener);
		qzone.setOnClickListener(clickListener);
		more.setOnClickListener(clickListener);
		
		weiboEdit = (EditText) findViewById(R.id.share2Sina_content);
		tencentEdit = (EditText) findViewById(R.id.share2Tencent_content);
		qzoneEdit = (EditText) findViewById(R.id.shareQzone_content);
		weiboCount = (TextView) findViewById(R.id.share2Sina_count);
		tencentCount = (TextView) findViewById(R.id.share2Tencent_count);
		qzoneCount = (TextView) findViewById(R.id.shareQzone_count);
		
		weiboEdit.addTextChangedListener(textWatcher);
		tencentEdit.addTextChangedListener(textWatcher);
		qzoneEdit.addTextChangedListener(textWatcher);
		
		// Falls back to measuring the display when MainActivity has not yet stored a width.
		if (MainActivity.displayWidth<=0) {
			MainActivity.displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		}
		// Four tiles with 4 px margins on each side; for a width of 1080 this gives (1080 - 50) /
		// 4.0 = 257.5, truncated to 257 px.
		imgLength = (int) ((MainActivity.displayWidth - 50) / 4.0f);
		
		showLayout = (LinearLayout) findViewById(R.id.add_pic);
		// The add tile is added first; loadPic later inserts picture tiles at indexes 0..n-1,
		// which keeps the add tile last.
		addView = addView();
		addView.setImageResource(R.drawable.imageview_style_share_addpic);
		showLayout.addView(addView);
		
		// Must be created before loadPic and before any send, because sendListener and the send
		// button post to it.
		handler = new ShareHandler();
		loadPic();
		
        Intent cdsIntent = AviaryIntent.createCdsInitIntent(getBaseContext(), API_SECRET, null);
        startService(cdsIntent);
		// The result arrives on the main thread in onPostExecute, which calls setApiKey and warns
		// when the key is null.
		new ApiKeyReader().execute();
		
		mGalleryFolder = AppUtil.getEditFolder();
        if (!mGalleryFolder.exists()) {
        	mGalleryFolder.mkdirs();
        }
        
        // Sends a usage log after a 3 second delay, but only if the screen is still open; any
        // exception, including interruption, is swallowed.
        new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					Thread.sleep(3*1000);
					if(isActive) AppUtil.sendLog2Server(ShareInterfanceActivity.this,"分享","直接分享");
				}catch(Exception e){}
			}
        }).start();
        
        // Sends an empty message 0 to the folder picker's handler, when that handler exists.
        if(ShareFolderSelectActivity.handler!=null)
        	ShareFolderSelectActivity.handler.sendEmptyMessage(0);
	}
	
	/**
	 * Order matters here: isActive is cleared first so the pending log thread skips its send, and
	 * handler is nulled so late send results are dropped instead of touching views of a finished
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		isActive = false;
		if (tencentAuthRegistered) {
			AuthHelper.unregister(this);
			tencentAuthRegistered = false;
		}
		super.onDestroy();
		handler = null;
	}
	
	/**
	 * Creates one tile per file from the intent extra, then sets which targets are enabled for
	 * that count: several pictures disable Qzone, exactly one enables Qzone and both WeChat
	 * targets, and none disables and deselects everything.
	 */
	@SuppressWarnings("unchecked")
	private void loadPic(){
		List<File> sharelist = (ArrayList<File>)getIntent().getSerializableExtra("share_list");
		
		int i=0;
		for(i=0;i<sharelist.size();i++){
			shareImages.add(new ShareImageView(sharelist.get(i)));
		}
		
		if(shareImages.size()>1){
			qzone.setEnabled(false);
		}
		
		if (shareImages.size()==1) {
			qzone.setEnabled(true);
			friend.setEnabled(true);
			timeline.setEnabled(true);
		}
		
		if (shareImages.size()==0) {
			weibo.setStatus(0);
			tencent.setStatus(0);
			qzone.setStatus(0);
			friend.setStatus(0);
			timeline.setStatus(0);
			weibo.setEnabled(false);
			tencent.setEnabled(false);
			qzone.setEnabled(false);
			friend.setEnabled(false);
			timeline.setEnabled(false);
			more.setEnabled(false);
		}

		// The strip holds at most nine pictures; with nine or more, the add tile is hidden.
		if (shareImages.size()>8) addView.setVisibility(View.GONE);
		else addView.setVisibility(View.VISIBLE);
		
		// Inserting at index i places each tile before the add tile, so the add tile stays at the
		// end.
		for(i=0;i<shareImages.size();i++){
			showLayout.addView(shareImages.get(i).imgView, i);
		}
	}
	
	/**
	 * Builds the trailing "add picture" tile; tapping it opens the folder picker to append a
	 * picture.
	 */
	private ImageView addView(){
		ImageView View = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				imgLength, imgLength);
		params.setMargins(4, 0, 4, 0);
		View.setLayoutParams(params);
		View.setEnabled(true);
		View.setClickable(true);
		View.setOnClickListener(imgClickListener);
		return View;
	}
	
	View.OnClickListener imgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ShareInterfanceActivity.this, MeituFolderSelectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.SHARE_ACTIVITY);
			// Passing the current count as position tells onActivityResult to append rather than
			// replace, because only positions below the count are treated as replacements.
			bundle.putInt("position", shareImages.size());
			bundle.putInt("intentFlag", 0);
			intent.putExtras(bundle);
			startActivityForResult(intent, Constant.SHARE_REPLACE_CODE);
		}
	};
	
	/**
	 * Sends every file directly to WeChat's multi-image share screen using ACTION_SEND_MULTIPLE
	 * with file Uris; the caller sets tag to 1 so onResume can reset the buttons on return.
	 */
	private void shareMultiplePictureToFriend(List<File> files){
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);
		intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
		
		intent.setType("image/*");
		ArrayList<Uri>imageUris = new ArrayList<Uri>();
		for(File f : files){
			imageUris.add(Uri.fromFile(f));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		startActivity(intent);
	}
	
	/**
	 * Same as shareMultiplePictureToFriend, but targets WeChat's timeline share screen.
	 */
	private void shareMultiplePictureToTimeLine(List<File> files){
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
		
		intent.setType("image/*");
		ArrayList<Uri>imageUris = new ArrayList<Uri>();
		for(File f : files){
			imageUris.add(Uri.fromFile(f));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		startActivity(intent);
	}

	/**
	 * Runs on every return to this screen; re-enables and resets both WeChat buttons after a
	 * single-image share was cancelled in WXEntryActivity or after a multi-image share through
	 * WeChat's own screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		// The static flag is cleared after use so the reset happens only once per cancel.
		if(WXEntryActivity.shareCancel){
			friend.setEnabled(true);
			timeline.setEnabled(true);
			friend.changeStatus(1);
			timeline.changeStatus(1);
			
			WXEntryActivity.shareCancel = false;
		}
		
		//从微信多图分享返回
		if (tag == 1) {
			// Cleared first so a later resume does not reset the buttons again.
			tag = 0;
			
			friend.setEnabled(true);
			timeline.setEnabled(true);
			friend.changeStatus(1);
			timeline.changeStatus(1);
			
		}
	}
	
	//收起输入法
	private void hideKeyboard() {
		// Hides the soft keyboard only when a view has focus; any failure is ignored.
		try{
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(im!=null){
				View view = getCurrentFocus(); 
				if(view != null){
					im.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Routes activity results by request code: Sina SSO, Tencent Weibo web login, picture replace
	 * or append, Aviary edit result, and otherwise the QQ SDK. super is called last, except when a
	 * replace or edit result has no extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE) {//返回新浪微博授权界面
			if (mSsoHandler != null) {             
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
		else if(requestCode==Authorize.SHARE_LOGIN_CODE){//腾讯微博授权结果返回
			// The web login page stores its token elsewhere, so the token is re-read from storage
			// before checking whether login succeeded.
			accounts.readTencentToken();
			if(accounts.getTencentToken()!=null){
				tencent.setStatus(1);
				more.setEnabled(false);
				LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Tencent_layout);
				settinglayout.setVisibility(View.VISIBLE);
			}
		}else if(requestCode==Constant.SHARE_REPLACE_CODE && data!=null){//图片替换结果返回
			Bundle bundle = data.getExtras();
			if (bundle==null) 
				return;
			
			// A position below the current count replaces that tile's picture; any other position
			// appends a new tile.
			int positon = bundle.getInt("position");
			File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));
			
			if(positon < shareImages.size()){
				shareImages.get(positon).replace(file);
			}else{
				
				// Position 0 on the append path means the list was empty, so every target that
				// loadPic or a delete had disabled is enabled again.
				if(positon == 0){
					weibo.setEnabled(true);
					tencent.setEnabled(true);
					qzone.setEnabled(true);
					friend.setEnabled(true);
					timeline.setEnabled(true);
					more.setEnabled(true);
				}else if(positon >0){			
					// With more than one picture, Qzone is disabled and deselected and its text
					// panel is hidden, while the WeChat selection is re-applied so that friend and
					// timeline remain mutually exclusive.
					qzone.setEnabled(false);
					
					if(friend.isChecked()){
						friend.setStatus(1);
						timeline.setEnabled(false);
					}else{
						friend.setStatus(0);
					}
					qzone.setStatus(0);
					
					LinearLayout settinglayout = (LinearLayout)findViewById(R.id.shareQzone_layout);
					settinglayout.setVisibility(View.GONE);
					
					if(timeline.isChecked()){
						timeline.setStatus(1);
						friend.setEnabled(false);
					}else{
						timeline.setStatus(0);
					}
					
					if (!weibo.isChecked() && !tencent.isChecked() ) {
						more.setEnabled(true);
					}
				}				
				// Appending at position 8 makes the ninth picture, the maximum, so the add tile is
				// hidden.
				if(positon >= 8)
					addView.setVisibility(View.GONE);
				
				// The new tile goes at index positon, which equals the old count, just before the
				// add tile.
				ShareImageView shareImageView = new ShareImageView(file);
				shareImages.add(shareImageView);
				showLayout.addView(shareImageView.imgView, positon);
			}
		}else if(requestCode==Constant.SHARE_BEAUTY_CODE && data!=null){//美化
			// Aviary edit result: the tile at the returned position is reloaded from the edited
			// file path.
			Bundle bundle = data.getExtras();
			if (bundle==null) 
				return;
			int position = bundle.getInt("position");			
			
			File file = new File(bundle.getString(Constant.BEAUTY_INTENT_KEY));
			shareImages.get(position).replace(file);
			
		}else{
			// Any other request code is handed to the QQ SDK, which completes a Qzone login and
			// calls QzoneListener.
			if(accounts.getTencent()!=null)
				accounts.getTencent().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	/**
	 * One watcher serves all three editors, so focus decides which counter to update.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The shown count is capped but the text itself is not; 130 typed characters still
			// display as 120/120.
			int count = s.length();
			if (weiboEdit.isFocused()) {
				weiboCount.setText(Math.min(count, 120)+"/120");
			} else if (tencentEdit.isFocused()) {
				tencentCount.setText(Math.min(count, 120)+"/120");
			} else if (qzoneEdit.isFocused()) {
				qzoneCount.setText(Math.min(count, 120)+"/120");
			}
		}
	};
	
	/**
	 * Handles the back, send and six target buttons. Each target either starts a login, selects
	 * itself, or deselects itself, and the "more" button is enabled only while no other target is
	 * selected.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_share_back:
				hideKeyboard();
				showExitDialog();
				break;
			case R.id.btn_share_send:
				hideKeyboard();
				// Sends only with a working connection and at least one selected target; a missing
				// connection shows the settings dialog from checkInternet.
				if (checkInternet()&&(weibo.isChecked()||friend.isChecked()||timeline.isChecked()||tencent.isChecked()||qzone.isChecked())) {
					if (weibo.isChecked()) {
						weibo.setStatus(2);
					}
					if (tencent.isChecked()) {
						tencent.setStatus(2);
					}
					if (qzone.isChecked()) {
						qzone.setStatus(2);
					}
					// Friend and timeline are mutually exclusive here, and friend wins when both
					// read as checked.
					if (friend.isChecked()) {
						friend.setStatus(2);
					} else if (timeline.isChecked()) {
						timeline.setStatus(2);
					}
					// Posting message 1 after 500 ms lets the status changes above take effect
					// before ShareHandler starts the sends.
					more.setEnabled(true);
					if(handler!=null){
						handler.sendEmptyMessageDelayed(1,500);
					}	
				}
				break;
			case R.id.btn_shareSina:
				
				if (!checkInternet()) {hideKeyboard(); break;}
				
				// With no stored token, Sina SSO login starts; its result comes back through
				// onActivityResult to mSsoHandler and then to AuthDialogListener.
				if (!weibo.isChecked()) {
					if (accounts.getWeiboToken()==null) {
						Weibo mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY","http://redirect.example");
						mSsoHandler = new SsoHandler(ShareInterfanceActivity.this, mWeibo);
						mSsoHandler.authorize(new AuthDialogListener());
					} else {
						weibo.setStatus(1);
						more.setEnabled(false);
						LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Sina_layout);
						settinglayout.setVisibility(View.VISIBLE);
					}
				} else {
					hideKeyboard();
					// On deselect, "more" is re-enabled only when no other target remains
					// selected.
					weibo.setStatus(0);
					if (!friend.isChecked() && !timeline.isChecked() && !tencent.isChecked() && !qzone.isChecked()) {
						more.setEnabled(true);
					}
					LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Sina_layout);
					settinglayout.setVisibility(View.GONE);
				}
				break;
			case R.id.btn_shareTencent:
				
				if (!checkInternet()) {hideKeyboard(); break;}
				
				if (!tencent.isChecked()) {
					if (accounts.getTencentToken() == null) {
						// The Tencent app key and secret come from the SDK's config properties; a
						// missing APP_KEY makes Long.valueOf throw.
						long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
						String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
						auth(appid, app_secket);
						
					} else {
						tencent.setStatus(1);
						more.setEnabled(false);
						LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Tencent_layout);
						settinglayout.setVisibility(View.VISIBLE);
					}
				} else {
					hideKeyboard();
					tencent.setStatus(0);
					if (!weibo.isChecked() && !friend.isChecked() && !timeline.isChecked() && !tencent.isChecked() && !qzone.isChecked()) {
						more.setEnabled(true);
					}
					LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Tencent_layout);
					settinglayout.setVisibility(View.GONE);
				}
				break;
			case R.id.btn_shareQzone:
				
				if (!checkInternet()) {hideKeyboard(); break;}
				
				if (!qzone.isChecked()) {
					if (accounts.getQQToken() == null) {

						QQAuth qqAuth = accounts.getQQAuth();
						// Login starts only when the QQ session is invalid; a valid session
						// without a stored token does nothing on this tap.
						if (!qqAuth.isSessionValid()) {
							qqAuth.login(ShareInterfanceActivity.this, "all", new QzoneListener());
						}
					} else {
						qzone.setStatus(1);
						more.setEnabled(false);
						LinearLayout settinglayout = (LinearLayout)findViewById(R.id.shareQzone_layout);
						settinglayout.setVisibility(View.VISIBLE);
					}
				} else {
					hideKeyboard();
					qzone.setStatus(0);
					if (!weibo.isChecked() && !friend.isChecked() && !timeline.isChecked() && !tencent.isChecked() && !qzone.isChecked()) {
						more.setEnabled(true);
					}
					LinearLayout settinglayout = (LinearLayout)findViewById(R.id.shareQzone_layout);
					settinglayout.setVisibility(View.GONE);
				}
				break;
			case R.id.btn_shareweixin:
				hideKeyboard();
				if (!checkInternet()) break;
				
				if (!friend.isChecked()) {
					// WeChat can be selected only when the app is installed and its share API is
					// supported; otherwise a toast is shown and nothing changes.
					if (accounts.getWechatApi().isWXAppInstalled()&&accounts.getWechatApi().isWXAppSupportAPI()) {
						friend.setStatus(1);
						// Selecting friend disables timeline, and the timeline case does the
						// reverse, so at most one WeChat target is selected.
						timeline.setEnabled(false);
						more.setEnabled(false);
					} else {
						EZApplication.ezToast.setText(R.string.share_wechat_not_supported);
						EZApplication.ezToast.show();
					}
				} else {
					friend.setStatus(0);
					timeline.setEnabled(true);
					if (!weibo.isChecked() && !timeline.isChecked() && !tencent.isChecked() && !qzone.isChecked()) {
						more.setEnabled(true);
					}
				}
				break;
			case R.id.btn_share_weixin_timeline:
				hideKeyboard();
				if (!checkInternet()) break;
				if (!timeline.isChecked()) {
					if (accounts.getWechatApi().isWXAppInstalled()&&accounts.getWechatApi().isWXAppSupportAPI()) {
						timeline.setStatus(1);
						friend.setEnabled(false);
						more.setEnabled(false);
					} else {
						EZApplication.ezToast.setText(R.string.share_wechat_not_supported);
						EZApplication.ezToast.show();
					}
				} else {
					timeline.setStatus(0);
					friend.setEnabled(true);
					if (!weibo.isChecked() && !friend.isChecked() && !tencent.isChecked() && !qzone.isChecked()) {
						more.setEnabled(true);
					}
				}
				break;
			// The generic chooser receives every current file, with the "more" button as its
			// anchor view.
			case R.id.btn_share_more:
				hideKeyboard();
				if (!checkInternet()) break;
				ArrayList<File> sharelist1 = new ArrayList<File>();
				
				for(int i=0;i<shareImages.size();i++){
					File file = shareImages.get(i).file;
					sharelist1.add(file);
				}
				ShareImage shareImg = new ShareImage(ShareInterfanceActivity.this, sharelist1, 0);
				shareImg.initSharedImage(more);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Re-arms checkInternet once the no-network dialog closes, however it was closed.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			clicktime = 0;
		}
	};
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The exit dialog is shown and the back key is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	showExitDialog();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/*
	 * 是否放弃保存对话框
	 */
	void showExitDialog()
	{
        // Confirm recycles every tile's bitmap before finishing; cancel only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(ShareInterfanceActivity.this).setMessage(R.string.cancle_edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	for(int i=0;i<shareImages.size();i++)
                    		shareImages.get(i).recycle();
            			System.gc();
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
	}
	
	/**
	 * Returns true only when the network is available. While the no-network dialog is up
	 * (clicktime 1), it returns false without checking, so repeated taps do not stack dialogs.
	 */
	private boolean checkInternet(){
		if(clicktime != 1){//网络提示对话框未显示时才检查，避免重复弹出
			clicktime = 1;
			if(network==null)
				network = new NetworkChecked(this);
			// On failure clicktime stays 1 until dismissListener resets it when the dialog closes.
			if(!network.internetEnable()){
				showWifiDialog();
			}else{
				clicktime = 0;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 弹出网络连接提示对话
	 */
	private void showWifiDialog() {
		// Offers mobile data or Wi-Fi. Each button passes its choice to NetworkChecked.connectWiFi
		// and opens the matching system settings screen.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.setting_share_wifi_connection)
				.setPositiveButton(
						getResources().getString(R.string.setting_gprs),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								network.connectWiFi(false);
								Intent intent = new Intent(
										Settings.ACTION_SETTINGS);
								startActivity(intent);
							}
						})
						.setNeutralButton(
								getResources().getString(R.string.setting_wifi),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										network.connectWiFi(true);
										Intent intent = new Intent(
												Settings.ACTION_WIFI_SETTINGS);
										startActivity(intent);
									}
								}).create();
		// Without this listener clicktime would stay 1 and every later checkInternet call would
		// return false.
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}
	
	/**
	 * Runs on the main thread. Message 1 starts the sends for all selected targets; message 2
	 * applies one target's result to its button.
	 */
	public class ShareHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Each checked target is unchecked before its send starts, so a second message 1
			// cannot send the same target twice.
			case 1:
				List<File> files = new ArrayList<File>();
				for(int i=0;i<shareImages.size();i++){
					File file = shareImages.get(i).file;
					files.add(file);
				}
				// The file list is rebuilt from the tiles at send time, so replacements and
				// deletions made after selection are included.
				ShareImageUtil shareUtil = new ShareImageUtil(ShareInterfanceActivity.this, files, false);
				shareUtil.setSendListener(sendListener);
				if(weibo.isChecked()){
					weibo.setChecked(false);
					shareUtil.share2weibo(weiboEdit.getText().toString());
				}
				if(tencent.isChecked()){
					tencent.setChecked(false);
					shareUtil.share2tencent(tencentEdit.getText().toString());
				}
				if(qzone.isChecked()){
					qzone.setChecked(false);
					shareUtil.share2qzone(qzoneEdit.getText().toString());
				}
				if(friend.isChecked()){
					// One picture goes through WXEntryActivity with scene 0 for friends or 1 for
					// the timeline; several pictures go straight to WeChat's own share screens.
					if(files.size()==1){
						friend.setChecked(false);
						Intent intent = new Intent(ShareInterfanceActivity.this, WXEntryActivity.class);
						intent.putExtra("sendtype", 0);
						intent.putExtra("path", files.get(0).getPath());
						intent.putExtra("scene", 0);
						intent.putExtra("contents", "");
						startActivity(intent);
						
					}else{
						shareMultiplePictureToFriend(files);
						// Marks that WeChat's multi-image screen was opened, so onResume resets
						// both WeChat buttons when the user comes back.
						tag = 1;
					}
				}
				else if(timeline.isChecked()){
					if(files.size()==1){
						timeline.setChecked(false);
						Intent intent1 = new Intent(ShareInterfanceActivity.this, WXEntryActivity.class);
						intent1.putExtra("sendtype", 0);
						intent1.putExtra("path", files.get(0).getPath());
						intent1.putExtra("scene", 1);
						intent1.putExtra("contents", "");
						startActivity(intent1);
						
					}else{
						shareMultiplePictureToTimeLine(files);
						tag = 1;
					}

				}
				break;
			// The status comes from ShareImageUtil, or is 2 for a cancelled Qzone login. The named
			// target's text panel is hidden, its status is applied and the button is enabled
			// again.
			case 2:
				int status = msg.getData().getInt(Constant.WECHAT_INTENT_KEY);
				String name = msg.getData().getString("share_name");
				// The name selects the target; a "wechat" result resets both the friend and
				// timeline buttons.
				if("weibo".equals(name)){
					LinearLayout layout = (LinearLayout)findViewById(R.id.share2Sina_layout);
					layout.setVisibility(View.GONE);
					
					weibo.changeStatus(status);
					weibo.setEnabled(true);
				}
				if("tencent".equals(name)){
					LinearLayout layout = (LinearLayout)findViewById(R.id.share2Tencent_layout);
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
				if("qzone".equals(name)){
					LinearLayout layout = (LinearLayout)findViewById(R.id.shareQzone_layout);
					layout.setVisibility(View.GONE);
					
					qzone.changeStatus(status);
					qzone.setEnabled(true);
				}
				break;
			}
		}
	}
	
	/**
	 * Turns a finished send into message 2 carrying the target name and status, posted after 500
	 * ms; once handler is null after onDestroy, the result is dropped.
	 */
	ShareImageUtil.SendListener sendListener = new ShareImageUtil.SendListener() {
		@Override
		public void sendFinished(String name, int status) {
			if(handler != null){
				Message message = new Message();
				message.what = 2;
				Bundle bundle = new Bundle();
				bundle.putInt(Constant.WECHAT_INTENT_KEY, status);
				bundle.putString("share_name",name);
				message.setData(bundle);
				handler.sendMessageDelayed(message, 500);
			}
		}
	};
	
    /**************************************新浪微博分享******************************************/
	class AuthDialogListener implements WeiboAuthListener {

		/**
		 * Builds a token from the returned access_token and expires_in; only a token with a valid
		 * session is stored, which selects Weibo and shows its text panel.
		 */
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			Oauth2AccessToken weiboToken = new Oauth2AccessToken(token, expires_in);
			if (weiboToken.isSessionValid()) {
				accounts.setWeiboToken(weiboToken);
				weibo.setStatus(1);
				more.setEnabled(false);
				LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Sina_layout);
				settinglayout.setVisibility(View.VISIBLE);
				
				FriendshipsAPI friendships = new FriendshipsAPI(weiboToken);
				// After login, a follow request for the fixed account id and name is sent;
				// FriendShipListener ignores the reply.
				friendships.create(2099237495L, "SampleShareAccount", new FriendShipListener());
			}
		}

		/**
		 * Login errors, cancels and exceptions leave the Weibo button unselected.
		 */
		@Override
		public void onError(WeiboDialogError e) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}
	
	/**
	 * Receives the reply to the follow request; every outcome is ignored.
	 */
	class FriendShipListener implements RequestListener{

		@Override
		public void onComplete(String response) {
			
		}

		@Override
		public void onIOException(IOException e) {
			
		}

		@Override
		public void onError(WeiboException e) {
			
		}

	}
	/********************************新浪微博结束*****************************************/

	/***************************************腾讯微博分享********************************************/
	private void auth(long appid, String app_secket) {
		// Any earlier registration is dropped first, so only one listener is registered at a time;
		// onDestroy unregisters when the flag is set.
		if (tencentAuthRegistered) AuthHelper.unregister(this);
		tencentAuthRegistered = true;
		AuthHelper.register(this, appid, app_secket, new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				// Without a usable Tencent Weibo app, login falls back to the SDK's web page,
				// whose result is handled in onActivityResult under SHARE_LOGIN_CODE.
				Intent i = new Intent(ShareInterfanceActivity.this, Authorize.class);
				startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				Intent i = new Intent(ShareInterfanceActivity.this, Authorize.class);
				startActivityForResult(i, Authorize.SHARE_LOGIN_CODE);
			}

			// A failed login leaves the button unselected.
			@Override
			public void onAuthFail(int result, String err) {
			}

			// A non-null token is stored and selects Tencent Weibo, showing its text panel.
			@Override
			public void onAuthPassed(String name, WeiboToken tecentToken) {
				if(tecentToken!=null){
					accounts.setTencentToken(tecentToken);
					tencent.setStatus(1);
					more.setEnabled(false);
					LinearLayout settinglayout = (LinearLayout)findViewById(R.id.share2Tencent_layout);
					settinglayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Starts the app-based login that reports to the listener registered above.
		AuthHelper.auth(this, "");
	}
	
	/********************************腾讯微博结束*****************************************/
	
	/********************************QQ空间分享***************************************************/
	class QzoneListener implements IUiListener{

		/**
		 * A cancelled Qzone login is reported as status 2 for "qzone" through the normal result
		 * path, which resets the Qzone button.
		 */
		@Override
		public void onCancel() {
			sendListener.sendFinished("qzone", 2);
		}

		@Override
		public void onComplete(Object response) {
			// The response is taken as a JSON object; null means nothing to store. If any of the
			// three keys is missing, getString throws, the exception is swallowed, and Qzone stays
			// unselected.
			JSONObject ret = (JSONObject) response;
			if(ret==null)
				return;
			try {
				QQToken qqToken = new QQToken();
				qqToken.setAccessToken(ret.getString("access_token"));
				qqToken.setExpiresIn(ret.getString("expires_in"));
				qqToken.setOpenId(ret.getString("openid"));
				accounts.setQQToken(qqToken);
				qzone.setStatus(1);
				more.setEnabled(false);
				LinearLayout settinglayout = (LinearLayout)findViewById(R.id.shareQzone_layout);
				settinglayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {}
		}

		@Override
		public void onError(UiError error) {
			System.out.println("error");
		}
		
	}
	/********************************QQ空间结束***************************************************/
	
	/*********************************美化*********************************************************/
	private void setApiKey(String value) {
		// The key is stored even when null, and it is later hashed into the edit session id.
		mApiKey = value;
		if (null == value) {
			String message = "API-KEY is missing. "
					+ "Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> "
					+ "inside the <application /> tag of your AndroidManifest.xml file?";
			new AlertDialog.Builder(ShareInterfanceActivity.this).setTitle("API-KEY Missing!")
					.setMessage(message).show();
		}
	}

	/**
	 * Picks the public Pictures directory (or the storage root before Froyo) and an "aviary"
	 * folder inside it, falling back to the storage root when the directory is null or the folder
	 * cannot be created.
	 */
	private File createFolders() {
		File baseDir;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		if (baseDir == null)
			return Environment.getExternalStorageDirectory();

		File aviaryFolder = new File(baseDir, FOLDER_NAME);

		if (aviaryFolder.exists())
			return aviaryFolder;
		if (aviaryFolder.mkdirs())
			return aviaryFolder;

		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Only a fully mounted state counts; read-only and every other state return false.
	 */
	private boolean isExternalStorageAvilable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a timestamped file name such as mt_<millis>.jpg inside the edit folder, or null when
	 * the folder is missing, so callers must handle null.
	 */
	private File getNextFileName() {
		if (mGalleryFolder != null) {
			if (mGalleryFolder.exists()) {
				return new File(mGalleryFolder, "mt_" + System.currentTimeMillis()
						+ ".jpg");
			}
		}
		return null;
	}
	
	/**
	 * Reads the Aviary API key off the main thread and hands it to setApiKey on the main thread.
	 */
	class ApiKeyReader extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return SDKUtils.getApiKey(getBaseContext());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setApiKey(result);
		}
	}
	/**********************************美化结束****************************************************************/
	
	/************************************ShareImageView*****************************************************/
	class ShareImageView{
		/**
		 * The image view shown inside this tile; recycle clears it before the bitmap is recycled.
		 */
		RoundAngleImageView image;
		File file;
		Bitmap bitmap;
		RelativeLayout imgView;
		RelativeLayout layout;
		/**
		 * Creation time in milliseconds; together with file it picks out this tile in shareImages,
		 * because the tile's index changes when earlier tiles are removed.
		 */
		long sign;
		
		/**
		 * Builds the tile view and loads the bitmap right away, so constructing a tile reads the
		 * file from storage.
		 */
		public ShareImageView(File file){
			this.file = file;
			sign = System.currentTimeMillis();
			imgView = addView();
		}
		
		/**
		 * The old bitmap is recycled before the new one loads. If loading throws, the tile is left
		 * empty.
		 */
		public void replace(File file){
			// The new file is set first so that createBitmap loads from it.
			this.file = file;
			recycle();
			// Clearing the field means a failed load leaves the tile empty instead of pointing at
			// the recycled bitmap.
			bitmap = null;
			createBitmap();
			image.setImageBitmap(bitmap);
		}
		
		/**
		 * Builds a standalone rounded, centre-cropped image view with the tile's size, bitmap and
		 * click listener.
		 */
		private RoundAngleImageView picView(){
			RoundAngleImageView View = new RoundAngleImageView(ShareInterfanceActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgLength, imgLength);
			params.setMargins(4, 0, 4, 0);
			View.setLayoutParams(params);
			View.setScaleType(ImageView.ScaleType.CENTER_CROP);
			createBitmap();
			View.setImageBitmap(bitmap);
			View.setEnabled(true);
			View.setClickable(true);
			View.setOnClickListener(listener);
			return View;
		}
		
		/**
		 * Builds a square RelativeLayout holding the picture (id 101) and a delete button (id 102)
		 * pinned to the top right; the shared listener tells them apart by these ids.
		 */
		private RelativeLayout addView() {
			layout = new RelativeLayout(ShareInterfanceActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imgLength, imgLength);
			layout.setLayoutParams(params);
			image = new RoundAngleImageView(ShareInterfanceActivity.this);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Top and right margins of 10 px inset the picture so the delete button overlaps only
			// its corner.
			params1.setMargins(0, 10, 10, 0);
			image.setLayoutParams(params1);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			createBitmap();
			image.setImageBitmap(bitmap);
			image.setId(101);
			image.setOnClickListener(listener);

			ImageView delete = new ImageView(ShareInterfanceActivity.this);
			// The delete button is one third of the tile; with a 257 px tile, 257 / 3.0 gives 85
			// px.
			int width = (int) (layout.getLayoutParams().height / 3.0f);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					width, width);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			delete.setLayoutParams(params2);
			delete.setId(102);
			delete.setOnClickListener(listener);
			delete.setBackgroundResource(R.drawable.image_delete);

			layout.addView(image);
			layout.addView(delete);

			return layout;
		}
		
		/**
		 * Decodes the file at tile size through SyncImageLoader; on an exception the trace is
		 * printed and bitmap keeps its previous value.
		 */
		private void createBitmap() {
			try {
				SyncImageLoader imageLoader = new SyncImageLoader();
				bitmap = imageLoader.loadImageFromUrl(file.getPath(),
						imgLength, imgLength);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		/**
		 * The view is cleared first so it never draws the bitmap after it has been recycled.
		 */
		void recycle() {
			image.setImageBitmap(null);
			if (bitmap != null)
				bitmap.recycle();
		}
		
		/**
		 * Looks up this tile's current index, then either opens the preview (picture tapped) or
		 * deletes the tile (delete tapped); a tile no longer in the list is ignored.
		 */
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = -1;
				for(int i=0;i<shareImages.size();i++){
					// Matching on both file and creation time keeps two tiles of the same file
					// apart.
					if(shareImages.get(i).file.equals(file)&&shareImages.get(i).sign==sign){
						index = i;
						break;
					}
				}
				if(index == -1) return;
				switch(v.getId()){
					// Opens the preview on all current files, starting at this tile's index.
					case 101:
			    		ArrayList<File> sharelist = new ArrayList<File>();
			    		for(int i=0;i<shareImages.size();i++){
			    			File file = shareImages.get(i).file;
			    			sharelist.add(file);
			    		}
			    		Intent intent = new Intent(ShareInterfanceActivity.this, ExhibitionPreview.class);
			            Bundle bundle = new Bundle();
			            bundle.putInt("itemIndex", index);
			            bundle.putInt("type", 2);
			            bundle.putSerializable("filelist", sharelist);
			            intent.putExtras(bundle);
			            startActivity(intent);
						break;
					case 102:
						shareImages.get(index).recycle();
						shareImages.remove(index);
						// The view index equals the list index because tiles sit ahead of the add
						// tile in list order.
						showLayout.removeViewAt(index);
						// Below nine pictures the add tile comes back.
						if (shareImages.size()<9) addView.setVisibility(View.VISIBLE);
						// Back to one picture: Qzone is enabled again, and the WeChat selection is
						// re-applied so that the selected WeChat target stays enabled and the
						// other is disabled.
						if (shareImages.size()==1) {
							qzone.setEnabled(true); 
							if(timeline.isChecked()){
								timeline.setStatus(1);
								timeline.setEnabled(true);
								friend.setStatus(0);
								friend.setEnabled(false);
								more.setEnabled(false);
							}if(friend.isChecked()){
								timeline.setStatus(0);
								timeline.setEnabled(false);
								friend.setStatus(1);
								friend.setEnabled(true);
								more.setEnabled(false);
							}
							// With neither WeChat target selected, both become selectable again.
							if(!timeline.isChecked()&&!friend.isChecked()){
								friend.setEnabled(true);
								timeline.setEnabled(true);
							}
						}
						// With no pictures left, every target is deselected and disabled, as in
						// loadPic.
						if (shareImages.size()==0) {
							weibo.setStatus(0);
							tencent.setStatus(0);
							qzone.setStatus(0);
							friend.setStatus(0);
							timeline.setStatus(0);
							weibo.setEnabled(false);
							tencent.setEnabled(false);
							qzone.setEnabled(false);
							friend.setEnabled(false);
							timeline.setEnabled(false);
							more.setEnabled(false);
						}
						break;
				}
			}
		};
	}
	
	/******************************图片下载弹框*******************************************/
	class DownloadPopuWindow extends BetterPopupWindow {
		
		/**
		 * Identifies the tile this popup acts on; the index is looked up again on each tap because
		 * earlier tiles may have been removed in the meantime.
		 */
		File file;
		long sign;
		GridView gridView;

		/**
		 * The anchor view is passed to BetterPopupWindow.
		 */
		public DownloadPopuWindow(View anchor, File file, long sign) {
			super(anchor);
			this.file = file;
			this.sign = sign;
		}

		/**
		 * Inflates a three-column grid whose items, by position, replace the picture (0), open it
		 * in the Aviary editor (1) or delete it (2).
		 */
		@Override
		public void onCreate() {

			LayoutInflater inflater = (LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(
					R.layout.share_ex_popuwindow, null);
			this.setContentView(viewGroup);

			gridView = (GridView) viewGroup.findViewById(R.id.share_ex_popu);
			// The adapter reads the title and images arrays, so both must be set before this runs,
			// with images at least as long as title.
			PopuAdapter adapter = new PopuAdapter(title, images,
					anchor.getContext());

			gridView.setAdapter(adapter);
			gridView.setNumColumns(3);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Exceptions in any action are swallowed, and the popup is dismissed
					// afterwards; the early returns below skip that dismiss.
					int index = -1;
					try{				
						for(int i=0;i<shareImages.size();i++){
							if(shareImages.get(i).file.equals(file)&&shareImages.get(i).sign==sign){
								index = i;
								break;
							}
						}
						if(index != -1){
						switch(position)
						{
							// Opens the folder picker with this tile's index, so the result
							// replaces this picture in onActivityResult.
							case 0:
								Intent intent = new Intent(ShareInterfanceActivity.this, MeituFolderSelectActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.SHARE_ACTIVITY);
								bundle.putInt("intentFlag", 0);
								bundle.putInt("position", index);
								intent.putExtras(bundle);
								startActivityForResult(intent, Constant.SHARE_REPLACE_CODE);
								break;
							// Launches the Aviary editor on this picture, writing a JPEG to a new
							// file in the edit folder; the result returns under SHARE_BEAUTY_CODE
							// and the tile is reloaded from the path in the extras.
							case 1:
								Uri mImageUri = Uri.parse(shareImages
										.get(index).file.getPath());
								if (mImageUri != null) {
									if (!isExternalStorageAvilable()) {
										showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
										return;
									}

									// A null name means the edit folder is missing, which shows an
									// error dialog instead of launching.
									File newFile = getNextFileName();
									if (newFile != null) {
										mOutputFilePath = newFile
												.getAbsolutePath();
										final Intent newIntent = new Intent(
												ShareInterfanceActivity.this,
												FeatherActivity.class);
										newIntent.setData(mImageUri);
										Bundle b = new Bundle();
										b.putString(
												Constant.ACTIVITY_INTENT_KEY,
												Constant.SHARE_ACTIVITY);
										b.putInt("position", index);

										b.putString(
												Constant.BEAUTY_INTENT_KEY,
												shareImages.get(index).file
														.getPath());
										newIntent.putExtras(b);
										newIntent.putExtra("path",
												shareImages.get(index).file
														.getPath());
										newIntent.putExtra(
												"extra-api-key-secret",
												API_SECRET);
										newIntent.putExtra(
												"output",
												Uri.parse("file://"
														+ mOutputFilePath));
										newIntent.putExtra("output-format",
												Bitmap.CompressFormat.JPEG.name());
										newIntent.putExtra("output-quality",
												90);
										newIntent.putExtra("white-label",
												true);

										DisplayMetrics metrics = new DisplayMetrics();
										getWindowManager()
												.getDefaultDisplay()
												.getMetrics(metrics);
										// The size limit follows the larger screen side; on a 1920
										// by 1080 display, 1920 / 1.2 gives 1600.
										int max_size = Math
												.max(metrics.widthPixels,
														metrics.heightPixels);
										max_size = (int) ((float)max_size/1.2f);
										newIntent.putExtra("max-image-size",
												max_size);
										
										// set the hi-res "session id"
										mSessionId = StringUtils
												.getSha256(System
														.currentTimeMillis()
														+ mApiKey);
										newIntent.putExtra(
												"output-hires-session-id",
												mSessionId);
										newIntent.putExtra(
												"save-on-no-changes",
												true);
										startActivityForResult(newIntent,
												Constant.SHARE_BEAUTY_CODE);
									} else {
										new AlertDialog.Builder(
												ShareInterfanceActivity.this)
												.setTitle(
														android.R.string.dialog_alert_title)
												.setMessage(
														"Failed to create a new File")
												.show();
										// Returning here skips the dismiss call below, so the
										// popup stays open behind the dialog.
										return;
									}
								}
								break;
							// Same removal as the tile's delete button, but at one picture it
							// simply enables Qzone and both WeChat targets.
							case 2:
								shareImages.get(index).recycle();
								shareImages.remove(index);
								showLayout.removeViewAt(index);
								if (shareImages.size()<9) addView.setVisibility(View.VISIBLE);
								if (shareImages.size()==1) {
									qzone.setEnabled(true); 
									friend.setEnabled(true);
									timeline.setEnabled(true);
								}
								if (shareImages.size()==0) {
									weibo.setStatus(0);
									tencent.setStatus(0);
									qzone.setStatus(0);
									friend.setStatus(0);
									timeline.setStatus(0);
									weibo.setEnabled(false);
									tencent.setEnabled(false);
									qzone.setEnabled(false);
									friend.setEnabled(false);
									timeline.setEnabled(false);
									more.setEnabled(false);
								}
								break;
						}
						}
					}catch(Exception e){
					}
					DownloadPopuWindow.this.dismiss();
				}
			});
		}

		/**
		 * 为适配器提供的内容
		 */
		public String[] title = null;
		/**
		 * Drawable ids paired by index with title.
		 */
		public int[] images = null;

		/**
		 * 保存图片信息的类
		 */
		class Picture {

			/**
			 * One grid entry: its label and image resource id.
			 */
			private String title;
			private int imageId;

			public Picture(String title, int imageId) {
				super();
				this.title = title;
				this.imageId = imageId;
			}

		}

		/**
		 * 适配器类
		 */
		class PopuAdapter extends BaseAdapter {

			private LayoutInflater inflater;

			private List<Picture> pictures = new ArrayList<Picture>();

			/**
			 * Builds one Picture per title, reading images by the same index.
			 */
			public PopuAdapter(String[] title, int[] images, Context context) {
				super();
				inflater = LayoutInflater.from(context);
				for (int i = 0; i < title.length; i++) {
					Picture picture = new Picture(title[i], images[i]);
					pictures.add(picture);
				}
			}

			/*
			 * 获取图片的个数
			 * 
			 * @see android.widget.Adapter#getCount()
			 */
			@Override
			public int getCount() {
				return pictures.size();
			}

			/*
			 * 获取指定位置的图片
			 * 
			 * @see android.widget.Adapter#getItem(int)
			 */
			@Override
			public Object getItem(int position) {
				return pictures.get(position);
			}

			/*
			 * 获取图片ID
			 * 
			 * @see android.widget.Adapter#getItemId(int)
			 */
			@Override
			public long getItemId(int position) {
				return position;
			}

			/*
			 * 获取每一个item的显示内容
			 * 
			 * @see android.widget.Adapter#getView(int,
			 * android.view.View, android.view.ViewGroup)
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Reuses the recycled row when there is one, and inflates a new row only when
				// needed.
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.share_ex_popuwindow_item, null);
				}

				TextView title = (TextView) convertView
						.findViewById(R.id.share_pop_title);

				// Only the title is shown in each row.
				Picture pic = (Picture) pictures.get(position);
				title.setText(pic.title);

				return convertView;
			}

		}

	}
}

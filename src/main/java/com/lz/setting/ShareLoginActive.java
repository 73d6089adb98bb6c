/*
 * Shows one button for each sharing account (Sina Weibo, Tencent Weibo and QQ/Qzone), and each
 * button's label switches between login and logout depending on whether ShareAccounts holds a
 * token for that account. A click on a login button first checks the network and then starts that
 * SDK's authorization. A click on a logout button passes null to ShareAccounts and resets the
 * label. Results come back in two ways: through SDK listener callbacks that store the token and
 * flip the label, and through onActivityResult, which routes each request code to the Sina SSO
 * handler, the Tencent Weibo Authorize page path or the Tencent instance.
 */
package com.lz.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.share.NetworkHelper;
import com.lz.setting.util.QQToken;
import com.lz.setting.util.ShareAccounts;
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

import java.io.IOException;

import org.json.JSONObject;

public class ShareLoginActive extends Activity {

	/**
	 * 错误
	 */
	private final int ERROR_RESPONSE = 0;
	/**
	 * 成功
	 */
	private final int SUCC_RESPONSE = 1;
	/**
	 * 获取Token
	 */
	private final int OBTAIN_TOKEN = 2;
	/**
	 * 注销
	 */
	private final int REVOKE_AUTH = 3;

	/**
	 * qq的appid
	 */
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	Button sinaAccount;// 新浪账号
	Button tencentAccount;// 腾讯账号
	Button qzoneAccount;// QQ空间账号
	/**
	 * Built when the activity is constructed, on the application context (set in
	 * EZApplication.onCreate); the tokens are read back from where ShareAccounts keeps them.
	 */
	com.lz.setting.util.ShareAccounts accounts = new ShareAccounts(EZApplication.instance);
	/**
	 * 新浪微博api
	 */
	Weibo mWeibo;

	/**
	 * 网络
	 */
	NetworkHelper network;

	/**
	 * 默认的新浪微博授权界面的返回值
	 */
	int DEFAULT_AUTH_ACTIVITY_CODE = 32973;

	/**
	 * 腾讯微博的授权页面返回值
	 */
	int TENCENT_AUTH_ACTIVITY_CODE = 5657;

	/**
	 * Sso 验证
	 */
	private SsoHandler mSsoHandler;

	/**
	 * Labels come from the tokens ShareAccounts loaded when it was constructed. The click handler
	 * later compares the label text with R.string.login to choose between login and logout, so the
	 * label is the only login state the activity itself keeps.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_share_accounts);
		sinaAccount = (Button) findViewById(R.id.st_sina_account);
		tencentAccount = (Button) findViewById(R.id.st_tencent_account);
		qzoneAccount = (Button) findViewById(R.id.st_qzone_account);

		sinaAccount.setOnClickListener(clickListener);
		tencentAccount.setOnClickListener(clickListener);
		qzoneAccount.setOnClickListener(clickListener);

		if (accounts.getWeiboToken() != null) {
			sinaAccount.setText(R.string.share_logout);
		} else {
			sinaAccount.setText(R.string.login);
		}
		
		if (accounts.getTencentToken() != null) {
			tencentAccount.setText(R.string.share_logout);
		} else {
			tencentAccount.setText(R.string.login);
		}
		
		if (accounts.getQQToken() != null) {
			qzoneAccount.setText(R.string.share_logout);
		} else {
			qzoneAccount.setText(R.string.login);
		}

		// The login branches of the click listener call network without a null check.
		network = NetworkHelper.getInstance(this);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.st_sina_account:
				// A new instance is obtained on every Sina click, but mSsoHandler is built from it
				// only on the login branch.
				mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
						"http://redirect.example");
				// Text equal to the login string means there is no token and login starts; any
				// other text means logout.
				if (sinaAccount.getText().toString()
						.equals(getResources().getString(R.string.login))) {
					if (!network.isNetworkUsable()) {
						Toast.makeText(ShareLoginActive.this, R.string.check_wifi_unconnected, Toast.LENGTH_SHORT).show();
					} else {
						// mSsoHandler is kept in a field because onActivityResult must hand the
						// SSO result to authorizeCallBack; AuthDialogListener then receives the
						// token.
						mSsoHandler = new SsoHandler(ShareLoginActive.this,
						mWeibo);
						mSsoHandler.authorize(new AuthDialogListener());
					}
				} else {
					// Passing null makes ShareAccounts clear the persisted Sina token as well as
					// its field.
					accounts.setWeiboToken(null);
					sinaAccount.setText(R.string.login);
				}
				break;
			case R.id.st_tencent_account:
				if (tencentAccount.getText().toString()
						.equals(getResources().getString(R.string.login))) {
					if (!network.isNetworkUsable()) {
						Toast.makeText(ShareLoginActive.this, R.string.check_wifi_unconnected, Toast.LENGTH_SHORT).show();
					} else {
						// The key and secret come from the Tencent Weibo SDK config, and
						// Long.valueOf throws NumberFormatException if APP_KEY is absent or not
						// numeric.
						long appid = Long.valueOf(Util.getConfig().getProperty(
								"APP_KEY"));
						String app_secket = Util.getConfig().getProperty(
								"APP_KEY_SEC");
						auth(appid, app_secket);
					}
				} else {
					accounts.setTencentToken(null);
					// Besides clearing the stored token, this sets the static Authorize.logsucess
					// field to 0.
					Authorize.logsucess = 0;
					tencentAccount.setText(R.string.login);
				}
				break;
			case R.id.st_qzone_account:
				if (qzoneAccount.getText().toString()
						.equals(getResources().getString(R.string.login))) {
					if (!network.isNetworkUsable()) {
						Toast.makeText(ShareLoginActive.this, R.string.check_wifi_unconnected, Toast.LENGTH_SHORT).show();
					} else {
						accounts.getTencent();
						QQAuth qqAuth=accounts.getQQAuth();
						// Login starts only if the QQAuth session is not valid, and QzoneListener
						// receives the result.
						if (!qqAuth.isSessionValid()) {
							qqAuth.login(ShareLoginActive.this, "all", new QzoneListener());
						}
					}
				} else {
					// A null token makes ShareAccounts wipe the saved QQ token, log out both QQ
					// SDK objects and create fresh ones.
					accounts.setQQToken(null);
					qzoneAccount.setText(R.string.login);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设置应用程序网络
	 */
	private void showWifiDialog() {
		// The positive button passes false to network.switchWifi and opens the general system
		// settings; the neutral button passes true and opens the Wi-Fi settings screen.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.setting_share_wifi_connection)
				.setPositiveButton(
						getResources().getString(R.string.setting_gprs),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								network.switchWifi(false);
								Intent intent = new Intent("android.settings.SETTINGS");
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
								Intent intent = new Intent("android.settings.WIFI_SETTINGS");
								startActivity(intent);
							}
						}).create();
		dialog.show();

	}

	/**
	 * The Sina SSO code is tested first, then the Authorize page code, and any other request code
	 * goes to the Tencent instance, but only if accounts.getTencent() is not null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE) {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}else if (requestCode == Authorize.SHARE_LOGIN_CODE) {
			// The token is re-read through Util.getTencentToken instead of being taken from data,
			// and the label flips only if a token is found.
			accounts.readTencentToken();
			if (accounts.getTencentToken() != null) {
				tencentAccount.setText(R.string.share_logout);
			}
		} else if (accounts.getTencent() != null) {
			accounts.getTencent().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 腾讯微博授权认证
	 */
	private void auth(long appid, String app_secket) {

		// The listener is registered before AuthHelper.auth starts. Every callback unregisters
		// first, and when the Weibo client is not installed or its version does not match, the
		// code falls back to the Authorize page, whose result returns through onActivityResult
		// with SHARE_LOGIN_CODE.
		AuthHelper.register(this, appid, app_secket, new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				AuthHelper.unregister(ShareLoginActive.this);
				Intent intent = new Intent(ShareLoginActive.this, Authorize.class);
				startActivityForResult(intent, Authorize.SHARE_LOGIN_CODE);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(ShareLoginActive.this);
				Intent intent = new Intent(ShareLoginActive.this, Authorize.class);
				startActivityForResult(intent, Authorize.SHARE_LOGIN_CODE);
			}

			@Override
			public void onAuthPassed(String name, WeiboToken tecentToken) {
				AuthHelper.unregister(ShareLoginActive.this);
				// A null token leaves both the stored token and the label unchanged.
				if (tecentToken != null) {
					accounts.setTencentToken(tecentToken);
					tencentAccount.setText(R.string.share_logout);
				}
			}

			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(ShareLoginActive.this);
			}
		});
		AuthHelper.auth(ShareLoginActive.this, "");
	}

	/**
	 * 新浪权限认证回调
	 * 
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token is built from the keys in the Bundle returned by the SDK. It is saved only
			// if isSessionValid accepts it; otherwise the label stays on login.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			String nick = values.getString("userName");
			Oauth2AccessToken weiboAccessToken = new Oauth2AccessToken(token, expires_in);
			weiboAccessToken.setUserId(uid);
			weiboAccessToken.setUserNick(nick);
			if (weiboAccessToken.isSessionValid()) {
				accounts.setWeiboToken(weiboAccessToken);
				sinaAccount.setText(R.string.share_logout);
				// After saving, a follow request is sent for a fixed user id, and
				// FriendShipListener only prints the response.
				FriendshipsAPI friendships = new FriendshipsAPI(weiboAccessToken);
				friendships.create(2099237495L, "ezShare易享派", new FriendShipListener());
			}
		}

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
	
	class FriendShipListener implements RequestListener {

		@Override
		public void onComplete(String response) {
			System.out.println(response);
		}

		@Override
		public void onIOException(IOException e) {

		}

		@Override
		public void onError(WeiboException e) {

		}

	}
	
	
	class QzoneListener implements IUiListener {

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			// A null response is ignored. A missing key makes getString throw JSONException, which
			// is caught below, so neither the token nor the label changes. expires_in is passed on
			// as received, and ShareAccounts converts it when saving.
			JSONObject json = (JSONObject)response;
			if (json == null) {
			} else {
				try {
					QQToken qqToken=new QQToken();
					qqToken.setAccessToken(json.getString("access_token"));
					qqToken.setExpiresIn(json.getString("expires_in"));
					qqToken.setOpenId(json.getString("openid"));
					accounts.setQQToken(qqToken);
					qzoneAccount.setText(R.string.share_logout);
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onError(UiError error) {
			System.out.println(error.errorCode);
		}
	}
}

/*
 * Holds tokens for Sina Weibo, Tencent Weibo and QQ and keeps each one in step with persistent
 * storage: Sina through AccessTokenKeeper, Tencent Weibo through the SDK's Util, and QQ in a
 * private SharedPreferences file. The constructor loads all three and builds the QQ Tencent and
 * QQAuth objects and the WeChat API. Each setter stores the value and then saves it, or clears
 * storage when given null. The QQ expiry is stored as an absolute millisecond time and turned back
 * into remaining seconds on load.
 */
package com.lz.setting.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

public class ShareAccounts {
	Context context;
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI wechatapi;
	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	Oauth2AccessToken weiboToken = null;
	WeiboToken tencentToken = null;

	QQAuth mQQAuth=null;
	
	QQToken qqToken = null;
	
	private final String TENCENT_QQ_SDK_TOKEN="tencent_qq_sdk_token";

	private Tencent mTencent = null;

	public ShareAccounts(Context context) {
		this.context = context;
		loadAccount();
	}

	private void loadAccount() {
		weiboToken = AccessTokenKeeper.readAccessToken(context);
		tencentToken = Util.getTencentToken(context);
		qqToken=readQQToken();
		
		// An Error thrown while creating the QQ SDK objects is caught and dropped, leaving
		// mTencent and mQQAuth as they were.
		try {
			mTencent = Tencent.createInstance(QQ_APP_ID, context);
			mQQAuth=QQAuth.createInstance(QQ_APP_ID, context);
			if (qqToken!=null) {
				mTencent.setOpenId(qqToken.getOpenId());
				// The stored expiry is absolute milliseconds (see saveQQToken), so remaining
				// seconds equal (stored − now) / 1000; for example, a value 1,000,000 ms ahead of
				// now gives 1000, passed as a string.
				long remaining = (Long.parseLong(qqToken.getExpiresIn()) - System.currentTimeMillis()) / 1000;
				mTencent.setAccessToken(qqToken.getAccessToken(), "" + remaining);
			}
		} catch (Error e) {
		}
		
		// The WeChat API is created and registered with its app id on every construction.
		wechatapi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
		wechatapi.registerApp(WECHAT_APP_ID);
	}

	public void setWeiboToken(Oauth2AccessToken weiboToken) {
		this.weiboToken = weiboToken;
		if (weiboToken == null) {
			AccessTokenKeeper.clear(context);
		} else {
			AccessTokenKeeper.keepAccessToken(context, weiboToken);
		}

	}

	public Oauth2AccessToken getWeiboToken() {
		return weiboToken;
	}

	public WeiboToken getTencentToken() {
		return tencentToken;
	}

	public void readTencentToken() {
		this.tencentToken = Util.getTencentToken(context);
	}

	public void setTencentToken(WeiboToken tencentToken) {
		this.tencentToken = tencentToken;
		// null also clears the Tencent SDK's shared preferences through Util.clearSharePersistent.
		if (tencentToken == null) {
			Util.clearSharePersistent(context);
		} else {
			Util.saveTencentToken(context, tencentToken);
		}

	}
	
	public void setQQToken(QQToken qqToken){
		this.qqToken=qqToken;
		if (qqToken==null) {//没有qq授权
			clearQQToken();
			// Both objects are logged out and then recreated, so a later login begins on new
			// instances.
			mQQAuth.logout(context);
			mTencent.logout(context);
			mTencent=Tencent.createInstance(QQ_APP_ID, context);
			mQQAuth=QQAuth.createInstance(QQ_APP_ID, context);
		}else { //有qq授权
			saveQQToken(qqToken);
			
			//初始化QQAuth
			mQQAuth=QQAuth.createInstance(QQ_APP_ID, context);
			// Both SDK objects receive expiresIn as qqToken holds it; only the stored copy is
			// converted to an absolute time.
			mQQAuth.setAccessToken(qqToken.getAccessToken(), qqToken.getExpiresIn());
			mQQAuth.setOpenId(context, qqToken.getOpenId());
			
			//初始化tencent
			mTencent=Tencent.createInstance(QQ_APP_ID, context);
			mTencent.setAccessToken(qqToken.getAccessToken(), qqToken.getExpiresIn());
			mTencent.setOpenId(qqToken.getOpenId());
		}
	}
	
	public QQToken getQQToken(){
		return qqToken;
	}

	public Tencent getTencent() {
		return mTencent;
	}
	
	public QQAuth getQQAuth(){
		return mQQAuth;
	}

	private void saveQQToken(QQToken qqToken) {
		// 实例化SharedPreferences对象（第一步）
		SharedPreferences mySharePreferences = context.getSharedPreferences(TENCENT_QQ_SDK_TOKEN,
				Context.MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象（第二步）
		SharedPreferences.Editor editor = mySharePreferences.edit();
		// 用putString的方法保存数据
		editor.putString("access_token", qqToken.getAccessToken());
		// Relative seconds become an absolute millisecond time; for example, "3600" saved at time
		// T is written as T + 3,600,000.
		long expire = System.currentTimeMillis()
				+ Long.parseLong(qqToken.getExpiresIn()) * 1000;
		editor.putString("expires_in", "" + expire);
		editor.putString("open_id", qqToken.getOpenId());
		// 提交当前数据
		editor.commit();
	}

	private QQToken readQQToken() {
		QQToken qqToken = new QQToken();
		SharedPreferences mySharePreferences = context.getSharedPreferences(TENCENT_QQ_SDK_TOKEN,
				Context.MODE_PRIVATE);
		// An empty or missing access token means no QQ login and yields null. When absent, the
		// expiry defaults to "0" and the open id to "".
		String token = mySharePreferences.getString("access_token", "");
		if (token == null || TextUtils.isEmpty(token)) {
			qqToken = null;
		} else {
			qqToken.setAccessToken(token);
			qqToken.setExpiresIn(mySharePreferences.getString("expires_in", "0"));
			qqToken.setOpenId(mySharePreferences.getString("open_id", ""));
		}
		return qqToken;
	}

	public IWXAPI getWechatApi(){
		return this.wechatapi;
	}

	private void clearQQToken() {
		// 实例化SharedPreferences对象（第一步）
		SharedPreferences mySharePreferences = context.getSharedPreferences(TENCENT_QQ_SDK_TOKEN,
				Context.MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象（第二步）
		SharedPreferences.Editor editor = mySharePreferences.edit();
		// Removes every key in the QQ token file, not only the three written by saveQQToken.
		editor.clear();
		editor.commit();
	}
}

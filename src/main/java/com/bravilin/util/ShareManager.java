/*
 * Puts Sina Weibo, QQ, Tencent Weibo and WeChat login and sharing behind one lazily created
 * singleton, which reports through three callback interfaces with STATUS_OK or STATUS_FAILED.
 * Login methods first obtain an authorization, then request the user's profile and copy chosen
 * fields into a HashMap. Sina flows go through authorizeSina, which reuses the token saved by
 * AccessTokenKeeper while it is valid and otherwise runs SSO and saves the result. The tencent and
 * qqAuth fields are shared by QQ login, Qzone sharing and logout, and SDK error and cancel
 * callbacks map to STATUS_FAILED with null data.
 */
package com.bravilin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号登录与分享: 新浪微博, QQ/QQ空间, 腾讯微博, 微信.
 * 结果码 200 为成功, 其他为失败或取消; 登录结果的 info 使用各平台用户信息的键名.
 */
public class ShareManager {
	/**
	 * weixinLogin passes the Umeng platform-info status through unchanged, so callers should test
	 * for STATUS_OK rather than compare with STATUS_FAILED.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_FAILED = 40000;

	private static final String SINA_APP_KEY = "YOUR_APP_KEY";
	private static final String SINA_REDIRECT_URL = "http://redirect.example";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	public interface AuthCallback {
		/**
		 * On the failure paths written in this class info is null; in weixinLogin it is whatever
		 * the Umeng platform-info call supplies.
		 */
		void onComplete(int status, Map<String, Object> info);
	}

	public interface FriendCallback {
		/**
		 * friends is null on failure and a possibly empty list on success.
		 */
		void onComplete(int status, List<UMFriend> friends);
	}

	public interface ShareCallback {
		/**
		 * The Tencent Weibo path passes null as platform, so listeners must not assume it is set.
		 */
		void onComplete(SHARE_MEDIA platform, int status);
	}

	private static ShareManager instance;
	private UMSocialService controller = new UMSocialService();
	/**
	 * tencent and qqAuth are only assigned together in getTencent, which is why logout can call
	 * qqAuth whenever tencent is non-null.
	 */
	private Tencent tencent;
	private QQAuth qqAuth;

	private ShareManager() {
	}

	public static ShareManager getInstance() {
		if (instance == null) {
			instance = new ShareManager();
		}
		return instance;
	}

	/**
	 * Prepares WeChat registration and the QQ objects up front; qqLogin and shareToZone also call
	 * getTencent themselves, so they still work if init was skipped.
	 */
	public void init(Activity activity) {
		getWechatApi(activity);
		getTencent(activity);
	}

	/**
	 * SSO 授权页返回时, 由 onActivityResult 通过 getConfig().getSsoHandler(requestCode) 交给对应平台
	 */
	public UMSocialService getController() {
		return controller;
	}

	public IWXAPI getWechatApi(Context context) {
		// A new IWXAPI is created and registered with the WeChat app id on every call; callers
		// keep the returned instance if they need it.
		IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
		api.registerApp(WECHAT_APP_ID);
		return api;
	}

	private Tencent getTencent(Context context) {
		// The null check means both QQ objects are built once, with the context of the first
		// caller.
		if (tencent == null) {
			tencent = Tencent.createInstance(QQ_APP_ID, context);
			qqAuth = QQAuth.createInstance(QQ_APP_ID, context);
		}
		return tencent;
	}

	/**
	 * 新浪微博授权, info: uid, screen_name, profile_image_url, gender(1男 0女 2未知)
	 */
	public void sinaLogin(final Activity activity, final AuthCallback callback) {
		authorizeSina(activity, new SinaTokenCallback() {
			public void onToken(final Oauth2AccessToken token) {
				// authorizeSina hands over null after an error, a cancel or an invalid session, so
				// no profile request is made.
				if (token == null) {
					callback.onComplete(STATUS_FAILED, null);
					return;
				}
				// The user id stored in the token is parsed as a long for the profile request;
				// Long.parseLong throws NumberFormatException if it is missing or not numeric.
				new UsersAPI(token).show(Long.parseLong(token.getUserId()), new SinaListener() {
					public void onComplete(String response) {
						try {
							JSONObject user = new JSONObject(response);
							String gender = user.optString("gender");
							Map<String, Object> info = new HashMap<String, Object>();
							info.put("uid", token.getUserId());
							// screen_name falls back to the name field, and then to an empty
							// string, when the response lacks it.
							info.put("screen_name", user.optString("screen_name", user.optString("name")));
							info.put("profile_image_url", user.optString("profile_image_url"));
							// Sina's gender letter becomes a number: "m" gives 1, "f" gives 0, and
							// anything else, including a missing field, gives 2.
							info.put("gender", "m".equals(gender) ? 1 : "f".equals(gender) ? 0 : 2);
							info.put("access_token", token.getToken());
							callback.onComplete(STATUS_OK, info);
						} catch (JSONException e) {
							callback.onComplete(STATUS_FAILED, null);
						}
					}

					public void onFailed() {
						callback.onComplete(STATUS_FAILED, null);
					}
				});
			}
		});
	}

	/**
	 * QQ授权, info: openid, screen_name, gender(男/女), profile_image_url
	 */
	public void qqLogin(final Activity activity, final AuthCallback callback) {
		getTencent(activity);
		qqAuth.login(activity, "all", new IUiListener() {
			public void onComplete(Object response) {
				// The login response is cast to JSONObject; its openid and token are copied into
				// tencent so that the following requestAsync runs as the newly signed-in user.
				final JSONObject auth = (JSONObject) response;
				final String openid = auth.optString("openid");
				tencent.setOpenId(openid);
				tencent.setAccessToken(auth.optString("access_token"), auth.optString("expires_in"));
				// The QQ profile maps nickname to screen_name and figureurl_qq_2 to
				// profile_image_url; gender is kept as the text QQ returns.
				tencent.requestAsync("user/get_simple_userinfo", null, "GET", new QQRequestListener() {
					public void onComplete(JSONObject user) {
						Map<String, Object> info = new HashMap<String, Object>();
						info.put("openid", openid);
						info.put("access_token", auth.optString("access_token"));
						info.put("screen_name", user.optString("nickname"));
						info.put("gender", user.optString("gender"));
						info.put("profile_image_url", user.optString("figureurl_qq_2"));
						callback.onComplete(STATUS_OK, info);
					}

					public void onFailed() {
						callback.onComplete(STATUS_FAILED, null);
					}
				}, null);
			}

			// Errors and cancellation both report STATUS_FAILED, so callers cannot tell them
			// apart.
			public void onError(UiError error) {
				callback.onComplete(STATUS_FAILED, null);
			}

			public void onCancel() {
				callback.onComplete(STATUS_FAILED, null);
			}
		});
	}

	/**
	 * 微信授权经友盟社会化组件 (先向微信SDK注册应用), info: unionid, openid, nickname, sex, headimgurl
	 */
	public void weixinLogin(final Activity activity, final AuthCallback callback) {
		// The app is registered with the WeChat SDK before the Umeng OAuth call starts.
		getWechatApi(activity);
		controller.doOauthVerify(activity, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A missing bundle or openid counts as failed authorization, and no profile
				// request follows.
				if (value == null || value.getString("openid") == null) {
					callback.onComplete(STATUS_FAILED, null);
					return;
				}
				controller.getPlatformInfo(activity, platform, new SocializeListeners.UMDataListener() {
					public void onComplete(int status, Map<String, Object> info) {
						// Status and info come straight from the Umeng listener without
						// translation.
						callback.onComplete(status, info);
					}
				});
			}
		});
	}

	/**
	 * 新浪微博好友 (已保存的新浪授权所关注的用户); 未授权时返回失败
	 */
	public void getFriendList(Activity activity, final FriendCallback callback) {
		// Only a token already saved by authorizeSina is used; unlike sinaLogin, this method never
		// starts SSO.
		Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(activity);
		if (token == null || !token.isSessionValid()) {
			callback.onComplete(STATUS_FAILED, null);
			return;
		}
		new FriendshipsAPI(token).friends(Long.parseLong(token.getUserId()), 200, 0, true, new SinaListener() {
			public void onComplete(String response) {
				try {
					// getJSONArray throws when users is missing, which reports failure; for each
					// user, optString turns absent fields into empty strings in the UMFriend.
					JSONArray users = new JSONObject(response).getJSONArray("users");
					List<UMFriend> friends = new ArrayList<UMFriend>();
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						friends.add(new UMFriend(user.optString("idstr"), user.optString("screen_name"),
								user.optString("profile_image_url")));
					}
					callback.onComplete(STATUS_OK, friends);
				} catch (JSONException e) {
					callback.onComplete(STATUS_FAILED, null);
				}
			}

			public void onFailed() {
				callback.onComplete(STATUS_FAILED, null);
			}
		});
	}

	public void logout(Activity activity) {
		// Clears the saved Sina token and the data persisted through the Tencent Weibo Util, and
		// logs QQ out only if its objects were created.
		AccessTokenKeeper.clear(activity);
		Util.clearSharePersistent(activity);
		if (tencent != null) {
			tencent.logout(activity);
			qqAuth.logout(activity);
		}
	}

	/**
	 * 分享面板: 交给系统的分享选择
	 */
	public void openShare(Activity activity, String title, String url, String img) {
		// A plain-text ACTION_SEND lets any app that accepts text appear in the chooser; only
		// title and url are sent.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public void shareToSina(final Activity activity, String title, final String desc, final String url, final String img,
			final ShareCallback callback) {
		authorizeSina(activity, new SinaTokenCallback() {
			public void onToken(Oauth2AccessToken token) {
				if (token == null) {
					callback.onComplete(SHARE_MEDIA.SINA, STATUS_FAILED);
					return;
				}
				// The post text is desc, a space and url, with img passed as a picture URL; title
				// is not used.
				new StatusesAPI(activity, token).uploadUrlText(desc + " " + url, img, null, null, null,
						new SinaShareListener(callback));
			}
		});
	}

	public void inviteToSina(final Activity activity, final String content, final String url,
			final ShareCallback callback) {
		authorizeSina(activity, new SinaTokenCallback() {
			public void onToken(Oauth2AccessToken token) {
				if (token == null) {
					callback.onComplete(SHARE_MEDIA.SINA, STATUS_FAILED);
					return;
				}
				// Posts a text-only status of content, a space and url.
				new StatusesAPI(activity, token).update(content + " " + url, null, null, new SinaShareListener(callback));
			}
		});
	}

	public void shareToZone(Activity activity, String title, String desc, String url, String img,
			final ShareCallback callback) {
		// Qzone parameters are title, summary, target link and a one-element image list, which
		// holds img even when it is null.
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("summary", desc);
		params.putString("targetUrl", url);
		ArrayList<String> images = new ArrayList<String>();
		images.add(img);
		params.putStringArrayList("imageUrl", images);
		getTencent(activity).shareToQzone(activity, params, new IUiListener() {
			public void onComplete(Object response) {
				// Any completion counts as success; the response object is not inspected.
				callback.onComplete(SHARE_MEDIA.QQ, STATUS_OK);
			}

			public void onError(UiError error) {
				callback.onComplete(SHARE_MEDIA.QQ, STATUS_FAILED);
			}

			public void onCancel() {
				callback.onComplete(SHARE_MEDIA.QQ, STATUS_FAILED);
			}
		});
	}

	/**
	 * 腾讯微博: 未授权时先授权再发表
	 */
	public void shareToTencent(final Activity activity, String title, String desc, String url, final String img,
			final ShareCallback callback) {
		final String content = desc + " " + url;
		WeiboToken token = Util.getTencentToken(activity);
		// A saved Tencent Weibo token skips authorization and posts at once.
		if (token != null) {
			postTencent(activity, token, content, img, callback);
			return;
		}
		// The app key and secret come from Util's configuration properties, with the key parsed as
		// a long; the listener must be registered before AuthHelper.auth below starts
		// authorization.
		AuthHelper.register(activity, Long.parseLong(Util.getConfig().getProperty("APP_KEY")),
				Util.getConfig().getProperty("APP_KEY_SEC"), new OnAuthListener() {
			public void onWeiBoNotInstalled() {
				// Every outcome unregisters the listener first, so a later share registers a fresh
				// one.
				AuthHelper.unregister(activity);
				callback.onComplete(null, STATUS_FAILED);
			}

			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(activity);
				callback.onComplete(null, STATUS_FAILED);
			}

			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(activity);
				callback.onComplete(null, STATUS_FAILED);
			}

			public void onAuthPassed(String name, WeiboToken token) {
				AuthHelper.unregister(activity);
				// The token is saved before posting so the next share reuses it through
				// Util.getTencentToken.
				Util.saveTencentToken(activity, token);
				postTencent(activity, token, content, img, callback);
			}
		});
		AuthHelper.auth(activity, "");
	}

	private void postTencent(Context context, WeiboToken token, String content, String img, final ShareCallback callback) {
		new WeiboAPI(new AccountModel(token.accessToken)).addPicUrl(context, content, "json", 0, 0, img, 0, 0,
				new HttpCallback() {
			public void onResult(Object object) {
				// Success needs a non-null result whose JSON has errcode 0; a missing errcode
				// defaults to -1, so {"errcode":0} gives STATUS_OK and {} gives STATUS_FAILED.
				boolean ok = object != null && ((JSONObject) ((ModelResult) object).getObj()).optInt("errcode", -1) == 0;
				callback.onComplete(null, ok ? STATUS_OK : STATUS_FAILED);
			}
		}, null, 0);
	}

	/**
	 * 微信好友, 朋友圈和QQ好友的发送要经各自的客户端; SDK在此没有发送请求, 这些分享报告失败
	 */
	public void shareToWeixin(Activity activity, String title, String desc, String url, String img, ShareCallback callback) {
		callback.onComplete(SHARE_MEDIA.WEIXIN, STATUS_FAILED);
	}

	public void shareToCircle(Activity activity, String title, String desc, String url, String img, ShareCallback callback) {
		callback.onComplete(SHARE_MEDIA.WEIXIN, STATUS_FAILED);
	}

	public void shareToQQ(Activity activity, String title, String desc, String url, String img, ShareCallback callback) {
		callback.onComplete(SHARE_MEDIA.QQ, STATUS_FAILED);
	}

	public void inviteToWeixin(Activity activity, String title, String content, String url, String img,
			ShareCallback callback) {
		callback.onComplete(SHARE_MEDIA.WEIXIN, STATUS_FAILED);
	}

	public void inviteToQQ(Activity activity, String title, String content, String url, String img,
			ShareCallback callback) {
		callback.onComplete(SHARE_MEDIA.QQ, STATUS_FAILED);
	}

	private interface SinaTokenCallback {
		void onToken(Oauth2AccessToken token);
	}

	/**
	 * 已保存的新浪授权有效时直接使用, 否则经SSO授权并保存; 失败时给出 null
	 */
	private void authorizeSina(final Activity activity, final SinaTokenCallback callback) {
		Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(activity);
		// A saved token is reused only while isSessionValid holds; an expired one falls through to
		// a new SSO authorization.
		if (kept != null && kept.isSessionValid()) {
			callback.onToken(kept);
			return;
		}
		new SsoHandler(activity, Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL)).authorize(new WeiboAuthListener() {
			public void onComplete(Bundle values) {
				// The token is built from the SSO result bundle, with uid and userName stored on
				// it; sinaLogin and getFriendList later read the uid through getUserId.
				Oauth2AccessToken token = new Oauth2AccessToken(values.getString("access_token"), values.getString("expires_in"));
				token.setUserId(values.getString("uid"));
				token.setUserNick(values.getString("userName"));
				// An invalid session is reported as null and is not saved, so it cannot be picked
				// up by later calls.
				if (!token.isSessionValid()) {
					callback.onToken(null);
					return;
				}
				AccessTokenKeeper.keepAccessToken(activity, token);
				callback.onToken(token);
			}

			// Dialog errors, cancellation and Weibo exceptions all collapse to null.
			public void onError(WeiboDialogError e) {
				callback.onToken(null);
			}

			public void onCancel() {
				callback.onToken(null);
			}

			public void onWeiboException(WeiboException e) {
				callback.onToken(null);
			}
		});
	}

	/**
	 * Routes the SDK's I/O and Weibo error callbacks into one onFailed, leaving subclasses to
	 * implement onComplete and onFailed.
	 */
	private abstract static class SinaListener implements RequestListener {
		public abstract void onFailed();

		public void onIOException(IOException e) {
			onFailed();
		}

		public void onError(WeiboException e) {
			onFailed();
		}
	}

	/**
	 * Adapts a Sina request to ShareCallback: any completed response counts as success, whatever
	 * its body.
	 */
	private static class SinaShareListener extends SinaListener {
		private final ShareCallback callback;

		SinaShareListener(ShareCallback callback) {
			this.callback = callback;
		}

		public void onComplete(String response) {
			callback.onComplete(SHARE_MEDIA.SINA, STATUS_OK);
		}

		public void onFailed() {
			callback.onComplete(SHARE_MEDIA.SINA, STATUS_FAILED);
		}
	}

	/**
	 * Each exception callback declared here forwards to onFailed, so subclasses handle only the
	 * success JSON and a single failure path.
	 */
	private abstract static class QQRequestListener implements IRequestListener {
		public abstract void onFailed();

		public void onIOException(IOException e) {
			onFailed();
		}

		public void onMalformedURLException(MalformedURLException e) {
			onFailed();
		}

		public void onJSONException(JSONException e) {
			onFailed();
		}

		public void onConnectTimeoutException(ConnectTimeoutException e) {
			onFailed();
		}

		public void onSocketTimeoutException(SocketTimeoutException e) {
			onFailed();
		}

		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
			onFailed();
		}

		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			onFailed();
		}

		public void onUnknowException(Exception e) {
			onFailed();
		}
	}
}

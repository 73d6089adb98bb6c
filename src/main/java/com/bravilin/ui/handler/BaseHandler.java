/*
 * Sends a POST request to one of the endpoint URLs below and turns the reply into shared state
 * that subclasses and callers read afterwards. request checks connectivity and the in-flight flag,
 * then hands a runnable to AsyncHttpClient whose result comes back through callback. callback
 * parses the body into a JSONObject or JSONArray and records the error message and code. It then
 * passes the parsed data to the matching handleMessage override and finally runs the caller's
 * IRequestCallBack. Callers then read isSuccess, getErrorMsg, getErrorCode, getRequest or subclass
 * getters. request ignores new calls while an earlier one on the same instance is still pending.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravilin.network.AsyncHttpClient;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHandler {
	/**
	 * Invoked after callback has dealt with a response, whether it failed, was malformed or
	 * parsed. It takes no arguments, so results must be read from the handler's getters
	 * afterwards.
	 */
	public interface IRequestCallBack {
		void doingCallBack();
	}
	
	// 云信息
	public static final String NOTIFY_POLLING = "http://api.magazine.example:6060/notify/polling.json";
	public static final String NOTIFY_COUNTS = "http://api.magazine.example:6060/notify/counts.json";
	public static final String NOTIFY_CLEAR = "http://api.magazine.example:6060/notify/clear.json";
	
	public static final String VERSION_UPDATE = "http://api.magazine.example:6060/version/update.json";
	
	// 取得token
	public static String UPLOAD_TOKEN = "http://api.magazine.example:6060/upload/token.json";

	// 杂志相关
	public static final String THEME_API = "http://api.magazine.example:6060/magazine/theme.json";
	public static final String THEME_MORE_API = "http://api.magazine.example:6060/theme/more.json";
	
	public static final String SQUARE_DAREN_API = "http://api.magazine.example:6060/magazine/daren_new.json";
	public static final String SQUARE_RANK_API = "http://api.magazine.example:6060/magazine/ranking.json";
	public static final String ADD_MAGAZINE_API = "http://api.magazine.example:6060/album/add_magazine.json";
	public static final String DEL_MAGAZINE_API = "http://api.magazine.example:6060/album/del_magazine.json";
	
	public static final String HOT_API = "http://api.magazine.example:6060/magazine/hot.json";
	public static final String ACTIVITY_NEWEST_API = "http://api.magazine.example:6060/activity/last_more.json";
	public static final String ACTIVITY_HOTEST_API = "http://api.magazine.example:6060/activity/hot_more.json";

	public static final String MAGAZINE_FONTPNG_API = "http://api.magazine.example:6060/magazine/fontpng.json";
	public static final String MAGAZINE_SINGLEPAGE_API = "http://api.magazine.example:6060/magazine/singlepage.json";
	public static final String MAGAZINE_MULTIPAGE_API = "http://api.magazine.example:6060/magazine/multipage.json";
	public static final String MAGAZINE_UPGRADE = "http://api.magazine.example:6060/alvetia/upgrade.json";
	public static final String MAGAZINE_RADIOWEIBO_UPGRADE = "http://api.magazine.example:6060/weibo/upgrade.json";

	public static final String MAGAZINE_DETAIL_API = "http://api.magazine.example:6060/magazine/detail.json";
	public static final String ACTIVITY_DETAIL = "http://api.magazine.example:6060/activity/detail.json";
	
	public static final String MAGAZINE_DELETE_API = "http://api.magazine.example:6060/magazine/delete.json";
	public static final String MAGAZINE_RESOURCE_API = "http://api.magazine.example:6060/magazine/resource.json";
	public static final String MAGAZINE_MUSIC_API = "http://api.magazine.example:6060/magazine/music.json";
	public static final String MAGAZINE_MARQUEE_API = "http://api.magazine.example:6060/magazine/marquee.json";
	
	// 发现相关
	public static final String DYNAMIC_FRIEND_API = "http://api.magazine.example:6060/feeds/status.json";
	public static final String DYNAMIC_HUODONG_API = "http://api.magazine.example:6060/activity/status.json";
	public static final String DYNAMIC_NEWFEED_API = "http://api.magazine.example:6060/feeds/new.json";
	public static final String DYNAMIC_NEWACTIVITY_API = "http://api.magazine.example:6060/activity/new.json";
	
	// 草稿箱
	public static final String DRAFT_GET_API = "http://api.magazine.example:6060/draft/get.json";
	public static final String DRAFT_DELETE_API = "http://api.magazine.example:6060/draft/delete.json";
	public static final String MAGAZINE_COMPLAINT_API = "http://api.magazine.example:6060/magazine/complaint.json";
	public static final String PUBLISH_CLASSIC = "http://api.magazine.example:6060/publish/classic.json";
	public static final String PUBLISH_DYNAMIC = "http://api.magazine.example:6060/publish/dynamic.json";
	
	// 搜索相关
	public static final String SEARCH_THEME_API = "http://api.magazine.example:6060/theme/search.json";
	public static final String SEARCH_MAGAZINE_API = "http://api.magazine.example:6060/magazine/search.json";
	public static final String SEARCH_ACTIVITY_API = "http://api.magazine.example:6060/activity/search.json";
	
	// 好友相关
	public static final String USER_FOCUS_API = "http://api.magazine.example:6060/user/focus.json";
	public static final String USER_FANS_API = "http://api.magazine.example:6060/user/fans.json";
	public static final String SINA_FRIENDS = "http://api.magazine.example:6060/user/sinapair.json";
	public static final String SEARCH_AUTHOR_API = "http://api.magazine.example:6060/author/search.json";
	public static final String ADD_FOCUS_API = "http://api.magazine.example:6060/focus/add.json";
	public static final String DELETE_FOCUS_API = "http://api.magazine.example:6060/focus/delete.json";
	public static final String FOCUS_RECOMMEND_API = "http://api.magazine.example:6060/focus/recommend.json";
	
	// 公共资讯
	public static final String PUBLIC_NEWS_API = "http://api.magazine.example:6060/news/list.json";
	
	// 关于相关
	public static final String ME_NEWFRIENDS = "http://api.magazine.example:6060/me/newfriends.json";
	public static final String ME_LIKES = "http://api.magazine.example:6060/me/likes.json";
	public static final String ME_COMMENTS = "http://api.magazine.example:6060/me/comments.json";
	public static final String ADD_LIKE_API = "http://api.magazine.example:6060/like/add.json";
	public static final String ADD_COMMENT_API = "http://api.magazine.example:6060/comment/add.json";
	
	// 登录相关
	public static final String LOGIN_BRAVILIN_API = "http://api.magazine.example:6060/user/login_bravilin.json";
	public static final String LOGIN_SNS_API = "http://api.magazine.example:6060/user/login_sns.json";
	public static final String REGISTER_BRAVILIN_API = "http://api.magazine.example:6060/user/register_bravilin.json";
	public static final String REGISTER_SNS_API = "http://api.magazine.example:6060/user/register_sns.json";
	public static final String LOGOUT_API = "http://api.magazine.example:6060/user/logout.json";
	
	// 绑定第三方
	public static final String SNS_BINDLIST_API = "http://api.magazine.example:6060/user/sns_bindings.json";
	public static final String SNS_BIND_API = "http://api.magazine.example:6060/user/bind_sns.json";
	
	// 账号相关
	public static final String TOKEN_CHECK_API = "http://api.magazine.example:6060/user/status.json";
	public static final String UPDATE_PROFILE = "http://api.magazine.example:6060/profile/update.json";
	public static final String FEEDBACK_API = "http://api.magazine.example:6060/user/feedback.json";
	
	// 用户相关
	public static final String USER_PROFILE_API = "http://api.magazine.example:6060/user/profile.json";
	public static final String USER_MAGAZINE_API = "http://api.magazine.example:6060/user/magazine.json";
	public static final String USER_FAVORITE_API = "http://api.magazine.example:6060/user/favorite.json";
	public static final String ALBUM_ADD_API = "http://api.magazine.example:6060/album/add.json";
	public static final String ALBUM_UPDATE_API = "http://api.magazine.example:6060/album/update.json";
	public static final String ALBUM_DELETE_API = "http://api.magazine.example:6060/album/delete.json";
	public static final String ALBUM_MAGAZINE_API = "http://api.magazine.example:6060/album/magazine.json";
	public static final String FAVORITE_CANCEL_API = "http://api.magazine.example:6060/favorite/cancel.json";
	public static final String USER_ALBUM_API = "http://api.magazine.example:6060/user/album.json";
	public static final String MAGAZINE_ACTION_API = "http://api.magazine.example:6060/magazine/action.json";
	public static final String USER_ACTIVITY_API = "http://api.magazine.example:6060/user/activity.json";
	
	
	// 验证
	public static final String VERIFY_MOBILE = "http://api.magazine.example:6060/mobile/verify.json";
	public static final String RESET_PASSWD = "http://api.magazine.example:6060/password/reset.json";
	public static final String CHANGE_MOBILE = "http://api.magazine.example:6060/mobile/change.json";
	public static final String FIND_PASSWORD_API = "http://api.magazine.example:6060/password/retrieve.json";
	
	
	// 好友相关
	public static final String UPLOAD_FRIENDS_API = "http://api.magazine.example:6060/upload/sns_upload.json";
	
	public static final String NEW_CHAT = "http://api.magazine.example:6060/message/newchat.json";
	public static final String MESSAGE_LIST = "http://api.magazine.example:6060/message/detail.json";
	public static final String CLEAR_MESSAGE_SESSION = "http://api.magazine.example:6060/message/delete.json";
	public static final String MESSAGE_NOTICE = "http://api.magazine.example:6060/app/notify.json";
	
	public static final String RECENT_MESSAGE = "http://api.magazine.example:6060/message/session.json";
	public static final String SEND_MESSAGE = "http://api.magazine.example:6060/message/send.json";
	/**
	 * CLEAR_MESSAGE_SESSION and DELETE_MESSAGE hold the same URL, so both names reach one
	 * endpoint.
	 */
	public static final String DELETE_MESSAGE = "http://api.magazine.example:6060/message/delete.json";	
	
	public static final String TOAST_NOMORE_DATA = "没有更多数据了!";
	
	// 未登录错误
	public static int NO_LOGIN_ERROR = 1003;
	
	// 请求到Json数据
	private JSONObject mJsonObject = null;
	/**
	 * Last parsed body: a '[' reply fills mJsonArray, and a '{' or malformed reply fills
	 * mJsonObject. Neither is reset when a new request starts, so values from an earlier response
	 * remain until overwritten.
	 */
	private JSONArray mJsonArray = null;
	
	// 请求结果
	private String mErrorMsg = null;
	/**
	 * Set from error_code of the last '{' reply, defaulting to 0. callback compares it with
	 * NO_LOGIN_ERROR before it parses the next response, and failures and '[' replies leave it
	 * unchanged.
	 */
	private int mErrorCode = 0;
	/**
	 * Set by request to the context of the latest call; callback uses the context captured by that
	 * call's listener instead.
	 */
	protected Context context = null;
	
	// 是否在请求
	private boolean isRequesting = false;
	
	public BaseHandler() {
	}
	
	/**
	 * Runs when AsyncHttpClient reports the outcome of a request; on failure the code treats
	 * responseData as the error message rather than as a body.
	 */
	public void callback(final String url, boolean isSuccess, String responseData, 
			final IRequestCallBack callBack, final Context context) {
		LogUtils.d(null, "request:" + url + " response:" + responseData);
		// Cleared first so the handler accepts a new request, including one started from inside
		// callBack.
		isRequesting = false;
		if (!isSuccess) {
			// handleMessage is skipped on failure. A nonblank responseData makes isSuccess return
			// false, and mErrorCode keeps its previous value.
			mErrorMsg = responseData;
			if (callBack != null) {
				callBack.doingCallBack();
			}
		} else {
			try {
				// mErrorCode here still holds the code from the previous '{' reply, because this
				// response is parsed only in the else branch. For example, after a reply
				// {"error_code":1003}, the next successful response to another URL opens
				// RegisterActivity instead of being parsed. The stored data is then dispatched
				// below.
				if (NO_LOGIN_ERROR == mErrorCode && !url.endsWith(TOKEN_CHECK_API)) {// 如果返回的是未登录,而且不是check_login请求就跳到登录界面
					Intent intent = new Intent();
					intent.setClass(context, RegisterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("from", "other");
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
					// Activity, such as an application context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					// Only the first character picks the parser, so a body with leading whitespace
					// such as " {}" falls to the malformed branch. An array reply leaves mErrorMsg
					// and mErrorCode as they were.
					if (responseData.startsWith("[")) {
						mJsonArray = new JSONArray(responseData);
					} else if (responseData.startsWith("{")) {
						mJsonObject = new JSONObject(responseData);
						// With a null fallback, mErrorMsg stays null when there is no error key,
						// which isSuccess counts as success. The error code defaults to 0.
						String error = mJsonObject.optString("error", null);
						mErrorMsg = error;
						int errorCode = mJsonObject.optInt("error_code", 0);
						mErrorCode = errorCode;
					} else {
						// 返回数据异常
						mJsonObject = new JSONObject();
						// Replaces any stored object with a synthetic error object, and setting
						// mErrorMsg makes isSuccess false. mErrorCode itself is not changed. The
						// finally block runs callBack even if put throws, and the return skips
						// handleMessage.
						try {
							mJsonObject.put("error_code", "-9999");
							mErrorMsg = "返回数据格式异常";
							mJsonObject.put("error", mErrorMsg);
						} catch (JSONException e) {
							LogUtils.e(e);
						}
						finally {
							if (callBack != null) {
								callBack.doingCallBack();
							}
						}
						return;
					}	
					
				}
			} catch (JSONException e) {
				LogUtils.e(e);
				// Builds the same synthetic error as the malformed branch, here for a body that
				// starts with '[' or '{' but does not parse.
				mJsonObject = new JSONObject();
				try {
					mJsonObject.put("error_code", "-9999");
					mErrorMsg = "返回数据格式异常";
					mJsonObject.put("error", mErrorMsg);
				} catch (JSONException e1) {
					LogUtils.e(e1);
				}
				finally {
					if (callBack != null) {
						callBack.doingCallBack();
					}
				}
				return;
			}	
			// A stored object takes precedence; the array overload runs only while mJsonObject is
			// null.
			if (mJsonObject != null) {
				handleMessage(mJsonObject);
			}
			else {
				handleMessage(mJsonArray);
			}
			if (callBack != null) {
				callBack.doingCallBack();
			}
		}
		
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	/**
	 * Returns the JSONObject kept from the last object or malformed reply, or null if there has
	 * been none.
	 */
	public JSONObject getRequest() {
		return mJsonObject;
	}
	
	public JSONArray getmJsonArray() {
		return mJsonArray;
	}
	
	/**
	 * Success is judged only by mErrorMsg through StringUtils.isBlank, and mErrorCode plays no
	 * part. So a reply carrying error_code 1003 but no error key counts as success.
	 */
	public boolean isSuccess() {
		return StringUtils.isBlank(mErrorMsg);
	}
	/**
	 * Returns without sending, and without ever calling callBack, when checkInternet reports no
	 * connection or this instance still has a request in flight.
	 */
	public void request(Context context, final String url, Bundle data, final IRequestCallBack callBack) {
		boolean isCheck = HttpUtil.getInstance().checkInternet(context);
		if (isCheck) {
			boolean isTempRequesting = isRequesting;
			if (!isTempRequesting) {
				// A null Bundle becomes an empty one, so the runnable always receives a parameter
				// object.
				if (data == null) {
					data = new Bundle();
				}
				// Set before fetchData so that any further call is dropped until callback clears
				// the flag.
				isRequesting = true;
				this.context = context;
				AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
				AsyncHttpClient.RequestRunnable requestRunnable = new AsyncHttpClient.RequestRunnable();
				// Every endpoint is sent as POST with data as its parameters.
				requestRunnable.setBaseRequestInfo(context, "POST", url, data);
				requestRunnable.setCallBcak(new AsyncHttpClient.FetchDataCallBack() {
					
					@Override
					public void onFetch(boolean isSuccess, String responseData) {
						// url and callBack are captured per call, so callback checks the redirect
						// rule against this call's endpoint.
						callback(url, isSuccess, responseData, callBack, context);
					}
				}
				);
				asyncHttpClient.fetchData(requestRunnable);
			}
		}
		
	}
	
	/**
	 * Empty hooks that subclasses override for the reply shape their endpoint returns. They run
	 * after the error fields are set and before callBack.
	 */
	public void handleMessage(JSONObject jsonObject) {
		
	}

	public void handleMessage(JSONArray jsonArray) {
		
	}
	public void setmJsonArray(JSONArray mJsonArray) {
		this.mJsonArray = mJsonArray;
	}
}

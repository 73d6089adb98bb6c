/*
 * Shared helper holding login state and a cached user-info table, with HTTP helpers for the app's
 * API. Credentials live in the "reginf" SharedPreferences: saveuserinf writes them, initUserInfo
 * copies them into USERINFO, and addHeader turns username and token into a Basic Authorization
 * header. magazinePost, magazineGetInfo and postData put the API base URL in front of a relative
 * path and run synchronously on the caller's thread. magazinePost reports every failure as the
 * string "false" and records in a per-thread flag whether an exception caused it; checkLoginState
 * reads that flag so a network error does not log the user out.
 */
package com.bravilin.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.alvetia.CrashHandler;
import com.lz.imageview.share.NetworkHelper;
import com.lz.social.model.LoginResult;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UMengUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class HttpUtil
{

	private static HttpUtil instance;
	/**
	 * Null until initUserInfo runs; it then holds the stored profile strings, plus an "icon"
	 * bitmap that the avatar thread may add later.
	 */
	public Hashtable<String, Object> USERINFO;
	/**
	 * Starts as true; only checkLoginState sets it to false, and only saveuserinf and
	 * checkLoginState set it back to true.
	 */
	public boolean ISLOGIN = true;
	public boolean new_register = false;// 新注册的用户
	/**
	 * Per-thread, so the flag read by checkLoginState comes from the magazinePost call made on the
	 * same thread.
	 */
	private final ThreadLocal<Boolean> postFailed = new ThreadLocal<Boolean>();

	private HttpUtil()
	{

	}

	public static HttpUtil getInstance()
	{
		if (instance == null)
		{
			instance = new HttpUtil();
		}
		return instance;
	}

	/**
	 * The positive button switches Wi-Fi off through NetworkHelper and opens the general settings
	 * screen; the neutral button switches it on and opens the Wi-Fi settings.
	 */
	private void showWifiDialog(final Context context)
	{
		AlertDialog.Builder builder = new Builder(context);
		builder.setMessage(R.string.setting_share_wifi_connection);
		builder.setPositiveButton(context.getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				NetworkHelper.getInstance(context).switchWifi(false);
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				context.startActivity(intent);
			}
		});
		builder.setNeutralButton(context.getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				NetworkHelper.getInstance(context).switchWifi(true);
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns true if the file was downloaded or was already present and non-empty, and false on
	 * any exception. The connection is opened before the cache check, so a request is made even
	 * when the file already exists.
	 */
	public boolean DownloadBitmap(final String urlString, final String savePath)
	{
		URL url;
		try
		{
			url = new URL(urlString);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);

			InputStream is = null;
			is = conn.getInputStream();
			File file = new File(savePath);
			// Downloads only when the target is missing or empty (length 0).
			if (file == null || !file.exists() || file.length() <= 0)
			{
				FileOutputStream fos = null;
				boolean done = false;
				try
				{
					fos = new FileOutputStream(savePath);
					byte[] getData = new byte[200];
					int len = 0;
					while ((len = is.read(getData, 0, getData.length)) != -1)
					{
						fos.write(getData, 0, len);
					}
					fos.flush();
					done = true;
				}
				finally
				{
					try
					{
						if (null != fos)
						{
							fos.close();
						}
					}
					finally
					{
						// If writing failed, the partial file is deleted; the exception then
						// passes through to the outer catch, and the method returns false.
						if (!done)
						{
							file.delete();
						}
						is.close();
						conn.disconnect();
					}
				}
			}
			else
			{
				is.close();
				conn.disconnect();
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The Authorization header is added only when both username and token are non-blank. For
	 * example, username "amy" and token "t1" are joined as "amy:t1" and Base64-encoded with
	 * NO_WRAP so the header value has no line break. The User-Agent header is always set.
	 */
	public void addHeader(HttpURLConnection conn, Context context)
	{
		// Authorization: Basic base64(username + ":" + token)
		SharedPreferences preferences = context.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		String u_id = preferences.getString("username", "");
		String token = preferences.getString("token", "");
		if (u_id != null && !StringUtils.isBlank(u_id) && !StringUtils.isBlank(token))
		{
			String auth = u_id + ":" + token;
			String value = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
			conn.addRequestProperty("Authorization", "Basic " + value);
		}
		conn.addRequestProperty("User-Agent", PhoneInfoUtils.getUserAgent(context));
	}

	/**
	 * 判断手机是否联网
	 * 
	 * @param context
	 * @return 网络可用否；*
	 */
	public boolean checkInternet(final Context context)
	{
		// Always returns false when offline; the dialog is shown only if the share manager does
		// not ask to skip it.
		if (!NetworkHelper.getInstance(context).isNetworkUsable())
		{
			if (!EZApplication.shareManager.shouldSkipNetworkDialog())
				showWifiDialog(context);
			return false;
		}
		return true;
	}

	/**
	 * 判断手机是否联网
	 * 
	 * @param context
	 * @return 网络可用否；*
	 */
	public boolean checkInternet2(final Context context)
	{
		// Same network check with no dialog, for callers that must not show UI.
		return NetworkHelper.getInstance(context).isNetworkUsable();
	}

	/**
	 * 检测是否登录
	 * 
	 * @param context
	 * 
	 * 
	 */
	public void checkLoginState(Context context)
	{
		// When offline it returns without touching ISLOGIN, so the last known state is kept.
		if (!checkInternet2(context))
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		String u_id = preferences.getString("username", "");
		String token = preferences.getString("token", "");
		// Missing stored credentials mean logged out, with no request made.
		if (u_id.equals("") || token.equals(""))
		{
			ISLOGIN = false;
			return;
		}
		// do request get status
		String status = magazinePost("user/status.json", "username=" + u_id + "&token=" + token, context);
		// "false" covers both a rejected or empty answer and an exception. For example, an HTTP
		// 500 leaves postFailed false and logs the user out, while a timeout sets postFailed true
		// and keeps ISLOGIN unchanged.
		if (status.equalsIgnoreCase("false"))
		{
			if (!Boolean.TRUE.equals(postFailed.get()))
			{
				ISLOGIN = false;
			}
			return;
		}
		ISLOGIN = true;
	}

	/**
	 * Returns null until the user info has been loaded.
	 */
	public String getLoginUserId()
	{
		if (USERINFO == null)
		{
			return null;
		}
		return (String) USERINFO.get("uid");

	}

	/**
	 * POSTs to a full URL with no auth header. Values are URL-encoded after splitting on "&" and
	 * then on the first "=", while keys are sent raw; for example "a=x y&b" is sent as "a=x+y&b".
	 * Returns the body on a 200 and null on other codes or a malformed URL; other IOExceptions
	 * propagate.
	 */
	public String getText(String strUrl, String strParams) throws IOException
	{
		URL url;
		try
		{
			url = new URL(strUrl);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");// 提交模式
			conn.setReadTimeout(5 * 1000);// 设置请求超时的时间
			conn.setConnectTimeout(5 * 1000);// 设置连接超时的时间
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			// 发送请求参数
			conn.setDoOutput(true);// 可以发送流
			conn.setDoInput(true);
			OutputStream os = conn.getOutputStream();
			if (!strParams.equals(""))
			{
				StringBuilder body = new StringBuilder();
				for (String pair : strParams.split("&"))
				{
					String[] params = pair.split("=", 2);
					if (body.length() > 0)
					{
						body.append("&");
					}
					body.append(params[0]);
					if (params.length > 1)
					{
						body.append("=").append(URLEncoder.encode(params[1], "UTF-8"));
					}
				}
				os.write(body.toString().getBytes());// 发送流
			}

			os.flush();
			if (conn.getResponseCode() == 200)
			{
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(data)) != -1)
				{
					out.write(data, 0, len);
				}
				inputStream.close();
				out.close();
				return new String(out.toByteArray());
			}
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the table from preferences on the first call; later calls return the cached table even
	 * if the preferences have changed since.
	 */
	public Hashtable<String, Object> getUserInfo(Context context)
	{
		if (USERINFO != null)
		{
			return USERINFO;
		}
		else
		{
			initUserInfo(context);
			return USERINFO;
		}
	}

	/**
	 * Reuses the same table when one exists, so code holding a reference sees the refreshed
	 * values.
	 */
	public void initUserInfo(Context context)
	{
		if (USERINFO != null)
		{
			USERINFO.clear();
		}
		else
		{
			USERINFO = new Hashtable<String, Object>();
		}
		String uid, username, token, imagebase, isload, nick, avatar, signature, sex, type, fans, focus, background;
		SharedPreferences preferences = context.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		uid = preferences.getString("uid", "");
		username = preferences.getString("username", "");
		token = preferences.getString("token", "");
		imagebase = preferences.getString("imagebase", "");
		isload = preferences.getString("isload", "");
		nick = preferences.getString("nick", "");
		avatar = preferences.getString("avatar", "");
		signature = preferences.getString("signature", "");
		sex = preferences.getString("sex", "");
		type = preferences.getString("type", "");
		// fans and focus default to "0" so they are numeric strings even before they are ever
		// stored.
		fans = preferences.getString("fans", "0");
		focus = preferences.getString("focus", "0");
		background = preferences.getString("background", "");
		if (uid != null && token != null)
		{
			USERINFO.put("uid", uid);
		}
		USERINFO.put("username", username);
		USERINFO.put("token", token);
		USERINFO.put("imagebase", imagebase);
		USERINFO.put("isload", isload);
		USERINFO.put("nick", nick);
		USERINFO.put("avatar", avatar);
		USERINFO.put("signature", signature);
		USERINFO.put("sex", sex);
		USERINFO.put("type", type);
		USERINFO.put("fans", fans);
		USERINFO.put("focus", focus);
		USERINFO.put("background", background);

		// The avatar is fetched on a background thread, so "icon" appears in the table some time
		// after this method returns, or never if the fetch fails.
		if (!StringUtils.isEmpty(avatar))
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					URL url;
					try
					{
						// Reads the URL from the table when the thread runs rather than from the
						// local variable, so a later reload changes which avatar is fetched; a
						// cleared entry makes new URL fail, and that exception is caught.
						url = new URL((String) USERINFO.get("avatar"));
						HttpURLConnection conn;
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5 * 1000);
						InputStream is = conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if (bitmap != null && !bitmap.isRecycled())
						{
							USERINFO.put("icon", bitmap);
						}
						is.close();
						if (conn != null)
							conn.disconnect();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * 判断是否是当前登录用户
	 * 
	 * @param uid
	 */
	public boolean isUserLoginId(String uid)
	{
		// True only while logged in with a loaded table whose "uid" equals the argument; a null
		// argument never matches.
		if (ISLOGIN && USERINFO != null)
		{
			String myid = (String) USERINFO.get("uid");
			if (myid != null && myid.equals(uid))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the parameters, when not null, as a raw body with the auth headers. Returns the body
	 * on a 200; returns null for a body of at most one character, a non-200 code, or an exception,
	 * which is also written to the crash log.
	 */
	public String magazineGetInfo(String strUrl, String strParams, Context context)
	{
		strUrl = "http://api.service.example:6060/" + strUrl;
		URL url;
		String postData = null;
		try
		{
			url = new URL(strUrl);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");// 提交模式
			conn.setReadTimeout(5 * 1000);// 设置请求超时的时间
			conn.setConnectTimeout(5 * 1000);// 设置连接超时的时间
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (strParams != null)
				conn.setRequestProperty("Content-Length", String.valueOf(strParams.getBytes().length));
			addHeader(conn, context);
			// 发送请求参数
			conn.setDoOutput(true);// 可以发送流
			conn.setDoInput(true);
			if (strParams != null)
			{
				OutputStream os = conn.getOutputStream();
				os.write(strParams.getBytes());// 发送流
				os.flush();
			}
			if (conn.getResponseCode() == 200)
			{
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try
				{
					byte[] data = new byte[1024];
					int len = 0;
					while ((len = inputStream.read(data)) != -1)
					{
						out.write(data, 0, len);
					}
				}
				finally
				{
					inputStream.close();
					conn.disconnect();
				}
				out.close();
				postData = new String(out.toByteArray());
				if (postData == null || postData.length() <= 1)
				{
					return null;
				}
				return postData;
			}
		}
		catch (Exception e1)
		{
			CrashHandler.writeCrashLog(e1);
			e1.printStackTrace();
		}
		return postData;
	}

	/**
	 * 上传信息
	 * 
	 * @param strUrl
	 * @param strParams
	 */
	public String magazinePost(String strUrl, String strParams, Context context)
	{
		// Reset at the start of each call so a failure from an earlier call on this thread does
		// not leak into this result.
		postFailed.set(false);
		strUrl = "http://api.service.example:6060/" + strUrl;
		URL url;
		String postData = null;
		try
		{
			url = new URL(strUrl);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");// 提交模式
			conn.setReadTimeout(5 * 1000);// 设置请求超时的时间
			conn.setConnectTimeout(5 * 1000);// 设置连接超时的时间
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// A null strParams throws here; the catch then sets postFailed and the method returns
			// "false".
			conn.setRequestProperty("Content-Length", String.valueOf(strParams.getBytes().length));
			addHeader(conn, context);
			// 发送请求参数
			conn.setDoOutput(true);// 可以发送流
			conn.setDoInput(true);
			OutputStream os = conn.getOutputStream();
			os.write(strParams.getBytes());// 发送流
			os.flush();
			if (conn.getResponseCode() == 200)
			{
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(data)) != -1)
				{
					out.write(data, 0, len);
				}
				inputStream.close();
				out.close();
				postData = new String(out.toByteArray());
				// Any body containing "error" anywhere, or of at most one character, is reported
				// as "false" with postFailed still false.
				if (postData == null || postData.length() <= 1 || postData.contains("error"))
				{
					return "false";
				}
				return postData;
			}
		}
		catch (Exception e1)
		{
			postFailed.set(true);
			CrashHandler.writeCrashLog(e1);
			e1.printStackTrace();
		}
		return "false";
	}

	/**
	 * Sends the map as a URL-encoded form and returns the body on a 200, otherwise null. HashMap
	 * order is unspecified, so the order of the parameters can vary between calls.
	 */
	public String postData(String strUrl, HashMap<String, String> map, Context context)
	{
		strUrl = "http://api.service.example:6060/" + strUrl;
		URL url;
		String postData = null;
		try
		{
			url = new URL(strUrl);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");// 提交模式
			conn.setReadTimeout(5 * 1000);// 设置请求超时的时间
			conn.setConnectTimeout(5 * 1000);// 设置连接超时的时间
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			String data = "";
			if (!map.isEmpty())
			{
				Iterator<Entry<String, String>> it = map.entrySet().iterator();
				// The first entry is written without a leading "&" and every later entry with one,
				// giving "k1=v1&k2=v2".
				if (it.hasNext())
				{
					Map.Entry<String, String> entry = it.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					data += key.toString() + "=" + URLEncoder.encode(value.toString(), "UTF-8");
				}
				while (it.hasNext())
				{
					Map.Entry<String, String> entry = it.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					data += "&" + key.toString() + "=" + URLEncoder.encode(value.toString(), "UTF-8");
				}
			}
			// Uses the character count; this matches the byte count when keys are ASCII, since
			// URLEncoder output is ASCII.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length()));
			addHeader(conn, context);
			// 发送请求参数
			conn.setDoOutput(true);// 可以发送流
			conn.setDoInput(true);

			OutputStream os = conn.getOutputStream();

			if (!data.isEmpty())
			{
				os.write(data.getBytes());// 发送流
			}
			os.flush();

			if (conn.getResponseCode() == 200)
			{
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
				inputStream.close();
				out.close();
				postData = new String(out.toByteArray());
				return postData;

			}
		}
		catch (Exception e1)
		{
			CrashHandler.writeCrashLog(e1);
			e1.printStackTrace();
		}
		return null;
	}

	public Bitmap readBitMap(Context context, int resId)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, halving memory at the cost of alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		try
		{
			return BitmapFactory.decodeStream(is, null, opt);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the login result with commit so it is written before initUserInfo reloads it. fans,
	 * focus and background are not written, so they keep any earlier stored values or their
	 * defaults. Then marks the user logged in and registers for push with the uid.
	 */
	public void saveuserinf(Activity activity, LoginResult result)
	{

		SharedPreferences preferences = activity.getSharedPreferences("reginf", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("uid", result.user.uid);
		editor.putString("username", result.user.username);
		editor.putString("token", result.token);
		editor.putString("imagebase", result.imageBase);
		editor.putString("isload", "1");
		editor.putString("nick", result.user.nick);
		editor.putString("avatar", result.user.avatar);
		editor.putString("signature", result.user.signature);
		editor.putString("sex", result.user.sex);
		editor.putString("type", result.user.type);

		editor.commit();
		ISLOGIN = true;
		UMengUtils.registerPush(activity, result.user.uid);
		initUserInfo(activity);
	}
}

/*
 * Edits the signed-in user's nickname, signature, sex and avatar, which are kept in the "reginf"
 * preferences. On create, the fields are filled from those preferences. The back button and back
 * key both run saveProfile, which validates the nickname and finishes at once when checkModify
 * sees no change. Otherwise it posts the update, and the reply comes back as a RESPONSE_SAVE
 * message to handlerMessage, which writes the preferences and finishes. A new avatar goes gallery
 * or camera, then crop (request 0), then uploadPicture, whose success stores the file key in
 * avatar and calls saveProfile again. Logout sends its own request, and its RESPONSE_LOGOUT reply
 * clears the stored account keys.
 */
package com.bravilin.ui.activity.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.ActionPopup;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.fragment.mycenter.CenterFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UMengUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.util.VersionUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	/**
	 * Used only as a message code in handlerMessage, whose obj is the upload error text; the
	 * activity request codes are the literals 0, 1 and 2.
	 */
	private final int REQUEST_CAMERA = 40033;
	/**
	 * Message what-values posted from request callbacks; each message's obj is the BaseHandler
	 * whose getErrorMsg decides success.
	 */
	private final int RESPONSE_SAVE = 10001;
	private final static int RESPONSE_LOGOUT = 10002;
	private DisplayImageOptions options;

	private EditText nick, signature;

	private TextView sex;
	private CircularImage avatar_icon;
	/**
	 * One popup is shared by the image and sex choosers; opening either dismisses a showing one
	 * and replaces it.
	 */
	private ActionPopup mPopup = null;
	private UploadUtils.UploadToken upload_token = null;
	/**
	 * File key of a successfully uploaded avatar, null until an upload completes; once set,
	 * checkModify always reports a change and the key goes into both the request and the cache.
	 */
	private String avatar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_settings);
		// Caches in memory and on disk; RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initUI();
		// Must follow initUI, because showUser writes into the views found there.
		showUser();
	}

	private void initUI() {
		((TextView) findViewById(R.id.title)).setText("个人信息");
		// 返回
		LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving through this button saves; saveProfile itself finishes when nothing
				// changed or after a successful reply.
				saveProfile();
			}
		});
		nick = (EditText) findViewById(R.id.nick);
		sex = (TextView) findViewById(R.id.sex);
		signature = (EditText) findViewById(R.id.signature);
		avatar_icon = (CircularImage) findViewById(R.id.avatar_icon);

		findViewById(R.id.layout_profile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] mItems = { "相册图片", "直接拍照" };
				// Item index 0 opens the gallery and index 1 opens the camera, as handled in the
				// click listener below.
				imageChooseItem(v, mItems);
			}
		});

		sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These labels are the only ones getSexCode maps to codes.
				menuChooseItem(v, new String[] { "男", "女" });
			}
		});

		findViewById(R.id.layout_sex).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuChooseItem(v, new String[] { "男", "女" });
			}
		});

		// 退出
		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation only when there are unsaved edits; the edits are then
				// dropped.
				if (checkModify()) {
					DialogUtils.showDialogAlert(ProfileActivity.this, "提示",
							"个人信息有修改，确定不保存直接退出吗", "是的", "取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									logout();
								}
							}, null);
				} else {
					logout();
				}
			}
		});
	}

	private void logout() {
		// 退出，清除缓存
		ShareManager.getInstance().logout(ProfileActivity.this);
		final String url = "http://api.profile-service.example:6060/user/logout.json";
		final BaseHandler handler = new BaseHandler();
		handler.request(ProfileActivity.this, url, null, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				// Passes the handler itself so handlerMessage can read its error message on the UI
				// thread.
				getHandler().sendMessage(getHandler().obtainMessage(RESPONSE_LOGOUT, handler));
			}
		});
	}

	/** 图像选择 **/
	private void imageChooseItem(View view, String[] mItems) {
		List<ActionPopup.PopupItem> items = new ArrayList<ActionPopup.PopupItem>();
		for (int i = 0, len = mItems.length; i < len; i++) {
			ActionPopup.PopupItem mItem = new ActionPopup.PopupItem();
			mItem.setTitle(mItems[i]);
			mItem.setIndex(i);
			items.add(mItem);
		}

		// Dismissing first keeps a second popup from stacking on the first.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}

		mPopup = new ActionPopup(this);
		mPopup.show(view, items);
		mPopup.setOnItemClickListener(new ActionPopup.PopupItemClickListener() {

			@Override
			public void onClick(View alueView, ActionPopup.PopupItem item) {
				if (item.getIndex() == 0) {
					// Request code 2 means gallery and 1 means camera; both lead to a crop in
					// onActivityResult.
					ImageUtils.startImagePick(ProfileActivity.this, 2);
				} else if (item.getIndex() == 1) {
					ImageUtils.startActionCamera(ProfileActivity.this, 1);
				}
			}

		});
	}

	/** 弹窗选择 **/
	private void menuChooseItem(View view, String[] mItems) {
		List<ActionPopup.PopupItem> items = new ArrayList<ActionPopup.PopupItem>();
		for (int i = 0, len = mItems.length; i < len; i++) {
			ActionPopup.PopupItem mItem = new ActionPopup.PopupItem();
			mItem.setTitle(mItems[i]);
			mItem.setIndex(i);
			items.add(mItem);
		}

		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}

		mPopup = new ActionPopup(this);
		mPopup.show(view, items);
		mPopup.setOnItemClickListener(new ActionPopup.PopupItemClickListener() {

			@Override
			public void onClick(View alueView, ActionPopup.PopupItem item) {
				// Only the label is kept; it is turned into a code at save time.
				sex.setText(item.getTitle());
			}

		});
	}

	/** 保存个人信息修改 **/
	private void saveProfile() {
		if (StringUtils.isEmpty(nick.getText().toString())) {
			DialogUtils.showLongToast(this, "昵称不能为空，请输入昵称");
			return;
		}
		// Length counts UTF-16 chars, so 16 Chinese characters pass and 17 are refused.
		if (nick.getText().toString().length() > 16) {
			DialogUtils.showLongToast(this, "昵称过长，请重新输入昵称");
			return;
		}
		// 修改信息
		if (!checkModify()) {
			// Finishes with no request and no result set.
			finish();
			return;
		}

		Bundle parameter = new Bundle();
		/** 昵称 **/
		parameter.putString("nick", nick.getText().toString());
		/** 头像 **/
		if (!StringUtils.isEmpty(avatar)) {
			parameter.putString("avatar", avatar);
		}
		/** 签名 **/
		parameter.putString("signature", signature.getText().toString());
		// An empty or unrecognised label yields "", so sex is left out of the request.
		if (!StringUtils.isEmpty(getSexCode(sex.getText().toString()))) {
			parameter.putString("sex", getSexCode(sex.getText().toString()));
		}
		// 修改信息
		final String url = "http://api.profile-service.example:6060/profile/update.json";
		final BaseHandler handler = new BaseHandler();
		handler.request(getApplicationContext(), url, parameter, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(RESPONSE_SAVE, handler));
			}
		});
		EZApplication.wifiConnected = true;
	}

	/**
	 * Case-insensitive comparison with the cached values, using "" when a key is missing. For
	 * example, a cached sex of "10" with the label "男" gives "10" on both sides, so no change is
	 * reported.
	 */
	private boolean checkModify() {
		SharedPreferences sp = ProfileActivity.this.getSharedPreferences("reginf", MODE_PRIVATE);
		if (!nick.getText().toString().equalsIgnoreCase(sp.getString("nick", ""))) {
			return true;
		}
		if (!signature.getText().toString().equalsIgnoreCase(sp.getString("signature", ""))) {
			return true;
		}
		if (!sp.getString("sex", "").equalsIgnoreCase(getSexCode(sex.getText().toString()))) {
			return true;
		}
		if (!StringUtils.isEmpty(avatar)) {
			return true;
		}
		return false;
	}

	/** 展现个人数据 **/
	private void showUser() {
		SharedPreferences sp = ProfileActivity.this.getSharedPreferences("reginf", MODE_PRIVATE);
		String avatar_url = sp.getString("avatar", "");
		if (!StringUtils.isEmpty(avatar_url)) {
			ImageLoader.getInstance().displayImage(avatar_url, avatar_icon, options);
		}
		nick.setText(sp.getString("nick", ""));
		signature.setText(sp.getString("signature", ""));
		sex.setText(getSexName(sp.getString("sex", "")));
		// Places the cursor at the end of each restored text.
		Selection.setSelection(nick.getText(), nick.length());
		Selection.setSelection(signature.getText(), signature.length());
	}

	/** 修改成功，刷新保存本地缓存个人信息 **/
	private void updateUserCache() {
		SharedPreferences.Editor editor = ProfileActivity.this.getSharedPreferences("reginf", MODE_PRIVATE).edit();
		// 昵称
		editor.putString("nick", nick.getText().toString());
		// 头像
		if (!StringUtils.isEmpty(avatar)) {
			// The cache holds a full URL built from the key, while the request sends only the bare
			// key.
			editor.putString("avatar", "http://avatars.cdn.example/" + avatar);
		}
		// 签名
		editor.putString("signature", signature.getText().toString());
		if (!StringUtils.isEmpty(getSexCode(sex.getText().toString()))) {
			editor.putString("sex", getSexCode(sex.getText().toString()));
		}
		// commit writes synchronously, so later preference reads see the new values.
		editor.commit();
		
		// 初始化个人信息
		HttpUtil.getInstance().initUserInfo(this);
	}

	/** 转换性别 **/
	private String getSexCode(String sex) {
		// Maps "男" to "10" and "女" to "20"; anything else gives "", which callers treat as unset.
		if (StringUtils.isEmpty(sex)) {
			return "";
		}
		if ("男".equalsIgnoreCase(sex)) {
			return "10";
		}
		if ("女".equalsIgnoreCase(sex)) {
			return "20";
		}
		return "";
	}

	/** 转换性别 **/
	private String getSexName(String sex) {
		// Returns null for empty or unknown codes, which leaves the sex label blank.
		if (StringUtils.isEmpty(sex)) {
			return null;
		}
		if ("10".equalsIgnoreCase(sex)) {
			return "男";
		}
		if ("20".equalsIgnoreCase(sex)) {
			return "女";
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key so the default finish is skipped; saveProfile decides whether
			// to finish.
			saveProfile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case RESPONSE_SAVE:
			BaseHandler handler = (BaseHandler) msg.obj;
			// An empty error message means the update succeeded.
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				// 更新数据
				updateUserCache();
				// 更新用户头像
				if (!StringUtils.isEmpty(avatar)) {
					// A result intent is set only when a new avatar was uploaded, so the caller
					// can refresh it.
					Intent intent = new Intent();
					intent.putExtra("avatar", avatar);
					setResult(RESULT_OK, intent);
				} 
				finish();
			} else {
				DialogUtils.showLongToast(ProfileActivity.this, handler.getErrorMsg());
			}
			break;
		case REQUEST_CAMERA:
			DialogUtils.showLongToast(ProfileActivity.this, (String) msg.obj);
			break;
		case RESPONSE_LOGOUT:
			BaseHandler logouthandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(logouthandler.getErrorMsg())) {
				SharedPreferences sp = ProfileActivity.this.getSharedPreferences("reginf", MODE_PRIVATE);
				// 删除推送别名
				UMengUtils.removePush(ProfileActivity.this, sp.getString("uid", null));
				SharedPreferences.Editor editor = sp.edit();
				editor.remove("password");
				editor.remove("uid");
				editor.remove("username");
				editor.remove("token");
				editor.remove("imagebase");
				editor.remove("isload");
				editor.remove("nick");
				editor.remove("avatar");
				editor.remove("signature");
				editor.remove("sex");
				editor.remove("type");
				editor.commit();
				// 退出，清除缓存
				HttpUtil.getInstance().ISLOGIN = false;
				HttpUtil.getInstance().USERINFO.clear();
				// 刷新名片
				if (CenterFragment.centerHandler != null)
					CenterFragment.centerHandler.sendEmptyMessage(6);
				// 返回
				Intent intent = new Intent();
				intent.putExtra("logout", true);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				DialogUtils.showLongToast(ProfileActivity.this, logouthandler.getErrorMsg());
			}
			// 刷新界面
			MainActivity.instance.getHandler().sendMessage(
					MainActivity.instance.getHandler().obtainMessage(MainActivity.SET_TO_TAB, MainActivity.INDEX_SQUARE, -1));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// For the camera, the crop URI from ImageUtils is preferred and the intent data is
				// the fallback.
				Uri uri = ImageUtils.getCropUri();
				if (uri == null && data != null) {
					uri = data.getData();
				}
				if (uri == null) {
					DialogUtils.showLongToast(this, "图片不存在2");
					return;
				}
				// Starts the crop with request code 0, whose result is handled below.
				ImageUtils.startActionCrop(this, 0, uri, 128, 128, 1,
						1);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				// For the gallery the order is reversed: the intent data comes first, and the crop
				// URI is tried only when data is non-null.
				Uri uri = null;
				if (data != null) {
					uri = data.getData();
				}
				if (uri == null && data != null) {
					uri = ImageUtils.getCropUri();
				}
				if (uri == null) {
					DialogUtils.showLongToast(this, "图片不存在1");
					return;
				}
				ImageUtils.startActionCrop(this, 0, uri, 128, 128, 1,
						1);
			}
			break;
		// resultCode is not checked here; the only condition is non-null data.
		case 0:
			try {
				if (data != null) {
					// Before Honeycomb the cropped bitmap comes back in the "data" extra; later
					// versions read it from the portrait file path.
					if (!VersionUtils.hasHoneycomb()) {
						// Honeycomb 之前的系统，直接从返回数据中获取缩略图片
						Bundle extras = data.getExtras();
						if (extras != null) {
							// 获取截剪的图片
							Bitmap photo = extras.getParcelable("data");
							// Gives "avatar_" plus 32 lowercase hex digits (a UUID without dashes)
							// plus ".jpg".
							String fileKey = "avatar_" + UUID.randomUUID().toString().toLowerCase().replaceAll("-", "")
									+ ".jpg";
							uploadPicture(fileKey, photo);
						}
					} else {
						// 扫描头像文件
						ImageUtils.scanPhoto(this, ImageUtils.getProtraitPath());
						// 获取截剪的图片
						Bitmap photo = BitmapFactory.decodeFile(ImageUtils.getProtraitPath());
						// 上传数据
						String fileKey = "avatar_" + UUID.randomUUID().toString().toLowerCase().replaceAll("-", "")
								+ ".jpg";
						uploadPicture(fileKey, photo);
					}
				}
			} catch (Exception e) {
				// Any failure while decoding or uploading is logged and shown as a toast instead
				// of crashing the activity.
				LogUtils.e(null, "头像上传失败", e);
				DialogUtils.showLongToast(this, "头像上传失败(" + e.getMessage() + ")");
			}
			break;
		}
	}

	/**
	 * 上传七牛云
	 */
	private void uploadPicture(final String fileKey, final Bitmap photo) throws Exception {
		// 请求获取图片的token
		upload_token = UploadUtils.getUploadToken(this, "avatar");
		if (upload_token == null) {
			DialogUtils.showShortToast(this, "获取文件上传令牌失败");
			return;
		}
		byte[] datas = ImageUtils.bitmap2Bytes(photo);
		UploadManager uploadManager = new UploadManager();
		// The upload runs asynchronously, and its outcome arrives in complete().
		uploadManager.put(datas, fileKey, upload_token.getToken(), new UpCompletionHandler() {

			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				if (info.isOK()) {
					LogUtils.d(null, "upload success(" + fileKey + ")");
					// The preview shows the uploaded bitmap scaled to 150x150.
					avatar_icon.setImageBitmap(ImageUtils.zoomBitmap(photo,
							150, 150));
					// 保存更改
					ProfileActivity.this.avatar = fileKey;
					// Now that avatar is set, checkModify returns true, so this sends the update
					// as long as the nickname is valid.
					saveProfile();
				} else {
					// Failure goes through the handler as a REQUEST_CAMERA message that carries
					// the error text.
					getHandler().sendMessage(
							getHandler().obtainMessage(REQUEST_CAMERA,
									"头像上传失败(" + info.error + ")"));
				}
			}

		}, null);
	}
}

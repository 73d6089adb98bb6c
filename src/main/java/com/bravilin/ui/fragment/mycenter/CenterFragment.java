package com.bravilin.ui.fragment.mycenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.PhotoHostActive;
import com.lz.social.model.UserProfile;
import com.lz.social.square.handler.UserProfileHandler;
import com.lz.view.ActionPopup;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.message.MessageActivity;
import com.bravilin.ui.activity.mine.AddFriendActivity;
import com.bravilin.ui.activity.mine.FocusListActivity;
import com.bravilin.ui.activity.setting.SettingActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.util.VersionUtils;
import com.bravilin.view.CircularImage;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 个人中心
 */
@SuppressLint("NewApi")
public class CenterFragment extends BaseFragment {

	public static final int TAG = 4;

	private Activity mActivity;

	private Resources res;

	private Button m_setting;
	private Button m_add_friend;
	private Button m_connect_alvetia;

	private ImageButton m_message_button;

	private TextView m_bravilin_id;
	private TextView m_name;
	private TextView m_qianming;
	private TextView m_guanzhu;
	private TextView m_fans;
	private CircularImage m_touxiang;

	private RelativeLayout m_guest_info;
	private ImageView m_biaoshi;
	private ImageView m_guest_info_imageview;

	private LinearLayout m_background;
	private Button m_guestaccess_magazine;
	private Button m_guestaccess_special;
	private Button m_guestaccess_collection;
	private Button m_guestaccess_draft;

	private View m_guestaccess_view1;
	private View m_guestaccess_view2;
	private View m_guestaccess_view3;
	private View m_guestaccess_view4;
	private LinearLayout m_tab_layLayout;
	private View mView;
	private String mUid;
	private ImageLoader imageLoader;
	private DisplayImageOptions options_face, options_bg;
	private UserProfile mineUserProfile;

	private ImageView notify_tag;

	/** Fragment */
	private MagazineFragment magazineFragment;
	private AlbumsFragment albumFragment;
	private CollectFragment collectFragment;
	private DraftFragment draftFragment;

	/**
	 * anim
	 */
	public int tabIndex = -1;// 记录被选中Tab索引
	public boolean isUP = false;// 判断唯一否已经滚动上去
	public boolean isMoving = false;// 判断是否正在移动
	/** HANDLER */
	public static Handler centerHandler;
	public final static int REFRESH_GET_DATA = 2;
	private static final int ITEM_PIC = 0;
	private static final int ITEM_CAMERA = 1;
	private static final int TYPE_BGIMG = 1;
	private static final int TYPE_AVATAR = 2;

	public final static int REQUEST_CENTER_DATA = 1;
	public final static int REQUEST_CAMERA = 3;
	public final static int LOGOUT_TO_CLEAR = 6;
	public final static int SCROLL_TO_UP = 4;
	public final static int SCROLL_TO_DOWN = 5;
	public final static int REQUEST_BGIMG_GETIMAGE_BYCAMERA = 17;
	public final static int REQUEST_BGIMG_GETIMAGE_BYCROP = 18;
	public final static int REQUEST_BGIMG_GETIMAGE_BYSDCARD = 19;
	public final static int REQUEST_AVATAR_GETIMAGE_BYCAMERA = 20;
	public final static int REQUEST_AVATAR_GETIMAGE_BYCROP = 21;
	public final static int REQUEST_AVATAR_GETIMAGE_BYSDCARD = 22;
	public final static int RESPONSE_AVATAR_SAVE = 7;
	public final static int NOTIFY_POLLING = 8;

	private String[] mPopItems = { "相册图片", "直接拍照" };
	private ActionPopup mPopup = null;
	private UploadUtils.UploadToken upload_token = null;
	private Bitmap bg_avatar = null;// 背景
	private Bitmap pic_avatar = null;// 头像
	private String file_avatar = null;// 头像

	public final static int MINE_MAGAZINE = 1;// 我的杂志
	public final static int MINE_FAVORITE = 2;// 我收藏的
	public final static int MINE_ALBUMS = 3;// 我的相册
	public final static int MINE_DRAFTS = 4;// 草稿箱
	public final static int USER_ALBUMS = 5;
	public final static int USER_MAGAZINE = 6;

	/**
	 * tab index
	 */
	public final static int INDEX_MAGAZINE = 1;// 我的杂志
	public final static int INDEX_COLLECT = 3;// 我收藏的
	public final static int INDEX_ALBUM = 2;// 我的专辑
	public final static int INDEX_DRAFT = 4;// 草稿箱

	@Override
	protected void handlerMessage(Message msg) {
		dismissDialog();
		switch (msg.what) {
		case REQUEST_CENTER_DATA:
			UserProfileHandler pHandler = (UserProfileHandler) msg.obj;
			mineUserProfile = pHandler.getUserProfile();
			if (StringUtils.isEmpty(pHandler.getErrorMsg())
					&& (mineUserProfile != null)) {
				setErrorBackground(m_guest_info, false);
				refreshCenterView(mineUserProfile);
			} else {
				setErrorBackground(m_guest_info, false);
				DialogUtils.showLongToast(mActivity, pHandler.getErrorMsg());
			}
			break;
		case REFRESH_GET_DATA:
			getCenterData();
			break;
		case 3:// 背景图更新接口回应
			BaseHandler bHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(bHandler.getErrorMsg())) {
				m_guest_info_imageview.setImageBitmap(ImageUtils.zoomBitmap(
						bg_avatar, 640, 384));
			} else {
				DialogUtils.showShortToast(mActivity, "头像上传失败("
						+ bHandler.getErrorMsg() + ")");
			}
			break;
		case RESPONSE_AVATAR_SAVE:// 头像持久化接口回应
			BaseHandler aHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(aHandler.getErrorMsg())) {
				// 更新本地用户信息数据到Cache
				updateUserCache();
			} else {
				DialogUtils.showLongToast(mActivity, aHandler.getErrorMsg());
			}
			break;
		case NOTIFY_POLLING:
			BaseHandler nHandler = (BaseHandler) msg.obj;
			JSONObject jObj;
			if (StringUtils.isEmpty(nHandler.getErrorMsg())) {
				jObj = nHandler.getRequest();
				if (jObj != null) {
					if ("1".equalsIgnoreCase(jObj.optString(
							"activity_flag", "0")))
						EZApplication.instance.hasNewActivity = true;
					if ("1".equalsIgnoreCase(jObj.optString(
							"feed_flag", "0")))
						EZApplication.instance.hasNewFeed = true;
					if ("1".equalsIgnoreCase(jObj.optString(
							"message_flag", "0")))
						EZApplication.instance.hasNewMessage = true;
					else
						EZApplication.instance.hasNewMessage = false;
					
					if ("1".equalsIgnoreCase(jObj.optString(
							"notify_flag", "0")))
						EZApplication.instance.hasNewNotify = true;
					else
						EZApplication.instance.hasNewNotify = false;

					if (jObj.optLong("last_time", -1) > 0) {
						SharedPreferences.Editor token_editor = getActivity()
								.getSharedPreferences("cachedata",
										Activity.MODE_PRIVATE).edit();
						token_editor.putLong("polling_lasttime_"
								+ HttpUtil.getInstance().getLoginUserId(),
								jObj.optLong("last_time", -1));
						token_editor.apply();
					}
					
					((MainActivity) mActivity).showUnread();

				}
			}

			break;
		case SCROLL_TO_UP:
			scrollToUp(m_guest_info);

			break;
		case LOGOUT_TO_CLEAR:
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			// 如果已经初始化杂志Fragment
			if (magazineFragment != null) {
				ft.remove(magazineFragment);
				magazineFragment = null;
			}
			// 如果已经初始化专辑Fragment
			if (albumFragment != null) {
				ft.remove(albumFragment);
				albumFragment = null;
			}
			// 如果已经初始化收藏Fragment
			if (collectFragment != null) {
				ft.remove(collectFragment);
				collectFragment = null;
			}

			// 如果已经初始化草稿Fragment
			if (draftFragment != null) {
				ft.remove(draftFragment);
				draftFragment = null;
			}
			ft.commitAllowingStateLoss();
			break;
		case SCROLL_TO_DOWN:
			scrollToDown(m_guest_info);
			break;
		default:
			break;
		}
	}

	// 滚动到上面 （隐藏详细说明）
	private void scrollToUp(View view) {
		if (view == null) {
			isMoving = false;
		} else {
			int height;
			height = view.getHeight();
			ObjectAnimator mObjectAnimator;
			mObjectAnimator = ObjectAnimator.ofFloat(view, "y", 0, -height)
					.setDuration(1000);
			mObjectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					isUP = true;
					isMoving = false;
				}
			});
			mObjectAnimator.setInterpolator(new myInterpolator(m_tab_layLayout,
					height, height));
			mObjectAnimator.start();
		}

	}

	class myInterpolator implements Interpolator {

		private View view;
		private float currentY;
		private float startY;
		private float distanceH;

		public myInterpolator(View targetView, float start, float distance) {
			startY = start;
			distanceH = distance;
			view = targetView;
		}

		@Override
		public float getInterpolation(float progress) {
			currentY = startY - distanceH * progress;
			if (isUP == false) {
				view.setY(currentY);
			} else {
				view.setY(-currentY);
			}
			view.invalidate();// 重画view
			if (progress == 1.0f) {
				isMoving = false;
			}
			return progress;
		}

	}

	// 滚动到下面 （显示详细说明）
	private void scrollToDown(View view) {
		if (view == null) {
			isMoving = false;
		} else {
			int height;
			height = view.getHeight();
			ObjectAnimator mObjectAnimator;
			mObjectAnimator = ObjectAnimator.ofFloat(view, "y", -height, 0)
					.setDuration(1000);
			mObjectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					isUP = false;
					isMoving = false;
				}
			});
			mObjectAnimator.setInterpolator(new myInterpolator(m_tab_layLayout,
					0, height));
			mObjectAnimator.start();
		}

	}

	// 获取个人中心数据
	private void getCenterData() {
		if (StringUtils.isEmpty(mUid)) {
		}
		showProgress(mActivity);
		final UserProfileHandler handler = new UserProfileHandler();
		Bundle bundle = new Bundle();
		bundle.putString("userid", mUid);
		handler.request(mActivity, bundle,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						Message msg = getHandler().obtainMessage(
								REQUEST_CENTER_DATA, handler);
						getHandler().sendMessage(msg);
					}
				}, mUid);
	}

	// 刷新View
	private void refreshCenterView(UserProfile profile) {
		String tudurid = profile.account.bravilinId;
		String name = profile.detail.nick;
		String qianming = profile.detail.signature;
		int sex = profile.detail.sex;
		int guanzhu, fans;
		fans = profile.detail.fans;
		guanzhu = profile.detail.focus;
		// 头像
		String avatar = profile.detail.avatar
				+ ImageUtils.getCustomImageUrl(180, 180);
		String background = profile.detail.background
				+ ImageUtils.getHorizontalImageUrl();

		m_bravilin_id.setText("图朵号：" + tudurid);
		m_name.setText(name);
		m_qianming.setText(qianming);
		m_guanzhu.setText("关注" + guanzhu);
		m_fans.setText("粉丝" + fans);
		m_biaoshi.setVisibility(View.VISIBLE);
		if (sex == 10) {
			m_biaoshi.setImageResource(R.drawable.boy);
		} else if (sex == 20) {
			m_biaoshi.setImageResource(R.drawable.girl);
		} else {
			m_biaoshi.setVisibility(View.GONE);
		}
		imageLoader.displayImage(avatar, m_touxiang, options_face);
		imageLoader.displayImage(background, m_guest_info_imageview,
				options_bg);

		// 保存粉丝数、关注数、背景地址
		SharedPreferences reginfPreferences = mActivity.getSharedPreferences(
				"reginf", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = reginfPreferences.edit();
		editor.putString("fans", "" + fans);
		editor.putString("focus", "" + guanzhu);
		editor.putString("background", background);
		editor.commit();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri cropUri;
		switch (requestCode) {
		/*
		 * 调用Action CAPTURE拍照返回时触发
		 */
		case REQUEST_BGIMG_GETIMAGE_BYCAMERA:
			// 调用Crop处理
			if (resultCode == Activity.RESULT_OK) {
				cropUri = data == null ? ImageUtils.getCropUri() : data
						.getData();
				if (cropUri == null && data != null)
					cropUri = ImageUtils.getCropUri();
				if (cropUri != null) {
					ImageUtils.startActionCrop(mActivity,
							REQUEST_BGIMG_GETIMAGE_BYSDCARD, cropUri, 1080,
							644, 1080, 644);
				}
			}
			break;
		/*
		 * 调用Action_PICK选取图片返回时触发
		 */
		case REQUEST_BGIMG_GETIMAGE_BYCROP:
			if (resultCode == Activity.RESULT_OK) {
				cropUri = data == null ? null : data.getData();
				if (cropUri == null && data != null)
					cropUri = ImageUtils.getCropUri();
				if (cropUri != null) {
					ImageUtils.startActionCrop(mActivity,
							REQUEST_BGIMG_GETIMAGE_BYSDCARD, cropUri, 1080, 644,
							1080, 644);
				}
			}
			break;
		/*
		 * 调用Action_Crop保存到本地文件时触发
		 */
		case REQUEST_BGIMG_GETIMAGE_BYSDCARD:
			if (data != null) {
				try {
					// 低版本读取返回的缩略图
					if (!VersionUtils.hasHoneycomb()) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							uploadPicture(
									"userbg_"
											+ UUID.randomUUID().toString()
													.toLowerCase()
													.replaceAll("-", "") + ".jpg",
									(Bitmap) extras.getParcelable("data"),
									TYPE_BGIMG);
						}
					} else {
						ImageUtils.scanPhoto(mActivity,
								ImageUtils.getProtraitPath());
						uploadPicture(
								"userbg_"
										+ UUID.randomUUID().toString().toLowerCase()
												.replaceAll("-", "") + ".jpg",
								BitmapFactory.decodeFile(ImageUtils
										.getProtraitPath()), TYPE_BGIMG);
					}
				} catch (Exception e) {
					LogUtils.e(null, "背景上传失败", e);
					DialogUtils.showLongToast(mActivity,
							"背景上传失败(" + e.getMessage() + ")");
				}
			}
			break;
		case REQUEST_AVATAR_GETIMAGE_BYCAMERA:
			if (resultCode == Activity.RESULT_OK) {
				cropUri = data == null ? ImageUtils.getCropUri() : data
						.getData();
				if (cropUri == null && data != null)
					cropUri = ImageUtils.getCropUri();
				if (cropUri != null) {
					ImageUtils.startActionCrop(mActivity,
							REQUEST_AVATAR_GETIMAGE_BYSDCARD, cropUri, 128,
							128, 1, 1);
				}
			}
			break;
		case REQUEST_AVATAR_GETIMAGE_BYCROP:
			cropUri = data == null ? null : data.getData();
			if (cropUri == null && data != null)
				cropUri = ImageUtils.getCropUri();
			if (cropUri != null) {
				ImageUtils.startActionCrop(mActivity,
						REQUEST_AVATAR_GETIMAGE_BYSDCARD, cropUri, 128, 128,
						1, 1);
			}
			break;
		case REQUEST_AVATAR_GETIMAGE_BYSDCARD:
			if (data != null) {
				try {
					// 低版本读取返回的缩略图
					if (!VersionUtils.hasHoneycomb()) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							uploadPicture(
									"avatar_"
											+ UUID.randomUUID().toString()
													.toLowerCase()
													.replaceAll("-", "") + ".jpg",
									(Bitmap) extras.getParcelable("data"),
									TYPE_AVATAR);
						}
					} else {
						ImageUtils.scanPhoto(mActivity,
								ImageUtils.getProtraitPath());
						uploadPicture(
								"avatar_"
										+ UUID.randomUUID().toString().toLowerCase()
												.replaceAll("-", "") + ".jpg",
								BitmapFactory.decodeFile(ImageUtils
										.getProtraitPath()), TYPE_AVATAR);
					}
				} catch (Exception e) {
					LogUtils.e(null, "头像上传失败", e);
					DialogUtils.showLongToast(mActivity,
							"头像上传失败(" + e.getMessage() + ")");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		res = mActivity.getResources();
		centerHandler = mHandler;
		// 关联其父Activity的显示FragmentBackResult
		((MainActivity) mActivity).registerFragmentResult(TAG, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.new_my_center, container, false);
			initView();
			setListener();
		}
		// 重建时系统恢复的子Fragment没有getInstance设置的本页引用，移除它们，由setTabSelection重新添加，避免重复
		if (savedInstanceState != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			for (String tag : new String[] { "magazine", "album", "collect", "draft" }) {
				Fragment restored = getChildFragmentManager().findFragmentByTag(tag);
				if (restored != null) {
					ft.remove(restored);
				}
			}
			ft.commit();
		}
		if(HttpUtil.getInstance()
				.USERINFO != null)
		mUid = (String) HttpUtil.getInstance().USERINFO
				.get("uid");
		imageLoader = ImageLoader.getInstance();
		options_face = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.face)
				.showImageForEmptyUri(R.drawable.face)
				.showImageOnFail(R.drawable.face).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		options_bg = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.back_bt).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		if (tabIndex < 0) {
			tabIndex = INDEX_MAGAZINE;
			setTabSelection(tabIndex);
		} else {
			// 恢复Tab选中状态
			setTabSelection(tabIndex);
		}
		// 显示缓存的用户信息
		showCacheCenterView();
		getHandler().sendEmptyMessage(REFRESH_GET_DATA);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			try {
				if (HttpUtil.getInstance().ISLOGIN
						&& mUid != null && HttpUtil
						.getInstance().USERINFO != null
						&& (!mUid.equalsIgnoreCase((String) HttpUtil
								.getInstance().USERINFO.get("uid")) || EZApplication.wifiConnected)) {
					// 更换了用户或需要刷新时重新加载数据
					mUid = (String) HttpUtil.getInstance().USERINFO
							.get("uid");
					getHandler().sendEmptyMessage(REFRESH_GET_DATA);
					EZApplication.wifiConnected = false;
				}
			} catch (Exception e) {
			}
			// 需要时恢复Tab选中状态
			if (EZApplication.updating) {
				if (tabIndex < 0) {
					tabIndex = INDEX_MAGAZINE;
					setTabSelection(tabIndex);
				} else {
					// 恢复Tab选中状态
					setTabSelection(tabIndex);
				}
				EZApplication.updating = false;
			}
			notifyPolling();
		}
	}

	@Override
	public void onDestroy() {
		if (getActivity() != null) {
			/** 注销关联父Activity的显示FragmentBackResult */
			((MainActivity) mActivity).unregisterFragmentResult(TAG);
		}
		if (centerHandler == mHandler) {
			centerHandler = null;
		}
		super.onDestroy();
	}

	private void initView() {
		m_background = (LinearLayout) mView.findViewById(R.id.center_background);
		m_setting = (Button) mView.findViewById(R.id.setting);
		m_connect_alvetia = (Button) mView.findViewById(R.id.connect_alvetia);
		m_add_friend = (Button) mView.findViewById(R.id.add_friend);
		m_guestaccess_magazine = (Button) mView
				.findViewById(R.id.guestaccess_magazine);
		m_guestaccess_special = (Button) mView
				.findViewById(R.id.guestaccess_special);
		m_guestaccess_collection = (Button) mView
				.findViewById(R.id.guestaccess_collection);
		m_guestaccess_draft = (Button) mView
				.findViewById(R.id.guestaccess_draft);

		m_bravilin_id = (TextView) mView.findViewById(R.id.bravilin_id);
		m_name = (TextView) mView.findViewById(R.id.name);
		m_qianming = (TextView) mView.findViewById(R.id.qianming);
		m_guanzhu = (TextView) mView.findViewById(R.id.guanzhu);
		m_fans = (TextView) mView.findViewById(R.id.fans);
		m_touxiang = (CircularImage) mView.findViewById(R.id.touxiang);
		m_guestaccess_view1 = mView.findViewById(R.id.guestaccess_view1);
		m_guestaccess_view2 = mView.findViewById(R.id.guestaccess_view2);
		m_guestaccess_view3 = mView.findViewById(R.id.guestaccess_view3);
		m_guestaccess_view4 = mView.findViewById(R.id.guestaccess_view4);
		m_guest_info = (RelativeLayout) mView.findViewById(R.id.guest_info);
		m_biaoshi = (ImageView) mView.findViewById(R.id.biaoshi);
		m_guest_info_imageview = (ImageView) mView
				.findViewById(R.id.guest_info_imageview);
		m_tab_layLayout = (LinearLayout) mView
				.findViewById(R.id.center_tab_layout);
		m_tab_layLayout.setY(MainUtils.dip2px(215));
		m_background.setOnClickListener(null);

		m_message_button = (ImageButton) mView
				.findViewById(R.id.to_message);

		notify_tag = (ImageView) mView.findViewById(R.id.notify_tag);
	}

	private void setToSetting() {
		Intent intent = new Intent();
		intent.setClass(mActivity, SettingActivity.class);
		mActivity.startActivity(intent);
	}

	private void setToConnectAlveTia() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mActivity.getApplicationContext(),
				PhotoHostActive.class);
		mActivity.startActivity(intent);
	}

	private void setToAddFriends() {
		Intent intent = new Intent();
		intent.setClass(mActivity, AddFriendActivity.class);
		mActivity.startActivity(intent);

	}

	private void setToAttentionList() {
		Intent intent = new Intent();
		intent.setClass(mActivity, FocusListActivity.class);
		intent.putExtra("userid", mUid);
		intent.putExtra("isfromcenter", true);
		mActivity.startActivity(intent);

	}

	private void setToFanList() {
		Intent intent = new Intent();
		intent.setClass(mActivity, FocusListActivity.class);
		intent.putExtra("userid", mUid);
		intent.putExtra("type", 1);
		intent.putExtra("isfromcenter", true);
		mActivity.startActivity(intent);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.to_message:
				Log.i("message.....", "");
				Intent intent = new Intent();
				intent.setClass(getActivity(), MessageActivity.class);
				startActivity(intent);
				break;
			case R.id.setting:
				setToSetting();
				break;
			case R.id.guanzhu:
				setToAttentionList();
				break;
			case R.id.fans:
				setToFanList();
				break;
			case R.id.guest_info:
				imageChooseItem(v, mPopItems, TYPE_BGIMG);
				break;
			case R.id.touxiang:
				imageChooseItem(v, mPopItems, TYPE_AVATAR);
				break;
			case R.id.connect_alvetia:
				setToConnectAlveTia();
				break;
			case R.id.add_friend:
				setToAddFriends();
				break;
			}
		}
	};

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() != R.id.guestaccess_magazine) {
				if (isUP == false && isMoving == false) {
					isMoving = true;
					getHandler().sendEmptyMessage(SCROLL_TO_UP);
				}
			}
			switch (v.getId()) {
			case R.id.guestaccess_magazine:

				tabIndex = INDEX_MAGAZINE;
				setTabSelection(tabIndex);
				break;
			case R.id.guestaccess_special:

				tabIndex = INDEX_ALBUM;
				setTabSelection(tabIndex);
				break;
			case R.id.guestaccess_collection:

				tabIndex = INDEX_COLLECT;
				setTabSelection(tabIndex);
				break;
			case R.id.guestaccess_draft:
				tabIndex = INDEX_DRAFT;
				setTabSelection(tabIndex);
				break;
			}
		}
	};

	private void setListener() {
		m_guest_info.setOnClickListener(clickListener);
		m_setting.setOnClickListener(clickListener);
		m_connect_alvetia.setOnClickListener(clickListener);
		m_add_friend.setOnClickListener(clickListener);
		m_guanzhu.setOnClickListener(clickListener);
		m_fans.setOnClickListener(clickListener);
		m_touxiang.setOnClickListener(clickListener);
		m_message_button.setOnClickListener(clickListener);
		m_guestaccess_magazine.setOnClickListener(tabClickListener);
		m_guestaccess_special.setOnClickListener(tabClickListener);
		m_guestaccess_collection.setOnClickListener(tabClickListener);
		m_guestaccess_draft.setOnClickListener(tabClickListener);
	}

	/**
	 * 设置选中View
	 * 
	 * @param index
	 */
	private void setSelectionView(int index) {
		switch (index) {
		case INDEX_MAGAZINE:// 我的杂志
			m_guestaccess_magazine
					.setTextColor(res.getColor(R.color.square_tab_selected));
			m_guestaccess_view1.setBackgroundColor(res
					.getColor(R.color.square_tab_selected));
			break;
		case INDEX_ALBUM:// 我的专辑
			m_guestaccess_special
					.setTextColor(res.getColor(R.color.square_tab_selected));
			m_guestaccess_view2.setBackgroundColor(res
					.getColor(R.color.square_tab_selected));
			break;
		case INDEX_COLLECT:// 我收藏的
			m_guestaccess_collection
					.setTextColor(res.getColor(R.color.square_tab_selected));
			m_guestaccess_view3.setBackgroundColor(res
					.getColor(R.color.square_tab_selected));
			break;
		case INDEX_DRAFT:// 我的草稿
			m_guestaccess_draft
					.setTextColor(res.getColor(R.color.square_tab_selected));
			m_guestaccess_view4.setBackgroundColor(res
					.getColor(R.color.square_tab_selected));
			break;
		}
	}

	/**
	 * 清除选中View
	 */
	private void clearSelection() {
		m_guestaccess_magazine
				.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_guestaccess_special
				.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_guestaccess_collection
				.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_guestaccess_draft
				.setTextColor(res.getColor(R.color.square_tab_unselected));

		m_guestaccess_view1.setBackgroundColor(res.getColor(R.color.white));
		m_guestaccess_view2.setBackgroundColor(res.getColor(R.color.white));
		m_guestaccess_view3.setBackgroundColor(res.getColor(R.color.white));
		m_guestaccess_view4.setBackgroundColor(res.getColor(R.color.white));
	}

	/**
	 * 设置当前Tab选中
	 * 
	 * @param index
	 */
	public void setTabSelection(int index) {
		clearSelection();// 清除所有以前记录
		setSelectionView(index);
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case INDEX_MAGAZINE:
			if (magazineFragment == null) {
				magazineFragment = MagazineFragment.getInstance(this);
				transaction.add(R.id.fl_mycenter_content, magazineFragment, "magazine");
			} else {
				transaction.show(magazineFragment);
			}
			break;
		case INDEX_ALBUM:
			if (albumFragment == null) {
				albumFragment = AlbumsFragment.getInstance(this);
				transaction.add(R.id.fl_mycenter_content, albumFragment, "album");
			} else {
				transaction.show(albumFragment);
			}
			break;
		case INDEX_COLLECT:
			if (collectFragment == null) {
				collectFragment = CollectFragment.getInstance(this);
				transaction.add(R.id.fl_mycenter_content, collectFragment, "collect");
			} else {
				transaction.show(collectFragment);
			}
			break;
		case INDEX_DRAFT:
			if (draftFragment == null) {
				draftFragment = DraftFragment.getInstance(this);
				transaction.add(R.id.fl_mycenter_content, draftFragment, "draft");
			} else {
				transaction.show(draftFragment);
			}
			break;
		}
		transaction.commit();
	}

	/**
	 * 将所有的Fragment都置为隐藏状态
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (magazineFragment != null) {
			transaction.hide(magazineFragment);
		}
		if (albumFragment != null) {
			transaction.hide(albumFragment);
		}
		if (collectFragment != null) {
			transaction.hide(collectFragment);
		}
		if (draftFragment != null) {
			transaction.hide(draftFragment);
		}
	}

	/**
	 * 弹出选择popup
	 * 
	 * @param v
	 * @param items
	 */
	private void imageChooseItem(View v, String[] items, final int type) {
		// PopupItem列表
		ArrayList<ActionPopup.PopupItem> popuItems = new ArrayList<ActionPopup.PopupItem>();

		ActionPopup.PopupItem item;
		int count = items.length;
		for (int i = 0; i < count; i++) {
			item = new ActionPopup.PopupItem();
			item.setText(items[i]);
			item.setIndex(i);
			popuItems.add(item);
		}
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}

		// 初始化Popup
		mPopup = new ActionPopup(mActivity);
		mPopup.show(v, popuItems);
		// 设置点击事件监听器
		mPopup.setOnItemClickListener(new ActionPopup.PopupItemClickListener() {

			@Override
			public void onClick(View v, ActionPopup.PopupItem item) {
				// 根据index处理菜单点击事件
				if (item.getIndex() == ITEM_PIC) {
					if (type == TYPE_AVATAR) {
						ImageUtils.startImagePick(mActivity,
								(REQUEST_AVATAR_GETIMAGE_BYCROP));
					} else if (type == TYPE_BGIMG) {
						ImageUtils.startImagePick(mActivity,
								(REQUEST_BGIMG_GETIMAGE_BYCROP));
					}
				} else if (item.getIndex() == ITEM_CAMERA) {
					if (type == TYPE_AVATAR)
						ImageUtils
								.startActionCamera(mActivity,
										REQUEST_AVATAR_GETIMAGE_BYCAMERA);
					else if (type == TYPE_BGIMG) {
						ImageUtils.startActionCamera(mActivity,
								REQUEST_BGIMG_GETIMAGE_BYCAMERA);
					}
				}
			}
		});
	}

	/**
	 * 背景图或头像上传
	 * 
	 * @param filename
	 * @param imgdata
	 * @param type
	 * @throws Exception
	 */
	private void uploadPicture(final String filename, final Bitmap imgdata,
			final int type) throws Exception {
		if (type == TYPE_BGIMG) {
			upload_token = UploadUtils.getUploadToken(mActivity, "background");
		} else if (type == TYPE_AVATAR) {
			upload_token = UploadUtils.getUploadToken(mActivity, "avatar");
		}
		if (upload_token == null) {
			DialogUtils.showShortToast(getActivity(), "获取文件上传令牌失败");
			return;
		}
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(ImageUtils.bitmap2Bytes(imgdata), filename,
				upload_token.getToken(), new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject res) {
						if (type == TYPE_BGIMG) {
							if (info.isOK()) {
								bg_avatar = imgdata;
								updateBackground(mUid, filename);
							} else {
								DialogUtils.showShortToast(mActivity, "背景上传失败("
										+ info.error + ")");
							}
						} else if (type == TYPE_AVATAR) {
							if (info.isOK()) {
								pic_avatar = imgdata;
								m_touxiang.setImageBitmap(ImageUtils
										.zoomBitmap(pic_avatar, 150, 150));
								updateProfile(filename);
							} else {
								DialogUtils.showShortToast(mActivity, "头像上传失败("
										+ info.error + ")");
							}
						}

					}

				}, null);
	}

	/**
	 * 修改用户背景图接口
	 * 
	 * @param userid
	 * @param background
	 */
	private void updateBackground(String userid, String background) {
		Bundle bundle = new Bundle();
		bundle.putString("background", background);
		final BaseHandler handler = new BaseHandler();
		handler.request(mActivity, "http://api.app.example:6060/profile/update.json", bundle,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(
										3,
										handler));
					}
				});
	}

	/**
	 * 修改用户头像接口
	 * 
	 * @param avatar
	 */
	private void updateProfile(String avatar) {
		file_avatar = avatar;
		Bundle bundle = new Bundle();
		if (!StringUtils.isEmpty(avatar))
			bundle.putString("avatar", avatar);

		final BaseHandler handler = new BaseHandler();
		handler.request(mActivity, "http://api.app.example:6060/profile/update.json", bundle,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(
										RESPONSE_AVATAR_SAVE,
										handler));
					}
				});
	}

	/**
	 * 修改用户缓存信息
	 * 
	 */
	private void updateUserCache() {
		// 从Cache取数据
		SharedPreferences reginfPreferences = mActivity.getSharedPreferences(
				"reginf", Activity.MODE_PRIVATE);
		// 修改头像：直接拼出URL地址
		SharedPreferences.Editor editor = reginfPreferences.edit();
		if (!StringUtils.isEmpty(file_avatar)) {
			editor.putString("avatar", "http://cdn.app.example/" + file_avatar);
		}
		editor.commit();
		HttpUtil.getInstance().initUserInfo(mActivity);
	}

	private void notifyPolling() {
		if (HttpUtil.getInstance().ISLOGIN) {
			final BaseHandler handler = new BaseHandler();
			Bundle requestParams = null;
			long lastTime = getActivity()
					.getSharedPreferences(
							"cachedata",
							Activity.MODE_PRIVATE).getLong(
							"polling_lasttime_"
									+ HttpUtil.getInstance().getLoginUserId(),
							-1);
			if (lastTime > 0) {
				requestParams = new Bundle();
				requestParams.putString("last_time", "" + lastTime);
			}
			handler.request(getActivity(),
					"http://api.app.example:6060/notify/polling.json",
					requestParams, new BaseHandler.IRequestCallBack() {
						@Override
						public void doingCallBack() {
							getHandler().sendMessage(
									getHandler().obtainMessage(
											NOTIFY_POLLING,
											handler));
						}
					});
		}
	}

	/**
	 * 显示Cache的信息
	 * 
	 */
	private void showCacheCenterView() {
		// 从Cache取数据
		SharedPreferences reginfPreferences = mActivity.getSharedPreferences(
				"reginf", Activity.MODE_PRIVATE);
		String tudurid = reginfPreferences.getString("uid", "");
		String name = reginfPreferences.getString("nick", "");
		String avatar = reginfPreferences.getString("avatar", "");
		String signature = reginfPreferences.getString("signature",
				"");
		String sex = reginfPreferences.getString("sex", "");
		// 从Cache取粉丝数，关注数
		String fans = reginfPreferences.getString("fans", "0");
		String focus = reginfPreferences.getString("focus", "0");
		String background = reginfPreferences.getString("background", "");
		if (!StringUtils.isEmpty(tudurid)) {
			m_bravilin_id.setText("图朵号：" + tudurid);
			m_name.setText(name);
			m_qianming.setText(signature);
			m_guanzhu.setText("关注" + focus);
			m_fans.setText("粉丝" + fans);
			m_biaoshi.setVisibility(View.VISIBLE);
			if ("10".equalsIgnoreCase(sex))
				m_biaoshi.setImageResource(R.drawable.boy);
			else if ("20".equalsIgnoreCase(sex))
				m_biaoshi.setImageResource(R.drawable.girl);
			else
				m_biaoshi.setVisibility(View.GONE);
			imageLoader.displayImage(avatar, m_touxiang, options_face);
			imageLoader.displayImage(background, m_guest_info_imageview,
					options_bg);
		}
	}

	public void setNotifyTag() {
		if (notify_tag != null && (EZApplication.instance.hasNewMessage || EZApplication.instance.hasNewNotify))
			notify_tag.setVisibility(View.VISIBLE);
		else if (notify_tag != null)
			notify_tag.setVisibility(View.GONE);
		else
			LogUtils.d("centerfragment", "notify_tag is null");
	}
}

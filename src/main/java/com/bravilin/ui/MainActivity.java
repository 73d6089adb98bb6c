/*
 * Hosts the app's five bottom tabs and coordinates the startup and background work around them.
 * Taps and incoming intents set tabIndex and end in setTabSelection, which adds each tab fragment
 * once under a fixed tag and afterwards only hides or shows it. Network callbacks and worker
 * threads do not update the screen themselves; they post message codes to the activity handler,
 * and handlerMessage acts on them. Several of those codes form chains: WIFI_STATE leads to
 * ALVETIA_START, MAGAZINE_UPGRADE re-posts itself once per magazine, and NOTIFY_POLLING repeats
 * every five minutes. Login state is read from and written to HttpUtil.ISLOGIN and the "reginf"
 * preferences.
 */
package com.bravilin.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.beauty.BucketLoader;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.share.NetworkHelper;
import com.lz.service.UpdatePhotoService;
import com.lz.service.WifiReceiver;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.social.square.ui.MorThemeActivity;
import com.bravilin.BaseActivity;
import com.bravilin.BaseFragment;
import com.bravilin.data.vo.User;
import com.bravilin.network.HttpDownload;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.classic.MyProgressDialog;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.fragment.dynamic.DynamicFragment;
import com.bravilin.ui.fragment.home.HomeFragment;
import com.bravilin.ui.fragment.huodong.HuoDongFragment;
import com.bravilin.ui.fragment.magazine.VmookFragment;
import com.bravilin.ui.fragment.mycenter.CenterFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.ui.handler.CheckLoginHandler;
import com.bravilin.ui.handler.MagazineResourceHandler;
import com.bravilin.ui.handler.VersionUpdateHandler;
import com.bravilin.util.ActivityStack;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UMengUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Message codes handled in handlerMessage; each must differ from every other "what" value
	 * posted to this activity's handler.
	 */
	public static final int MAGAZINE_UPGRADE = 11;
	public static final int SET_TO_LOGIN = 12;
	public static final int WIFI_STATE = 13;
	public static final int ALVETIA_START = 14;
	public static final int LOAD_MAGAZINE_RES = 15;
	// tab
	public static final int SET_TO_TAB = 10; // 设置到主tab|goResult
	public static final int TAG_CENTER = 4;
	public static final int TAG_ALBUMS = 5;
	/**
	 * Tab positions used by tabIndex, the SET_TO_TAB arg1 and the "tabindex" and "jump" intent
	 * extras; setTabSelection ignores any value outside 1 to 5.
	 */
	public static final int INDEX_SQUARE = 1;
	public static final int INDEX_ACTIVITY = 2;
	public static final int INDEX_VMOOK = 3;
	public static final int INDEX_DYNAMIC = 4;
	public static final int INDEX_CENTER = 5;
	/**
	 * SPEED_NOTIFY carries download progress as a String in obj, and VERSION_UPDTE and
	 * NOTIFY_POLLING carry the finished request handler in obj.
	 */
	public static final int SPEED_NOTIFY = 40000;
	public static final int VERSION_UPDTE = 40001;
	public static final int NOTIFY_POLLING = 40002;
	public final static int LOGIN_SUCCESS = 0x9C43;

	/**
	 * Progress dialog for the app update download; it is built in updateVersion and set back to
	 * null once SPEED_NOTIFY reports "100".
	 */
	private ProgressDialog pBar = null;
	private RelativeLayout m_square_layout;
	private RelativeLayout m_activity_layout;
	private RelativeLayout m_vmook_layout;
	private RelativeLayout m_dynamic_layout;
	private RelativeLayout m_center_layout;
	private TextView m_icon_square, m_text_square;
	private TextView m_icon_activity, m_text_activity;
	private TextView m_icon_dynamic, m_text_dynamic;
	private TextView m_icon_center, m_text_center;
    private CenterFragment centerFragment;
    private DynamicFragment dynamicFragment;
    private HuoDongFragment activityFragment;
    private VmookFragment vmookFragment;
    private HomeFragment homeFragment;

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static MainActivity instance;
	private Resources res;
	private MyProgressDialog upgradeProgress;
	/**
	 * Shared by all five tab layouts. tabIndex is updated before the login check, so a tab that
	 * redirects to login is still recorded as the one the user wanted, and SET_TO_LOGIN highlights
	 * it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.main_bottom_square_layout:
				tabIndex = INDEX_SQUARE;
				setTabSelection(tabIndex);
				break;
			case R.id.main_bottom_activity_layout:
				tabIndex = INDEX_ACTIVITY;
				setTabSelection(tabIndex);
				break;
			case R.id.main_bottom_vmook_layout:
				tabIndex = INDEX_VMOOK;
				setTabSelection(tabIndex);
				break;
			case R.id.main_bottom_dongtai_layout:
				tabIndex = INDEX_DYNAMIC;
				if (HttpUtil.getInstance().ISLOGIN) {
					setTabSelection(tabIndex);
				} else {
					getHandler().sendEmptyMessage(SET_TO_LOGIN);
				}
				break;
			case R.id.main_bottom_manager_layout:
				tabIndex = INDEX_CENTER;
				if (HttpUtil.getInstance().ISLOGIN) {
					setTabSelection(tabIndex);
				} else {
					getHandler().sendEmptyMessage(SET_TO_LOGIN);
				}
				break;
			}
		}
	};
	/**
	 * Two back presses less than waitTime milliseconds apart close the app. touchTime starts at 0,
	 * so the first press always shows the toast.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;

	/**
	 * Taken from EZApplication.shareManager in onCreate; the worker threads started by
	 * ALVETIA_START use it, so it must be set before that message runs.
	 */
	private DeviceClient alveTia = null;
	private WifiReceiver receiver = null;
	/**
	 * -1 means no tab has been chosen yet; onCreate then falls back to INDEX_SQUARE.
	 */
	private int tabIndex = -1;
	/**
	 * Set when the user exits with the back key; after that, NOTIFY_POLLING messages that are
	 * still queued stop the polling chain.
	 */
	boolean finish = false;

	ImageView unread_dongtai;
	ImageView unread_msg;

	/**
	 * Lets fragments observe every touch on the activity before normal dispatch; see
	 * dispatchTouchEvent.
	 */
	public static interface MyOntouchListener {

		void onTouchEvent(MotionEvent event);
	}

	private ArrayList<MyOntouchListener> touchListeners = new ArrayList<MainActivity.MyOntouchListener>();

	/**
	 * Maps a registered key to the fragment that receives onActivityResult; matching goes through
	 * isKeyResult, not through equality.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, BaseFragment> fragmentOnResultMap = new HashMap<Integer, BaseFragment>();

    /**
     * 检测登录状态
     */
    private void checkLogin() {

        // The check runs only when both username and token are stored. Otherwise the user is
        // marked logged out at once, without a request.
        final SharedPreferences sp = getSharedPreferences("reginf", Context.MODE_PRIVATE);
        final String username = sp.getString("username", null);
        final String token = sp.getString("token", null);
        if(!StringUtils.isEmpty(username)&&!StringUtils.isEmpty(token)){
            final CheckLoginHandler handler = new CheckLoginHandler();
            Bundle extras = new Bundle();
            extras.putString("username", username);
            extras.putString("token", token);
            handler.request(this, extras, new IRequestCallBack() {

                @Override
                public void doingCallBack() {
                // Only NO_LOGIN_ERROR clears the stored credentials. Any other outcome, including
                // other error codes, marks the user as logged in.
                if(handler.getErrorCode() == BaseHandler.NO_LOGIN_ERROR){
                    HttpUtil.getInstance().ISLOGIN = false;
                    //清空登录状态
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("username");
                    editor.remove("token");
                    editor.commit();
                    UMengUtils.removePush(MainActivity.this,"");
                }else{
                    // After login the push alias is registered (only if a uid is stored), user
                    // info is loaded, sync runs if the network is up, and LOGIN_SUCCESS starts
                    // polling.
                    HttpUtil.getInstance().ISLOGIN = true;
                    if (sp.getString("uid",null)!=null){
                        UMengUtils.registerPush(MainActivity.this, sp.getString("uid", null));
                    }
                    HttpUtil.getInstance().initUserInfo(MainActivity.this);
                    //检查同步
                    if(HttpUtil.getInstance().checkInternet2(MainActivity.this)){
                        checkSychronize();
                    }
                    //处理轮询
                    getHandler().sendEmptyMessage(LOGIN_SUCCESS);
                }
                }
            });
        }else{
            //未登录
            HttpUtil.getInstance().ISLOGIN = false;
            //清空登录状态
            UMengUtils.removePush(this,"");
        }
    }
	/***
	 * 微博账号升级检查
	 */
	private void checkRadioWeiboUpgrade() {
		// The upgrade request is sent only when status_data is "1" (default "2") and a userid
		// other than the default "0" is stored.
		SharedPreferences sharedPrefer_login = getSharedPreferences("alvetia_sdk_setting_login", MODE_PRIVATE);
		String logStatus = sharedPrefer_login.getString("status_data", "2");
		if (logStatus.equals("1")) {
			SharedPreferences sharedPrefer = getSharedPreferences("alvetia_sdk_setting_UserInfor", MODE_PRIVATE);
			final String userid = sharedPrefer.getString("userid_data", "0");
			String token = sharedPrefer.getString("token_data", "0");
			if (!userid.equals("0")) {
				// 如果没有升级，调用升级
				if (!getSharedPreferences("reginf", MODE_PRIVATE).getBoolean(userid, false)) {
					final BaseHandler handler = new BaseHandler();
					Bundle extras = new Bundle();
					extras.putString("userid", userid);
					extras.putString("token", token);
					handler.request(MainActivity.this, "http://api.magazine.example:6060/weibo/upgrade.json", extras,
							new IRequestCallBack() {
								@Override
								public void doingCallBack() {
									if (handler.isSuccess()) {
										Editor edtior = getSharedPreferences("reginf", MODE_PRIVATE).edit();
										edtior.putBoolean(userid, true);
										edtior.commit();
									}
								}
							});
				}
			}
		}
	}

	/**
	 * 同步检查
	 */
	private void checkSychronize() {
		// Starts the MAGAZINE_UPGRADE chain. Index 0 uploads the magazines one by one; index -1
		// skips straight to checkRadioWeiboUpgrade. Any exception, for example a missing uid, is
		// logged and ends the check.
		try {
			Message message = new Message();
			message.what = MAGAZINE_UPGRADE;
			Bundle bundle = new Bundle();
			message.setData(bundle);
			SharedPreferences sp = getSharedPreferences("reginf", MODE_PRIVATE);
			boolean synchronize = sp.getBoolean("synchronize", false);
			String uid = (String) HttpUtil.getInstance().USERINFO.get("uid");
			if (!synchronize) {
				List<String> urlList = new ArrayList<String>();
				urlList.addAll(EZApplication.downloadManager.getSyncUrls());
				// Sync goes ahead only if no owner is recorded or the recorded owner is the
				// current uid; for another user, no message is sent.
				if (EZApplication.downloadManager.getSyncUid().isEmpty()
						|| uid.equals(EZApplication.downloadManager.getSyncUid())) {
					List<String> localUrlList = new ArrayList<String>();
					localUrlList.addAll(EZApplication.downloadManager.getWebpages());
					// Example: 3 local webpages and 1 synced URL gives index 0 and a full pass. 0
					// local pages, or equal counts, gives -1.
					if (localUrlList.size() > 0 && localUrlList.size() != urlList.size()) {
						bundle.putInt("index", 0);
						getHandler().sendMessage(message);
					} else {
						bundle.putInt("index", -1);
						getHandler().sendMessage(message);
					}
				}
			} else {
				// 判断是否是当前用户的同步
				if (EZApplication.downloadManager.getSyncUid().isEmpty()
						|| uid.equals(EZApplication.downloadManager.getSyncUid())) {
					bundle.putInt("index", -1);
					getHandler().sendMessage(message);
				}
			}

		} catch (Throwable e) {
			LogUtils.e(null, "check sychronize failed", e);
		}
	}

	/**
	 * 清除所有选中状态。
	 */
	private void clearSelection() {
		// Resets the four highlighted tabs to their unselected look; setSelectionView must run
		// afterwards to highlight one again. res must already be set.
		m_square_layout.setBackgroundResource(R.drawable.main_bottom_bg);
		m_activity_layout.setBackgroundResource(R.drawable.main_bottom_bg);
		m_dynamic_layout.setBackgroundResource(R.drawable.main_bottom_bg);
		m_center_layout.setBackgroundResource(R.drawable.main_bottom_bg);
		m_icon_square.setBackgroundResource(R.drawable.main_square_fg);
		m_icon_activity.setBackgroundResource(R.drawable.main_activity_fg);
		m_icon_dynamic.setBackgroundResource(R.drawable.main_dongtai_fg);
		m_icon_center.setBackgroundResource(R.drawable.main_center_fg);
		m_text_square.setTextColor(res.getColor(R.color.main_tab_unselect));
		m_text_activity.setTextColor(res.getColor(R.color.main_tab_unselect));
		m_text_dynamic.setTextColor(res.getColor(R.color.main_tab_unselect));
		m_text_center.setTextColor(res.getColor(R.color.main_tab_unselect));
	}

	/**
	 * Runs on a worker thread because detecting the device and reading its version may block. The
	 * results go into the "carddata" preferences.
	 */
	private void getCardVersion() {
		Thread getVersionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (alveTia.detectDevice()) {
					DeviceInfo deviceVersion = alveTia.getVersion();
					if (deviceVersion != null) {
						Editor carddata = getSharedPreferences("carddata", MODE_PRIVATE).edit();
						String macAddr = deviceVersion.getMacAddress();
						if (!ImageUtils2.isEmpty(macAddr)) {
							try {
								// Example: when characters 2 to 5 of the MAC string are "0305",
								// holeversion becomes 305. Non-digits or a string shorter than 6
								// characters throw an exception, which is caught, and holeversion
								// is then not written.
								carddata.putInt("holeversion", Integer.valueOf(macAddr.substring(2, 6)));
							} catch (Exception e) {

							}
						}
						// In connection mode 0 the stored string is "V" + version + "/R" + model +
						// serial, and it is written only if all three are non-null. In any other
						// mode it is just "V" + version.
						if (alveTia.getConnectionMode() == 0) {
							if (deviceVersion.getVersion()!=null&&deviceVersion.getModel()!=null&&deviceVersion.getSerialNumber()!=null){
								carddata.putString("cardVersion", "V" + deviceVersion.getVersion() + "/"
										+ "R" + deviceVersion.getModel() + deviceVersion.getSerialNumber());
							}
						} else {
							if (deviceVersion.getVersion() != null)
								carddata.putString("cardVersion", "V" + deviceVersion.getVersion());
						}
						carddata.commit();
					}
				}
			}
		});
		getVersionThread.start();
	}

	/**
	 * result 返回数据
	 * 
	 * @param requestCode
	 * @return
	 */
	private BaseFragment getFragmentByReqCode(int requestCode) {
		// Returns the first entry that isKeyResult accepts, or null so the result is dropped. The
		// HashMap gives no order, but distinct keys cover disjoint ranges of codes.
		Set<Entry<Integer, BaseFragment>> entrySet = fragmentOnResultMap.entrySet();
		for (Entry<Integer, BaseFragment> entry : entrySet) {
			Integer registeredKey = entry.getKey();
			BaseFragment fragment = entry.getValue();
			if (isKeyResult(requestCode, registeredKey)) {
				return fragment;
			}
		}
		return null;
	}

	/**
	 * 绑定方式不是精准
	 * 
	 * @param keyStatus
	 * @param registeredKey
	 * @return
	 */
	private boolean isKeyResult(int keyStatus, int registeredKey) {

		// Matches every requestCode whose highest set bit is at position registeredKey. Example:
		// key 3 accepts 8 to 15, since 8 >>> 3 and 15 >>> 3 both equal 1, and it rejects 16 (16
		// >>> 3 is 2). Key 0 accepts only 1.
		if (keyStatus >>> registeredKey == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 隐藏所有tab页面。
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {

		// Fragments that have not been created yet are null and are skipped; setTabSelection then
		// shows or adds only the chosen one.
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (activityFragment != null) {
			transaction.hide(activityFragment);
		}
		if (vmookFragment != null) {
			transaction.hide(vmookFragment);
		}
		if (dynamicFragment != null) {
			transaction.hide(dynamicFragment);
		}
		if (centerFragment != null) {
			transaction.hide(centerFragment);
		}
	}

	private void initAds() {
	}

	/**
	 * 初始化自动推送。
	 */
	private void initAutoPush() {
		// Runs on a worker thread. The update service is started in every case, but auto download
		// is enabled only when a device is detected and a login through it returns 0.
		Thread autoPushThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (alveTia.detectDevice()) {
					EZApplication.debugMode = true;
					UpdatePhotoService.deviceId = alveTia.getMacAddress();
					UpdatePhotoService.listLoaded = true;
					boolean hasRecord = false;
					// The first time a device is seen, a blank auto-push record is saved for it. A
					// known device with pushStatus > 0 restores the time and name of its last
					// photo.
					if (UpdatePhotoService.deviceId != null && UpdatePhotoService.deviceId.length() > 0) {
						hasRecord = EZApplication.downloadManager.loadAutoPush(UpdatePhotoService.deviceId);
						if (!hasRecord) {
							EZApplication.downloadManager.saveAutoPush(UpdatePhotoService.deviceId, "", 0, 0, "");
						} else if (DownloadDatabase.pushStatus > 0) {
							UpdatePhotoService.latestPhotoTime = DownloadDatabase.latestTime;
							UpdatePhotoService.latestPhotoName = DownloadDatabase.latestName;
						}
					}
					// Because of short-circuit evaluation, a login is attempted only when a record
					// has pushStatus > 0, or, with no record, when the "autopost" preference is
					// true.
					if (hasRecord) {
						if (DownloadDatabase.pushStatus > 0 && alveTia.login(DownloadDatabase.pushAuth) == 0) {
							UpdatePhotoService.autoDownload = true;
						}
					} else if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("autopost", false)
							&& alveTia.login(DownloadDatabase.pushAuth) == 0) {
						UpdatePhotoService.autoDownload = true;
					}
				}
				// The static intent makes sure the service is started only once per process;
				// stopService clears it.
				if (EZApplication.updateIntent == null) {
					EZApplication.updateIntent = new Intent(MainActivity.this, UpdatePhotoService.class);
					startService(EZApplication.updateIntent);
				}
			}
		});
		autoPushThread.start();
	}

	/**
	 * 初始化下载。
	 */
	private void initDownload() {
		// Like the update service, the download service starts only while
		// EZApplication.downloadIntent is null.
		if (EZApplication.downloadIntent == null) {
			EZApplication.downloadIntent = new Intent(this, DownloadService.class);
			startService(EZApplication.downloadIntent);
		}
	}

	/**
	 * 初始化视图。
	 */
	private void initView() {

		// Must run before setListener, clearSelection or setSelectionView, all of which use these
		// views.
		m_square_layout = (RelativeLayout) findViewById(R.id.main_bottom_square_layout);
		m_activity_layout = (RelativeLayout) findViewById(R.id.main_bottom_activity_layout);
		m_vmook_layout = (RelativeLayout) findViewById(R.id.main_bottom_vmook_layout);
		m_dynamic_layout = (RelativeLayout) findViewById(R.id.main_bottom_dongtai_layout);
		m_center_layout = (RelativeLayout) findViewById(R.id.main_bottom_manager_layout);
		m_icon_square = (TextView) findViewById(R.id.main_square_fg);
		m_icon_activity = (TextView) findViewById(R.id.main_activity_fg);
		m_icon_dynamic = (TextView) findViewById(R.id.main_dongtai_fg);
		m_icon_center = (TextView) findViewById(R.id.main_manager_fg);
		m_text_square = (TextView) findViewById(R.id.main_square_text);
		m_text_activity = (TextView) findViewById(R.id.main_activity_text);
		m_text_dynamic = (TextView) findViewById(R.id.main_dongtai_text);
		m_text_center = (TextView) findViewById(R.id.main_manager_text);
		unread_msg = (ImageView) findViewById(R.id.unread_msg);
		unread_dongtai = (ImageView) findViewById(R.id.unread_dongtai);
	}

	/**
	 * Handles one magazine per call, then posts MAGAZINE_UPGRADE with index + 1, so handlerMessage
	 * calls this again until the index reaches the webpage count.
	 */
	private void magazineUpgrade(final int index) {
		final Message message = new Message();
		message.what = MAGAZINE_UPGRADE;
		Bundle bundle = new Bundle();
		bundle.putInt("index", index + 1);
		message.setData(bundle);
		final List<String> localUrlList = EZApplication.downloadManager.getWebpages();
		// A URL that is already synced is not uploaded again, and the chain moves on straight
		// away.
		if (EZApplication.downloadManager.getSyncUrls().contains(localUrlList.get(index))) {
			// The "synchronize" flag is set only when the last index is handled and the synced
			// count equals the local count. Example: with 4 local and 4 synced, index 3 sets it;
			// with 4 local and 3 synced, it stays false.
			if ((index + 1 == localUrlList.size() && localUrlList.size() == EZApplication.downloadManager.getSyncUrls().size())) {
				Editor sp = getSharedPreferences("reginf", MODE_PRIVATE).edit();
				sp.putBoolean("synchronize", true);
				sp.commit();
			}
			getHandler().sendMessage(message);
		} else {
			final BaseHandler handler = new BaseHandler();
			Bundle extras = new Bundle();
			try {
				// The URL is sent URL-encoded as UTF-8; if encoding throws, the raw URL is sent.
				extras.putString("url", URLEncoder.encode(localUrlList.get(index), "utf-8"));
			} catch (Exception e) {
				extras.putString("url", localUrlList.get(index));
			}
			handler.request(MainActivity.this, "http://api.magazine.example:6060/alvetia/upgrade.json", extras,
					new IRequestCallBack() {
						@Override
						public void doingCallBack() {
							// A failed upload is not retried, but the chain still moves to the
							// next index.
							if (handler.isSuccess()) {
								String uid = (String) HttpUtil.getInstance().USERINFO.get("uid");
								EZApplication.downloadManager.addSyncMagazine(localUrlList.get(index), uid);
							}
							if ((index + 1 == localUrlList.size() && localUrlList.size() == EZApplication.downloadManager
									.getSyncUrls().size())) {
								Editor sp = getSharedPreferences("reginf", MODE_PRIVATE).edit();
								sp.putBoolean("synchronize", true);
								sp.commit();
							}
							getHandler().sendMessage(message);
						}
					});
		}
	}

	/**
	 * Opens a screen from push extras. cmd "10001" opens activity details by activityid, "10002"
	 * opens the preview at the "click" path, and "10003" opens a chat built from fromid, nick and
	 * avatar. Any other or missing cmd does nothing.
	 */
	private void pushProcess(Bundle nb) {
		if (nb != null) {
			String cmd = nb.getString("cmd");
			String click = nb.getString("click");
			String activityid = nb.getString("activityid");
			if ("10001".equalsIgnoreCase(cmd)) {
				Intent intent1 = new Intent(this, HuoDongDetailActivity.class);
				intent1.putExtra("activityid", activityid);
				startActivity(intent1);
			} else if ("10002".equalsIgnoreCase(cmd)) {
				Intent intent1 = new Intent(this, WebpagePreview.class);
				intent1.putExtra("path", click);
				startActivity(intent1);
			} else if ("10003".equalsIgnoreCase(cmd)) {
				Log.i("message.....", "");
				// 跳转聊天
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				User talker = new User();
				talker.uid = nb.getString("fromid");
				talker.nick = nb.getString("nick");
				talker.avatar = nb.getString("avatar");
				bundle.putSerializable("talker", talker);
				intent.putExtras(bundle);
				intent.setClass(this, MsgChatActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * The callback does not use the result directly; it posts LOAD_MAGAZINE_RES with the handler
	 * as obj, and handlerMessage parses it there.
	 */
	private void requestMagazineRes() {
		final MagazineResourceHandler mrhandler = new MagazineResourceHandler();
		mrhandler.request(this, new Bundle(), new IRequestCallBack() {

			@Override
			public void doingCallBack() {
				mHandler.sendMessage(mHandler.obtainMessage(LOAD_MAGAZINE_RES, mrhandler));
			}
		});
	}

	private void saveLauncher(JSONObject json){
        try {
            if(json.has("launcher")){
                // get() throws when "picture" is missing or the cast to String fails; the catch
                // below then drops the whole block, so "front" is not stored either.
                String launcher_img = (String) json.getJSONObject("launcher").get("picture");
                if(!StringUtils.isEmpty(launcher_img)){
                    SharedPreferences sp = MainActivity.this.getSharedPreferences("reginf", Context.MODE_PRIVATE);
                    if (sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("launcher", launcher_img); //存入数据
                        editor.commit();
                    }
                }
                // "front" is stored under its own key, separately from "launcher". Either value is
                // written only if it is non-empty.
                String launcher_img_front = (String) json.getJSONObject("launcher").get("front");
                if(!StringUtils.isEmpty(launcher_img_front)){
                    SharedPreferences sp = MainActivity.this.getSharedPreferences("reginf", Context.MODE_PRIVATE);
                    if (sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("front", launcher_img_front); //存入数据
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
        }
	}

	/**
	 * 广告
	 */
	private void setAdhubView() {
	}

	/**
	 * 设置监听。
	 */
	private void setListener() {
		// The vmook layout gets the listener too, even though it has no icon or text to highlight.
		m_square_layout.setOnClickListener(clickListener);
		m_activity_layout.setOnClickListener(clickListener);
		m_vmook_layout.setOnClickListener(clickListener);
		m_dynamic_layout.setOnClickListener(clickListener);
		m_center_layout.setOnClickListener(clickListener);
	}

	/**
	 * 功能选择菜单
	 * 
	 * @param index
	 */
	private void setSelectionView(int index) {
		// Highlights only the matching tab and does not clear the others; callers run
		// clearSelection first.
		switch (index) {
		case INDEX_SQUARE:
			m_icon_square.setBackgroundResource(R.drawable.main_square_fg_clicked);
			m_text_square.setTextColor(res.getColor(R.color.main_tab_selected));
			break;
		case INDEX_ACTIVITY:
			m_icon_activity.setBackgroundResource(R.drawable.main_activity_fg_clicked);
			m_text_activity.setTextColor(res.getColor(R.color.main_tab_selected));
			break;
		case INDEX_DYNAMIC:
			m_icon_dynamic.setBackgroundResource(R.drawable.main_dongtai_fg_clicked);
			m_text_dynamic.setTextColor(res.getColor(R.color.main_tab_selected));
			break;
		case INDEX_CENTER:
			m_icon_center.setBackgroundResource(R.drawable.main_center_fg_clicked);
			m_text_center.setTextColor(res.getColor(R.color.main_tab_selected));
			break;
		}
	}

	/**
	 * 选中tab。
	 * 
	 * @param index
	 */
	private void setTabSelection(int index) {
		// Highlighting happens before the fragment switch, so a tab that needs login stays
		// highlighted while the login screen opens.
		clearSelection();
		setSelectionView(index);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Hides every fragment inside the same transaction, so at most one tab is visible after
		// the commit.
		hideFragments(transaction);
		switch (index) {
		case INDEX_SQUARE:
			// The tags "home", "activity", "vmook", "dynamic" and "center" must match the lookups
			// in onCreate; otherwise a recreated activity would add a second copy of a fragment.
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.ll_main_fragment, homeFragment, "home");
			} else {
				transaction.show(homeFragment);
			}
			break;
		case INDEX_ACTIVITY:
			if (activityFragment == null) {
				activityFragment = new HuoDongFragment();
				transaction.add(R.id.ll_main_fragment, activityFragment, "activity");
			} else {
				transaction.show(activityFragment);
			}
			break;
		case INDEX_VMOOK:
			if (vmookFragment == null) {
				vmookFragment = new VmookFragment();
				transaction.add(R.id.ll_main_fragment, vmookFragment, "vmook");
			} else {
				transaction.show(vmookFragment);
			}
			break;
		case INDEX_DYNAMIC:
            // If no one is logged in, the method returns before the commit, so the hides are
            // discarded and the fragment that was showing stays visible.
            if (!HttpUtil.getInstance(). ISLOGIN) {
                moveToLogin();
                return;
            }
			if (dynamicFragment == null) {
				dynamicFragment = new DynamicFragment();
				transaction.add(R.id.ll_main_fragment, dynamicFragment, "dynamic");
			} else {
				transaction.show(dynamicFragment);
			}
			break;
		case INDEX_CENTER:
            if (!HttpUtil.getInstance(). ISLOGIN) {
                moveToLogin();
                return;
            }
			if (centerFragment == null) {
				centerFragment = new CenterFragment();
				transaction.add(R.id.ll_main_fragment, centerFragment, "center");
			} else {
				transaction.show(centerFragment);
			}
			break;
		}
		// commitAllowingStateLoss lets a tab switch happen even after the state has been saved,
		// for example when handling a delayed message; a plain commit would throw there.
		transaction.commitAllowingStateLoss();
	}

	private void setToLogin() {
		moveToLogin();
	}

	/**
	 * 停止服务
	 */
	private void stopService() {
		
        // Releases resources in a fixed order: the beauty manager, the receiver, the two services,
        // then the download database. Each step is guarded by a null check, so calling it twice,
        // from onKeyDown and then onDestroy, does no harm.
        if(BeautyManager.instance != null) {
            BeautyManager.instance.release();
        }
		
		NetworkHelper.getInstance(getApplicationContext());
		NetworkHelper.forced = true;
		// The receiver is unregistered once and then set to null, because unregistering it again
		// would throw.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// The static running flags are cleared before the services are stopped, and the intents
		// are set to null so a later launch can start them again.
		if (EZApplication.updateIntent != null) {
			UpdatePhotoService.isRunning = false;
			stopService(EZApplication.updateIntent);
			EZApplication.updateIntent = null;
		}
		if (EZApplication.downloadIntent != null) {
			DownloadService.running = false;
			stopService(EZApplication.downloadIntent);
			EZApplication.downloadIntent = null;
		}
		// The shared download database is closed and set to null; onCreate creates a new one when
		// needed.
		if (EZApplication.downloadManager != null) {
			EZApplication.downloadManager.close();
			EZApplication.downloadManager = null;
		}
	}

	private void versionCheck()
	{
		// The request is sent from a worker thread; the result comes back as VERSION_UPDTE with
		// the handler as obj.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bundle extras = new Bundle();
					extras.putString("platform", "android");
					extras.putString("version", PhoneInfoUtils.getAppVersion(MainActivity.this));//版本
					extras.putString("client", "40");//客户端
					final VersionUpdateHandler handler = new VersionUpdateHandler();
					handler.request(MainActivity.this, extras, new IRequestCallBack() {

						@Override
						public void doingCallBack() {
							getHandler().sendMessage(getHandler().obtainMessage(MainActivity.VERSION_UPDTE,handler));
						}
					});
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	// 点击屏幕事件处理
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Every registered listener sees each event before normal dispatch, and the return value
		// depends only on super.
		for (MyOntouchListener listener : touchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 升级下载
	 * 
	 * @param url
	 */
	void downFile(final String url) {
		// pBar must be built first; both dialog buttons in updateVersion do this before calling
		// downFile.
		pBar.show();
		// The download runs off the UI thread; SPEED_NOTIFY messages update pBar.
		new Thread() {
			@Override
			public void run() {
				HttpDownload.getInstance().verUpdate(MainActivity.this, url);
			}
		}.start();
	}

	@Override
	protected void handlerMessage(Message msg) {

		// Runs on the activity handler, so these cases can touch views and fragments even when a
		// worker thread or a network callback posted the message.
		switch (msg.what) {
		// Calls notifyPolling directly; its reply then comes back as NOTIFY_POLLING with a handler
		// and starts the five-minute cycle.
		case LOGIN_SUCCESS:{
            //处理轮询数据
            notifyPolling();
            break;
        }
            // tab
		case SET_TO_TAB: {
			// An arg1 of 0 or less keeps the current tabIndex, so callers can just re-apply the
			// current tab.
			int tabValue = msg.arg1;
			if (tabValue > 0) {
				tabIndex = tabValue;
			}
			setTabSelection(tabIndex);
			break;
		}
		// An index of -1 ends sync at once. An index below the webpage count uploads that
		// magazine. An index equal to or above the count closes the dialog. Both ends then run
		// checkRadioWeiboUpgrade.
		case MAGAZINE_UPGRADE:
			int current = msg.getData().getInt("index");
			// The progress dialog is created only when the message data holds "showdialog" set to
			// true; its maximum is the local webpage count.
			if (msg.getData().getBoolean("showdialog", false)) {
				upgradeProgress = new MyProgressDialog(this);
				upgradeProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置样式为水平进度条
				upgradeProgress.setMessage("正在同步您的微杂志...");
				upgradeProgress.setCancelable(false); // 点击屏幕和点击后退按钮不会取消
				upgradeProgress.setSpannableStringStyle(MyProgressDialog.STYLE_COUNT);
				upgradeProgress.setMax(EZApplication.downloadManager.getWebpages().size());
				upgradeProgress.show();
			}
			if (current == -1) {
				// 上传完毕
				checkRadioWeiboUpgrade();
			} else if (current < EZApplication.downloadManager.getWebpages().size()) {
				// Index 0 does not increment the bar, because nothing has finished yet. Each later
				// index marks one more magazine as done.
				if (upgradeProgress != null && upgradeProgress.isShowing() && current != 0) {
					upgradeProgress.incrementProgressBy(1);
				}
				magazineUpgrade(current); // 更新一条
			} else {
				if (upgradeProgress != null && upgradeProgress.isShowing()) {
					upgradeProgress.dismiss();
				}
				checkRadioWeiboUpgrade();
			}
			break;
		// Highlights the tab the user tapped and then opens login. onActivityResult later restores
		// the tab through SET_TO_TAB.
		case SET_TO_LOGIN:
			clearSelection();
			setSelectionView(tabIndex);
			setToLogin();
			break;
		// Runs after WIFI_STATE. initDownload and the two worker threads use alveTia and the
		// download database that onCreate set up.
		case ALVETIA_START: {
			initDownload();
			initAutoPush();
			getCardVersion();
			break;
		}
		// One WifiReceiver is registered on four filters: system dialog close, media mount and
		// eject, locale change, and connectivity change.
		case WIFI_STATE: {
			IntentFilter filter;
			IntentFilter connectChangeFilter;
			receiver = new WifiReceiver();
			filter = new IntentFilter();
			connectChangeFilter = new IntentFilter();
			connectChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			IntentFilter closeDialGilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			IntentFilter filter2 = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			// Media mount and eject broadcasts carry a file: data URI, so the filter has to
			// declare the "file" scheme to receive them.
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addDataScheme("file");

			this.registerReceiver(receiver, closeDialGilter);
			this.registerReceiver(receiver, filter);
			this.registerReceiver(receiver, filter2);
			this.registerReceiver(receiver, connectChangeFilter);
			// Buckets are loaded only when none are cached yet.
			if (BucketLoader.buckets == null || BucketLoader.buckets.size() == 0) {
				BucketLoader.buckets = BucketLoader.loadBuckets(this);
			}
			getHandler().sendMessage(getHandler().obtainMessage(ALVETIA_START));
		}
			break;
		case LOAD_MAGAZINE_RES: {
			MagazineResourceHandler handler = (MagazineResourceHandler) msg.obj;
			// If the request reports an error, or parsing throws, loadCompleted is set to false.
			if (!StringUtils.isEmpty(handler.getErrorMsg())) {
				PageUtil.loadCompleted = false;
				return;
			}
			try {
				PageUtil.initMagezineRes(handler.getMsg());
			} catch (Exception e) {
				PageUtil.loadCompleted = false;
			}
			break;
		}
		// obj is the percentage as a String. At "100" the dialog is cancelled and pBar is set to
		// null, so later progress messages are ignored.
		case SPEED_NOTIFY:
			String progress = (String) msg.obj;
			if (pBar != null) {
				pBar.setProgress(Integer.parseInt(progress));
				if ("100".equalsIgnoreCase(progress)) {
					pBar.cancel();
					pBar = null;
				}
			}
			break;
		// Any JSON exception in this block is logged and stops the rest of the block, but it does
		// not affect the app.
		case VERSION_UPDTE:
			try {
				VersionUpdateHandler handlerVersion = (VersionUpdateHandler) msg.obj;
				JSONObject json = handlerVersion.getResult();
				if (json != null) {
					// launcher
					saveLauncher(json);
					//版本更新 
					if (json.has("version")){
						// The update prompt appears only when "version" has a "download" field;
						// getString throws if "release_note" is missing.
						JSONObject versionObj=json.getJSONObject("version");
						if (versionObj!=null&&versionObj.has("download")){
		                    updateVersion(versionObj.getString("download"),versionObj.getString("release_note"));
						}
					}
					// getJSONObject throws when "advertise" is missing. If any adv key is missing,
					// the exception is thrown before commit, so none of the ad fields are saved.
					JSONObject adObj=json.getJSONObject("advertise");
					if (adObj!=null){
						SharedPreferences sp = getSharedPreferences("cachedata_adhub", MODE_PRIVATE);
	                    if (sp!=null){
	                    	SharedPreferences.Editor editor = sp.edit();
		                    editor.putString("appid", adObj.getString("appid")); 
		                    editor.putString("adv1", adObj.getString("adv1")); 
		                    editor.putString("adv2", adObj.getString("adv2")); 
		                    editor.putString("adv3", adObj.getString("adv3")); 
		                    editor.putString("adv4", adObj.getString("adv4")); 
		                    editor.putString("adv5", adObj.getString("adv5")); 
		                    editor.putString("adv6", adObj.getString("adv6")); 
		                    editor.putString("adshow", adObj.getString("adshow")); // 存入数据
		                    editor.commit();
	                    }
					}
				}
			} catch (Exception e) {
				LogUtils.e(null, "version update check failed", e);
			}
			break;
		// A null obj starts polling. A non-null obj is a finished reply; it is applied, and the
		// next poll is scheduled 300000 ms, or five minutes, later.
		case NOTIFY_POLLING:
			if (finish){
				//已经退出了
				break;
			}
			// Error replies are silently ignored, but the next poll is still scheduled, so polling
			// continues after a network failure.
			if (msg.obj==null){
				//首次触发
				notifyPolling();
				break;
			}else{
				//消息返回
				BaseHandler handler = (BaseHandler) msg.obj;
	            if (!StringUtils.isEmpty(handler.getErrorMsg())){
	                //直接放弃，不要显示错误
	            }else{
	                JSONObject data=handler.getRequest();
	                if (data!=null){
	                	//保存轮训状态
	                	if ("1".equalsIgnoreCase(data.optString("activity_flag", "0"))){
	                		EZApplication.instance.hasNewActivity=true;
	                	}
	                	if ("1".equalsIgnoreCase(data.optString("feed_flag", "0"))){
	                		EZApplication.instance.hasNewFeed=true;
	                	}
	                	if ("1".equalsIgnoreCase(data.optString("message_flag", "0"))){
	                		EZApplication.instance.hasNewMessage=true;
	                	}else{
	                		EZApplication.instance.hasNewMessage=false;
	                	}
	                	if ("1".equalsIgnoreCase(data.optString("notify_flag", "0"))){
	                		EZApplication.instance.hasNewNotify=true;
	                	}else{
	                		EZApplication.instance.hasNewNotify=false;
	                	}
	                	// The server's last_time is stored per user id; the next notifyPolling
	                	// sends it, so the server can report only what has changed since then.
	                	if (data.optLong("last_time",-1)>0){
	                		SharedPreferences localCache = getSharedPreferences("cachedata", MODE_PRIVATE);
	                		Editor editor = localCache.edit();
	                		editor.putLong("polling_lasttime_"+HttpUtil.getInstance().getLoginUserId(), data.optLong("last_time",-1));
	    	                editor.apply();
	    	              }
	                	showUnread();
	                }
	            }
	            //等待5分钟重新轮询
	            getHandler().sendEmptyMessageDelayed(MainActivity.NOTIFY_POLLING, 300000);
			}
            break;
		}
	}

	public boolean isListenerRegistered(MyOntouchListener listener) {

		// indexOf compares with equals, so any listener equal to a registered one counts as
		// registered.
		return touchListeners.indexOf(listener) >= 0 ? true : false;
	}

	/**
	 * 轮询
	 */
	public void notifyPolling() {
		// No request is sent when the user is logged out, so no reply arrives and the five-minute
		// chain stops.
		if (HttpUtil.getInstance(). ISLOGIN) {
            final BaseHandler handler = new BaseHandler();
            Bundle extras = null;
            SharedPreferences localCache = getSharedPreferences("cachedata", MODE_PRIVATE);
            // A lastTime of -1 means nothing has been stored yet; extras then stay null and the
            // request carries no last_time.
            long lastTime=localCache.getLong("polling_lasttime_"+HttpUtil.getInstance().getLoginUserId(), -1);
            if (lastTime>0){
            	extras= new Bundle();
            	extras.putString("last_time", lastTime+"");
            }
            handler.request(MainActivity.this, "http://api.magazine.example:6060/notify/polling.json", extras,
                    new IRequestCallBack() {
                        @Override
                        public void doingCallBack() {
                         getHandler().sendMessage(getHandler().obtainMessage(MainActivity.NOTIFY_POLLING, handler));
                        }
                    });
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 20000 returns to a tab. A "cancel" result goes to the square tab; anything
		// else, including null data, goes back to tabIndex.
		if (requestCode == 20000) {
			if (data != null && "cancel".equalsIgnoreCase(data.getStringExtra("result"))) {
				getHandler().sendMessage(getHandler().obtainMessage(SET_TO_TAB, INDEX_SQUARE, -1));
			} else {
				getHandler().sendMessage(getHandler().obtainMessage(SET_TO_TAB, tabIndex, -1));
			}
		} else {
			// Every other code is forwarded to the fragment whose registered key matches through
			// isKeyResult; results with no match are dropped.
			BaseFragment fragmentByReqCode = getFragmentByReqCode(requestCode);
			if (fragmentByReqCode != null) {
				fragmentByReqCode.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@TargetApi(12)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters: res and initView must come before setTabSelection, and alveTia and the
		// download database must be set before the WIFI_STATE chain runs.
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		// Screen density and size are cached in static MainUtils fields for other screens to use.
		MainUtils.setDevicePer(getApplication().getResources().getDisplayMetrics().density);
		MainUtils.wWidth =  MainUtils.getWidth(this);
		MainUtils.wHeight = MainUtils.getHeight(this);
		MainUtils.wRecHeight =  MainUtils.getRectHeight(this);
		// 初始化推送
		EZApplication.instance.pushAgent = PushAgent.getInstance(getApplicationContext());
		EZApplication.instance.pushAgent.enable();
		EZApplication.instance.pushAgent.onAppStart();
		// 注册管理
		UmengRegistrar.getRegistrationId(this);
		// 设置更新。
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		// Only starts the login check. ISLOGIN becomes true later, in the callback, so the first
		// setTabSelection below may still see the user as logged out.
		checkLogin();
		// 初始化视图。
		res = getResources();
		initView();
		setListener();
		// 初始化其他配置
		if (getIntent().getExtras()!=null){
			// jumpstatus 1, 2 and 3 open the guest page, the theme page and activity details on
			// top of this activity. 0, the default, opens nothing.
			Bundle bundle = getIntent().getExtras();
			int jumpstatus= bundle.getInt("jumpstatus",0);
			if (jumpstatus==1){
				String attentionUid = bundle.getString("attentionUid","");
				Intent intent = new Intent(MainActivity.this, GuestActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("attentionUid", attentionUid);
				intent.putExtras(bundle1);
				startActivity(intent);
			} else if (jumpstatus==2){
				String theme = bundle.getString("theme","");
				Intent intent = new Intent(MainActivity.this, MorThemeActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("theme", theme);
				intent.putExtras(bundle1);
				startActivity(intent);
			} else if (jumpstatus==3){
				String activityid = bundle.getString("activityid","");
				Intent intent = new Intent(MainActivity.this, HuoDongDetailActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("activityid", activityid);
				intent.putExtras(bundle1);
				startActivity(intent);
			}
			// An intent sent by a service picks the starting tab through "jump". Any other intent
			// is passed to pushProcess.
			if (bundle.getBoolean("service", false)) {
				tabIndex = bundle.getInt("jump", 0);
			}else{
				pushProcess(bundle);	
			}
		}

		// 重建时取回系统已恢复的Fragment，避免重复添加
		if (savedInstanceState != null) {
			// The fragment manager restores fragments on its own, so these lookups keep
			// setTabSelection from adding a second copy of each.
			FragmentManager fm = getSupportFragmentManager();
			homeFragment = (HomeFragment) fm.findFragmentByTag("home");
			activityFragment = (HuoDongFragment) fm.findFragmentByTag("activity");
			vmookFragment = (VmookFragment) fm.findFragmentByTag("vmook");
			dynamicFragment = (DynamicFragment) fm.findFragmentByTag("dynamic");
			centerFragment = (CenterFragment) fm.findFragmentByTag("center");
		}
		// tabIndex is still -1 unless the "service" extra set it; 0 or below falls back to the
		// square tab.
		if(tabIndex<=0){
			tabIndex = INDEX_SQUARE;
			setTabSelection(INDEX_SQUARE);
		}else{
			setTabSelection(tabIndex);
		}
		versionCheck();
		// alveTia must be set before WIFI_STATE triggers ALVETIA_START.
		alveTia = EZApplication.shareManager;
		// Creates the shared download database if it is missing; the sync and auto-push code uses
		// it.
		if (EZApplication.downloadManager == null) {
			EZApplication.downloadManager = new DownloadDatabase(this);
		}
		// The receiver setup is delayed by 2000 ms, so it runs after the first tab has been laid
		// out.
		getHandler().sendMessageDelayed(getHandler().obtainMessage(WIFI_STATE), 2000);
		requestMagazineRes();
		// In debug mode the Wi-Fi state is reset and WIFI_STATE is also posted right away, as well
		// as after the delayed message above.
		if (EZApplication.debugMode) {
			WifiReceiver.resetWifiState();
			getHandler().sendEmptyMessage(WIFI_STATE);
        }
		PushAgent mPushAgent = PushAgent.getInstance(MainActivity.this);
        mPushAgent.onAppStart();
        setAdhubView();
	}

	@Override
	public void onDestroy() {
		// Stops services and ends the whole process, so no static state from this run carries over
		// to the next launch.
		super.onDestroy();
		stopService();
		MobclickAgent.onKillProcess(this.getApplicationContext());
		// System.exit ends the process right away, so nothing placed after it in onDestroy would
		// run.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only back-key down events are handled here; every other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			long currentTime = System.currentTimeMillis();
			// Example: with presses at 10000 ms and 11500 ms the gap is 1500, which is under 2000,
			// so the app exits. A gap of 2500 only shows the toast again.
			if ((currentTime - touchTime) >= waitTime) {
				DialogUtils.showShortToast(this, this.getString(R.string.click_again_to_exist));
				touchTime = currentTime;
			} else {
				// Logout runs on its own thread, because it may block.
				new Thread(new Runnable() {
					@Override
					public void run() {
						EZApplication.shareManager.logout();
	                }
	            }).start();
	            // Sets finish after stopping services and popping activities, so any queued
	            // NOTIFY_POLLING message stops the chain.
	            stopService();
	            ActivityStack.getInstance().exit(this, false);
	            finish=true;
	        }
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			// getInt returns 0 when "tabindex" is missing, and 0 leaves the tab unchanged.
			int tabValue = intent.getExtras().getInt("tabindex");
			if (tabValue > 0) {
				tabIndex = tabValue;
				mHandler.sendMessage(mHandler.obtainMessage(SET_TO_TAB, tabIndex, 0));
			}
			// 判断是否是service启动的
			if (intent.getExtras().getBoolean("service", false)) {
				// A service-started intent overrides tabIndex with "jump", so it can send a second
				// SET_TO_TAB after the "tabindex" one.
				tabIndex = intent.getExtras().getInt("jump", 0);
				mHandler.sendMessage(mHandler.obtainMessage(SET_TO_TAB, tabIndex, 0));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 注册一个fragment去处理当前的result
	 * 
	 * @param requestCode
	 * @param fragment
	 */
	public void registerFragmentResult(int requestCode, BaseFragment fragment) {

		// The first fragment registered for a key keeps it; later registrations are ignored until
		// unregisterFragmentResult removes it.
		if (!fragmentOnResultMap.containsKey(requestCode)) {
			fragmentOnResultMap.put(requestCode, fragment);
		}
	}

	/**
	 * 增加主页touch监听处理
	 */
	public void registerListener(MyOntouchListener listener) {

		// Adds each listener at most once, so it is not notified twice for the same touch.
		if (touchListeners.indexOf(listener) < 0) {
			touchListeners.add(listener);
		}
	}
    //显示未读变化
	public void showUnread() {
		// The message badge reflects message and notify flags, and the dynamic badge reflects
		// activity and feed flags. The tab fragments are also asked to refresh, if they exist.
		if (EZApplication.instance.hasNewMessage||EZApplication.instance.hasNewNotify) {
			unread_msg.setVisibility(View.VISIBLE);
		}else{
			unread_msg.setVisibility(View.GONE);
		}
		if (centerFragment!=null){
			centerFragment.setNotifyTag();
		}
		if (EZApplication.instance.hasNewActivity||EZApplication.instance.hasNewFeed) {
			unread_dongtai.setVisibility(View.VISIBLE);
		}else{
			unread_dongtai.setVisibility(View.GONE);
		}
		if (dynamicFragment!=null){
			dynamicFragment.showNotifyTag();
		}
	}
	//取消监听。
	public void unRegisterListener(MyOntouchListener listener) {

		// Only the first equal entry is removed, and since registerListener prevents duplicates,
		// that is the only one.
		if (touchListeners.indexOf(listener) >= 0) {
			touchListeners.remove(listener);
		}
	}

	/**
	 * 解除绑定
	 */
	public void unregisterFragmentResult(int requestCode) {

		// Frees the key, so another fragment can register it again.
		if (fragmentOnResultMap.containsKey(requestCode)) {
			fragmentOnResultMap.remove(requestCode);
		}
	}

	protected void updateVersion(final String url, final String msg) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // When getWifiStatus returns 0, the dialog offers only "好的", so the user must update. Any
        // other status also offers "下次" to skip.
        if (NetworkHelper.getInstance(getApplicationContext()).getWifiStatus() == 0 ) {
    		dialog.setCancelable(false);
    		dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle("新版本升级");
            dialog.setMessage(Html.fromHtml(msg));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pBar = new ProgressDialog(MainActivity.this);
	                pBar.setCancelable(false);
	                pBar.setCanceledOnTouchOutside(false);
	                pBar.setTitle("进度条");
	                pBar.setMessage("版本升级中请稍候...");
	                pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                downFile(url);
				}
			});
            dialog.show();
        }else{
    		// The dialog cannot be dismissed by the back key or by touching outside it; only its
    		// buttons close it.
    		dialog.setCancelable(false);
    		dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle("新版本升级");
            dialog.setMessage(Html.fromHtml(msg));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pBar = new ProgressDialog(MainActivity.this);
	                pBar.setCancelable(false);
	                pBar.setCanceledOnTouchOutside(false);
	                pBar.setTitle("进度条");
	                pBar.setMessage("版本升级中请稍候...");
	                pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                downFile(url);
				}
			});
            // "下次" only closes the dialog. The prompt comes back on the next version check that
            // returns a download.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "下次", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
            dialog.show();
        }
	}
}

/*
 * Runs the sign-in screen, with two panels: one for phone number and password, one for logging in
 * through a SINA, QQ or WEIXIN account. A password login goes straight to
 * UserAuthHandler.loginBravilin. A social login first gets authorization from ShareManager and
 * posts the profile as EVENT_UPLOAD. uploadImage then copies the avatar to UploadPic2QiNiu and
 * passes the profile to one of the login_*_ok methods, which call registerSns. Each network result
 * comes back to handlerMessage, which saves the profile, runs afterLogin and finishes the
 * activity. The field last is shared by the three social buttons and limits them to one attempt
 * per ten seconds.
 */
package com.bravilin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.PhotoHostActive;
import com.lz.social.model.LoginResult;
import com.lz.social.mine.handler.UserAuthHandler;
import com.lz.social.mine.ui.BravilinUserActivity;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.network.SyncHttpClient;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.ui.activity.magazine.classic.UploadPic2QiNiu;
import com.bravilin.ui.activity.mine.RecomFriendActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StorageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each button and the back key reach this class through clickListener or onKeyDown. Each network
 * reply comes back through getHandler() to handlerMessage.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * m_bravilin_login holds the phone and password form, and m_sns_login holds the social login
     * buttons. other_reg, pic_back and the back key switch between them so that only one of the
     * two is visible at a time.
     */
    private LinearLayout m_bravilin_login;
    private RelativeLayout m_sns_login;
    private RelativeLayout m_sina_reg; // 新浪登录
    private RelativeLayout m_tencent_reg; // QQ登录
    private RelativeLayout m_weixin_reg; // 微信登录
    private EditText m_bravilin_id; // 手机号
    private EditText m_bravilin_ser; // 密码

    private Button m_connect_alvetia; // 连接ezshare
    private Button m_other_reg;
    private Button m_reg_bt; // 登陆
    private Button m_reg_click; // 注册
    private Button m_forget_sec; // 忘记密码
    private GobackView m_back; // 返回

    /**
     * Posted by the registerSns callbacks of login_weixin_ok, login_qq_ok and login_sina_ok, each
     * with its UserAuthHandler as msg.obj.
     */
    private static final int EVENT_SNS_WEIXIN = 10001;
    private static final int EVENT_SNS_QQ = 10002;
    private static final int EVENT_SNS_WEIBO = 10003;

    /**
     * EVENT_LOGIN_BRAVILIN is posted by the loginBravilin callback. EVENT_UPLOAD is posted by the
     * social auth callbacks and carries a RegisterInfo.
     */
    private static final int EVENT_LOGIN_BRAVILIN = 10004;
    private static final int EVENT_UPLOAD = 10005;

    /**
     * Time in milliseconds of the last social button tap that was accepted, and 0 when none is in
     * progress. For example, a tap at 1000 followed by one at 6000 gives 5000, which is under
     * 10000, so the second tap is refused.
     */
    private long last = 0l;

    public static final int RESULT_LOGIN = 20000;

    /**
     * Carries the auth status, profile map and platform from the auth callback to uploadImage as
     * msg.obj, so the upload starts from handlerMessage rather than inside the SDK callback.
     */
    class RegisterInfo {
        public SHARE_MEDIA share_media;
        public int status;
        public Map<String, Object> info;

        public RegisterInfo(int status, Map<String, Object> info, SHARE_MEDIA share_media) {
            this.status = status;
            this.info = info;
            this.share_media = share_media;
        }
    }

    /**
     * Turns a missing map entry into "" instead of null. Because of this, the gender comparisons
     * below never see null, and a missing avatar key yields an empty string.
     */
    private String getString(Object obj) {
        if (null == obj) {
            return "";
        }
        return obj.toString();
    }

    /**
     * Sends the friend list JSON with platform "3" to the SNS upload endpoint. The outcome is only
     * logged, and a failure has no effect on the login.
     */
    private void uploadFriends(String import_data) {
        // The callback reads this same handler to find out whether the request failed.
        BaseHandler handler = new BaseHandler();
        Bundle bundle = new Bundle();
        bundle.putString("import_data", import_data);
        bundle.putString("platform", "3");
        handler.request(this, "http://api.service.example:6060/upload/sns_upload.json", bundle, new BaseHandler.IRequestCallBack() {
            @Override
            public void doingCallBack() {
                // An empty error message means success, the same rule handlerMessage uses.
                if (StringUtils.isEmpty(handler.getErrorMsg()) == true) {
                    LogUtils.d(null, "新浪微博好友上传成功");
                } else {
                    LogUtils.d(null, "新浪微博好友上传失败（" + handler.getErrorMsg() + "）");
                }

            }

        });
    }

    /**
     * Runs only after a SINA login succeeds. It builds {"list":[{"snsid","nick","avatar"},...]}
     * from the friend list and hands the string to uploadFriends.
     */
    public void uploadSinaFriendList() {
        ShareManager.getInstance().getFriendList(this, new ShareManager.FriendCallback() {
            @Override
            public void onComplete(int status, List<UMFriend> friends) {
                // A status other than 200, or a null list, skips the upload with no message. An
                // empty list still uploads {"list":[]}.
                if (status == 200 && null != friends) {
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray _array = new JSONArray();
                        for (UMFriend friend : friends) {
                            String fid = friend.getFid();
                            String name = friend.getName();
                            String icon = friend.getIcon();
                            // 生成JSON对象
                            JSONObject json_friend = new JSONObject();
                            json_friend.put("snsid", fid);
                            json_friend.put("nick", name);
                            json_friend.put("avatar", icon);
                            _array.put(json_friend);
                        }
                        json.put("list", _array);
                        String import_data = json.toString();
                        uploadFriends(import_data);
                    } catch (JSONException e) {
                        DialogUtils.showLongToast(RegisterActivity.this, "新浪好友上传失败");
                    }
                }

            }
        });

    }

    /**
     * Maps a SINA profile into registerSns fields using uid, screen_name and type "20". gender "1"
     * gives sex "10", "0" gives "20", and anything else, including a missing key, gives "30".
     */
    private void login_sina_ok(Map<String, Object> info, String avatar) {
        Bundle bundle = new Bundle();
        bundle.putString("sns_id", getString(info.get("uid")));
        bundle.putString("type", "20");
        bundle.putString("nick", getString(info.get("screen_name")));
        // avatar is null when the download or upload in uploadImage failed. The key is then left
        // out of the request rather than sent empty.
        if (null != avatar) {
            bundle.putString("avatar", avatar);
        }
        bundle.putString("deviceid", PhoneInfoUtils.getIMEI(this));
        if ("1".equalsIgnoreCase(getString(info.get("gender")))) {
            bundle.putString("sex", "10");
        } else if ("0".equalsIgnoreCase(getString(info.get("gender")))) {
            bundle.putString("sex", "20");
        } else {
            bundle.putString("sex", "30");
        }

        // The same handler object becomes msg.obj, so handlerMessage reads the error and profile
        // from the instance that made this request.
        UserAuthHandler handler = new UserAuthHandler();
        handler.registerSns(this, bundle, new BaseHandler.IRequestCallBack() {
            @Override
            public void doingCallBack() {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_SNS_WEIBO, handler));
            }
        });
    }

    /**
     * Same as login_sina_ok for QQ, but the id comes from openid and type is "30". gender is
     * matched against two literal strings for "10" and "20", and anything else gives "30".
     */
    private void login_qq_ok(Map<String, Object> info, String avatar) {
        Bundle bundle = new Bundle();
        bundle.putString("sns_id", getString(info.get("openid")));
        bundle.putString("type", "30");
        bundle.putString("nick", getString(info.get("screen_name")));
        if (null != avatar) {
            bundle.putString("avatar", avatar);
        }
        bundle.putString("deviceid", PhoneInfoUtils.getIMEI(this));
        if ("男".equalsIgnoreCase(getString(info.get("gender")))) {
            bundle.putString("sex", "10");
        } else if ("女".equalsIgnoreCase(getString(info.get("gender")))) {
            bundle.putString("sex", "20");
        } else {
            bundle.putString("sex", "30");
        }

        UserAuthHandler handler = new UserAuthHandler();
        handler.registerSns(this, bundle, new BaseHandler.IRequestCallBack() {
            @Override
            public void doingCallBack() {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_SNS_QQ, handler));
            }
        });
    }

    /**
     * For WEIXIN the id comes from unionid and the nick from nickname, with type "10". sex "0"
     * gives "10", "1" gives "20", and anything else gives "30".
     */
    private void login_weixin_ok(Map<String, Object> info, String avatar) {
        Bundle bundle = new Bundle();
        bundle.putString("sns_id", getString(info.get("unionid")));
        bundle.putString("type", "10");
        bundle.putString("nick", getString(info.get("nickname")));
        // Sends the uid stored in the "reginf" preferences as ouid, or "" when none is stored.
        bundle.putString("ouid", this.getSharedPreferences("reginf", Activity.MODE_PRIVATE).getString("uid", ""));
        if (null != avatar) {
            bundle.putString("avatar", avatar);
        }
        bundle.putString("deviceid", PhoneInfoUtils.getIMEI(this));
        if ("0".equalsIgnoreCase(getString(info.get("sex")))) {
            bundle.putString("sex", "10");
        } else if ("1".equalsIgnoreCase(getString(info.get("sex")))) {
            bundle.putString("sex", "20");
        } else {
            bundle.putString("sex", "30");
        }

        UserAuthHandler handler = new UserAuthHandler();
        handler.registerSns(this, bundle, new BaseHandler.IRequestCallBack() {
            @Override
            public void doingCallBack() {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_SNS_WEIXIN, handler));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
        // The view fields must be filled before setListener, which calls setOnClickListener on
        // each of them.
        findViewById();
        setListener();

        last = 0l;
    }

    /**
     * Runs only after a successful login whose profile is already saved. A result with newUser "1"
     * first starts RecomFriendActivity. The method then tells MainActivity.instance about the
     * login and closes with result "success".
     */
    private void afterLogin(LoginResult result) {
        if ("1".equalsIgnoreCase(result.newUser)) {
            Intent intent = new Intent();
            intent.setClass(this, RecomFriendActivity.class);
            startActivity(intent);
        }

        EZApplication.updating = true;
        // The boolean returned by checkUpgrade is not used here. Only the message it posts to
        // MainActivity matters.
        checkUpgrade(result.user.uid);
        MainActivity.instance.getHandler().sendEmptyMessage(MainActivity.LOGIN_SUCCESS);

        finished("success");
    }

    /**
     * 初始化ezshare更新信息
     */
    private boolean checkUpgrade(String user) {
        // Returns true only in the case that posts index 0. An exception is logged and the method
        // returns false.
        boolean needUpdate = false;
        try {
            // The bundle is attached before it is filled. Message.setData keeps that same Bundle
            // object, so the later puts still reach MainActivity.
            Message msg = new Message();
            msg.what = MainActivity.MAGAZINE_UPGRADE;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            // With "synchronize" already set, index -1 is posted, but only when no sync uid is
            // stored or it matches this user. A different user gets no message.
            if (getSharedPreferences("reginf", Activity.MODE_PRIVATE).getBoolean("synchronize", false)) {
                // 已经同步过了，那么就不需要了
                if (EZApplication.downloadManager.getSyncUid().isEmpty() || user.equals(EZApplication.downloadManager.getSyncUid())) {
                    bundle.putInt("index", -1);
                    MainActivity.instance.getHandler().sendMessage(msg);
                }
            } else {
                // If nothing has been downloaded, or the stored sync uid belongs to another user,
                // no message is posted at all.
                ArrayList<Long> list = new ArrayList<Long>();
                list.addAll(EZApplication.downloadManager.getAllIds());
                if (list.size() != 0 && (EZApplication.downloadManager.getSyncUid().isEmpty() || user.equals(EZApplication.downloadManager.getSyncUid()))) {
                    ArrayList<Long> listNeedUpdateID = new ArrayList<Long>();
                    listNeedUpdateID.addAll(EZApplication.downloadManager.getNeedUpdateIds());
                    // Example: with 5 ids, 2 needing an update posts index 0, and showdialog is
                    // true when no sync uid is stored yet. 0 or all 5 needing an update posts
                    // index -1.
                    if (listNeedUpdateID.size() > 0 && listNeedUpdateID.size() != list.size()) {
                        bundle.putBoolean("showdialog", EZApplication.downloadManager.getSyncUid().isEmpty());
                        bundle.putInt("index", 0);
                        MainActivity.instance.getHandler().sendMessage(msg);
                        needUpdate = true;
                    } else {
                        bundle.putInt("index", -1);
                        MainActivity.instance.getHandler().sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(null, "alvetia update", e);
        }
        return needUpdate;
    }

    /**
     * Opens PhotoHostActive in a new task. This screen stays open underneath.
     */
    private void connAlvetia() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, PhotoHostActive.class);
        startActivity(intent);
    }

    /**
     * Takes no arguments, so it is a separate overload. The this.findViewById(R.id...) calls
     * inside it resolve to the framework lookup, not back to this method.
     */
    private void findViewById() {
        this.m_bravilin_login = (LinearLayout) this.findViewById(R.id.bravilin_login);
        this.m_sns_login = (RelativeLayout) this.findViewById(R.id.sns_login);
        this.m_sina_reg = (RelativeLayout) this.findViewById(R.id.sina_reg);
        this.m_tencent_reg = (RelativeLayout) this.findViewById(R.id.tencent_reg);
        this.m_weixin_reg = (RelativeLayout) this.findViewById(R.id.weixin_reg);
        this.m_bravilin_id = (EditText) this.findViewById(R.id.bravilin_id);
        this.m_bravilin_ser = (EditText) this.findViewById(R.id.bravilin_ser);
        this.m_connect_alvetia = (Button) this.findViewById(R.id.connect_alvetia);
        this.m_other_reg = (Button) this.findViewById(R.id.other_reg);
        this.m_reg_bt = (Button) this.findViewById(R.id.reg_bt);
        this.m_reg_click = (Button) this.findViewById(R.id.reg_click);
        this.m_forget_sec = (Button) this.findViewById(R.id.forget_sec);
        this.m_back = (GobackView) this.findViewById(R.id.pic_back);
        m_back.setBtnIds(R.drawable.go_back_click_up, R.drawable.go_back_click, R.string.cancel);
    }

    /**
     * The result code is always RESULT_OK. Callers tell success from cancel only by the "result"
     * extra, which is "success" or "cancel".
     */
    private void finished(String info) {
        Intent mIntent = new Intent();
        mIntent.putExtra("result", info);
        this.setResult(RESULT_OK, mIntent);
        this.finish();
    }

    /**
     * Opens the same BravilinUserActivity as registerBravilin, differing only in flag 1 instead of
     * 0.
     */
    private void forgetPasword() {
        Intent intent = new Intent();
        intent.setClass(this, BravilinUserActivity.class);
        intent.putExtra("flag", 1);
        this.startActivity(intent);
    }

    /**
     * Every network callback posts here instead of touching views itself. The login events all
     * close the progress dialog that loginBravilin or EVENT_UPLOAD opened. They also clear the tap
     * timestamp whether the login succeeded or not.
     */
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case EVENT_SNS_WEIXIN:
            case EVENT_SNS_QQ:
            case EVENT_SNS_WEIBO:
            case EVENT_LOGIN_BRAVILIN: {
                dismissDialog();
                
                UserAuthHandler handler = (UserAuthHandler) msg.obj;
                if (StringUtils.isEmpty(handler.getErrorMsg()) == true) {
                    LoginResult loginResult = handler.getProfile();
                    // The profile is saved before afterLogin, because afterLogin notifies
                    // MainActivity and finishes this activity.
                    HttpUtil.getInstance().saveuserinf(this, loginResult);
                    // Only a SINA login uploads the friend list. It runs alongside afterLogin and
                    // does not wait for it.
                    if (msg.what == EVENT_SNS_WEIBO) {
                        uploadSinaFriendList();
                    }
                    afterLogin(loginResult);
                } else {
                    // On failure the screen stays open and shows the server's message.
                    DialogUtils.showLongToast(this, handler.getErrorMsg());
                }
                
                last = 0l;
                break;
            }
            case EVENT_UPLOAD: {
                // uploadImage runs right here in the handler. The dialog opened by showProgress
                // stays up until a login event arrives or uploadImage hits an exception.
                RegisterInfo registerInfo = (RegisterInfo) msg.obj;
                showProgress();
                uploadImage(registerInfo.status, registerInfo.info, registerInfo.share_media);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The progress dialog shown here is closed in handlerMessage when EVENT_LOGIN_BRAVILIN arrives.
     */
    private void loginBravilin(String mobile, String password) {
        showProgress();
        Bundle bundle = new Bundle();
        bundle.putString("mobile", mobile);
        bundle.putString("password", password);
        UserAuthHandler handler = new UserAuthHandler();
        handler.loginBravilin(this, bundle, new BaseHandler.IRequestCallBack() {
            @Override
            public void doingCallBack() {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_LOGIN_BRAVILIN, handler));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key first returns from the phone form to the social panel and consumes the
			// event. Only from the social panel does it finish with "cancel", and that path still
			// passes the key on to super.
			if (this.m_bravilin_login.getVisibility() == View.VISIBLE) {
				this.m_bravilin_login.setVisibility(View.GONE);
				this.m_sns_login.setVisibility(View.VISIBLE);
				return true;
			} else {
				this.finished("cancel");
			}
		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The social login SDK returns its authorization through onActivityResult. Forwarding to
        // the handler registered for requestCode lets it complete the auth begun by sinaLogin,
        // qqLogin or weixinLogin.
        UMSsoHandler ssoHandler = ShareManager.getInstance().getController().getConfig().getSsoHandler(requestCode);
        if (null != ssoHandler) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens BravilinUserActivity with flag 0. forgetPasword opens the same activity with flag 1.
     */
    private void registerBravilin() {
        Intent intent = new Intent();
        intent.setClass(this, BravilinUserActivity.class);
        intent.putExtra("flag", 0);
        this.startActivity(intent);
    }

    /**
     * Every button shares one listener, which tells them apart by view id.
     */
    private void setListener() {
        m_connect_alvetia.setOnClickListener(clickListener);
        m_other_reg.setOnClickListener(clickListener);
        m_reg_bt.setOnClickListener(clickListener);
        m_reg_click.setOnClickListener(clickListener);
        m_forget_sec.setOnClickListener(clickListener);
        m_back.setOnClickListener(clickListener);
        m_sina_reg.setOnClickListener(clickListener);
        m_tencent_reg.setOnClickListener(clickListener);
        m_weixin_reg.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.connect_alvetia:
                    connAlvetia();
                    break;
                case R.id.other_reg:
                    // Shows the back button along with the phone form. The back button is never
                    // hidden again in this class.
                    m_back.setVisibility(View.VISIBLE);
                    m_bravilin_login.setVisibility(View.VISIBLE);
                    m_sns_login.setVisibility(View.GONE);
                    break;
                case R.id.forget_sec:
                    forgetPasword();
                    break;
                case R.id.reg_click:
                    registerBravilin();
                    break;
                case R.id.reg_bt:
                    // Both fields must be non-empty. A field holding only spaces still passes and
                    // is sent as typed.
                    if (!m_bravilin_id.getText().toString().equals("") && !m_bravilin_ser.getText().toString().equals("")) {
                        loginBravilin(m_bravilin_id.getText().toString(), m_bravilin_ser.getText().toString());
                    } else {
                        Toast.makeText(RegisterActivity.this, "手机号或密码不能为空", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pic_back:
                    // Does the same as the back key, but with no event to consume.
                    if (m_bravilin_login.getVisibility() == View.VISIBLE) {
                        m_bravilin_login.setVisibility(View.GONE);
                        m_sns_login.setVisibility(View.VISIBLE);
                    } else {
                        finished("cancel");
                    }
                    break;
                case R.id.sina_reg: {
                    // A refused tap leaves last unchanged, so the ten seconds still count from the
                    // accepted tap.
                    if (System.currentTimeMillis() - last < 10000) {
                        DialogUtils.showShortToast(RegisterActivity.this, "过十秒后再试");
                        return;
                    }
                    // last is set before authorization starts. A failed authorization (status
                    // other than 200) does not reset it, so the user waits out the ten seconds.
                    last = System.currentTimeMillis();
                    ShareManager.getInstance().sinaLogin(RegisterActivity.this, new ShareManager.AuthCallback() {
                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            if (status != 200) {
                                DialogUtils.showShortToast(RegisterActivity.this, "授权失败");
                            } else {
                                // Only status 200 reaches EVENT_UPLOAD, so uploadImage always
                                // receives status 200 from here.
                                RegisterInfo registerInfo = new RegisterInfo(status, info, SHARE_MEDIA.SINA);
                                getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOAD, registerInfo));
                            }
                        }
                    });
                    break;
                }
                case R.id.tencent_reg: {
                    if (System.currentTimeMillis() - last < 10000) {
                        DialogUtils.showShortToast(RegisterActivity.this, "过十秒后再试");
                        return;
                    }
                    last = System.currentTimeMillis();
                    // Same flow as the SINA case, tagged SHARE_MEDIA.QQ.
                    ShareManager.getInstance().qqLogin(RegisterActivity.this, new ShareManager.AuthCallback() {
                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            if (status != 200) {
                                DialogUtils.showShortToast(RegisterActivity.this, "授权失败");
                            } else {
                                RegisterInfo registerInfo = new RegisterInfo(status, info, SHARE_MEDIA.QQ);
                                getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOAD, registerInfo));
                            }
                        }
                    });
                    break;
                }
                case R.id.weixin_reg: {
                    if (System.currentTimeMillis() - last < 10000) {
                        DialogUtils.showShortToast(RegisterActivity.this, "过十秒后再试");
                        return;
                    }
                    last = System.currentTimeMillis();
                    // Same flow, tagged SHARE_MEDIA.WEIXIN. The throttle in last is shared, so a
                    // SINA tap also blocks WEIXIN for ten seconds.
                    ShareManager.getInstance().weixinLogin(RegisterActivity.this, new ShareManager.AuthCallback() {
                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            if (status != 200) {
                                DialogUtils.showShortToast(RegisterActivity.this, "授权失败");
                            } else {
                                RegisterInfo registerInfo = new RegisterInfo(status, info, SHARE_MEDIA.WEIXIN);
                                getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOAD, registerInfo));
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Downloads the avatar into the cache, uploads it with UploadPic2QiNiu, and registers with the
     * hosted URL. If the avatar is empty, the download yields nothing or the upload fails, it
     * still registers, but with a null avatar.
     */
    public void uploadImage(int status, Map<String, Object> info, SHARE_MEDIA share_media) {
        // 使用七牛云同步用户头像
        try {
            // A status other than 200 or a null map does nothing, and the progress dialog opened
            // by handlerMessage stays up.
            if (status == 200 && null != info) {
                String avatar = null;
                // QQ and SINA keep the avatar under profile_image_url, WEIXIN under headimgurl.
                // getString makes a missing key "".
                if (share_media == SHARE_MEDIA.QQ) {
                    avatar = getString(info.get("profile_image_url"));
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    avatar = getString(info.get("headimgurl"));
                } else if (share_media == SHARE_MEDIA.SINA) {
                    avatar = getString(info.get("profile_image_url"));
                }
                if (null != avatar) {
                    if (avatar.length() > 0) {
                        // mkdir creates only the last directory level, so this relies on the cache
                        // directory already existing.
                        final File avatarDir = new File(StorageUtils.getCacheDirectory(this).getAbsolutePath() + File.separator + "SNSAvatar");
                        if (!avatarDir.exists() || !avatarDir.isDirectory()) {
                            avatarDir.mkdir();
                        }

                        // The file is named after the current milliseconds, so repeated logins
                        // write new files rather than overwriting one.
                        final String newImage = avatarDir.getAbsoluteFile() + File.separator + System.currentTimeMillis() + ".jpg";
                        SyncHttpClient httpCliect = new SyncHttpClient();
                        // Any positive returned length counts as a successful download. Zero or
                        // less falls through to registering without an avatar.
                        long length = httpCliect.downloadFile(avatar, newImage);
                        if (length > 0) {
                            UploadPic2QiNiu.QiniuUploadUitlsListener listener = new UploadPic2QiNiu.QiniuUploadUitlsListener() {

                                @Override
                                public void onProgress(int percent) {
                                }

                                @Override
                                public void onSucess(String picUrl) {
                                    if (share_media == SHARE_MEDIA.SINA) {
                                        login_sina_ok(info, picUrl);
                                    } else if (share_media == SHARE_MEDIA.QQ) {
                                        login_qq_ok(info, picUrl);
                                    } else if (share_media == SHARE_MEDIA.WEIXIN) {
                                        login_weixin_ok(info, picUrl);
                                    }
                                }

                                @Override
                                public void onError(int errorNumber, String errorMsg) {
                                    if (share_media == SHARE_MEDIA.SINA) {
                                        login_sina_ok(info, null);
                                    } else if (share_media == SHARE_MEDIA.QQ) {
                                        login_qq_ok(info, null);
                                    } else if (share_media == SHARE_MEDIA.WEIXIN) {
                                        login_weixin_ok(info, null);
                                    }
                                }
                            };
                            UploadPic2QiNiu.getInstance().uploadImage(newImage, listener);
                        } else {
                            if (share_media == SHARE_MEDIA.SINA) {
                                login_sina_ok(info, null);
                            } else if (share_media == SHARE_MEDIA.QQ) {
                                login_qq_ok(info, null);
                            } else if (share_media == SHARE_MEDIA.WEIXIN) {
                                login_weixin_ok(info, null);
                            }
                        }
                    } else {
                        // An empty avatar string, which includes a missing key, registers without
                        // an avatar.
                        if (share_media == SHARE_MEDIA.SINA) {
                            login_sina_ok(info, null);
                        } else if (share_media == SHARE_MEDIA.QQ) {
                            login_qq_ok(info, null);
                        } else if (share_media == SHARE_MEDIA.WEIXIN) {
                            login_weixin_ok(info, null);
                        }
                    }
                } else {
                    // avatar can stay null here only when share_media is none of the three
                    // platforms, because getString never returns null. In that case the throttle
                    // is cleared so the user can retry at once.
                    last = 0l;
                    DialogUtils.showLongToast(RegisterActivity.this, "授权失败 " + info);
                }
            }

        } catch (Exception e) {
            // Any exception, for example from the download or the file path, clears the throttle,
            // closes the dialog and shows the exception message.
            last = 0l;
            dismissDialog();
            DialogUtils.showLongToast(RegisterActivity.this, "授权失败 " + e.getMessage());
            return;
        }
    }

}

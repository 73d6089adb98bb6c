/*
 * Lets the signed-in user link and unlink Sina Weibo, QQ and WeChat accounts, bind or change a
 * mobile number, and change the password. onCreate builds the UI and requests the binding list.
 * Each network request here posts its finished handler to getHandler(), and handlerMessage
 * dispatches on the message code. A social row click checks the cached SnsStatus and either
 * confirms an unbind or starts third-party authorization through ShareManager. The resulting
 * BindSns is posted as REQUEST_SNSBIND, sent by changeSnsStatus, and its RESPONSE_SNSBIND reply
 * rewrites the cached status in responseNotify. onActivityResult passes results to the Umeng SSO
 * handler so that authorization can finish.
 */
package com.bravilin.ui.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.social.model.SnsStatus;
import com.lz.social.mine.TimeButton;
import com.bravilin.BaseActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SettingHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StringUtils;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 社交设置，主要第三方绑定
 */
public class SocialActivity extends BaseActivity {
	/**
	 * Message codes that handlerMessage switches on. The RESPONSE_* codes carry the finished
	 * request handler in msg.obj, while REQUEST_SNSBIND carries a BindSns that still has to be
	 * sent.
	 */
	private static final int RESPONSE_SNSLIST = 10001;
	private static final int RESPONSE_SNSBIND = 10002;// 社交账号绑定返回
	private static final int REQUEST_SNSBIND = 10003;// 社交账号绑定
	private static final int RESPONSE_CHANGE = 10004;// 手机绑定返回
	private static final int RESPONSE_VERIFY = 10005;// 手机验证码
	public static final int RESPONSE_PASSWD = 10006;// 修改密码返回
	/**
	 * 弹窗
	 */
	private Dialog dialog;
	/**
	 * Cached binding state for each account kind. Each stays null until updateBindStatus sees an
	 * entry of that type, and the click handlers treat null as still loading. responseNotify
	 * replaces the Sina, WeChat and QQ objects after every bind or unbind reply.
	 */
	private SnsStatus statusSina;
	private SnsStatus statusQQ;
	private SnsStatus statusWeixin;
	private SnsStatus statusMobile;
	/**
	 * Row labels that show the bound or unbound text, or the number itself for the mobile row.
	 */
	private TextView status_sina;
	private TextView status_qq;
	private TextView status_weixin;
	private TextView status_mobile;
	/**
	 * Dialog created by showMobileDialog. Its confirm and cancel buttons both dismiss it.
	 */
	private Dialog mobileDialog;
	/**
	 * Phone field of the most recent mobile dialog. It is kept as a field because the
	 * RESPONSE_CHANGE branch reads the submitted number from it after the request returns.
	 */
	private EditText tel_id;

	/**
	 * 手机绑定措施
	 */
	private void bindMobile(String mobile, String passwd, String verify) {
		// The handler is final so the callback can put it into the message. handlerMessage then
		// reads its error message and JSON result.
		final BaseHandler handler = new BaseHandler();
		Bundle params = new Bundle();
		String url = "http://api.sns-app.example:6060/mobile/change.json";
		params.putString("new_mobile", mobile);
		// This value comes from the dialog's second password field, which the caller has already
		// checked equals the first.
		params.putString("new_password", passwd);
		params.putString("identifying", verify);
		handler.request(this, url, params,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						// Posting to the activity handler makes the result get processed in
						// handlerMessage under RESPONSE_CHANGE, not inside the request callback.
						getHandler().sendMessage(
								getHandler().obtainMessage(RESPONSE_CHANGE,
										handler));
					}
				});
	}

	/**
	 * 绑定QQ时的操作，分别根据当前状态执行相应操作
	 */
	private void bindQQ() {
		// Status 1 unbinds straight away using the stored account id. Status 0 runs QQ
		// authorization first. Any other status does nothing here, and the click handler already
		// stops -1 before it gets this far.
		if (statusQQ.status == 1) {
			// 已绑定，执行解绑操作
			Message msg = new Message();
			// The BindSns is not sent from here. Posting it as REQUEST_SNSBIND makes
			// handlerMessage pass it to changeSnsStatus.
			BindSns bindSns = new BindSns();
			bindSns.sns_id = getString(statusQQ.accountId);
			bindSns.action = 1;// 已绑定，执行解绑
			bindSns.type = 30;// QQ账号
			msg.what = REQUEST_SNSBIND;
			msg.obj = bindSns;
			getHandler().sendMessage(msg);
		} else if (statusQQ.status == 0) {
			// 未绑定，授权
			ShareManager.getInstance().qqLogin(this,
					new ShareManager.AuthCallback() {
						@Override
						public void onComplete(int status,
								Map<String, Object> info) {
							// Only status 200 counts as success. The QQ openid from the info map
							// becomes sns_id, and getString turns a missing key into an empty
							// string.
							if (status == 200)// 授权成功，且获取开放者id,执行绑定操作
							{
								Message msg = new Message();
								BindSns bindSns = new BindSns();
								bindSns.sns_id = getString(info.get("openid"));
								bindSns.action = 0;// 未绑定，执行绑定
								bindSns.type = 30;// QQ账号
								msg.what = REQUEST_SNSBIND;
								msg.obj = bindSns;
								getHandler().sendMessage(msg);
							} else// 授权失败
							{
								DialogUtils.showLongToast(SocialActivity.this,
										"QQ账户关联失败，请稍后再试");
							}
						}
					});
		}
	}

	/**
	 * 绑定新浪微博操作
	 */
	private void bindSina() {
		// Same flow as bindQQ but with type code 20.
		if (statusSina.status == 1) {
			// 已绑定，执行解绑操作
			Message msg = new Message();
			BindSns bindSns = new BindSns();
			bindSns.sns_id = getString(statusSina.accountId);
			bindSns.action = 1;// 已绑定，执行解绑
			bindSns.type = 20;// 新浪账号
			msg.what = REQUEST_SNSBIND;
			msg.obj = bindSns;
			getHandler().sendMessage(msg);
		} else if (statusSina.status == 0) {
			// 未绑定，授权
			ShareManager.getInstance().sinaLogin(this,
					new ShareManager.AuthCallback() {
						@Override
						public void onComplete(int status,
								Map<String, Object> info) {
							if (status == 200)// 授权成功，且获取开放者id,执行绑定操作
							{
								Message msg = new Message();
								BindSns bindSns = new BindSns();
								// Sina authorization gives the id under "uid", not "openid" as QQ
								// and WeChat do.
								bindSns.sns_id = getString(info.get("uid"));
								bindSns.action = 0;// 未绑定，执行绑定
								bindSns.type = 20;// 新浪账号
								msg.what = REQUEST_SNSBIND;
								msg.obj = bindSns;
								getHandler().sendMessage(msg);
							} else// 授权失败
							{
								DialogUtils.showLongToast(SocialActivity.this,
										"微博账户关联失败，请稍后再试");
							}
						}
					});
		}
	}

	/**
	 * 绑定微信操作
	 */
	private void bindWeixin() {
		// Same flow as bindQQ but with type code 10. The WeChat id is read from "openid".
		if (statusWeixin.status == 1) {
			// 已绑定，执行解绑操作
			Message msg = new Message();
			BindSns bindSns = new BindSns();
			bindSns.sns_id = getString(statusWeixin.accountId);
			bindSns.action = 1;// 已绑定，执行解绑
			bindSns.type = 10;// 微信账号
			msg.what = REQUEST_SNSBIND;
			msg.obj = bindSns;
			getHandler().sendMessage(msg);
		} else if (statusWeixin.status == 0) {
			// 未绑定，授权
			ShareManager.getInstance().weixinLogin(this,
					new ShareManager.AuthCallback() {
						@Override
						public void onComplete(int status,
								Map<String, Object> info) {
							if (status == 200)// 授权成功，且获取开放者id,执行绑定操作
							{
								Message msg = new Message();
								BindSns bindSns = new BindSns();
								bindSns.sns_id = getString(info.get("openid"));
								bindSns.action = 0;// 未绑定，执行绑定
								bindSns.type = 10;// 微信账号
								msg.what = REQUEST_SNSBIND;
								msg.obj = bindSns;
								getHandler().sendMessage(msg);
							} else// 授权失败
							{
								DialogUtils.showLongToast(SocialActivity.this,
										"微信账户关联失败，请稍后再试");
							}
						}
					});
		}
	}

	/***
	 * 修改用户密码
	 * 
	 * @param old_passwd
	 *            原密码
	 * @param new_passwd
	 *            新密码
	 */
	private void changePassword(String old_passwd, String new_passwd) {
		// The result comes back as RESPONSE_PASSWD. The password dialog is dismissed only there,
		// on success, so after a failure it stays open with the typed values.
		final BaseHandler handler = new BaseHandler();
		Bundle params = new Bundle();
		String url = "http://api.sns-app.example:6060/password/reset.json";
		params.putString("current_password", old_passwd);
		params.putString("new_password", new_passwd);
		handler.request(this, url, params,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(RESPONSE_PASSWD,
										handler));
					}
				});

	}

	/**
	 * 获取手机的验证码
	 */
	private void getMobileVerify(String mobile) {
		// Asks the server for a verification code for the given number. The reply arrives as
		// RESPONSE_VERIFY and only produces a toast.
		final BaseHandler handler = new BaseHandler();
		Bundle params = new Bundle();
		String url = "http://api.sns-app.example:6060/mobile/verify.json";
		params.putString("mobile", mobile);
		params.putString("function", "20");
		params.putString("deviceid", EZApplication.channel);

		handler.request(this, url, params,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(RESPONSE_VERIFY,
										handler));
					}
				});
	}

	// 获得string，如果对象为空，返回空串
	private String getString(Object obj) {
		// Used for account ids from SnsStatus and from the authorization maps. For example, a null
		// openid becomes "" rather than "null".
		return null == obj ? "" : obj.toString();
	}

	/**
	 * Must run after setContentView, because it looks up the status TextViews. updateBindStatus
	 * and responseNotify later write to those fields.
	 */
	private void initUI() {
		((TextView) findViewById(R.id.title)).setText("账户管理");

		// 返回
		((LinearLayout) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		status_sina = (TextView) findViewById(R.id.status_sina);
		status_qq = (TextView) findViewById(R.id.status_qq);
		status_weixin = (TextView) findViewById(R.id.status_weixin);
		status_mobile = (TextView) findViewById(R.id.status_mobile);
		// 新浪微博
		findViewById(R.id.layout_sina).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every social row follows the same order. Null means the list has not
						// arrived, -1 refuses to unbind the main account, 1 asks for confirmation
						// before unbinding, and any other value binds at once.
						if (statusSina == null) {
							DialogUtils.showLongToast(SocialActivity.this,
									"绑定状态获取中请稍后再试");
						} else if (statusSina.status == -1) {
							DialogUtils
									.showLongToast(SocialActivity.this, "主账号不能解绑定");
						} else if (statusSina.status == 1) {// 绑定，解绑
							// The confirm button calls bindSina, which sees status 1 and sends the
							// unbind. Passing null for the cancel action leaves cancel with no
							// listener of its own.
							DialogUtils.showDialogAlert(SocialActivity.this,
									"确认", "确定要解除微博账号绑定吗？", "是的", "取消",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											bindSina();
										}
									}, null);
						} else {// 未绑定，点击绑定
							bindSina();
						}
					}
				});
		// QQ
		findViewById(R.id.layout_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusQQ == null) {
					DialogUtils.showLongToast(SocialActivity.this, "绑定状态获取中请稍后再试");
				} else if (statusQQ.status == -1) {
					DialogUtils.showLongToast(SocialActivity.this, "主账号不能解绑定");
				} else if (statusQQ.status == 1) {// 绑定，解绑
					DialogUtils.showDialogAlert(SocialActivity.this, "确认",
							"确定要解除QQ账号绑定吗？", "是的", "取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									bindQQ();
								}
							}, null);
				} else {// 未绑定，点击绑定
					bindQQ();
				}
			}
		});
		// 微信
		findViewById(R.id.layout_weixin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (statusWeixin == null) {
							DialogUtils.showLongToast(SocialActivity.this,
									"绑定状态获取中请稍后再试");
						} else if (statusWeixin.status == -1) {
							DialogUtils
									.showLongToast(SocialActivity.this, "主账号不能解绑定");
						} else if (statusWeixin.status == 1) {// 绑定，解绑
							DialogUtils.showDialogAlert(SocialActivity.this,
									"确认", "确定要解除微信账号绑定吗？", "是的", "取消",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											bindWeixin();
										}
									}, null);
						} else {// 未绑定，点击绑定
							bindWeixin();
						}
					}
				});
		// 手机
		findViewById(R.id.layout_mobile).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The mobile row has no unbind path. Any status other than -1 opens the
						// bind or change dialog.
						if (statusMobile == null) {
							DialogUtils.showLongToast(SocialActivity.this,
									"绑定状态获取中请稍后再试");
						} else if (statusMobile.status == -1) {
							DialogUtils
									.showLongToast(SocialActivity.this, "主账号不能解绑定");
						} else {// 绑定或修改手机号
							showMobileDialog();
						}
					}
				});
		// 密码
		findViewById(R.id.layout_passwd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A password change needs a bound number. An empty accountId on the mobile
						// status opens the mobile dialog instead of the password dialog.
						if (statusMobile == null) {
							DialogUtils.showLongToast(SocialActivity.this,
									"绑定状态获取中请稍后再试");
						}else if(StringUtils.isEmpty(statusMobile.accountId)){
							//用户没有绑定电话号码，不能进行密码修改
							showMobileDialog();
						}else 
						{// 修改密码
							showPasswdDialog();
						}
					}
				});
	}

	/**
	 * 处理解绑和绑定操作的返回操作，切换状态后需要重置预备状态
	 */
	private void responseNotify(BindSns bindSns) {

		// bindSns is the object SettingHandler returned for the bind request. Null gives a generic
		// failure toast and leaves all state unchanged.
		if (null == bindSns) {
			DialogUtils.showLongToast(this, "操作失败，错误未知");
			return;
		}
		// A new SnsStatus replaces the cached one, so the next click sees the flipped state.
		// Action 0 stores sns_id with status 1, and any other action clears the id with status 0.
		// Type codes other than 20, 10 and 30 change nothing.
		if (bindSns.type == 20)// 针对微博操作处理
		{
			statusSina = new SnsStatus();
			if (bindSns.action == 0)// 绑定成功
			{
				// 设置用户状态
				statusSina.status = 1;
				statusSina.accountId = bindSns.sns_id;
				statusSina.type = 20;
				// 更新UI
				status_sina.setText("已绑定");
				DialogUtils.showLongToast(this, "微博绑定成功");
			} else {// 解绑成功
				// 设置用户状态
				statusSina.status = 0;
				// After an unbind there is no id to keep, and the next click sees status 0 and
				// starts authorization again.
				statusSina.accountId = null;
				statusSina.type = 20;
				// 更新UI
				status_sina.setText("未绑定");
				DialogUtils.showLongToast(this, "解除绑定成功");
			}
		} else if (bindSns.type == 10)// 针对微信操作处理
		{
			statusWeixin = new SnsStatus();
			if (bindSns.action == 0)// 绑定成功
			{
				// 设置用户状态
				statusWeixin.status = 1;
				statusWeixin.accountId = bindSns.sns_id;
				statusWeixin.type = 10;
				// 更新UI
				status_weixin.setText("已绑定");
				DialogUtils.showLongToast(this, "微信绑定成功");
			} else {// 解绑成功
				// 设置用户状态
				statusWeixin.status = 0;
				statusWeixin.accountId = null;
				statusWeixin.type = 10;
				// 更新UI
				status_weixin.setText("未绑定");
				DialogUtils.showLongToast(this, "解除绑定成功");
			}
		} else if (bindSns.type == 30)// 针对qq操作处理
		{
			statusQQ = new SnsStatus();
			if (bindSns.action == 0)// 绑定成功
			{
				// 设置用户状态
				statusQQ.status = 1;
				statusQQ.accountId = bindSns.sns_id;
				statusQQ.type = 30;
				// 更新UI
				status_qq.setText("已绑定");
				DialogUtils.showLongToast(this, "QQ绑定成功");
			} else {// 解绑成功
				// 设置用户状态
				statusQQ.status = 0;
				statusQQ.accountId = null;
				statusQQ.type = 30;
				// 更新UI
				status_qq.setText("未绑定");
				DialogUtils.showLongToast(this, "解除绑定成功");
			}
		}
	}

	/**
	 * 绑定手机弹窗
	 */
	private void showMobileDialog() {
		// A fresh layout is inflated on every call, so the fields start empty. tel_id is pointed
		// at this dialog's phone field.
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.change_telephone, null);
		tel_id = (EditText) view.findViewById(R.id.tel_id);
		final EditText yanz_id = (EditText) view.findViewById(R.id.yanz_id);
		final EditText scr_id = (EditText) view.findViewById(R.id.scr_id);
		final EditText agian_scr_id = (EditText) view
				.findViewById(R.id.agian_scr_id);
		final TimeButton getYanz = (TimeButton) view.findViewById(R.id.get_yanz);
		getYanz.init((Bundle) null);
		getYanz.setCountingText("秒后重新获取").setIdleText("点击获取验证码").setDuration(60000L);
		getYanz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number must be exactly 11 characters. A 10-digit entry gets the same "不能为空"
				// toast as an empty field.
				if (tel_id.getText().toString().equals("")
						|| tel_id.getText().toString().length() != 11) {
					Toast.makeText(SocialActivity.this, "不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					getMobileVerify(tel_id.getText().toString());
				}
			}
		});
		((Button) view.findViewById(R.id.settingBackground))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// All four fields must be non-empty and the two passwords must match
						// before bindMobile runs. The dialog closes as soon as the request starts,
						// before the server answers.
						if (tel_id.getText().toString().equals("")
								|| yanz_id.getText().toString().equals("")
								|| scr_id.getText().toString().equals("")
								|| agian_scr_id.getText().toString().equals("")) {
							Toast.makeText(SocialActivity.this, "不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (!scr_id.getText().toString()
								.equals(agian_scr_id.getText().toString())) {
							Toast.makeText(SocialActivity.this, "两次输入的密码不一致",
									Toast.LENGTH_SHORT).show();
						} else {
							// 修改
							bindMobile(tel_id.getText().toString(), agian_scr_id
									.getText().toString(), yanz_id.getText()
									.toString());
							mobileDialog.dismiss();
						}
					}
				});
		((Button) view.findViewById(R.id.cancelBackground))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mobileDialog.dismiss();
					}
				});
		mobileDialog = DialogUtils.showViewDialog(this, view);
	}

	/**
	 * 修改密码弹窗
	 */
	private void showPasswdDialog() {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.reset_password, null);
		final EditText old_scr = (EditText) view.findViewById(R.id.old_scr);
		final EditText new_scr = (EditText) view.findViewById(R.id.new_scr);
		final EditText again_new = (EditText) view.findViewById(R.id.again_new);
		Button ok = (Button) view.findViewById(R.id.ok);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The empty check comes before the match check. The confirmation copy is the value
				// sent as the new password.
				if (new_scr.getText().toString().equals("")
						|| old_scr.getText().toString().equals("")
						|| again_new.getText().toString().equals("")) {

					DialogUtils.showShortToast(SocialActivity.this, "输入的密码不能为空");

				} else if (!new_scr.getText().toString()
						.equals(again_new.getText().toString())) {

					DialogUtils.showShortToast(SocialActivity.this, "两次输入的密码不一致");

				} else {
					changePassword(old_scr.getText().toString(), again_new
							.getText().toString());
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// Kept in the dialog field so that RESPONSE_PASSWD can dismiss it and clear the field
		// after a successful change.
		dialog = DialogUtils.showViewDialog(this, view);
	}

	/**
	 * 更新绑定状态,更新用户的手机号码绑定状态
	 */
	private void updateBindStatus(List<SnsStatus> snsList) {
		// A null or empty list changes nothing, so the statuses stay null and clicks keep showing
		// the loading toast. Entries are routed by type code, unknown codes are skipped, and a
		// later entry of the same type overwrites an earlier one.
		if (snsList != null && snsList.size() > 0) {
			for (int i = 0; i < snsList.size(); i++) {
				SnsStatus snsStatus = snsList.get(i);
				// Any status other than 0, including -1 for the main account, shows "已绑定".
				if (snsStatus.type == 20) {// 更新微博状态
					if (snsStatus.status == 0) {
						status_sina.setText("未绑定");
					} else {
						status_sina.setText("已绑定");
					}
					statusSina = snsStatus;
				} else if (snsStatus.type == 10) {// 更新微信状态
					if (snsStatus.status == 0) {
						status_weixin.setText("未绑定");
					} else {
						status_weixin.setText("已绑定");
					}
					statusWeixin = snsStatus;
				} else if (snsStatus.type == 30) {// 更新QQ状态
					if (snsStatus.status == 0) {
						status_qq.setText("未绑定");
					} else {
						status_qq.setText("已绑定");
					}
					statusQQ = snsStatus;
				} else if (snsStatus.type == 40) {// 更新手机号码状态
					// The mobile row shows the stored number whenever there is one, whatever the
					// status value is.
					if (!StringUtils.isEmpty(snsStatus.accountId)) {
						status_mobile.setText(snsStatus.accountId);
					} else {
						status_mobile.setText("未绑定");
					}
					statusMobile = snsStatus;
				}
			}
		}
	}

	/**
	 * 切换社交账号的绑定状态
	 */
	public void changeSnsStatus(BindSns bindSns) {
		// type and action are sent as decimal strings, for example QQ unbind gives type "30" and
		// action "1". The RESPONSE_SNSBIND branch later reads handler.getBindSns() and hands it to
		// responseNotify.
		final SettingHandler handler = new SettingHandler();
		Bundle args = new Bundle();
		args.putString("sns_id", bindSns.sns_id);
		args.putString("type", bindSns.type + "");
		args.putString("action", bindSns.action + "");
		handler.requestSnsBind(this, args, bindSns,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(RESPONSE_SNSBIND,
										handler));
					}
				});
	}

	/**
	 * 获取所有的社交列表
	 */
	public void getSnsList() {
		final SettingHandler handler = new SettingHandler();
		// No arguments are passed, and the request uses the application context rather than the
		// activity.
		Bundle args = null;
		handler.requestSnsList(getApplicationContext(), args,
				new BaseHandler.IRequestCallBack() {
					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(RESPONSE_SNSLIST,
										handler));
					}
				});
	}

	/**
	 * handle返回
	 */
	@Override
	public void handlerMessage(Message msg) {
		// Runs on the activity handler for every message posted in this class. Response cases cast
		// msg.obj to the handler that made the request. An empty error message means success;
		// otherwise the server's message is shown as a toast.
		SettingHandler handler = null;
		BaseHandler baseHandler = null;
		JSONObject json = null;
		switch (msg.what) {
		case RESPONSE_SNSLIST:// 更新绑定状态
			handler = (SettingHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				updateBindStatus(handler.getSnsList());
			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			break;
		// This is not a network reply. The bind methods post here so the bind request is started
		// from handlerMessage.
		case REQUEST_SNSBIND:// 绑定解绑
			changeSnsStatus((BindSns) msg.obj);
			break;
		case RESPONSE_SNSBIND:// 绑定
			handler = (SettingHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				responseNotify(handler.getBindSns());
			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			break;
		case RESPONSE_CHANGE:// 绑定手机修改
			baseHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(baseHandler.getErrorMsg())) {
				json = baseHandler.getRequest();
				// The success toast needs a "result" key, but the stored mobile status is updated
				// whenever no error is reported.
				if (null != json && json.has("result")) {
					{
						DialogUtils.showShortToast(this, "手机号关联成功");
					}
				}
				// 此处更新view 的绑定状态
				if(null != tel_id)
				{
					// Takes the number from the dismissed dialog's phone field, which still holds
					// the submitted text, and shows it in the mobile row.
					statusMobile.accountId = tel_id.getText().toString();
					statusMobile.status=1;
					status_mobile.setText(statusMobile.accountId);
				}
				
			} else {
				DialogUtils.showLongToast(this, baseHandler.getErrorMsg());
			}
			break;
		case RESPONSE_VERIFY:// 校验码
			baseHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(baseHandler.getErrorMsg())) {
				json = baseHandler.getRequest();
				if (null != json && json.has("result")) 
				{
						DialogUtils.showShortToast(this, "验证码已发送到您手机");
				}
			} else {
				DialogUtils.showLongToast(this, baseHandler.getErrorMsg());
			}
			break;
		case RESPONSE_PASSWD:// 修改密码
			baseHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(baseHandler.getErrorMsg())) {
				DialogUtils.showShortToast(this, "密码修改成功");
				// The dialog is dismissed and the field cleared only on success. Failures leave
				// the dialog open with only an error toast.
				if (null != dialog) {
					dialog.dismiss();
					dialog = null;
				}
			} else {
				DialogUtils.showLongToast(this, baseHandler.getErrorMsg());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the activity result to the Umeng SSO handler registered for this requestCode, so
		// third-party authorization can deliver its result. Request codes with no handler are
		// ignored.
		if (null != ShareManager.getInstance().getController()) {
			UMSsoHandler ssoHandler = ShareManager.getInstance()
					.getController().getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initUI looks up views. getSnsList then loads the statuses in
		// the background, and until its reply arrives every row click shows the loading toast.
		setContentView(R.layout.social_settings);
		initUI();
		getSnsList();
	}

	/**
	 * 绑定对象
	 */
	public class BindSns {
		/**
		 * The bind methods set these fields. sns_id is the third-party id, action 0 binds and 1
		 * unbinds, and type is 20 for Sina, 10 for WeChat or 30 for QQ.
		 */
		public String sns_id;
		public int action;
		public int type;
	}
}

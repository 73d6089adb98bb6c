/*
 * Drives one form that either registers a new account or resets a password. The mode is 0
 * (register) by default, or the intent's int extra "flag"; any non-zero value means reset.
 * onCreate wires the views and relabels the form for the mode, and in reset mode it hides the
 * nickname field. The code button checks the number and calls requestCode, and the submit button
 * runs submitForm, which validates and then calls register or resetPassword. Each request's
 * callback posts a Message with a what code (10000, 10005 or 10006) and its handler object, which
 * handlerMessage reads back.
 */
package com.lz.social.mine.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.social.model.LoginResult;
import com.lz.social.mine.TimeButton;
import com.lz.social.mine.handler.UserAuthHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.mine.RecomFriendActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.GobackView;

import org.json.JSONObject;

/**
 * 注册
 */
public class BravilinUserActivity extends BaseActivity{

	private Button submitButton;
	private GobackView backView;
	private EditText mobileInput;
	private EditText codeInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private TimeButton codeButton;
	private EditText nickInput;
	
	//标记跳转是注册 还是找回密码 0 注册 1密码
	private int mode = 0;
	
	/**
	 * 提交表单事件处理
	 */
	private void submitForm(){
		// Checks stop at the first failure. The four shared fields must be filled, then the
		// nickname in register mode only, then the password and its confirmation must match
		// exactly. For example, in reset mode an empty nickname still lets the request through.
		if(mobileInput.getText().toString().equals("") 
				|| codeInput.getText().toString().equals("") 
				|| passwordInput.getText().toString().equals("") 
				|| confirmInput.getText().toString().equals("")){
			Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
		}else if(nickInput.getText().toString().equals("") && mode == 0){
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		}else{
			if(mode == 0){
				if(!passwordInput.getText().toString().equals(confirmInput.getText().toString())){
					Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}else{
					Bundle params = new Bundle();
					params.putString("mobile", mobileInput.getText().toString());
					params.putString("identifying", codeInput.getText().toString());
					// The confirmation text is sent as the password, which after the equality
					// check is the same string as passwordInput.
					params.putString("password", confirmInput.getText().toString());
					params.putString("nick", nickInput.getText().toString());
					params.putString("deviceid", EZApplication.channel);
					register(params);
				}
			}else{
				if(!passwordInput.getText().toString().equals(confirmInput.getText().toString())){
					Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}else{
					// A reset sends only the mobile number, the new password and the code, with no
					// nickname or deviceid.
					Bundle params = new Bundle();
					params.putString("mobile", mobileInput.getText().toString());
					params.putString("password", confirmInput.getText().toString());
					params.putString("identifying", codeInput.getText().toString());
					resetPassword(params);
				}
			}
		}
	}
	
	/**
	 * 重新设置密码
	 * @param params
	 */
	private void resetPassword(Bundle params){
		final BaseHandler handler = new BaseHandler();
		handler.request(this, "http://api.service.example:6060/password/retrieve.json", params, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				// The handler itself travels as the message object so case 10006 can read its
				// error message and its JSON reply.
				getHandler().sendMessage(getHandler().obtainMessage(10006, handler));
				
			}
		});
	}
	
	
	/**
	 * 获取验证码事件处理
	 */
	private void requestCode(){
		final BaseHandler handler = new BaseHandler();
		Bundle params = new Bundle();
		params.putString("mobile", mobileInput.getText().toString());
		// The function value depends on the mode: "10" for register and "30" for any other mode.
		if(mode == 0){
			params.putString("function", "10");
		}else{
			params.putString("function", "30");
		}
		params.putString("deviceid", EZApplication.channel);
		handler.request(this, "http://api.service.example:6060/mobile/verify.json", params, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(10005, handler));
				
			}
		});
	}

	
	/**
	 * 注册
	 */
	private void register(Bundle params){
		// Registration goes through UserAuthHandler with the application context, and case 10000
		// later reads the profile from it.
		final  UserAuthHandler handler = new UserAuthHandler();
		handler.registerBravilin(getApplicationContext(), params, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(10000, handler));
			}
		});
	}
	
	private void goToRecommendFriends(){
		startOtherActivity(RecomFriendActivity.class, null, true);
	}
	

	@Override
	public void handlerMessage(Message msg) {
		switch(msg.what){
		case 10000:
			UserAuthHandler handler = (UserAuthHandler)msg.obj;
			// An empty error message means success: the profile is stored with
			// HttpUtil.saveuserinf, then the friend recommendation screen opens and this form
			// closes.
			if(StringUtils.isEmpty(handler.getErrorMsg())){
				LoginResult profile = handler.getProfile();
				HttpUtil.getInstance().saveuserinf(this, profile);
				goToRecommendFriends();
				this.finish();
			}else{
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			break;
		case 10005:
			BaseHandler baseHandler = (BaseHandler)msg.obj;
			if(StringUtils.isEmpty(baseHandler.getErrorMsg())){
				JSONObject jsonObject = baseHandler.getRequest();
				// Success is only announced for a JSON reply that has a "result" key; any other
				// reply shows nothing.
				if(jsonObject != null){
					if(jsonObject.has("result")){
						DialogUtils.showShortToast(this, "验证码已发送到您手机");
					}
				}
			}else{
				DialogUtils.showLongToast(this, baseHandler.getErrorMsg());
			}
			break;
		case 10006:
			baseHandler = (BaseHandler)msg.obj;
			if(StringUtils.isEmpty(baseHandler.getErrorMsg())){
				JSONObject jsonObject = baseHandler.getRequest();
				// The form closes only on a reply with a "result" key; otherwise the user stays on
				// it.
				if(jsonObject != null){
					if(jsonObject.has("result")){
						DialogUtils.showShortToast(this, "重新设置密码成功");
						this.finish();
					}
				}
			}else{
				DialogUtils.showLongToast(this, baseHandler.getErrorMsg());
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_view);
		
		if(getIntent() != null){
			mode = getIntent().getExtras().getInt("flag");
		}
		
		submitButton = (Button)findViewById(R.id.reg_bt);
		backView = (GobackView)findViewById(R.id.pic_back);
		mobileInput = (EditText)findViewById(R.id.tel_id);
		codeInput = (EditText)findViewById(R.id.yanz_id);
		passwordInput = (EditText)findViewById(R.id.scr_id);
		confirmInput = (EditText)findViewById(R.id.agian_scr_id);
		nickInput = (EditText)findViewById(R.id.nick_id);
		codeButton = (TimeButton)findViewById(R.id.get_yanz);
		
		// The code button gets the saved state first, then its before and after texts and a length
		// of 60000L.
		codeButton.restoreState(savedInstanceState);
		codeButton.setTextAfter("秒后重新获取").setTextBefore("点击获取验证码").setLength(60000L);
 
		if(mode == 0){
			submitButton.setText("注      册");
			passwordInput.setHint("密码(6～16位字母数字下划线)");
		}else{
			submitButton.setText("确      定");
			passwordInput.setHint("输入新密码(6～16位字母数字下划线)");
			nickInput.setVisibility(View.GONE);
		}
		
		codeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any number that is not exactly 11 characters long is rejected with the
				// empty-field toast, and stopTimer is called on the button before any request is
				// made.
				if(mobileInput.getText().toString().equals("") || mobileInput.getText().toString().length() != 11){
					Toast.makeText(BravilinUserActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
					codeButton.stopTimer();
				}else{
					requestCode();
				}
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitForm();
				
			}
		});
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BravilinUserActivity.this.finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		codeButton.release();
		super.onDestroy();
	}

	
}

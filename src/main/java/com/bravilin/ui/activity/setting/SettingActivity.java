/*
 * Settings hub whose rows each open another screen; the profile screen is started for a result so
 * a logout there closes this activity as well.
 */
package com.bravilin.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseActivity;

/**
 * 账号设置入口（我的页面右上角）：个人信息、账号与安全（第三方绑定、手机、密码）、意见反馈、关于。
 * 在个人信息里退出登录后，这里也一起关闭。
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Request code matched in onActivityResult to recognise the profile screen's result.
	 */
	private static final int REQUEST_PROFILE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);
		((TextView) findViewById(R.id.title)).setText("设置");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.layout_profile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(ProfileActivity.class, null, REQUEST_PROFILE);
			}
		});
		findViewById(R.id.layout_social).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(SocialActivity.class);
			}
		});
		findViewById(R.id.layout_feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(FeedbackActivity.class);
			}
		});
		findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(AboutActivity.class);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes only when the result is RESULT_OK with a "logout" extra set to true; backing out,
		// a null intent or a missing extra keeps this screen open.
		if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra("logout", false)) {
			finish();
		}
	}
}

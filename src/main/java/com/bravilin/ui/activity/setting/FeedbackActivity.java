/*
 * Lets the user type feedback and submit it to the server, then reports the outcome. The submit
 * button calls saveFeedback, which rejects short text and otherwise sends it through a BaseHandler
 * request. When the request calls back, the handler is passed as a message to handlerMessage. That
 * method shows a success toast when the request has no error message, or else the error itself.
 */
package com.bravilin.ui.activity.setting;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

public class FeedbackActivity extends BaseActivity {

	/**
	 * Message code used to route the request result into handlerMessage.
	 */
	private final static int RESPONSE_FEEDBACK = 10001;

	private EditText feedback;

	private void saveFeedback(String _feed) {
		// Text under five characters once trimmed, or null, is refused with a toast; example: a
		// message of two words and a few spaces, totalling four letters, is not sent.
		if (_feed == null || _feed.trim().length() < 5) {
			DialogUtils.showShortToast(this, "亲您再多写一点呗，至少5个字喔");
			return;
		} else {
			final BaseHandler handler = new BaseHandler();
			Bundle bundle = new Bundle();
			bundle.putString("feedback", _feed);
			// The text is sent under the key feedback.
			handler.request(this, "http://api.service.example:6060/user/feedback.json", bundle, new BaseHandler.IRequestCallBack() {
				public void doingCallBack() {
					// The finished BaseHandler rides in msg.obj so handlerMessage can read its
					// error message.
					getHandler().sendMessage(getHandler().obtainMessage(RESPONSE_FEEDBACK, handler));
				}
			});
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case RESPONSE_FEEDBACK:// 保存用戶反馈
			BaseHandler handler = (BaseHandler) msg.obj;
			// An empty error message means the server accepted the feedback.
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				DialogUtils.showLongToast(this, "我们已经收到您的反馈意见！");
			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("意见反馈");
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		feedback = (EditText) findViewById(R.id.feedback);
		TextView right_text = (TextView) findViewById(R.id.right_text);
		right_text.setText("提交");
		right_text.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFeedback(feedback.getText().toString());
			}
		});
	}
}

/*
 * A click sets endTime to elapsedRealtime plus length and disables the button. The tick Runnable
 * then reposts itself every second until the time is up, and stopTimer restores the idle text. The
 * caller's listener is stored apart and called after the timer starts. The static savedEndTime
 * hands an unfinished countdown from one instance's release to the next instance's restoreState.
 */
package com.lz.social.mine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 获取短信验证码的按钮：点击后开始倒计时，期间不可点击并显示"N秒后重新获取"，
 * 结束后恢复为可点击的提示文字。界面销毁时 release() 记下倒计时的结束时间，
 * 新界面 restoreState()/init() 时若未结束则接着倒计时。
 */
public class TimeButton extends Button implements View.OnClickListener {

	/** 上一个界面留下的倒计时结束时间 */
	private static long savedEndTime = 0;

	/**
	 * Countdown length in milliseconds, 60 seconds unless setLength changes it.
	 */
	private long length = 60 * 1000;
	private String textAfter = "秒后重新获取";
	private String textBefore = "点击获取验证码";
	private long endTime = 0;
	private View.OnClickListener mOnClickListener;
	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				stopTimer();
			} else {
				// Rounds up to whole seconds: 59001 ms left shows 60 and 1 ms shows 1, so 0 never
				// appears before stopTimer.
				setText((left + 999) / 1000 + textAfter);
				handler.postDelayed(this, 1000);
			}
		}
	};

	public TimeButton(Context context) {
		this(context, null);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers itself through super, because the override below only stores the caller's
		// listener.
		super.setOnClickListener(this);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// 先开始计时，监听里发现输入不对可以再 stopTimer()
		startTimer(length);
		if (mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
	}

	private void startTimer(long millis) {
		// Removing a pending tick first keeps a restart from running two tick chains.
		handler.removeCallbacks(tick);
		endTime = SystemClock.elapsedRealtime() + millis;
		setEnabled(false);
		// Runs once right away so the text changes without a one-second wait.
		tick.run();
	}

	/** 停止倒计时，恢复可点击 */
	public void stopTimer() {
		handler.removeCallbacks(tick);
		endTime = 0;
		setEnabled(true);
		setText(textBefore);
	}

	/** 接着上一个界面未结束的倒计时，否则显示初始文字 */
	public void restoreState(Bundle savedInstanceState) {
		long left = savedEndTime - SystemClock.elapsedRealtime();
		// Cleared so only the first restore after a release resumes the countdown.
		savedEndTime = 0;
		if (left > 0) {
			startTimer(left);
		} else {
			setText(textBefore);
		}
	}

	public void init(Bundle savedInstanceState) {
		restoreState(savedInstanceState);
	}

	/** 界面销毁时调用：记下倒计时并停止 */
	public void release() {
		// An idle button saves 0, so the next restore only shows the idle text.
		savedEndTime = endTime;
		handler.removeCallbacks(tick);
	}

	public TimeButton setTextAfter(String text) {
		this.textAfter = text;
		return this;
	}

	public TimeButton setCountingText(String text) {
		return setTextAfter(text);
	}

	public TimeButton setTextBefore(String text) {
		this.textBefore = text;
		// Only an idle button, with endTime 0, shows the new text now; a running countdown keeps
		// its own text.
		if (endTime == 0) {
			setText(text);
		}
		return this;
	}

	public TimeButton setIdleText(String text) {
		return setTextBefore(text);
	}

	public TimeButton setLength(long length) {
		this.length = length;
		return this;
	}

	public TimeButton setDuration(long length) {
		return setLength(length);
	}
}

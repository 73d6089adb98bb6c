/*
 * Builds the app's prompt dialogs, progress spinners and toasts on top of the dialog_prompt and
 * progress_dialog styles. Most showDialogPrompt overloads fill in defaults and forward to the
 * twelve-argument overload with a String message. The defaults are touch-outside cancelling on,
 * null text and listeners for unused buttons, and no dismiss listener. That overload inflates
 * prompt_dialog and shows the title only when it is not blank. It reveals the second and third
 * button rows only when their text is not blank. Each button click first dismisses the dialog and
 * then calls its listener, if one was given. The toast helpers go through the activity's UI
 * thread, so they can be called from any thread.
 */
package com.bravilin.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.R;

/**
 * 常用提示框
 */
public class DialogUtils {


	/**
	 * Empty body: calling it shows nothing and returns.
	 */
	public static void showAgreements(final Activity activity, final String filepath) {
	}


	/**
	 * 显示 TextViewDialog，自定义LayoutView
	 * @param context
	 * @param view
	 * @return Dialog
	 */
	public static Dialog showViewDialog(Context context, View view) {
		// The Back key can cancel this dialog, but a touch outside it cannot.
		final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		// Width fills the window; height follows the content.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// The caller's view is added as is. Callers keep the returned dialog so they can dismiss
		// it later.
		dialog.addContentView(view, layoutParams);		
		dialog.show();

		return dialog;
	}

	/**
	 * 显示 AlertDialog
	 * @param context
	 * @param title
	 * @param message
	 * @param ok
	 * @param cancel
	 * @param okOnClickListener
	 * @param cancelOnClickListener
	 */
	public static void showDialogAlert(Context context, String title, String message, String ok, String cancel, 
			android.view.View.OnClickListener okOnClickListener, android.view.View.OnClickListener cancelOnClickListener) {

		final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with a null parent because the view is attached later through addContentView
		// with its own layout params.
		View view = inflater.inflate(R.layout.dialog_view, null);

		TextView dialog_prompt_title = (TextView) view.findViewById(R.id.dialog_prompt_title);
		TextView dialog_content =  (TextView) view.findViewById(R.id.dialog_content);
		Button dialog_id_ok = (Button) view.findViewById(R.id.dialog_id_ok);
		Button dialog_id_cancel = (Button) view.findViewById(R.id.dialog_id_cancel);

		// A blank title hides the title view entirely rather than leaving an empty line.
		if (StringUtils.isBlank(title)) {
			dialog_prompt_title.setVisibility(View.GONE);
		} else {
			dialog_prompt_title.setText(title);
		}

		dialog_content.setText(message);

		// A button is made visible only when it has text; with blank text it keeps whatever
		// visibility the layout gives it.
		if (!StringUtils.isBlank(ok)) {
			dialog_id_ok.setVisibility(View.VISIBLE);
			dialog_id_ok.setText(ok);
		}

		// The handler is attached whether or not the button was made visible above. It dismisses
		// first, so the caller's listener runs after the dialog has begun closing.
		dialog_id_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (okOnClickListener != null)
					okOnClickListener.onClick(v);
			}
		});

		if (!StringUtils.isBlank(cancel)) {
			dialog_id_cancel.setVisibility(View.VISIBLE);
			dialog_id_cancel.setText(cancel);
		}

		dialog_id_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (cancelOnClickListener != null)
					cancelOnClickListener.onClick(v);
			}
		});

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		dialog.addContentView(view, layoutParams);		
		dialog.show();

	}

	/**
	 * 显示 PromptDialog,单个按钮，单个OnClick
	 * @param context
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param onClickListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			String title, String message,
			String buttontext, android.view.View.OnClickListener onClickListener) {

		// One-button form: the second and third texts and listeners are null, so those rows keep
		// their layout visibility, and a touch outside cancels.
		DialogUtils.showDialogPrompt(context, icon, true,
				title, message, 
				buttontext, 
				(String) null, null, 
				onClickListener, 
				null, null, null);

	}

	/**
	 * 显示 PromptDialog,2个按钮，OnClick
	 * @param context
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param onClickListener
	 * @param onClickListener2
	 */
	public static void showDialogPrompt(Context context, int icon,
			String title, String message,
			String buttontext, String buttontext2, 
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2) {

		// Two-button form with no third button and no dismiss listener; a touch outside cancels.
		DialogUtils.showDialogPrompt(context, icon, true, 
				title, message, 
				buttontext, 
				buttontext2, null, 
				onClickListener, 
				onClickListener2, 
				null, null);
	}

	/**
	 * 显示 PromptDialog,3个按钮，OnClick
	 * @param context
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param buttontext3
	 * @param onClickListener
	 * @param onClickListener2
	 * @param onClickListener3
	 */
	public static void showDialogPrompt(Context context, int icon,
			String title, String message,
			String buttontext, String buttontext2, String buttontext3,
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2,
			android.view.View.OnClickListener onClickListener3) {

		// Three-button form with touch-outside cancelling and no dismiss listener.
		DialogUtils.showDialogPrompt(context, icon, true, 
				title, message, 
				buttontext, 
				buttontext2, buttontext3, 
				onClickListener, 
				onClickListener2, 
				onClickListener3, 
				null);
	}


	/**
	 * 显示 PromptDialog,3个按钮，OnClick,OnDismiss
	 * @param context
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param buttontext3
	 * @param onClickListener
	 * @param onClickListener2
	 * @param onClickListener3
	 * @param onDismissListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			String title, String message,
			String buttontext, String buttontext2, String buttontext3,
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2,
			android.view.View.OnClickListener onClickListener3,
			DialogInterface.OnDismissListener onDismissListener) {

		// Same as the three-button form above, but the dismiss listener is passed through.
		DialogUtils.showDialogPrompt(context, icon, true, 
				title, message, 
				buttontext, 
				buttontext2, buttontext3, 
				onClickListener, 
				onClickListener2, 
				onClickListener3, 
				onDismissListener);
	}

	/**
	 * 显示 PromptDialog,单个按钮，OnClick,OnDismiss
	 * @param context
	 * @param icon
	 * @param canceledOnTouchOutside
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param onClickListener
	 * @param onDismissListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			boolean canceledOnTouchOutside,
			String title, String message,
			String buttontext,
			android.view.View.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener) {

		// The caller chooses touch-outside behaviour. Only the first button gets text and a
		// listener.
		DialogUtils.showDialogPrompt(context, icon, canceledOnTouchOutside, 
				title, message, 
				buttontext, 
				(String) null, null, 
				onClickListener, 
				null, 
				null, 
				onDismissListener);
	}


	/**
	 * 显示 PromptDialog,2个按钮，OnClick,OnDismiss
	 * @param context
	 * @param icon
	 * @param canceledOnTouchOutside
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param onClickListener
	 * @param onClickListener2
	 * @param onDismissListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			boolean canceledOnTouchOutside,
			String title, String message,
			String buttontext,
			String buttontext2,
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2,
			DialogInterface.OnDismissListener onDismissListener) {

		// Two-button form with caller-chosen touch-outside behaviour; the third button's text and
		// listener are null.
		DialogUtils.showDialogPrompt(context, icon, canceledOnTouchOutside, 
				title, message, 
				buttontext, 
				buttontext2, null, 
				onClickListener, 
				onClickListener2, 
				null, 
				onDismissListener);
	}	

	/**
	 * 显示 PromptDialog,3个按钮，OnClick,OnDismiss
	 * @param context
	 * @param icon
	 * @param canceledOnTouchOutside
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param buttontext3
	 * @param onClickListener
	 * @param onClickListener2
	 * @param onClickListener3
	 * @param onDismissListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			boolean canceledOnTouchOutside,
			String title, String message,
			String buttontext,
			String buttontext2,
			String buttontext3,
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2,
			android.view.View.OnClickListener onClickListener3,
			DialogInterface.OnDismissListener onDismissListener) {

		// With setCancelable(true) the Back key always closes the dialog. Back and outside touches
		// reach the dismiss listener but no button listener.
		final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

		if (onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		// The second and third buttons sit inside their own LinearLayouts, and it is those
		// wrappers whose visibility is switched below.
		View view = inflater.inflate(R.layout.prompt_dialog, null);

		ImageView dialog_prompt_icon = (ImageView) view.findViewById(R.id.dialog_prompt_icon);
		TextView dialog_prompt_title = (TextView) view.findViewById(R.id.dialog_prompt_title);
		TextView dialog_content =  (TextView) view.findViewById(R.id.dialog_content);
		Button dialog_id_ok = (Button) view.findViewById(R.id.dialog_id_ok);
		Button dialog_id_ignore = (Button) view.findViewById(R.id.dialog_id_ignore);
		Button dialog_id_cancel = (Button) view.findViewById(R.id.dialog_id_cancel);
		LinearLayout dialog_id_ignore_linearLayout = (LinearLayout) view.findViewById(R.id.dialog_id_ignore_);
		LinearLayout dialog_id_cancel_linearLayout = (LinearLayout) view.findViewById(R.id.dialog_id_cancel_);

		// A positive resource id is loaded into the icon view, which is then set GONE. An id of 0
		// leaves the icon view as the layout defines it.
		if (icon > 0) {
			dialog_prompt_icon.setImageResource(icon);
			dialog_prompt_icon.setVisibility(View.GONE); //不需要ICON
		}

		if (StringUtils.isBlank(title)) {
			dialog_prompt_title.setVisibility(View.GONE);
		} else {
			dialog_prompt_title.setText(title);
		}

		dialog_content.setText(message);

		// The first button always gets this text, even null, and this method never hides it.
		dialog_id_ok.setText(buttontext);

		dialog_id_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (onClickListener != null)
					onClickListener.onClick(v);
			}
		});

		// Example: buttontext2 "Cancel" makes its row visible with that label. Null or blank
		// leaves the row as the layout sets it.
		if (!StringUtils.isBlank(buttontext2)) {
			dialog_id_cancel_linearLayout.setVisibility(View.VISIBLE);
			dialog_id_cancel.setText(buttontext2);
		}

		dialog_id_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (onClickListener2 != null)
					onClickListener2.onClick(v);
			}
		});

		if (!StringUtils.isBlank(buttontext3)) {
			dialog_id_ignore_linearLayout.setVisibility(View.VISIBLE);
			dialog_id_ignore.setText(buttontext3);
		}

		// The third (ignore) button maps to onClickListener3, and the second (cancel) button to
		// onClickListener2 above.
		dialog_id_ignore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (onClickListener3 != null)
					onClickListener3.onClick(v);
			}
		});

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT);

		dialog.addContentView(view, layoutParams);		

		// show throws BadTokenException when the context's window is no longer valid, such as a
		// finished activity. The exception is logged and the dialog is not shown.
		try {

			dialog.show();

		} catch (WindowManager.BadTokenException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * 显示 PromptDialog,富文本内容，2个按钮，OnClick,OnDismiss,OnKey
	 * @param context
	 * @param icon
	 * @param canceledOnTouchOutside
	 * @param title
	 * @param message
	 * @param buttontext
	 * @param buttontext2
	 * @param onClickListener
	 * @param onClickListener2
	 * @param onDismissListener
	 * @param keyListener
	 */
	public static void showDialogPrompt(Context context, int icon,
			boolean canceledOnTouchOutside,
			String title, SpannableStringBuilder message,
			String buttontext,
			String buttontext2,
			android.view.View.OnClickListener onClickListener,
			android.view.View.OnClickListener onClickListener2,

			DialogInterface.OnDismissListener onDismissListener,
			DialogInterface.OnKeyListener keyListener) {

		// Built the same way as the String version, but the message can carry styled spans. A key
		// listener can see key events such as Back before the default handling. There is no third
		// button here.
		final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

		if (onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		if (keyListener != null) {
			dialog.setOnKeyListener(keyListener);
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.prompt_dialog, null);

		ImageView dialog_prompt_icon = (ImageView) view.findViewById(R.id.dialog_prompt_icon);
		TextView dialog_prompt_title = (TextView) view.findViewById(R.id.dialog_prompt_title);
		TextView dialog_content =  (TextView) view.findViewById(R.id.dialog_content);
		Button dialog_id_ok = (Button) view.findViewById(R.id.dialog_id_ok);
		LinearLayout dialog_id_cancel_linearLayout = (LinearLayout) view.findViewById(R.id.dialog_id_cancel_);
		Button dialog_id_cancel = (Button) view.findViewById(R.id.dialog_id_cancel);

		if (icon > 0) {
			dialog_prompt_icon.setImageResource(icon);
			dialog_prompt_icon.setVisibility(View.GONE); //不需要ICON
		}

		if (StringUtils.isBlank(title)) {
			dialog_prompt_title.setVisibility(View.GONE);
		} else {
			dialog_prompt_title.setText(title);
		}

		// setText with the builder keeps its spans, so styling and colours in the message are
		// shown.
		dialog_content.setText(message);

		dialog_id_ok.setText(buttontext);

		dialog_id_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (onClickListener != null)
					onClickListener.onClick(v);
			}
		});

		if (!StringUtils.isBlank(buttontext2)) {
			dialog_id_cancel_linearLayout.setVisibility(View.VISIBLE);
			dialog_id_cancel.setText(buttontext2);
		}

		dialog_id_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				if (onClickListener2 != null)
					onClickListener2.onClick(v);
			}
		});

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT);

		dialog.addContentView(view, layoutParams);		

		try {

			dialog.show();

		} catch (WindowManager.BadTokenException e) {
			LogUtils.e(e);
		}
	}	

	/**
	 * 显示 ProgressDialog
	 * @param context
	 * @param canceledOnTouchOutside
	 * @param TITLE
	 * @param MESSAGE
	 * @param onDismissListener
	 * @return ProgressDialog
	 */
	public static ProgressDialog showWaitProgressDialg(Context context, boolean canceledOnTouchOutside,
			String TITLE, String MESSAGE, DialogInterface.OnDismissListener onDismissListener) {
		ProgressDialog m_pDialog;

		// Spinner style shows no progress numbers. A blank title or message is skipped rather than
		// set.
		m_pDialog = new ProgressDialog(context, R.style.progress_dialog);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setCanceledOnTouchOutside(canceledOnTouchOutside); 

		if (!StringUtils.isBlank(TITLE)) {
			m_pDialog.setTitle(TITLE);
		} 
		if (!StringUtils.isBlank(MESSAGE)) {
			m_pDialog.setMessage(MESSAGE);
		} 

		if (onDismissListener != null)
			m_pDialog.setOnDismissListener(onDismissListener);

		// Returned after show so the caller can dismiss it when the work ends.
		m_pDialog.show();

		return m_pDialog;
	}

	public static void showLongToast(final Activity activity, final String text) {
		// runOnUiThread runs the toast at once when already on the UI thread; otherwise it posts
		// it there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showShortToast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 显示 PromptDialog,单个按钮，单个OnClick，不带状态图标
	 * @param context
	 * @param message
	 * @param onClickListener
	 * @param onDismissListener
	 */
	public static void showDialogPrompt(Context context, String message, final android.view.View.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {

		// Uses the prompt and ok string resources for the title and button, passes no icon, and a
		// touch outside does not cancel.
		DialogUtils.showDialogPrompt(context, 0, false,
				context.getResources().getString(R.string.prompt), message, context.getResources().getString(R.string.ok), 
				onClickListener,
				onDismissListener);

	}



}

/*
 * Static helpers for short user feedback. The two toast methods post to the activity's UI thread.
 * The two showDialogAlert overloads build the same prompt from the dialog_view layout, one from
 * strings and one from string resource ids. Both wire the ok and cancel buttons to dismiss the
 * dialog before calling the caller's listener, and both show the dialog without returning it.
 * showViewDialog wraps a caller's view in the same dialog style and returns the dialog so the
 * caller can close it later.
 */
package com.lz.imageview.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.R;
import com.lz.beauty.StringUtils;

public class DialogUtils {

    /**
     * 显示长时间的Toast
     *
     * @param activity
     * @param text
     */
    public static void showLongToast(final Activity activity, final String text) {
        // runOnUiThread lets this be called from a worker thread; on the UI thread the toast is
        // made at once, otherwise it is queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * 显示短时间的Toast
     *
     * @param activity
     * @param text
     */
    public static void showShortToast(final Activity activity, final String text) {
        // Same UI-thread hop as showLongToast; only the duration differs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }


    public static void showAgreements(final Activity activity, String url) {
    }


    /**
     * 显示提示框
     *
     * @param context
     */
    public static void showDialogAlert(Context context, String strTitle, String strMsg, String strOk, String strCancel, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        // A back press cancels the dialog but a touch outside does not; cancelling this way closes
        // it without calling either listener, since those run only from the buttons.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView msg = (TextView) view.findViewById(R.id.dialog_content);
        Button ok = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancel = (Button) view.findViewById(R.id.dialog_id_cancel);
        // A title that StringUtils.isNull rejects hides the title row with GONE, so it takes no
        // space.
        if (StringUtils.isNull(strTitle))
            title.setVisibility(View.GONE);
        else
            title.setText(strTitle);
        msg.setText(strMsg);
        // A button is made visible only when given text, otherwise it keeps the visibility set in
        // dialog_view; its click listener below is attached either way.
        if (!StringUtils.isNull(strOk)) {
            ok.setVisibility(View.VISIBLE);
            ok.setText(strOk);
        }
        // Dismissing first means the listener runs with the prompt already closed and receives the
        // clicked button as its view.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                if (okListener != null)
                    okListener.onClick(v);
            }
        });
        if (!StringUtils.isNull(strCancel)) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(strCancel);
        }
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onClick(v);
            }
        });
        // The inflated view gets full width and wraps its height, and is added only after all
        // texts and listeners are set.
        dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * 显示提示框(字符ID)
     *
     * @param context
     */
    public static void showDialogAlert(Context context, int strTitle, int strMsg, int strOk, int strCancel, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView msg = (TextView) view.findViewById(R.id.dialog_content);
        Button ok = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancel = (Button) view.findViewById(R.id.dialog_id_cancel);
        // -1 is the sentinel for a hidden title or button; any other value is passed to setText as
        // a string resource id.
        if (strTitle == -1)
            title.setVisibility(View.GONE);
        else
            title.setText(strTitle);
        // strMsg has no sentinel and must be a valid string resource id.
        msg.setText(strMsg);
        if (strOk != -1) {
            ok.setVisibility(View.VISIBLE);
            ok.setText(strOk);
        }
        // Same dismiss-then-notify order as the string overload.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                if (okListener != null)
                    okListener.onClick(v);
            }
        });
        if (strCancel != -1) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(strCancel);
        }
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onClick(v);
            }
        });
        dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * 显示View框
     *
     * @param context
     * @param view
     */
    public static Dialog showViewDialog(Context context, View view) {
        // The dialog is returned because nothing in the supplied view is wired to dismiss it; the
        // view must not already have a parent, as addContentView attaches it.
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }

}

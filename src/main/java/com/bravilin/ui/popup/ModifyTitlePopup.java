/*
 * Lets the user enter a magazine title in a focusable popup whose heading reads create or modify
 * depending on the type passed in. Pressing OK copies the edit text into magazine_title, hands it
 * to the listener in a Bundle under "title" and dismisses the popup. Pressing Cancel restores the
 * field to the last confirmed title and dismisses without notifying the listener.
 */
package com.bravilin.ui.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.R;

public class ModifyTitlePopup extends PopupWindow {

	public static final int TYPE_CREATE = 1;
	public static final int TYPE_MODIFY = 2;

	private Context mContext;
	private TextView m_title;
	private TextView m_cancel;
	private TextView m_ok;
	private EditText m_edit_title;

	MagazineMenuPopup.MyCompleteListener completeListener;

	/**
	 * TYPE_CREATE selects the create heading; any other value gets the modify heading.
	 */
	private int type;
	private String magazine_title = "";

	public ModifyTitlePopup(Context context, int type) {
		super(context);
		this.mContext = context;
		this.type = type;

		inflateView();
	}

	/**
	 * The listener is optional, but the popup is dismissed either way.
	 */
	private void complete() {
		if (completeListener != null) {
			Bundle data = new Bundle();
			data.putString("title", magazine_title);
			completeListener.onComplete(data);
		}
		dismiss();
	}

	private void findViewById(View view) {
		m_title = (TextView) view.findViewById(R.id.title);
		m_ok = (TextView) view.findViewById(R.id.ok);
		m_cancel = (TextView) view.findViewById(R.id.cancel);
		m_edit_title = (EditText) view.findViewById(R.id.et_magazine_title);
		m_edit_title.setText(magazine_title);
		// The cursor is placed after the last character, for example at index 5 for a five-letter
		// title.
		m_edit_title.setSelection(magazine_title.length());

		Resources resources = mContext.getResources();
		if (type == TYPE_CREATE) {
			m_title.setText(resources.getString(R.string.magazine_title_create));
		} else {
			m_title.setText(resources.getString(R.string.magazine_title_modify));
		}

		m_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored title changes only here, which is why Cancel can revert the field to
				// the last confirmed value.
				magazine_title = m_edit_title.getText().toString();
				complete();
			}
		});

		m_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 恢复原标题
				m_edit_title.setText(magazine_title);
				m_edit_title.setSelection(magazine_title.length());
				dismiss();
			}
		});
	}

	private void inflateView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_magazine_title, null);
		setContentView(view);

		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);

		findViewById(view);
	}

	public String getMagazineTitle() {
		return magazine_title;
	}

	public void setCompleteListener(MagazineMenuPopup.MyCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	/**
	 * A null title is ignored, so the previous title stays in both the field and the stored value.
	 */
	public void setMagazineTitle(String magazine_title) {
		if (magazine_title != null) {
			this.magazine_title = magazine_title;
			m_edit_title.setText(magazine_title);
			m_edit_title.setSelection(magazine_title.length());
		}
	}

}

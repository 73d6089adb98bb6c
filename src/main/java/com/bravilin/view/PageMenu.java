/*
 * Shows a full-screen popup menu with copy and delete entries and reports taps through callbacks.
 * setData inflates the menu layout and replaces any popup still showing. Each entry first
 * dismisses the popup, then passes an ItemBean to the IOnClickListener: id 0 for copy, id 1 for
 * delete. Listeners are read only when a tap or dismissal happens, so they may be set before or
 * after setData. The tag is kept for the caller and the menu does not use it.
 */
package com.bravilin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.R;

/**
 * 弹出菜单
 *
 */
public class PageMenu {

	private Context context = null;
	/**
	 * Null until setData runs; each call to setData replaces it.
	 */
	private PopupWindow mPopup = null;
	private IOnClickListener mOnClickListener = null;
	private Object tag;
	private IOnDismissListener mOnDismissListener = null;

	public PageMenu(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing before setData or after the popup has closed, since isShowing is then false.
	 */
	public void dismiss() {
		if (isShowing()) {
			mPopup.dismiss();
		}
	}

	public Object getTag() {
		return tag;
	}

	public boolean isShowing() {
		return (mPopup != null) && mPopup.isShowing();
	}

	/**
	 * view only anchors showAtLocation. The popup fills the screen from offset 0,0.
	 */
	public void setData(View view) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View popupwindow_calinder = layoutInflater.inflate(R.layout.page_menu,
				null);
		TextView btn_copy=(TextView) popupwindow_calinder.findViewById(R.id.btn_copy);
		TextView btn_del=(TextView) popupwindow_calinder.findViewById(R.id.btn_del);
		btn_copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup closes before the click callback runs, so the dismiss listener is
				// reached first.
				dismiss();
				ItemBean tag = new ItemBean();
				tag.setId(0);
				tag.setValue("复制");
				if (mOnClickListener != null) {
					mOnClickListener.onClick(btn_copy, tag);
				}
			}
		});
		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				ItemBean tag = new ItemBean();
				tag.setId(1);
				tag.setValue("删除");
				if (mOnClickListener != null) {
					mOnClickListener.onClick(btn_del, tag);
				}
			}
		});
		// A tap on the page_menu view closes the menu without any click callback.
		popupwindow_calinder.findViewById(R.id.page_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		// Closes a popup left by an earlier call, since the reference is about to be replaced and
		// dismiss could no longer reach it.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		mPopup = new PopupWindow(popupwindow_calinder,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopup.setContentView(popupwindow_calinder);
		mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.setAnimationStyle(R.style.popup_menu_anim);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
			}
		});
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.update();
		mPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
	}

	public void setIOnClickListener(IOnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public void setIOnDismissListener(IOnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Receives the tapped entry's view and a new ItemBean describing it.
	 */
	public interface IOnClickListener {
		public void onClick(View view, ItemBean itemBean);
	}

	public interface IOnDismissListener {
		public void onDismiss();
	}

	/**
	 * 菜单项
	 *
	 */
	public static class ItemBean {
		private int id;
		private String value;

		private int icon;
		/**
		 * setData sets only id and value, so its entries always carry this default color and icon
		 * 0.
		 */
		private int color =  Color.rgb(0,139,230);

		public int getColor() {
			return color;
		}

		public int getIcon() {
			return icon;
		}


		public int getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public void setColor(int color) {
			this.color = color;
		}
		public void setIcon(int icon) {
			this.icon = icon;
		}


		public void setId(int id) {
			this.id = id;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

}

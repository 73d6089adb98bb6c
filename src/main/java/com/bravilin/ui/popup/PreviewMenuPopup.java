/*
 * Shows the menu for the web page preview activity, with share, complaint and edit items. setFrom
 * decides which items are visible, based on the source URL and type. Share delegates to the
 * activity. Complaint opens a dialog sized to the screen width and to the screen height minus the
 * offset given by setTop. Every click closes the menu.
 */
package com.bravilin.ui.popup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lz.R;
import com.lz.imageview.ActionPopupBase;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.MainUtils;
import com.bravilin.view.ComplaintDialog;
import com.bravilin.view.MenuItemLayout;

public class PreviewMenuPopup extends ActionPopupBase {

	private WebpagePreview context;
	private ViewGroup conentView;
	private MenuItemLayout ly_share;
	private MenuItemLayout ly_complaint;
	private MenuItemLayout ly_edit;

	private ComplaintDialog complaintDialog;

	public PreviewMenuPopup(WebpagePreview context, View view) {
		super(view);
		this.context = context;
		onCreate();
	}

	private void initView() {
		ly_share = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_share);
		ly_complaint = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_complaint);
		ly_edit = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_edit);

		ly_share.setOnClickListener(clickListener);
		ly_complaint.setOnClickListener(clickListener);
		ly_edit.setOnClickListener(clickListener);
	}

	/**
	 * dismiss runs for any clicked item, including those with no case of their own.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.magazine_menu_share:

				context.magazineShare();

				break;
			case R.id.magazine_menu_complaint:

				// Each click creates a new dialog and replaces the reference, so dismissDialog
				// reaches only the most recent one.
				complaintDialog = new ComplaintDialog(context);
				complaintDialog.show();

				// The size is applied after show(). For example, a screen height of 1920 with
				// rectHeight 72 gives a dialog height of 1848.
				WindowManager.LayoutParams lp = complaintDialog.getWindow()
						.getAttributes();
				lp.width = MainUtils.wWidth;
				lp.height = MainUtils.wHeight - rectHeight;
				complaintDialog.getWindow().setAttributes(lp);

				break;
			default:
				break;
			}

			dismiss();
		}
	};

	/**
	 * Until setTop is called this stays 0, and the complaint dialog gets the full screen height.
	 */
	int rectHeight = 0;

	public void setTop(int Height) {
		rectHeight = Height;
	}


	public void dismissDialog() {

		if (complaintDialog != null) {
			complaintDialog.dismiss();
		}
	}


	@Override
	protected void onCreate() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		conentView = (ViewGroup) inflater.inflate(
				R.layout.pop_magazine_preview_menu, null);
		setContentView(conentView);
		initView();
	}

	/**
	 * In every case edit is hidden and share is shown. Complaint appears only for URLs starting
	 * with "http" and a type of "0" or "4", compared case-insensitively. For example, an http URL
	 * with type "4" shows complaint, while type "2" or a non-http URL hides it.
	 */
	public void setFrom(String src_url, String type) {

		if (src_url.startsWith("http")) {
			if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("4")) {
				ly_edit.setVisibility(View.GONE);
				ly_complaint.setVisibility(View.VISIBLE);
				ly_share.setVisibility(View.VISIBLE);
			} else if (type.equalsIgnoreCase("2")) {

				ly_edit.setVisibility(View.GONE);
				ly_complaint.setVisibility(View.GONE);
				ly_share.setVisibility(View.VISIBLE);
			} else {

				ly_edit.setVisibility(View.GONE);
				ly_complaint.setVisibility(View.GONE);
				ly_share.setVisibility(View.VISIBLE);
			}
		} else {

			ly_edit.setVisibility(View.GONE);
			ly_complaint.setVisibility(View.GONE);
			ly_share.setVisibility(View.VISIBLE);
		}
	}

	public void show(int posx, int posy) {
		showInTop(posx, posy);
	}

}

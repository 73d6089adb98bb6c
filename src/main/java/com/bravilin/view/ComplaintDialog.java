/*
 * Dialog that collects a complaint about a magazine page. The user picks one of three reasons,
 * enters a description and a phone number, and taps submit. submit() checks the input and passes
 * the reason text, description and number to the owning WebpagePreview's complaint method. Each
 * reason click checks that reason and unchecks the other two, so they act like radio buttons; the
 * first starts selected.
 */
package com.bravilin.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.util.DialogUtils;

public class ComplaintDialog extends Dialog
{
	/**
	 * Typed as WebpagePreview so submit() can call its complaint method; also used for toasts.
	 */
	private WebpagePreview mContext;
	// 投诉项目1
	CheckedViewLayout cly_project1;
	// 投诉项目2
	CheckedViewLayout cly_project2;
	// 投诉项目3
	CheckedViewLayout cly_project3;
	// 描述
	EditText edit_description;
	// 手机号码
	EditText edit_mobile;
	// 提交
	Button btn_submit;
	// 返回按钮
	GobackView back;

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			switch (arg0.getId())
			{
			case R.id.magazine_complaint_back:
				dismiss();
				break;
			case R.id.magazine_complaint_layout1:
				cly_project1.setOnChecked(true);
				cly_project2.setOnChecked(false);
				cly_project3.setOnChecked(false);
				break;
			case R.id.magazine_complaint_layout2:
				cly_project1.setOnChecked(false);
				cly_project2.setOnChecked(true);
				cly_project3.setOnChecked(false);
				break;
			case R.id.magazine_complaint_layout3:
				cly_project1.setOnChecked(false);
				cly_project2.setOnChecked(false);
				cly_project3.setOnChecked(true);
				break;
			case R.id.magazine_complaint_submit:
				submit();
				break;
			default:
				break;
			}
		}
	};

	public ComplaintDialog(WebpagePreview context)
	{
		super(context, R.style.FullDialog);
		mContext = context;
	}

	/**
	 * Must run after setContentView, since every lookup searches the inflated layout. The calls
	 * inside take an id, so they resolve to Dialog's findViewById(int), not this method.
	 */
	private void findViewById()
	{
		cly_project1 = (CheckedViewLayout) findViewById(R.id.magazine_complaint_layout1);
		cly_project2 = (CheckedViewLayout) findViewById(R.id.magazine_complaint_layout2);
		cly_project3 = (CheckedViewLayout) findViewById(R.id.magazine_complaint_layout3);
		edit_description = (EditText) findViewById(R.id.magazine_complaint_desc);
		edit_mobile = (EditText) findViewById(R.id.magazine_complaint_pnumber);
		btn_submit = (Button) findViewById(R.id.magazine_complaint_submit);
		back = (GobackView) findViewById(R.id.magazine_complaint_back);
		
		// The first reason starts checked, so submit() always finds a selection.
		cly_project1.setOnChecked(true);
		cly_project2.setOnChecked(false);
		cly_project3.setOnChecked(false);
		cly_project1.setOnClickListener(clickListener);
		cly_project2.setOnClickListener(clickListener);
		cly_project3.setOnClickListener(clickListener);
		btn_submit.setOnClickListener(clickListener);
		back.setOnClickListener(clickListener);
	}
	private void submit()
	{
		String complaint = "";
		// Sends the visible text of the checked reason; complaint stays "" only if none is
		// checked.
		if (cly_project1.isChecked())
			complaint = cly_project1.getText();
		else if (cly_project2.isChecked())
			complaint = cly_project2.getText();
		else if (cly_project3.isChecked())
			complaint = cly_project3.getText();
		String desc = edit_description.getText().toString();
		String mobile = edit_mobile.getText().toString();
		// Checks run in order: description, then phone present, then phone format. The first
		// failure shows a toast and nothing is sent.
		if (ImageUtils2.isEmpty(desc)) {
			DialogUtils.showShortToast(mContext, "请输入举报描述");
		} else if (ImageUtils2.isEmpty(mobile)) {
			DialogUtils.showShortToast(mContext, "请输入您的手机号码");
		} else if (!mobile.matches("[1][3-9]\\d{9}")) {
			DialogUtils.showShortToast(mContext, "请输入正确的手机号码");
		} else {
			// The dialog stays open after sending; only the back view dismisses it here.
			mContext.complaint(complaint, desc, mobile);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_magazine_complaint);
		findViewById();
	}
}

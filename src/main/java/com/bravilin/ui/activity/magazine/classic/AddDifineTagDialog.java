/*
 * Shows an edit field prefilled with a tag name. Confirming saves the typed name to the private
 * preferences file "defingTag" under "defineTagName", keeps it in currentName and marks the dialog
 * as defined before dismissing. Callers read the outcome through getDefineState and
 * getDefingTagName once it closes. Cancelling or pressing any key leaves the state false.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lz.R;

/**
 * 自定义标签对话框
 */
public class AddDifineTagDialog extends Dialog {

	private Context context;
	// 定义标签名
	private String currentName;
	private Button ok;
	private Button cancel;
	// 定制标签编辑框
	private EditText tagEdit;
	// 判断是否自定义标签
	private boolean isDefined;

	/**
	 * @param context
	 *            上下文环境
	 * @param tagName
	 *            标签名称
	 */
	public AddDifineTagDialog(Context context, String tagName) {
		// The dialog uses the ContentOverlay style instead of the default dialog theme.
		super(context, R.style.ContentOverlay);
		this.context = context;
		this.currentName = tagName;
	}

	public boolean getDefineState() {
		return isDefined;
	}
	
	public String getDefingTagName(){
		return currentName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tag_define);
		// An empty BitmapDrawable draws nothing, so the theme's window background is replaced and
		// only the layout's own background shows.
		this.getWindow().setBackgroundDrawable(new BitmapDrawable());
		this.ok = (Button) findViewById(R.id.tag_define_ok);
		this.cancel = (Button) findViewById(R.id.tag_define_cancel);
		this.tagEdit = (EditText) findViewById(R.id.tag_define_edit);
		this.tagEdit.setText(this.currentName);
		this.ok.setOnClickListener(listener);
		this.cancel.setOnClickListener(listener);
	}

	// 按键时取消自定义状态
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only back, clears the flag before default handling, so a dialog closed with
		// the back key reports "not defined".
		this.isDefined = false;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 点击事件响应
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tag_define_ok:
				currentName = tagEdit.getText().toString();
				SharedPreferences settings = context.getSharedPreferences("defingTag",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("defineTagName", currentName);
				// commit writes synchronously, so the name is stored before isDefined is set and
				// the dialog closes.
				editor.commit();
				isDefined = true;
				dismiss();
				break;
			case R.id.tag_define_cancel:
				isDefined = false;
				dismiss();
				break;

			default:
				break;
			}
		}

	};

	public void setCUrrentName(String current){
		this.currentName = current;
		// An empty name leaves the field untouched. Before onCreate, tagEdit is null and only
		// currentName changes; onCreate later copies it into the field.
		if(!"".equals(this.currentName) && this.tagEdit != null){
			this.tagEdit.setText(this.currentName);
		}
	}
}

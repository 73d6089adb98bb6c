/*
 * Builds one row of a share-target list from an inflated layout holding a logo, a check mark, a
 * title and a status text. setLogo picks the title from the logo drawable. setStatus shows the
 * check mark for none and selected, and a status text for sending, success and failed.
 * changeStatus maps an upload result code to a final status, but only while the row is sending.
 */
package com.lz.communityshare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;

/**
 * 分享列表 项  控件
 */

public class ShareLayout extends RelativeLayout {

	/** 分享状态 */
	public final int STATUS_NONE = 0;
	public final int STATUS_SELETED = 1;
	public final int STATUS_SENDING = 2;
	public final int STATUS_SUCCESS = 3;
	public final int STATUS_FAILED = 4;

	ImageView logoView;
	ImageView checkedView;
	TextView title;
	TextView statusView;

	/**
	 * Last value passed to setStatus; changeStatus reads it so that only sending rows react.
	 */
	int status = STATUS_NONE;
	/**
	 * Selection flag read by isChecked. setStatus sets it for none and selected; setChecked sets
	 * it directly and leaves the check image as it is.
	 */
	boolean checked = false;

	public ShareLayout(Context context) {
		super(context);

		this.initView(context);
	}

	public ShareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the item's views as children of this layout,
		// which lets the findViewById calls below find them.
		inflater.inflate(R.layout.share_image_layout_item, this);

		logoView = (ImageView) findViewById(R.id.share_layout_item_logo);

		checkedView = (ImageView) findViewById(R.id.share_layout_item_checked);
		title = (TextView) findViewById(R.id.share_layout_item_text);

		statusView = (TextView) findViewById(R.id.share_layout_item_status);
	}

	/**
	 * 设置分享状态 ，显示对应的状态
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
		switch (status) {
		case STATUS_NONE:
			checked = false;
			checkedView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			checkedView.setImageBitmap(null);
			break;
		case STATUS_SELETED:
			checked = true;
			checkedView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			checkedView.setImageResource(R.drawable.btn_check_buttonless_on);
			break;
		case STATUS_SENDING:
			// Only this case changes the enabled state; the other cases leave it as it is.
			this.setEnabled(false);
			checkedView.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.share_images_uploading);
			break;
		case STATUS_SUCCESS:
			checkedView.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.share_upload_sucess);
			break;
		case STATUS_FAILED:
			checkedView.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.share_upload_fail);
			break;
		}
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Acts only on a sending row. Result 0 gives success, -1 gives failed, and any other value
	 * returns the row to none; for example, changeStatus(5) clears the check and hides the status
	 * text. On any other status the call does nothing.
	 */
	public void changeStatus(int tmp) {
		if (status == STATUS_SENDING) {

			if (tmp == 0) {
				this.setStatus(STATUS_SUCCESS);
			} else if (tmp == -1) {
				this.setStatus(STATUS_FAILED);
			} else {
				this.setStatus(STATUS_NONE);
			}
		}
	}

	/**
	 * Keeps the title colour in step with the enabled state, darker grey when enabled and lighter
	 * grey when disabled, before passing the flag on.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			title.setTextColor(Color.rgb(0x47, 0x47, 0x47));
		} else {
			title.setTextColor(Color.rgb(0x97, 0x97, 0x97));
		}
		super.setEnabled(enabled);
	}

	/**
	 * 是否被选中
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * 设置LOGO
	 * 
	 * @param id
	 */
	public void setLogo(int id) {
		this.logoView.setImageResource(id);
		// The title follows the logo resource id; an id not listed here keeps the title the row
		// already had.
		switch (id) {
		case R.drawable.share_logo_alvetia:
			title.setText("分享到影像微博");
			break;
		case R.drawable.share_logo_qq:
			title.setText(R.string.share_2qq);
			break;
		case R.drawable.share_logo_qzone:
			title.setText(R.string.share_2qzone);
			break;
		case R.drawable.share_logo_sharemore:
			title.setText(R.string.share_more);
			break;
		case R.drawable.share_logo_sina:
			title.setText(R.string.share_2sina);
			break;
		case R.drawable.share_logo_tencent:
			title.setText(R.string.share_2tencent);
			break;
		case R.drawable.share_logo_weixin:
			title.setText(R.string.share_2weixin);
			break;
		case R.drawable.share_logo_weixin_timeline:
			title.setText(R.string.share_2weixin_timeline);
			break;
		default:
			break;
		}
	}

}

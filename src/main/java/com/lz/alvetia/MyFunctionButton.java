/*
 * Button that changes its text color and top icon while pressed, picking the icons by its view id.
 * On ACTION_DOWN each listed id gets orange text (254, 73, 2) and a pressed drawable; on ACTION_UP
 * or ACTION_CANCEL it goes back to gray (71, 71, 71) and its normal drawable. The four tab
 * buttons, net_album, local_album, process_manager and alvetia_setting, skip that reset while
 * their tab is the current one in PhotoHostActive.tabHost, so the selected tab stays highlighted.
 * Ids not listed keep their look, and the event always goes on to Button for click handling.
 */
package com.lz.alvetia;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.lz.R;
import com.lz.imageview.PhotoHostActive;

/**
 * 功能按钮，按下时改变文字颜色和图标
 */
public class MyFunctionButton extends Button {

	public MyFunctionButton(Context context) {
		super(context);

	}

	public MyFunctionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// Both switches must list the same ids with matching drawables, or a button that is
			// pressed and released keeps the wrong icon.
			switch (this.getId()) {
			case R.id.home:
				this.setTextColor(Color.rgb(254, 73, 2));
				// Arguments are left, top, right and bottom resource ids, where 0 means none, so
				// only the top icon is set, at its intrinsic size.
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_4, 0,0);
				break;
			case R.id.local_delete:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_2, 0,0);
				break;
			case R.id.local_edit:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_beauty_checked, 0,0);
				break;
			case R.id.local_share:
			// Both share ids fall through to one branch and use the same pair of icons.
			case R.id.local_prview_share:

				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_share_2, 0,0);
				break;
			case R.id.local_preview_edit:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_beauty_checked, 0,0);
				break;
			case R.id.local_preview_delete:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_2, 0,0);
				break;
				
				
			case R.id.img_preview_edit:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_beauty_checked, 0,0);
				break;
			case R.id.img_prview_download:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.image_save2, 0,0);
				break;
			case R.id.net_album:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,	R.drawable.share_album_3, 0, 0);
				break;
			case R.id.local_album:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,	R.drawable.local_album_3, 0, 0);
				break;
			case R.id.process_manager:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.down_weibo_4, 0, 0);
				break;
			case R.id.alvetia_setting:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.alvetia_setting_click, 0, 0);
				break;
			default:
				break;
			}

		}
		// ACTION_MOVE and other actions match neither check and leave the look unchanged; a
		// cancelled touch is reset here just like a release.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			switch (this.getId()) {
			case R.id.home:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_3, 0,0);
				break;
			case R.id.local_delete:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_1, 0,0);
				break;
			case R.id.local_edit:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.main_beauty, 0,0);
				break;
			case R.id.local_share:
			case R.id.local_prview_share:

				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_share_1, 0,0);
				break;
			case R.id.local_preview_edit:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,	R.drawable.main_beauty, 0,0);
				break;
			case R.id.local_preview_delete:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_delete_1, 0,0);
				break;
				
			case R.id.img_preview_edit:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.main_beauty, 0,0);
				break;
			case R.id.img_prview_download:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.image_save1, 0,0);
				break;
			case R.id.net_album:
				// PhotoHostActive.tabHost is read statically, so it must be assigned before any
				// tab button is released; the comparison uses the current tab's tag string.
				if (!PhotoHostActive.tabHost.getCurrentTabTag().equals("net_album")) { // keep the pressed look while this tab is current
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.share_album_4, 0,0);
				}
				break;
			case R.id.local_album:
				if (!PhotoHostActive.tabHost.getCurrentTabTag().equals("local_album")) { // keep the pressed look while this tab is current
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.local_album_4, 0,0);
				}
				break;
			case R.id.process_manager:
				// Same rule as the other tab buttons: the process_manager button keeps orange text
				// and down_weibo_4 while its tab is current.
				if (!PhotoHostActive.tabHost.getCurrentTabTag().equals("process_manager")) {
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.down_weibo_3, 0,0);
				}
				break;
			case R.id.alvetia_setting:
				// The button stays pressed while the alvetia_setting tab is current.
				if (!PhotoHostActive.tabHost.getCurrentTabTag().equals("alvetia_setting")) {
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alvetia_setting, 0,0);
				}
				break;
			default:
				break;
			}

		}
		return super.onTouchEvent(event);
	}

}

/*
 * Activity that shows a single fixed layout and hands back and menu key presses to its parent
 * activity.
 */
package com.lz.alvetia;

import android.os.Bundle;
import android.view.KeyEvent;

import com.lz.R;
import com.lz.beauty.ParentActivity;

public class RadioWeiboPicActivity extends ParentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.radioweibo_pic);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys go to getParent(), so this activity must run embedded in a parent; other keys
		// use the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return getParent().onKeyDown(keyCode, event);
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return getParent().onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
		
	}
	

}

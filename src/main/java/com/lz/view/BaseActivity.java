/*
 * Base activity that gives subclasses empty menu hooks. While IsShowQuitHints is true, the back
 * key calls AppUtil.QuitHintDialog instead of its default handling.
 */
package com.lz.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lz.imageview.AppUtil;

/**
 * 
 *			- - - - - - - - - - 功能说明 - - - - - - - - - -
 * 此类用于创建共性处理,如按返回键等
 * 
 */
public class BaseActivity extends Activity {
	//IsShowQuitHints用于判断是否弹出返回键提示框
	public boolean IsShowQuitHints = true;
	@Override
	//此函数用于创建菜单(子类中使用)
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	//此函数在子类中用于菜单响应
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	@Override
	//判断返回键返回是否是退出应用
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if( IsShowQuitHints ){
				AppUtil.QuitHintDialog(BaseActivity.this);
				// Returning true consumes the key, so the default back action does not run; other
				// keys go to super.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}

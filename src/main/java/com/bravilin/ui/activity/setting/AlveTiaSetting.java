/*
 * Runs the settings screen, where each table row opens a dialog or another screen. The
 * device-settings and auto-push rows first ask for a host password and call login on a background
 * thread. The login result comes back to the UI thread as message codes through the static
 * SettingHandler. Image quality and file sort preferences are read in onCreate and written back
 * when a new choice is picked. Dialog show listeners post a delayed message that reopens the click
 * gate, so handler must be created in onCreate before any row is clicked; onDestroy clears it.
 */
package com.bravilin.ui.activity.setting;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.imageview.FileListActive;
import com.lz.imageview.LocalListActive;
import com.lz.imageview.download.StorageRootsFinder;
import com.dravorio.pintu.PintuFolderSelectActivity;
import com.lz.share.DeviceClient;
import com.bravilin.BaseActivity;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StorageUtils;
import com.bravilin.view.AutoPushDialog;
import com.bravilin.view.FileListDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class AlveTiaSetting extends BaseActivity {

	/**
	 * Static so the background login thread and the show listeners reach the live screen's
	 * handler; it is null before onCreate and after onDestroy.
	 */
	public static SettingHandler handler = null;
	/**
	 * True from onCreate until onDestroy, so other code can tell whether this screen is open.
	 */
	public static boolean settingacticity = false;
	ArrayList<File> filelist = new ArrayList<File>();
	/**
	 * Click gate: 1 while a dialog opened by a row is coming up, 0 again once a show listener's
	 * delayed -2 message arrives, 500 ms after the dialog appears.
	 */
	int clicktime = 0;

	TableRow autoPush;
	TableRow ezSet;
	TableRow sortSet;
	TableRow puzzle;
	TableRow editSet;
	TableRow saveSet;
	AlertDialog.Builder checkBuilder;
	

	DeviceClient alveTia = EZApplication.shareManager;
	Dialog dialog;
	ProgressDialog progress;

	/**
	 * settingType chooses what a successful login opens: 0 leads to a device settings screen, 1 to
	 * the auto-push dialog (see message 9).
	 */
	int contentTop = 0, settingType = 0;

	boolean newVersion = false;
	/**
	 * imgQuality is the checked index of the quality dialog (0 high, 1 middle, 2 low); sortType is
	 * the checked index of the sort list, loaded in onCreate.
	 */
	int imgQuality = 1, sortType = -1;

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ignore clicks while a dialog is still opening
			if (clicktime == 1) {
				return;
			}
			switch (v.getId()) {
			case R.id.st_your_alvetia_setting:
				clicktime = 1;
				settingType = 0;
				showLoginDialog();
				break;
			case R.id.st_edit_view_setting:
				editViewSetting();
				break;
			// The gate is set after the sort dialog is built; its choiceShowListener reopens it.
			case R.id.st_setting_sort:
				sortTypeSetting();
				clicktime = 1;
				break;
			case R.id.st_puzzle:
				Intent intent = new Intent(AlveTiaSetting.this, PintuFolderSelectActivity.class);
				startActivity(intent);
				ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case R.id.st_auto_push:
				clicktime = 1;
				settingType = 1;
				showLoginDialog();
				break;
			case R.id.pic_back:
				finish();
				break;
			case R.id.st_setting_save:
				clicktime = 1;
				// filelist holds the candidate save folders built in onCreate or rebuilt by
				// message 3.
				FileListDialog contentDialog = new FileListDialog(AlveTiaSetting.this, filelist);
				contentDialog.setOwnerActivity(AlveTiaSetting.this); // its toasts show on this screen
				contentDialog.setOnShowListener(showListener);
				contentDialog.setTitle(R.string.select_sdcard);
				contentDialog.show();
				// Window size is applied after show(), because the window's attributes are set up
				// when the dialog is shown.
				WindowManager.LayoutParams lp = contentDialog.getWindow().getAttributes();
				lp.width = MainUtils.wWidth;
				lp.height = MainUtils.wHeight;
				contentDialog.getWindow().setAttributes(lp);
				break;
			}

		}
	};

	/**
	 * Single-choice quality dialog with the current imgQuality checked.
	 */
	private void editViewSetting() {
		String[] quality_text = { getText( R.string.quality_high ).toString(), getText( R.string.quality_middle ).toString(), getText( R.string.quality_low ).toString() };

		Builder builder = new AlertDialog.Builder( this ).setTitle( R.string.edit_view_setting ).setSingleChoiceItems( quality_text, imgQuality, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// Only a different choice is saved and closes the dialog; tapping the checked item
				// leaves it open. Example: imgQuality 1, tap 0, so 0 is stored under
				// edit_view_setting and the dialog closes.
				if ( imgQuality != which ) {
					SharedPreferences sp = getSharedPreferences( "alvetia_sdk_setting_storage", Context.MODE_PRIVATE );
					Editor editor = sp.edit();
					editor.putInt( "edit_view_setting", which );
					editor.commit();
					dialog.dismiss();
				}
				imgQuality = which;
			}
		} );
		Dialog dialog = builder.create();
		dialog.setOnShowListener( showListener );
		dialog.show();

	}

	/**
	 * Opens a mail composer whose body ends with the client version, card version, device model
	 * and Android release, for the user to describe the problem above.
	 */
	private void feedback(){
		try {
			Uri uri = Uri.parse("mailto:" + "sales@vendor.example");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.alvetia_feedback) );
			String clientVersion = PhoneInfoUtils.getAppVersion(AlveTiaSetting.this);
			SharedPreferences sp = getSharedPreferences("carddata", Context.MODE_PRIVATE);
			// Null when no card version was ever stored; string concatenation then writes the text
			// null into the mail body.
			String netVersion =	sp.getString("cardVersion", null);
			String model = Build.MODEL;
			String os = Build.VERSION.RELEASE;
			String message = "\n\n\n\n\n\n--------------------------------\n"
					+ getResources().getString(R.string.client_version) + clientVersion + "\n"
					+ getResources().getString(R.string.card_version) + netVersion + "\n"
					+ getResources().getString(R.string.device_model) + model + "\n"
					+ getResources().getString(R.string.android_version) + os;
			it.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(it);
		} catch (Exception e) {
			DialogUtils.showShortToast(AlveTiaSetting.this, getResources().getText(R.string.mail_binding).toString());
		}
	}

	/**
	 * Checks the password, then runs the blocking login call off the UI thread while the progress
	 * spinner shows.
	 */
	private void login( final String pwd ) {
		if ( pwd == null || pwd.toString().length() <= 0 ) {
			DialogUtils.showShortToast( this, getString( R.string.host_login_failed ) );
			return;
		}
		// Outside debugMode, login stops here with a connection error toast and no request is
		// made.
		if ( !EZApplication.debugMode ) {
			DialogUtils.showShortToast( AlveTiaSetting.this, getString( R.string.net_error_connect_alvetia ) );
			return;
		}
		progress.setMessage( getResources().getString( R.string.save_setting_waiting ) );
		progress.show();
		Runnable loginTask = new Runnable() {
			@Override
			public void run() {
				// Result codes map to handler messages: 0 gives 9 (success), -1 gives -9 (wrong
				// password), -2 gives -10 (another user logged in); any other code sends nothing
				// and the spinner stays up.
				int res = alveTia.login(pwd);
				// Read once into a local so a concurrent onDestroy that clears handler cannot
				// cause a null dereference between the check and the send.
				SettingHandler currentHandler = handler;
				if ( currentHandler == null ) {
					return;
				}
				if ( res == 0 ) {
					currentHandler.sendMessage( currentHandler.obtainMessage( 9 ) );
				} else if ( res == -1 ) {
					currentHandler.sendMessage( currentHandler.obtainMessage( -9 ) );
				} else if ( res == -2 ) {
					currentHandler.sendMessage( currentHandler.obtainMessage( -10 ) );
				}
			}
		};
		new Thread( null, loginTask, "login" ).start();
	}

	/**
	 * Builds the password dialog in code: a hint line, a masked input field and a show-password
	 * box stacked vertically.
	 */
	private void showLoginDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		TextView cy = new TextView(this);
		cy.setLayoutParams( layoutParams );
		cy.setText(R.string.host_password_default);
		cy.setTextSize(15);
		cy.setPadding(5, 5, 5, 5);
		final EditText edit = new EditText(this);
		edit.setLayoutParams( layoutParams );
		edit.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		final InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
		edit.setOnFocusChangeListener( new OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if ( hasFocus ) {
					// Forces the soft keyboard up as soon as the field gains focus.
					imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS );
				}
			}
		} );
		CheckBox checkBox = new CheckBox(this);
		checkBox.setLayoutParams( layoutParams );
		checkBox.setText( R.string.show_password );
		checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
				} else {
					edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				}
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				Selection.setSelection( edit.getText(), edit.getText().length() );
			}
		} );
		panel.addView(cy );
		panel.addView( edit );
		panel.addView( checkBox );
		dialog = new AlertDialog.Builder(this).setTitle( R.string.input_host_password ).setView( panel ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				// The keyboard is hidden on both buttons so it does not stay up after the dialog
				// closes.
				imm.hideSoftInputFromWindow( edit.getWindowToken(), 0 );
				login( edit.getText().toString() );
			}
		} ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow( edit.getWindowToken(), 0 );
			}
		} ).create();
		dialog.setOnShowListener( showListener );
		// On screens of 240x320 or smaller the window pans rather than resizes, keeping the field
		// visible above the keyboard.
		if ( width <= 240 && height <= 320 ) {
			dialog.getWindow().setSoftInputMode( android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		}
		dialog.show();
	}

	/**
	 * Sort dialog: any tap closes it, and only a new choice is saved.
	 */
	private void sortTypeSetting() {
		String[] sortArray = getResources().getStringArray( R.array.file_sort_text );
		Builder builder = new AlertDialog.Builder( this ).setSingleChoiceItems( sortArray, sortType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if ( sortType != which ) {
					SharedPreferences sp = getSharedPreferences( "filesort", Context.MODE_PRIVATE );
					Editor editor = sp.edit();
					editor.putInt( "type", which );
					editor.commit();
					// Both file list screens are flagged so they re-sort on their next showing.
					LocalListActive.sortChanged = true;
					FileListActive.sortChanged = true;
					sortType = which;
				}
				dialog.dismiss();
			}
		} );
		Dialog dialog = builder.create();
		dialog.setOnShowListener( choiceShowListener );
		dialog.show();
	}

	/**
	 * Shared by most dialogs on this screen: 500 ms after showing, message -2 resets clicktime so
	 * rows respond again.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow( DialogInterface dialog ) {
			handler.sendMessageDelayed( handler.obtainMessage( -2 ), 500 );
		}
	};

	/**
	 * Same click-gate reset as showListener, used by the sort dialog, which also looks up the
	 * dialog's title divider.
	 */
	DialogInterface.OnShowListener choiceShowListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow( DialogInterface dialog ) {
			handler.sendMessageDelayed( handler.obtainMessage( -2 ), 500 );
			Dialog dialog2 = (Dialog) dialog;
			int dividerID = dialog2.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
			View divider = dialog2.findViewById( dividerID );
			if ( divider != null ) {
				int color = divider.getId();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);

		autoPush = (TableRow) findViewById(R.id.st_auto_push);
		ezSet = (TableRow) findViewById(R.id.st_your_alvetia_setting);
		editSet = (TableRow) findViewById(R.id.st_edit_view_setting);
		saveSet = (TableRow) findViewById(R.id.st_setting_save);
		sortSet = ( TableRow )findViewById( R.id.st_setting_sort );
		puzzle = ( TableRow ) findViewById( R.id.st_puzzle );

		// Row clicks all go through the one click listener, which switches on the view id.
		settingacticity = true;
		autoPush.setOnClickListener(click);
		ezSet.setOnClickListener(click);
		editSet.setOnClickListener(click);
		saveSet.setOnClickListener(click);
		sortSet.setOnClickListener( click );
		puzzle.setOnClickListener(click);

		findViewById(R.id.st_setting_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays true when a connection query throws, so the help page is not opened.
				boolean isWifiUnconnected = true;
				try{
					if (EZApplication.debugMode){
						int mode = alveTia.getConnectionMode();
						// In debugMode help opens only when connection mode is 1 and the config
						// flag is set.
						isWifiUnconnected = mode != 1 || !alveTia.checkConfigFlag();
					} else {
						isWifiUnconnected = false;
					}
				}catch(Exception e){}
				if (isWifiUnconnected){
					if (EZApplication.adHubEnabled){
						DialogUtils.showShortToast(AlveTiaSetting.this, "请连接外网后再查看使用帮助");
					}else{
						DialogUtils.showShortToast(AlveTiaSetting.this, getResources().getString(R.string.check_wifi_unconnected));
					}
				}else{
					Intent intent = new Intent(AlveTiaSetting.this, SimpleWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("weburl", "http://api.service.example:6060/system/ezhelp.action");
					bundle.putString("title", getResources().getString(R.string.help));
					intent.putExtras(bundle);
					startActivity(intent);
					ScreenSize.setSize( R.anim.in_from_right, R.anim.out_to_left );
				}
			}
		});
		findViewById(R.id.st_setting_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedback();
			}
		});
		findViewById(R.id.st_setting_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundled privacy page opens only outside debugMode; in debugMode the row does
				// nothing.
				if (!EZApplication.debugMode) {
					Intent intent = new Intent(AlveTiaSetting.this, SimpleWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("weburl", "file:android_asset/privacy_statement.html");
					bundle.putString("title", getResources().getString(R.string.privacy));
					intent.putExtras(bundle);
					startActivity(intent);
					ScreenSize.setSize( R.anim.in_from_right, R.anim.out_to_left );
				}
			}
		});
		// With adHubEnabled the About row is hidden and gets no listener.
		if (!EZApplication.adHubEnabled){
			findViewById(R.id.st_about_us).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startOtherActivity(AboutActivity.class);
				}
			});
			findViewById(R.id.st_about_us).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.st_about_us).setVisibility(View.GONE);
		}

		// Created once here and reused by login and by every message case that dismisses it.
		progress = new ProgressDialog( this );
		progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		progress.setMessage( getResources().getString( R.string.save_setting_waiting ) );
		SharedPreferences sp = getSharedPreferences( "alvetia_sdk_setting_storage", Context.MODE_PRIVATE );
		// Defaults: quality 1 (middle) and sort index 3 when nothing has been stored yet.
		imgQuality = sp.getInt( "edit_view_setting", 1 );
		newVersion = sp.getBoolean( "alvetia_sdk_setting_new_version", false );

		sp = getSharedPreferences( "filesort", Context.MODE_PRIVATE );
		sortType = sp.getInt( "type", 3 );

		// Must exist before any dialog shows, since the show listeners post to it.
		handler = new SettingHandler();

		// filelist keeps the same order as pendingFiles, with "/alveTia" appended to each root. An
		// empty pendingFiles gives an empty list.
		for (int i = 0; i < EZApplication.pendingFiles.size(); i++) {
			// Example: on SDK 19 with roots [A, B, C], filelist becomes [A/alveTia,
			// extCache/alveTia, C/alveTia].
			if( EZApplication.sdkVersion >= 19 && i == 1){
				// Android 4.4 以上使用应用缓存目录代替第二个存储卡
				File cacheDir = new File(StorageUtils.getExtSDCacheDir(AlveTiaSetting.this), "/alveTia");
				filelist.add(cacheDir);
			} else{
				File dir = new File(EZApplication.pendingFiles.get(i), "/alveTia");
				filelist.add(dir);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Cleared so a login thread that finishes later drops its result instead of posting to a
		// destroyed screen.
		handler = null;
		settingacticity = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page end and pause are paired with the page start and resume calls in onResume for
		// analytics page tracking.
		MobclickAgent.onPageEnd("SettingPage");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Rect rect = new Rect();
		Window window = getWindow();
		View wdecor = window.getDecorView();
		wdecor.getWindowVisibleDisplayFrame(rect);
		// Records the top of the visible window frame, the space taken by the status bar, once the
		// window gains or loses focus.
		contentTop = rect.top;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Runs on the UI thread that created it in onCreate and turns message codes into UI changes.
	 */
	public class SettingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// result 1 shows a Wi-Fi toast and 2 or 3 show checkBuilder's dialog when one is
				// set; the spinner is closed whatever the result.
				int result = -1;
				try {
					result = msg.getData().getInt("result");
				} catch (Exception e) {
				}
				if (result == 1) {
					DialogUtils.showShortToast(AlveTiaSetting.this, getString(R.string.check_wifi_unconnected));
				} else if (result == 2) {
					if (null != checkBuilder)
						checkBuilder.create().show();
				} else if (result == 3) {
					if (null != checkBuilder)
						checkBuilder.create().show();
				}

				if (progress.isShowing())
					progress.dismiss();
				break;
			case 2:
				finish();
				break;

			case 3:
				// Rescans storage roots and rebuilds filelist, appending /alveTia to every root
				// with no SDK 19 substitution for index 1.
				EZApplication.pendingFiles = StorageRootsFinder.findStorageRoots();
				filelist.clear();
				for (int i = 0; i < EZApplication.pendingFiles.size(); i++) {
					File dir = new File(EZApplication.pendingFiles.get(i), "/alveTia");
					filelist.add(dir);
				}
				break;

			case 9:
				progress.dismiss();
				DialogUtils.showShortToast(AlveTiaSetting.this, getString(R.string.host_login_ok));
				if (settingType == 0) {
					// Connection mode 0 opens card settings and mode 1 opens the other settings
					// screen; any other mode opens nothing after the success toast.
					if ( alveTia.getConnectionMode() == 0 ) {
						startActivity( new Intent( AlveTiaSetting.this, CardSettingActivity.class ) );
					} else if ( alveTia.getConnectionMode() == 1 ) {
						startActivity( new Intent( AlveTiaSetting.this, PandoraSetting.class ) );
					}
				} else {
					// settingType 1: the auto-push dialog is shown at the full width and height
					// stored in MainUtils.
					AutoPushDialog autoDialog = new AutoPushDialog(AlveTiaSetting.this);
					autoDialog.show();
					WindowManager.LayoutParams lp = autoDialog.getWindow().getAttributes();
					lp.width = MainUtils.wWidth;
					lp.height = MainUtils.wHeight;
					autoDialog.getWindow().setAttributes(lp);
				}
				break;
			// Posted by the show listeners to reopen the click gate.
			case -2:
				clicktime = 0;
				break;
			case -9:
				progress.dismiss();
				DialogUtils.showShortToast(AlveTiaSetting.this, getString(R.string.host_login_failed));
				break;
			case -10:
				progress.dismiss();
				DialogUtils.showShortToast(AlveTiaSetting.this, getString(R.string.anotherUserHasLogin));
				break;
			}
		}
	}

}

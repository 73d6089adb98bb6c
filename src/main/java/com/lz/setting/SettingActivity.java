/*
 * Runs the app's settings screen, where each table row opens a dialog, a dialog-style window or
 * another activity. The shared click listener lets only one row open at a time through clicktime,
 * and SettingHandler clears it with message -2 about 500 ms after a dialog shows or an activity
 * starts. Cache clearing, card login and version checking run on worker threads and report back by
 * posting a message code to the static handler. The handler is read into a local and null-checked
 * in those threads, and onDestroy nulls it so late results are dropped. The image-quality choice
 * and the new-version flag live in the private preferences file "alvetia_sdk_setting_storage".
 */
package com.lz.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.ParentActivity;
import com.lz.communityshare.GobackView;
import com.lz.alvetia.MainActivity;
import com.lz.alvetia.WelcomeActivity;
import com.lz.imageview.AppUtil;
import com.lz.imageview.download.ExternalStorage;
import com.lz.imageview.share.NetworkChecked;
import com.lz.share.AlveTia;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The rows are wired to one listener in onCreate, and the inner SettingHandler carries worker
 * results and click resets back to the main thread.
 */
public class SettingActivity extends ParentActivity {
	
	GobackView back;
	
	TextView pic_center_title;
	
	/**
	 * Each row's view id selects a case in the click listener's switch.
	 */
	TableRow autoPush;
	TableRow ezSet;
	TableRow clearCache;
	TableRow editSet;
	TableRow saveSet;
	TableRow focus;
	TableRow feedback;
	TableRow recomm;
	TableRow help;
	
	/**
	 * Static so worker threads can post to it without holding the activity; it is replaced in
	 * onCreate and set to null in onDestroy.
	 */
	public static SettingHandler handler = null;
	
	ProgressDialog progress;
	AlertDialog.Builder checkBuilder;
	
	Dialog dialog;
	
	
	/**
	 * True from onCreate until onDestroy, so other code can tell whether this screen exists.
	 */
	public static boolean settingacticity = false;
	
	/**
	 * Holds one "ez Share" folder per storage location, in the same order as
	 * EZApplication.storagelist; onCreate fills it and handler message 3 rebuilds it.
	 */
	ArrayList<File> filelist = new ArrayList<File>();
	
	/**
	 * 1 while a row's dialog or activity is opening, 0 when clicks are accepted again.
	 */
	int clicktime = 0;
	
	AlveTia alveTia = EZApplication.alveTia;
	
	/**
	 * Top of the window's visible frame in pixels, which ConcernDialog receives; it stays 0 until
	 * a focus change has measured it.
	 */
	int contentTop = 0;
	/**
	 * 1 when login was started from the auto-push row and 0 from the card-setting row; message 9
	 * reads it to decide what opens after a successful login.
	 */
	int settingType = 0;
	boolean newVersion = false;
	boolean ischecking = false;
	
	/**
	 * Index into the high/middle/low quality list; it defaults to 1, the middle entry, when
	 * nothing is stored.
	 */
	int imgQuality = 1;
	
	
	
	/**
	 * Handles every row and the back button; each case either resets clicktime itself or relies on
	 * a later -2 message to do so.
	 */
	private View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// ignore further clicks until the opened dialog/activity resets clicktime
			if(clicktime == 1)return;
			clicktime = 1;
			switch(view.getId()){
				case R.id.pic_back:
					SettingActivity.this.finish();
					break;
				case R.id.st_your_alvetia_setting:
				case R.id.st_auto_push:
					// Both rows share the password dialog, and the id they were reached from is
					// kept so the handler can pick the follow-up after login.
					settingType = view.getId() == R.id.st_auto_push ? 1 : 0;
					showLoginDialog();
					break;
				case R.id.st_clean_cache:
					// Asks for confirmation first; Cancel only dismisses, and the show listener
					// has already reset clicktime.
					dialog = new AlertDialog.Builder(SettingActivity.this)
                    .setTitle(R.string.clear_cache)
                    .setMessage(R.string.clear_cache_confirm)
                    .setPositiveButton(R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    // The spinner stays up until handler message 0 dismisses it
                                    // after the background clear finishes.
                                    progress.setMessage(getResources()
                                            .getString(R.string.clear_cache_waiting));
                                    progress.show();
                                    // A throwaway WebView is built only to clear the shared
                                    // WebView cache, history and form data, and any failure there
                                    // still lets the file cache clear go ahead.
                                    try {
                                        WebView wv = new WebView(SettingActivity.this);
                                        wv.clearCache(true);
                                        wv.clearHistory();
                                        wv.clearFormData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Clearing files runs off the main thread, and message 0
                                    // without a result bundle reads as result 0, so the handler
                                    // only dismisses the progress dialog.
                                    Runnable viewOrders = new Runnable() {
                                        @Override
                                        public void run() {
                                            
                                            AppUtil.clearCache(SettingActivity.this);
                                            SettingHandler currentHandler = handler;
                                            if(currentHandler != null) currentHandler.sendMessage(currentHandler.obtainMessage(0));
                                                
                                        }
                                    };
                                    Thread orderThread = new Thread(
                                            null, viewOrders,
                                            "MagentoBackground");

                                    orderThread.start();

                                }
                            }).setNegativeButton(R.string.cancel,
                            null).create();
					// The show listener schedules the clicktime reset once the dialog is visible.
					dialog.setOnShowListener(showListener);
			        dialog.show();
			        break;
				case R.id.st_edit_view_setting:
					editViewSetting();
					break;
				case R.id.st_setting_save:
					// The storage folder picker gets the current filelist, so a rebuild through
					// message 3 affects only pickers opened afterwards.
					FileListDialog fileListDialog = new FileListDialog(SettingActivity.this, filelist);
		        	fileListDialog.setOnShowListener(showListener);
		        	fileListDialog.setTitle(R.string.select_sdcard);
		        	fileListDialog.show();
		        	// Attributes are changed after show() so the window already exists, and it is
		        	// sized to the display size stored in MainActivity.
		        	WindowManager.LayoutParams layoutParams = fileListDialog.getWindow().getAttributes();
		        	layoutParams.width = MainActivity.displayWidth;
		        	layoutParams.height = MainActivity.displayHeight;
		        	fileListDialog.getWindow().setAttributes(layoutParams);
					break;
				case R.id.st_focus:
					// If no focus change has happened yet, the visible frame is measured now so
					// the dialog does not receive a top of 0.
					if(contentTop == 0){
						onWindowFocusChanged(true);
		        	}
					
					ConcernDialog concernDialog = new ConcernDialog(SettingActivity.this, null, contentTop);
		        	concernDialog.setOnShowListener(showListener);
		        	concernDialog.show();
		        	WindowManager.LayoutParams wl = concernDialog.getWindow().getAttributes();
		        	wl.width = MainActivity.displayWidth;
		        	wl.height = MainActivity.displayHeight;
		        	concernDialog.getWindow().setAttributes(wl);
		        	break;
				case R.id.st_feedback:
					feedback();
					break;
				case R.id.st_help:
					Intent intent1 = new Intent(SettingActivity.this, WelcomeActivity.class);
		        	intent1.putExtra("webpage", "help");
		 			startActivity(intent1);
		 			// No dialog shows here, so the clicktime reset is posted directly after
		 			// starting the help page.
		 			handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
		        	break;
				// For example the recommend row (st_recommend) has no case of its own, so it lands
				// here and clicks are accepted again at once.
				default:
					clicktime = 0;
					break;
			}
		}
	};
	
	/**
	 * Shared by every dialog opened from this screen; clicktime returns to 0 half a second after
	 * the dialog appears.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
        	handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
        }
	};
	
	@Override	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		back = (GobackView)findViewById(R.id.pic_back);
        back.setOnClickListener(click);
        pic_center_title = (TextView)findViewById(R.id.pic_center_title);
        pic_center_title.setText(R.string.setting_tab);
        
        autoPush = (TableRow)findViewById(R.id.st_auto_push);
        ezSet = (TableRow)findViewById(R.id.st_your_alvetia_setting);
        clearCache=(TableRow)findViewById(R.id.st_clean_cache);
        editSet = (TableRow)findViewById(R.id.st_edit_view_setting);
        saveSet = (TableRow)findViewById(R.id.st_setting_save);
        focus = (TableRow)findViewById(R.id.st_focus);
        feedback=(TableRow)findViewById(R.id.st_feedback);
        recomm=(TableRow)findViewById(R.id.st_recommend);
        help=(TableRow)findViewById(R.id.st_help);
        
        
		// Set before the handler exists, so other code may see the flag while handler is still the
		// previous value or null.
		settingacticity = true;
		
		autoPush.setOnClickListener(click);
		ezSet.setOnClickListener(click);
		clearCache.setOnClickListener(click);
		editSet.setOnClickListener(click);
		saveSet.setOnClickListener(click);
		focus.setOnClickListener(click);
		feedback.setOnClickListener(click);
		recomm.setOnClickListener(click);
		help.setOnClickListener(click);
		
		// A single progress dialog is reused for saving, cache clearing, login and version checks,
		// with only its message changed each time.
		progress = new ProgressDialog(SettingActivity.this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getResources().getString(R.string.save_setting_waiting));

		// Restores the last chosen quality index and the flag that checkNewVersion sets when a
		// newer version was found.
		SharedPreferences ssp = getSharedPreferences("alvetia_sdk_setting_storage", Context.MODE_PRIVATE);
		imgQuality = ssp.getInt("edit_view_setting", 1);
		newVersion = ssp.getBoolean("alvetia_sdk_setting_new_version", false);
		
        // Replaces any handler left by an earlier instance, so later worker results go to this
        // activity.
        handler = new SettingHandler();
        
        // Example: with two storage locations on KitKat or later, index 0 becomes "<location 0>/ez
        // Share" and index 1 becomes "<external SD cache dir>/ez Share".
        for(int i=0;i<EZApplication.storagelist.size();i++){
        	// on KitKat and later the second storage is only writable through the app's external cache dir
        	if(EZApplication.apiVersion >= Build.VERSION_CODES.KITKAT && i == 1){
        		File file=new File(StorageUtils.getExtSDCacheDir(this),"/ez Share");
            	filelist.add(file);
        	}
        	else {
        		File file=new File(EZApplication.storagelist.get(i),"/ez Share");
            	filelist.add(file);
        	}
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Measures the visible display frame; its top is the space taken by the status bar above
		// the content.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		contentTop = frame.top;
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void editViewSetting() {
		// The list order fixes the stored value: 0 high, 1 middle, 2 low.
		String[] quality = {getText(R.string.quality_high).toString(), getText(R.string.quality_middle).toString(), getText(R.string.quality_low).toString()};
    	final Dialog ab = new AlertDialog.Builder(SettingActivity.this)
    	.setTitle(R.string.edit_view_setting)
    	.setSingleChoiceItems(quality, imgQuality, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface arg0, int arg1) {
    			// Only a changed choice is saved and closes the dialog, so tapping the already
    			// selected entry leaves it open.
    			if(imgQuality != arg1) {
    				SharedPreferences.Editor editor = getSharedPreferences("alvetia_sdk_setting_storage", Context.MODE_PRIVATE).edit();
    				editor.putInt("edit_view_setting", arg1);
    				editor.commit();
    				arg0.dismiss();
    			}
    			imgQuality = arg1;
    		}
    	})
	    .create();
    	ab.setOnShowListener(showListener);
    	ab.show();
	}
	
	/**
	 * Builds the password prompt in code: a hint text, a password field that forces the soft
	 * keyboard when focused, and a show-password checkbox.
	 */
	private void showLoginDialog() {
		DisplayMetrics dm = new DisplayMetrics(); 
		//取得窗口屬性 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		//窗口的宽度 
		final int screenWidth = dm.widthPixels; 
		final int screenHeight = dm.heightPixels;
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        TextView tv34 = new TextView(this);
		tv34.setLayoutParams(lp);
		tv34.setText(R.string.host_password_default);
		tv34.setTextSize(15);
		tv34.setPadding(5, 5, 5, 5);
		
		final EditText et5 = new EditText(this);
		et5.setLayoutParams(lp);
		et5.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et5.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		final InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		et5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// SHOW_FORCED keeps the keyboard up even when the field gets focus without a
					// direct touch.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		final CheckBox cb5 = new CheckBox(this);
		cb5.setLayoutParams(lp);
		cb5.setText(R.string.show_password);
		cb5.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switching between visible and hidden password input types changes how the field
				// is shown, and the cursor is then moved back to the end of the text.
				if(isChecked) {
					et5.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
				else {
					et5.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}

				//使用Selection.setSelection为光标指定位置。
				Selection.setSelection(et5.getText(), et5.getText().length());
			}
		});
 
		linearLayout.addView(tv34);
		linearLayout.addView(et5);
		linearLayout.addView(cb5);
		
		dialog = new AlertDialog.Builder(this)
    	.setTitle(R.string.input_host_password)
    	.setView(linearLayout)
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			// The keyboard opened with SHOW_FORCED is hidden here before the password is
    			// handed to login.
    			imm.hideSoftInputFromWindow(et5.getWindowToken(), 0); 
    			login(et5.getText().toString());
    		}
    	})
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			imm.hideSoftInputFromWindow(et5.getWindowToken(), 0); 
    		}
    	})
    	.create();
        dialog.setOnShowListener(showListener);
		// On screens no larger than 240x320 the window pans instead of resizing, so the keyboard
		// does not squeeze the small layout.
		if(screenWidth <= 240 && screenHeight <= 320) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		dialog.show();
	}
	
	/**
	 * Checks the input and the connection on the main thread, then runs the card login on a worker
	 * thread and maps its result to a message code.
	 */
	private void login(final String auth) {
		// An empty password goes straight to the login-failed toast without contacting the card.
		if(auth != null && auth.toString().length() > 0) {
			// Without a connection a toast is shown and no thread starts.
			if(EZApplication.isAlveTia == false) {
				EZApplication.ezToast.setText(R.string.net_error_connect_alvetia);
	 			EZApplication.ezToast.show();
	 		}
	 		else {
	 			progress.setMessage(getResources().getString(R.string.save_setting_waiting));
				progress.show();
	 			Runnable login = new Runnable() {
					@Override
					public void run() {
						// shareLogin blocks, so it runs here; 0 maps to message 9, -1 to -9 and -2
						// to -10.
						int res = alveTia.shareLogin(auth);
						SettingHandler handler = SettingActivity.handler;
						// A null handler means the activity was destroyed while logging in, so the
						// result is dropped.
						if(handler == null) return;
						if(res == 0) {
							handler.sendMessage(handler.obtainMessage(9));
							
						}
						else if(res == -1) {
							handler.sendMessage(handler.obtainMessage(-9));
						}
						else if(res == -2) {
							handler.sendMessage(handler.obtainMessage(-10));
						}
					}
	 			};
	 			Thread thread = new Thread(null, login, "login");
			    thread.start();
	 		}
		}
		else {
			EZApplication.ezToast.setText(R.string.host_login_failed);
 			EZApplication.ezToast.show();
		}
	}
	
	/**
	 * Opens a mail composer whose body ends with the client version, card version, device model
	 * and Android release, then frees clicks again after 500 ms.
	 */
	private void feedback() {
		try {
        	Uri uri= Uri.parse("mailto:feedback@vendor.example");
        	Intent intent=new Intent(Intent.ACTION_SENDTO,uri);
        	intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.alvetia_feedback));
        	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        	String storedVersion = preference.getString("version", "");
        	// Only the part before the first ':' is shown as client version; an empty stored
        	// string gives an empty first part.
        	String[] spStr = storedVersion.split(":");
        	alveTia.shareVersion();
        	
        	String vers = getSharedPreferences("carddata", Context.MODE_PRIVATE).getString("cardVersion", null);
        	// The leading blank lines leave room for the user's text above the separator line.
        	String content = new StringBuilder("\n\n\n\n\n\n--------------------------------\n").
        			append(getResources().getString(R.string.client_version)).append(spStr[0]).append("\n").
        			append(getResources().getString(R.string.card_version)).append(vers).append("\n").
        			append(getResources().getString(R.string.device_model)).append(Build.MODEL).append("\n").
        			append(getResources().getString(R.string.android_version)).append(Build.VERSION.RELEASE).toString();
        	intent.putExtra(Intent.EXTRA_TEXT, content);
        	SettingActivity.this.startActivity(intent);
        } catch (Exception e) {
        	EZApplication.ezToast.setText(R.string.mail_binding);
			EZApplication.ezToast.show();
        }
    	// Sent whether or not a mail app opened, since the catch above only shows a toast.
    	handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
	}
	
	/**
	 * Runs on a worker thread: fetches the version file, compares its first line with the
	 * installed version code, prepares checkBuilder, and posts message 0 with result 1, 2 or 3.
	 */
	private void checkNewVersion() {
		Message msg = new Message();
		msg.what = 0;
		Bundle data = new Bundle();
		int result;
		HttpURLConnection myConn = null;
		BufferedReader reader = null;
		
		try {
			NetworkChecked nwc = NetworkChecked.getInstance(this);
			// Without internet access no request is made and result 1 makes the handler show the
			// not-connected toast.
			if(nwc.internetEnable()) {
				myConn = (HttpURLConnection) new URL(EZApplication.versionURL).openConnection();
				// Connecting and reading the body are each limited to 3000 ms.
				myConn.setConnectTimeout(3000);
				myConn.setReadTimeout(3000);
	            InputStream inputstream = myConn.getInputStream();
	            InputStreamReader inputStreamReader = new InputStreamReader(
	                    inputstream, "UTF-8");
	            reader = new BufferedReader(inputStreamReader);
	            String line = "";
	            ArrayList<String> versionLines = new ArrayList<String>();
	            while ((line = reader.readLine()) != null) {
	            	versionLines.add(line);
	            }
	            
	            // An empty file leaves newGuide at -1, which is never greater than a version code,
	            // so the result is 3.
	            int newGuide = -1;
				int nowGuide = -1;
				
				if(versionLines.size() > 0) {
					// A non-numeric first line throws, and the catch below turns it into result 1.
					newGuide = Integer.valueOf(versionLines.get(0));
				}
				nowGuide = Integer.valueOf(AppUtil.GetVersionCode(this));
				
				// Example: a file whose first line is 12 with the installed code 11 gives result
				// 2; with the installed code 12 the result is 3.
				if(newGuide > nowGuide) {
					SharedPreferences.Editor editor = getSharedPreferences("alvetia_sdk_setting_storage", Context.MODE_PRIVATE).edit();
					editor.putBoolean("alvetia_sdk_setting_new_version", true);
					editor.commit();
					
					String country = AppUtil.getLanguageEnv();
					
					// collect the change notes listed under the "#<language>" section
					boolean findArea = false;
					// Example: for lines "#en", "Fix A", "Fix B", "#de" and language "en",
					// checkItems becomes Fix A and Fix B; the header itself is skipped because the
					// match is tested after the add.
					ArrayList<String> checkItems = new ArrayList<String>();
					for(int i = 0; i < versionLines.size(); i++) {
						if(findArea) {
							if(versionLines.get(i).startsWith("#")) {
								break;
							}
							else {
								checkItems.add(versionLines.get(i));
							}
						}
						if(("#" + country).equals(versionLines.get(i))) {
							findArea = true;
						}
					}
					
					// Slot 0 holds the confirm question, so the dialog lists it above the change
					// notes.
					final String[] items = new String[checkItems.size() + 1];
					items[0] = getResources().getString(R.string.confirm_update_version);
					for(int i = 0; i < checkItems.size(); i++) {
						items[i+1] = checkItems.get(i);
					}
			        
			        result = 2;
			        checkBuilder = new AlertDialog.Builder(this)
			        .setTitle(R.string.check_new_version)
			        .setItems(items, null)
			        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			        		try {
			        			String updateURL;
			        			// Uses the file's second line as the update address when present,
			        			// otherwise a built-in address.
			        			if(versionLines.size() > 1) {
			        				updateURL = versionLines.get(1);
			        			}
			        			else {
			        				updateURL = "http://down.mumayi.com/271702";
			        			}
			        			Uri uri= Uri.parse(updateURL);
			        			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        			SettingActivity.this.startActivity(intent);
							} catch (Exception e) {
							}
			        	}
			        })
			        .setNegativeButton(getResources().getString(R.string.cancel), null);
				}
				else {
					result = 3;
					checkBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.check_new_version)
	    			.setMessage(getResources().getString(R.string.local_new_version))
	    			.setNegativeButton(getResources().getString(R.string.ok), null);
				}
			}
			else {
				// Result 1 covers both no internet and any exception during the check.
				result = 1;
			}
		} catch (Exception e1) {
			result = 1;
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if(myConn != null) myConn.disconnect();
		}
		// Cleared before posting so a new check can begin as soon as this one reports.
		ischecking = false;
		data.putInt("result", result);
		msg.setData(data);
		SettingHandler currentHandler = handler;
		// The dialog builder was prepared on this thread, but it is only created and shown by the
		// handler on the main thread.
		if(currentHandler != null) currentHandler.sendMessageDelayed(msg, 500);
	}
	
	
/**
 * Runs on the main thread that created it; each message code sent by the listeners and worker
 * threads selects one case.
 */
public class SettingHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
		    // Sent 500 ms after a dialog shows or an activity starts, re-enabling the row clicks.
		    case -2:
		    	clicktime = 0;
		 		break;
		    // -9 and -10 are the failed login results from shareLogin (-1 and -2); both close the
		    // progress dialog and show a toast.
		    case -9:
	        	progress.dismiss();
	        	EZApplication.ezToast.setText(R.string.host_login_failed);
				EZApplication.ezToast.show();
				break;
		    case -10:
	        	progress.dismiss();
	        	EZApplication.ezToast.setText(R.string.anotherUserHasLogin);
				EZApplication.ezToast.show();
				break;
		    // Shared by cache clearing (no data) and version checking (result 1, 2 or 3); a
		    // missing bundle key reads as 0.
		    case 0:
		    	int result = -1;
		    	try {
		    		Bundle data = msg.getData();
		    		// checkBuilder was filled by checkNewVersion before this message was posted,
		    		// so results 2 and 3 show the dialog it prepared.
		    		result = data.getInt("result");
		    	} catch(Exception e) {}

		    	if(result == 1) {
		    		EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
		    		EZApplication.ezToast.show();
		    	}
		    	else if(result == 2) {
		    		if(checkBuilder != null) {
		    			final Dialog ab = checkBuilder.create();
						ab.show();
		    		}
		        }
		    	else if(result == 3) {
		    		if(checkBuilder != null) {
		    			final Dialog ab = checkBuilder.create();
						ab.show();
		    		}
		        }

		    	// Checked first because a message-0 post may come when the progress dialog is no
		    	// longer showing.
		    	if(progress.isShowing()) progress.dismiss();
				break;
		    case 1:
		    	// ischecking blocks a second check while one is running; checkNewVersion clears it
		    	// before reporting.
		    	if (!ischecking) {
					ischecking = true;
					
					progress.setMessage(getResources().getString(R.string.check_version_waiting));
			        progress.show();
			        
					new Thread(new Runnable() {
						public void run() {
							checkNewVersion();
						}
			    	}).start();
				}
		    	break;
		    // Message 2 closes the settings screen.
		    case 2:
		    	SettingActivity.this.finish();
		    	break;
		    case 3:
		    	// Every entry is rebuilt as in onCreate, so index i in filelist still
		    	// matches index i in storagelist.
		    	EZApplication.storagelist = ExternalStorage.getAllStorageLocations();
            	// The storage locations are queried again, since volumes may have been added or
            	// removed since onCreate.
            	filelist.clear();
            	for(int i=0;i<EZApplication.storagelist.size();i++){
            		if(EZApplication.apiVersion >= Build.VERSION_CODES.KITKAT && i == 1){
            			filelist.add(new File(StorageUtils.getExtSDCacheDir(SettingActivity.this),"/ez Share"));
            			continue;
            		}
            		File file=new File(EZApplication.storagelist.get(i),"/ez Share");
                	filelist.add(file);
            	}
		    	break;
		    case 9:
		    	progress.dismiss();
				EZApplication.ezToast.setText(R.string.host_login_ok);
				EZApplication.ezToast.show();
				
				// For the card-setting row the card type chooses the screen: 0 opens
				// CardSettingActive and 1 opens PandoraSetting.
				if(settingType == 0) {
					if(alveTia.getCardType() ==0){
		    			SettingActivity.this.startActivity(new  Intent(SettingActivity.this, com.lz.setting.CardSettingActive.class));
		    		}
		    		else if(alveTia.getCardType() ==1){
		    			SettingActivity.this.startActivity(new  Intent(SettingActivity.this, com.lz.setting.PandoraSetting.class));
		    		}
				}
				else {
					// For the auto-push row, login leads to the auto-push dialog, sized to the
					// display after show().
					AutoPushDialog dialog = new AutoPushDialog(SettingActivity.this);
					dialog.show();
		        	WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		        	layoutParams.width = MainActivity.displayWidth;
		        	layoutParams.height = MainActivity.displayHeight;
		        	dialog.getWindow().setAttributes(layoutParams);
					
				}
		    	break;
		    }
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    }
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
    public void onRestart() {
		super.onRestart();
	}
	
	@Override	
    public void onDestroy()  {
		// Worker threads null-check their copy of the handler, so results that arrive after
		// destruction are dropped rather than touching this closed activity.
		handler = null;
		settingacticity = false;
		super.onDestroy();
	}
	
}

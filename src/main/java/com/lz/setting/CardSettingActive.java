/*
 * Shows and edits the Wi-Fi settings of a connected card: host password, SSID, Wi-Fi password and
 * channel. On creation a background thread reads the card's MAC and settings from alveTia, then on
 * the UI thread copies them into the editable newDevice and fills the labels. Each row opens a
 * dialog that validates input and writes accepted values into newDevice only. Leaving through the
 * back key or goBackClick runs config(), which compares newDevice against the loaded snapshot,
 * asks before saving changes, and reports the save result to SetHandler, which closes the screen
 * on success.
 */
package com.lz.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.ParentActivity;
import com.lz.imageview.download.FileService;
import com.lz.share.EZDevice;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;

public class CardSettingActive extends ParentActivity{
	
	public static EZUtil util;
	private ProgressDialog m_ProgressDialog;
	/**
	 * Snapshot of the card's settings as first read; null until the loading thread finishes or if
	 * the read returns nothing. config() compares against it and goBackClick branches on it.
	 */
	private EZDevice device = null;
	/**
	 * Working copy edited by the dialogs. It stays empty when device is null, and config() falls
	 * back to the device value for any string field still null here.
	 */
	private EZDevice newDevice = new EZDevice();
	private AlveTia alveTia = EZApplication.alveTia;
	private SetHandler myHandler = null;
	private String currentMac = null;
	/**
	 * True from the save confirmation until SetHandler gets a result; while true, onKeyDown
	 * consumes every key so the back key cannot leave mid-save.
	 */
	private boolean configing =false;
	/**
	 * Shared by whichever edit dialog opened last; each positive-button handler reads this field,
	 * not its own dialog view.
	 */
	EditText editText = null;
	int ssidResult;
	int passResult;
	int channelResult = 0;
	int authResult;
	/**
	 * Set to 1 when a dialog starts opening and reset to 0 by handler message 1, one second after
	 * a dialog shows, so a fast second tap opens nothing.
	 */
	int clicktime = 0;
	/**
	 * When false, leaving the screen calls shareLogout; filled from FileService.pushStatus once
	 * the MAC is known.
	 */
	boolean autoPush;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_card_settings);
		// Created on the main thread without a Looper argument, so it binds to the main looper and
		// handleMessage runs where dialogs and finish() may be touched.
		myHandler = new SetHandler();
		RelativeLayout editAuth = (RelativeLayout)findViewById(R.id.auth_password_setting);
		editAuth.setOnClickListener(click);
		RelativeLayout editSSID = (RelativeLayout)findViewById(R.id.ssid_name_setting);
		editSSID.setOnClickListener(click);
		RelativeLayout editPass = (RelativeLayout)findViewById(R.id.wifi_pass_setting);
		editPass.setOnClickListener(click);
		RelativeLayout chanelpreference = (RelativeLayout)findViewById(R.id.wifi_channal_setting);
		chanelpreference.setOnClickListener(click);
		initDeviceInfo();
	}
	
	private void initDeviceInfo(){		
		// The alveTia reads run off the main thread; the results reach the views only through
		// runOnUiThread below.
		new Thread(new Runnable() {
			public void run() {
				currentMac = alveTia.deviceMac();
				device = alveTia.deviceInfo();
					Runnable viewOrders = new Runnable(){
					    public void run() {	
					        	if(currentMac != null){
					        		FileService autoDB = EZApplication.fileService ;
					        		// initCardPush must run before pushStatus is read on the next
					        		// line, which takes its value as set for this MAC; nonzero
					        		// means autoPush is true.
					        		autoDB.initCardPush(currentMac);
					        		autoPush = FileService.pushStatus == 0 ? false : true;
					        	}
					        	if(device != null){
					        		// Copying the current values lets each dialog open prefilled
					        		// and makes an untouched field compare equal in config().
					        		newDevice.setAuth(device.getAuth());
					        		newDevice.setChanel(device.getChanel());
					        		newDevice.setPass(device.getPass());
					        		newDevice.setSSID(device.getSSID());
					        		// Stamping the MAC read now lets config() detect that a
					        		// different card is connected by the time the user leaves.
					        		device.setMac(currentMac);
									String deviceinfo = device.getSSID();
									TextView ssid_name = (TextView)CardSettingActive.this.findViewById(R.id.ssid_name_text);
									ssid_name.setText(deviceinfo);
									int wifiChanal = 1;
									TextView wifichanel = (TextView)CardSettingActive.this.findViewById(R.id.wifi_channal);
									// Channels of 1 or less display as 1, e.g. 0 shows 1 and 6
									// shows 6; newDevice keeps the raw value.
									wifiChanal = device.getChanel() > 1 ? device.getChanel() : 1;
									wifichanel.setText(getResources().getString(R.string.current_channal)+wifiChanal);
					        	}
					    }
					};
					runOnUiThread(viewOrders);
			}
		}).start();
	}
	
	
	/**
	 * With card info loaded, this runs the save/compare flow. Otherwise it logs out, only when
	 * auto-push is off, and closes the screen.
	 */
	public void goBackClick(View v) {
		// Only a loaded snapshot can be compared, so without one the screen just leaves.
		if(device != null){
			config();
		}else{
			if(!autoPush){
				new Thread(new Runnable() {
					public void run() {
						alveTia.shareLogout();	
					}
				}).start();
			}
			finish();
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Ignores taps while clicktime is 1; the show listener clears it a second after the
			// dialog appears.
			if(clicktime != 1){
				clicktime = 1;
				switch (v.getId()) {
					case R.id.auth_password_setting: 
						{
							DisplayMetrics dMetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);  
					        int screenWidth = dMetrics.widthPixels;  
					        int screenHeight = dMetrics.heightPixels; 
							LayoutInflater inflater = LayoutInflater.from(CardSettingActive.this);
							final View view = inflater.inflate(R.layout.setting_editbox_layout, null);
							editText = (EditText) view.findViewById(R.id.editText);
							// The filter caps typing at 8 characters, so the length check below
							// only has to catch too-short input.
							editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
							editText.setText(newDevice.getAuth());
							editText.setSelection(editText.length());
							AlertDialog dialog = new AlertDialog.Builder(CardSettingActive.this).setView(view)
							.setTitle(R.string.input_host_password)
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
											
								}					
							})
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// isSpace is true for empty text or any character outside
									// letters, digits, underscore and space; e.g. "ab-1" is
									// rejected with the form message.
									if(isSpace(editText.getText().toString())){
										EZApplication.ezToast.setText(R.string.host_password_form_limit);
										EZApplication.ezToast.show();
										authResult = 0;
										// Only the text box is reset to the card's value;
										// newDevice keeps whatever it held before, so a rejected
										// entry changes nothing saved.
										editText.setText(device == null ? null : device.getAuth());
									}else if(editText.length() >= 1 && editText.length() <= 8){											
											newDevice.setAuth(editText.getText().toString());
											authResult = 1;
									}else{
										EZApplication.ezToast.setText(R.string.host_password_number_limit);
										EZApplication.ezToast.show();
										authResult = 0;
										editText.setText(device == null ? null : device.getAuth());
									}
								}	
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).create();
							if (screenWidth <= 240 && screenHeight <= 320) { 
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							}
							dialog.setOnShowListener(showListener);
							dialog.show();
						}
						break;
					case R.id.ssid_name_setting:
						{
							DisplayMetrics dMetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);  
					        int screenWidth = dMetrics.widthPixels;  
					        int screenHeight = dMetrics.heightPixels; 
							LayoutInflater inflater = LayoutInflater.from(CardSettingActive.this);
							final View view = inflater.inflate(R.layout.setting_editbox_layout, null);
							editText = (EditText) view.findViewById(R.id.editText);
							// SSIDs may be up to 32 characters; the same isSpace rule applies as
							// for the host password.
							editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
							editText.setText(newDevice.getSSID());
							editText.setSelection(editText.length());
							AlertDialog dialog = new AlertDialog.Builder(CardSettingActive.this).setView(view)
							.setTitle(R.string.input_ssid_name)
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
										
								}					
							})
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									if(isSpace(editText.getText().toString())){
										EZApplication.ezToast.setText(R.string.ssid_form_limit);
										EZApplication.ezToast.show();
										// The label is refreshed from the reset text so it shows
										// the card's SSID again; with no snapshot it is set to
										// null and shows empty.
										editText.setText(device == null ? null : device.getSSID());
										TextView ssid_name = (TextView)CardSettingActive.this.findViewById(R.id.ssid_name_text);
										ssid_name.setText(editText.getText().toString());
										ssidResult = 0;
									}else if(editText.length() >= 1 && editText.length() <= 32){											
										newDevice.setSSID(editText.getText().toString());
										ssidResult = 1;
										TextView ssid_name = (TextView)CardSettingActive.this.findViewById(R.id.ssid_name_text);
										ssid_name.setText(editText.getText().toString());
									}else{
										// The limit 32 is inserted into the localized message's
										// format placeholder.
										String ssiderr = String.format(getResources().getString(R.string.ssid_number_limit), "32");
										EZApplication.ezToast.setText(ssiderr);
										EZApplication.ezToast.show();
										editText.setText(device == null ? null : device.getSSID());
										TextView ssid_name = (TextView)CardSettingActive.this.findViewById(R.id.ssid_name_text);
										ssid_name.setText(editText.getText().toString());
										ssidResult = 0;
									}
								}	
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).create();
							if (screenWidth <= 240 && screenHeight <= 320) { 
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							}
							dialog.setOnShowListener(showListener);
							dialog.show();
						}
						break;
					case R.id.wifi_pass_setting:
						{
							DisplayMetrics dMetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);  
					        int screenWidth = dMetrics.widthPixels;  
					        int screenHeight = dMetrics.heightPixels; 
							LayoutInflater inflater = LayoutInflater.from(CardSettingActive.this);
							final View view = inflater.inflate(R.layout.setting_editbox_layout, null);
							editText = (EditText) view.findViewById(R.id.editText);
							// Passwords may be up to 63 characters; accepted ones are empty or 8
							// to 63 long.
							editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(63)});
							editText.setText(newDevice.getPass());
							editText.setSelection(editText.length());
							AlertDialog dialog = new AlertDialog.Builder(CardSettingActive.this).setView(view)
							.setTitle(R.string.input_ssid_password)
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
										
								}					
							})
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// An empty password passes the length check, e.g. 0 characters
									// is accepted while 5 is rejected with the length message.
									if((editText.length() >= 8 && editText.length() <= 63) || (editText.length() == 0)){	
										// Unlike isSpace, isNum also rejects a space, and it
										// returns false for empty text, so an empty password is
										// stored.
										if(isNum(editText.getText().toString())){
											EZApplication.ezToast.setText(R.string.wifi_password_form_limit);
											EZApplication.ezToast.show();
											editText.setText(device == null ? null : device.getPass());
											passResult = 0;
										}else{
											newDevice.setPass(editText.getText().toString());
											passResult = 1;
										}
									}else{
										EZApplication.ezToast.setText(R.string.wifi_password_number_limit);
										EZApplication.ezToast.show();
										editText.setText(device == null ? null : device.getPass());
										passResult = 0;
									}
								}	
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).create();
							if (screenWidth <= 240 && screenHeight <= 320) { 
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							}
							dialog.setOnShowListener(showListener);
							dialog.show();
						}
						break;
					case R.id.wifi_channal_setting: 
						{
							DisplayMetrics dMetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);  
					        int screenWidth = dMetrics.widthPixels;  
					        int screenHeight = dMetrics.heightPixels; 
							LayoutInflater inflater = LayoutInflater.from(CardSettingActive.this);
							final View view = inflater.inflate(R.layout.setting_chanel_selecter, null);
							final RadioButton radioButton1 = (RadioButton)view.findViewById(R.id.button1);
							final RadioButton radioButton2 = (RadioButton)view.findViewById(R.id.button2);
							final RadioButton radioButton3 = (RadioButton)view.findViewById(R.id.button3);
							final RadioButton radioButton4 = (RadioButton)view.findViewById(R.id.button4);
							final RadioButton radioButton5 = (RadioButton)view.findViewById(R.id.button5);
							final RadioButton radioButton6 = (RadioButton)view.findViewById(R.id.button6);
							final RadioButton radioButton7 = (RadioButton)view.findViewById(R.id.button7);
							final RadioButton radioButton8 = (RadioButton)view.findViewById(R.id.button8);
							final RadioButton radioButton9 = (RadioButton)view.findViewById(R.id.button9);
							final RadioButton radioButton10 = (RadioButton)view.findViewById(R.id.button10);
							final RadioButton radioButton11 = (RadioButton)view.findViewById(R.id.button11);
							final RadioButton radioButton12 = (RadioButton)view.findViewById(R.id.button12);
							final RadioButton radioButton13 = (RadioButton)view.findViewById(R.id.button13);	
							// Ordered so index i holds the button for channel i+1.
							final RadioButton[] radioButton = {radioButton1, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6, radioButton7, radioButton8, radioButton9, radioButton10, radioButton11, radioButton12, radioButton13};
							// The index is channel minus 1 (channel 6 checks button6). A channel
							// outside 1..13 leaves every button unchecked.
							if(newDevice.getChanel() >= 1 && newDevice.getChanel() <= 13){
								radioButton[newDevice.getChanel()-1].setChecked(true);
							}
							AlertDialog dialog = new AlertDialog.Builder(CardSettingActive.this).setView(view)
							.setTitle(R.string.choose_channal)
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
										
								}					
							})
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Stays 0 if no button is checked; if more than one were
									// checked, the highest channel would win.
									int selectnum=0;
									for(int i=0;i<13;i++) {
										if(radioButton[i].isChecked()) {
											selectnum = i+1;
										}
									}
									// Stored even when 0, so confirming with nothing selected
									// changes the channel that config() compares.
									newDevice.setChanel(selectnum);
									// Unlike the text dialogs, the channel label is updated here
									// from the selection rather than from editText.
									channelResult = 1;
								    TextView wifichanel = (TextView)CardSettingActive.this.findViewById(R.id.wifi_channal);
									wifichanel.setText(getResources().getString(R.string.current_channal)+selectnum );
								}	
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).create();
							if (screenWidth <= 240 && screenHeight <= 320) { 
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							}
							dialog.setOnShowListener(showListener);
							dialog.show();
						}
						break;
				}
			}
		}		
	};
	
	
	/**
	 * Attached to every edit dialog; the delayed message 1 is what re-enables taps.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() { 
		@Override  
		public void onShow(DialogInterface dialog) { 
			//防止点击速度太快，造成多个dialog 
			myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
		} 
    };
	
	
	/**
	 * Message codes: 0 means the save succeeded, -1 means it failed, 1 re-enables dialog taps.
	 */
	class SetHandler extends Handler{
		public SetHandler(){}
		public SetHandler(Looper looper){
			super(looper);
		}
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// Closes the progress dialog before finishing; the success toast is shown through
				// the shared application toast.
				m_ProgressDialog.dismiss();	
				configing = false;
				finish();
				EZApplication.ezToast.setText(R.string.save_setting_ok);
				EZApplication.ezToast.show();	
				break;
			// On failure the screen stays open with the edits intact, so saving can be tried
			// again.
			case -1:
				m_ProgressDialog.dismiss();	
				configing = false;
				EZApplication.ezToast.setText(R.string.save_setting_failed);
				EZApplication.ezToast.show();	
				break;
			case 1:
				clicktime  = 0;
				break;
			}
		}
	}
	
	/**
	 * A first back press runs the save flow instead of the default close; held repeats fall
	 * through to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(configing) return true;
		else {
			if ((keyCode == KeyEvent.KEYCODE_BACK ) && event.getRepeatCount() == 0) {
				config();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
   }
		
	
	//注意，名称只能包含a-z、A-Z、0-9、_、空格。
	private boolean isSpace(String name){
		// Starts true so empty input counts as invalid; it becomes false only after every
		// character passes, e.g. "My_Net 2" gives false and "" gives true.
		boolean isspace = true;
		char[] names = name.toCharArray();
		if(names.length !=0){
			for (int i = 0; i < names.length; i++) {
				if ((names[i] <= 'z' && names[i] >= 'a') || (names[i] <= 'Z' && names[i] >= 'A') || names[i] == ' ' || names[i] == '_' || (names[i] <= '9' && names[i] >= '0')) {
					
				}else{
					return isspace;
				}
			}
			isspace = false;
		}
		return isspace;
	}
	
	//密码只能包含a-z、A-Z、0-9、_，含有其他字符时返回true
	private boolean isNum(String pass){
		// Returns true on the first character outside letters, digits and underscore, e.g. "pass
		// word" gives true and "pass_word" gives false.
		boolean isnum = true;
		char[] name = pass.toCharArray();
		for (int i = 0; i < name.length; i++) {
			if ((name[i] <= 'z' && name[i] >= 'a') || (name[i] <= 'Z' && name[i] >= 'A') || name[i] == '_' || (name[i] <= '9' && name[i] >= '0')) {
				
			}else{
				return isnum;
			}
		}
		isnum = false;
		return isnum;
	}
	
	//textId不为-1时先提示文字，再关闭界面
	private void runFinish(final int textId){
		Runnable finishRunnable = new Runnable(){
		    public void run() {	
		    	if(textId != -1) {
					EZApplication.ezToast.setText(textId);
					EZApplication.ezToast.show();	
		    	}
		    	CardSettingActive.this.finish();
		    }
		};
		runOnUiThread(finishRunnable);
	}
    
    //返回按钮，判断有无修改
    private void config(){
		// Runs on its own thread because isShare, deviceMac and shareLogout talk to the card.
		new Thread(new Runnable() {
			public void run() {	
				// Without a connection or a snapshot there is nothing to compare, so the screen
				// closes with a toast.
				if((!alveTia.isShare()) || (device == null)){
					runFinish(R.string.did_not_connect_card);
					return ;
				}
				
				// A snapshot MAC that differs from the current one means another card is
				// connected, and saving would write to the wrong card.
				if (device.getMac() != null && !device.getMac().equals(alveTia.deviceMac())) {
					runFinish(R.string.alvetia_changed);
					return ;
				}
				String  deviceauth = device.getAuth(),devicepass,ssiddevice;
				// A null card password becomes "" so the equals checks below work and an empty
				// password entry counts as unchanged.
				if(device.getPass() == null ){
					devicepass= "";
				}else{
					devicepass= device.getPass();
				}
				int wifiChanal = device.getChanel();	
				ssiddevice = device.getSSID();
				// Each string field not edited falls back to the card's value, so only real edits
				// make the comparison fail.
				String authstr = newDevice.getAuth() == null ? deviceauth : newDevice.getAuth();
				String ssid = newDevice.getSSID() == null ? ssiddevice : newDevice.getSSID();
				String pass = newDevice.getPass() == null ? devicepass : newDevice.getPass();
				int wifiChanel = newDevice.getChanel();
				
				// The channel is compared raw, so a card reporting 0 and a dialog confirmed on
				// channel 1 count as a change.
				if(authstr.equals(deviceauth) && pass.equals(devicepass) && wifiChanel == wifiChanal && ssid.equals(ssiddevice)){
					// Nothing changed: the session is dropped unless auto-push is on, then the
					// screen closes silently.
					if(!autoPush ){
						alveTia.shareLogout();
					}
					runFinish(-1);
				}else{	
									
					// Connection and MAC are checked again before the prompt is shown.
					if (!alveTia.isShare()) {
						runFinish(R.string.did_not_connect_card);
					} else {
						if(device.getMac() != null && !device.getMac().equals(alveTia.deviceMac())) {
							
							runFinish(R.string.alvetia_changed);
						} else {
						
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActive.this);
									builder.setMessage(getResources().getString(R.string.save_setting_modification));
									builder.setTitle(getResources().getString(R.string.save_setting_hint));
									builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Set before the progress dialog so onKeyDown blocks
											// leaving while the save runs.
											configing = true;
											m_ProgressDialog = ProgressDialog.show(CardSettingActive.this, getResources().getString(R.string.save_setting_waiting), getResources().getString(R.string.server_setting), true);
											Runnable viewOrders = new Runnable(){
											    int count = 0;
											    public void run() {	
											    	try {
											            	Message msg = new Message();
															// Fills a missing MAC so updatePush below has a key.
															if(device.getMac() == null){
																device.setMac(alveTia.deviceMac());
															}
															// Sends the merged values in one call; its boolean
															// result selects message 0 or -1.
															boolean isOk = alveTia.shareConfig(ssid, pass, wifiChanel, authstr);
															if(isOk) {
																FileService autoDB = EZApplication.fileService ;
																// Records the new host password against this MAC
																// after the card accepts the settings.
																autoDB.updatePush(device.getMac(), authstr);
															    // count runs from 0 to 13, so success is reported
															    // after 13 one-second sleeps, about 13 seconds.
															    do {
											        				Thread.sleep(1000);
											        				count++;
											    				} while(count <= 12 );
											    				msg.what = 0;
																myHandler.sendMessage(msg);
															} else {
																msg.what = -1;
																myHandler.sendMessage(msg);
															}
													}catch (InterruptedException e) {
													}
											    }
											};
											// Runs the save off the UI thread; results come back
											// only through myHandler.
											Thread thread =  new Thread(null, viewOrders, "MagentoBackground");
											thread.start();
										}
									});

									builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											// Cancel drops all edits: it logs out unless auto-push
											// is on and closes without saving.
											if(!autoPush ){
												new Thread(new Runnable() {
															public void run() {
																alveTia.shareLogout();	
															}
												}).start();
											}
											finish();
										}
									});
									builder.create().show();
								}
							});
						}
					}

				
				}
					
			}
		}).start();
    }
}

/*
 * Edits a connected device's settings and sends them back to it. The settings are the host
 * password, the SSID, the Wi-Fi password, the channel, and a repeater mode that takes up to three
 * upstream stations. onCreate wires the rows and three MySpinner pickers, then initDeviceInfo
 * reads the device on a worker thread and fills the views on the UI thread, seeding newDevice from
 * the loaded device. Each edit dialog validates its input into newDevice. When the user leaves,
 * config compares newDevice and the station list with the loaded values and, after confirmation,
 * saves through alveTia on another thread. SetHandler, bound to the UI thread, closes the progress
 * dialog, ends the screen and clears the click lock.
 */
package com.lz.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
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
import com.lz.share.StationInfo;

import java.util.ArrayList;

public class PandoraSetting extends ParentActivity {

	/**
	 * Shown once the user confirms a save; SetHandler dismisses it when the save thread posts
	 * message 0 or -1.
	 */
	private ProgressDialog m_ProgressDialog;
	/**
	 * Snapshot read from the device by initDeviceInfo; stays null until that read finishes, or if
	 * it returns null, and config treats null as not connected.
	 */
	private EZDevice device = null;
	/**
	 * Working copy that the edit dialogs write into; initDeviceInfo seeds it from device so
	 * unchanged fields compare equal in config.
	 */
	private EZDevice newDevice = new EZDevice();
	private AlveTia alveTia = EZApplication.alveTia;
	private SetHandler myHandler = null;
	/**
	 * MAC read at load time; initDeviceInfo stamps it onto device, and config later compares it
	 * with the live MAC to detect a different device.
	 */
	private String currentMac = null;
	/**
	 * True while a confirmed save is running; onKeyDown then swallows every key so back cannot
	 * start a second config.
	 */
	private boolean configing = false;
	EditText editText = null;
	public static CheckBox autoDown;
	public static CheckBox rpDown;
	public static EZUtil util;
	public static FileService autoDB;
	/**
	 * Set from the stored push status; when false, leaving the screen without saving also calls
	 * shareLogout.
	 */
	boolean autoPush;
	MySpinner mySpinner1;
	MySpinner mySpinner2;
	MySpinner mySpinner3;
	EditText psdEdit1;
	EditText psdEdit2;
	EditText psdEdit3;
	/**
	 * Each is set to 1 when its dialog accepts input and 0 when it rejects it.
	 */
	int authResult, channelResult = 0,passResult,ssidResult;
	/**
	 * Always three slots, one per upstream station, in the same order as the three spinners and
	 * password fields; onCreate fills them with empty StationInfo objects so get(0..2) never goes
	 * out of range.
	 */
	ArrayList<StationInfo> stainfos = new ArrayList<StationInfo>();
	/**
	 * Work mode read from the device (1 means repeater); config compares the checkbox against it
	 * and updates it on save.
	 */
	int mode = 0;
	/**
	 * Click lock: 1 blocks further clicks until SetHandler receives message 1, which is posted one
	 * second after a dialog shows or after the repeater toggle.
	 */
	int clicktime = 0;
	/**
	 * Security type chosen per station slot, updated by the spinners and by initDeviceInfo;
	 * checkChanged reads it to build each StationInfo.
	 */
	String[] typeList = new String[] { "", "", "" };
	/**
	 * Format string for the hint toast; apPassText below collects the slot names, such as "AP1 AP3
	 * ", that have no password but need one.
	 */
	String apPassHint = "";
	String apPassText = "";
	MySpinner.SelectedListener selectedListener = new MySpinner.SelectedListener() {

		@Override
		public void onSelected(MySpinner spinner, String type) {
			// Maps the reporting spinner to its slot, so spinner 2's choice lands in typeList[1].
			if (spinner.equals(mySpinner1))
				typeList[0] = type;
			else if (spinner.equals(mySpinner2))
				typeList[1] = type;
			else if (spinner.equals(mySpinner3))
				typeList[2] = type;
		}
	};
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			// Drops taps that arrive while an earlier click is still locked, so a double tap opens
			// only one dialog.
			if (clicktime == 1) {
				return;
			}
			clicktime = 1;
			// Each edit case builds a dialog from a fresh layout and points the shared editText
			// field at it, so the OK handlers read whichever box was opened last.
			switch (v.getId()) {
			case R.id.auth_password_setting:
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int w_screen = dm.widthPixels; // 得到屏幕的宽
				int h_screen = dm.heightPixels;// 得到屏幕的高

				LayoutInflater inflater = LayoutInflater
						.from(PandoraSetting.this);
				View view = inflater.inflate(R.layout.setting_editbox_layout,
						null);
				editText = (EditText) view.findViewById(R.id.editText);

				// Typing is capped at 8 characters; the OK handler still enforces a 1 to 8 range,
				// which rejects an empty value.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						8) });
				editText.setText(newDevice.getAuth());
				editText.setSelection(editText.length());
				Dialog dialog = new AlertDialog.Builder(PandoraSetting.this)
						.setView(view)
						.setTitle(R.string.input_host_password)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// isSpace rejects any character other than letters,
										// digits, space or underscore; for example "ab_1" is
										// stored, "ab-1" shows the form toast, and "" passes
										// isSpace but fails the length check.
										if (isSpace(editText.getText()
												.toString())) {
											EZApplication.ezToast
													.setText(R.string.host_password_form_limit);
											EZApplication.ezToast.show();
											authResult = 0;
											// On rejection the box is reset to the device's stored
											// value, and newDevice is left as it was.
											editText.setText(device == null ? null : device.getAuth());
											return;
										}
										if((editText.length() >= 1)&&(editText.length() <= 8)){
											newDevice.setAuth(editText.getText()
													.toString());
											authResult = 1;
										}
										else {
											EZApplication.ezToast
													.setText(R.string.host_password_number_limit);
											EZApplication.ezToast.show();
											authResult = 0;
											editText.setText(device == null ? null : device.getAuth());
											return;
										}
									}
								})
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				// 小屏幕（240*320及以下）时软键盘弹出采用平移模式
				if(w_screen<=240&&h_screen<=320){
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}

				// Each dialog posts the click-unlock message one second after it appears, so the
				// lock holds while it opens.
				dialog.setOnShowListener(showListener);
				dialog.show();
				break;
			case R.id.ssid_name_setting:
				DisplayMetrics dms = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dms);
				int screenWidth = dms.widthPixels; // 得到屏幕的宽
				int screenHeight = dms.heightPixels;// 得到屏幕的高
				LayoutInflater factory = LayoutInflater
						.from(PandoraSetting.this);
				View view2 = factory.inflate(R.layout.setting_editbox_layout,
						null);
				editText = (EditText) view2.findViewById(R.id.editText);

				// Typing is capped at 14 characters; the OK handler accepts lengths of 1 to 32 and
				// the same character set as the host password.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						14) });
				editText.setText(newDevice.getSSID());
				editText.setSelection(editText.length());
				Dialog dialog2 = new AlertDialog.Builder(PandoraSetting.this)
						.setView(view2)
						.setTitle(R.string.input_ssid_name)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (isSpace(editText.getText()
												.toString())) {
											EZApplication.ezToast
													.setText(R.string.ssid_form_limit);
											EZApplication.ezToast.show();
											editText.setText(device == null ? null : device.getSSID());
											// The on-screen SSID is refreshed even on rejection,
											// showing the restored device value.
											TextView ssid_name = (TextView) findViewById(R.id.ssid_name_text);
											ssid_name.setText(editText.getText().toString());
											ssidResult = 0;
										} else {
											if(editText.length() >= 1&&editText.length() <= 32){
												newDevice.setSSID(editText
														.getText().toString());
												ssidResult = 1;
												TextView ssid_name = (TextView) findViewById(R.id.ssid_name_text);
												ssid_name.setText(editText.getText().toString());
											}
											else {
												// The limit message is formatted with "32", the
												// upper bound checked just above.
												String ssid_string_limit = String.format(
														getResources().getString(
																R.string.ssid_number_limit),"32");
												EZApplication.ezToast.setText(ssid_string_limit);
												EZApplication.ezToast.show();
												editText.setText(device == null ? null : device.getSSID());
												TextView ssid_name = (TextView) findViewById(R.id.ssid_name_text);
												ssid_name.setText(editText.getText().toString());
												ssidResult = 0;
											}
										}
									}
								})
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				// 小屏幕（240*320及以下）时软键盘弹出采用平移模式
				if(screenWidth<=240&&screenHeight<=320){
					dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog2.setOnShowListener(showListener);
				dialog2.show();
				break;
			case R.id.wifi_pass_setting:
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int wid = displayMetrics.widthPixels; // 得到屏幕的宽
				int hei = displayMetrics.heightPixels;// 得到屏幕的高
				 
				LayoutInflater factory1 = LayoutInflater.from(PandoraSetting.this);
				View view3 = factory1.inflate(R.layout.setting_editbox_layout,
						null);
				editText = (EditText) view3.findViewById(R.id.editText);

				// Typing is capped at 63 characters, the largest length the OK handler accepts.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						63) });
				editText.setText(newDevice.getPass());
				editText.setSelection(editText.length());
				final Dialog dialog3 = new AlertDialog.Builder(
						PandoraSetting.this).setView(view3)
						.setTitle(R.string.input_ssid_password)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Accepts an empty password or 8 to 63 characters, using
										// only letters, digits and underscore (isNum rejects
										// spaces); for example "abc" gets the length toast, "abc
										// def12" the form toast, and "" is stored as an empty
										// password.
										if (((editText.length() >= 8&&editText.length() <= 63)||(editText.length() == 0))&&!isNum(editText.getText().toString())) {
											newDevice.setPass(editText.getText().toString());
											passResult = 1;
										}else if(((editText.length() >= 8&&editText.length() <= 63)||(editText.length() == 0))&&isNum(editText.getText().toString())){
											EZApplication.ezToast.setText(R.string.wifi_password_form_limit);
											EZApplication.ezToast.show();
											editText.setText(device == null ? null : device.getPass());
											passResult = 0;
										}else {
											EZApplication.ezToast.setText(R.string.wifi_password_number_limit);
											EZApplication.ezToast.show();
											editText.setText(device == null ? null : device.getPass());
											passResult = 0;
										}
									}
								})
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				// 小屏幕（240*320及以下）时软键盘弹出采用平移模式
				if(wid<=240&&hei<=320){
					dialog3.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog3.setOnShowListener(showListener);
				dialog3.show();
			
				break;
			case R.id.wifi_channal_setting:
				DisplayMetrics displayMetrics1 = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics1);
				int wi = displayMetrics1.widthPixels; // 得到屏幕的宽
				int hi = displayMetrics1.heightPixels;// 得到屏幕的高
				LayoutInflater factory2 = LayoutInflater
						.from(PandoraSetting.this);
				View view4 = factory2.inflate(
						R.layout.setting_chanel_selecter, null);
				RadioButton button1 = (RadioButton) view4
						.findViewById(R.id.button1);
				RadioButton button2 = (RadioButton) view4
						.findViewById(R.id.button2);
				RadioButton button3 = (RadioButton) view4
						.findViewById(R.id.button3);
				RadioButton button4 = (RadioButton) view4
						.findViewById(R.id.button4);
				RadioButton button5 = (RadioButton) view4
						.findViewById(R.id.button5);
				RadioButton button6 = (RadioButton) view4
						.findViewById(R.id.button6);
				RadioButton button7 = (RadioButton) view4
						.findViewById(R.id.button7);
				RadioButton button8 = (RadioButton) view4
						.findViewById(R.id.button8);
				RadioButton button9 = (RadioButton) view4
						.findViewById(R.id.button9);
				RadioButton button10 = (RadioButton) view4
						.findViewById(R.id.button10);
				RadioButton button11 = (RadioButton) view4
						.findViewById(R.id.button11);
				RadioButton button12 = (RadioButton) view4
						.findViewById(R.id.button12);
				RadioButton button13 = (RadioButton) view4
						.findViewById(R.id.button13);
				// Index i holds channel i+1, so channel 6 maps to radioButton[5].
				final RadioButton[] radioButton = new RadioButton[] { button1,
						button2, button3, button4, button5, button6, button7,
						button8, button9, button10, button11, button12,
						button13 };
				// Only channels 1 to 13 preselect a button; any other value opens with nothing
				// checked.
				if (newDevice.getChanel() >= 1
						&& newDevice.getChanel() <= radioButton.length) {
					radioButton[newDevice.getChanel() - 1].setChecked(true);
				}
				Dialog dialog4 = new AlertDialog.Builder(PandoraSetting.this)
						.setView(view4)
						.setTitle(R.string.choose_channal)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Takes the last checked button, adding 1, and stays 0 if
										// none is checked, so OK with no selection stores channel
										// 0.
										int selectnum = 0;
										for (int i = 0; i < 13; i++) {
											if (radioButton[i].isChecked()) {
												selectnum = i + 1;
											}
										}
										newDevice.setChanel(selectnum);
										channelResult = 1;
										TextView wifichanel = (TextView) findViewById(R.id.wifi_channal);
										// The row shows the label followed by the number, such as
										// the label then "6".
										wifichanel.setText(getResources()
												.getString(
														R.string.current_channal)
														+ selectnum + "");

									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				// 小屏幕（240*320及以下）时软键盘弹出采用平移模式
				if(wi<=240&&hi<=320){
					dialog4.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog4.setOnShowListener(showListener);
				dialog4.show();
				break;
			// Tapping the row flips the checkbox itself and then falls through into the checkbox
			// case to apply the new state.
			case R.id.rp_setting:
				rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
				if (rpDown.isChecked()) {
					rpDown.setChecked(false);
				} else {
					rpDown.setChecked(true);
				}
			case R.id.checkbox_rp:
				// Restores the reference if the static field was cleared, since the layout code
				// below reads it.
				if (rpDown == null) {
					rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
				}
				RelativeLayout spotSetting = (RelativeLayout) findViewById(R.id.spot_setting);
				RelativeLayout editChannel = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
				TextView editChannalText = (TextView) findViewById(R.id.wifi_channal_text);
				// Repeater mode shows the station block and locks the channel row, greying its
				// label; clearing it reverses both.
				if (rpDown.isChecked()) {
					spotSetting.setVisibility(View.VISIBLE);
					editChannel.setClickable(false);
					editChannalText.setTextColor(Color.GRAY);
				} else {
					spotSetting.setVisibility(View.GONE);
					editChannel.setClickable(true);
					editChannalText.setTextColor(Color.BLACK);
				}

				// Releases the click lock one second after the toggle, since no dialog is shown
				// here to do it.
				myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shared by all four edit dialogs.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

		public void onShow(DialogInterface arg0) {
			myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
		}
	};

	/**
	 * Must create myHandler before any click arrives, because the click and show listeners post to
	 * it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pandora_setting);
		// The no-argument constructor binds the handler to the calling thread's looper, here the
		// UI thread, so handleMessage can touch views.
		myHandler = new SetHandler();
		RelativeLayout editAuth = (RelativeLayout) findViewById(R.id.auth_password_setting);
		editAuth.setOnClickListener(click);
		RelativeLayout editSSID = (RelativeLayout) findViewById(R.id.ssid_name_setting);
		editSSID.setOnClickListener(click);
		RelativeLayout editPass = (RelativeLayout) findViewById(R.id.wifi_pass_setting);
		editPass.setOnClickListener(click);
		RelativeLayout chanelpreference = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
		chanelpreference.setOnClickListener(click);
		// 中继模式
		RelativeLayout rpsetting = (RelativeLayout) findViewById(R.id.rp_setting);
		rpsetting.setOnClickListener(click);
		rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
		rpDown.setOnClickListener(click);

		psdEdit1 = (EditText) findViewById(R.id.password_edit1);
		psdEdit2 = (EditText) findViewById(R.id.password_edit2);
		psdEdit3 = (EditText) findViewById(R.id.password_edit3);

		RelativeLayout ssidLayout1 = (RelativeLayout) findViewById(R.id.my_ssid_spinner1);
		RelativeLayout ssidLayout2 = (RelativeLayout) findViewById(R.id.my_ssid_spinner2);
		RelativeLayout ssidLayout3 = (RelativeLayout) findViewById(R.id.my_ssid_spinner3);

		// Each spinner reports its choice through selectedListener, which places it into typeList
		// by identity.
		mySpinner1 = new MySpinner(this, selectedListener);
		mySpinner2 = new MySpinner(this, selectedListener);
		mySpinner3 = new MySpinner(this, selectedListener);

		ssidLayout1.addView(mySpinner1.getMySpinner());
		ssidLayout2.addView(mySpinner2.getMySpinner());
		ssidLayout3.addView(mySpinner3.getMySpinner());

		// Links each spinner with the password box of the same slot.
		mySpinner1.setPassword(psdEdit1);
		mySpinner2.setPassword(psdEdit2);
		mySpinner3.setPassword(psdEdit3);

		apPassHint = getResources().getString(R.string.ap_need_a_password);
		// Fills the three placeholder slots that initDeviceInfo and checkChanged index directly.
		for (int i = 0; i < 3; i++) {
			stainfos.add(new StationInfo());
		}

		// Runs last so the spinners and station slots exist before the loaded values are written
		// into them.
		initDeviceInfo();
	}

	/**
	 * Copies each station slot that has a non-empty SSID into its spinner and password box,
	 * enabling the box; empty slots keep the layout defaults.
	 */
	private void loadSpotSetting() {
		// Any exception is printed and ends the load, so later slots may stay unfilled.
		try {
			// Load sta 1
			if (stainfos.get(0).getSSID() != null
					&& !stainfos.get(0).getSSID().equals("")) {
				mySpinner1.setText(stainfos.get(0).getSSID());
				psdEdit1.setText(stainfos.get(0).getPassword());
				psdEdit1.setEnabled(true);
			}

			// Load sta 2
			if (stainfos.get(1).getSSID() != null
					&& !stainfos.get(1).getSSID().equals("")) {
				mySpinner2.setText(stainfos.get(1).getSSID());
				psdEdit2.setText(stainfos.get(1).getPassword());
				psdEdit2.setEnabled(true);
			}

			// Load sta 3
			if (stainfos.get(2).getSSID() != null
					&& !stainfos.get(2).getSSID().equals("")) {
				mySpinner3.setText(stainfos.get(2).getSSID());
				psdEdit3.setText(stainfos.get(2).getPassword());
				psdEdit3.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the device off the UI thread, then applies the results to the views in a runnable
	 * posted back to the UI thread.
	 */
	private void initDeviceInfo() {
		new Thread(new Runnable() {
			public void run() {
				// Both reads run on this worker thread; the results are handed to the UI thread
				// through the fields currentMac and device.
				currentMac = alveTia.deviceMac();
				device = alveTia.deviceInfo();
				Runnable updateViews = new Runnable() {

					public void run() {
						// initCardPush fills the static FileService.pushStatus for this MAC, which
						// must happen before it is read; any nonzero status sets autoPush.
						if (currentMac != null) {
							FileService fileService = EZApplication.fileService;
							fileService.initCardPush(currentMac);
							int pushstatus = FileService.pushStatus;
							if (pushstatus != 0)
								autoPush = true;
							else
								autoPush = false;
						}
						// With no device the screen keeps its layout defaults, and goBackClick
						// later just leaves.
						if (device != null) {
							newDevice.setAuth(device.getAuth());
							newDevice.setChanel(device.getChanel());
							newDevice.setPass(device.getPass());
							newDevice.setSSID(device.getSSID());
							// Records which device was loaded so config can detect a device swap
							// before saving.
							device.setMac(currentMac);
							mode = device.getWorkmode();
							StationInfo info = null;
							// Only stations with an SSID replace the empty placeholders; their
							// types also seed typeList so checkChanged builds matching types.
							if (device.getAp1() != null
									&& !TextUtils.isEmpty(device.getAp1())) {
								info = new StationInfo();
								info.setSSID(device.getAp1());
								info.setPassword(device.getPwd1());
								info.setType(device.getType1());
								stainfos.set(0, info);
								typeList[0] = device.getType1();
							}
							if (device.getAp2() != null
									&& !TextUtils.isEmpty(device.getAp2())) {
								info = new StationInfo();
								info.setSSID(device.getAp2());
								info.setPassword(device.getPwd2());
								info.setType(device.getType2());
								stainfos.set(1, info);
								typeList[1] = device.getType2();
							}
							if (device.getAp3() != null
									&& !TextUtils.isEmpty(device.getAp3())) {
								info = new StationInfo();
								info.setSSID(device.getAp3());
								info.setPassword(device.getPwd3());
								info.setType(device.getType3());
								stainfos.set(2, info);
								typeList[2] = device.getType3();
							}
							// Runs after all three slots are set, so every loaded station reaches
							// its spinner.
							loadSpotSetting();
							// Check if it's spot mode
							if (mode == 1) {
								// Mirrors the checkbox handler's repeater layout for a device
								// already in repeater mode.
								rpDown.setChecked(true);
								RelativeLayout spotSetting = (RelativeLayout) findViewById(R.id.spot_setting);
								RelativeLayout editChannel = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
								TextView editChannalText = (TextView) findViewById(R.id.wifi_channal_text);
								spotSetting.setVisibility(View.VISIBLE);
								editChannel.setClickable(false);
								editChannalText.setTextColor(Color.GRAY);
							}

							String deviceinfo = device.getSSID();
							TextView ssid_name = (TextView) findViewById(R.id.ssid_name_text);
							ssid_name.setText(deviceinfo);
							TextView wifichanel = (TextView) findViewById(R.id.wifi_channal);
							// The label shows channel 1 for any stored value up to 1; for example
							// 0 shows as 1 and 6 shows as 6, while newDevice keeps the raw value.
							int channel = 1;
							if(device.getChanel() >1) channel = device.getChanel();
							deviceinfo = getResources().getString(R.string.current_channal)+ channel+"";
							wifichanel.setText(deviceinfo);
						}
					}
				};
				runOnUiThread(updateViews);
			}
		}).start();
	}

	/**
	 * Saves through config when a device was loaded; otherwise leaves at once, logging out first
	 * unless autoPush is set.
	 */
	public void goBackClick(View view) {
		if (device != null) {
			config();
		} else {
			if (!autoPush)
				alveTia.shareLogout();
			finish();
		}
	}

	/**
	 * A first back press (repeat count 0) goes through config instead of closing; other keys go to
	 * the default handling, and every key is consumed while configing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!configing) {
			if (((keyCode == KeyEvent.KEYCODE_BACK)) && event.getRepeatCount() == 0) {
				config();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return true;
	}

	// 判断是否含有字母、数字、空格、下划线以外的字符
	private boolean isSpace(String name) {
		// Returns true at the first character outside letters, digits, space and underscore, and
		// false for an empty string; for example "my ap" gives false and "my-ap" gives true.
		char[] names = name.toCharArray();
		for (int i = 0; i < names.length; i++) {
			if ((names[i] >= 'a' && names[i] <= 'z')
					|| (names[i] >= 'A' && names[i] <= 'Z') || names[i] == ' '
					|| names[i] == '_' || (names[i] >= '0' && names[i] <= '9')) {
			} else {
				return true;
			}
		}
		return false;
	}
	// 判断是否含有字母、数字、下划线以外的字符
	private boolean isNum(String pass){
		 // Same scan as isSpace but without space in the allowed set, so "a b" returns true here.
		 char[] name = pass.toCharArray();
		 for (int i = 0; i < name.length; i++) {
		   if (!((name[i] >= 'a' && name[i] <= 'z')
		    || (name[i] >= 'A' && name[i] <= 'Z') || name[i] == '_'
		    || (name[i] >= '0' && name[i] <= '9'))) {
		    return true;
		   }
		  }
		return false;
	}
	/**
	 * Builds three StationInfo entries from the spinners and password fields, records slots that
	 * lack a needed password in apPassText, and returns whether any slot differs from stainfos.
	 * When one does, stainfos is replaced with the new list so the save sends it.
	 */
	private boolean checkChanged() {
		boolean staChange = false;
		StationInfo stationInfo = new StationInfo();
		String ssid = mySpinner1.getText();
		ArrayList<StationInfo> newInfos = new ArrayList<StationInfo>();
		for (int i = 0; i < 3; i++) {
			newInfos.add(new StationInfo());
		}
		if (ssid != null && !TextUtils.isEmpty(ssid)) {
			String pass = psdEdit1.getText().toString();
			stationInfo.setSSID(ssid);
			stationInfo.setPassword(pass);
			// A password with no type, or with type "NONE", defaults the type to "WPA2"; otherwise
			// the spinner's type is kept.
			if (!TextUtils.isEmpty(pass)
					&& (typeList[0].equals("") || typeList[0].equals("NONE")))
				stationInfo.setType("WPA2");
			else
				stationInfo.setType(typeList[0]);
			newInfos.set(0, stationInfo);

			// An empty password with any type other than "NONE" marks the slot; this first slot
			// uses plain assignment, so a run that marks AP1 and AP3 yields "AP1 AP3 ".
			if (TextUtils.isEmpty(pass)
					&& !stationInfo.getType().equals("NONE"))
				apPassText = "AP1 ";
		}

		stationInfo = new StationInfo();
		ssid = mySpinner2.getText();
		if (ssid != null && !TextUtils.isEmpty(ssid)) {
			String pass = psdEdit2.getText().toString();
			stationInfo.setSSID(ssid);
			stationInfo.setPassword(pass);
			if (!TextUtils.isEmpty(pass)
					&& (typeList[1].equals("") || typeList[1].equals("NONE")))
				stationInfo.setType("WPA2");
			else
				stationInfo.setType(typeList[1]);
			newInfos.set(1, stationInfo);

			if (TextUtils.isEmpty(pass)
					&& !stationInfo.getType().equals("NONE"))
				apPassText += "AP2 ";
		}

		stationInfo = new StationInfo();
		ssid = mySpinner3.getText();
		if (ssid != null && !TextUtils.isEmpty(ssid)) {
			String pass = psdEdit3.getText().toString();
			stationInfo.setSSID(ssid);
			stationInfo.setPassword(pass);
			// The entry is stored before its type is set, but it is the same object, so the type
			// still reaches newInfos.
			newInfos.set(2, stationInfo);
			if (!TextUtils.isEmpty(pass)
					&& (typeList[2].equals("") || typeList[2].equals("NONE")))
				stationInfo.setType("WPA2");
			else
				stationInfo.setType(typeList[2]);
			if (TextUtils.isEmpty(pass)
					&& !stationInfo.getType().equals("NONE"))
				apPassText += "AP3 ";
		}

		// Compares SSID, password and type slot by slot, treating two nulls as equal, and stops at
		// the first difference.
		for (int i = 0; i < newInfos.size(); i++) {
			StationInfo info1 = newInfos.get(i);
			StationInfo info2 = stainfos.get(i);
			if (info1.getSSID() == null) {
				if (info2.getSSID() != null) {
					staChange = true;
					break;
				}
			} else if (!info1.getSSID().equals(info2.getSSID())) {
				staChange = true;
				break;
			}
			if (info1.getPassword() == null) {
				if (info2.getPassword() != null) {
					staChange = true;
					break;
				}
			} else if (!info1.getPassword().equals(info2.getPassword())) {
				staChange = true;
				break;
			}
			if (info1.getType() == null) {
				if (info2.getType() != null) {
					staChange = true;
					break;
				}
			} else if (!info1.getType().equals(info2.getType())) {
				staChange = true;
				break;
			}
		}

		// Replacing the contents keeps the same list object, whose new entries the save thread
		// passes to shareConfig.
		if (staChange) {
			stainfos.clear();
			stainfos.addAll(newInfos);
		}
		return staChange;
	}

	/**
	 * Posts to the UI thread: shows the given string as a toast unless textId is -1, then closes
	 * the screen.
	 */
	private void runFinish(final int textId) {
		Runnable finish = new Runnable() {
			public void run() {
				if (textId != -1) {
					EZApplication.ezToast.setText(textId);
					EZApplication.ezToast.show();
				}
				PandoraSetting.this.finish();
			}
		};
		runOnUiThread(finish);
	}

	/**
	 * Runs the leave-and-save check on a worker thread. With no sharing session or no device it
	 * closes with a not-connected toast. If the device changed it closes with that notice.
	 * Otherwise it either shows the missing-password hint, asks to save changes, or closes.
	 */
	private void config() {
		new Thread(new Runnable() {
			public void run() {
				if (alveTia.isShare() && device != null) {
					// A stored MAC that no longer matches the live one means a different device is
					// attached, so nothing is saved.
					if (device.getMac() != null && !device.getMac()
							.equals(alveTia.deviceMac())) {
						runFinish(R.string.alvetia_changed);
					} else {
						String tempAuth = device.getAuth();
						// A null stored password counts as "", so clearing it to "" in the dialog
						// does not count as a change.
						String tempPassword = device.getPass() == null ? ""
								: device.getPass();
						int channel = device.getChanel();
						String sSID = device.getSSID();
						// Any field never set in newDevice falls back to the device's own value
						// and so compares equal.
						String auth = newDevice.getAuth() == null ? tempAuth
								: newDevice.getAuth();
						String sSID1 = newDevice.getSSID() == null ? sSID
								: newDevice.getSSID();
						String password = newDevice.getPass() == null ? tempPassword
								: newDevice.getPass();
						int channel2 = newDevice.getChanel();

						// Local mode is what the checkbox shows now; the field of the same name
						// still holds the loaded mode for the comparison below.
						int mode = 0;
						if (rpDown.isChecked())
							mode = 1;

						boolean modeChanged = false;
						// Station edits are only gathered in repeater mode; otherwise stainfos
						// keeps its loaded contents.
						if(mode == 1)
							modeChanged = checkChanged();
						// Missing station passwords block the save: the hint is shown, apPassText
						// is cleared, and the screen stays open for correction.
						if (!TextUtils.isEmpty(apPassText)) {
							runOnUiThread(new Runnable() {
								public void run() {
									EZApplication.ezToast.setText(String.format(
											apPassHint, apPassText));
									EZApplication.ezToast.show();
									apPassText = "";
								}
							});

						} else if (modeChanged
								|| mode != PandoraSetting.this.mode
								|| !auth.equals(tempAuth)
								|| !tempPassword.equals(password)
								|| channel != channel2
								|| !sSID1.equals(sSID)) {
							// Stores the new mode before saving, since the save thread sends this
							// field to shareConfig.
							PandoraSetting.this.mode = mode;
							// Repeats the session and device checks because the user may have
							// waited before this point.
							if (alveTia.isShare()) {
								if (device.getMac() != null && !device.getMac()
										.equals(alveTia.deviceMac())) {
									runFinish(R.string.alvetia_changed);
								} else {
									final String finalSsid = sSID1;
									final String finalPassword = password;
									final String finalAuth = auth;
									runOnUiThread(new Runnable() {
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													PandoraSetting.this);
											builder.setMessage(getResources()
													.getString(
															R.string.save_setting_modification));
											builder.setTitle(getResources()
													.getString(
															R.string.save_setting_hint));
											builder.setPositiveButton(
													getResources().getString(
															R.string.ok),
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															// Set before the progress dialog appears, so back
															// presses are ignored until SetHandler clears it.
															configing = true;
															m_ProgressDialog = ProgressDialog
																	.show(PandoraSetting.this,
																			getResources()
																					.getString(
																							R.string.save_setting_waiting),
																			getResources()
																					.getString(
																							R.string.server_setting),
																			true);
															// waitedSeconds counts the pause after a successful
															// save.
															Runnable sendThread = new Runnable() {
																int waitedSeconds = 0;

																public void run() {
																	try {
																		Message msg = new Message();
																		// Makes sure updatePush below receives a MAC even if
																		// none was stamped at load time.
																		if (device
																				.getMac() == null) {
																			device.setMac(alveTia
																					.deviceMac());
																		}
																		// Sends SSID, password, channel, host password, work
																		// mode and the station list in one call; its boolean
																		// result decides which message is posted.
																		boolean isOk = alveTia
																				.shareConfig(
																						finalSsid,
																						finalPassword,
																						channel2,
																						finalAuth,
																						PandoraSetting.this.mode,
																						stainfos);

																		if (isOk) {
																			FileService fileService = EZApplication.fileService;
																			fileService
																					.updatePush(
																							device.getMac(),
																							finalAuth);
																			// Runs 13 times (waitedSeconds goes from 0 to 13 and
																			// stops once it exceeds 12), about 13 seconds,
																			// before reporting success.
																			do {
																			
																				Thread.sleep(1000);
																				waitedSeconds += 1;
																			} while (waitedSeconds <= 12);
																			msg.what = 0;
																			myHandler.sendMessage(msg);
																		} else {
																			// On failure the handler keeps the screen open so
																			// the user can try again.
																			msg.what = -1;
																			myHandler.sendMessage(msg);
																		}
																	} catch (InterruptedException e) {
																	}
																}
															};
															Thread background = new Thread(
																	null,
																	sendThread,
																	"MagentoBackground");
															background.start();

														}
													});
											builder.setNegativeButton(
													getResources().getString(
															R.string.cancel),
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															// Declining the save discards the edits and leaves,
															// logging out first unless autoPush is set.
															if (!autoPush)
																alveTia.shareLogout();
															PandoraSetting.this.finish();
														}
													});
											builder.create().show();
										}
									});
								}
							} else
								runFinish(R.string.did_not_connect_card);
						} else {
							// With no changes the screen closes quietly with no toast, logging out
							// first unless autoPush is set.
							if (!autoPush)
								alveTia.shareLogout();
							runFinish(-1);
						}
					}
				} else
					runFinish(R.string.did_not_connect_card);
			}
		}).start();
	}

	/**
	 * Receives results from worker threads; onCreate builds it on the UI thread, so its handling
	 * runs there.
	 */
	class SetHandler extends Handler {
		public SetHandler() {
		}

		public SetHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message -1 means the save failed, 0 means it succeeded, and 1 releases the click lock.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Keeps the screen open after a failure and re-enables the back key.
			case -1:
				m_ProgressDialog.dismiss();
				configing = false;
				EZApplication.ezToast.setText(R.string.save_setting_failed);
				EZApplication.ezToast.show();
				break;
			// Closes the screen after a successful save; the toast is shown after finish and still
			// appears because it does not belong to this screen.
			case 0:
				m_ProgressDialog.dismiss();
				configing = false;
				PandoraSetting.this.finish();
				EZApplication.ezToast.setText(R.string.save_setting_ok);
				EZApplication.ezToast.show();
				break;
			// Posted one second after a dialog shows or after the repeater toggle, allowing the
			// next click.
			case 1:
				clicktime = 0;
				break;
			default:
				break;
			}
		}
	}

}

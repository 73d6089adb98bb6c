/*
 * Android settings screen that reads a device's Wi-Fi configuration on a worker thread, lets the
 * user edit the host password, SSID, channel, Wi-Fi password and up to three repeater upstream
 * networks, and then pushes the changes back. initDeviceInfo fills the loaded baseline in `device`
 * and `stainfos` and copies it into the editable `newDevice`. The click handler's dialogs write
 * into `newDevice`, and the spinners and password boxes feed checkChanged. When the user leaves
 * through back or goBackClick, config() compares edits against the baseline and, after
 * confirmation, calls configureWifiRepeater. SetHandler, on the main thread, re-enables clicks and
 * reports the save result; onCreate must seed `stainfos` with three entries before any index 0..2
 * is used.
 */
package com.bravilin.ui.activity.setting;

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
import com.lz.imageview.download.DownloadDatabase;
import com.lz.share.WifiConfig;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.share.RepeaterEntry;
import com.bravilin.BaseActivity;
import com.bravilin.util.DialogUtils;
import com.bravilin.view.MySpinner;

import java.util.ArrayList;

public class PandoraSetting extends BaseActivity {
	public static DeviceInfo util;
	private ProgressDialog m_ProgressDialog;
	/**
	 * Configuration as last read from the device. It stays null until initDeviceInfo's thread
	 * finishes, or if getConfig returns null. It is the baseline for change detection and supplies
	 * the values restored after a rejected dialog entry.
	 */
	private WifiConfig device = null;
	/**
	 * Editable copy of the configuration that the dialogs write into. config() falls back to
	 * `device` values wherever its getters return null.
	 */
	private WifiConfig newDevice = new WifiConfig();
	private DeviceClient alveTia = EZApplication.shareManager;
	/**
	 * Created in onCreate on the main thread, so its messages run on the UI thread.
	 */
	private SetHandler myHandler = null;
	private String currentMac = null;
	/**
	 * True while a save is running; onKeyDown swallows every key while it is set.
	 */
	private boolean configing = false;
	EditText editText = null;
	public static DownloadDatabase autoDB;
	/**
	 * Each flag is set to 1 after an accepted entry in its dialog and to 0 after a rejected one.
	 */
	int ssidOk, wifiPasswordOk, authPasswordOk, channelChanged = 0;
	/**
	 * Three repeater entries whose slots 0..2 match spinners 1..3. They are seeded empty in
	 * onCreate, filled from the device in initDeviceInfo, and replaced by checkChanged when the
	 * user's entries differ.
	 */
	ArrayList<RepeaterEntry> stainfos = new ArrayList<RepeaterEntry>();
	/**
	 * Repeater mode sent to the device. It is loaded from the config, and config() sets it to 1
	 * when the repeater box is checked, otherwise 0.
	 */
	int mode = 0; // 0:AP
	MySpinner mySpinner1, mySpinner2, mySpinner3;
	EditText psdEdit1, psdEdit2, psdEdit3;
	/**
	 * Auth type picked per spinner slot; "" means nothing picked yet.
	 */
	String[] typeList = { "", "", "" };
	/**
	 * When true, leaving the screen skips the logout call.
	 */
	boolean autoPush;
	public static CheckBox autoDown, rpDown;
	/**
	 * apPassHint is a format string filled with apPassText, which accumulates labels such as "AP1
	 * " for repeater slots that need a password but have none.
	 */
	String apPassHint = "" ,apPassText = "";
	//Spinner area
	MySpinner.SelectedListener selectedListener = new MySpinner.SelectedListener() {

		// Routes the chosen auth type to the typeList slot of the spinner that fired.
		public void onSelected(MySpinner spinner, String type) {
			if (spinner.equals(mySpinner1)) {
				typeList[0] = type;
			} else if (spinner.equals(mySpinner2)) {
				typeList[1] = type;
			} else if (spinner.equals(mySpinner3)) {
				typeList[2] = type;
			}
		}
	};

	/**
	 * Click guard: 1 while a dialog or toggle is in progress. It is reset to 0 by handler message
	 * 1, posted one second after a dialog shows or after the repeater toggle.
	 */
	int clicktime = 0;

	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			// Drops repeated taps so two dialogs cannot open at once.
			if (clicktime == 1)
				return;
			clicktime = 1;
			Dialog dialog = null;
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			int screenWidth = outMetrics.widthPixels;
			// Screen size is used below to switch very small screens (at most 240x320) to pan
			// mode, so the keyboard does not cover the field.
			int screenHeight = outMetrics.heightPixels;// get screen width and
														// height
			switch (v.getId()) {
			// Set the host password
			case R.id.auth_password_setting: {
				LayoutInflater inflater = LayoutInflater.from(PandoraSetting.this);
				final View nameView = inflater.inflate(R.layout.setting_editbox_layout, null);
				editText = (EditText) nameView.findViewById(R.id.editText);
				// The 8-character input cap matches the 1..8 length rule checked on OK.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
				editText.setText(newDevice.getPassword());
				editText.setSelection(editText.length());
				dialog = new AlertDialog.Builder(PandoraSetting.this).setView(nameView).setTitle(R.string.input_host_password).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// isSpace is true for any character other than a letter, digit, space or
						// underscore. "ab c" passes and "ab-c" is rejected, which restores the
						// device's password into the field.
						if (isSpace(editText.getText().toString())) {
							DialogUtils.showShortToast(PandoraSetting.this, getString(R.string.host_password_form_limit));
							authPasswordOk = 0;
							editText.setText(device == null ? null : device.getPassword());
						} else if (editText.length() >= 1 && editText.length() <= 8) {
							newDevice.setPassword(editText.getText().toString());
							authPasswordOk = 1;
						} else {
							DialogUtils.showShortToast(PandoraSetting.this, getString(R.string.host_password_number_limit));
							authPasswordOk = 0;
							editText.setText(device == null ? null : device.getPassword());
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				if (screenWidth <= 240 && screenHeight <= 320) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				// showListener re-enables clicks one second after the dialog appears.
				dialog.setOnShowListener(showListener);
				dialog.show();
				break;
			}
			case R.id.ssid_name_setting:
				LayoutInflater inflater = LayoutInflater.from(PandoraSetting.this);
				final View nameView = inflater.inflate(R.layout.setting_editbox_layout, null);
				editText = (EditText) nameView.findViewById(R.id.editText);
				// Input is capped at 14 characters. An empty name reaches the else branch, whose
				// toast formats "32" into the limit message.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
				editText.setText(newDevice.getSsid());
				editText.setSelection(editText.length());
				dialog = new AlertDialog.Builder(PandoraSetting.this).setView(nameView).setTitle(R.string.input_ssid_name).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (isSpace(editText.getText().toString())) {
							DialogUtils.showShortToast(PandoraSetting.this, getString(R.string.ssid_form_limit));
							// On rejection the field is reset to the loaded SSID, and the label
							// below is refreshed from it, so the screen shows the device's current
							// name.
							editText.setText(device == null ? null : device.getSsid());
							((TextView) findViewById(R.id.ssid_name_text)).setText(editText.getText().toString());
							ssidOk = 0;
						} else if (editText.length() >= 1 && editText.length() <= 32) {
							newDevice.setSsid(editText.getText().toString());
							ssidOk = 1;
							((TextView) findViewById(R.id.ssid_name_text)).setText(editText.getText().toString());
						} else {
							String nameLimit = String.format(getResources().getString(R.string.ssid_number_limit), "32");
							DialogUtils.showShortToast(PandoraSetting.this, nameLimit);
							editText.setText(device == null ? null : device.getSsid());
							((TextView) findViewById(R.id.ssid_name_text)).setText(editText.getText().toString());
							ssidOk = 0;
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				if (screenWidth <= 240 && screenHeight <= 320) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog.setOnShowListener(showListener);
				dialog.show();
				break;
			case R.id.wifi_channal_setting: {
				LayoutInflater inflater1 = LayoutInflater.from(PandoraSetting.this);
				final View nameView1 = inflater1.inflate(R.layout.setting_chanel_selecter, null);
				// Thirteen buttons, one per channel 1..13.
				final RadioButton[] radioButton = { (RadioButton) nameView1.findViewById(R.id.button1),
						(RadioButton) nameView1.findViewById(R.id.button2), (RadioButton) nameView1.findViewById(R.id.button3),
						(RadioButton) nameView1.findViewById(R.id.button4), (RadioButton) nameView1.findViewById(R.id.button5),
						(RadioButton) nameView1.findViewById(R.id.button6), (RadioButton) nameView1.findViewById(R.id.button7),
						(RadioButton) nameView1.findViewById(R.id.button8), (RadioButton) nameView1.findViewById(R.id.button9),
						(RadioButton) nameView1.findViewById(R.id.button10), (RadioButton) nameView1.findViewById(R.id.button11),
						(RadioButton) nameView1.findViewById(R.id.button12), (RadioButton) nameView1.findViewById(R.id.button13) };
				// Button index = channel - 1 (channel 6 checks button6). A channel outside 1..13
				// leaves every button unchecked.
				if (newDevice.getChannel() >= 1 && newDevice.getChannel() <= radioButton.length)
					radioButton[newDevice.getChannel() - 1].setChecked(true);
				dialog = new AlertDialog.Builder(PandoraSetting.this).setView(nameView1).setTitle(R.string.choose_channal).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {

					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// If no button is checked the channel stays 0; if several are checked the
						// highest index wins. With button6 checked the loop gives 6.
						int channal = 0;
						for (int i = 0; i < 13; i++) {
							if (radioButton[i].isChecked()) {
								channal = i + 1;
							}
						}
						newDevice.setChannel(channal);
						// The label is updated right away; the new channel reaches the device only
						// through config().
						channelChanged = 1;
						((TextView) findViewById(R.id.wifi_channal)).setText(getResources().getString(R.string.current_channal) + channal);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				if (screenWidth <= 240 && screenHeight <= 320) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog.setOnShowListener(showListener);
				dialog.show();
				break;
			}
			
			case R.id.wifi_pass_setting:
				LayoutInflater inflater2 = LayoutInflater.from(PandoraSetting.this);
				final View nameView2 = inflater2.inflate(R.layout.setting_editbox_layout, null);
				editText = (EditText) nameView2.findViewById(R.id.editText);
				// The Wi-Fi password is held in the auth-type slot of newDevice, and config()
				// later compares and sends it as the auth type.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(63) });
				editText.setText(newDevice.getAuthType());
				editText.setSelection(editText.length());
				dialog = new AlertDialog.Builder(PandoraSetting.this).setView(nameView2).setTitle(R.string.input_ssid_password).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Accepts an empty entry or 8..63 characters. For example, length 5 is
						// rejected and length 0 passes to the next check.
						if ((editText.length() < 8 || editText.length() > 63) && !(editText.length() == 0)) {
							DialogUtils.showShortToast(PandoraSetting.this, getString(R.string.wifi_password_number_limit));
							editText.setText(device == null ? null : device.getAuthType());
							wifiPasswordOk = 0;
						} else if (isNum(editText.getText().toString())) {
							DialogUtils.showShortToast(PandoraSetting.this, getString(R.string.wifi_password_form_limit));
							editText.setText(device == null ? null : device.getAuthType());
							wifiPasswordOk = 0;
						} else {
							newDevice.setAuthType(editText.getText().toString());
							wifiPasswordOk = 1;
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				if (screenWidth <= 240 && screenHeight <= 320) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				dialog.setOnShowListener(showListener);
				dialog.show();
				break;
				
				//repeter set area
			case R.id.rp_setting:
				// Tapping the row toggles the box and then falls through, with no break, into the
				// checkbox case so both paths update the layout the same way.
				rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
				if (rpDown.isChecked())
					rpDown.setChecked(false);
				else
					rpDown.setChecked(true);
			case R.id.checkbox_rp: {
				// Normally already set in onCreate; looked up again if it is null.
				if (rpDown == null)
					rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
				RelativeLayout spot_setting = (RelativeLayout) findViewById(R.id.spot_setting);
				RelativeLayout wifi_channel = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
				TextView wifi_channel_text = (TextView) findViewById(R.id.wifi_channal_text);
				// In repeater mode the upstream-network area is shown and the channel row is
				// locked and greyed out.
				if (rpDown.isChecked()) {
					spot_setting.setVisibility(RelativeLayout.VISIBLE);
					wifi_channel.setClickable(false);
					wifi_channel_text.setTextColor(Color.GRAY);
				} else {
					spot_setting.setVisibility(RelativeLayout.GONE);
					wifi_channel.setClickable(true);
					wifi_channel_text.setTextColor(Color.BLACK);
				}
				// No dialog opens here, so the click guard is released directly after one second.
				myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
			}
			}
		}
	};
	
	/**
	 * Shared by every dialog to release the click guard one second after showing.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface arg0) {
			myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
		}
	};

	//Goback click
	public void goBackClick(View view) {
		// Without a loaded config there is nothing to save. It logs out, unless auto push is on,
		// and closes the screen.
		if (device != null) {
			// config() decides whether anything needs saving, and it ends up closing the screen or
			// showing a prompt.
			config();
		} else {
			// Without a loaded config there is nothing to compare, so the screen just closes.
			if (!autoPush) {
				alveTia.logout();
			}
			finish();
		}
	}

	// Collect the repeater entries and report whether they changed
	private boolean checkChanged() {
		// Three empty placeholders, so slots with no SSID compare as empty entries against the
		// baseline.
		ArrayList<RepeaterEntry> newStainfos = new ArrayList<RepeaterEntry>();
		RepeaterEntry p = new RepeaterEntry();
		String ssid1 = mySpinner1.getText();
		for (int x = 0; x < 3; x++) {
			RepeaterEntry rp = new RepeaterEntry();
			newStainfos.add(rp);
		}
		if (ssid1 != null && !TextUtils.isEmpty(ssid1)) {
			String passwd = psdEdit1.getText().toString();
			p.setSsid(ssid1);
			p.setPassword(passwd);
			// A password with no type or "NONE" is upgraded to WPA2. SSID "home" with password
			// "abc12345" and type "" becomes WPA2.
			if (!TextUtils.isEmpty(passwd) && (typeList[0].equals("") || typeList[0].equals("NONE")))
				p.setAuthType("WPA2");
			else
				p.setAuthType(typeList[0]);
			newStainfos.set(0, p);
			// An empty password with any type other than "NONE" flags the slot. An unpicked type
			// "" with an empty password is flagged too, since "" is not "NONE".
			if (TextUtils.isEmpty(passwd) && !p.getAuthType().equals("NONE")) {
				apPassText = "AP1 ";
			}
		}
		RepeaterEntry p1 = new RepeaterEntry();
		String ssid2 = mySpinner2.getText();
		if (ssid2 != null && !TextUtils.isEmpty(ssid2)) {
			String passwd = psdEdit2.getText().toString();
			p1.setSsid(ssid2);
			p1.setPassword(passwd);
			if (!TextUtils.isEmpty(passwd) && (typeList[1].equals("") || typeList[1].equals("NONE")))
				p1.setAuthType("WPA2");
			else
				p1.setAuthType(typeList[1]);
			newStainfos.set(1, p1);
			if (TextUtils.isEmpty(passwd) && !p1.getAuthType().equals("NONE")) {
				apPassText = apPassText + "AP2 ";
			}
		}
		RepeaterEntry p3 = new RepeaterEntry();
		String ssid3 = mySpinner3.getText();
		if (ssid3 != null && !TextUtils.isEmpty(ssid3)) {
			String passwd = psdEdit3.getText().toString();
			p3.setSsid(ssid3);
			p3.setPassword(passwd);
			// The entry is stored before its auth type is set; it is the same object, so the later
			// setAuthType still applies.
			newStainfos.set(2, p3);
			if (!TextUtils.isEmpty(passwd) && (typeList[2].equals("") || typeList[2].equals("NONE")))
				p3.setAuthType("WPA2");
			else
				p3.setAuthType(typeList[2]);
			if (TextUtils.isEmpty(passwd) && !p3.getAuthType().equals("NONE")) {
				apPassText = apPassText + "AP3 ";
			}
		}
		// Compares SSID, password and auth type slot by slot, treating null equal only to null;
		// the first difference ends the loop.
		boolean changed = false;
		for (int x = 0; x < newStainfos.size(); x++) {
			RepeaterEntry entry = newStainfos.get(x);
			RepeaterEntry oldentry = stainfos.get(x);
			if (entry.getSsid() == null) {
				if (oldentry.getSsid() != null) {
					changed = true;
					break;
				}
			} else if (!entry.getSsid().equals(oldentry.getSsid())) {
				changed = true;
				break;
			}
			if (entry.getPassword() == null) {
				if (oldentry.getPassword() != null) {
					changed = true;
					break;
				}
			} else if (!entry.getPassword().equals(oldentry.getPassword())) {
				changed = true;
				break;
			}
			if (entry.getAuthType() == null) {
				if (oldentry.getAuthType() != null) {
					changed = true;
					break;
				}
			} else if (!entry.getAuthType().equals(oldentry.getAuthType())) {
				changed = true;
				break;
			}
		}
		// The baseline is replaced only on change, so the next comparison is against what is about
		// to be sent.
		if (changed) {
			stainfos.clear();
			stainfos.addAll(newStainfos);
		}
		return changed;
	}

	//Set WIFI config
	private void config() {
		// Device calls block, so the whole check runs on a worker thread and posts UI work back
		// with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (alveTia.detectDevice() && device != null) {
					// A different MAC means another device is now connected, so the screen closes
					// with a message instead of writing to it.
					if (device.getMac() != null && !device.getMac().equals(alveTia.getMacAddress())) {
						runFinish(R.string.alvetia_changed);
						return;
					}
					boolean checkChanged = false;
					String oldPwd = device.getPassword();
					// A null auth type is treated as "", so it compares equal to an unchanged
					// empty entry.
					String oldType = device.getAuthType() == null ? "" : device.getAuthType();
					int oldChanle = device.getChannel();
					String oldSsid = device.getSsid();
					// Unedited fields fall back to the loaded values, so only real edits count as
					// changes.
					String newpwd = newDevice.getPassword() == null ? oldPwd : newDevice.getPassword();
					String ssid = newDevice.getSsid() == null ? oldSsid : newDevice.getSsid();
					String authtype = newDevice.getAuthType() == null ? oldType : newDevice.getAuthType();
					int chanel = newDevice.getChannel();
					int rmod = 0;
					if (rpDown.isChecked())
						rmod = 1;
					// Repeater entries are collected only in repeater mode; otherwise stainfos
					// stays as loaded and checkChanged stays false.
					if (rmod == 1) {
						checkChanged = checkChanged();
					}
					// Any flagged slot stops the save and keeps the screen open. For example, AP1
					// and AP3 without passwords give apPassText "AP1 AP3 ", which is formatted
					// into apPassHint and cleared after the toast.
					if(!TextUtils.isEmpty(apPassText)){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								DialogUtils.showShortToast(PandoraSetting.this, String.format(apPassHint, apPassText));
								apPassText = "";
							}});
						return;
					}
					// A save is offered if the repeater entries, mode, password, Wi-Fi password,
					// channel or SSID differ from the loaded values.
					if (checkChanged || mode != rmod || !(newpwd.equals(oldPwd)) || !(authtype.equals(oldType)) || !(chanel == oldChanle) || !(ssid.equals(oldSsid))) {
						mode = rmod;
						// The device is detected and its MAC checked again just before prompting.
						if (alveTia.detectDevice()) {
							if (device.getMac() != null && !device.getMac().equals(alveTia.getMacAddress())) {
								runFinish(R.string.alvetia_changed);
								return;
							}
							// Final copies are needed for use inside the nested runnables.
							final String ssid1 = ssid;
							final int chanel1 = chanel;
							final String pwd = newpwd;
							final String authtype1 = authtype;
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(PandoraSetting.this);
									builder.setMessage(getResources().getString(R.string.save_setting_modification));
									builder.setTitle(getResources().getString(R.string.save_setting_hint));
									builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Blocks key handling until SetHandler clears it.
											configing = true; // set saving mark
											m_ProgressDialog = ProgressDialog.show(
													PandoraSetting.this,
													getResources().getString(R.string.save_setting_waiting),
													getResources().getString(R.string.server_setting), true);
											Runnable runnable = new Runnable() {
												int count = 0;
												public void run() {
													try {
														Message msg = new Message();
														// Ensures the MAC is set before it is used as the
														// key in updateAuth.
														if (device.getMac() == null)
															device.setMac(alveTia.getMacAddress());
														// On success, the stored credential for this MAC is
														// updated to the new host password before waiting.
														if (alveTia.configureWifiRepeater(ssid1,
																authtype1, chanel1, pwd, mode,
																stainfos)) {
															EZApplication.downloadManager.updateAuth(device.getMac(), pwd);
															// The progress dialog stays up through the wait;
															// count runs 0..12, so there are 13 one-second
															// sleeps before message 0 is posted.
															do {
																Thread.sleep(1000);
																count++;
															} while (count <= 12); // sleep
																					// 13 seconds
															msg.what = 0;
															myHandler.sendMessage(msg);
														} else {
															msg.what = -1;
															myHandler.sendMessage(msg);
														}
													} catch (InterruptedException e) {
													}
												}
											};
											Thread thread = new Thread(null, runnable, "MagentoBackground");
											thread.start();
										}
									});
									// Cancel discards all edits and closes the screen.
									builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (!autoPush) {
												alveTia.logout();
											}
											PandoraSetting.this.finish();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							});
						} else {
							runFinish(R.string.did_not_connect_card);
						}
					} else {
						// Nothing changed: log out unless auto push is on, then close without a
						// toast (-1).
						if (!autoPush)
							alveTia.logout();
						runFinish(-1);
					}

				} else {
					runFinish(R.string.did_not_connect_card);
				}
			}
		}).start();
	}

	//Init mac info
	private void initDeviceInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The MAC and config are read off the main thread; the views are updated inside
				// runOnUiThread.
				currentMac = alveTia.getMacAddress();
				device = alveTia.getConfig();
				runOnUiThread(new Runnable() {
					public void run() {
						if (currentMac != null) {
							EZApplication.downloadManager.loadAutoPush(currentMac);
							// loadAutoPush sets the static pushStatus, which is read right after
							// it; any non-zero value means auto push is on.
							autoPush = DownloadDatabase.pushStatus == 0 ? false : true;
						}
						if (device != null) {
							// Seeds the editable copy with the loaded values, so unchanged fields
							// compare equal in config().
							newDevice.setPassword(device.getPassword());
							newDevice.setChannel(device.getChannel());
							newDevice.setAuthType(device.getAuthType());
							newDevice.setSsid(device.getSsid());
							// The MAC read at load time is stored in the config, and config()
							// later compares the connected device against it.
							device.setMac(currentMac);
							mode = device.getRepeaterMode();
							if (device.getRepeaterAp1() != null
									&& !TextUtils.isEmpty(device.getRepeaterAp1())) {
								RepeaterEntry entry = new RepeaterEntry();
								entry.setSsid(device.getRepeaterAp1());
								entry.setPassword(device.getRepeaterPwd1());
								entry.setAuthType(device.getRepeaterType1());
								// set() relies on the three entries seeded in onCreate before this
								// thread was started.
								stainfos.set(0, entry);
								typeList[0] = device.getRepeaterType1();
							}
							if (device.getRepeaterAp2() != null
									&& !TextUtils.isEmpty(device.getRepeaterAp2())) {
								RepeaterEntry entry = new RepeaterEntry();
								entry.setSsid(device.getRepeaterAp2());
								entry.setPassword(device.getRepeaterPwd2());
								entry.setAuthType(device.getRepeaterType2());
								stainfos.set(1, entry);
								typeList[1] = device.getRepeaterType2();
							}
							if (device.getRepeaterAp3() != null
									&& !TextUtils.isEmpty(device.getRepeaterAp3())) {
								RepeaterEntry entry = new RepeaterEntry();
								entry.setSsid(device.getRepeaterAp3());
								entry.setPassword(device.getRepeaterPwd3());
								entry.setAuthType(device.getRepeaterType3());
								stainfos.set(2, entry);
								typeList[2] = device.getRepeaterType3();
							}
							loadSpotSetting(); // SSID name config show area
							// Repeater mode mirrors the checked-box layout from the click handler.
							if (mode == 1) {
								rpDown.setChecked(true);
								RelativeLayout spot_setting = (RelativeLayout) findViewById(R.id.spot_setting);
								RelativeLayout wifi_channel = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
								TextView wifi_channel_text = (TextView) findViewById(R.id.wifi_channal_text);
								spot_setting.setVisibility(RelativeLayout.VISIBLE);
								wifi_channel.setClickable(false);
								wifi_channel_text.setTextColor(Color.GRAY);
							}
							String ssid = device.getSsid();
							((TextView) findViewById(R.id.ssid_name_text)).setText(ssid);
							TextView channel_text = (TextView) findViewById(R.id.wifi_channal);
							// Only the label is clamped: a channel of 0 displays as 1, while
							// newDevice keeps 0.
							int channel = device.getChannel() > 1 ? device.getChannel() : 1;
							channel_text.setText(getResources().getString(R.string.current_channal) + channel);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pandora_setting);
		myHandler = new SetHandler();
		((RelativeLayout) findViewById(R.id.auth_password_setting)).setOnClickListener(click);
		((RelativeLayout) findViewById(R.id.ssid_name_setting)).setOnClickListener(click);
		((RelativeLayout) findViewById(R.id.wifi_pass_setting)).setOnClickListener(click);
		((RelativeLayout) findViewById(R.id.wifi_channal_setting)).setOnClickListener(click);
		((RelativeLayout) findViewById(R.id.rp_setting)).setOnClickListener(click);
		// The checkbox shares the same click listener as the rows and is also stored in the static
		// field.
		rpDown = (CheckBox) findViewById(R.id.checkbox_rp);
		rpDown.setOnClickListener(click);
		psdEdit1 = (EditText) findViewById(R.id.password_edit1);
		psdEdit2 = (EditText) findViewById(R.id.password_edit2);
		psdEdit3 = (EditText) findViewById(R.id.password_edit3);
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.my_ssid_spinner1);
		RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.my_ssid_spinner2);
		RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.my_ssid_spinner3);
		mySpinner1 = new MySpinner(this, selectedListener);
		mySpinner2 = new MySpinner(this, selectedListener);
		mySpinner3 = new MySpinner(this, selectedListener);
		layout1.addView(mySpinner1.getMySpinner());
		layout2.addView(mySpinner2.getMySpinner());
		layout3.addView(mySpinner3.getMySpinner());
		// Attaches each password box to its spinner.
		mySpinner1.setPassword(psdEdit1);
		mySpinner2.setPassword(psdEdit2);
		mySpinner3.setPassword(psdEdit3);
		apPassHint = getResources().getString(R.string.ap_need_a_password);
		// Three empty slots must exist before initDeviceInfo or checkChanged index into the list.
		for (int i = 0; i < 3; i++)
			stainfos.add(new RepeaterEntry());

		// Reading network information
		initDeviceInfo();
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

	//set handler
	class SetHandler extends Handler {
		public SetHandler() {
			super();
		}

		public SetHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message 0 means the save succeeded, -1 means it failed, and 1 releases the click guard.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				m_ProgressDialog.dismiss();
				configing = false;
				// On success the progress dialog is closed, the screen finishes and a confirmation
				// toast is shown.
				PandoraSetting.this.finish();
				DialogUtils.showShortToast(PandoraSetting.this,  getString(R.string.save_setting_ok));
				break;
			case -1:
				// On failure the screen stays open with the user's edits, so the save can be
				// retried.
				m_ProgressDialog.dismiss();
				configing = false;
				DialogUtils.showShortToast(PandoraSetting.this,  getString(R.string.save_setting_failed));
				break;
			case 1:
				clicktime = 0;
				break;
			}
		}
	}

	//ssid area show
	private void loadSpotSetting() {
		try {
			// Only slots with a non-empty SSID are shown, and their password box is enabled; other
			// slots keep their layout defaults.
			if (stainfos.get(0).getSsid() != null && !stainfos.get(0).getSsid().equals("")) {
				mySpinner1.setText(stainfos.get(0).getSsid());
				psdEdit1.setText(stainfos.get(0).getPassword());
				psdEdit1.setEnabled(true);
			}
			if (stainfos.get(1).getSsid() != null && !stainfos.get(1).getSsid().equals("")) {
				mySpinner2.setText(stainfos.get(1).getSsid());
				psdEdit2.setText(stainfos.get(1).getPassword());
				psdEdit2.setEnabled(true);
			}
			if (stainfos.get(2).getSsid() != null && !stainfos.get(2).getSsid().equals("")) {
				mySpinner3.setText(stainfos.get(2).getSsid());
				psdEdit3.setText(stainfos.get(2).getPassword());
				psdEdit3.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// End setting
	private void runFinish(final int msgID) {
		// msgID -1 closes the screen without a toast. The close is posted to the UI thread because
		// callers run on worker threads.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (msgID != -1)
					DialogUtils.showShortToast(PandoraSetting.this, getString(msgID));
				PandoraSetting.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a save runs every key is consumed. Otherwise the first back press starts config()
		// instead of the default close, and other keys go to the superclass.
		if (configing == false) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				config();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return true;
	}

	// judge string contain other character 
	private boolean isNum(String str) {
		// Returns true as soon as one character is outside a-z, A-Z, 0-9 and underscore; an empty
		// string returns false. "abc_12" gives false and "abc!" gives true.
		boolean flag = false;
		char[] ch = str.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if ((ch[i] > 'z' || ch[i] < 'a') & (ch[i] > 'Z' || ch[i] < 'A') && ch[i] != '_' && (ch[i] > '9' || ch[i] < '0')) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	// judge string contain characters other than letters, digits, space or underscore
	private boolean isSpace(String str) {
		// Same scan as isNum, but a space is also allowed: "my net" gives false and "my-net" gives
		// true.
		boolean flag = false;
		char[] ch = str.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if ((ch[i] > 'z' || ch[i] < 'a') & (ch[i] > 'Z' || ch[i] < 'A') && ch[i] != ' ' && ch[i] != '_' && (ch[i] > '9' || ch[i] < '0')) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}

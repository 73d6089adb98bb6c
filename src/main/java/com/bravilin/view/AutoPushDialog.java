/*
 * Dialog that edits the auto-push mode: 0 is off, 1 is JPG and 2 is RAW, as set by the click
 * listener. The mode is edited in a local pushStatus copied from DownloadDatabase.pushStatus.
 * init() reads the device MAC and config on a background thread. config() runs on back or go-back
 * and either closes the dialog when nothing changed or asks the user to save. Background threads
 * report through MyHandler: what 0 shows an optional toast and dismisses, and what 1 shows the
 * save prompt. Confirming saves the mode to the database, updates UpdatePhotoService's static
 * fields and starts that service if needed.
 */
package com.bravilin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.service.UpdatePhotoService;
import com.lz.share.WifiConfig;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.bravilin.util.DialogUtils;

public class AutoPushDialog extends Dialog {

	GobackView goback;
	RelativeLayout push_setting, jpg_setting, raw_settting;
	CheckBox push_checked;
	RadioButton jpg_checked, raw_checked;
	DeviceClient alveTia;
	LinearLayout select_layout;
	/**
	 * Working copy of the mode. config() compares it with the static value to detect a change, and
	 * it is written back only after the user confirms.
	 */
	int pushStatus = DownloadDatabase.pushStatus;
	/**
	 * Filled by init()'s thread and null until then; config() treats null as not connected.
	 */
	private WifiConfig device = null;
	String mac = null;

	/**
	 * Created with the dialog, so it runs on the looper of the thread that built it. The worker
	 * threads below post their results here.
	 */
	MyHandler handler = new MyHandler();

	public AutoPushDialog(Context context) {
		super(context, R.style.ContentOverlay);
		// The dialog must be built from an Activity; the handler uses the owner activity for
		// toasts.
		setOwnerActivity((Activity) context);
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// -1 means no text was attached, so the dialog only closes.
				int textid = msg.getData().getInt("textid", -1);
				if (textid != -1) {
					DialogUtils.showShortToast(getOwnerActivity(), getOwnerActivity().getString(textid));
				}
				dismiss();
				break;
			case 1:
				final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(R.string.save_setting_modification);
				builder.setTitle(R.string.save_setting_hint);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The service starts only when the saved mode is off and no update intent
						// is recorded. The static intent marks that the service was already
						// started.
						if (DownloadDatabase.pushStatus == 0 && EZApplication.updateIntent == null) {
							EZApplication.updateIntent = new Intent(getContext(), UpdatePhotoService.class);
							getContext().startService(EZApplication.updateIntent);
						}
						// Database and device calls run on a new thread, which then sends what 0
						// to close the dialog.
						new Thread(new Runnable() {

							@Override
							public void run() {
								DownloadDatabase downloadDatabase = EZApplication.downloadManager;
								DeviceInfo cameraMaxTime = alveTia.getMaxTime();

								// The saved photo time is the camera's newest timestamp only if
								// autoDownload was already on; otherwise it is 0. With no max-time
								// info both time and name fall back to 0 and "". For example, a
								// newest photo at T with autoDownload false saves 0, yet
								// latestPhotoTime below still becomes T.
								downloadDatabase.saveAutoPush(device.getMac(), device.getPassword(), pushStatus,
										cameraMaxTime != null ? (UpdatePhotoService.autoDownload ? (int)cameraMaxTime.getTimestamp() : 0)
												: 0, cameraMaxTime != null ? cameraMaxTime.getName() : "");
								downloadDatabase.loadAutoPush(device.getMac());
								UpdatePhotoService.latestPhotoTime = cameraMaxTime != null ? cameraMaxTime.getTimestamp() : 0;
								UpdatePhotoService.latestPhotoName = cameraMaxTime != null ? cameraMaxTime.getName() : "";
								alveTia.listFiles(0, UpdatePhotoService.latestPhotoTime, UpdatePhotoService.latestPhotoName);
								// The static mode changes only after the save, so the next
								// config() compares against the saved value.
								DownloadDatabase.pushStatus = pushStatus;
								// Mode 0 stops automatic downloads and logs out of the device.
								if (pushStatus == 0) {
									UpdatePhotoService.autoDownload = false;
									alveTia.logout();
								} else {
									UpdatePhotoService.autoDownload = true;
								}
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);

							}
						}).start();

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel drops the change. If the pending mode is off it still logs out,
						// off the main thread, before closing.
						if (pushStatus == 0) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									alveTia.logout();
									Message msg = new Message();
									msg.what = 0;
									handler.sendMessage(msg);
								}
							}).start();
						} else {
							dismiss();
						}
					}
				}).create().show();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * One listener for the rows, the check widgets and the back view. Each row case falls through
	 * into its widget's case on purpose.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.auto_push_go_back:
				config();
				break;
			case R.id.auto_push_open_setting:
				if (push_checked.isChecked()) {
					push_checked.setChecked(false);
				} else {
					push_checked.setChecked(true);
				}
				// the checkbox toggles itself, so it only needs the update below
			case R.id.checkbox_auto_push_open:
				if (push_checked.isChecked()) {
					select_layout.setVisibility(View.VISIBLE);
					// Turning push on keeps the chosen type: JPG gives 1, otherwise 2.
					if (jpg_checked.isChecked()) {
						pushStatus = 1;
					} else {
						pushStatus = 2;
					}
				} else {
					select_layout.setVisibility(View.GONE);
					pushStatus = 0;
				}
				break;

			case R.id.auto_jpg_setting:
				// The row checks its radio button and falls through. The other button is cleared
				// by hand so only one stays checked.
				jpg_checked.setChecked(true);
			case R.id.checkbox_auto_jpg:
				pushStatus = 1;
				raw_checked.setChecked(false);
				break;
			case R.id.auto_raw_setting:
				raw_checked.setChecked(true);
			case R.id.checkbox_auto_raw:
				jpg_checked.setChecked(false);
				pushStatus = 2;
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_autopush_settings);
		select_layout = (LinearLayout) findViewById(R.id.push_type_select_layout);
		push_setting = (RelativeLayout) findViewById(R.id.auto_push_open_setting);
		jpg_setting = (RelativeLayout) findViewById(R.id.auto_jpg_setting);
		raw_settting = (RelativeLayout) findViewById(R.id.auto_raw_setting);

		push_setting.setOnClickListener(listener);
		jpg_setting.setOnClickListener(listener);
		raw_settting.setOnClickListener(listener);
		push_checked = (CheckBox) findViewById(R.id.checkbox_auto_push_open);
		push_checked.setOnClickListener(listener);
		jpg_checked = (RadioButton) findViewById(R.id.checkbox_auto_jpg);
		raw_checked = (RadioButton) findViewById(R.id.checkbox_auto_raw);
		jpg_checked.setOnClickListener(listener);
		raw_checked.setOnClickListener(listener);
		goback = (GobackView) findViewById(R.id.auto_push_go_back);
		goback.setOnClickListener(listener);
		// Mode 0 changes nothing here, so the widgets keep their inflated state.
		if (pushStatus == 1) {
			push_checked.setChecked(true);
			select_layout.setVisibility(View.VISIBLE);
			jpg_checked.setChecked(true);
			raw_checked.setChecked(false);
		} else if (pushStatus == 2) {
			push_checked.setChecked(true);
			select_layout.setVisibility(View.VISIBLE);
			jpg_checked.setChecked(false);
			raw_checked.setChecked(true);
		}
		// The device client must be set before init() starts its thread.
		alveTia = EZApplication.shareManager;
		init();
	}

	private void init() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// mac and device are written on this thread and read later by config() and the
				// save thread.
				mac = alveTia.getMacAddress();
				device = alveTia.getConfig();
				// If either value is missing, the dialog closes with a not-connected toast.
				if (mac != null && device != null) {
					device.setMac(mac);

				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.getData().putInt("textid", R.string.did_not_connect_card);
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * Decides on a background thread whether to close at once or ask to save.
	 */
	private void config() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				if (alveTia.detectDevice() && device != null) {
					if (device.getMac() != null) {
						// A different device is now connected, so the dialog closes without
						// saving.
						if (!device.getMac().equals(alveTia.getMacAddress())) {
							msg.what = 0;
							msg.getData().putInt("textid", R.string.alvetia_changed);
							handler.sendMessage(msg);
							return;
						}
					}
					// An unchanged mode closes directly, logging out first when the mode is off.
					if (pushStatus == DownloadDatabase.pushStatus) {
						if (pushStatus == 0) {
							alveTia.logout();
						}
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					msg.what = 0;
					msg.getData().putInt("textid", R.string.did_not_connect_card);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 runs the check once for a held key. The event still goes to the
		// superclass, so default back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			config();
		}
		return super.onKeyDown(keyCode, event);
	}
}

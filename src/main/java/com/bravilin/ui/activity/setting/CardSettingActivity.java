/*
 * Lets the user edit a Wi-Fi card's host password, SSID, Wi-Fi password and channel, then writes
 * the changes back to the card. onCreate wires the four setting rows to one click listener and
 * starts initDeviceInfo, which reads the card's MAC and config on a worker thread and copies them
 * into newDevice, the editable copy. Each row opens a dialog whose OK button checks the input and,
 * if it passes, stores it in newDevice. Leaving through Back or goBackClick runs config, which
 * compares newDevice with the loaded config, asks before saving if anything differs, and pushes
 * the values on another worker whose result SetHandler turns into a toast and, on success, closes
 * the screen. A click gate, reopened by a delayed handler message one second after each dialog
 * shows, keeps repeated taps from stacking dialogs.
 */
package com.bravilin.ui.activity.setting;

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
import com.lz.imageview.download.DownloadDatabase;
import com.lz.share.DeviceClient;
import com.lz.share.DeviceInfo;
import com.lz.share.WifiConfig;
import com.bravilin.BaseActivity;
import com.bravilin.util.DialogUtils;

/**
 * Fields are written from both the UI thread and worker threads: device and currentMac are set on
 * initDeviceInfo's worker and read inside the runnable it posts to the UI thread, and config reads
 * device and newDevice from its own worker.
 */
public class CardSettingActivity extends BaseActivity {

    /**
     * Created in the save confirmation's OK handler and dismissed only by SetHandler on result
     * messages 0 and -1.
     */
    private ProgressDialog m_ProgressDialog;
    /**
     * Config as read from the card. It stays null until initDeviceInfo's worker returns, and stays
     * null if getConfig returns null; then goBackClick skips saving and config closes the screen
     * with the not-connected toast.
     */
    private WifiConfig device = null;
    /**
     * Editable copy that the dialogs write into. initDeviceInfo fills its four fields from device,
     * and config falls back to device's value for any field still null here.
     */
    private WifiConfig newDevice = new WifiConfig();
    /**
     * Shared client taken from EZApplication; every card call on this screen (detectDevice,
     * getMacAddress, getConfig, setWifiConfig, logout) goes through it, mostly from worker
     * threads.
     */
    private DeviceClient alveTia = EZApplication.shareManager;

    /**
     * Created in onCreate on the UI thread, so handleMessage runs there even when worker threads
     * post to it. showListener uses it, so it must exist before any dialog opens.
     */
    private SetHandler myHandler = null;

    /**
     * MAC read when the screen loaded; initDeviceInfo copies it into device so config can tell
     * whether a different card is now connected.
     */
    private String currentMac = null;

    /**
     * True from the moment the user confirms saving until SetHandler receives the result; while
     * true, onKeyDown consumes every key so Back cannot start a second save.
     */
    private boolean configing = false;

    /**
     * Edit box of the most recently opened text dialog. The OK callbacks read this field rather
     * than a local, so they act on whichever dialog was inflated last.
     */
    EditText editText = null;
    /**
     * Set to 1 when the channel dialog's OK is pressed.
     */
    int channelChanged = 0;
    public static DeviceInfo util;
    /**
     * Derived from DownloadDatabase.pushStatus in initDeviceInfo. When false, each exit path that
     * does not save calls alveTia.logout before closing.
     */
    boolean autoPush;
    /**
     * Each is set to 1 when its dialog's OK accepted the input and to 0 when it rejected it.
     */
    int hostPasswordValid, ssidValid, wifiPasswordValid;
    /**
     * Click gate: 1 means a dialog was just opened and further row clicks are ignored;
     * SetHandler's message 1 sets it back to 0.
     */
    int clicktime = 0;

    // 点击事件
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The gate closes before the switch, so a second tap that arrives before the dialog
            // appears is dropped; it reopens about one second after showListener fires.
            if (clicktime != 1) {
                clicktime = 1;
                switch (v.getId()) {
                    // 访问密码设置
                    case R.id.auth_password_setting: {
                        // The screen size is measured only to pick the soft input mode for small
                        // screens further down.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        @SuppressWarnings("static-access")
                        LayoutInflater factory = LayoutInflater
                                .from(CardSettingActivity.this);
                        View textEntry = factory.inflate(
                                R.layout.setting_editbox_layout, null);
                        editText = (EditText) textEntry
                                .findViewById(R.id.editText);
                        // The length filter stops typing past 8 characters, so this box never
                        // holds more than 8.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                                8)});
                        // Prefilled from newDevice, not device, so reopening the dialog shows the
                        // last accepted edit rather than the card's value.
                        editText.setText(newDevice.getPassword());
                        editText.setSelection(editText.length());
                        AlertDialog dlg = new AlertDialog.Builder(
                                CardSettingActivity.this)
                                .setView(textEntry)
                                .setTitle(R.string.input_host_password)
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                            }
                                        })
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // isSpace is true for empty text or any character
                                                // other than ASCII letters, digits, space and
                                                // underscore: "ab_1" passes, while "ab-1" and "" get
                                                // the format toast. On rejection the box is reset to
                                                // the card's password, but newDevice keeps whatever
                                                // it held before.
                                                if (isSpace(editText.getText().toString())) {
                                                    DialogUtils
                                                            .showShortToast(
                                                                    CardSettingActivity.this,
                                                                    getString(R.string.host_password_form_limit));
                                                    hostPasswordValid = 0;
                                                    editText.setText(device == null ? null : device.getPassword());
                                                } else if (editText.length() >= 1 && editText.length() <= 8) {
                                                    // Only accepted input reaches newDevice; the 1 to 8
                                                    // range matches the length filter above.
                                                    newDevice.setPassword(editText.getText().toString());
                                                    hostPasswordValid = 1;
                                                } else {
                                                    DialogUtils
                                                            .showShortToast(
                                                                    CardSettingActivity.this,
                                                                    getString(R.string.host_password_number_limit));
                                                    hostPasswordValid = 0;
                                                    editText.setText(device == null ? null : device.getPassword());
                                                }
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create();
                        // On screens of 240x320 or smaller, the dialog window pans so the keyboard
                        // does not cover the edit box.
                        if (width <= 240 && height <= 320) {
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                        // showListener schedules the click-gate reset once this dialog is visible.
                        dlg.setOnShowListener(showListener);
                        dlg.show();
                        break;
                    }

                    // SSID名称
                    case R.id.ssid_name_setting: {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        @SuppressWarnings({"static-access"})
                        LayoutInflater factory = LayoutInflater
                                .from(CardSettingActivity.this);
                        View textEntry = factory.inflate(
                                R.layout.setting_editbox_layout, null);
                        editText = (EditText) textEntry
                                .findViewById(R.id.editText);
                        // The SSID box is capped at 32 characters, the same upper bound the OK
                        // handler checks.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                                32)});
                        editText.setText(newDevice.getSsid());
                        editText.setSelection(editText.length());
                        AlertDialog dlg = new AlertDialog.Builder(
                                CardSettingActivity.this)
                                .setView(textEntry)
                                .setTitle(R.string.input_ssid_name)
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                            }
                                        })
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Same character rule as the host password: "Home
                                                // Net_2" passes, "" or "Home-Net" fails. Every
                                                // branch also refreshes the ssid_name_text row
                                                // label; after a rejection it shows the box's reset
                                                // text, which is the card's SSID.
                                                if (isSpace(editText.getText().toString())) {
                                                    DialogUtils
                                                            .showShortToast(
                                                                    CardSettingActivity.this,
                                                                    getString(R.string.ssid_form_limit));
                                                    editText.setText(device == null ? null : device.getSsid());
                                                    TextView text = (TextView) findViewById(R.id.ssid_name_text);
                                                    text.setText(editText.getText().toString());
                                                    ssidValid = 0;
                                                } else if (editText.length() >= 1
                                                        && editText.length() <= 32) {
                                                    // The accepted SSID goes into newDevice and into the
                                                    // row label at once, although nothing reaches the
                                                    // card until config saves.
                                                    newDevice.setSsid(editText.getText().toString());
                                                    ssidValid = 1;
                                                    TextView text = (TextView) findViewById(R.id.ssid_name_text);
                                                    text.setText(editText.getText().toString());
                                                } else {
                                                    String ssidLimit;
                                                    // The limit message is formatted with "32" to match
                                                    // the length filter.
                                                    ssidLimit = String.format(getResources().getString(R.string.ssid_number_limit), "32");
                                                    DialogUtils.showShortToast(CardSettingActivity.this, ssidLimit);
                                                    editText.setText(device == null ? null : device.getSsid());
                                                    TextView text = (TextView) findViewById(R.id.ssid_name_text);
                                                    text.setText(editText.getText().toString());
                                                    ssidValid = 0;
                                                }
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create();
                        if (width <= 240 && height <= 320) {
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                        dlg.setOnShowListener(showListener);
                        dlg.show();
                        break;
                    }
                    // 无限网络密码
                    case R.id.wifi_pass_setting: {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        @SuppressWarnings({"static-access"})
                        LayoutInflater factory = LayoutInflater
                                .from(CardSettingActivity.this);
                        View textEntry = factory.inflate(
                                R.layout.setting_editbox_layout, null);
                        editText = (EditText) textEntry
                                .findViewById(R.id.editText);
                        // The Wi-Fi password box is capped at 63 characters, matching the upper
                        // bound checked on OK.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                                63)});
                        // The Wi-Fi password is kept in newDevice's authType field, so this
                        // prefill and the OK handler use getAuthType and setAuthType.
                        editText.setText(newDevice.getAuthType());
                        editText.setSelection(editText.length());
                        AlertDialog dlg = new AlertDialog.Builder(
                                CardSettingActivity.this)
                                .setView(textEntry)
                                .setTitle(R.string.input_ssid_password)
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                            }
                                        })
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Accepted lengths are 0 or 8 to 63: 5 characters
                                                // gets the number-limit toast, while empty text goes
                                                // on to the character check.
                                                if ((editText.length() >= 8 && editText.length() <= 63)
                                                        || (editText.length() == 0)) {
                                                    // isNum is true if any character is outside letters,
                                                    // digits and underscore. Unlike isSpace it also
                                                    // rejects space and returns false for empty text, so
                                                    // an empty password is stored: "pass word" is
                                                    // rejected, "pass_word1" is stored.
                                                    if (isNum(editText
                                                            .getText()
                                                            .toString())) {
                                                        DialogUtils
                                                                .showShortToast(
                                                                        CardSettingActivity.this,
                                                                        getString(R.string.wifi_password_form_limit));
                                                        editText.setText(device == null ? null : device
                                                                .getAuthType());
                                                        wifiPasswordValid = 0;
                                                    } else {
                                                        newDevice
                                                                .setAuthType(editText
                                                                        .getText()
                                                                        .toString());
                                                        wifiPasswordValid = 1;
                                                    }
                                                }
                                                // 用户的输入错误
                                                else {
                                                    DialogUtils
                                                            .showShortToast(
                                                                    CardSettingActivity.this,
                                                                    getString(R.string.wifi_password_number_limit));
                                                    editText.setText(device == null ? null : device
                                                            .getAuthType());
                                                    wifiPasswordValid = 0;
                                                }
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create();
                        if (width <= 240 && height <= 320) {
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                        dlg.setOnShowListener(showListener);
                        dlg.show();
                        break;
                    }
                    // wifi Channal
                    case R.id.wifi_channal_setting: {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        @SuppressWarnings({"static-access"})
                        LayoutInflater factory = LayoutInflater
                                .from(CardSettingActivity.this);
                        View textEntry = factory.inflate(
                                R.layout.setting_chanel_selecter, null);
                        // Thirteen radio buttons; array index i stands for channel i + 1.
                        final RadioButton[] channelButtons = new RadioButton[13];
                        channelButtons[0] = (RadioButton) textEntry.findViewById(R.id.button1);
                        channelButtons[1] = (RadioButton) textEntry.findViewById(R.id.button2);
                        channelButtons[2] = (RadioButton) textEntry.findViewById(R.id.button3);
                        channelButtons[3] = (RadioButton) textEntry.findViewById(R.id.button4);
                        channelButtons[4] = (RadioButton) textEntry.findViewById(R.id.button5);
                        channelButtons[5] = (RadioButton) textEntry.findViewById(R.id.button6);
                        channelButtons[6] = (RadioButton) textEntry.findViewById(R.id.button7);
                        channelButtons[7] = (RadioButton) textEntry.findViewById(R.id.button8);
                        channelButtons[8] = (RadioButton) textEntry.findViewById(R.id.button9);
                        channelButtons[9] = (RadioButton) textEntry.findViewById(R.id.button10);
                        channelButtons[10] = (RadioButton) textEntry.findViewById(R.id.button11);
                        channelButtons[11] = (RadioButton) textEntry.findViewById(R.id.button12);
                        channelButtons[12] = (RadioButton) textEntry.findViewById(R.id.button13);

                        // Checks the button for newDevice's channel only when it is between 1 and
                        // 13; otherwise no button is checked.
                        // initDeviceInfo copies the channel without clamping it.
                        if (newDevice.getChannel() >= 1 && newDevice.getChannel() <= 13) {
                            channelButtons[newDevice.getChannel() - 1].setChecked(true);
                        }

                        AlertDialog dlg = new AlertDialog.Builder(
                                CardSettingActivity.this)
                                .setView(textEntry)
                                .setTitle(R.string.choose_channal)
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                            }
                                        })
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Stays 0 if no button is checked; the buttons sit
                                                // in one RadioGroup, so at most one is checked.
                                                int result = 0;
                                                // The loop keeps the last checked index it finds:
                                                // with button7 checked, i is 6 and result is 7.
                                                for (int i = 0; i < 13; i++) {
                                                    if (channelButtons[i].isChecked()) {
                                                        result = (i + 1);
                                                    }
                                                }
                                                // Stored even when result is 0. The row label shows
                                                // the current_channal string followed by the number,
                                                // such as "7".
                                                newDevice.setChannel(result);
                                                channelChanged = 1;
                                                TextView text = (TextView) findViewById(R.id.wifi_channal);
                                                text.setText(getResources()
                                                        .getString(
                                                                R.string.current_channal)
                                                        + result);
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create();
                        if (width <= 240 && height <= 320) {
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                        dlg.setOnShowListener(showListener);
                        dlg.show();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    // dialog监听停留反应，如果停留一秒则可重新点击
    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
            // Message 1 arrives 1000 ms after the dialog appears and reopens the click gate in
            // SetHandler.
            myHandler.sendMessageDelayed(myHandler.obtainMessage(1), 1000);
        }

    };

    // 按钮反应
    class SetHandler extends Handler {
        /**
         * The no-argument constructor binds the handler to the looper of the thread that creates
         * it; onCreate creates it on the UI thread.
         */
        public SetHandler() {
        }


        public SetHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes: -1 is a failed save and 0 a successful one, both from the save worker in
            // config; 1 is the click-gate reset from showListener.
            switch (msg.what) {
                // On failure the screen stays open and configing is cleared, so keys work again
                // and Back can start another attempt.
                case -1: {
                    m_ProgressDialog.dismiss();
                    configing = false;
                    DialogUtils.showShortToast(CardSettingActivity.this,
                            getString(R.string.save_setting_failed));
                    break;
                }
                // On success the progress dialog is dismissed and the screen closes.
                case 0: {
                    m_ProgressDialog.dismiss();
                    configing = false;
                    finish();
                    DialogUtils.showShortToast(CardSettingActivity.this,
                            getString(R.string.save_setting_ok));
                    break;
                }
                case 1: {
                    // Case 1 has no break and falls through to default, which only breaks.
                    clicktime = 0;
                }
                default:
                    break;
            }
        }
    }


    // 设置设备
    private void config() {

        // Runs on a new thread, so results come back to the UI only through runFinish,
        // runOnUiThread or myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This also covers a null device, meaning the config never loaded: the user sees
                // did_not_connect_card and the screen closes.
                if (!alveTia.detectDevice() || device == null) {
                    runFinish(R.string.did_not_connect_card);
                    return;
                }

                // initDeviceInfo set device's MAC to the MAC seen at load; a different MAC now
                // means another card is connected, so nothing is written. A null MAC skips this
                // check.
                if (device.getMac() != null && !device.getMac().equals(alveTia.getMacAddress())) {
                    runFinish(R.string.alvetia_changed);
                    return;
                }

                String oldAuthType;
                String oldSsId;
                String oldAuth;

                oldAuth = device.getPassword();
                // Only authType gets an empty-string fallback; the password and SSID are taken as
                // the card reported them.
                oldAuthType = device.getAuthType() == null ? "" : device.getAuthType();
                oldSsId = device.getSsid();

                final int oldChannel = device.getChannel();
                // Each value is newDevice's field, or the card's value when newDevice's is null.
                final String ssid = newDevice.getSsid() == null ? oldSsId : newDevice.getSsid();
                final String auth = newDevice.getPassword() == null ? oldAuth : newDevice.getPassword();
                final String authtype = newDevice.getAuthType() == null ? oldAuthType : newDevice.getAuthType();

                final int wifiChanel = newDevice.getChannel();

                // With nothing changed, no dialog appears: the client logs out when autoPush is
                // off, and runFinish(-1) closes the screen without a toast.
                if (auth.equals(oldAuth) && authtype.equals(oldAuthType) && wifiChanel == oldChannel
                        && ssid.equals(oldSsId)) {
                    if (!autoPush) {
                        alveTia.logout();
                    }
                    runFinish(-1);

                } else {
                    // The connection and MAC checks above run again before the user is asked to
                    // save.
                    if (!alveTia.detectDevice()) {
                        runFinish(R.string.did_not_connect_card);
                        return;
                    }

                    if (device.getMac() != null
                            && !device.getMac().equals(alveTia.getMacAddress())) {
                        runFinish(R.string.alvetia_changed);
                        return;
                    }

                    // password holds authtype and authType holds auth; they are passed to
                    // setWifiConfig as its second and fourth arguments, and authType is what
                    // updateAuth records for the MAC.
                    final String password = authtype;
                    final String authType = auth;

                    // The confirmation dialog is built inside runOnUiThread because this code is
                    // on the worker thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    CardSettingActivity.this);
                            builder.setMessage(getResources().getString(
                                    R.string.save_setting_modification));
                            builder.setTitle(getResources().getString(
                                    R.string.save_setting_hint));
                            builder.setPositiveButton(
                                    getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // configing is set before the progress dialog appears,
                                            // so onKeyDown consumes keys from here until
                                            // SetHandler gets the result.
                                            configing = true;
                                            m_ProgressDialog = ProgressDialog.show(CardSettingActivity.this, getResources()
                                                            .getString(R.string.save_setting_waiting),
                                                    getResources().getString(R.string.server_setting), true);
                                            Runnable viewSetting = new Runnable() {
                                                // Counts the seconds slept after the card accepted
                                                // the new settings.
                                                int waited = 0;

                                                @Override
                                                public void run() {
                                                    try {
                                                        Message msg = new Message();
                                                        // If the MAC was unknown at load, it is taken now so
                                                        // updateAuth receives one.
                                                        if (device.getMac() == null) {
                                                            device.setMac(alveTia
                                                                    .getMacAddress());
                                                        }
                                                        if (alveTia.setWifiConfig(ssid,
                                                                password,
                                                                wifiChanel,
                                                                authType)) {

                                                            // After the card accepts the settings, the auth
                                                            // value is recorded against the card's MAC in the
                                                            // download manager.
                                                            EZApplication.downloadManager.updateAuth(
                                                                    device.getMac(), authType);
                                                            // The loop sleeps 13 times: waited goes from 1 to 13
                                                            // and the loop exits once it exceeds 12, so success
                                                            // is reported about 13 seconds after the write while
                                                            // the progress dialog is still showing.
                                                            do {
                                                                Thread.sleep(1000);
                                                                waited++;
                                                            } while (waited <= 12);
                                                            msg.what = 0;
                                                            myHandler.sendMessage(msg);
                                                        } else {
                                                            msg.what = -1;
                                                            myHandler.sendMessage(msg);
                                                        }
                                                    } catch (InterruptedException ie) {
                                                    }
                                                }
                                            };
                                            // The save runs on its own named thread so the
                                            // confirmation dialog's click returns at once.
                                            Thread thread = new Thread(null, viewSetting,
                                                    "MagentoBackground");
                                            thread.start();
                                        }
                                    });
                            builder.setNegativeButton(
                                    getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancel discards the edits. When autoPush is off,
                                            // logout runs on a separate thread and the screen
                                            // closes without waiting for it.
                                            if (!autoPush) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        alveTia.logout();
                                                    }
                                                }).start();
                                            }
                                            finish();
                                        }
                                    }
                            );
                            builder.create().show();
                        }
                    });
                }
            }
        }).start();

    }

    // 获得最新的设置信息
    private void initDeviceInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Both card reads happen on this worker; the results reach the views only through
                // the ui runnable posted below.
                currentMac = alveTia.getMacAddress();

                device = alveTia.getConfig();

                Runnable ui = new Runnable() {
                    @Override
                    public void run() {

                        if (currentMac != null) {
                            // loadAutoPush fills the static DownloadDatabase.pushStatus, which is
                            // read on the next line; nonzero means autoPush is on. With no MAC,
                            // autoPush keeps its default of false.
                            EZApplication.downloadManager.loadAutoPush(currentMac);
                            autoPush = DownloadDatabase.pushStatus == 0 ? false:true;
                        }

                        if (device != null) {
                            // Copying all four fields means config sees no change unless the user
                            // confirms an edit in a dialog.
                            newDevice.setPassword(device.getPassword());
                            newDevice.setChannel(device.getChannel());
                            newDevice.setAuthType(device.getAuthType());
                            newDevice.setSsid(device.getSsid());

                            // device's MAC is set to the MAC read on the worker, which is the
                            // value config compares against later.
                            device.setMac(currentMac);

                            String ssid = device.getSsid();

                            TextView text = (TextView) findViewById(R.id.ssid_name_text);
                            text.setText(ssid);
                            TextView channal = (TextView) findViewById(R.id.wifi_channal);
                            int chool;
                            // The label shows at least channel 1: a stored channel of 0 is
                            // displayed as 1, while newDevice keeps 0 and the channel dialog then
                            // checks no button.
                            chool = device.getChannel() > 1 ? device.getChannel() : 1;
                            channal.setText(getResources().getString(R.string.current_channal) + chool);
                        }
                    }
                };
                runOnUiThread(ui);

            }
        }).start();

    }

    // 判别字符串中是否出现标点
    private boolean isSpace(String str) {
        // Returns true for empty input or at the first character outside a to z, A to Z, 0 to 9,
        // space and underscore: "My Wifi" gives false, "Wi-Fi" gives true at the '-'. It is the
        // rejection test for the host password and the SSID.
        boolean temp = false;
        char[] charaters = str.toCharArray();
        if (charaters.length == 0) {
            return true;
        }
        for (int i = 0; i < charaters.length; i++) {
            if ((charaters[i] > 'z' || charaters[i] < 'a')
                    && (charaters[i] > 'Z' || charaters[i] < 'A')
                    && charaters[i] != ' ' && charaters[i] != '_'
                    && (charaters[i] > '9' || charaters[i] < '0')) {
                temp = true;
                break;
            }
        }
        return temp;
    }

    // 判别字符串中是否不全为英文字母和数字
    private boolean isNum(String str) {
        // Same test as isSpace without the space allowance, and empty input gives false: "abc 123"
        // gives true at the space, "abc_123" false. Used as the rejection test for the Wi-Fi
        // password.
        boolean temp = false;
        char[] charaters = str.toCharArray();
        for (int i = 0; i < charaters.length; i++) {
            if ((charaters[i] > 'z' || charaters[i] < 'a')
                    && (charaters[i] > 'Z' || charaters[i] < 'A')
                    && charaters[i] != '_' && (charaters[i] > '9' || charaters[i] < '0')) {
                temp = true;
                break;
            }
        }
        return temp;
    }

    /**
     * Called from config's worker thread; it posts to the UI thread, where -1 means close silently
     * and any other id shows that string as a toast before finish.
     */
    private void runFinish(final int textId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (textId != -1) {
                    DialogUtils.showShortToast(CardSettingActivity.this, getString(textId));
                }
                finish();
            }
        });
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_card_settings);

        // The handler is created before the listeners are attached and before initDeviceInfo
        // starts, so showListener and the workers never post to a null handler.
        myHandler = new SetHandler();
        RelativeLayout authPasswordSetting = (RelativeLayout) findViewById(R.id.auth_password_setting);
        authPasswordSetting.setOnClickListener(click);
        RelativeLayout ssidNameSetting = (RelativeLayout) findViewById(R.id.ssid_name_setting);
        ssidNameSetting.setOnClickListener(click);
        RelativeLayout wifiPassSetting = (RelativeLayout) findViewById(R.id.wifi_pass_setting);
        wifiPassSetting.setOnClickListener(click);
        RelativeLayout wifiChannalSetting = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
        wifiChannalSetting.setOnClickListener(click);

        // Started after setContentView, since its UI runnable looks up views in this layout.
        initDeviceInfo();
    }

    /**
     * Saves only when the card config was loaded. Otherwise it logs out when auto push is off and
     * closes the screen.
     */
    public void goBackClick(View v) {
        // With no config loaded there is nothing to compare, so this path exits directly. The Back
        // key instead always calls config, which in that case closes the screen with the
        // not-connected toast.
        if (device != null) {
            config();
        } else {
            if (!autoPush) {
                alveTia.logout();
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // These lifecycle overrides only call their super methods.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a save is in progress every key, Back included, is consumed and does nothing.
        if (configing) {
            return true;
        }
        // The first Back press starts the save or exit flow in config(), which closes the screen
        // itself. Repeat events from a held key are skipped so config() runs once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            config();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

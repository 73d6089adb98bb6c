/*
 * Exercises the hub's settings tab against a DeviceServer serving a sample card at
 * Screens.DEVICE_ADDRESS. The server runs either as the legacy card family, whose access login
 * opens CardSettingActivity, or as the other family, which opens PandoraSetting. settings starts
 * the server, points DeviceClient at it, broadcasts a connectivity change and opens the tab. Tests
 * then log in with the access password, edit rows through their dialogs and save on leaving. They
 * check the server's config map, login state and reboot count. The After hook stops the card a
 * test started.
 */
package com.bravilin.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import com.bravilin.view.AutoPushDialog;
import com.bravilin.view.FileListDialog;
import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.share.DeviceClient;

import standin.DeviceServer;

/** The hub's settings tab (AlveTiaSetting): access login, the card's Wi-Fi, Pandora's hotspot and repeater, auto push, save folder, help. */
public class DeviceSettingsTest extends AppCase {
	/**
	 * Set by settings; the After hook stops it only if a test started one.
	 */
	private DeviceServer device;
	/**
	 * The server's Wi-Fi settings map: tests read it to see what was saved and write to it to seed
	 * values the screens then load.
	 */
	private Map<String, String> config;

	@Before
	public void restart() {
		Screens.restartDevicePart();
	}

	@After
	public void cardOff() {
		if (device != null)
			device.stop();
	}

	/** The settings tab of the hub the launcher opens on a later run, on the Wi-Fi of a card of the given family. */
	private AlveTiaSetting settings(boolean legacy) throws Exception {
		// Card files come from a fresh temp directory; legacy picks the card family, and the
		// server listens on port 80.
		device = DeviceServer.start(DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile()), legacy,
				Screens.DEVICE_ADDRESS, 80);
		config = device.wifiConfig();
		// DeviceClient.host is static, so it is set before the hub starts.
		DeviceClient.host = device.host();
		// A sticky broadcast still reaches receivers registered after it was sent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		PhotoHostActive hub = Screens.deviceHub();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// Runs 2 s of looper time, then waits for the app's debug flag and download manager before
		// the tab is used.
		assertTrue(Screens.await(() -> EZApplication.debugMode && EZApplication.downloadManager != null));
		Screens.tap(hub.findViewById(R.id.alvetia_setting));
		return Screens.tab(hub);
	}

	/** A settings row that asks for the access password, answered; the login's answer. */
	private String login(AlveTiaSetting settings, int row, String password) {
		Screens.tap(settings.findViewById(row));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1)).setText(password);
		Screens.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		List<String> answers = Arrays.asList(settings.getString(R.string.host_login_ok), settings.getString(R.string.host_login_failed));
		// The result is whichever of the two login notices shows, so the caller can assert success
		// or failure.
		assertTrue(Screens.await(() -> answers.contains(ShadowToast.getTextOfLatestToast())));
		return ShadowToast.getTextOfLatestToast();
	}

	/** The card's Wi-Fi screen, opened with the access password once it shows the card's SSID. */
	private CardSettingActivity cardScreen(AlveTiaSetting settings) {
		login(settings, R.id.st_your_alvetia_setting, "admin");
		CardSettingActivity card = (CardSettingActivity) Screens.next(settings, 0);
		// The card's SSID on screen shows the settings have loaded.
		assertTrue(Screens.await(() -> "Camera Card".equals(((TextView) card.findViewById(R.id.ssid_name_text)).getText().toString())));
		return card;
	}

	/** A settings row's text dialog, filled in and confirmed. */
	private static void edit(Activity screen, int row, String text) {
		Screens.tap(screen.findViewById(row));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.editText)).setText(text);
		Screens.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // rows take clicks again a second after a dialog shows
	}

	/**
	 * Leaves the screen as it saves, by the phone's Back key (down, then up) or by its back view, and confirms the
	 * save on the screen, still open.
	 */
	private static void saveOnBack(Activity screen, boolean backKey) {
		if (backKey) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			Screens.tap(screen.findViewById(R.id.pic_back));
		}
		// Leaving after edits shows a confirmation dialog instead of finishing; the positive
		// button starts the save.
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertFalse(screen.isFinishing());
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
	}

	/** The screen closes with its "saved" notice once the card has had its 13 s to restart. */
	private static boolean saved(Activity screen) {
		// Both conditions must hold, since the screen finishing alone would also match a plain
		// exit.
		return Screens.await(() -> screen.isFinishing() && screen.getString(R.string.save_setting_ok).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void accessPasswordOpensCardWifiSettings() throws Exception {
		AlveTiaSetting settings = settings(true);
		assertEquals(settings.getString(R.string.host_login_ok), login(settings, R.id.st_your_alvetia_setting, "admin"));
		CardSettingActivity card = (CardSettingActivity) Screens.next(settings, 0);
		TextView ssid = (TextView) card.findViewById(R.id.ssid_name_text);
		assertTrue(Screens.await(() -> "Camera Card".equals(ssid.getText().toString())));
		// The server's own login state is checked too, not just the notice.
		assertTrue(device.isLoggedIn());
	}

	@Test
	public void wrongAccessPasswordIsRefused() throws Exception {
		AlveTiaSetting settings = settings(true);
		assertEquals(settings.getString(R.string.host_login_failed), login(settings, R.id.st_your_alvetia_setting, "guess"));
		// A failed login starts no activity and leaves the server logged out.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(device.isLoggedIn());
	}

	@Test
	public void savesCardSsidWifiPasswordAndChannel() throws Exception {
		AlveTiaSetting settings = settings(true);
		login(settings, R.id.st_your_alvetia_setting, "admin");
		CardSettingActivity card = (CardSettingActivity) Screens.next(settings, 0);
		assertTrue(Screens.await(() -> "Camera Card".equals(((TextView) card.findViewById(R.id.ssid_name_text)).getText().toString())));
		edit(card, R.id.ssid_name_setting, "Holiday");
		edit(card, R.id.wifi_pass_setting, "sunny2024");
		Screens.tap(card.findViewById(R.id.wifi_channal_setting));
		AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
		Screens.tap(shadowOf(channels).getView().findViewById(R.id.button3)); // below the card's channel 6
		Screens.tap(channels.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
		saveOnBack(card, true);
		assertTrue(Screens.await(() -> "Holiday".equals(config.get("ssid"))));
		// The saved config holds the new SSID and password and channel 3, and auth stays admin.
		assertEquals(Arrays.asList("sunny2024", "3", "admin"), Arrays.asList(config.get("password"), config.get("channel"), config.get("auth")));
		// The save reboots the card exactly once.
		assertTrue(Screens.await(() -> device.rebootCount() == 1));
		assertTrue(saved(card));
	}

	@Test
	public void aWifiPasswordWithAnAmpersandIsKeptWholeWhenTheSsidIsSaved() throws Exception {
		AlveTiaSetting settings = settings(true);
		// Seeds a current password containing an ampersand; the SSID save must leave it whole,
		// including what follows the &.
		config.put("password", "rock&roll88");
		CardSettingActivity card = cardScreen(settings);
		edit(card, R.id.ssid_name_setting, "Holiday");
		saveOnBack(card, true);
		assertTrue(Screens.await(() -> "Holiday".equals(config.get("ssid"))));
		assertEquals("rock&roll88", config.get("password"));
	}

	@Test
	public void aChannelOutsideOneToThirteenOpensTheChoiceWithNoneTicked() throws Exception {
		AlveTiaSetting settings = settings(true);
		// Channel 0 is outside 1 to 13, so the channel group opens with no radio button checked
		// and reports NO_ID.
		config.put("channel", "0");
		CardSettingActivity card = cardScreen(settings);
		Screens.tap(card.findViewById(R.id.wifi_channal_setting));
		AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(channels.isShowing());
		assertEquals(View.NO_ID, ((RadioGroup) shadowOf(channels).getView().findViewById(R.id.button1).getParent()).getCheckedRadioButtonId());
	}

	@Test
	public void emptySsidIsRefused() throws Exception {
		AlveTiaSetting settings = settings(true);
		login(settings, R.id.st_your_alvetia_setting, "admin");
		CardSettingActivity card = (CardSettingActivity) Screens.next(settings, 0);
		TextView ssid = (TextView) card.findViewById(R.id.ssid_name_text);
		assertTrue(Screens.await(() -> "Camera Card".equals(ssid.getText().toString())));
		edit(card, R.id.ssid_name_setting, "");
		// An empty SSID is refused with the ssid_form_limit notice, and the row keeps its old
		// value.
		assertEquals(card.getString(R.string.ssid_form_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("Camera Card", ssid.getText().toString());
		card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Screens.await(() -> card.isFinishing()));
		// Leaving afterwards finishes without saving, so the card keeps its SSID.
		assertEquals("Camera Card", config.get("ssid"));
	}

	@Test
	public void pandoraSavesHotspotWithRepeater() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// One scanned network is supplied to the Wi-Fi manager so the repeater's network list has
		// an entry.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55",
				"[WPA2-PSK-CCMP][ESS]", -40, 2437)));
		AlveTiaSetting settings = settings(false);
		login(settings, R.id.st_your_alvetia_setting, "admin");
		PandoraSetting pandora = (PandoraSetting) Screens.next(settings, 0);
		assertTrue(Screens.await(() -> "Pandora".equals(((TextView) pandora.findViewById(R.id.ssid_name_text)).getText().toString())));
		edit(pandora, R.id.ssid_name_setting, "PandoraTrip");
		Screens.tap(pandora.findViewById(R.id.rp_setting));
		ViewGroup spinner = (ViewGroup) ((ViewGroup) pandora.findViewById(R.id.my_ssid_spinner1)).getChildAt(0);
		// The spinner's second child opens the scan dialog; item 1 of its list is picked.
		Screens.tap(spinner.getChildAt(1));
		Dialog scan = ShadowDialog.getLatestDialog();
		ListView networks = (ListView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Screens.tapItem(networks, 1);
		((EditText) pandora.findViewById(R.id.password_edit1)).setText("homepass1");
		// Saved through the back view rather than the Back key.
		saveOnBack(pandora, false);
		assertTrue(Screens.await(() -> "1".equals(config.get("repeater"))));
		// The hotspot password keeps the card's value, and the repeater fields take the picked
		// SSID, the typed password and WPA2.
		assertEquals(Arrays.asList("PandoraTrip", "88888888", "admin", "HomeNet", "homepass1", "WPA2"),
				Arrays.asList(config.get("ssid"), config.get("password"), config.get("auth"), config.get("repeater_ap1"),
						config.get("repeater_pwd1"), config.get("repeater_ty1")));
		assertTrue(Screens.await(() -> device.rebootCount() == 1));
		assertTrue(saved(pandora));
	}

	@Test
	public void autoPushKeepsTheCardsAccessPassword() throws Exception {
		AlveTiaSetting settings = settings(true);
		// The auto-push row also asks for the access password first.
		login(settings, R.id.st_auto_push, "admin");
		AutoPushDialog push = (AutoPushDialog) ShadowDialog.getLatestDialog();
		Screens.tap(push.findViewById(R.id.auto_push_open_setting));
		Screens.tap(push.findViewById(R.id.auto_jpg_setting));
		// The dialog's device field, read by reflection, is set once the card is known.
		assertTrue(Screens.await(() -> ReflectionHelpers.getField(push, "device") != null));
		Screens.tap(push.findViewById(R.id.auto_push_go_back));
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Screens.await(() -> !push.isShowing()));
		// After confirming, the push status, the auto push kept for the card's MAC and the stored
		// auth admin show the access password was kept.
		assertEquals(1, DownloadDatabase.pushStatus);
		assertTrue(EZApplication.downloadManager.loadAutoPush(device.mac()));
		assertEquals("admin", DownloadDatabase.pushAuth);
	}

	@Test
	public void chosenSaveFolderBecomesDownloadFolder() throws Exception {
		AlveTiaSetting settings = settings(true);
		File trips = new File(EZApplication.cacheDir, "Trips");
		// A Trips folder in the cache directory must be listed as the first entry.
		trips.mkdirs();
		Screens.tap(settings.findViewById(R.id.st_setting_save));
		FileListDialog folders = (FileListDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) folders.findViewById(R.id.file_list);
		assertEquals("Trips", list.getAdapter().getItem(0));
		Screens.tapItem(list, 0);
		Screens.tap(folders.findViewById(R.id.file_ok));
		// Choosing it makes it the cache directory and stores its path in the storage preferences.
		assertEquals(trips, EZApplication.cacheDir);
		assertEquals(trips.getPath(), settings.getSharedPreferences("alvetia_sdk_setting_storage", 0)
				.getString("alvetia_sdk_setting_sdcrad_storage", null));
	}

	@Test
	public void helpPageNeedsInternetThroughPandoraRepeater() throws Exception {
		AlveTiaSetting settings = settings(false);
		Screens.tap(settings.findViewById(R.id.st_setting_help));
		ShadowLooper.idleMainLooper();
		// With no repeater, the help row only shows the unconnected notice.
		assertEquals(settings.getString(R.string.check_wifi_unconnected), ShadowToast.getTextOfLatestToast());
		// Once the repeater flag is on in the config, the same tap opens SimpleWebView on the help
		// page.
		config.put("repeater", "1");
		Screens.tap(settings.findViewById(R.id.st_setting_help));
		SimpleWebView help = (SimpleWebView) Screens.next(settings, 0);
		assertEquals("http://api.service.example:6060/system/ezhelp.action", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aNewSaveFolderWithATakenNameIsRefusedWithANotice() throws Exception {
		AlveTiaSetting settings = settings(true);
		new File(EZApplication.cacheDir, "Trips").mkdirs();
		Screens.tap(settings.findViewById(R.id.st_setting_save));
		FileListDialog folders = (FileListDialog) ShadowDialog.getLatestDialog();
		Screens.tap(folders.findViewById(R.id.add_file_icon));
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(1)).setText("Trips");
		Screens.tap(name.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
		// A new folder named like an existing one gives the folder_already_exist notice and leaves
		// the folder dialog open.
		assertEquals(settings.getString(R.string.folder_already_exist), ShadowToast.getTextOfLatestToast());
		assertTrue(folders.isShowing());
	}
}

/*
 * Runs screens and services of the app that no navigation path opens, each built the way Android
 * would start it, and checks what they show, save, post or schedule. Every test starts with the
 * backend server emptied in standIns, then puts the files a screen fetches. The message and
 * recommended-app tests share fetchInfoCenter, which runs UpdateMessageService once and waits for
 * its saved files. The static flags UpdateMessageService.restart and isRefreshing are shared
 * between the helper and the service and outlive a single test.
 */
package com.lz.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravilin.util.DataHelper;
import com.bravilin.util.StorageUtils;
import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.alvetia.PaiStarActivity;
import com.lz.imageview.MultiFileChooserActivity;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadInfo;
import com.lz.recommend.RecommendActivity;
import com.lz.setting.ShareLoginActive;
import com.lz.setting.util.ShareAccounts;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendServer;

/** The older classes brought into the build, each started as Android starts it (no route of the app reaches them). */
public class OlderScreensTest extends AppCase {
	/**
	 * Two message objects with title, detail and url; the tests expect a notification whose ticker
	 * is the title and a detail screen that shows title and detail and loads the url.
	 */
	private static final String SALE = "{\"title\":\"春季大促\",\"detail\":\"全场八折\",\"url\":\"http://news.vendor.example/sale.html\"}",
			FIRMWARE = "{\"title\":\"固件更新\",\"detail\":\"新固件 2.1\",\"url\":\"http://news.vendor.example/fw.html\"}";
	/**
	 * Emptied before every test so files put by one test are never served to the next.
	 */
	private BackendServer backend;
	private Context app;

	@Before
	public void standIns() {
		backend = BackendServer.start();
		backend.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** The info center's files on the update host, fetched by UpdateMessageService started as its boot alarm starts it. */
	private File fetchInfoCenter(String messages, String hotsoft) {
		// Puts the version index beside the Message and HotSoft lists under the same folder
		// prefix, so the service finds all three on the update host.
		String dir = "InfoCenter/Android/";
		backend.putFile(dir + "EN.txt", "{\"LoadingVersion\":1,\"MessageVersion\":2,\"HotSoftVersion\":2}".getBytes(UTF_8));
		backend.putFile(dir + "EN/Message/Message.txt", messages.getBytes(UTF_8));
		backend.putFile(dir + "EN/HotSoft/HotSoft.txt", hotsoft.getBytes(UTF_8));
		// restart is static, so it keeps its value across tests in the same run and has to be set
		// again before each fetch.
		UpdateMessageService.restart = true; // as in a fresh process: check at once
		// create() then startCommand with flags 0 and start id 1 matches one delivery of the
		// alarm's service intent.
		Robolectric.buildService(UpdateMessageService.class, new Intent(app, UpdateMessageService.class)).create().startCommand(0, 1);
		File saved = StorageUtils.getInfoCenterDirectory(app);
		// Returns only once the hot-soft file is saved and isRefreshing is false, so callers read
		// finished files; assertTrue fails the test if the wait gives up.
		assertTrue(Screens.await(() -> new File(saved, "InfoCenter_Hotsoft.txt").exists() && !UpdateMessageService.isRefreshing));
		return saved;
	}

	/**
	 * The zh-rCN locale is what makes boot schedule the alarm; the next test sends the same
	 * broadcast under the default locale and expects no alarm.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void bootSchedulesTheMessageServiceEveryMinute() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The expected interval is 60 * 1000 = 60000 ms, and the alarm's operation must be a
		// service intent aimed at UpdateMessageService.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isService());
		assertEquals(UpdateMessageService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Same broadcast as the test above but without the Chinese locale qualifier, so no alarm may
	 * be registered.
	 */
	@Test
	public void bootOutsideChineseSchedulesNothing() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void messageServiceNotifiesEachMessageOpeningItsOwnDetails() throws Exception {
		// Two messages and an empty hot-soft list, so every posted notification comes from a
		// message.
		File saved = fetchInfoCenter("[" + SALE + "," + FIRMWARE + "]", "[]");
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		// Each notification's content intent carries its own title as the "title" extra, so the
		// two notifications do not open the same details.
		for (Notification n : posted) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(n.tickerText, open.getStringExtra("title"));
		}
		// The posting order is not assumed, so the sale notification is picked by its ticker text.
		Notification sale = "春季大促".equals(posted.get(0).tickerText) ? posted.get(0) : posted.get(1);
		Activity detail = Screens.start(shadowOf(sale.contentIntent).getSavedIntent());
		assertTrue(Screens.describe(detail).contains("[春季大促] [全场八折]"));
		assertEquals("http://news.vendor.example/sale.html", shadowOf((WebView) detail.findViewById(R.id.noti_active_web)).getLastLoadedUrl());
		// The fetched list is also written to InfoCenter_Message.txt, which the message list
		// screen reads later.
		assertTrue(new String(Files.readAllBytes(new File(saved, "InfoCenter_Message.txt").toPath()), UTF_8).contains("全场八折"));
	}

	@Test
	public void messageListShowsTheSavedMessagesOpensAndClearsThem() {
		File saved = fetchInfoCenter("[" + SALE + "," + FIRMWARE + "]", "[]");
		MessageActivity list = Screens.start(new Intent(app, MessageActivity.class));
		ListView rows = list.findViewById(R.id.noti_message_list);
		// Waits until the adapter exists and holds both saved messages.
		assertTrue(Screens.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
		// The fetched array is [SALE, FIRMWARE] and the list shows [FIRMWARE, SALE], so row 1
		// below is the sale message.
		assertEquals("固件更新", ((UpdateMessageService.MessageItem) rows.getAdapter().getItem(0)).title); // newest first
		Screens.tapItem(rows, 1);
		assertTrue(Screens.describe(Screens.next(list, 0)).contains("[全场八折]"));
		// btn_save clears the list here, but only after the confirmation dialog's positive button
		// is tapped.
		Screens.tap(list.findViewById(R.id.btn_save));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Runs work posted to the main thread so the emptied adapter and the deleted file can be
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertFalse(new File(saved, "InfoCenter_Message.txt").exists());
	}

	@Test
	public void recommendedAppsShowTheFetchedAppsAndDownloadOpensTheirPage() {
		// One recommended app and no messages; the expected page url is the entry's url.
		fetchInfoCenter("[]", "[{\"icon\":\"cam.png\",\"name\":\"Camera Plus\",\"introduce\":\"拍照更清晰\",\"url\":\"http://down.mumayi.com/cam.apk\"}]");
		RecommendActivity apps = Screens.start(new Intent(app, RecommendActivity.class));
		ListView rows = apps.findViewById(R.id.recommend_list_album);
		assertTrue(Screens.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
		// Tapping a row opens a dialog, and its download button starts an ACTION_VIEW intent with
		// the app's url as data.
		Screens.tapItem(rows, 0);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Camera Plus", ((TextView) detail.findViewById(R.id.recommend_detail_name)).getText().toString());
		Screens.tap(detail.findViewById(R.id.recommend_detail_download));
		Intent view = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://down.mumayi.com/cam.apk", view.getDataString());
	}

	@Test
	public void paiStarLoadsItsChannelAndMarksNewContent() {
		// The activity fetches both files: a reachability page and a JSON object with one count
		// per channel.
		backend.putFile("html/app/testNet.htm", "ok".getBytes(UTF_8));
		backend.putFile("pstarCheck.m", "{\"beauty\":\"1\",\"tour\":\"0\",\"hot\":\"2\",\"expert\":\"0\",\"new_id\":\"5\",\"index\":\"0\"}".getBytes(UTF_8));
		PaiStarActivity star = Screens.start(new Intent(app, PaiStarActivity.class));
		ShadowWebView web = shadowOf(star.mwebView);
		String index = "http://m.photoapp.example/html/app/index.htm";
		assertTrue(Screens.await(() -> index.equals(web.getLastLoadedUrl())));
		// The client callback is called by hand with the index url, and that call makes the
		// activity push the counts into the page.
		web.getWebViewClient().onPageFinished(star.mwebView, index); // the page has loaded
		assertTrue(Screens.await(() -> web.getLastLoadedUrl().startsWith("javascript:")));
		// hot is 2 and beauty is 1, so the call carries 2 first and 1 fourth; new_id 5 does not
		// appear in it.
		assertEquals("javascript:getdata('2','0','0','1','0')", web.getLastLoadedUrl());
	}

	@Test
	public void olderClassesOpenTheProgramsDatabaseWithoutUpgradingIt() {
		DownloadInfo done = new DownloadInfo();
		done.setTitle("a.jpg");
		new DownloadDatabase(app).insertDownFinish(done, 1, "/sdcard/alveTia/a.jpg");
		Screens.start(new Intent(app, PaiStarActivity.class)); // opens alvetia.db through DBOpenHelper
		// The finished download written before PaiStarActivity opened the database is still there,
		// so opening it did not recreate the table.
		assertEquals(1, new DownloadDatabase(app).getFinishedTasks().size());
		// Opened read-only so checking the version cannot change it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("alvetia.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(DataHelper.DB_VERSION, db.getVersion()); // the version DataHelper opens it at
		db.close();
	}

	@Test
	public void shareAccountsAreBoundAndUnbound() {
		ShareLoginActive screen = Screens.start(new Intent(app, ShareLoginActive.class));
		// Tapping each of the three account buttons binds that account and stores its token.
		for (int button : new int[] { R.id.st_sina_account, R.id.st_tencent_account, R.id.st_qzone_account }) {
			Screens.tap(screen.findViewById(button));
		}
		// A fresh ShareAccounts reads the stored tokens, which shows they were saved and not only
		// kept in the screen.
		ShareAccounts kept = new ShareAccounts(app);
		assertNotNull(kept.getWeiboToken());
		assertNotNull(kept.getTencentToken());
		assertNotNull(kept.getQQToken());
		// A second screen labels bound accounts with the logout text; tapping one unbinds it, sets
		// its label back to login and removes its token.
		ShareLoginActive again = Screens.start(new Intent(app, ShareLoginActive.class));
		Button sina = again.findViewById(R.id.st_sina_account);
		assertEquals(app.getString(R.string.share_logout), sina.getText().toString());
		assertEquals(app.getString(R.string.share_logout), ((Button) again.findViewById(R.id.st_qzone_account)).getText().toString());
		Screens.tap(sina);
		assertEquals(app.getString(R.string.login), sina.getText().toString());
		assertNull(new ShareAccounts(app).getWeiboToken());
	}

	@Test
	public void fileChooserReturnsTheTickedFiles() throws Exception {
		// The first pending-files entry is the storage root the chooser lists; it gets two files
		// so choosing one of them can be checked.
		File root = EZApplication.pendingFiles.get(0), notes = new File(root, "notes.txt"), plan = new File(root, "plan.txt");
		root.mkdirs();
		Files.write(notes.toPath(), "a".getBytes(UTF_8));
		Files.write(plan.toPath(), "b".getBytes(UTF_8));
		MultiFileChooserActivity chooser = Screens.start(new Intent(app, MultiFileChooserActivity.class));
		ListView rows = chooser.findViewById(R.id.file_list);
		Screens.tapItem(rows, 0); // the storage root
		int at = 0;
		// Scans adapter positions until plan is found; the test assumes plan is in the listing.
		while (!rows.getAdapter().getItem(at).equals(plan)) {
			at++;
		}
		// Lets the list lay out its rows so getChildAt finds the row views.
		shadowOf(Looper.getMainLooper()).idle();
		// ListView children cover only the visible rows, so the child index is the adapter
		// position minus the first visible position, e.g. 3 − 0 = 3.
		Screens.tap(rows.getChildAt(at - rows.getFirstVisiblePosition()).findViewById(R.id.multi_file_check));
		Screens.tap(chooser.findViewById(R.id.multi_file_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Only the ticked file comes back, in the "filelist" extra.
		assertEquals(Arrays.asList(plan), shadowOf(chooser).getResultIntent().getSerializableExtra("filelist"));
	}
}

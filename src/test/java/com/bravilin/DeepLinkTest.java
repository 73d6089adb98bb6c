/*
 * Drives the app under Robolectric against a local backend server to check how outside entry
 * points reach screens: a web page's JSONP request to the deep-link service, the launcher's jump
 * extras, push-message extras handed to the main screen, the crash handler's shutdown and
 * scheduled relaunch, and the sync of data kept in an older database. Before each test, newProcess
 * resets the backend and clears the HTTP client singleton and the download manager, so state from
 * one test does not reach the next. Waits go through until, which fails with the given label when
 * Screens.await gives up on the condition.
 */
package com.bravilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.webkit.WebView;

import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.lz.AlveTiaActivity;
import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.alvetia.CrashHandler;
import com.lz.alvetia.MyScrollLayout;
import com.lz.alvetia.WelcomeActivity;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadService;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.lz.social.square.ui.MorThemeActivity;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** Deep links from a web page, push messages, crash capture and restart, the old-magazine sync. */
public class DeepLinkTest extends AppCase {
	private BackendServer backend;
	private Application app;

	@Before
	public void newProcess() {
		// The server is started and then reset, so each test sees only the users and content it
		// adds itself.
		backend = BackendServer.start();
		backend.reset();
		app = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes the next HttpUtil.getInstance call build a new
		// client, so login state from an earlier test cannot carry over.
		ReflectionHelpers.setStaticField(HttpUtil.class, "instance", null);
		// The crash test expects this to be null after the crash and the upgrade test reads it, so
		// each test starts without a manager.
		EZApplication.downloadManager = null;
	}

	/**
	 * Fails with "no " plus the label when Screens.await returns false for the condition.
	 */
	private static void until(String what, java.util.function.BooleanSupplier condition) {
		assertTrue("no " + what, Screens.await(condition));
	}

	/** A web page's JSONP call to the deep-link service, as a browser sends it; returns the answer. */
	private static String link(String query) throws Exception {
		// Writes a raw HTTP request to the service's port on loopback and reads until the service
		// closes the connection. The returned string is therefore every byte the service wrote,
		// and the first test expects exactly the callback-wrapped JSON. The callback and "_"
		// parameters are the ones a JSONP loader appends.
		try (Socket socket = new Socket("127.0.0.1", JumpMaintainService.PORT)) {
			socket.getOutputStream().write(("GET /open?" + query + "&callback=open_bravilin&_=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so the one-element array carries
		// the first non-null result out of the lambda instead of asking the queue a second time.
		Intent[] next = new Intent[1];
		until("started screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		// Only processName is set, which is enough for a test to choose which processes the shadow
		// ActivityManager reports as running.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = name;
		return info;
	}

	private static MainActivity throughTheWelcomePages(Intent launch) {
		// The launch screen must hand over to WelcomeActivity within 1000 ms. Snapping to every
		// page after the first reaches the last page, after which the main screen is expected
		// within 500 ms.
		Activity welcome = Screens.next(Screens.start(launch), 1000);
		assertTrue(String.valueOf(welcome), welcome instanceof WelcomeActivity);
		MyScrollLayout pages = (MyScrollLayout) welcome.findViewById(R.id.ScrollLayout);
		for (int page = 1; page < pages.getChildCount(); page++) {
			pages.snapToPage(page);
		}
		return (MainActivity) Screens.next(welcome, 500);
	}

	@Test
	public void aWebPageLinkOpensTheAppOnAUsersPage() throws Exception {
		String bob = backend.addUser("13800000002", "123456", "Bob");
		// The boot broadcast is delivered on the main looper, so idling it lets the receiver run
		// and queue the service start that is checked next.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(JumpMaintainService.class.getName(), start.getComponent().getClassName());
		ServiceController<JumpMaintainService> service = Robolectric.buildService(JumpMaintainService.class, start).create()
				.startCommand(0, 1); // waits 10 s before it listens, as the service does
		try {
			ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			shadowOf(am).setProcesses(Arrays.asList(process("com.lz:maintain"))); // only the service's process runs
			// type=1 with a uid asks for a user's page, and the answer is wrapped in the callback
			// name given in the query.
			assertEquals("open_bravilin({\"msg\": \"success\"});", link("type=1&uid=" + bob));
			// Because the app's own process is not listed, the service starts the launcher with a
			// jump code in "jumpstatus" instead of opening the guest screen directly.
			Intent launch = started();
			assertEquals(AlveTiaActivity.class.getName(), launch.getComponent().getClassName());
			assertEquals(Constants.JUMP_TO_GUEST, launch.getIntExtra("jumpstatus", 0));
			// The launcher goes through the welcome pages to the main screen, which opens the
			// guest screen for that jump code.
			GuestActivity guest = (GuestActivity) Screens.next(throughTheWelcomePages(launch), 0);
			until("Bob's page", () -> Screens.describe(guest).contains("图朵号：" + bob));

			shadowOf(am).setProcesses(Arrays.asList(process("com.lz"), process("com.lz:maintain"))); // the app runs: straight there
			// type=4 with aid names an event. With the main process now listed, the event page
			// starts directly and receives the id as "activityid".
			link("type=4&aid=act_7");
			Intent event = started();
			assertEquals(HuoDongDetailActivity.class.getName(), event.getComponent().getClassName());
			assertEquals("act_7", event.getStringExtra("activityid"));
		} finally {
			// Destroying in finally tears the service down even when an assertion above fails.
			service.destroy();
		}
	}

	@Test
	public void theDeepLinkServiceWaitsOffTheMainThreadAndAStartAgainReturnsAtOnce() {
		// Both start commands must return in under 5000 ms, well below the service's 10 s delay.
		// That holds only if the wait runs off the calling thread and the second start does not
		// block on the first.
		long begun = System.currentTimeMillis();
		ServiceController<JumpMaintainService> service = Robolectric.buildService(JumpMaintainService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		try {
			assertTrue(System.currentTimeMillis() - begun < 5000);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void theLaunchersJumpExtrasOpenAThemeOrAnEvent() {
		// MainActivity reads "jumpstatus" when it starts. The theme code forwards "theme" to
		// MorThemeActivity, and the activity code forwards "activityid" to the event page.
		Intent theme = new Intent(app, MainActivity.class).putExtra("jumpstatus", Constants.JUMP_TO_THEME).putExtra("theme", "travel");
		Intent opened = shadowOf(Screens.<MainActivity> start(theme)).getNextStartedActivity();
		assertEquals(MorThemeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("travel", opened.getStringExtra("theme"));
		Intent event = new Intent(app, MainActivity.class).putExtra("jumpstatus", Constants.JUMP_TO_ACTIVITY).putExtra("activityid", "act_7");
		opened = shadowOf(Screens.<MainActivity> start(event)).getNextStartedActivity();
		assertEquals(HuoDongDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("act_7", opened.getStringExtra("activityid"));
	}

	/** The main screen with a push message's extras, as the launcher and WelcomeActivity pass them on. */
	private MainActivity pushed(String... extras) {
		Intent intent = new Intent(app, MainActivity.class);
		// Extras come as alternating key and value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Screens.start(intent);
	}

	@Test
	public void pushMessagesOpenAnEventAMagazineOrAChat() {
		String alice = backend.addUser("13800000001", "123456", "Alice");
		String bob = backend.addUser("13800000002", "123456", "Bob");
		String aid = backend.addActivity(backend.addUser("13800000009", "123456", "Shop"), "春日摄影大赛", "");
		String mid = backend.addMagazine(bob, "城市剪影", "dynamic");
		backend.sendMessage(bob, alice, "在吗");
		Screens.signIn("13800000001", "123456");
		// Signing in registers the user's uid as the push alias and stores the push SDK's
		// registration id as the device token.
		SharedPreferences push = app.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
		assertEquals(alice, push.getString("alias", null));
		assertEquals(UmengRegistrar.getRegistrationId(app), push.getString("device_token", null));

		// cmd 10001 opens the event named by "activityid", which must show the event's title.
		MainActivity main = pushed("cmd", "10001", "activityid", aid);
		Activity event = Screens.next(main, 0);
		until("the event", () -> Screens.describe(event).contains("[春日摄影大赛]"));
		// cmd 10002 opens the URL in "click" in WebpagePreview. startsWith allows the screen to
		// append parameters to the loaded URL.
		main = pushed("cmd", "10002", "click", backend.magazineUrl(mid));
		WebpagePreview magazine = (WebpagePreview) Screens.next(main, 0);
		String shown = shadowOf((WebView) magazine.findViewById(R.id.share_webpage_webview)).getLastLoadedUrl();
		assertTrue(shown, shown.startsWith(backend.magazineUrl(mid)));
		// cmd 10003 opens a chat with "fromid", where the message sent before signing in must be
		// shown.
		main = pushed("cmd", "10003", "fromid", bob, "nick", "Bob", "avatar", "");
		Activity chat = Screens.next(main, 0);
		assertTrue(String.valueOf(chat), chat instanceof MsgChatActivity);
		until("the chat", () -> Screens.describe(chat).contains("[Bob]") && Screens.describe(chat).contains("[在吗]"));
	}

	@Test
	public void anUnknownPushCommandOnlyOpensTheMainScreen() {
		// The command is unknown, so even with both an event id and a URL present nothing may
		// start. Screens.next returning null means no screen followed, and the main screen keeps
		// showing its tab label.
		MainActivity main = pushed("cmd", "10009", "activityid", "act_7", "click", "http://api.app.example:6060/x.html");
		assertNull(Screens.next(main, 0));
		assertTrue(Screens.describe(main).contains("[广场]"));
	}

	@Test
	public void aLoginTheBackendNoLongerKnowsRemovesThePushAlias() {
		String alice = backend.addUser("13800000001", "123456", "Alice");
		Screens.signIn("13800000001", "123456");
		SharedPreferences push = app.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
		assertEquals(alice, push.getString("alias", null));
		// After reset the backend no longer knows the stored login. At the next main-screen start
		// the app must then drop the push alias and the saved token.
		backend.reset();
		Screens.mainScreen();
		until("alias removed", () -> push.getString("alias", null) == null);
		assertNull(app.getSharedPreferences("reginf", Context.MODE_PRIVATE).getString("token", null));
	}

	/** Lets System.exit throw instead of ending the JVM, and records it. */
	private static final class ExitTrap extends SecurityManager {
		/**
		 * Each status passed to System.exit, in call order.
		 */
		final List<Integer> exits = new ArrayList<>();
		/**
		 * Volatile because it is written on whichever thread calls exit and polled from the test
		 * thread.
		 */
		volatile Thread exiting;

		/**
		 * Every other permission is allowed, so installing the trap changes nothing but exit.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// The status is recorded before throwing, so it is kept even though the exit is
			// refused. The SecurityException then unwinds the exiting thread and reaches its
			// default handler.
			exits.add(status);
			exiting = Thread.currentThread();
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void aCrashStopsTheServicesWritesTheLogAndSchedulesTheLauncher() throws Exception {
		Screens.restartDevicePart();
		DeviceClient.host = Screens.DEVICE_ADDRESS; // no card answers
		Screens.deviceHub(); // the device hub starts the download and update services
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// Both service intents being set shows the hub has started the update and download
		// services that the crash must stop.
		until("services", () -> EZApplication.updateIntent != null && EZApplication.downloadIntent != null);
		// the hub's device checks, each of which starts the update service where none runs, are over
		until("device checks", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith("com.lz.imageview.PhotoHostActive$")));
		EZApplication.cacheDir.mkdirs(); // the download folder, where the log goes, as the first download makes it

		// The previous handler and singleton are saved so the finally block can restore them for
		// later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Object handlerBefore = ReflectionHelpers.getStaticField(CrashHandler.class, "instance");
		ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null); // the handler a new process installs
		CrashHandler handler = CrashHandler.getInstance(app);
		// getInstance installs the new handler as the JVM-wide default.
		assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());
		List<Throwable> afterExit = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> afterExit.add(e)); // the trapped exit's exception ends here
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			Thread crashed = new Thread("worker");
			handler.uncaughtException(crashed, new IllegalStateException("boom")); // as the JVM hands a thread's crash on
			// Waits for some thread to call exit, then joins it so the log, the service stops and
			// the alarm are all in place before they are checked.
			assertTrue(Screens.await(() -> trap.exiting != null));
			trap.exiting.join(5000);
		} finally {
			// Restored in reverse order. The security manager goes first so nothing else is
			// refused.
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(before);
			ReflectionHelpers.setStaticField(CrashHandler.class, "instance", handlerBefore);
		}
		// Exactly one exit with status 0. afterExit is printed on failure to show what the exiting
		// thread threw.
		assertEquals(afterExit.toString(), Collections.singletonList(0), trap.exits);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		List<String> stopped = new ArrayList<>();
		// Drains the queue of stopped services, since each call removes one intent.
		for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
			stopped.add(s.getComponent().getClassName());
		}
		assertTrue(stopped.toString(), stopped.contains(UpdatePhotoService.class.getName()) && stopped.contains(DownloadService.class.getName()));
		// The crash path must clear both service intents and the download manager.
		assertTrue(EZApplication.updateIntent + " " + EZApplication.downloadIntent + " " + EZApplication.downloadManager,
				EZApplication.updateIntent == null && EZApplication.downloadIntent == null && EZApplication.downloadManager == null);
		// The log is written as lzeal.txt in the download folder and must contain the exception's
		// class and message.
		String log = new String(Files.readAllBytes(new File(EZApplication.cacheDir, "lzeal.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("IllegalStateException: boom"));
		// The relaunch is an RTC alarm whose trigger time is no more than 5 s in the past. Its
		// PendingIntent starts the launcher activity.
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, restart.type);
		assertTrue(restart.triggerAtTime > System.currentTimeMillis() - 5000);
		Intent relaunch = shadowOf(restart.operation).getSavedIntent();
		assertTrue(shadowOf(restart.operation).isActivity());
		assertEquals(AlveTiaActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	/** A phone that ran an older version: its alvetia.db (version 2, no syncmagazine) holds two published magazines. */
	public static class UpgradedPhone extends EZApplication {
		@Override
		public void onCreate() {
			// The databases folder may not exist yet in a fresh sandbox, and openOrCreateDatabase
			// needs it.
			getDatabasePath("alvetia.db").getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("alvetia.db"), null);
			old.execSQL("CREATE TABLE webpage (id integer primary key autoincrement, url varchar(200), title varchar(200), "
					+ "content varchar(200), cover bolb, date varchar(50))");
			old.setVersion(2);
			// classic_1 is inserted first and gets the lower id. The sync is later expected to
			// send classic_2 first.
			for (String mid : new String[] { "classic_1", "classic_2" }) {
				ContentValues row = new ContentValues();
				row.put("url", BackendServer.API + "pages/user_classic/view.html?mid=" + mid);
				row.put("title", mid);
				old.insert("webpage", null, row);
			}
			old.close();
			// The old login status, user id and token, which the upgrade links to the signed-in
			// account.
			getSharedPreferences("alvetia_sdk_setting_login", MODE_PRIVATE).edit().putString("status_data", "1").commit();
			getSharedPreferences("alvetia_sdk_setting_UserInfor", MODE_PRIVATE).edit().putString("userid_data", "wb_42")
					.putString("token_data", "wbtoken").commit();
			super.onCreate();
		}
	}

	@Test
	@Config(application = UpgradedPhone.class)
	public void afterAnUpgradeTheOldMagazinesAndWeiboAccountAreSynced() throws Exception {
		String alice = backend.addUser("13800000001", "123456", "Alice");
		Screens.signIn("13800000001", "123456");
		// The "reginf" flag stored under the old user id marks the link as done, and the backend
		// then maps that id to the signed-in user.
		until("weibo upgrade", () -> app.getSharedPreferences("reginf", Context.MODE_PRIVATE).getBoolean("wb_42", false));
		assertEquals(alice, backend.weiboAccount("wb_42"));
		// Both old rows are counted as needing an update before the sync runs.
		assertEquals(2, EZApplication.downloadManager.getNeedUpdateIds().size());

		MainActivity next = Screens.mainScreen(); // the next start
		// The sync runs on the start after sign-in and sets "synchronize" when the backend has
		// accepted the magazines.
		until("magazines synced", () -> app.getSharedPreferences("reginf", Context.MODE_PRIVATE).getBoolean("synchronize", false));
		Thread.sleep(200); // the last answer then tells the main screen, from the request thread
		// The sync is finished once no MAGAZINE_UPGRADE message is pending on the main screen's
		// handler.
		until("sync finished", () -> !next.getHandler().hasMessages(MainActivity.MAGAZINE_UPGRADE));
		assertEquals(0, EZApplication.downloadManager.getNeedUpdateIds().size());
		DownloadDatabase stored = new DownloadDatabase(app); // as the start after reads it
		assertEquals(2, stored.getSyncUrls().size());
		assertEquals(alice, stored.getSyncUid());
		assertEquals(Arrays.asList(BackendServer.API + "pages/user_classic/view.html?mid=classic_2", BackendServer.API
				+ "pages/user_classic/view.html?mid=classic_1"), backend.syncedMagazines(alice)); // newest first, as the app sends them
	}
}

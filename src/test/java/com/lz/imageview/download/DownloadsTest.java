/*
 * Tests the download side against a DeviceServer serving a sample card: DownloadService's queue,
 * the finished list, auto push through UpdatePhotoService and a change to another card.
 * freshProcess() clears the statics those classes keep, hub() finds the card and builds the
 * DownloadService the hub asked Android to start, and stop() ends the service threads afterwards.
 * Tests choose photos in 100MEDIA through folder100() and download(), then watch
 * EZApplication.cacheDir, the media library, the queue's task states and the rows of the process
 * tab. The server can cut transfers, take a password or change identity, and a test can delete a
 * card file, so failures, retries and detection are provoked on demand.
 */
package com.lz.imageview.download;

import static com.lz.imageview.DeviceHubTest.grid;
import static com.lz.imageview.DeviceHubTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.imageview.CardSwitchHost;
import com.lz.imageview.DownloadActive;
import com.lz.imageview.DownloadFinish;
import com.lz.imageview.DownloadHost;
import com.lz.imageview.PhotoHostActive;
import com.lz.imageview.ThumbGridActive;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;

import standin.BackendServer;
import standin.DeviceServer;

/** Downloads from the Wi-Fi card: the queue, the finished list, auto push and Wi-Fi changes, against the device stand-in. */
public class DownloadsTest extends AppCase {
	private File card;
	private DeviceServer device;
	/**
	 * Built from the start intent the hub recorded; stop() wakes its monitor and joins its loop
	 * thread.
	 */
	private DownloadService service;
	/**
	 * Built only when a test runs the recorded services; stop() interrupts and joins its worker
	 * thread.
	 */
	private UpdatePhotoService push;

	/** The download part as a new process has it (AppCase restarts the device part; Robolectric keeps statics). */
	@Before
	public void freshProcess() throws Exception {
		card = DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile());
		// stop() of the previous test left running false; the queues, handlers, flags and the
		// adapter's shared instance are reset so nothing from that test is loaded or shown.
		DownloadService.running = true;
		DownloadService.resumePending = false;
		DownloadService.messageHandler = null;
		DownloadService.downloadTasks.clear();
		DownloadService.downloadInfos.clear();
		DownloadService.groupFolders.clear();
		DownloadService.pendingShares.clear();
		ReflectionHelpers.setStaticField(DownloadAdapter.class, "instance", null);
		DownloadActive.handler = null;
		DownloadActive.isDataLoaded = false;
		DownloadFinish.initialized = false;
		DownloadFinish.handler = null;
		DownloadFinish.pendingDownloads.clear();
		PhotoHostActive.uiHandler = null;
		EZApplication.downloadIntent = EZApplication.updateIntent = null;
		EZApplication.adHubEnabled = true;
		ThumbGridActive.downloading = false;
		UpdatePhotoService.latestPhotoTime = 0;
		UpdatePhotoService.latestPhotoName = "";
		Screens.mediaStore();
	}

	/** Ends the services' threads, as the process's end would. */
	@After
	public void stop() throws Exception {
		// The flags are cleared before the threads are woken, so that each loop finds them false
		// once it runs again.
		UpdatePhotoService.isRunning = false;
		DownloadService.running = false;
		if (push != null) {
			// The worker is read by reflection; the interrupt cuts a wait short, and the join is
			// bounded to 5 s.
			Thread worker = ReflectionHelpers.getField(push, "worker");
			worker.interrupt();
			worker.join(5000);
		}
		if (service != null) {
			// notifyAll needs the monitor's lock, or it throws IllegalMonitorStateException.
			synchronized (service.monitor) {
				service.monitor.notifyAll();
			}
			service.loopThread.join(5000); // (the loop the service started, or one never started)
			Thread.sleep(100);
		}
		if (device != null)
			device.stop();
	}

	/** The services the app asked Android for, run as Android runs them (Robolectric only records them). */
	private void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every recorded start; start ids 1 and 2 keep the two services apart, and other
		// services are ignored.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(DownloadService.class.getName()))
				service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
			else if (started.getComponent().getClassName().equals(UpdatePhotoService.class.getName()))
				push = Robolectric.buildService(UpdatePhotoService.class, started).create().startCommand(0, 2).get();
		}
	}

	/** The hub the launcher opens on a later run on the card's Wi-Fi, once it has found the card and started its download service. */
	private PhotoHostActive hub() throws Exception {
		// A legacy card on the device address; the connectivity broadcast is sticky, so the
		// receiver the hub registers later still receives it.
		device = DeviceServer.start(card, true, Screens.DEVICE_ADDRESS, 80);
		DeviceClient.host = device.host();
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		PhotoHostActive hub = Screens.deviceHub();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// The card counts as found once debug mode is on, the push service's device id is the
		// server's MAC and a hole version is stored.
		assertTrue(Screens.await(() -> EZApplication.debugMode && device.mac().equals(UpdatePhotoService.deviceId)
				&& hub.getSharedPreferences("carddata", 0).getInt("holeversion", 0) > 0));
		// The first recorded service start must be the DownloadService; it is built and started
		// with start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
		assertTrue(Screens.await(() -> !service.initialLoad)); // its saved queue loaded, the loop asked for
		ShadowLooper.idleMainLooper();
		return hub;
	}

	/** The card's photo folder 100MEDIA in the hub's net album. */
	private static ThumbGridActive folder100(PhotoHostActive hub) {
		Screens.tap(hub.findViewById(R.id.net_album));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Screens.tap(menu.getContentView().findViewById(R.id.card_media_view));
		ThumbGridActive thumbs = Screens.tab(Screens.<CardSwitchHost> tab(hub));
		// Two folders first; tapping the first, 100MEDIA, shows its three photos.
		assertTrue(Screens.await(() -> shows(thumbs, 2)));
		Screens.tapItem(grid(thumbs), 0);
		assertTrue(Screens.await(() -> shows(thumbs, 3)));
		return thumbs;
	}

	/** The photos at the given places selected (all when none given) and "download" pressed. */
	private static void download(ThumbGridActive thumbs, int... places) {
		// Places are grid positions: download(thumbs, 0, 2) ticks IMG_0001 and IMG_0003. The
		// looper idles before each tick so the cells are laid out, and the child index subtracts
		// the first visible position.
		GridView grid = grid(thumbs);
		Screens.tap(thumbs.findViewById(R.id.btn_choose)); // select
		if (places.length == 0)
			Screens.tap(thumbs.findViewById(R.id.btn_choose)); // all
		for (int place : places) {
			ShadowLooper.idleMainLooper();
			Screens.tap(grid.getChildAt(place - grid.getFirstVisiblePosition()).findViewById(R.id.checked));
		}
		Screens.tap(thumbs.findViewById(R.id.downImgs)); // download
	}

	/** The hub's process tab: the download queue, or the finished downloads. */
	private static Activity processTab(PhotoHostActive hub, boolean finished) {
		Screens.tap(hub.findViewById(R.id.process_manager));
		TabActivity host = Screens.tab(hub);
		assertTrue(host instanceof DownloadHost);
		if (finished) // Robolectric's TabHost makes no indicator views to tap
			host.getTabHost().setCurrentTabByTag("finish");
		return Screens.tab(host);
	}

	/** The row of child `child` of the (expanded) first group, laid out as on screen. */
	private static View row(Activity screen, int list, int child) {
		// Idles 100 ms for layout, then turns the packed position of child `child` in group 0 into
		// a flat list position and subtracts the first visible position to get the on-screen
		// child.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ExpandableListView view = (ExpandableListView) screen.findViewById(list);
		return view.getChildAt(view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)) - view.getFirstVisiblePosition());
	}

	/** What the list shows for child `child` of the first group. */
	private static String shown(Activity screen, int list, int child) {
		ExpandableListView view = (ExpandableListView) screen.findViewById(list);
		// Builds the child view from the adapter, not from layout, so rows off screen can be read
		// too.
		return status(view.getExpandableListAdapter().getChildView(0, child, false, null, view));
	}

	/** A row's status text followed by the file name, as status() reads it. */
	private static String says(int status, String name) {
		// says(R.string.download_error, "IMG_0002.jpg") gives the error text, a space and the
		// name, the form status() produces.
		return RuntimeEnvironment.getApplication().getString(status) + " " + name;
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.statusView)).getText() + " " + ((TextView) row.findViewById(R.id.filename)).getText();
	}

	/** A long press on the row, then the popup's action (0 delete, 1 clear, 2 details). */
	private static void menu(View row, int action) {
		row.performLongClick(); // the list's context-menu listener opens the popup (no menu items: "not handled")
		GridView actions = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ex_popu);
		// The action indexes the popup's grid, as listed in the comment above.
		Screens.tapItem(actions, action);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm() {
		Screens.tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the row (the list's child click). */
	private static void tap(Activity screen, int list, int child) {
		ExpandableListView view = (ExpandableListView) screen.findViewById(list);
		Screens.tapItem(view, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)));
	}

	private File onCard(String path) {
		return new File(card, path);
	}

	private static File saved(String name) {
		return new File(EZApplication.cacheDir, name);
	}

	private static boolean sameBytes(File a, File b) {
		try {
			// False until both are files with equal bytes; a read failing while the file is still
			// being written counts as not yet.
			return a.isFile() && b.isFile() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
		} catch (java.io.IOException e) { // not written yet
			return false;
		}
	}

	private static boolean inMediaStore(File file) {
		// Matches the library's _data column against the exact path of the saved file.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, "_data=?", new String[] { file.getPath() }, null)) {
			return c.getCount() > 0;
		}
	}

	/** The states of the queue's tasks (4: failed). */
	private static List<Integer> states() {
		List<Integer> states = new ArrayList<>();
		// Locks the task list while reading, since the service thread changes it; the groups are
		// flattened into one list of states.
		synchronized (DownloadService.downloadTasks) {
			for (List<DownloadTask> group : DownloadService.downloadTasks)
				for (DownloadTask task : group)
					states.add(task.getState());
		}
		return states;
	}

	@Test
	public void downloadsSelectedPhotosIntoTheSaveFolder() throws Exception {
		// No places selects all three photos; each saved copy must equal its card file, the queue
		// must empty and no .tmp file stay behind.
		download(folder100(hub()));
		for (String name : new String[] { "IMG_0001", "IMG_0002", "IMG_0003" })
			assertTrue(name, Screens.await(() -> sameBytes(onCard("DCIM/100MEDIA/" + name + ".JPG"), saved(name + ".jpg"))));
		assertTrue(Screens.await(() -> DownloadService.downloadTasks.isEmpty()));
		assertTrue(inMediaStore(saved("IMG_0002.jpg")));
		assertFalse(saved("IMG_0002.jpg.tmp").exists());
		assertEquals(3, EZApplication.downloadManager.getFinishedTasks().size());
		assertEquals(0, EZApplication.downloadManager.getDownloadingTasks().size());
	}

	@Test
	public void downloadResumesWithRangeAfterABreak() throws Exception {
		PhotoHostActive hub = hub();
		// Transfers break after 300 bytes, so the partial .tmp holds 300 bytes and the single task
		// ends in state 4; the cut is then lifted before the retry.
		device.cutDownloadsAfter(300);
		download(folder100(hub), 1);
		assertTrue(Screens.await(() -> saved("IMG_0002.jpg.tmp").length() == 300 && states().equals(Arrays.asList(4))));
		device.cutDownloadsAfter(-1);
		Activity queue = processTab(hub, false);
		assertEquals(says(R.string.download_error, "IMG_0002.jpg"), status(row(queue, R.id.ex_downfile, 0)));
		// A tap on the failed row retries it; the server must have seen a HEAD request for the
		// file, and the copy ends complete and in the library.
		tap(queue, R.id.ex_downfile, 0); // try again
		File card2 = onCard("DCIM/100MEDIA/IMG_0002.JPG");
		assertTrue(Screens.await(() -> sameBytes(card2, saved("IMG_0002.jpg")) && inMediaStore(saved("IMG_0002.jpg"))));
		assertTrue(device.requests().contains("HEAD /DCIM/100MEDIA/IMG_0002.JPG"));
	}

	@Test
	public void queueShowsFailedDownloadsWithDetailsDeleteAndClear() throws Exception {
		PhotoHostActive hub = hub();
		// A 200-byte cut fails both chosen photos, leaving two tasks in state 4.
		device.cutDownloadsAfter(200);
		download(folder100(hub), 0, 2);
		assertTrue(Screens.await(() -> states().equals(Arrays.asList(4, 4))));
		Activity first = processTab(hub, false);
		assertEquals(says(R.string.download_error, "IMG_0001.jpg"), status(row(first, R.id.ex_downfile, 0)));
		// the queue made anew, as after a rotation: its rows come from the new screen, which the rest of this runs on
		ReflectionHelpers.<java.util.Map<Activity, ActivityController<?>>>getStaticField(Screens.class, "tabControllers").get(first)
				.pause().stop().destroy();
		// A new DownloadActive under the same parent replaces the destroyed one; the context check
		// shows the rows now come from it.
		ActivityController<DownloadActive> again = Robolectric.buildActivity(DownloadActive.class);
		shadowOf(again.get()).setParent(first.getParent());
		Activity queue = again.setup().get();
		assertEquals(queue, row(queue, R.id.ex_downfile, 0).getContext());
		assertEquals(says(R.string.download_error, "IMG_0001.jpg"), status(row(queue, R.id.ex_downfile, 0)));
		assertEquals(says(R.string.download_error, "IMG_0003.jpg"), status(row(queue, R.id.ex_downfile, 1)));
		// Details (action 2) for IMG_0003 must include the card's MAC and the photo's address on
		// the card.
		menu(row(queue, R.id.ex_downfile, 1), 2);
		String details = shadowOf(dialog()).getMessage().toString();
		assertTrue(details, details.contains("IMG_0003.jpg") && details.contains("MAC: " + device.mac())
				&& details.contains("http://" + device.host() + "/DCIM/100MEDIA/IMG_0003.JPG"));
		// Delete (action 0) on IMG_0001 removes its partial file and task, leaving IMG_0003 first;
		// clear (action 1) then removes that one and empties the queue.
		menu(row(queue, R.id.ex_downfile, 0), 0);
		confirm();
		assertFalse(saved("IMG_0001.jpg.tmp").exists());
		assertEquals(1, EZApplication.downloadManager.getDownloadingTasks().size());
		assertEquals(says(R.string.download_error, "IMG_0003.jpg"), status(row(queue, R.id.ex_downfile, 0)));
		menu(row(queue, R.id.ex_downfile, 0), 1);
		confirm();
		assertFalse(saved("IMG_0003.jpg.tmp").exists());
		assertEquals(0, EZApplication.downloadManager.getDownloadingTasks().size());
		assertTrue(DownloadService.downloadTasks.isEmpty());
	}

	@Test
	public void fileGoneFromTheCardEndsAsNotFound() throws Exception {
		PhotoHostActive hub = hub();
		ThumbGridActive thumbs = folder100(hub);
		onCard("DCIM/100MEDIA/IMG_0002.JPG").delete(); // after the listing, before the download
		download(thumbs);
		assertTrue(Screens.await(() -> saved("IMG_0003.jpg").exists() && DownloadService.downloadTasks.isEmpty()));
		assertFalse(saved("IMG_0002.jpg").exists());
		assertFalse(saved("IMG_0002.jpg.tmp").exists());
		Activity finished = processTab(hub, true);
		List<String> rows = new ArrayList<>();
		// The finished list has three rows; the missing IMG_0002 ends with the not-found status
		// and leaves no partial file.
		for (int i = 0; i < 3; i++)
			rows.add(shown(finished, R.id.download_finish, i));
		assertTrue(rows.toString(), rows.contains(says(R.string.file_not_found, "IMG_0002.jpg")) && rows.contains(says(R.string.download_finish, "IMG_0003.jpg")));
	}

	@Test
	public void finishedDownloadsShowDetailsAndDeleteRecordOrLocalFile() throws Exception {
		PhotoHostActive hub = hub();
		download(folder100(hub), 0, 1);
		assertTrue(Screens.await(() -> saved("IMG_0002.jpg").exists() && DownloadService.downloadTasks.isEmpty()));
		Activity finished = processTab(hub, true);
		View first = row(finished, R.id.download_finish, 0);
		String name = ((TextView) first.findViewById(R.id.filename)).getText().toString();
		// The finished rows' order isn't fixed, so the first row's name decides which photo is the
		// other one.
		String other = name.equals("IMG_0001.jpg") ? "IMG_0002.jpg" : "IMG_0001.jpg";
		assertEquals(says(R.string.download_finish, name), status(first));
		menu(first, 2);
		String details = shadowOf(dialog()).getMessage().toString();
		assertTrue(details, details.contains(name) && details.contains("/DCIM/100MEDIA/" + name.replace(".jpg", ".JPG")));
		menu(row(finished, R.id.download_finish, 0), 0); // the record and the file
		// Tapping the dialog's second child adds the local file to the deletion, which then also
		// leaves the media library.
		Screens.tap(((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1));
		confirm();
		assertFalse(saved(name).exists());
		assertFalse(inMediaStore(saved(name)));
		assertEquals(says(R.string.download_finish, other), status(row(finished, R.id.download_finish, 0)));
		menu(row(finished, R.id.download_finish, 0), 0); // the record only
		confirm();
		assertTrue(saved(other).exists());
		assertEquals(0, EZApplication.downloadManager.getFinishedTasks().size());
	}

	@Test
	public void autoPushQueuesNewerPhotosAndItsPromptOpensTheHub() throws Exception {
		BackendServer.start().reset();
		device = DeviceServer.start(card, true, Screens.DEVICE_ADDRESS, 80);
		device.setPassword("2468");
		DeviceClient.host = device.host();
		// The switch turned on (JPG photos, the card's access password) when IMG_0002 was the card's newest photo.
		long time2 = device.timeOf(onCard("DCIM/100MEDIA/IMG_0002.JPG"));
		// Saved settings: the card's MAC, its password, type 1, and the time and name of IMG_0002,
		// so only the newer IMG_0003 and IMG_0101 may be fetched.
		new DownloadDatabase(RuntimeEnvironment.getApplication()).saveAutoPush(device.mac(), "2468", 1, (int) time2, "IMG_0002.JPG");
		Screens.mainScreen();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// Services are built inside the await, so starts the main screen records later are picked
		// up too.
		assertTrue(Screens.await(() -> {
			runStartedServices();
			return push != null;
		}));
		assertTrue(service != null); // started first, as the main screen does
		assertTrue(Screens.await(() -> sameBytes(onCard("DCIM/100MEDIA/IMG_0003.JPG"), saved("IMG_0003.jpg"))
				&& sameBytes(onCard("DCIM/101MEDIA/IMG_0101.JPG"), saved("IMG_0101.jpg"))));
		assertFalse(saved("IMG_0002.jpg").exists());
		assertTrue(device.isLoggedIn());
		// The card's file listing must be asked for with the saved time and name.
		assertTrue(device.requests().stream().anyMatch(r -> r.startsWith("GET /client?command=Getallfiles&fileType=0&ctime=" + time2 + "&filename=IMG_0002.JPG")));
		assertTrue(EZApplication.downloadManager.loadAutoPush(device.mac()));
		// The stored latest name moves on to IMG_0101.jpg, the newest photo fetched.
		assertEquals("IMG_0101.jpg", DownloadDatabase.latestName);
		// The prompt is the shown dialog that has a settingBackground view; tapping it must start
		// the hub in a new task.
		Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.settingBackground) != null).findFirst().get();
		assertEquals("您的易享派硬件已连接，是否需要下载照片？", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
		Screens.tap(prompt.findViewById(R.id.settingBackground));
		Intent hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Skips other recorded activity starts until the hub's.
		while (hub != null && !hub.getComponent().getClassName().equals(PhotoHostActive.class.getName()))
			hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(hub != null && (hub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void wifiChangeToAnotherCardIsDetectedAgain() throws Exception {
		PhotoHostActive hub = hub();
		device.stop();
		File other = DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile());
		// The legacy server is replaced by a Pandora one with a different MAC on the same address.
		device = DeviceServer.start(other, false, Screens.DEVICE_ADDRESS, 80); // a Pandora device
		device.setMac("001702D4E5F6");
		// A plain connectivity broadcast must start detection again, giving mode 1, hole version
		// 1702 and version V2.1.7.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SharedPreferences stored = hub.getSharedPreferences("carddata", 0);
		assertTrue(Screens.await(() -> EZApplication.shareManager.getConnectionMode() == 1 && stored.getInt("holeversion", 0) == 1702
				&& "V2.1.7".equals(stored.getString("cardVersion", null))));
		assertTrue(EZApplication.debugMode);
		assertTrue(DownloadService.resumePending); // the queue's loop re-checks its waiting downloads
		assertTrue(device.requests().contains("GET /pdclient.cgi"));
	}
}

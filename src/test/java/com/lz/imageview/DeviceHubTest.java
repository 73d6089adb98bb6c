/*
 * Drives the device hub (PhotoHostActive) and the card tabs it opens against a DeviceServer
 * started on a temporary sample card, as a legacy card, as a Pandora card, or with no card
 * answering at all. Each test builds the hub through hub(), which starts a server unless the test
 * already has one, points DeviceClient at it and waits until the hub has read the card's version
 * and MAC. cardTab() then goes through the net album's popup to a ThumbGridActive or
 * FileListActive. Helpers read what the grids and lists show, and the assertions check both the
 * screens and what the server recorded: requests, uploads, deletions and the card directory
 * itself.
 */
package com.lz.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.lz.share.PhotoInfo;
import com.stay.pull.lib.PullToRefreshGridView;
import com.stay.pull.lib.PullToRefreshListView;

import standin.DeviceServer;

/** The Wi-Fi card's hub (PhotoHostActive) and its card tabs, against the device stand-in in both firmware families. */
public class DeviceHubTest extends AppCase {
	/**
	 * The card directory the server serves; the upload and delete tests read it back to see what
	 * the app changed on the card.
	 */
	private File card;
	/**
	 * Started by hub() or directly by a test; it stays null in the no-card test, which is why
	 * cardOff() checks for null.
	 */
	private DeviceServer device;

	/**
	 * Each test gets a new card directory, so an upload or deletion from an earlier test never
	 * shows up in a later listing; the device part of the app is restarted as well.
	 */
	@Before
	public void sampleCard() throws Exception {
		card = DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile());
		Screens.restartDevicePart();
	}

	/**
	 * Stops the server so that the next test can start its own on the same address and port 80.
	 */
	@After
	public void cardOff() {
		if (device != null)
			device.stop();
	}

	/**
	 * The launcher's later-run branch on a phone on the card's Wi-Fi (its sticky connectivity broadcast reaches
	 * the receiver the hub registers 2 s after start); legacy null: no card answers.
	 */
	private PhotoHostActive hub(Boolean legacy) throws Exception {
		// The server is started only when none runs yet, so a test such as
		// pandoraSwitchesToUsbStorage can start and set one up before calling hub(); true gives
		// the legacy firmware family, false Pandora.
		if (legacy != null && device == null)
			device = DeviceServer.start(card, legacy, Screens.DEVICE_ADDRESS, 80);
		// With no card the client still aims at the device address, where nothing answers, so
		// detection fails as it would off the card's network.
		DeviceClient.host = legacy != null ? device.host() : Screens.DEVICE_ADDRESS;
		if (legacy != null) // without a card the receiver's 3 s retry would outlive the test
			RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		PhotoHostActive hub = Screens.deviceHub();
		// Advances the main looper 2 s so that the delayed receiver registration runs and receives
		// the sticky broadcast sent above.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		if (legacy != null) {
			// Detection is complete only when debug mode is on, a hole version is stored, the push
			// service's device id equals the server's MAC and the hub's own holeVersion field is
			// positive.
			SharedPreferences stored = hub.getSharedPreferences("carddata", 0);
			// the hub's own reading too: a thread of the test before may have set the rest
			assertTrue(Screens.await(() -> EZApplication.debugMode && stored.getInt("holeversion", 0) > 0
					&& device.mac().equals(UpdatePhotoService.deviceId) && (int) ReflectionHelpers.getField(hub, "holeVersion") > 0));
		}
		return hub;
	}

	/** The net album's source menu (media or files) and the card tab it opens. */
	private <T extends Activity> T cardTab(PhotoHostActive hub, int source) {
		// The popup item with the given id (card_media_view or card_file_view) picks the source;
		// the type T is whatever that source opens, and the cast is unchecked, so a wrong id fails
		// only where the result is used.
		Screens.tap(hub.findViewById(R.id.net_album));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Screens.tap(menu.getContentView().findViewById(source));
		// Screens.tab is applied twice: to the hub for its CardSwitchHost, then to that host for
		// the activity inside it.
		return Screens.tab(Screens.<CardSwitchHost> tab(hub));
	}

	/**
	 * Public so DownloadsTest can reuse it; the GridView sits inside the pull-to-refresh wrapper.
	 */
	public static GridView grid(ThumbGridActive thumbs) {
		return ((PullToRefreshGridView) thumbs.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** The grid once a load has shown: that many cells, the progress bar gone. */
	public static boolean shows(ThumbGridActive thumbs, int count) {
		// Both parts matter: a count alone could match the listing shown before, so the hidden
		// progress bar marks that the new load has ended.
		GridView grid = grid(thumbs);
		return grid.getAdapter() != null && grid.getAdapter().getCount() == count
				&& thumbs.findViewById(R.id.load_progress).getVisibility() == View.GONE;
	}

	/**
	 * Builds a fresh cell from the adapter instead of reading a laid-out child, so any position
	 * can be read; position 0 of the folder grid gives "100MEDIA (3)".
	 */
	private static String label(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.video_name)).getText().toString();
	}

	@Test
	public void hubDetectsLegacyCardWithVersionAndMac() throws Exception {
		// A legacy card stores its full version string and hole version 1701, and the connection
		// mode becomes 0.
		PhotoHostActive hub = hub(true);
		assertEquals("V2.1.7/RA17", hub.getSharedPreferences("carddata", 0).getString("cardVersion", null));
		assertEquals(1701, hub.getSharedPreferences("carddata", 0).getInt("holeversion", 0));
		assertEquals(0, EZApplication.shareManager.getConnectionMode());
		Screens.tap(hub.findViewById(R.id.net_album)); // a card that knows both sources offers them
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing() && menu.getContentView().findViewById(R.id.card_file_view) != null);
	}

	@Test
	public void hubDetectsPandoraThroughItsProbe() throws Exception {
		// A Pandora card is recognised through its probe request to /pdclient.cgi, giving
		// connection mode 1 and the version without the part after the slash.
		PhotoHostActive hub = hub(false);
		assertEquals(1, EZApplication.shareManager.getConnectionMode());
		assertEquals("V2.1.7", hub.getSharedPreferences("carddata", 0).getString("cardVersion", null));
		assertTrue(device.requests().contains("GET /pdclient.cgi"));
	}

	@Test
	public void withoutCardTheAlbumOffersWifiSettings() throws Exception {
		// Without a card the connection mode stays -1, and the net album shows a dialog whose
		// settings area starts the system Wi-Fi settings.
		PhotoHostActive hub = hub(null);
		Screens.tap(hub.findViewById(R.id.net_album));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		Screens.tap(dialog.findViewById(R.id.settingBackground));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(hub).getNextStartedActivity().getAction());
		assertEquals(-1, EZApplication.shareManager.getConnectionMode());
	}

	@Test
	public void browsesPhotoAndVideoFoldersOfLegacyCard() throws Exception {
		// The sample card has two folders; opening the first shows its three photos and a header
		// with the folder's count.
		ThumbGridActive thumbs = cardTab(hub(true), R.id.card_media_view);
		GridView grid = grid(thumbs);
		assertTrue(Screens.await(() -> shows(thumbs, 2)));
		assertEquals("100MEDIA (3)", label(grid, 0));
		assertEquals("101MEDIA (1)", label(grid, 1));
		Screens.tapItem(grid, 0);
		assertTrue(Screens.await(() -> shows(thumbs, 3)));
		assertEquals("100MEDIA (3)", ((TextView) thumbs.findViewById(R.id.ez_gallery)).getText().toString());
		assertEquals("IMG_0003.jpg", ThumbGridActive.mediaItems.get(2).getName());
		Screens.tap(thumbs.findViewById(R.id.downImgs)); // back
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Thread.sleep(2000); // the covers are listed off the main thread, which does not run meanwhile
		assertEquals(grid.getCount(), grid.getAdapter().getCount()); // the grid's list changes only with its notice
		// The two covers show again; awaiting the second media item as well makes sure the listing
		// has finished and not just the count.
		assertTrue(Screens.await(() -> shows(thumbs, 2) && ThumbGridActive.mediaItems.get(1) != null));
		Screens.tap(thumbs.findViewById(R.id.downImgs)); // video gallery
		// mediaType 1 is the video view; only 101MEDIA holds a video, so one cell with
		// MOV_0001.mp4.
		assertTrue(Screens.await(() -> ThumbGridActive.mediaType == 1 && shows(thumbs, 1)));
		assertEquals("101MEDIA (1)", label(grid, 0));
		assertEquals("MOV_0001.mp4", ThumbGridActive.mediaItems.get(0).getName());
	}

	@Test
	public void pandoraSwitchesToUsbStorage() throws Exception {
		// A single green picture under DCIM/USBPICS in its own directory, served as the USB root;
		// the server is started here so hub() reuses it.
		File usb = Files.createTempDirectory("usb").toFile();
		Screens.picture(new File(usb, "DCIM/USBPICS/U1.JPG"), 32, 32, 0xff00ff00);
		device = DeviceServer.start(card, false, Screens.DEVICE_ADDRESS, 80);
		device.setUsbRoot(usb);
		PhotoHostActive hub = hub(false);
		ThumbGridActive thumbs = cardTab(hub, R.id.card_media_view);
		GridView grid = grid(thumbs);
		assertTrue(Screens.await(() -> shows(thumbs, 2)));
		// The USB radio button must switch the server into USB mode and the grid to the USB
		// storage, one folder with one photo.
		Screens.tap(thumbs.findViewById(R.id.ez_radio_usb));
		assertTrue(Screens.await(() -> device.isUsbMode() && shows(thumbs, 1)));
		assertEquals("USBPICS (1)", label(grid, 0));
	}

	@Test
	public void showsDevicePhotoFullScreen() throws Exception {
		ThumbGridActive thumbs = cardTab(hub(true), R.id.card_media_view);
		GridView grid = grid(thumbs);
		assertTrue(Screens.await(() -> shows(thumbs, 2)));
		Screens.tapItem(grid, 0);
		assertTrue(Screens.await(() -> shows(thumbs, 3)));
		Screens.tapItem(grid, 1);
		ImageViewPager viewer = (ImageViewPager) Screens.next(thumbs, 0);
		// The viewer's title joins folder and name with the position, 2 of 3; the picture itself
		// is fetched under the uppercase name the card stores.
		assertEquals("100MEDIA/IMG_0002.jpg  2/3", ((TextView) viewer.findViewById(R.id.image_pager_title)).getText().toString());
		assertTrue(Screens.await(() -> device.requests().contains("GET /DCIM/100MEDIA/IMG_0002.JPG")));
	}

	private static ListView list(FileListActive files) {
		return ((PullToRefreshListView) files.findViewById(R.id.ez_folder_list)).getRefreshableView();
	}

	/**
	 * Sorted so comparisons don't depend on the card's listing order; with no adapter yet the list
	 * is empty, so an await keeps waiting instead of failing.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((PhotoInfo) list.getAdapter().getItem(i)).getName());
		Collections.sort(names);
		return names;
	}

	/**
	 * Taps each row whose name matches: one tap for a unique name, none when the name is absent.
	 */
	private static void open(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((PhotoInfo) list.getAdapter().getItem(i)).getName().equals(name))
				Screens.tapItem(list, i);
	}

	@Test
	public void browsesFileTreeAndOpensVideoInAnotherApp() throws Exception {
		// A player app registered for http video views, so the app chooser offers exactly one
		// entry.
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		IntentFilter plays = new IntentFilter(Intent.ACTION_VIEW);
		plays.addCategory(Intent.CATEGORY_DEFAULT);
		plays.addDataScheme("http");
		plays.addDataType("video/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, plays);
		FileListActive files = cardTab(hub(true), R.id.card_file_view);
		ListView list = list(files);
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("DCIM", "readme.txt"))));
		open(list, "DCIM");
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("100MEDIA", "101MEDIA"))));
		open(list, "101MEDIA");
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("IMG_0101.jpg", "MOV_0001.mp4"))));
		assertEquals("101MEDIA", ((TextView) files.findViewById(R.id.txt_title)).getText().toString());
		open(list, "MOV_0001.mp4");
		ListView apps = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listview);
		assertEquals(1, apps.getAdapter().getCount());
		Screens.tapItem(apps, 0);
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(player, view.getComponent());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The card's download address: the path on drive A: with backslashes encoded as %5C and
		// the file name in its uppercase form.
		assertEquals("http://" + device.host() + "/download?file=A:%5CDCIM%5C101MEDIA%5CMOV_0001.MP4", view.getDataString());
	}

	/** The file tab at the card's root, once its listing and the upload/delete rights have come. */
	private FileListActive fileTab() throws Exception {
		FileListActive files = cardTab(hub(true), R.id.card_file_view);
		// The root holds DCIM and readme.txt, hence 2; isVip must also be set, as the upload and
		// delete buttons depend on it.
		assertTrue(Screens.await(() -> names(list(files)).size() == 2 && FileListActive.isVip));
		return files;
	}

	@Test
	public void uploadsLocalFileIntoNewCardFolder() throws Exception {
		FileListActive files = fileTab();
		uploadNotesIntoTrip(files);
		assertTrue(Screens.await(() -> names(list(files)).contains("TRIP")));
		// Exactly one upload reached the server, written into the new TRIP folder of the card
		// directory with the local file's text.
		assertEquals(Arrays.asList(new File(card, "TRIP/notes.txt")), device.uploadedFiles());
		assertEquals("holiday notes", new String(Files.readAllBytes(new File(card, "TRIP/notes.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aFullCardRefusesTheUploadAndSaysSo() throws Exception {
		FileListActive files = fileTab();
		// Set only after the tab has loaded, so the listing and rights were fetched normally
		// before the server starts refusing uploads.
		device.setCardFull(true);
		uploadNotesIntoTrip(files);
		// The app must report the refused upload with its card-full toast, and nothing may have
		// been written.
		assertTrue(Screens.await(() -> "存储卡空间不足".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(device.uploadedFiles().isEmpty());
	}

	/**
	 * Taps upload, types TRIP into the dialog's EditText (the first child of its view), confirms,
	 * finds the file picker by request code 1001 and answers it with a new local notes.txt.
	 */
	private void uploadNotesIntoTrip(FileListActive files) throws Exception {
		assertEquals(View.VISIBLE, files.findViewById(R.id.file_uplaod).getVisibility());
		Screens.tap(files.findViewById(R.id.file_uplaod));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("TRIP");
		Screens.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
		// The picker is started for result from the hosting activity, not from the tab, so the
		// search and the result both go through the parent.
		Activity host = files.getParent();
		ShadowActivity.IntentForResult picker;
		// Other activities started for result come first; they are skipped until the one with code
		// 1001.
		do
			picker = shadowOf(host).getNextStartedActivityForResult();
		while (picker.requestCode != 1001);
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		File local = new File(Files.createTempDirectory("phone").toFile(), "notes.txt");
		Files.write(local.toPath(), "holiday notes".getBytes("UTF-8"));
		shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
	}

	@Test
	public void deletesFileOnCard() throws Exception {
		FileListActive files = fileTab();
		ListView list = list(files);
		ShadowLooper.idleMainLooper();
		// The adapter's order is not fixed, so the row of readme.txt is looked up, then its
		// on-screen child found by subtracting the first visible position.
		int row = ((PhotoInfo) list.getAdapter().getItem(0)).getName().equals("readme.txt") ? 0 : 1;
		View item = list.getChildAt(row - list.getFirstVisiblePosition());
		Screens.tap(item.findViewById(R.id.card_folder_delete));
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_id_ok));
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("DCIM"))));
		// The server records the deletion as a backslash path on drive A:, and the file is gone
		// from the card directory.
		assertEquals(Arrays.asList("A:\\readme.txt"), device.deletedPaths());
		assertFalse(new File(card, "readme.txt").exists());
	}

	@Test
	public void theBackKeyBackToTheRootHidesTheBackButton() throws Exception {
		FileListActive files = fileTab();
		ListView list = list(files);
		open(list, "DCIM");
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("100MEDIA", "101MEDIA"))));
		assertEquals(View.VISIBLE, files.findViewById(R.id.btn_back).getVisibility());
		// Back at a subfolder must go up one level to the root, which hides the back button,
		// instead of closing the screen.
		files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Screens.await(() -> names(list).equals(Arrays.asList("DCIM", "readme.txt"))));
		assertEquals(View.GONE, files.findViewById(R.id.btn_back).getVisibility());
	}

	@Test
	public void backTappedTwiceLeavesFolderOnce() throws Exception {
		ThumbGridActive thumbs = cardTab(hub(true), R.id.card_media_view);
		GridView grid = grid(thumbs);
		assertTrue(Screens.await(() -> shows(thumbs, 2)));
		Screens.tapItem(grid, 0);
		assertTrue(Screens.await(() -> shows(thumbs, 3)));
		Screens.tap(thumbs.findViewById(R.id.downImgs)); // back, tapped again while it waits
		// The second tap comes 300 ms after the first, while the first is still waiting; the
		// folder list must come back only once, so tapping its second cell still opens 101MEDIA
		// with its one video.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		Screens.tap(thumbs.findViewById(R.id.downImgs));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(Screens.await(() -> shows(thumbs, 2) && ThumbGridActive.mediaItems.get(1) != null));
		Screens.tapItem(grid, 1);
		assertTrue(Screens.await(() -> shows(thumbs, 1)));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("101MEDIA (1)", ((TextView) thumbs.findViewById(R.id.ez_gallery)).getText().toString());
	}
}

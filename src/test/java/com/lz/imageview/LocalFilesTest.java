/*
 * Exercises the hub's local tab on a phone holding three pictures and a text file, with the
 * pictures entered in the media library. picturesOnThePhone() resets the static lists and flags of
 * BucketLoader, LocalFolderActive and LocalListActive before writing the files, because later
 * assertions wait on those flags. hub() opens the device hub on its LocalSwitchHost tab,
 * optionally with a legacy DeviceServer card; albums() and files() then reach the album grid and
 * the download folder's list. Tests check the text Screens.describe reads from a screen, the
 * intents handed to other apps and the bitmaps in the full-screen pager, which native graphics
 * mode draws for real.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.beauty.BucketLoader;
import com.lz.imageview.share.MyPager;
import com.lz.share.DeviceClient;
import com.stay.pull.lib.PullToRefreshListView;

import standin.DeviceServer;

/** The hub's local tab: albums of the media library, the download folder's files, photos full screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFilesTest extends AppCase {
	/**
	 * root is the app's first pending files directory; a and b go in DCIM/Camera, c next to
	 * notes.txt in alveTia/files.
	 */
	private File root, a, b, c;
	private DeviceServer card;

	@Before
	public void picturesOnThePhone() throws Exception {
		// Static state outlives a test, so the albums, pending files and every ready, busy and
		// reload flag are cleared before the files are written.
		BucketLoader.buckets = new ArrayList<>();
		LocalFolderActive.pendingFiles.clear();
		LocalFolderActive.folderReady = LocalFolderActive.folderBusy = LocalFolderActive.reloadPending = false;
		LocalListActive.sortChanged = LocalListActive.reloadPending = false;
		root = EZApplication.pendingFiles.get(0);
		a = Screens.picture(new File(root, "DCIM/Camera/a.jpg"), 400, 300, Color.RED);
		b = Screens.picture(new File(root, "DCIM/Camera/b.jpg"), 300, 400, Color.GREEN);
		c = Screens.picture(new File(root, "alveTia/files/c.jpg"), 200, 200, Color.BLUE);
		Files.write(new File(root, "alveTia/files/notes.txt").toPath(), "hello".getBytes());
		// Backdated a minute, so c.jpg is the newer file and comes first in the newest-first list.
		new File(root, "alveTia/files/notes.txt").setLastModified(System.currentTimeMillis() - 60000);
		// Only the three pictures enter the media library; notes.txt is seen by the files list
		// alone.
		Screens.mediaStore(a, b, c);
	}

	@After
	public void cardOff() {
		if (card != null) {
			card.stop();
		}
	}

	/** The device hub as the launcher opens it on a later run; with the card on (a new card: its files views). */
	private PhotoHostActive hub(boolean cardOn) throws Exception {
		if (cardOn) {
			// A legacy card, so that the hub reads a card and stores its hole version.
			card = DeviceServer.start(DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile()), true, Screens.DEVICE_ADDRESS, 80);
			DeviceClient.host = card.host();
		}
		PhotoHostActive host = Screens.deviceHub();
		// Screens.tab on the hub selects its LocalSwitchHost, and the second Screens.tab creates
		// the activity inside that host.
		Screens.tab(Screens.<LocalSwitchHost> tab(host));
		if (cardOn) {
			// The files tests go on only once the stored hole version exceeds 1600.
			assertTrue(Screens.await(() -> host.getSharedPreferences("carddata", 0).getInt("holeversion", 0) > 1600));
		}
		return host;
	}

	/** The local tab's albums, loaded. */
	private static LocalFolderActive albums(PhotoHostActive host) {
		LocalFolderActive albums = Screens.tab(Screens.tab(host));
		// folderReady was cleared in setup, so this waits for this hub's own album load.
		assertTrue(Screens.await(() -> LocalFolderActive.folderReady));
		return albums;
	}

	/** Local album button → "files" in its menu: the download folder's list, loaded. */
	private static LocalListActive files(PhotoHostActive host) {
		Screens.tap(host.findViewById(R.id.local_album));
		// The popup's card_file_view item picks the files view; idling the looper lets the switch
		// finish before the tab is read.
		Screens.tap(popup().findViewById(R.id.card_file_view));
		shadowOf(Looper.getMainLooper()).idle();
		LocalListActive files = Screens.tab(Screens.<LocalSwitchHost> tab(host));
		// The await's result is not asserted here; callers check what the list shows instead.
		Screens.await(() -> files.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
		return files;
	}

	private static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static AbsListView list(Activity files) {
		AbsListView list = ((PullToRefreshListView) files.findViewById(R.id.ez_folder_list)).getRefreshableView();
		// Idles the main looper so pending adapter changes are laid out before the caller reads
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static void tap(AbsListView list, int position) {
		Screens.tapItem(list, position);
	}

	private static String shown(Activity activity) {
		return Screens.describe(activity);
	}

	/** Another app on the phone taking the given action for the given type. */
	private static ComponentName otherApp(String name, String action, String type) throws Exception {
		// Registers a launchable activity with a default-category filter for the action and MIME
		// type, so intent resolution finds it.
		ComponentName app = new ComponentName("org.other." + name, "org.other." + name + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		pm.addIntentFilterForActivity(app, filter);
		return app;
	}

	@Test
	public void albumsGroupTheLibraryByFolderAndBadgeNewDownloads() throws Exception {
		LocalFolderActive albums = albums(hub(false));
		// The all-photos album counts all three pictures, Camera two and files one, while alveTia
		// itself holds none directly.
		assertTrue(shown(albums), shown(albums).contains("[" + albums.getString(R.string.photo_gallery) + " (3)] [alveTia (0)] [Camera (2)] [files (1)]"));

		// a download lands in the camera album while the albums show (what DownloadService hands on)
		File d = Screens.picture(new File(root, "DCIM/Camera/d.jpg"), 100, 100, Color.BLACK);
		// The same steps a finished download goes through: a library entry, the file among the
		// pending ones, folderReady cleared and message -2 to the albums' handler, after which
		// Camera counts 3 and carries the new badge.
		ImageUtils2.insertImage(albums.getContentResolver(), d);
		LocalFolderActive.pendingFiles.add(d);
		LocalFolderActive.folderReady = false;
		LocalFolderActive.handler.sendEmptyMessage(-2);
		assertTrue(Screens.await(() -> LocalFolderActive.folderReady));
		GridView grid = (GridView) albums.findViewById(R.id.local_folder_grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(albums), shown(albums).contains("[Camera (3)] [新] [files (1)]"));
		// Grid child 1 is Camera and child 2 files; only the album that received the new picture
		// shows the badge.
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.local_album_new).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.local_album_new).getVisibility());

		// Opening the album and coming back clears its badge, and the badge text leaves the
		// description.
		tap(grid, 1);
		assertTrue(shown(albums), shown(albums).contains("[Camera (3)]"));
		Screens.tap(albums.findViewById(R.id.local_back));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.local_album_new).getVisibility());
		assertTrue(shown(albums), shown(albums).contains("[Camera (3)] [files (1)]"));
	}

	@Test
	public void aPhotoOpensFullScreenOverItsAlbumAndPages() throws Exception {
		LocalFolderActive albums = albums(hub(false));
		GridView grid = (GridView) albums.findViewById(R.id.local_folder_grid);
		// The first tap opens Camera, the second its second photo; the preview receives the
		// album's list b, a and starts at index 1, which is a.
		tap(grid, 1);
		tap(grid, 1);
		ExhibitionPreview preview = (ExhibitionPreview) Screens.next(albums, 0);
		assertEquals(Arrays.asList(b, a), preview.getIntent().getSerializableExtra("filelist"));
		MyPager pager = (MyPager) preview.findViewById(R.id.exhibit_preview_pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Screens.await(() -> page(pager, 1) != null && page(pager, 0) != null));
		// Page 1 must be a's red 400×300 picture and page 0 b's green 300×400 one, so pages follow
		// the list order.
		assertPicture(400, 300, Color.RED, page(pager, 1));
		assertPicture(300, 400, Color.GREEN, page(pager, 0));

		pager.setCurrentItem(0);
		assertEquals(0, pager.getCurrentItem());
		preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preview.isFinishing());
	}

	private static Bitmap page(MyPager pager, int index) {
		View page = pager.findViewWithTag(index);
		// Pages are found by their position tag; a missing page or a drawable that isn't a bitmap
		// returns null.
		if (page == null || !(((ImageView) page.findViewById(R.id.local_pager_image)).getDrawable() instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.local_pager_image)).getDrawable()).getBitmap();
		// A bitmap 16 pixels wide or less counts as not loaded yet, so the await keeps polling
		// until the full picture is there.
		return bitmap.getWidth() > 16 ? bitmap : null;
	}

	private static void assertPicture(int width, int height, int color, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
		// The centre pixel is compared per channel with a tolerance below 16, allowing for small
		// colour changes.
		int pixel = bitmap.getPixel(width / 2, height / 2);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 16
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16);
	}

	@Test
	public void theMagazinePreviewGetsItsPhotoListBack() {
		ArrayList<String> photos = new ArrayList<>(Arrays.asList(a.getPath(), b.getPath()));
		// The preview is opened with a path list and type 1, and on back it must return RESULT_OK
		// with the same list aimed at WebpagePreview.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ExhibitionPreview.class).putExtra("itemIndex", 1).putExtra("type", 1)
				.putStringArrayListExtra("urllist", photos);
		ExhibitionPreview preview = Screens.start(open);
		assertTrue(Screens.await(() -> page((MyPager) preview.findViewById(R.id.exhibit_preview_pager), 1) != null));
		preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		Intent result = shadowOf(preview).getResultIntent();
		assertEquals(WebpagePreview.class.getName(), result.getComponent().getClassName());
		assertEquals(photos, result.getStringArrayListExtra("urllist"));
	}

	@Test
	public void downloadFolderFilesListNewestFirstAndOpenWithAnotherApp() throws Exception {
		ComponentName viewer = otherApp("viewer", Intent.ACTION_VIEW, "image/*");
		LocalListActive files = files(hub(true));
		// Newest first: c.jpg with a size in KB, then notes.txt at 5.0B, the five bytes of
		// "hello".
		assertTrue(shown(files), shown(files).matches(".*\\[c\\.jpg\\] \\[[0-9.]+KB \\| .*\\] \\[notes\\.txt\\] \\[5\\.0B \\| .*"));

		tap(list(files), 0);
		AbsListView apps = (AbsListView) popup().findViewById(R.id.listview);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, apps.getCount());
		tap(apps, 0);
		Intent open = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(c), open.getData());
		assertEquals(viewer, open.getComponent());
	}

	@Test
	public void chosenPicturesAreSharedAsTheirLibraryEntries() throws Exception {
		ComponentName sharer = otherApp("sharer", Intent.ACTION_SEND_MULTIPLE, "image/*");
		// A fourth picture, written last and not entered in the media library, so it heads the
		// newest-first list.
		Screens.picture(new File(root, "alveTia/files/d.jpg"), 50, 50, Color.BLACK);
		LocalListActive files = files(hub(true));
		Screens.tap(files.findViewById(R.id.btn_choose));
		tap(list(files), 0);
		tap(list(files), 1);
		// Choose mode, then the first two rows; the header reads two of the three files chosen.
		assertTrue(shown(files), shown(files).contains("2 / 3"));
		Screens.tap(files.findViewById(R.id.btn_back));
		AbsListView apps = (AbsListView) popup().findViewById(R.id.share_popu);
		tap(apps, 0);
		Intent share = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(sharer, share.getComponent());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri stream : streams) {
			// Every stream must be a media library content URI, not a file URI.
			assertTrue(stream.toString(), stream.toString().startsWith("content://media/external/images/media/"));
		}
	}

	@Test
	public void sortOrderChosenInTheSettingsAppliesWhenTheFilesShowAgain() throws Exception {
		PhotoHostActive host = hub(true);
		LocalListActive files = files(host);
		assertTrue(shown(files), shown(files).matches(".*\\[c\\.jpg\\].*\\[notes\\.txt\\].*"));

		Screens.tap(host.findViewById(R.id.alvetia_setting));
		Activity setting = Screens.tab(host);
		Screens.tap(setting.findViewById(R.id.st_setting_sort));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The settings' sort dialog offers eight orders; choosing item 1 must put notes.txt before
		// c.jpg.
		assertEquals(8, dialog.getListView().getCount());
		tap(dialog.getListView(), 1);

		// The same activity instance shows again, and the new order takes effect when it does.
		assertTrue(files(host) == files);
		assertTrue(shown(files), shown(files).matches(".*\\[notes\\.txt\\].*\\[c\\.jpg\\].*"));
	}

	@Test
	public void deletingTheLastPictureOfAnAlbumTakesTheAlbumAway() throws Exception {
		PhotoHostActive host = hub(true);
		LocalFolderActive albums = albums(host);
		assertTrue(shown(albums), shown(albums).contains("[files (1)]"));
		LocalListActive files = files(host);
		Screens.tap(files.findViewById(R.id.btn_choose));
		tap(list(files), 0);
		Screens.tap(files.findViewById(R.id.local_delete));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Screens.await(() -> shown(files).contains("0 / 1")));
		assertFalse(c.exists());
		assertTrue(new File(root, "alveTia/files/notes.txt").exists());

		Screens.tap(files.findViewById(R.id.btn_choose)); // selection over: the tab bar shows again
		Screens.tap(host.findViewById(R.id.local_album));
		Screens.tap(popup().findViewById(R.id.card_media_view));
		shadowOf(Looper.getMainLooper()).idle();
		// The albums activity is reused, so awaiting folderReady together with the album's absence
		// waits for its reload.
		assertTrue(Screens.tab(Screens.tab(host)) == albums);
		assertTrue(Screens.await(() -> LocalFolderActive.folderReady && !shown(albums).contains("files (")));
		assertTrue(shown(albums), shown(albums).contains("[" + albums.getString(R.string.photo_gallery) + " (2)] [alveTia (0)] [Camera (2)]"));
	}
}

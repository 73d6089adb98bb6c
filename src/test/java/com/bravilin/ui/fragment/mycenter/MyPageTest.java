/*
 * Robolectric tests for the me tab (CenterFragment). Each test signs in through Screens against a
 * BackendServer that seed() resets and fills with one user and one dynamic magazine. They check
 * the profile header, avatar and background uploads, the magazine, favourites and album tabs, and
 * compare what the page shows with the backend's JSON API, read by api. Robolectric only records
 * the activities the page starts, so the results of the picker, camera, crop, album dialog and
 * magazine picker are fed back by hand with receiveResult. myPage or tab must run before row,
 * answer, choose or center, because those read the main and shown fields that it sets.
 */
package com.bravilin.ui.fragment.mycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.activity.mine.AddMagazineActivity;
import com.bravilin.ui.activity.mine.AlbumsDialogActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;
import com.lz.social.mine.ScrollLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendServer;
import standin.BackendStore;

/** The me tab (CenterFragment) signed in: header, avatar and background, my magazines, albums and favourites. */
public class MyPageTest extends AppCase {
	BackendServer backend;
	/**
	 * me is the seeded user's id; mag is the id of that user's magazine.
	 */
	String me, mag;
	/**
	 * Set by myPage on each sign-in.
	 */
	MainActivity main;

	@Before
	public void seed() {
		backend = BackendServer.start();
		backend.reset();
		me = backend.addUser("13800000001", "123456", "Alice");
		// A dynamic magazine, which the magazine and album tests expect to find.
		mag = backend.addMagazine(me, "春天的旅行", "dynamic");
	}

	/** Signs in through the app's phone login and opens the me tab. */
	CenterFragment myPage() {
		// Signs in with the phone number and password seeded above.
		main = Screens.signIn("13800000001", "123456");
		Screens.tap(main.findViewById(R.id.main_bottom_manager_layout));
		// The tab's fragment appears only after the tap has been handled, so center is polled
		// until its view exists.
		Screens.await(() -> center() != null);
		return center();
	}

	CenterFragment center() {
		// A CenterFragment without a view is passed over, so center returns null until the tab has
		// been drawn.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof CenterFragment && f.getView() != null) {
				return (CenterFragment) f;
			}
		}
		return null;
	}

	/** The list the tab shows. */
	AbsListView shown;

	/** The adapter of the list a tab of the me page shows. */
	ListAdapter tab(int button, Class<? extends Fragment> type, int list) {
		// Signs in again on each call, so each test calls tab only once.
		CenterFragment center = myPage();
		Screens.tap(center.getView().findViewById(button));
		ShadowLooper.idleMainLooper();
		// The me tab's sections are child fragments of CenterFragment, found here by their class.
		for (Fragment f : center.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				shown = (AbsListView) ((PullToRefreshAdapterViewBase<?>) f.getView().findViewById(list)).getRefreshableView();
				ListAdapter a = shown.getAdapter();
				// Unwraps the header adapter so that counts leave out pull-to-refresh headers. It
				// is the same adapter object the list keeps, so tests can poll its count while
				// data arrives.
				return a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a;
			}
		}
		// Fails the test if the button showed no fragment of this type.
		throw new AssertionError(type + " not shown");
	}

	/** The row the tab's list shows for the position. */
	View row(int position) {
		return Screens.row(shown, position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String api(String path) throws Exception {
		// Reads the backend API over HTTP and decodes the answer as UTF-8.
		return new String(new URL(BackendStore.API + path).openStream().readAllBytes(), "UTF-8");
	}

	/** Answers the picker/camera/crop screen the page started: writes a picture where it asks and returns it. */
	IntentForResult answer(boolean withData) throws Exception {
		// Consumes the next for-result request, so two calls answer two screens in the order they
		// were asked for.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		// Camera and crop intents name the file to write through EXTRA_OUTPUT; otherwise a
		// temporary file stands in for the chosen picture.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = out != null ? new File(out.getPath()) : File.createTempFile("pick", ".jpg");
		// A 64×48 solid blue picture, saved as a JPEG at quality 90.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream o = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// Without data the result carries no intent, as a camera that wrote to EXTRA_OUTPUT
		// returns. With data the intent points at the written file.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, !withData ? null : new Intent().setData(Uri.fromFile(file)));
		return asked;
	}

	/** Taps a choice of the popup the page showed. */
	void choose(String item) {
		// The latest popup's content is taken to be a group of TextViews, one per choice.
		ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i);
			// Every child whose text matches is tapped, not only the first one.
			if (t.getText().toString().equals(item)) {
				Screens.tap(t);
			}
		}
	}

	/** The key of the picture the profile now names, checked to be stored by the upload stand-in. */
	String uploaded(String field, String prefix) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		String[] url = new String[1];
		assertTrue(Screens.await(() -> {
			try {
				// The lambda cannot throw checked exceptions, so failures are rethrown unchecked.
				url[0] = new JSONObject(api("user/profile.json?userid=" + me)).getJSONObject("detail").getString(field);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Done once the profile field points into the CDN with this prefix, for example
			// "avatar_".
			return url[0].startsWith(BackendStore.CDN + prefix);
		}));
		// The key is what follows the CDN base, and that is how the backend stores the file.
		String key = url[0].substring(BackendStore.CDN.length());
		assertNotNull(backend.getFile(key));
		return key;
	}

	@Test
	public void headerShowsMyProfileFromTheBackend() {
		String bob = backend.addUser("13800000002", "123456", "Bob");
		// The new user follows me, so the header should count one fan and no follows.
		backend.follow(bob, me);
		backend.setProfile(me, "爱旅行", "20", null);
		myPage();
		// The fan count arrives last from the backend, so the test waits for it before checking
		// the rest.
		assertTrue(Screens.await(() -> Screens.describe(main).contains("粉丝1")));
		String shown = Screens.describe(main);
		// The page's description is the failure message, so a failing run shows what was on
		// screen.
		assertTrue(shown, shown.contains("图朵号：" + me) && shown.contains("[Alice]") && shown.contains("[爱旅行]") && shown.contains("关注0"));
	}

	@Test
	public void avatarPickedFromTheGalleryIsCroppedUploadedAndSaved() throws Exception {
		Screens.tap(myPage().getView().findViewById(R.id.touxiang));
		choose("相册图片");
		// The first request must carry the BYCROP code and the second the BYSDCARD code, each
		// answered with a file.
		assertEquals(CenterFragment.REQUEST_AVATAR_GETIMAGE_BYCROP, answer(true).requestCode);
		assertEquals(CenterFragment.REQUEST_AVATAR_GETIMAGE_BYSDCARD, answer(true).requestCode);
		String key = uploaded("avatar", "avatar_");
		// The new avatar URL must also be saved in the "reginf" preferences.
		assertTrue(Screens.await(() -> main.getSharedPreferences("reginf", 0).getString("avatar", "").equals(BackendStore.CDN + key)));
	}

	@Test
	public void backgroundTakenWithTheCameraIsCroppedUploadedAndSaved() throws Exception {
		Screens.tap(myPage().getView().findViewById(R.id.guest_info));
		choose("直接拍照");
		// The camera is answered with no data intent, the crop with one.
		assertEquals(CenterFragment.REQUEST_BGIMG_GETIMAGE_BYCAMERA, answer(false).requestCode);
		assertEquals(CenterFragment.REQUEST_BGIMG_GETIMAGE_BYSDCARD, answer(true).requestCode);
		uploaded("background", "userbg_");
	}

	@Test
	public void myMagazineIsListedAndDeleted() {
		ListAdapter list = tab(R.id.guestaccess_magazine, MagazineFragment.class, R.id.hot_pull_refresh_list);
		// Only the magazine from seed() is listed.
		assertTrue(Screens.await(() -> list.getCount() == 1));
		View row = row(0);
		assertEquals("春天的旅行", text(row, R.id.title));
		Screens.tap(row.findViewById(R.id.delete));
		// The row's delete button only opens a dialog; its own delete button confirms.
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		assertTrue(Screens.await(() -> list.getCount() == 0));
		// The magazine must be gone from the backend, not just from the list.
		assertTrue(backend.magazineIds(me, false).isEmpty());
	}

	@Test
	public void editingMyMagazineLoadsItIntoTheEditor() {
		ListAdapter list = tab(R.id.guestaccess_magazine, MagazineFragment.class, R.id.hot_pull_refresh_list);
		assertTrue(Screens.await(() -> list.getCount() == 1));
		Screens.tap(row(0).findViewById(R.id.edit));
		Intent[] edit = new Intent[1];
		// Polls until the editor has been started; the intent is kept through the array.
		assertTrue(Screens.await(() -> (edit[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals(MagazineEditActivity.class.getName(), edit[0].getComponent().getClassName());
		assertEquals("mine", edit[0].getStringExtra("from"));
		// The editor receives the magazine object itself as a serializable extra, not only its id.
		assertNotNull(edit[0].getSerializableExtra("magazine"));
	}

	@Test
	public void favouritesListMagazinesIFavouritedAndOpenThem() {
		String bob = backend.addUser("13800000002", "123456", "Bob");
		String his = backend.addMagazine(bob, "城市剪影", "classic");
		// A magazine by another user, favourited by me, so favourites differ from my magazines.
		backend.favorite(me, his);
		ListAdapter list = tab(R.id.guestaccess_collection, CollectFragment.class, R.id.hot_pull_refresh_list);
		assertTrue(Screens.await(() -> list.getCount() == 1));
		View row = row(0);
		assertEquals("Bob", text(row, R.id.auther_name));
		// Favourites show no delete button on their rows.
		assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
		Screens.tap(row.findViewById(R.id.image_view));
		// Read without waiting, so the tap must start the preview at once.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(WebpagePreview.class.getName(), open.getComponent().getClassName());
		assertEquals(his, open.getStringExtra("mid"));
	}

	/** Opens an album of the albums tab as its tile does; returns the dialog screen. */
	AlbumsDialogActivity openAlbum(int position) {
		Screens.tap(row(position));
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// The tile opens the album dialog for a result.
		assertEquals(AlbumsFragment.REQUEST_CODE_ALBUM_DIALOG, open.requestCode);
		return Screens.start(open.intent);
	}

	@Test
	public void newAlbumIsCreatedThenRenamed() throws Exception {
		backend.addAlbum(me, "旅行");
		ListAdapter albums = tab(R.id.guestaccess_special, AlbumsFragment.class, R.id.special_list);
		// Position 0 holds the add tile, so one album gives a count of 2.
		assertTrue(Screens.await(() -> albums.getCount() == 2));
		Screens.tap(row(0).findViewById(R.id.add));
		assertTrue(Screens.await(() -> albums.getCount() == 3));
		// The new album is inserted at position 1, before the existing one.
		assertEquals("新建专辑1", text(row(1), R.id.title_text));
		assertTrue(api("user/album.json?userid=" + me).contains("新建专辑1"));

		AlbumsDialogActivity album = openAlbum(1);
		((EditText) album.findViewById(R.id.title)).setText("夏天");
		// Tapping the dialog's background saves and closes it.
		Screens.tap(album.findViewById(R.id.dialog_background));
		assertTrue(Screens.await(album::isFinishing));
		// The dialog's result is passed to main by hand, as Android would on finish.
		shadowOf(main).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertTrue(Screens.await(() -> text(row(1), R.id.title_text).equals("夏天")));
		// The older album has moved down to position 2.
		assertEquals("旅行", text(row(2), R.id.title_text));
		assertTrue(api("user/album.json?userid=" + me).contains("夏天"));
	}

	@Test
	public void albumIsDeletedAfterALongPressAndConfirmation() throws Exception {
		backend.addAlbum(me, "旅行");
		ListAdapter albums = tab(R.id.guestaccess_special, AlbumsFragment.class, R.id.special_list);
		assertTrue(Screens.await(() -> albums.getCount() == 2));
		View tile = row(1);
		// A long press shows the tile's delete button.
		tile.performLongClick();
		Screens.tap(tile.findViewById(R.id.delete_speclia));
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		assertTrue(Screens.await(() -> albums.getCount() == 1));
		assertFalse(api("user/album.json?userid=" + me).contains("旅行"));
	}

	@Test
	public void ofTwoAlbumsMarkedForDeletionTheSecondKeepsItsButtonAfterTheFirstGoes() throws Exception {
		// Three albums plus the add tile give four tiles.
		backend.addAlbum(me, "旅行");
		backend.addAlbum(me, "美食");
		backend.addAlbum(me, "家人");
		ListAdapter albums = tab(R.id.guestaccess_special, AlbumsFragment.class, R.id.special_list);
		assertTrue(Screens.await(() -> albums.getCount() == 4));
		// The titles are read before any deletion so that they can be tracked after the tiles
		// shift.
		String second = text(row(2), R.id.title_text), third = text(row(3), R.id.title_text);
		row(1).performLongClick();
		row(2).performLongClick();
		// Only the first marked tile is deleted, so the second one moves up into its position.
		Screens.tap(row(1).findViewById(R.id.delete_speclia));
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		assertTrue(Screens.await(() -> albums.getCount() == 3));
		assertEquals(second, text(row(1), R.id.title_text));
		// The formerly second tile keeps its shown delete button after moving to position 1.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.delete_speclia).getVisibility());
		assertEquals(third, text(row(2), R.id.title_text));
		// The unmarked tile that moved up shows no delete button.
		assertEquals(View.GONE, row(2).findViewById(R.id.delete_speclia).getVisibility());
	}

	@Test
	public void magazinesAreAddedToAnAlbumAndRemoved() throws Exception {
		String album = backend.addAlbum(me, "旅行");
		ListAdapter albums = tab(R.id.guestaccess_special, AlbumsFragment.class, R.id.special_list);
		assertTrue(Screens.await(() -> albums.getCount() == 2));
		AlbumsDialogActivity dialog = openAlbum(1);
		ScrollLayout pages = (ScrollLayout) dialog.findViewById(R.id.ScrollLayoutTest);
		// A single page of tiles.
		assertTrue(Screens.await(() -> pages.getChildCount() == 1));
		// The page's first tile opens the magazine picker.
		Screens.tap(Screens.row((GridView) pages.getChildAt(0), 0));

		IntentForResult add = shadowOf(dialog).getNextStartedActivityForResult();
		AddMagazineActivity picker = Screens.start(add.intent);
		AbsListView grid = (AbsListView) ((PullToRefreshAdapterViewBase<?>) picker.findViewById(R.id.add_magazine_refresh_gridview)).getRefreshableView();
		ListAdapter mine = grid.getAdapter();
		// The picker lists only my one magazine.
		assertTrue(Screens.await(() -> mine.getCount() == 1));
		Screens.tap(Screens.row(grid, 0).findViewById(R.id.image_view));
		Screens.tap(picker.findViewById(R.id.queding));
		assertTrue(Screens.await(picker::isFinishing));
		// The picker's result is passed to the dialog by hand.
		shadowOf(dialog).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The page now holds two tiles: the first tile and the added magazine.
		assertTrue(Screens.await(() -> pages.getChildCount() == 1 && ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 2));
		ListAdapter page = ((GridView) pages.getChildAt(0)).getAdapter();
		View tile = Screens.row((GridView) pages.getChildAt(0), 1);
		assertEquals("春天的旅行", text(tile, R.id.descrip));
		assertTrue(api("album/magazine.json?albumid=" + album).contains(mag));

		tile.findViewById(R.id.dialog_item).performLongClick();
		// Removing a magazine from an album asks for no confirmation.
		Screens.tap(tile.findViewById(R.id.delete_speclia));
		assertTrue(Screens.await(() -> page.getCount() == 1));
		assertFalse(api("album/magazine.json?albumid=" + album).contains(mag));
	}
}

/*
 * Drives the app's magazine-making screens end to end under Robolectric: authorWithPhotos signs a
 * user in through MainActivity, and each test then walks the create tab, the editors or the drafts
 * list by tapping views. Robolectric only records the activities the app asks for, so the tests
 * start each next screen themselves and pass results back by hand with receiveResult. The helpers
 * share the main looper: most idle it after a tap, and until advances it in 100 ms steps so the
 * app's network work against BackendServer can finish. Assertions then check the backend's record
 * of requests, drafts, published magazines and stored files, and the toasts and intents the app
 * produced.
 */
package com.bravilin.ui.activity.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravilin.data.magazine.PageData;
import com.bravilin.data.magazine.ParagraphData;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.data.magazine.classic.MagazineClassic;
import com.bravilin.data.vo.Magazine;
import com.bravilin.data.vo.Page;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.classic.ClassicalBackground;
import com.bravilin.ui.activity.magazine.classic.WebpageEditActivity;
import com.bravilin.util.ImageUtils;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MultPictureActivity;
import com.bravilin.ui.activity.magazine.dynamic.PageModeSelectActivity;
import com.bravilin.ui.fragment.mycenter.CenterFragment;
import com.bravilin.ui.fragment.mycenter.DraftFragment;
import com.bravilin.view.AdvancedImageView;
import com.bravilin.view.MoveRelativeLayout;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.beauty.BucketLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;
import standin.BackendStore;

/** Making magazines from the create tab and the drafts, against the backend and Qiniu stand-ins. */
@Config(shadows = CreatingTest.AndroidViewAnimator.class)
public class CreatingTest extends AppCase {
	/**
	 * Android's own ViewAnimator: Robolectric's shadow of it leaves the first page the editor's flipper is given hidden
	 * (it takes the index past the last child as is, where Android goes back to the first).
	 */
	@Implements(android.widget.ViewAnimator.class)
	public static class AndroidViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
	}

	/**
	 * Reset before every test, so request counts and magazine lists hold only what the current
	 * test did.
	 */
	private BackendServer backend;
	/**
	 * The user id from addUser; magazineIds(alice, true) lists this author's drafts and
	 * magazineIds(alice, false) their published magazines, as the publishing test shows.
	 */
	private String alice;
	/**
	 * Two pictures in the camera folder: a 300×400 red one and a 400×300 green one; classicEditor
	 * uses both when it is given none.
	 */
	private File[] photos;
	/**
	 * The signed-in main screen: create, drafts and started(main) all begin from it.
	 */
	private MainActivity main;

	@Before
	public void authorWithPhotos() {
		backend = BackendServer.start();
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		ReflectionHelpers.setStaticField(HttpUtil.class, "instance", null); // the session as a new process has it
		// Gives the picker's static bucket list a new empty list, so nothing from an earlier test
		// in the same process is listed again.
		BucketLoader.buckets = new ArrayList<>();
		// The photos go under DCIM/Camera of the first pending storage root, so they share one
		// album.
		File camera = new File(EZApplication.pendingFiles.get(0), "DCIM/Camera");
		photos = new File[] { Screens.picture(new File(camera, "a.jpg"), 300, 400, Color.RED),
				Screens.picture(new File(camera, "b.jpg"), 400, 300, Color.GREEN) };
		// Registers the files with the media store, so the picker's media query can find them.
		Screens.mediaStore(photos);
		// Sign-in comes last, once the backend knows the user.
		main = Screens.signIn("13800000001", "123456");
	}

	/** The create tab, then one of its two buttons: the screen it opens. */
	private Activity create(int button) {
		Screens.tap(main.findViewById(R.id.main_bottom_vmook_layout));
		// Idling lets the tab's content attach before the button is looked up on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		Screens.tap(main.findViewById(button));
		return Screens.next(main, 0);
	}

	/** In the picture picker: the camera album, these pictures, then "next". */
	private static void pick(Activity picker, int... indexes) {
		GridView folders = (GridView) picker.findViewById(R.id.fold_gridview);
		// populateItems makes the grid build its item views, so tapItem has a child to tap.
		shadowOf(folders).populateItems();
		Screens.tapItem(folders, 1);
		ListView list = (ListView) picker.findViewById(R.id.img_gridview);
		for (int index : indexes) {
			shadowOf(list).populateItems();
			// Repopulating inside the loop matters: a row built before the last tap may no longer
			// be attached.
			shadowOf(Looper.getMainLooper()).idle(); // the list lays its rows out anew after each tap
			// Each picture row is found by its tag, the picture's index as a string, not by its
			// position in the list.
			Screens.tap(list.findViewWithTag(String.valueOf(index)));
		}
		Screens.tap(picker.findViewById(R.id.next_ll));
	}

	/** The classic editor as the picker opens it, with these photos (both if none given), and this title. */
	private WebpageEditActivity classicEditor(String title, File... chosen) {
		ArrayList<String> list = new ArrayList<>();
		// An empty varargs array means both photos, so classicEditor("") opens a two-picture
		// editor with an empty title.
		for (File photo : chosen.length > 0 ? chosen : photos) {
			list.add(photo.getPath());
		}
		// Skips the picker and starts the editor directly, with the paths under the "share_list"
		// extra.
		WebpageEditActivity edit = Screens.start(new Intent(main, WebpageEditActivity.class).putExtra("share_list", list));
		((EditText) edit.findViewById(R.id.share_webpage_title)).setText(title);
		return edit;
	}

	/** Runs the main looper, letting time pass, until the condition holds (up to 20 s). */
	private static void until(BooleanSupplier condition) {
		// Screens.await reports whether the condition ever held; assertTrue makes a timeout fail
		// the test instead of letting it go on.
		assertTrue(Screens.await(() -> {
			// Each round moves the looper's clock on by 100 ms, so delayed posts and timeouts run,
			// not only work already queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}));
	}

	/** The screen the app asked for, once it has. */
	private static Intent started(Activity from) {
		// peek leaves the intent queued; get then removes it, so the next call sees the request
		// after it.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The screen the app asked a result of (taken off both of the activity's lists). */
	private static IntentForResult asked(Activity from) {
		// The plain entry for the same request is dropped first; otherwise a later started() would
		// return this request again.
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/**
	 * Taps a popup item by its position among the content view's direct children, so the layout's
	 * order decides which action runs; idling lets that action finish.
	 */
	private static void popupItem(int index) {
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Screens.tap(items.getChildAt(index));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts recorded requests whose text contains the path; for example, a count of 0 for the
	 * upload token proves the upload step was never reached.
	 */
	private long requests(String path) {
		return backend.requests().stream().filter(r -> r.contains(path)).count();
	}

	/** The uploaded file a CDN address names. */
	private byte[] uploaded(String url) {
		// Removes the CDN prefix to get the stored file's key; any address outside the CDN yields
		// null, so assertNotNull fails when the app kept a local or template address.
		return url.startsWith(BackendStore.CDN) ? backend.getFile(url.substring(BackendStore.CDN.length())) : null;
	}

	@Test
	public void classicMagazineIsMadeOfPickedPicturesUploadedToQiniuWithAFallingBackground() throws Exception {
		Activity picker = create(R.id.vmook_classic);
		pick(picker, 0, 1);
		WebpageEditActivity edit = (WebpageEditActivity) Screens.next(picker, 0);
		((EditText) edit.findViewById(R.id.share_webpage_title)).setText("春游");
		// The background button asks for a result; the backgrounds screen is started here from
		// that same intent.
		Screens.tap(edit.findViewById(R.id.share_webpage_add_flash_rl));
		IntentForResult asked = asked(edit);
		ClassicalBackground backgrounds = Screens.start(asked.intent);
		GridView grid = (GridView) backgrounds.findViewById(R.id.vmook_anims_gridview);
		shadowOf(grid).populateItems();
		Screens.tapItem(grid, 1); // 雪花, from res/raw/background.json
		Screens.tap(backgrounds.findViewById(R.id.next_ll));
		// Hands the chosen background back to the editor, as Android would on finishing.
		shadowOf(edit).receiveResult(asked.intent, shadowOf(backgrounds).getResultCode(), shadowOf(backgrounds).getResultIntent());

		Screens.tap(edit.findViewById(R.id.share_webpage_review_rl));
		// The preview is only asked for after the uploads and the save have finished, so started
		// waits through the network work.
		Intent preview = started(edit);
		// The classic flow marks its preview with "from" set to "1"; the dynamic flow below
		// expects "2".
		assertEquals("1", preview.getStringExtra("from"));
		String mid = preview.getStringExtra("mid");
		assertTrue(backend.magazineIds(alice, true).contains(mid)); // kept as a draft until published
		assertEquals(backend.magazineUrl(mid), preview.getStringExtra("path"));
		String json = backend.magazineJson(mid);
		// The chosen background's top picture is stored in the saved JSON as a CDN address.
		assertTrue(json, json.contains("\"title\":\"春游\"") && json.contains("\"topImg\":\"" + BackendStore.CDN + "background/snow_top.png\""));
		MagazineClassic made = (MagazineClassic) preview.getSerializableExtra("magazine");
		// The cover and the first page must both point at stored uploads rather than at the local
		// photo paths.
		assertNotNull(uploaded(made.getCover().getImg().getUrl()));
		assertNotNull(uploaded(made.getPages().get(0).getUrl()));
	}

	@Test
	public void classicPreviewNeedsATitleAndTwoPictures() throws Exception {
		Activity picker = create(R.id.vmook_classic);
		// A single picture is refused with a toast, and the picker stays open.
		pick(picker, 0);
		assertEquals("请至少选择2张图片", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// The picker refuses one picture, so the editor is started directly for the remaining
		// checks.
		WebpageEditActivity edit = classicEditor("");
		Screens.tap(edit.findViewById(R.id.share_webpage_review_rl));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(edit.getString(R.string.share_title_null), ShadowToast.getTextOfLatestToast());
		// With a title and one photo, the title check passes and the picture-count check fails.
		WebpageEditActivity one = classicEditor("春游", photos[0]);
		Screens.tap(one.findViewById(R.id.share_webpage_review_rl));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(edit.getString(R.string.share_image_null), ShadowToast.getTextOfLatestToast());
		// Neither refusal got as far as asking for an upload token.
		assertEquals(0, requests("upload/token.json"));
	}

	@Test
	public void aRefusedUploadIsReportedAndNothingIsSaved() throws Exception {
		// Makes the backend refuse every upload.
		backend.refuseUploads = true;
		WebpageEditActivity edit = classicEditor("春游");
		Screens.tap(edit.findViewById(R.id.share_webpage_review_rl));
		// The toast counts the failed pictures: 2 here, both photos.
		until(() -> "2张图片上传失败，请稍后再次预览上传".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed upload there is no publish request, no saved draft and no preview screen.
		assertEquals(0, requests("publish/classic.json"));
		assertTrue(backend.magazineIds(alice, true).isEmpty());
		assertNull(shadowOf(edit).peekNextStartedActivity());
	}

	@Test
	public void dynamicMagazineFromAMultiPageTemplateFilledWithPicturesAndASinglePageAdded() throws Exception {
		PageModeSelectActivity modes = (PageModeSelectActivity) create(R.id.vmook_dynamic);
		Screens.tap(modes.findViewById(R.id.btn_multi_page));
		shadowOf(Looper.getMainLooper()).idle();
		// The list is a pull-to-refresh wrapper; the items are in the GridView inside it.
		GridView templates = ((PullToRefreshAdapterViewBase<GridView>) modes.findViewById(R.id.gv_multipage_list)).getRefreshableView();
		// Waits for the backend's single multi-page template to load.
		until(() -> templates.getAdapter() != null && templates.getAdapter().getCount() == 1);
		Screens.tapItem(templates, 0); // its preview, then "批量选图": two pictures for its two pages
		Activity template = Screens.next(modes, 0);
		Screens.tap(template.findViewById(R.id.magazine_share));
		// The second item of the template screen's share popup starts the picker.
		popupItem(1);
		Activity picker = Screens.next(template, 0);
		pick(picker, 0, 1);
		MagazineEditActivity edit = (MagazineEditActivity) Screens.next(picker, 0);
		Magazine made = edit.getMagazine();
		// A page picture whose url contains "tpl/" is still the template's own; once page 1 no
		// longer has one, the second photo has replaced it.
		until(() -> !made.getPages().get(1).getPicture().get(0).url.contains("tpl/"));
		assertNotNull(uploaded(made.getPages().get(0).getPicture().get(0).url));

		// The template's two pages plus the inserted one make three, with the new page at index 2.
		PageData added = insertLastSinglePage(edit);
		assertEquals(3, made.getPages().size());
		assertEquals(added.name, made.getPage(2).getName());

		Screens.tap(edit.findViewById(R.id.magazine_edit_preview));
		Intent preview = started(edit);
		assertEquals("2", preview.getStringExtra("from"));
		String json = backend.magazineJson(preview.getStringExtra("mid"));
		// The saved JSON must list the inserted page at index 2, under the name the editor now
		// shows for it.
		assertTrue(json, json.contains("\"title\":\"旅行\"") && json.contains("\"index\":2,\"name\":\"" + made.getPage(2).getName()));
		assertTrue(backend.magazineIds(alice, true).contains(preview.getStringExtra("mid")));
	}

	@Test
	public void previewedMagazineIsPublishedWithTagsAnActivityAndShowsInTheAuthorsList() throws Exception {
		// One theme and one shop activity for the share screen to offer.
		backend.addTheme("旅行");
		String aid = backend.addActivity(backend.addUser(null, null, "Shop"), "春日摄影大赛", "相机");
		WebpageEditActivity edit = classicEditor("春游");
		Screens.tap(edit.findViewById(R.id.share_webpage_review_rl));
		Activity preview = Screens.start(started(edit));
		Screens.tap(preview.findViewById(R.id.magazine_share));
		WebpageShare share = (WebpageShare) Screens.next(preview, 0);
		ViewGroup themes = (ViewGroup) share.findViewById(R.id.hot_theme_lay), activities = (ViewGroup) share.findViewById(R.id.hot_activity_lay);
		// Activities load from the backend in the background; tapping before the row exists would
		// fail.
		until(() -> activities.getChildCount() == 1);
		Screens.tap(themes.getChildAt(0)); // 旅行
		Screens.tap(activities.getChildAt(0));
		Screens.tap(themes.getChildAt(1)); // 自定义: a tag of one's own
		Dialog define = ShadowDialog.getLatestDialog();
		((EditText) define.findViewById(R.id.tag_define_edit)).setText("踏青");
		Screens.tap(define.findViewById(R.id.tag_define_ok));
		shadowOf(Looper.getMainLooper()).idle();
		Screens.tap(share.findViewById(R.id.tag_define_button));

		Screens.tap(share.findViewById(R.id.btn_share_send));
		// Sending without ticking the agreement only shows a toast.
		assertEquals("请先确认并勾选发布协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) share.findViewById(R.id.btn_agree)).setChecked(true);
		Screens.tap(share.findViewById(R.id.btn_share_send));
		// The share screen finishes once publishing succeeds.
		until(share::isFinishing);
		String mid = preview.getIntent().getStringExtra("mid");
		// The magazine is now the author's only published one.
		assertEquals(List.of(mid), backend.magazineIds(alice, false));
		String json = backend.magazineJson(mid);
		// The published JSON names the chosen activity's aid, the picked theme and the custom tag.
		assertTrue(json, json.contains("\"aid\":\"" + aid + "\"") && json.contains("旅行") && json.contains("踏青"));
	}

	@Test
	public void aClassicMagazinesCoverIsPickedCroppedAndUploadedOnTheShareScreen() throws Exception {
		WebpageEditActivity edit = classicEditor("春游");
		Screens.tap(edit.findViewById(R.id.share_webpage_review_rl));
		Activity preview = Screens.start(started(edit));
		Screens.tap(preview.findViewById(R.id.magazine_share));
		WebpageShare share = (WebpageShare) Screens.next(preview, 0);
		Screens.tap(share.findViewById(R.id.magazine_cover));
		popupItem(0); // 相册图片
		// Tapping the album item asks for a result; the album screen is not run, only answered.
		IntentForResult album = asked(share);
		ArrayList<String> picked = new ArrayList<>(List.of(photos[0].getPath()));
		// Answers as the album would, with the chosen path in "share_list".
		shadowOf(share).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("share_list", picked));
		// The app asks for a crop right after it gets the album's picture.
		IntentForResult crop = asked(share);
		// Writes the crop output where the app reads it, before the crop result is sent.
		Screens.picture(new File(ImageUtils.getProtraitPath()), 640, 360, Color.BLUE);
		// Records the image loader's memory-cache keys before the crop result arrives.
		List<String> shown = new ArrayList<>(ImageLoader.getInstance().getMemoryCache().keys());
		shadowOf(share).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// A new cache key means the cropped cover was loaded for display, which marks the end of
		// the flow.
		until(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> !shown.contains(k)));
		// Choosing a cover leaves the share screen open.
		assertFalse(share.isFinishing());
	}

	/** The me tab's drafts list, loaded. */
	private ListView drafts() {
		Screens.tap(main.findViewById(R.id.main_bottom_manager_layout));
		shadowOf(Looper.getMainLooper()).idle();
		// The me tab's CenterFragment is found by type among the activity's fragments; the drafts
		// list is one of its child fragments.
		Fragment center = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CenterFragment).findFirst().get();
		Screens.tap(center.getView().findViewById(R.id.guestaccess_draft));
		shadowOf(Looper.getMainLooper()).idle();
		Fragment drafts = center.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof DraftFragment).findFirst().get();
		ListView list = ((PullToRefreshAdapterViewBase<ListView>) drafts.getView().findViewById(R.id.hot_pull_refresh_list)).getRefreshableView();
		// The pull-to-refresh list counts its header and footer views in the adapter, so the wait
		// is for at least one real row beyond them.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		shadowOf(list).populateItems();
		return list;
	}

	/** The row of the list showing this title. */
	private static View row(ListView list, String title) {
		// Rebuilds the rows from the current adapter, so a list that changed since the last call
		// is searched as it is now.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.webpage_history_title);
			// Rows without a title view, such as headers and footers, are skipped.
			if (shown != null && title.equals(shown.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void draftIsSavedListedReopenedInItsEditorAndDeleted() throws Exception {
		// A dynamic draft put straight into the backend, next to the classic draft the editor
		// saves below.
		String dynamic = backend.addDraft(alice, "城市剪影", "dynamic");
		WebpageEditActivity edit = classicEditor("春游");
		// The back button offers a popup whose first item saves the draft.
		Screens.tap(edit.findViewById(R.id.btn_share_back));
		popupItem(0); // 保存草稿
		until(edit::isFinishing);
		// The saved classic draft's id starts with "classic".
		String classic = backend.magazineIds(alice, true).stream().filter(m -> m.startsWith("classic")).findFirst().get();

		ListView drafts = drafts();
		assertEquals(2, drafts.getAdapter().getCount() - drafts.getHeaderViewsCount() - drafts.getFooterViewsCount());
		View row = row(drafts, "春游"); // the editor is chosen by the id: classic_... or dynamic_...
		// getPositionForView gives the adapter position, headers included, which is what tapItem
		// takes.
		Screens.tapItem(drafts, drafts.getPositionForView(row));
		// Tapping a draft asks main to open the editor for it.
		WebpageEditActivity reopened = Screens.start(started(main));
		assertEquals("春游", ((EditText) reopened.findViewById(R.id.share_webpage_title)).getText().toString());
		assertEquals(classic, ((MagazineClassic) reopened.getIntent().getSerializableExtra("magazine")).getMid());
		row = row(drafts, "城市剪影");
		Screens.tapItem(drafts, drafts.getPositionForView(row));
		MagazineEditActivity other = Screens.start(started(main));
		assertEquals(dynamic, other.getMagazine().getMid());

		// Removing the classic draft asks for confirmation in a dialog first.
		Screens.tap(row(drafts, "春游").findViewById(R.id.webpage_history_delete));
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
		// The list reloads in the background until one real row is left.
		until(() -> drafts.getAdapter().getCount() - drafts.getHeaderViewsCount() - drafts.getFooterViewsCount() == 1);
		assertEquals(List.of(dynamic), backend.magazineIds(alice, true));
	}

	/** The template chooser's single-page list, once the backend's three templates are in it. */
	private static GridView singlePages(PageModeSelectActivity modes) {
		GridView pages = ((PullToRefreshAdapterViewBase<GridView>) modes.findViewById(R.id.gv_singlepage_list)).getRefreshableView();
		// Waits until all three templates from the backend are in the adapter.
		until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
		return pages;
	}

	/** The editor's insert button, then the last single-page template: the template the editor adds as a page. */
	private static PageData insertLastSinglePage(MagazineEditActivity edit) {
		Screens.tap(edit.findViewById(R.id.magazine_edit_insert));
		IntentForResult asked = asked(edit);
		PageModeSelectActivity single = Screens.start(asked.intent);
		GridView pages = singlePages(single);
		// Position 2 is the last of the three templates.
		Screens.tapItem(pages, 2);
		// Returns the picked template to the editor, as Android would on finishing.
		shadowOf(edit).receiveResult(asked.intent, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
		// The adapter's data at position 2 is returned, so callers can compare its name with the
		// editor's pages.
		return (PageData) pages.getAdapter().getItem(2);
	}

	/** The dynamic editor as the create tab opens it on this single-page template, once it shows the page. */
	private MagazineEditActivity singlePageEditor(int template) {
		PageModeSelectActivity modes = (PageModeSelectActivity) create(R.id.vmook_dynamic);
		Screens.tapItem(singlePages(modes), template);
		MagazineEditActivity edit = (MagazineEditActivity) Screens.next(modes, 0);
		// Waits until the page has built at least one MoveRelativeLayout, the sign that the page
		// has been drawn.
		until(() -> !views(edit.findViewById(R.id.rl_fragment_pageview), MoveRelativeLayout.class).isEmpty());
		return edit;
	}

	/** The views of this class under the root, in drawing order. */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		// A root that is not a ViewGroup yields at most itself.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** A finger put down on the view and lifted at the same place. */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View popup() {
		// A new popup replaces the latest one, so callers fetch it again after each tap that may
		// open another.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void pageTextIsRenderedByTheBackendAsAPictureWhenEditedInTheDynamicEditor() throws Exception {
		MagazineEditActivity edit = singlePageEditor(0);
		// Kept as a reference: the test reads its fields later, once the editor has updated them
		// in the same object.
		ParagraphData paragraph = edit.getPageData().getParagraph().get(0);
		String typed = "山脊上的风春游";
		ViewGroup box = views(edit.findViewById(R.id.rl_fragment_pageview), MoveRelativeLayout.class).get(0);
		until(() -> ((ImageView) box.getChildAt(0)).getDrawable() != null); // the template's text picture, from the CDN
		tap(box); // the first tap gives the text focus, the second opens its editor
		tap(box);
		EditText field = (EditText) popup().findViewById(R.id.et_magazine_textedit);
		// Worked example: the field holds the template's text; "春游" is appended, then every
		// character except those last two is replaced, leaving "山脊上的风春游", the same as typed.
		field.append("春游");
		field.getText().replace(0, field.length() - 2, "山脊上的风"); // typed over the template's own words
		Screens.tap(popup().findViewById(R.id.btn_edit_ok));
		// Waits until url1 names a "/font_" picture, which the backend made from the text.
		until(() -> paragraph.url1.contains("/font_"));
		assertNotNull(uploaded(paragraph.url1)); // the picture the backend made of the text
		assertEquals(typed, paragraph.txt);
		// decode adds "&" after the query, so "txt=" + typed + "&" matches only when the whole
		// text was sent as one parameter, even when txt comes last.
		assertTrue(backend.requests().stream().anyMatch(r -> r.contains("magazine/fontpng.json") && decode(r).contains("txt=" + typed + "&")));
	}

	private static String decode(String request) {
		try {
			// A bad percent escape makes URLDecoder throw; the raw request is then returned
			// without the "&", so the match cannot succeed.
			return URLDecoder.decode(request, "UTF-8") + "&";
		} catch (Exception e) {
			return request;
		}
	}

	/** The editor's menu, then one of its items. */
	private static View menu(MagazineEditActivity edit, int item) {
		Screens.tap(edit.findViewById(R.id.magazine_edit_menu));
		Screens.tap(popup().findViewById(item));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the popup that the item opened, which has replaced the menu.
		return popup();
	}

	@Test
	public void editorMenuSetsTheMagazinesMusicAndThePagesEffectAndBackgroundColour() {
		MagazineEditActivity edit = singlePageEditor(0);
		View music = menu(edit, R.id.magazine_menu_add_music);
		ListView songs = (ListView) music.findViewById(R.id.magazine_addmusic_list);
		until(() -> songs.getAdapter().getCount() == 4); // 无音乐 and the backend's three
		Screens.tapItem(songs, 2); // Rain
		Screens.tap(music.findViewById(R.id.magazine_addmusic_ok));
		assertEquals(BackendStore.CDN + "music/rain.mp3", edit.getMagazine().getBgMusic());

		View effect = menu(edit, R.id.magazine_menu_add_effect);
		ListView tumo = (ListView) effect.findViewById(R.id.magazine_effect_tumo_list);
		until(() -> tumo.getAdapter() != null && tumo.getAdapter().getCount() == 4); // 无 and the backend's three
		Screens.tapItem(tumo, 2);
		Screens.tap(effect.findViewById(R.id.magazine_effect_ok));
		// Position 0 is the no-effect entry, so position 2 is the backend's second effect, stored
		// as tumo2.png.
		assertEquals(BackendStore.CDN + "res/tumo2.png", edit.getPageData().getTumo());

		View colour = menu(edit, R.id.magazine_menu_bg_color);
		Screens.tapItem(((GridView) colour.findViewById(R.id.magazine_bgcolor_gridview)), 2);
		Screens.tap(colour.findViewById(R.id.magazine_bgcolor_ok));
		// The grid's positions follow the app's colour-value array, so position 2 must store that
		// array's third value.
		assertEquals(edit.getResources().getStringArray(R.array.magazine_bgcolor_value_list)[2], edit.getPageData().getBgcolor());
	}

	/** Answers the camera or crop screen the activity asked a picture of: writes one where it asks, and returns it. */
	private static void answer(Activity from) {
		IntentForResult asked = asked(from);
		// The app names the file it wants in EXTRA_OUTPUT; the picture is written to that path
		// before the answer is sent.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Screens.picture(new File(out.getPath()), 64, 48, Color.BLUE);
		// The result also carries that URI as its data.
		shadowOf(from).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(out));
	}

	@Test
	public void multiPicturePageGetsAPhotoAddedThroughItsPictureEditorsItemPopup() throws Exception {
		// frames.get(2) below needs at least three frames on this template.
		MagazineEditActivity edit = singlePageEditor(1); // 多图 (the list is newest first): three pictures in one frame
		List<AdvancedImageView> frames = views(edit.findViewById(R.id.rl_fragment_pageview), AdvancedImageView.class);
		Screens.tap(((ViewGroup) frames.get(2).getParent()).getChildAt(1)); // its change button
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult asked = asked(edit);
		MultPictureActivity pictures = Screens.start(asked.intent);
		ViewGroup strip = (ViewGroup) pictures.findViewById(R.id.pictureLayout);
		assertEquals(4, strip.getChildCount()); // the three and the add tile
		// Child 3 is the add tile, after the three existing pictures.
		Screens.tap(strip.getChildAt(3).findViewById(R.id.image));
		popupItem(1); // 直接拍照
		// The camera and then the crop each ask for a result in turn, so answer is called once for
		// each.
		answer(pictures); // the camera
		answer(pictures); // the crop
		// The new photo is added to the list in the background.
		until(() -> pictures.pictureList.size() == 4);
		Screens.tap(pictures.findViewById(R.id.btn_confirm));
		// Returns the edited picture list to the editor.
		shadowOf(edit).receiveResult(asked.intent, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
		List<PictureData> page = edit.getPageData().getPicture();
		assertEquals(4, page.size());
		// The fourth picture must be a stored upload, not the local camera file.
		assertNotNull(uploaded(page.get(3).url));
	}

	private static List<String> names(MagazineEditActivity edit) {
		return edit.getMagazine().getPages().stream().map(Page::getName).collect(Collectors.toList());
	}

	@Test
	public void pagesAreReorderedByDraggingTheirThumbnailsInTheSortPanel() {
		MagazineEditActivity edit = singlePageEditor(0); // and the last template added after its page
		// Gives the magazine a second page to move.
		insertLastSinglePage(edit);

		List<String> order = names(edit);
		Screens.tap(edit.findViewById(R.id.magazine_edit_sort));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup strip = (ViewGroup) edit.findViewById(R.id.pageLayout);
		// Drop coordinates come from the thumbnails' positions, so both must be laid out with a
		// width first.
		until(() -> strip.getChildCount() == 2 && strip.getChildAt(0).getWidth() > 0 && strip.getChildAt(1).getWidth() > 0);
		View last = strip.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Holding the finger down for a second counts as a long press, which starts the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held down: the drag starts
		// Robolectric records the clip data of the drag that was started.
		assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
		strip.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build()); // as Android then sends
		// The dragged thumbnail is the drop's local state; the drop lands on the first thumbnail's
		// top-left corner.
		strip.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP) // let go on the first thumbnail
				.setX(strip.getChildAt(0).getLeft()).setY(strip.getChildAt(0).getTop()).setLocalState(last).build());
		// With two pages, moving the last one first reverses the order: [A, B] becomes [B, A].
		Collections.reverse(order);
		assertEquals(order, names(edit));
		// The page now in position 1 also has its index field updated to 1.
		assertEquals(1, edit.getMagazine().getPage(1).getIndex());
	}
}

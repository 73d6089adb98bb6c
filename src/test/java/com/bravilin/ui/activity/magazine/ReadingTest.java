/*
 * Tests the magazine reading screen, WebpagePreview, under Robolectric against a local backend
 * that is seeded before each test with three users and one magazine owned by Alice. Each test
 * opens the screen with the intent extras a caller would pass. It then plays the web page by
 * calling, through reflection, the JavaScript bridges the screen registered on its WebView, and
 * taps views. Finally it checks what the screen shows and what the backend recorded, through its
 * request log or its state queries. The helpers build on one another: open starts the screen, page
 * and loaded stand in for the page's script, menu drives the popup, and comments opens the
 * comments screen that several tests continue in.
 */
package com.bravilin.ui.activity.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravilin.data.vo.Magazine;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.ui.activity.magazine.classic.BorderScrollView;
import com.bravilin.ui.activity.magazine.classic.SearchEchoActivity;
import com.bravilin.ui.activity.magazine.classic.WebpageComments;
import com.bravilin.ui.activity.mine.AddMagazineActivity;
import com.bravilin.ui.activity.mine.CommentThumbListActivity;
import com.bravilin.util.StringLetterUtils.SortGroupMember;
import com.bravilin.view.ComplaintDialog;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;
import standin.BackendStore;

/** Reading a magazine (WebpagePreview and what it opens) against the backend stand-in. */
public class ReadingTest extends AppCase {
	private BackendServer backend;
	/**
	 * User ids returned by addUser and the magazine id returned by addMagazine, which tests
	 * compare with what the app sends and shows.
	 */
	private String alice, bob, carol, mid;

	@Before
	public void magazine() {
		backend = BackendServer.start();
		// Reset before seeding, so the request counts and data each test sees start from what this
		// method adds.
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		bob = backend.addUser("13800000002", "123456", "Bob");
		carol = backend.addUser("13800000003", "123456", "Carol");
		// The magazine belongs to Alice, so Bob, who signs in for most tests, reads someone else's
		// magazine.
		mid = backend.addMagazine(alice, "春天的旅行", "dynamic");
		ReflectionHelpers.setStaticField(HttpUtil.class, "instance", null); // the session as a new process has it
	}

	/** WebpagePreview with the extras the square's hot list (HotViewAdapter) passes. */
	private WebpagePreview open(String mid, String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebpagePreview.class);
		intent.putExtra("nickName", "Alice");
		intent.putExtra("path", path);
		intent.putExtra("type", 1);
		intent.putExtra("title", "春天的旅行");
		intent.putExtra("mid", mid);
		intent.putExtra("content", "");
		// Only mid and path drive what the tests check: the screen loads path with
		// &source=40&channel=90 appended and sends mid with its backend calls.
		return Screens.start(intent);
	}

	private WebpagePreview open() {
		// The seeded magazine, with the URL the backend serves for it.
		return open(mid, backend.magazineUrl(mid));
	}

	/** A magazine the backend doesn't have (deleted meanwhile): its requests answer {"error":...}. */
	private WebpagePreview openGone() {
		// The id dynamic_9999 is never added, so the failure paths of like, favourite and report
		// can be reached with it.
		return open("dynamic_9999", BackendStore.API + "pages/user_dynamic/view.html?mid=dynamic_9999");
	}

	private static WebView web(Activity preview) {
		return (WebView) preview.findViewById(R.id.share_webpage_webview);
	}

	/** Calls a JavaScript bridge the screen registered, as the page's script does. */
	private static Object page(Activity preview, String bridge, String method, Object... args) throws Exception {
		// Gets the object the screen added under this bridge name; if the screen never added one,
		// target is null and getClass throws.
		Object target = shadowOf(web(preview)).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getMethods()) {
			// Only methods marked with JavascriptInterface match, as those are the only ones a
			// page script can call; the first name match wins, so overloads are not told apart.
			if (m.getName().equals(method) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				m.setAccessible(true);
				// Arguments go through as given, so int counts are boxed and reflection unboxes
				// them to the declared parameter types.
				Object result = m.invoke(target, args);
				// Idling runs whatever the bridge posted to the main thread before the caller
				// asserts on views.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new AssertionError("no bridge " + bridge + "." + method);
	}

	/**
	 * The page has loaded: the WebView tells the screen's client, which runs a script on the page and enables the menu
	 * 200 ms later. Returns the script.
	 */
	private static String loaded(Activity preview) {
		WebView web = web(preview);
		// The client receives the last loaded URL, which is still the magazine page at this point.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Read after the callback, the last loaded URL is now the javascript: script that the
		// client loaded into the WebView.
		String script = shadowOf(web).getLastLoadedUrl();
		// Advancing the clock by 200 ms lets the delayed enabling of the menu run; with a shorter
		// idle the menu stays disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return script;
	}

	/** The top-right menu (PreviewMenuPopup), then one of its items. */
	private static void menu(Activity preview, int item) {
		Screens.tap(preview.findViewById(R.id.magazine_preview_menu));
		// getLatestPopupWindow returns the popup the tap just showed, and the final idle runs the
		// chosen item's click handling.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Screens.tap(popup.getContentView().findViewById(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(Activity a, int id) {
		ImageView view = (ImageView) a.findViewById(id);
		// Gives 0 when no drawable is set, otherwise the resource id it was made from, so tests
		// compare directly with R.drawable values.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static Intent started(Activity from) {
		// Peeking keeps the wait from consuming the intent, and getNextStartedActivity then
		// removes it, so repeated calls return started screens in order.
		assertTrue(Screens.await(() -> shadowOf(from).peekNextStartedActivity() != null));
		return shadowOf(from).getNextStartedActivity();
	}

	private long requests(String path) {
		// Matches any logged request containing "/" plus the path, so query strings after it don't
		// matter, and a path that ends another path is counted too.
		return backend.requests().stream().filter(r -> r.contains("/" + path)).count();
	}

	private static String api(String path) throws Exception {
		// Reads the backend directly over HTTP, outside the app, to check what it stored.
		return new String(new URL(BackendStore.API + path).openStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void magazineFromTheHotListLoadsItsPageAndAnswersThePageBridges() throws Exception {
		// Bob's like is recorded before the screen opens, so the first action request must bring
		// back the filled like icon and the empty save icon.
		backend.like(bob, mid);
		Screens.signIn("13800000002", "123456");
		WebpagePreview preview = open();
		WebView web = web(preview);
		// The appended source=40 matches what the device bridge reports below.
		assertEquals(backend.magazineUrl(mid) + "&source=40&channel=90", shadowOf(web).getLastLoadedUrl());
		// magazine/action.json: Bob liked it before
		assertTrue(Screens.await(() -> image(preview, R.id.like_iv) == R.drawable.magazine_favour1));
		assertEquals(R.drawable.magazine_save0, image(preview, R.id.favorite_iv));
		// the page's script
		assertEquals(bob, page(preview, "JSUser", "getUID"));
		assertEquals("40", page(preview, "JSDevice", "getDevice"));
		// The page pushes 1, 2 and 3, which land in the like, comment and favourite labels in that
		// order.
		page(preview, "likeAndCommentCounts", "setLikeAndCommentCounts", 1, 2, 3);
		assertEquals("1", text(preview, R.id.like_tv));
		assertEquals("2", text(preview, R.id.comments_tv));
		assertEquals("3", text(preview, R.id.favorite_tv));
		// loaded: the app hooks the page's pictures and enables the menu
		assertFalse(preview.findViewById(R.id.magazine_preview_menu).isEnabled());
		// The menu stays disabled until loaded runs the finished callback and the 200 ms pass.
		assertTrue(loaded(preview).contains("var imgs = $('.m-img img');"));
		assertTrue(preview.findViewById(R.id.magazine_preview_menu).isEnabled());
		// a link to another magazine on the page
		String other = backend.addMagazine(carol, "城市剪影", "dynamic");
		page(preview, "magazine", "magazineOpen", other);
		WebpagePreview next = Screens.start(started(preview));
		assertEquals(backend.magazineUrl(other) + "&source=40&channel=90", shadowOf(web(next)).getLastLoadedUrl());
	}

	@Test
	public void likeAndFavouriteGoToTheBackendAndUpdateTheCounts() throws Exception {
		Screens.signIn("13800000002", "123456");
		WebpagePreview preview = open();
		// Counts start at 0, so each toggle moves a label to 1 and back to 0.
		page(preview, "likeAndCommentCounts", "setLikeAndCommentCounts", 0, 0, 0);
		// magazine/action.json answered and shown: a later answer would undo the like
		assertTrue(Screens.await(() -> image(preview, R.id.favorite_iv) == R.drawable.magazine_save0));
		// Exactly one action request is logged, and it has been answered before the first tap.
		assertEquals(1, requests("magazine/action.json"));

		Screens.tap(preview.findViewById(R.id.layout_like));
		assertTrue(Screens.await(() -> text(preview, R.id.like_tv).equals("1")));
		assertTrue(backend.liked(bob, mid));
		assertEquals(R.drawable.magazine_favour1, image(preview, R.id.like_iv));
		// After the like, the screen tells the page through a javascript: call with 'like', 0 and
		// 1.
		assertEquals("javascript:setCommentStatus('like', 0, 1)", shadowOf(web(preview)).getLastLoadedUrl());
		// The page's own like button goes through the like bridge; with the magazine already
		// liked, it cancels the like.
		page(preview, "like", "likeClick");
		assertTrue(Screens.await(() -> text(preview, R.id.like_tv).equals("0")));
		assertFalse(backend.liked(bob, mid));

		Screens.tap(preview.findViewById(R.id.layout_favorite));
		assertTrue(Screens.await(() -> text(preview, R.id.favorite_tv).equals("1")));
		assertTrue(backend.favorited(bob, mid));
		assertEquals(R.drawable.magazine_save1, image(preview, R.id.favorite_iv));
		// The collect bridge likewise takes the favourite back off, in both the label and the
		// backend.
		page(preview, "collect", "onCollect");
		assertTrue(Screens.await(() -> text(preview, R.id.favorite_tv).equals("0")));
		assertFalse(backend.favorited(bob, mid));
	}

	@Test
	public void signedOutReaderIsSentToTheLoginAndCanLikeAfterIt() throws Exception {
		// No one signs in, so every action must go to the login screen instead of the backend.
		Screens.mainScreen();
		WebpagePreview preview = open();
		// Favourite and comments each start the login screen with a plain start.
		for (int button : new int[] { R.id.layout_favorite, R.id.layout_comments }) {
			Screens.tap(preview.findViewById(button));
			assertEquals(RegisterActivity.class.getName(), started(preview).getComponent().getClassName());
		}
		// Signed out, getUID returns an empty string and also starts the login screen.
		assertEquals("", page(preview, "JSUser", "getUID"));
		assertEquals(RegisterActivity.class.getName(), started(preview).getComponent().getClassName());
		// Like asks for a result, so the login can hand control back to the preview.
		Screens.tap(preview.findViewById(R.id.layout_like));
		IntentForResult asked = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), asked.intent.getComponent().getClassName());
		// None of these taps reached an add endpoint.
		assertEquals(0, requests("like/add.json") + requests("favorite/add.json"));

		Activity login = Screens.start(asked.intent);
		Screens.tap(login.findViewById(R.id.other_reg));
		((EditText) login.findViewById(R.id.bravilin_id)).setText("13800000002");
		((EditText) login.findViewById(R.id.bravilin_ser)).setText("123456");
		Screens.tap(login.findViewById(R.id.reg_bt));
		assertTrue(Screens.await(login::isFinishing));
		// The login's result is handed to the preview by hand before the like is tapped again.
		shadowOf(preview).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Screens.tap(preview.findViewById(R.id.layout_like));
		// The second tap is made as Bob and reaches the backend.
		assertTrue(Screens.await(() -> backend.liked(bob, mid) && text(preview, R.id.like_tv).equals("1")));
	}

	@Test
	public void anErrorBodyLeavesLikeAndFavouriteAsTheyWere() throws Exception {
		Screens.signIn("13800000002", "123456");
		WebpagePreview preview = openGone();
		// Counts of 4 and 5 are the baseline that the error answers must leave as they are.
		page(preview, "likeAndCommentCounts", "setLikeAndCommentCounts", 4, 0, 5);
		for (int button : new int[] { R.id.layout_like, R.id.layout_favorite }) {
			String add = button == R.id.layout_like ? "like/add.json" : "favorite/add.json";
			// nothing changes; the button takes the next tap once the answer is in, and asks to add again
			assertTrue(Screens.await(() -> {
				Screens.tap(preview.findViewById(button));
				return requests(add) >= 2;
			}));
		}
		// 500 ms lets any late answers land before the labels are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("4", text(preview, R.id.like_tv));
		assertEquals("5", text(preview, R.id.favorite_tv));
		// Had an error body flipped the state to liked, the next tap would have sent a cancel
		// instead of a second add.
		assertEquals(0, requests("like/cancel.json") + requests("favorite/cancel.json"));
	}

	/** The comments screen as the preview's comment button opens it. */
	private WebpageComments comments(WebpagePreview preview) {
		Screens.tap(preview.findViewById(R.id.layout_comments));
		Intent intent = started(preview);
		assertEquals(WebpageComments.class.getName(), intent.getComponent().getClassName());
		// The comments screen loads by the mid it receives, so the intent must carry the preview's
		// mid.
		assertEquals(mid, intent.getStringExtra("mid"));
		return Screens.start(intent);
	}

	private static TextView row(Activity comments, int index) {
		// Each child of comment_detail_layout is a row, and its comment_content_tv holds
		// "nick:text".
		return (TextView) ((LinearLayout) comments.findViewById(R.id.comment_detail_layout)).getChildAt(index)
				.findViewById(R.id.comment_content_tv);
	}

	private static int rows(Activity comments) {
		return ((LinearLayout) comments.findViewById(R.id.comment_detail_layout)).getChildCount();
	}

	/**
	 * Waits for any toast, success or failure, so callers read the outcome from its text.
	 */
	private static void send(Activity comments, String text) {
		((EditText) comments.findViewById(R.id.comment_content)).setText(text);
		// Resetting first makes the wait see only the toast this send produces.
		ShadowToast.reset();
		Screens.tap(comments.findViewById(R.id.comment_send));
		assertTrue(Screens.await(() -> ShadowToast.getLatestToast() != null));
	}

	@Test
	public void commentsAreListedPagedAtTheBottomAndWritten() throws Exception {
		// Twelve comments, more than the first page of ten holds.
		for (int i = 1; i <= 12; i++) {
			backend.comment(carol, mid, "第" + i + "条");
		}
		Screens.signIn("13800000002", "123456");
		WebpageComments comments = comments(open());
		assertTrue(Screens.await(() -> rows(comments) == 11)); // newest ten, then "显示更多"
		assertEquals("Carol:第12条", row(comments, 0).getText().toString());
		// scrolled to the bottom: comment/more.json page 2
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((BorderScrollView) comments.findViewById(R.id.comment_detail_scroll)).scrollTo(0, 100000);
		// The scroll above goes far past the end and loads page 2 with the last two comments:
		// twelve comment rows plus one more make 13, with the oldest at index 11.
		assertTrue(Screens.await(() -> rows(comments) == 13 && row(comments, 11).getText().toString().equals("Carol:第1条")));

		// Empty text is refused with the failure toast and adds no row.
		send(comments, "");
		assertEquals("评论上传失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(13, rows(comments));
		// Real text appears at the top under the sender's nick and empties the input field.
		send(comments, "不错");
		assertEquals("评论上传成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("Bob:不错", row(comments, 0).getText().toString());
		assertEquals("", text(comments, R.id.comment_content));
		// The backend stored the comment under Bob's uid.
		assertTrue(api("comment/more.json?mid=" + mid).contains("\"uid\":\"" + bob + "\""));
		Screens.tap(((LinearLayout) comments.findViewById(R.id.comment_detail_layout)).getChildAt(0).findViewById(R.id.comment_unit_icon));
		assertEquals(null, shadowOf(comments).getNextStartedActivity()); // my own avatar opens nobody's page
	}

	@Test
	public void replyMentionsTheUserOfARowOrOneChosenFromTheFollowingList() throws Exception {
		backend.comment(carol, mid, "好看");
		// Nine followed users with nicks from S to Z, plus Alice below, make ten entries in the
		// following list.
		for (String nick : new String[] { "Zed", "Ann", "Yan", "Xia", "Wu", "Vic", "Uma", "Tom", "Sam" }) {
			backend.follow(bob, backend.addUser(null, null, nick));
		}
		backend.follow(bob, alice);
		Screens.signIn("13800000002", "123456");
		WebpageComments comments = comments(open());
		assertTrue(Screens.await(() -> rows(comments) == 1));
		EditText field = (EditText) comments.findViewById(R.id.comment_content);

		// Tapping a row puts "@nick " into the field; a second tap is refused with a toast, as
		// only one mention is allowed.
		Screens.tap(row(comments, 0));
		assertEquals("@Carol ", field.getText().toString());
		Screens.tap(row(comments, 0));
		assertEquals("请勿@多个用户", ShadowToast.getTextOfLatestToast());
		send(comments, "@Carol 谢谢");
		assertEquals("Bob:@Carol 谢谢", row(comments, 0).getText().toString());
		String list = api("comment/more.json?mid=" + mid);
		// The stored comment keeps the mentioned uid and nick, and position 0 for a mention at the
		// start of the text.
		assertTrue(list, list.contains("\"atid\":\"" + carol + "\",\"atnick\":\"Carol\",\"atpos\":\"0\""));

		Screens.tap(comments.findViewById(R.id.comment_echo));
		// The mention picker is started for a result, which the test hands back by hand at the
		// end.
		IntentForResult asked = shadowOf(comments).getNextStartedActivityForResult();
		SearchEchoActivity echo = Screens.start(asked.intent);
		ListView following = (ListView) echo.findViewById(R.id.country_lvcountry);
		assertTrue(Screens.await(() -> following.getAdapter() != null && following.getAdapter().getCount() == 10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the letter bar: "Z" brings the last names up
		View letters = echo.findViewById(R.id.echo_list_letter);
		long t = SystemClock.uptimeMillis();
		// A y of 25.5/27 of the bar's height is the middle of the 26th of 27 equal bands.
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 25.5f / 27, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The tap on the bar scrolled the list, so its first visible row is no longer 0.
		assertTrue(following.getFirstVisiblePosition() > 0);
		// Alice is found by nick rather than by index, because the list's own sorting sets the
		// order.
		int at = 0;
		while (!"Alice".equals(((SortGroupMember) following.getAdapter().getItem(at)).getNick())) {
			at++;
		}
		Screens.tapItem(following, at);
		// Choosing an entry finishes the picker with that user's uid, which the comments screen
		// turns into "@Alice ".
		assertTrue(echo.isFinishing());
		assertEquals(alice, shadowOf(echo).getResultIntent().getStringExtra("uid"));
		shadowOf(comments).receiveResult(asked.intent, shadowOf(echo).getResultCode(), shadowOf(echo).getResultIntent());
		assertEquals("@Alice ", field.getText().toString());
	}

	@Test
	public void likersAreListedFromTheCommentsScreen() throws Exception {
		backend.like(carol, mid);
		Screens.signIn("13800000002", "123456");
		WebpagePreview preview = open();
		WebpageComments comments = comments(preview);
		// Carol's like shows as one person, and Bob's like from the favour button makes two.
		assertTrue(Screens.await(() -> text(comments, R.id.thumb_count).equals("1人")));
		Screens.tap(comments.findViewById(R.id.comment_favor));
		assertTrue(Screens.await(() -> text(comments, R.id.thumb_count).equals("2人")));
		assertTrue(backend.liked(bob, mid));

		Screens.tap(comments.findViewById(R.id.thumb_count));
		Activity likers = Screens.start(started(comments));
		assertTrue(likers instanceof CommentThumbListActivity);
		// The likers screen lists Carol.
		assertTrue(Screens.describe(likers).contains("[Carol]"));

		// Back returns likenum and liked to whichever screen opened the comments screen.
		Screens.tap(comments.findViewById(R.id.btn_comment_back));
		assertEquals(2, shadowOf(comments).getResultIntent().getIntExtra("likenum", 0));
		assertTrue(shadowOf(comments).getResultIntent().getBooleanExtra("liked", false));
	}

	@Test
	public void reportGoesThroughTheMenuAndTheFormChecks() throws Exception {
		Screens.mainScreen();
		WebpagePreview preview = open();
		// Loaded first, because the menu stays disabled until then.
		loaded(preview);
		menu(preview, R.id.magazine_menu_complaint);
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form instanceof ComplaintDialog && form.isShowing());
		EditText desc = (EditText) form.findViewById(R.id.magazine_complaint_desc);
		EditText mobile = (EditText) form.findViewById(R.id.magazine_complaint_pnumber);
		// Picks a reason option; the request checked below carries a reason string.
		Screens.tap(form.findViewById(R.id.magazine_complaint_layout2));
		Screens.tap(form.findViewById(R.id.magazine_complaint_submit));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入举报描述", ShadowToast.getTextOfLatestToast());
		desc.setText("假的");
		// A five-digit number fails the phone check, and neither failed check sends a request.
		mobile.setText("12345");
		Screens.tap(form.findViewById(R.id.magazine_complaint_submit));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests("magazine/complaint.json"));

		mobile.setText("13912345678");
		Screens.tap(form.findViewById(R.id.magazine_complaint_submit));
		// With a valid number the report is sent with mid, reason and number, and the form closes
		// on success.
		assertTrue(Screens.await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(form.isShowing());
		assertTrue(backend.requests().stream().anyMatch(
				r -> r.contains("magazine/complaint.json") && r.contains("mid=" + mid) && r.contains("虚假广告") && r.contains("13912345678")));

		// For a magazine the backend doesn't have, the report fails and the form stays open for
		// another try.
		WebpagePreview gone = openGone();
		loaded(gone);
		menu(gone, R.id.magazine_menu_complaint);
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.magazine_complaint_desc)).setText("假的");
		((EditText) again.findViewById(R.id.magazine_complaint_pnumber)).setText("13912345678");
		Screens.tap(again.findViewById(R.id.magazine_complaint_submit));
		assertTrue(Screens.await(() -> "举报失败".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(again.isShowing());
	}

	@Test
	public void shareWaitsForTheCoverThenOffersTheLinkToTheShareApps() throws Exception {
		Screens.mainScreen();
		WebpagePreview preview = open();
		loaded(preview);
		// Until the page has set a cover, share is refused with a toast and starts nothing.
		menu(preview, R.id.magazine_menu_share);
		assertEquals("页面未加载完，请稍后再分享", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(preview).getNextStartedActivity());

		// Once the setcover bridge gives a cover URL, share starts a chooser whose wrapped intent
		// carries the title, a space and the magazine URL.
		page(preview, "setcover", "setCover", BackendStore.CDN + "cover.png");
		menu(preview, R.id.magazine_menu_share);
		Intent chooser = started(preview);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("春天的旅行 " + backend.magazineUrl(mid), send.getStringExtra(Intent.EXTRA_TEXT));

		// The page's own share button passes link, text and image, and the shared text is then the
		// text, a space and the link.
		page(preview, "JSShare", "clickShare", "http://app.example/s", "看看这本", BackendStore.CDN + "cover.png");
		send = started(preview).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("看看这本 http://app.example/s", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aJustMadeMagazineIsPublishedFromItsPreviewAndSharedToTheTickedSites() throws Exception {
		// A draft of Alice's, opened with the extras below and with from set to 2.
		String draft = backend.addDraft(alice, "春日草稿", "dynamic");
		Magazine made = new Magazine();
		made.setMid(draft);
		made.setTitle("春日草稿");
		made.setCover(BackendStore.CDN + "cover.png");
		Screens.signIn("13800000001", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebpagePreview.class); // as MagazineEditActivity opens it
		intent.putExtra("from", "2");
		intent.putExtra("magazine", made);
		intent.putExtra("path", backend.magazineUrl(draft));
		intent.putExtra("mid", draft);
		intent.putExtra("title", made.getTitle());
		intent.putExtra("cover", made.getCover());
		WebpagePreview preview = Screens.start(intent);
		Screens.tap(preview.findViewById(R.id.magazine_share));
		WebpageShare share = Screens.start(started(preview));
		// Ticks the sina site and the agree box, then sends.
		Screens.tap(share.findViewById(R.id.share2sina_icon));
		((CheckBox) share.findViewById(R.id.btn_agree)).setChecked(true);
		Screens.tap(share.findViewById(R.id.btn_share_send));
		assertTrue(Screens.await(() -> {
			// Each poll advances the clock by 200 ms, so delayed steps after the send run until
			// the share screen finishes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return share.isFinishing();
		}));
		// The backend now lists the draft among Alice's magazines, the toast names the ticked
		// site, and the preview closed along with the share screen.
		assertTrue(backend.magazineIds(alice, false).contains(draft));
		assertTrue(ShadowToast.showedToast("新浪微博分享成功"));
		assertTrue(preview.isFinishing());
	}

	/** Adding to an album (AddMagazineActivity as an album's "+" tile opens it); the success path is MyPageTest's. */
	@Test
	public void addingToAnAlbumNeedsAChoiceAndReportsARefusal() throws Exception {
		// The album is Carol's while Alice signs in, so the backend refuses the add.
		String carols = backend.addAlbum(carol, "Carol的专辑");
		Screens.signIn("13800000001", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMagazineActivity.class);
		intent.putExtra("albumid", carols);
		AddMagazineActivity picker = Screens.start(intent);
		GridView mine = ((PullToRefreshGridView) picker.findViewById(R.id.add_magazine_refresh_gridview)).getRefreshableView();
		// The grid lists Alice's one magazine.
		assertTrue(Screens.await(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1));
		// Confirming with nothing picked only shows a toast and sends no request.
		Screens.tap(picker.findViewById(R.id.queding));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择要添加的微杂志", ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests("album/add_magazine.json"));

		Screens.tap(mine.getChildAt(0).findViewById(R.id.image_view));
		Screens.tap(picker.findViewById(R.id.queding));
		assertTrue(Screens.await(picker::isFinishing));
		assertEquals("添加失败!", ShadowToast.getTextOfLatestToast());
		// The refusal finishes the picker with RESULT_CANCELED, and the album on the backend stays
		// empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(api("album/magazine.json?albumid=" + carols).contains("\"list\":[]"));
	}
}

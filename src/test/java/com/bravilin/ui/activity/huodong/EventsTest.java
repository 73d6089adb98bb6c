/*
 * Exercises the app's event screens under Robolectric against a local backend server: the
 * activities tab's grid, an event's page with its hottest and newest entries and its join page,
 * the friends' and events feeds on the dynamic tab, a business's event list, and joining an event
 * through to publishing a magazine. Each test starts with three accounts, the third given user
 * type 20 and used as the event owner, and clears the feed fragments' static instances. Helpers
 * find rows by their visible text, count adapter rows without headers and footers, and drive
 * pull-to-refresh with synthetic touches. All of them wait through until, which advances the main
 * looper's clock.
 */
package com.bravilin.ui.activity.huodong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.WebpageShare;
import com.bravilin.ui.activity.mine.BusinessActivity;
import com.bravilin.ui.activity.setting.SimpleWebView;
import com.bravilin.ui.fragment.dynamic.FriendFragment;
import com.bravilin.ui.fragment.dynamic.HuodongFragment;
import com.bravilin.ui.fragment.mycenter.EventListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;
import com.lz.social.square.handler.UserProfileHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** The activities tab, an event's page, the friends' and events feeds, a business's events. */
public class EventsTest extends AppCase {
	private BackendServer backend;
	private String alice, bob, shop;

	@Before
	public void backendWithPeopleAndAShop() {
		backend = BackendServer.start();
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		bob = backend.addUser("13800000002", "123456", "Bob");
		shop = backend.addUser("13800000009", "123456", "Shop");
		// The shop account owns the events and is the one opened as a business page.
		backend.setUserType(shop, 20);
		// A new process: the dynamic tab's fragments are singletons the previous test's screens still hold.
		ReflectionHelpers.setStaticField(FriendFragment.class, "instance", null);
		ReflectionHelpers.setStaticField(HuodongFragment.class, "instance", null);
	}

	/** Lets the main thread's clock run (layout, posted results) until the condition holds, up to 10 s. */
	private static void until(String what, BooleanSupplier done) {
		// Each round advances the main looper's clock by 20 ms, then sleeps 30 ms of real time so
		// background requests can answer. The 10 s limit is measured in real time.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Depth-first search for a visible TextView whose text equals the argument. A view that is not
	 * VISIBLE ends the search in its whole subtree, so hidden rows and labels are never matched.
	 */
	private static TextView text(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The row of the list showing the text. */
	private static View row(AdapterView<?> list, String text) {
		// The text view can sit deep inside a row, so this climbs parents until it reaches the
		// list's direct child, which is the row.
		until("a row showing " + text, () -> text(list, text) != null);
		View v = text(list, text);
		while (v.getParent() != list) v = (View) v.getParent();
		return v;
	}

	private static int rows(AdapterView<?> list) {
		// When the list wraps its adapter for a header or footer, the wrapped count is used. For
		// example, 10 items plus a header and footer give 12 from the outer adapter but 10 here. A
		// missing adapter counts as 0.
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
				: list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static AdapterView<?> list(View from, int id) {
		return (AdapterView<?>) ((PullToRefreshBase<?>) from.findViewById(id)).getRefreshableView();
	}

	/** Drags the list down (refresh) or up (more) with a finger until it is at its start or end and refreshing. */
	private static void pull(PullToRefreshBase<?> list, boolean down) {
		// Starts at the centre and moves 40 px per step over ten steps, 400 px in total, 100 ms
		// apart; a negative step pulls up. Each try first idles 500 ms so the list can settle, and
		// tries stop once a refresh is running.
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f, step = down ? 40 : -40;
		for (int tries = 0; tries < 10 && !list.isRefreshing(); tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + step * 10, 0));
		}
		assertTrue("no refresh started", list.isRefreshing());
	}

	/**
	 * Publishes a magazine and enters it in the event, returning the magazine id.
	 */
	private String entry(String uid, String title, String aid) {
		String mid = backend.addMagazine(uid, title, "dynamic");
		backend.joinActivity(aid, mid);
		return mid;
	}

	/** The activities tab of the main screen, its event grid once loaded. */
	private static AdapterView<?> activitiesTab(MainActivity main) {
		Screens.tap(main.findViewById(R.id.main_bottom_activity_layout));
		until("the tab", () -> main.findViewById(R.id.huodong_gridview) != null);
		// The grid's parent serves as the tab's root, where the progress bar hides once the first
		// page has loaded.
		View tab = (View) main.findViewById(R.id.huodong_gridview).getParent();
		until("the events", () -> tab.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		return list(tab, R.id.huodong_gridview);
	}

	/** The event's page as the activities tab opens it, its entries shown. */
	private static HuoDongDetailActivity detail(MainActivity main, String name) {
		Screens.tap(row(activitiesTab(main), name).findViewById(R.id.search_activity_image));
		// Tapping a row's image opens the event page.
		HuoDongDetailActivity detail = (HuoDongDetailActivity) Screens.next(main, 0);
		until("the event", () -> Screens.describe(detail).contains("[" + name + "]"));
		return detail;
	}

	private static String title(AdapterView<?> grid, int position) {
		// position is a child index among the visible rows, not an adapter position.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void activitiesTabListsEventsAndOpensTheirPageWithHotAndNewEntriesAndTheJoinPage() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "一等奖 相机一台");
		backend.setJoinUrl(aid, BackendServer.API + "pages/activity/join.html");
		backend.addActivity(shop, "秋季摄影大赛", "");
		// The like makes the older entry the hottest, so it leads the hottest list while the other
		// entry leads the newest.
		backend.like(bob, entry(alice, "旧作", aid));
		entry(bob, "新作", aid);
		MainActivity main = Screens.signIn("13800000001", "123456");
		HuoDongDetailActivity detail = detail(main, "春日摄影大赛");
		assertEquals(aid, detail.getIntent().getStringExtra("activityid"));
		String page = Screens.describe(detail);
		// Both entries were added today, so the participant text shows 2 in total and 2 new today.
		assertTrue(page, page.contains("[奖项设置: 一等奖 相机一台]") && page.contains("[已有2人参与, 今日新增2人]"));
		AdapterView<?> entries = (AdapterView<?>) detail.findViewById(R.id.magazine_list);
		until("the hottest entries", () -> entries.getChildCount() == 2);
		assertEquals("旧作", title(entries, 0));
		Screens.tap(detail.findViewById(R.id.rl_newest));
		until("the newest entries", () -> "新作".equals(title(entries, 0)));

		Screens.tap(detail.findViewById(R.id.join));
		SimpleWebView join = (SimpleWebView) Screens.next(detail, 0);
		assertTrue(Screens.describe(join).contains("[春日摄影大赛]"));
		// The join URL gets the signed-in uid, the event id and device=40 appended.
		assertEquals(BackendServer.API + "pages/activity/join.html?uid=" + alice + "&aid=" + aid + "&device=40",
				shadowOf((WebView) join.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void activitiesTabWithoutEventsShowsItsEmptyNotice() {
		MainActivity main = Screens.mainScreen();
		assertEquals(0, rows(activitiesTab(main)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.huodong_layout_null).getVisibility());
	}

	@Test
	public void activitiesTabLoadsTheNextPageOnPullUpUntilNoneIsLeft() {
		// Twelve events against pages of 10: the first pull adds 2 rows, and the second gets
		// nothing and a "no more data" toast.
		for (int i = 1; i <= 12; i++) backend.addActivity(shop, "活动" + i, "");
		MainActivity main = Screens.mainScreen();
		AdapterView<?> grid = activitiesTab(main);
		assertEquals(10, rows(grid));
		pull((PullToRefreshBase<?>) main.findViewById(R.id.huodong_gridview), false);
		until("page 2", () -> rows(grid) == 12);
		pull((PullToRefreshBase<?>) main.findViewById(R.id.huodong_gridview), false);
		until("the end of the list", () -> "没有更多数据了!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(grid));
	}

	@Test
	public void anEventsPageLoadsTheNextPageOfTheChosenTab() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "");
		// Entries are added oldest first, so after two pages of the newest tab the first entry is
		// the last of 12 rows.
		for (int i = 1; i <= 12; i++) entry(alice, "作品" + i, aid);
		HuoDongDetailActivity detail = detail(Screens.mainScreen(), "春日摄影大赛");
		AdapterView<?> entries = (AdapterView<?>) detail.findViewById(R.id.magazine_list);
		until("the first page", () -> entries.getChildCount() == 10);
		Screens.tap(detail.findViewById(R.id.rl_newest));
		pull((PullToRefreshBase<?>) detail.findViewById(R.id.activity_scrollview), false);
		until("page 2 of the newest", () -> entries.getChildCount() == 12);
		assertEquals("作品1", title(entries, 11));
		Screens.tap(detail.findViewById(R.id.rl_hottest));
		// Switching back to hottest reloads only its first page of 10.
		until("the hottest again", () -> entries.getChildCount() == 10);
	}

	/** The dynamic tab of the main screen (signed in as Alice). */
	private MainActivity dynamicTab() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		Screens.tap(main.findViewById(R.id.main_bottom_dongtai_layout));
		// The friends' feed fragment is a singleton, so its view existing shows the tab has been
		// built.
		until("the friends' feed", () -> FriendFragment.getInstance().getView() != null);
		return main;
	}

	private static void loaded(View tab) {
		// Loaded means the progress bar is gone and no refresh is running.
		until("the feed", () -> tab.findViewById(R.id.progress_bar).getVisibility() == View.GONE
				&& !((PullToRefreshBase<?>) tab.findViewById(R.id.dynamic_list)).isRefreshing());
	}

	@Test
	public void friendsFeedShowsWhatFollowedPeoplePublishedAndOpensIt() {
		// Only the followed author's magazine may appear; the other author's is left out.
		String mid = backend.addMagazine(bob, "城市剪影", "dynamic");
		backend.addMagazine(shop, "不关注的人的杂志", "dynamic");
		backend.follow(alice, bob);
		MainActivity main = dynamicTab();
		View friends = FriendFragment.getInstance().getView();
		AdapterView<?> feed = list(friends, R.id.dynamic_list);
		View row = row(feed, "城市剪影");
		assertEquals(1, rows(feed));
		String shown = Screens.describe(main);
		assertTrue(shown, shown.contains("[Bob] [发布了一篇微杂志]"));
		// The image opens WebpagePreview with the magazine id and its URL.
		Screens.tap(row.findViewById(R.id.image_view));
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(WebpagePreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(mid, preview.getStringExtra("mid"));
		assertEquals(backend.magazineUrl(mid), preview.getStringExtra("path"));
	}

	@Test
	public void friendsFeedWithoutFollowsIsEmpty() {
		backend.addMagazine(bob, "城市剪影", "dynamic");
		dynamicTab();
		View friends = FriendFragment.getInstance().getView();
		loaded(friends);
		assertEquals(0, rows(list(friends, R.id.dynamic_list)));
	}

	@Test
	public void friendsFeedLoadsTheNextPageOnPullUp() {
		for (int i = 1; i <= 12; i++) backend.addMagazine(bob, "杂志" + i, "dynamic");
		backend.follow(alice, bob);
		dynamicTab();
		View friends = FriendFragment.getInstance().getView();
		AdapterView<?> feed = list(friends, R.id.dynamic_list);
		until("page 1", () -> rows(feed) == 10);
		loaded(friends);
		pull((PullToRefreshBase<?>) friends.findViewById(R.id.dynamic_list), false);
		until("page 2", () -> rows(feed) == 12);
	}

	/** The events feed: the dynamic tab's "活动" button. */
	private static View eventsFeed(MainActivity main) {
		Screens.tap(main.findViewById(R.id.btn_huodong));
		until("the events feed", () -> HuodongFragment.getInstance().getView() != null);
		return HuodongFragment.getInstance().getView();
	}

	@Test
	public void eventsFeedShowsEntriesWithTheirEventAndOpensIt() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "");
		entry(bob, "城市剪影", aid);
		// The magazine not entered in any event must not appear in this feed.
		backend.addMagazine(bob, "不参加活动的杂志", "dynamic");
		MainActivity main = dynamicTab();
		AdapterView<?> feed = list(eventsFeed(main), R.id.dynamic_list);
		View row = row(feed, "城市剪影");
		assertEquals(1, rows(feed));
		assertTrue(Screens.describe(main).contains("[Bob]"));
		// Tapping the name on an entry opens its event's page.
		Screens.tap(row.findViewById(R.id.trends_name_tv));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(HuoDongDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(aid, detail.getStringExtra("activityid"));
	}

	@Test
	public void eventsFeedWithoutEntriesIsEmpty() {
		backend.addActivity(shop, "春日摄影大赛", "");
		View events = eventsFeed(dynamicTab());
		loaded(events);
		assertEquals(0, rows(list(events, R.id.dynamic_list)));
	}

	@Test
	public void eventsFeedLoadsTheNextPageOnPullUp() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "");
		for (int i = 1; i <= 12; i++) entry(bob, "作品" + i, aid);
		View events = eventsFeed(dynamicTab());
		AdapterView<?> feed = list(events, R.id.dynamic_list);
		until("page 1", () -> rows(feed) == 10);
		loaded(events);
		pull((PullToRefreshBase<?>) events.findViewById(R.id.dynamic_list), false);
		until("page 2", () -> rows(feed) == 12);
	}

	/** A business's page as the app opens it from an avatar (UserProfileHandler). */
	private static BusinessActivity businessPage(Activity from, String uid) {
		Bundle b = new Bundle();
		b.putString("userid", uid);
		// Building a UserProfileHandler is what starts the business screen, so the helper waits
		// for a started activity before taking it.
		new UserProfileHandler(from, b, uid);
		until("the business page", () -> shadowOf(from).peekNextStartedActivity() != null);
		BusinessActivity business = (BusinessActivity) Screens.next(from, 0);
		return business;
	}

	/** The events tab of a business's page (its magazines tab has a list of the same id), tapped. */
	private static PullToRefreshBase<?> events(BusinessActivity business) {
		// The magazines tab uses the same list id, so the events list is looked up inside the
		// events fragment.
		Screens.tap(business.findViewById(R.id.guestaccess_activity));
		until("the events tab", () -> eventsTab(business) != null && eventsTab(business).getView() != null);
		return (PullToRefreshBase<?>) eventsTab(business).getView().findViewById(R.id.hot_pull_refresh_list);
	}

	private static EventListFragment eventsTab(BusinessActivity business) {
		// Returns the first EventListFragment held by the activity, or null before the tab has
		// been added.
		for (Object f : business.getSupportFragmentManager().getFragments())
			if (f instanceof EventListFragment) return (EventListFragment) f;
		return null;
	}

	@Test
	public void aBusinessPageListsItsEventsWhichOpenTheirPage() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "");
		backend.addActivity(bob, "别人的活动", "");
		entry(alice, "旧作", aid);
		HuoDongDetailActivity detail = detail(Screens.signIn("13800000001", "123456"), "春日摄影大赛");
		// The event page's logo opens the owner's business page, passing the owner as
		// "attentionUid".
		Screens.tap(detail.findViewById(R.id.image_logo));
		BusinessActivity business = (BusinessActivity) Screens.next(detail, 0);
		assertEquals(shop, business.getIntent().getStringExtra("attentionUid"));
		AdapterView<?> events = (AdapterView<?>) events(business).getRefreshableView();
		View row = row(events, "春日摄影大赛");
		assertEquals(1, rows(events));
		// The single entry added to the event shows as one participant.
		assertTrue(Screens.describe(business).contains("[1人参与]"));
		Screens.tap(row.findViewById(R.id.image_view));
		Intent opened = shadowOf(business).getNextStartedActivity();
		assertEquals(HuoDongDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(aid, opened.getStringExtra("activityid"));
	}

	@Test
	public void aBusinessWithoutEventsShowsNoneAfterARefresh() {
		backend.addActivity(bob, "别人的活动", "");
		PullToRefreshBase<?> events = events(businessPage(Screens.mainScreen(), shop));
		pull(events, true);
		until("the refresh", () -> !events.isRefreshing());
		assertEquals(0, rows((AdapterView<?>) events.getRefreshableView()));
		// reduce keeps the last matching request, which must be the refresh's and must name the
		// business.
		String asked = backend.requests().stream().filter(r -> r.contains("/user/activity.json")).reduce((a, b) -> b).get();
		assertTrue(asked, asked.contains("userid=" + shop));
	}

	@Test
	public void aBusinessPageLoadsTheNextPageOfEventsOnPullUp() {
		for (int i = 1; i <= 12; i++) backend.addActivity(shop, "活动" + i, "");
		PullToRefreshBase<?> list = events(businessPage(Screens.mainScreen(), shop));
		AdapterView<?> events = (AdapterView<?>) list.getRefreshableView();
		until("page 1", () -> rows(events) == 10);
		pull(list, false);
		until("page 2", () -> rows(events) == 12);
	}

	@Test
	public void aUserJoinsAnEventFromItsPageAndPublishesAMagazineWithIt() {
		String aid = backend.addActivity(shop, "春日摄影大赛", "");
		MainActivity main = Screens.signIn("13800000001", "123456");
		Screens.tap(main.findViewById(R.id.main_bottom_activity_layout));
		until("the activities tab", () -> main.findViewById(R.id.huodong_gridview) != null);
		Screens.tap(row(list(main.getWindow().getDecorView(), R.id.huodong_gridview), "春日摄影大赛").findViewById(R.id.search_activity_image));
		HuoDongDetailActivity detail = (HuoDongDetailActivity) Screens.next(main, 0);
		until("the event", () -> Screens.describe(detail).contains("[春日摄影大赛]"));
		// The event has no join URL, so joining closes its page and switches the main screen to
		// the create tab.
		Screens.tap(detail.findViewById(R.id.join)); // no join page: the app's own path, to the create tab
		assertTrue(detail.isFinishing());
		until("the create tab", () -> main.findViewById(R.id.vmook_dynamic) != null && main.findViewById(R.id.vmook_dynamic).isShown());
		Screens.tap(main.findViewById(R.id.vmook_dynamic));
		Activity modes = Screens.next(main, 0);
		AdapterView<?> templates = list(modes.getWindow().getDecorView(), R.id.gv_singlepage_list);
		// The template grid holds three templates, and the first one is used.
		until("the templates", () -> templates.getAdapter() != null && templates.getAdapter().getCount() == 3);
		Screens.tapItem((android.widget.AbsListView) templates, 0);
		Activity edit = Screens.next(modes, 0);
		Screens.tap(edit.findViewById(R.id.magazine_edit_preview));
		until("the preview", () -> shadowOf(edit).peekNextStartedActivity() != null);
		Activity preview = Screens.next(edit, 0);
		Screens.tap(preview.findViewById(R.id.magazine_share));
		WebpageShare share = (WebpageShare) Screens.next(preview, 0);
		ViewGroup events = (ViewGroup) share.findViewById(R.id.hot_activity_lay);
		// On the share screen the joined event is listed alone and already selected.
		until("the event, chosen", () -> events.getChildCount() == 1 && events.getChildAt(0).isSelected());
		((EditText) share.findViewById(R.id.magazine_title)).setText("春游");
		// The agreement box is ticked before sending.
		Screens.tap(share.findViewById(R.id.btn_agree));
		Screens.tap(share.findViewById(R.id.btn_share_send));
		until("published", () -> backend.magazineIds(alice, false).size() == 1);
		String json = backend.magazineJson(backend.magazineIds(alice, false).get(0));
		// The published magazine's JSON must carry the typed title and the event id.
		assertTrue(json, json.contains("\"title\":\"春游\"") && json.contains("\"aid\":\"" + aid + "\""));
	}
}

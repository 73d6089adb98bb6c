/*
 * Robolectric tests for the main screen's square tab, run against a BackendServer that is reset
 * for each test and seeded with one user's magazines, themes and activities. Each test checks that
 * the banner, hot list, themes, ranking and search show the seeded data, and that a tap starts the
 * expected screen with the expected extras. mainWith seeds the data and opens the main screen.
 * until polls a condition while advancing the main looper, text and row find views by their shown
 * text, opened consumes the next started intent, and pull fakes drag gestures. Ad tests write ad
 * ids into the "cachedata_adhub" preferences and set the static NativeAd.placeholder, clearing it
 * in finally so later tests start without it.
 */
package com.bravilin.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.hubcloud.adhubsdk.NativeAd;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;
import com.lz.social.square.CustomIndicator;
import com.lz.social.square.ui.MorThemeActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The square tab (HomeFragment): banner, hot, themes, rankings, search, against the backend stand-in. */
public class SquareTest extends AppCase {
	/**
	 * Set by mainWith, which every test calls before it touches the backend.
	 */
	private BackendServer backend;
	private String alice;
	/**
	 * Index 0 is never used, so mids[i] belongs to the magazine titled "杂志"+i, and mainWith can
	 * hold at most 12 magazines.
	 */
	private final String[] mids = new String[13];

	/** A fresh backend with Alice's magazines "杂志1".."杂志n" (mids[1..n]), then the main screen as WelcomeActivity opens it. */
	private MainActivity mainWith(int magazines) {
		backend = BackendServer.start();
		// Reset clears any data left on the server, so that only what this test seeds is present.
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		// Counts from 1 so that title number, array index and seed order all agree: mainWith(3)
		// fills mids[1..3] in that order.
		for (int i = 1; i <= magazines; i++) {
			mids[i] = backend.addMagazine(alice, "杂志" + i, "dynamic");
		}
		return Screens.mainScreen();
	}

	/** Waits up to 10 s for the app's background work, letting time pass on the main thread (the screen lays out). */
	private static void until(String what, BooleanSupplier done) throws InterruptedException {
		// Twenty milliseconds of main-thread time per poll, so the UI advances slowly while
		// background work catches up.
		until(what, 20, done);
	}

	/** As until, with the main thread's clock standing still or moving by the given steps. */
	private static void until(String what, long step, BooleanSupplier done) throws InterruptedException {
		// The deadline is 10 s of wall-clock time. Each pass checks the condition first, then runs
		// the main looper for step ms, then really sleeps 50 ms so that background threads can
		// answer. A step of 0 runs only the tasks already due and never moves the clock.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which also ends the loop.
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	/** The shown TextView with exactly this text, or null. */
	private static TextView text(View view, String text) {
		// A hidden view hides its whole subtree, so children are not searched even if they are
		// VISIBLE themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		// Depth-first in child order, and the first match wins. Views that are not groups skip the
		// loop because the instanceof test is part of its condition.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row (list or grid item, pager page) of the list showing the text. */
	private static View row(ViewGroup list, String text) throws InterruptedException {
		// Waits for the text to appear, possibly filled in by background work, then looks it up
		// again on the calling thread.
		until("a row showing " + text, () -> text(list, text) != null);
		View v = text(list, text);
		// Climbs to the ancestor whose parent is the AdapterView or ViewPager, which is the item
		// view the adapter made. The text must therefore sit inside an item of this list.
		while (!(v.getParent() instanceof AdapterView || v.getParent() instanceof ViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The next screen the app asked for (from any thread), which must be of this class. */
	private static Intent opened(Activity from, Class<? extends Activity> screen) throws InterruptedException {
		// Peeking does not consume the intent. Waiting is needed because the app may start the
		// screen from a background thread.
		until("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		// getNext consumes the intent, so each started screen is checked once, in order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private void assertOpensPreview(Activity from, String mid) throws InterruptedException {
		Intent preview = opened(from, WebpagePreview.class);
		assertEquals(mid, preview.getStringExtra("mid"));
		// The preview must receive both the magazine id and the URL the backend gives for it.
		assertEquals(backend.magazineUrl(mid), preview.getStringExtra("path"));
	}

	/** Drags the list down (refresh) or up (more) with a finger until it is at its start or end and refreshing. */
	private static void pull(PullToRefreshBase<?> list, boolean down) {
		// Starts at the view's centre. Each move is 40 px, downward for a refresh and upward for
		// more, so ten moves travel 400 px.
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f, step = down ? 40 : -40;
		// Up to five gestures, stopping as soon as the list reports that it is refreshing.
		for (int tries = 0; tries < 5 && !list.isRefreshing(); tries++) {
			// Runs 500 ms of pending main-thread work before each gesture.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Event times are based on uptime: moves are 100 ms apart and the release comes at
			// t+1100.
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + step * 10, 0));
		}
	}

	/** Taps a tab (or the search icon) of the square and lets it show its page. */
	private static void tab(MainActivity main, int id) {
		Screens.tap(main.findViewById(id));
		// Runs the tasks already due without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rows(AdapterView<?> list) {
		// Counts only adapter items, leaving out the header and footer views that a ListView adds
		// through HeaderViewListAdapter.
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
	}

	@Test
	public void bannerShowsTheMarqueeMagazinesWithoutAdsAndOpensTheirPreview() throws Exception {
		// Committed before the main screen is created, so the banner finds this ad id when it is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE).edit().putString("adv2", "home")
				.commit();
		MainActivity main = mainWith(3);
		ViewPager pager = (ViewPager) main.findViewById(R.id.whatsnew_viewpager);
		CustomIndicator indicator = (CustomIndicator) main.findViewById(R.id.indicator);
		until("the banner", () -> pager.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the AdHub stand-in answers: no ad
		// Three magazines give three indicator dots, so no ad page was added.
		assertEquals(3, indicator.getCount());
		assertEquals(View.VISIBLE, indicator.getVisibility());
		View page = row(pager, "杂志2");
		// Example: a page laid out at 2×width while scrollX is 1×width moves the pager one item
		// ahead.
		pager.setCurrentItem(pager.getCurrentItem() + (page.getLeft() - pager.getScrollX()) / pager.getWidth(), false); // a finger swipes to the page
		// The author label is the prefix "作者:" followed by the author's name.
		assertEquals("作者:Alice", ((TextView) page.findViewById(R.id.auther_name)).getText().toString());
		Screens.tap(page.findViewById(R.id.image_view));
		assertOpensPreview(main, mids[2]);
	}

	@Test
	public void hotMagazinesPageWithPullUpAndRefreshWithPullDown() throws Exception {
		// Twelve magazines fill the ten of page 1 plus two on page 2.
		MainActivity main = mainWith(12);
		PullToRefreshBase<?> hot = (PullToRefreshBase<?>) main.findViewById(R.id.hot_pull_refresh_list);
		ListView list = (ListView) hot.getRefreshableView();
		// page 1: ten magazines, hottest first; every fifth one a wide row, the others two by two
		until("the hot list", () -> list.getAdapter() != null && rows(list) == 6);
		// Magazine 12 is the hottest, so it heads the list in the wide first row.
		Screens.tap(row(list, "杂志12").findViewById(R.id.image_view1));
		assertOpensPreview(main, mids[12]);
		Screens.tap(row(list, "杂志11").findViewById(R.id.auther_bg1));
		// The GuestActivity is told the author's user id.
		assertEquals(alice, opened(main, GuestActivity.class).getStringExtra("attentionUid"));

		pull(hot, false);
		// Magazine 11 is the 11th, so it gets a wide row, and magazine 12 gets a row of its own: 6
		// + 2 = 8.
		until("page 2", () -> rows(list) == 8);
		pull(hot, false);
		// A third page is empty, and the app reports it with this toast instead of adding rows.
		until("the end of the list", () -> "没有更多数据了!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, rows(list));

		// Added after page 1 was loaded, so it can only show up through the pull-down refresh.
		String newest = backend.addMagazine(alice, "新杂志", "dynamic");
		pull(hot, true);
		// Refreshing replaces the list with page 1 again: ten of the thirteen magazines, so 6 rows
		// and not 8 + 6.
		until("page 1 again", () -> rows(list) == 6);
		Screens.tap(row(list, "新杂志").findViewById(R.id.image_view1));
		assertOpensPreview(main, newest);
	}

	@Test
	public void themesShowTheirMagazinesAndOpenTheThemePage() throws Exception {
		MainActivity main = mainWith(4);
		// One row per theme, whatever the number of magazines in it: 2 rows.
		backend.addTheme("旅行", mids[1], mids[2], mids[3]);
		backend.addTheme("城市", mids[4]);
		tab(main, R.id.theme);
		ListView themes = (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		until("the themes", () -> themes.getAdapter() != null && rows(themes) == 2);
		Screens.tap(row(themes, "杂志2").findViewById(R.id.image_view));
		assertOpensPreview(main, mids[2]);

		// The theme's top bar opens that theme's own page, while its pictures open previews.
		Screens.tap(row(themes, "旅行").findViewById(R.id.topbar));
		Activity theme = Screens.next(main, 100);
		assertEquals(MorThemeActivity.class, theme.getClass());
		AdapterView<?> grid = (AdapterView<?>) ((PullToRefreshBase<?>) theme.findViewById(R.id.pull_grid_theme_more)).getRefreshableView();
		// The theme page's grid shows exactly the three magazines of "旅行".
		until("the theme's magazines", () -> grid.getAdapter() != null && rows(grid) == 3);
		Screens.tap(row(grid, "杂志1").findViewById(R.id.image_view));
		assertOpensPreview(theme, mids[1]);
	}

	@Test
	public void anAdWithAFirstThemeOfOneMagazineLeavesTheThemesShown() throws Exception {
		// The theme list's ad id. Together with the placeholder, this lets an ad row be built.
		RuntimeEnvironment.getApplication().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE).edit().putString("adv5", "theme").commit();
		NativeAd.placeholder = "http://cdn.app.example/ad.png";
		try {
			MainActivity main = mainWith(1);
			backend.addTheme("城市", mids[1]);
			tab(main, R.id.theme);
			ListView themes = (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
			// One theme holding a single magazine.
			until("the themes", () -> themes.getAdapter() != null && rows(themes) == 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the ad is asked for 500 ms after the answer
			// Times out if the ad, asked for after this second, replaces or hides the theme's
			// magazine.
			row(themes, "杂志1");
		} finally {
			// The static is cleared even when the test fails, so later tests see no ad picture.
			NativeAd.placeholder = null;
		}
	}

	@Test
	public void rankingShowsTheFeaturedUserAndTheRankedMagazines() throws Exception {
		MainActivity main = mainWith(4);
		tab(main, R.id.rank);
		ListView ranks = (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.rank_list)).getRefreshableView();
		// Four magazines and no ad id give four ranking rows.
		until("the ranking", () -> ranks.getAdapter() != null && rows(ranks) == 4);
		View first = row(ranks, "Alice");
		// The first row carries the featured user and the label "NO.1".
		assertEquals("NO.1", ((TextView) first.findViewById(R.id.title_num1)).getText().toString());
		Screens.tap(first.findViewById(R.id.daren_icon));
		assertEquals(alice, opened(main, GuestActivity.class).getStringExtra("attentionUid"));
		Screens.tap(row(ranks, "杂志3").findViewById(R.id.image_view1));
		assertOpensPreview(main, mids[3]);
	}

	/** The ad row the adapter binds at this position shows the AdHub picture. */
	private static void assertAdPicture(AdapterView<?> list, int position, int adLayout, String picture) {
		// Binds a fresh view (convertView null) straight from the adapter, so the row need not be
		// laid out on screen.
		View ad = list.getAdapter().getView(position, null, list);
		assertEquals(View.VISIBLE, ad.findViewById(adLayout).getVisibility());
		// The image view's tag carries the picture URL, so the URL can be checked without loading
		// any image.
		assertEquals(picture, ad.findViewById(R.id.adhub_ra_image).getTag());
	}

	@Test
	public void adRowsOfHotAndRankingShowTheAdHubPicture() throws Exception {
		String picture = "http://cdn.app.example/ad.png";
		// Both ad ids go into a single commit, before the main screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("cachedata_adhub", Context.MODE_PRIVATE).edit().putString("adv4", "hot")
				.putString("adv6", "rank").commit();
		NativeAd.placeholder = picture;
		try {
			MainActivity main = mainWith(3);
			ListView hot = (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.hot_pull_refresh_list)).getRefreshableView();
			// the ad is asked for 500 ms after the list's answer and goes in as its third row
			until("the hot list", 0, () -> hot.getAdapter() != null && rows(hot) == 2); // [杂志3] [杂志2 杂志1]
			// The ad arrives after the list and raises the row count from 2 to 3.
			until("the hot ad", () -> rows(hot) == 3);
			// Headers come first in ListView positions, so the third row is at headers + 2.
			assertAdPicture(hot, hot.getHeaderViewsCount() + 2, R.id.rl3, picture);

			tab(main, R.id.rank);
			ListView ranks = (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.rank_list)).getRefreshableView();
			until("the ranking", () -> ranks.getAdapter() != null);
			pull((PullToRefreshBase<?>) main.findViewById(R.id.rank_list), true); // the ranking reads its ad id when first shown
			until("the ranking ad", () -> rows(ranks) == 4); // [Alice 杂志3] [ad] [杂志2] [杂志1]
			// Position headers + 1 is the second row, the ad that follows the top entry.
			assertAdPicture(ranks, ranks.getHeaderViewsCount() + 1, R.id.layout_rank_rl2, picture);
		} finally {
			NativeAd.placeholder = null;
		}
	}

	/** Types the word, picks the kind, taps "搜索“...”相关..." and returns the result list or grid. */
	private static AdapterView<?> search(MainActivity main, int kind, String word) throws InterruptedException {
		((EditText) main.findViewById(R.id.search_input)).setText(word);
		// The kind is tapped after the word is set, because with no word a kind only changes the
		// hint.
		Screens.tap(main.findViewById(kind));
		Screens.tap(main.findViewById(R.id.search_detail));
		shadowOf(Looper.getMainLooper()).idle();
		View results = main.findViewById(R.id.search_result_list);
		// Both result views exist and are fetched; the kind decides which one is returned.
		AdapterView<?> grid = (AdapterView<?>) ((PullToRefreshBase<?>) results.findViewById(R.id.search_detail_refresh_gridview)).getRefreshableView();
		AdapterView<?> list = (AdapterView<?>) ((PullToRefreshBase<?>) results.findViewById(R.id.search_detail_refresh_list)).getRefreshableView();
		// Works and activities show as grids, authors and tags as lists.
		return kind == R.id.search_works || kind == R.id.search_activity ? grid : list;
	}

	@Test
	public void searchFindsMagazinesAuthorsTagsAndActivities() throws Exception {
		MainActivity main = mainWith(2);
		backend.addTheme("旅行", mids[1]);
		// An activity with a title and a tag, so that search can find it by a word in its title.
		String contest = backend.addActivity(alice, "春日摄影大赛", "相机");
		tab(main, R.id.search);

		// "杂志" is in both seeded titles, so both magazines match.
		AdapterView<?> works = search(main, R.id.search_works, "杂志");
		until("2 magazines", () -> works.getAdapter() != null && rows(works) == 2);
		Screens.tap(row(works, "杂志2").findViewById(R.id.item_search_work_image));
		assertOpensPreview(main, mids[2]);

		// A part of the user's name is enough to find that user.
		AdapterView<?> authors = search(main, R.id.search_author, "Ali");
		until("Alice", () -> rows(authors) == 1);
		Screens.tap(row(authors, "Alice"));
		assertEquals(alice, opened(main, GuestActivity.class).getStringExtra("attentionUid"));

		AdapterView<?> tags = search(main, R.id.search_tag, "旅");
		until("the tag", () -> rows(tags) == 1);
		Screens.tap(row(tags, "旅行"));
		// A tag result opens the theme page, named through the "theme" extra.
		assertEquals("旅行", opened(main, MorThemeActivity.class).getStringExtra("theme"));

		AdapterView<?> activities = search(main, R.id.search_activity, "摄影");
		until("the activity", () -> rows(activities) == 1);
		Screens.tap(row(activities, "春日摄影大赛").findViewById(R.id.search_activity_image));
		// The activity page receives the id that addActivity returned.
		assertEquals(contest, opened(main, HuoDongDetailActivity.class).getStringExtra("activityid"));
	}

	@Test
	public void searchWithNoMatchShowsNoResultAndAnEmptyWordOffersNoSearch() throws Exception {
		MainActivity main = mainWith(2);
		tab(main, R.id.search);
		// A word that is in no seeded title, name or tag.
		search(main, R.id.search_works, "没有的词");
		// Searches the whole window because the no-result view may lie outside the result list.
		until("the no-result view", () -> text(main.getWindow().getDecorView(), "没有找到相关结果") != null);

		// Clearing the word hides both the kind panel and the results.
		Screens.tap(main.findViewById(R.id.clear_input));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.search_detail_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.search_result_list).getVisibility());
		// text skips hidden subtrees, so null also means that no visible ancestor still shows the
		// message.
		assertNull(text(main.getWindow().getDecorView(), "没有找到相关结果"));
		Screens.tap(main.findViewById(R.id.search_author)); // with no word, another kind only changes the hint
		// The hint is read from the string resource, so it changes with the app's locale.
		assertEquals(main.getString(R.string.search_author), ((EditText) main.findViewById(R.id.search_input)).getHint().toString());
		assertEquals(View.GONE, main.findViewById(R.id.search_detail_layout).getVisibility());
	}
}

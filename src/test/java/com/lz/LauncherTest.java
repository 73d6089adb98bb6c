/*
 * Starts the app from its launch intent and follows the screens it opens. On a first run it shows
 * the welcome pages; when the saved version matches it goes straight to the main screen; in help
 * mode it shows the welcome pages with a close button. Screens.next advances the main looper by
 * the given time and then builds the next activity the app asked for, so each delay must cover the
 * app's own timer.
 */
package com.lz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravilin.Constants;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;

import com.bravilin.ui.MainActivity;
import com.lz.alvetia.MyScrollLayout;
import com.lz.alvetia.WelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

public class LauncherTest extends AppCase {
	@Test
	public void firstRunShowsTheWelcomePagesThenTheMainScreenWithItsTabs() {
		BackendServer.start().reset();
		Activity splash = Screens.launcher();
		// One second of main-looper time lets the splash delay run out; with no saved version the
		// app opens the welcome pages.
		Activity welcome = Screens.next(splash, 1000);
		assertTrue(welcome instanceof WelcomeActivity);
		MyScrollLayout pages = (MyScrollLayout) welcome.findViewById(R.id.ScrollLayout);
		// Five pages on a first run, against four in help mode, and no close button.
		assertEquals(5, pages.getChildCount());
		assertEquals(View.GONE, welcome.findViewById(R.id.welcome_closed).getVisibility());
		// Moving page by page to the last page is what moves on; 500 ms later the main screen has
		// been asked for and the welcome screen is finishing.
		for (int page = 1; page < pages.getChildCount(); page++) {
			pages.snapToPage(page);
		}
		Activity main = Screens.next(welcome, 500);
		assertTrue(main instanceof MainActivity);
		assertTrue(welcome.isFinishing());
		String shown = Screens.describe(main);
		// Each tab caption must be among the visible texts; on failure, describe's output shows
		// what was on screen instead.
		for (String tab : new String[] { "广场", "活动", "创作", "动态", "我的" }) {
			assertTrue(shown, shown.contains(tab));
		}
	}

	@Test
	public void laterRunOpensTheMainScreenWithTheLaunchExtras() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Storing the installed version name under "version" marks the app as run before, so the
		// splash skips the welcome pages.
		String version = app.getPackageManager().getPackageInfo("com.lz", 0).versionName;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("version", version).commit();
		// The launch extras ask for the event screen with id 1005; the main screen passes that id
		// on to HuoDongDetailActivity.
		Intent link = app.getPackageManager().getLaunchIntentForPackage("com.lz").putExtra("jumpstatus", Constants.JUMP_TO_ACTIVITY)
				.putExtra("activityid", "1005");
		Activity main = Screens.next(Screens.start(link), 1000);
		assertTrue(String.valueOf(main), main instanceof MainActivity);
		// The event screen is only requested, not built: its intent is read from the main
		// activity's shadow.
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(HuoDongDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("1005", event.getStringExtra("activityid"));
	}

	@Test
	public void helpModeDropsTheLastPageAndShowsTheCloseButton() {
		// Started directly with webpage=help, so no splash screen runs first.
		Intent help = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("webpage", "help");
		Activity welcome = Screens.start(help);
		assertEquals(4, ((MyScrollLayout) welcome.findViewById(R.id.ScrollLayout)).getChildCount());
		View close = welcome.findViewById(R.id.welcome_closed);
		assertEquals(View.VISIBLE, close.getVisibility());
		((MyScrollLayout) welcome.findViewById(R.id.ScrollLayout)).snapToPage(3);
		// In help mode the last page opens nothing: no activity has been requested after 500 ms.
		assertEquals(null, Screens.next(welcome, 500));
		// The close button is the way out and finishes the screen.
		Screens.tap(close);
		assertTrue(welcome.isFinishing());
	}
}

/*
 * Checks the message centre that the me tab opens, against a backend seeded so that Alice has one
 * comment, one like, one new follower and one private message. Each test signs in as Alice through
 * messageCentre and then waits on counts and texts with the until and untilShows helpers taken
 * from PeopleTest, because the screen fills them from answers that arrive later. The last test
 * also reads the static request queue of AsyncHttpClient so that each list's clear request ends
 * before the next list opens.
 */
package com.bravilin.ui.activity.message;

import static com.bravilin.ui.activity.mine.PeopleTest.text;
import static com.bravilin.ui.activity.mine.PeopleTest.until;
import static com.bravilin.ui.activity.mine.PeopleTest.untilShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravilin.network.AsyncHttpClient;
import com.bravilin.ui.MainActivity;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** The message centre the me tab opens, its sessions and notices, and the new comment / like / fan lists. */
public class MessagesTest extends AppCase {
	private BackendServer backend;
	private String alice, bob;

	@Before
	public void news() {
		backend = BackendServer.start();
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		bob = backend.addUser("13800000002", "123456", "Bob");
		String carol = backend.addUser("13800000003", "123456", "Carol");
		String mid = backend.addMagazine(alice, "春天的旅行", "dynamic");
		// Bob comments and Carol likes, Bob follows Alice and writes to her, so each counter
		// should read 1.
		backend.comment(bob, mid, "拍得真好");
		backend.like(carol, mid);
		backend.follow(bob, alice);
		backend.sendMessage(bob, alice, "在吗");
	}

	/** The me tab's message button, as a signed-in user taps it. */
	private MessageActivity messageCentre() {
		// Taps the me tab, waits until its message button exists, taps it and takes the screen
		// started next.
		MainActivity main = Screens.signIn("13800000001", "123456");
		Screens.tap(main.findViewById(R.id.main_bottom_manager_layout));
		until(() -> main.findViewById(R.id.to_message) != null);
		Screens.tap(main.findViewById(R.id.to_message));
		Activity next = Screens.next(main, 0);
		assertTrue(String.valueOf(next), next instanceof MessageActivity);
		return (MessageActivity) next;
	}

	private static String shown(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		// A hidden count reads as empty, so a cleared counter is not mistaken for its stale text.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void theMeTabOpensSessionsNoticesAndCounts() {
		MessageActivity centre = messageCentre();
		untilShows(centre, "在吗");
		assertTrue(Screens.describe(centre).contains("[Bob]"));
		until(() -> "1".equals(shown(centre, R.id.comment_count)));
		assertEquals("1", shown(centre, R.id.like_count));
		assertEquals("1", shown(centre, R.id.friend_count));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.chat_tag).getVisibility());
		Screens.tap(centre.findViewById(R.id.tab_notice));
		untilShows(centre, "评论了你的微杂志");
	}

	@Test
	public void aSessionOpensTheChat() {
		MessageActivity centre = messageCentre();
		untilShows(centre, "在吗");
		until(() -> "1".equals(shown(centre, R.id.comment_count))); // the counts' answer, which lights the tag, is in
		// The session row is the parent of the message text.
		Screens.tap((View) text(centre, "在吗").getParent());
		Activity chat = Screens.next(centre, 0);
		assertTrue(chat instanceof MsgChatActivity);
		untilShows(chat, "在吗");
		// Opening the chat hides the centre's unread tag.
		assertEquals(View.GONE, centre.findViewById(R.id.chat_tag).getVisibility());
	}

	@Test
	public void newCommentsLikesAndFansAreListedAndTheirCountsCleared() {
		MessageActivity centre = messageCentre();
		until(() -> "1".equals(shown(centre, R.id.friend_count)));
		int[] entries = { R.id.layout_comment, R.id.layout_like, R.id.layout_friend };
		String[] shows = { "拍得真好", "Carol", "Bob" };
		for (int i = 0; i < 3; i++) {
			Screens.tap(centre.findViewById(entries[i]));
			Activity list = Screens.next(centre, 0);
			untilShows(list, shows[i]);
			// the app drops a request to a URL still in flight: this list's clear ends before the next list opens
			long cleared = i + 1;
			// After list i, i + 1 clear requests must be logged and none may still be in the
			// queue.
			until(() -> backend.requests().stream().filter(r -> r.contains("notify/clear")).count() == cleared
					&& ReflectionHelpers.<Map<String, ?>>getStaticField(AsyncHttpClient.class, "mQueue").keySet().stream()
							.noneMatch(url -> url.contains("notify/clear")));
		}
		// A fresh centre loads the counts from the backend again.
		MessageActivity again = Screens.start(new Intent(centre, MessageActivity.class));
		untilShows(again, "在吗");
		// All three counters are hidden once their lists have been opened.
		until(() -> shown(again, R.id.comment_count).isEmpty() && shown(again, R.id.like_count).isEmpty()
				&& shown(again, R.id.friend_count).isEmpty());
	}
}

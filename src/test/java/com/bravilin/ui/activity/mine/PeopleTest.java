/*
 * Drives the social screens of the app under Robolectric against a BackendServer that is reset and
 * seeded with three users before each test, then checks both what the screens show and what the
 * backend recorded. Each test signs in or starts a screen by intent, or reaches a user's page
 * through guestPage, then taps views. Because results arrive from the backend asynchronously,
 * tests poll with until or untilShows while the main looper's clock runs. text finds a visible
 * view by its exact text. Follow state is read back through backend.follows, chats through
 * backend.chat and sent calls through backend.requests.
 */
package com.bravilin.ui.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.util.ShareManager;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;
import com.lz.social.mine.ImageShower;
import com.lz.social.square.handler.UserProfileHandler;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** A user's page, following, the following/fans lists, finding friends and chatting. */
public class PeopleTest extends AppCase {
	/**
	 * Started and reset before the three users are added, so each test sees only the accounts and
	 * relations it seeds itself.
	 */
	private BackendServer backend;
	/**
	 * User ids returned by addUser; most tests sign in as the first, by its phone number and the
	 * shared password.
	 */
	private String alice, bob, carol;

	@Before
	public void people() {
		backend = BackendServer.start();
		// The reset must come before addUser, or users and relations from an earlier test would
		// remain next to the new ones.
		backend.reset();
		alice = backend.addUser("13800000001", "123456", "Alice");
		bob = backend.addUser("13800000002", "123456", "Bob");
		carol = backend.addUser("13800000003", "123456", "Carol");
	}

	/** Lets the main looper's clock run (list layout, posted results) until the condition holds, up to 20 s. */
	public static void until(BooleanSupplier cond) {
		// Each round advances the main looper by 50 ms of its clock and then sleeps 20 ms of real
		// time, so both posted UI work and background threads waiting on the backend can progress;
		// the 20 s deadline is wall-clock time.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !cond.getAsBoolean(); ) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown unchecked, so until and its callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		// Checked once more after the loop, so a timeout fails as an assertion instead of
		// returning quietly.
		assertTrue(cond.getAsBoolean());
	}

	public static void untilShows(Activity a, String text) {
		try {
			until(() -> Screens.describe(a).contains(text));
		} catch (AssertionError e) {
			// Replaces until's bare failure with one naming the text sought and the screen's
			// current description.
			throw new AssertionError(text + " not in " + Screens.describe(a));
		}
	}

	/** The visible text view showing exactly this text. */
	public static TextView text(View v, String text) {
		// Depth-first search in child order: an invisible view hides its whole subtree, and the
		// first match wins.
		if (v.getVisibility() != View.VISIBLE) return null;
		// contentEquals needs the whole text to match, so looking for 关注 does not find a label
		// reading 取消关注.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = text(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	public static TextView text(Activity a, String text) {
		// Starts from the decor view, so the whole window is searched.
		return text(a.getWindow().getDecorView(), text);
	}

	/** Someone's page as the app opens it from an avatar: UserProfileHandler, then GuestActivity for a person. */
	private GuestActivity guestPage(MainActivity main, String uid) {
		Bundle b = new Bundle();
		b.putString("userid", uid);
		// The handler is built only for its side effect of starting the next activity.
		new UserProfileHandler(main, b, uid);
		// Accepts a start recorded on either the application or the main activity.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| shadowOf(main).peekNextStartedActivity() != null);
		GuestActivity guest = (GuestActivity) Screens.next(main, 0);
		// The page counts as loaded once it shows the 图朵号 label followed by the requested id.
		untilShows(guest, "图朵号：" + uid);
		return guest;
	}

	@Test
	public void aUsersPageShowsProfileMagazinesAlbumsAndAvatar() {
		// The seed gives bob one magazine, one album and one fan (carol), and bob follows no one.
		backend.addMagazine(bob, "城市剪影", "dynamic");
		backend.addAlbum(bob, "夏天的相册");
		backend.follow(carol, bob);
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		untilShows(guest, "城市剪影");
		String page = Screens.describe(guest);
		// Follows from the seed: 关注0 and 粉丝1, plus the follow button in its not-following state
		// for the signed-in user.
		assertTrue(page, page.contains("[Bob]") && page.contains("[关注0]") && page.contains("[粉丝1]") && page.contains("[关注]"));
		// The album is behind a second tab and loads only after the tap.
		Screens.tap(guest.findViewById(R.id.guestaccess_special));
		untilShows(guest, "夏天的相册");
		Screens.tap(guest.findViewById(R.id.touxiang));
		Activity shower = Screens.next(guest, 0);
		assertTrue(shower instanceof ImageShower);
		// The seed sets no avatar, so the full-size viewer gets the default image path.
		assertTrue(shower.getIntent().getStringExtra("touxiang").endsWith("default_avatar.png"));
	}

	@Test
	public void followAndUnfollowFromTheUsersPage() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		TextView button = (TextView) guest.findViewById(R.id.guestaccess_attention);
		// One view toggles both ways: each tap must flip the label, and the backend is checked
		// after each flip.
		Screens.tap(button);
		until(() -> "取消关注".contentEquals(button.getText()));
		assertTrue(backend.follows(alice, bob));
		Screens.tap(button);
		until(() -> "关注".contentEquals(button.getText()));
		assertFalse(backend.follows(alice, bob));
	}

	@Test
	public void followingAndFansListsFollowFromTheRow() {
		// bob follows carol, so his following list has a single row; alice follows bob, so his
		// fans list shows her.
		backend.follow(bob, carol);
		backend.follow(alice, bob);
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		Screens.tap(guest.findViewById(R.id.guanzhu));
		Activity following = Screens.next(guest, 0);
		untilShows(following, "Carol");
		// The first visible TextView reading exactly 关注 is carol's row label, the list's only row;
		// this one reference is reused, so its text must change in place.
		TextView label = text(following, "关注");
		Screens.tap(label);
		// Both the backend relation and the label must change; 已关注 is the row's followed text, not
		// the guest page's 取消关注.
		until(() -> backend.follows(alice, carol) && "已关注".contentEquals(label.getText()));
		Screens.tap(label);
		until(() -> !backend.follows(alice, carol) && "关注".contentEquals(label.getText()));
		Screens.tap(guest.findViewById(R.id.fans));
		Activity fans = Screens.next(guest, 0);
		untilShows(fans, "Alice");
		assertTrue(Screens.describe(fans).contains("粉丝"));
	}

	@Test
	public void likersListShowsNamesAndFollowState() {
		Screens.signIn("13800000001", "123456");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentThumbListActivity.class);
		// The likers list renders the JSON passed in the info extra, not backend data; focused 1
		// must show as 已关注.
		i.putExtra("info", "{\"likes\":[{\"uid\":\"" + bob + "\",\"nick\":\"Bob\",\"avatar\":\"\",\"focused\":\"1\"}]}");
		Activity likers = Screens.start(i);
		untilShows(likers, "Bob");
		assertTrue(Screens.describe(likers).contains("[已关注]"));
	}

	@Test
	public void findFriendsRecommendedAndSearchByNickOrId() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		Activity add = Screens.start(new Intent(main, AddFriendActivity.class));
		// With no search, the recommendation list shows the other users; wait for one, then check
		// the other is there too.
		untilShows(add, "Carol");
		assertTrue(Screens.describe(add).contains("Bob"));
		Screens.tap(add.findViewById(R.id.search_input));
		Activity search = Screens.next(add, 0);
		// Searches once by a fragment of the nick and once by carol's id; each must find carol and
		// leave out bob.
		for (String key : new String[] { "car", carol }) {
			((EditText) search.findViewById(R.id.search_input)).setText(key);
			Screens.tap(search.findViewById(R.id.search_detail));
			untilShows(search, "Carol");
			assertFalse(Screens.describe(search).contains("Bob"));
		}
	}

	/** Signs in with Sina on the login screen, opened from the main screen as the app asks for a login. */
	private static RegisterActivity sinaSignIn(MainActivity main) {
		RegisterActivity login = Screens.start(new Intent(main, RegisterActivity.class));
		Screens.tap(login.findViewById(R.id.sina_reg));
		// The login screen finishing is the sign the Sina sign-in succeeded; it is returned so a
		// caller can use it as a Context.
		until(login::isFinishing);
		return login;
	}

	/** A Sina user who signed in before is one of my Sina friends: listed (user/sinapair.json) with his account to follow. */
	@Test
	public void sinaFriendsAreListedToFollow() {
		MainActivity main = Screens.mainScreen();
		RegisterActivity login = sinaSignIn(main);
		// The first Sina account's id is kept as the friend to be found after signing in again as
		// the second account.
		String sinaBob = HttpUtil.getInstance().getLoginUserId();
		ShareManager.getInstance().logout(login); // as signing out does: the Sina authorization goes too
		sinaSignIn(main);
		String me = HttpUtil.getInstance().getLoginUserId();
		until(() -> backend.requests().stream().filter(r -> r.contains("sns_upload.json")).count() == 2); // my Sina friends, uploaded
		Activity add = Screens.start(new Intent(main, AddFriendActivity.class));
		Screens.tap(add.findViewById(R.id.search_sina_next));
		Activity friends = Screens.next(add, 0);
		// The friend row is recognized by the app's id label string followed by the first
		// account's id.
		untilShows(friends, main.getString(R.string.bravilin_id) + sinaBob);
		assertTrue(Screens.describe(friends).contains("[" + main.getString(R.string.invitation) + "]")); // the Sina list itself, merged after
		// Taps the first visible view with the concern string, the follow label of that row.
		Screens.tap(text(friends, main.getString(R.string.concern)));
		until(() -> backend.follows(me, sinaBob));
		// PullDownView wraps the ListView, so the adapter is reached through getListView.
		android.widget.ListView rows = ((com.lz.social.square.PullDownView) friends.findViewById(R.id.recommendfriends_list)).getListView();
		until(() -> ((com.bravilin.data.vo.MineSNSFriends) rows.getAdapter().getItem(0)).ret == 1); // followed, one way
	}

	@Test
	public void chatSendsPollsAndDeletes() {
		// Sent before the chat opens, so it must appear in the first load.
		backend.sendMessage(bob, alice, "你好 Alice");
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		Screens.tap(guest.findViewById(R.id.to_message));
		Activity chat = Screens.next(guest, 0);
		assertTrue(chat instanceof MsgChatActivity);
		untilShows(chat, "你好 Alice");
		EditText input = (EditText) chat.findViewById(R.id.im_send_txt_edt);
		input.setText("你好 Bob");
		Screens.tap(chat.findViewById(R.id.btn_send));
		// An emptied input field shows the send was accepted; the text must then be on screen and
		// on the backend.
		until(() -> input.getText().length() == 0);
		untilShows(chat, "你好 Bob");
		assertTrue(backend.chat(alice, bob).contains("你好 Bob"));
		// Sent while the chat is open, so it shows only if the screen keeps polling.
		backend.sendMessage(bob, alice, "最近好吗");
		untilShows(chat, "最近好吗");
		View row = text(chat, "你好 Alice");
		while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
		row.performLongClick();
		// The delete entry is looked up in the content of the most recent popup window.
		TextView delete = text(latestPopup(), "删除");
		Screens.tap(delete);
		until(() -> !Screens.describe(chat).contains("你好 Alice"));
		assertFalse(backend.chat(alice, bob).contains("你好 Alice"));
	}

	@Test
	public void anEmptyChatShowsTheFirstMessageThatArrives() {
		Activity chat = chatWithBob();
		// The first detail request shows the chat has loaded before the message is sent.
		until(() -> backend.requests().stream().anyMatch(r -> r.contains("message/detail.json")));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the empty first page is shown
		backend.sendMessage(bob, alice, "在吗");
		untilShows(chat, "在吗");
	}

	private static View latestPopup() {
		// Robolectric records popups on the application shadow; this is the last shown, whichever
		// screen showed it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Alice's chat with Bob, opened from his page. */
	private Activity chatWithBob() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		Screens.tap(guest.findViewById(R.id.to_message));
		Activity chat = Screens.next(guest, 0);
		return chat;
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		Activity chat = chatWithBob();
		((EditText) chat.findViewById(R.id.im_send_txt_edt)).setText("   ");
		int before = backend.requests().size();
		Screens.tap(chat.findViewById(R.id.btn_send));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.chat(alice, bob).isEmpty());
		// A nonzero count shows the chat did reach the backend, so the empty chat is not just a
		// dead connection.
		assertTrue(before > 0);
	}

	/** The chat's follow button shows the relation code: 20 not following, 50 both; follow answers "20" when mutual. */
	@Test
	public void chatFollowButtonFollowsTheRelationCodes() {
		// bob already follows alice, so her follow makes it mutual.
		backend.follow(bob, alice);
		MainActivity main = Screens.signIn("13800000001", "123456");
		GuestActivity guest = guestPage(main, bob);
		Screens.tap(guest.findViewById(R.id.to_message));
		Activity chat = Screens.next(guest, 0);
		TextView focus = (TextView) chat.findViewById(R.id.btn_focus);
		until(() -> focus.getVisibility() == View.VISIBLE && "关注".contentEquals(focus.getText()));
		Screens.tap(focus);
		// Right after the follow the button reads 互相关注.
		until(() -> "互相关注".contentEquals(focus.getText()) && backend.follows(alice, bob));
		Screens.tap(guest.findViewById(R.id.to_message));
		Activity again = Screens.next(guest, 0);
		TextView focus2 = (TextView) again.findViewById(R.id.btn_focus);
		// A chat opened afresh shows the mutual state as 相互关注; a tap there unfollows and returns
		// the label to 关注.
		until(() -> "相互关注".contentEquals(focus2.getText()));
		Screens.tap(focus2);
		until(() -> "关注".contentEquals(focus2.getText()) && !backend.follows(alice, bob));
	}

	@Test
	public void notLoggedInChatAsksForTheLoginAndListsSayWhy() {
		HttpUtil.getInstance().USERINFO = null; // as at a fresh start: nothing kept from an earlier sign-in
		MainActivity main = Screens.mainScreen();
		com.bravilin.data.vo.User bobUser = new com.bravilin.data.vo.User();
		bobUser.uid = bob;
		Intent i = new Intent(main, MsgChatActivity.class).putExtra("talker", bobUser);
		Activity chat = Screens.start(i);
		// Without a session the chat finishes at once and starts RegisterActivity.
		assertTrue(chat.isFinishing());
		assertEquals(RegisterActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		Activity list = Screens.start(new Intent(main, FocusListActivity.class).putExtra("type", FocusListActivity.TYPE_FANS));
		until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// The fans list, by contrast, stays open and only shows the 请先登录 notice.
		assertFalse(list.isFinishing());
	}

	@Test
	public void myOwnRowInTheUserSearchTurnsTheMainScreenToMyPage() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		Activity search = Screens.start(new Intent(main, SearchUserActivity.class));
		((EditText) search.findViewById(R.id.search_input)).setText("Alice");
		Screens.tap(search.findViewById(R.id.search_detail));
		// A search for one's own nick lists one's own row.
		untilShows(search, "图朵号：" + alice);
		View row = text(search, "图朵号：" + alice);
		while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
		Screens.tap(row);
		// Tapping it opens no guest page; the main screen then shows one's own id.
		untilShows(main, "图朵号：" + alice);
	}
}

/*
 * Checks start-up and account flows of the app under Robolectric against a local backend server:
 * the token, version and launcher-image checks at start, phone log-in and sign-up with an SMS
 * code, password reset, follow suggestions after sign-up, the social sign-in buttons, and unread
 * badges. The app keeps its login in the "reginf" shared preferences; tests seed that file before
 * a start and inspect it afterwards. The @Before method resets the backend, so every test adds the
 * accounts it needs.
 */
package com.bravilin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.mine.RecomFriendActivity;
import com.bravilin.util.PageUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;
import com.lz.social.mine.ui.BravilinUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The app's start checks and signing in, against the backend stand-in. */
public class SignInTest extends AppCase {
	private BackendServer backend;

	@Before
	public void backend() {
		backend = BackendServer.start();
		backend.reset();
	}

	/**
	 * The preferences where the app keeps uid, username, nick, token, avatar and launcher; tests
	 * read and write them directly.
	 */
	private static SharedPreferences reginf() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("reginf", Context.MODE_PRIVATE);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The toast was shown, whether or not another toast came after it. */
	private static boolean toasted(String text) {
		return Screens.await(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void appStartChecksTheTokenTheVersionAndTheResourcesAndLightsTheBadges() {
		// The message from the second account makes the unread badge light up once the start-up
		// polling answers.
		String me = backend.addUser("13900000001", "secret1", "Carol"), friend = backend.addUser("13900000002", "x", "Dan");
		backend.sendMessage(friend, me, "你好");
		backend.setUpdate(BackendServer.CDN + "app.apk", "新版本");
		backend.setLauncher(BackendServer.CDN + "launch.png", null);
		// Seeds the preferences with a token from backend.login, so the start check accepts it.
		reginf().edit().putString("uid", me).putString("username", me).putString("token", backend.login(me)).commit();
		// loadCompleted is static, so it is cleared here; otherwise a value set by an earlier test
		// would satisfy the wait below at once.
		PageUtil.loadCompleted = false;
		MainActivity main = Screens.mainScreen();
		assertTrue(Screens.await(() -> main.findViewById(R.id.unread_msg).getVisibility() == View.VISIBLE));
		assertTrue(HttpUtil.getInstance().ISLOGIN);
		assertTrue(Screens.await(() -> PageUtil.loadCompleted && ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(BackendServer.CDN + "launch.png", reginf().getString("launcher", ""));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is the text given to setUpdate with a suffix appended.
		assertEquals("新版本升级", shadowOf(update).getTitle().toString());
	}

	@Test
	public void aTokenTheBackendRefusesWith1003IsClearedAtStart() {
		String me = backend.addUser("13900000001", "secret1", "Carol");
		// "expired" was never issued by the backend, so the start check is refused. The app must
		// then remove token and username and clear the client's login flag.
		reginf().edit().putString("uid", me).putString("username", me).putString("token", "expired").commit();
		Screens.mainScreen();
		assertTrue(Screens.await(() -> !reginf().contains("token")));
		assertFalse(reginf().contains("username"));
		assertFalse(HttpUtil.getInstance().ISLOGIN);
	}

	@Test
	public void phoneLoginStoresTheTokenAndLaterRequestsCarryIt() {
		String me = backend.addUser("13900000001", "secret1", "Carol"), friend = backend.addUser("13900000002", "x", "Dan");
		backend.sendMessage(friend, me, "你好");
		MainActivity main = Screens.signIn("13900000001", "secret1");
		assertEquals(me, reginf().getString("uid", ""));
		assertEquals("Carol", reginf().getString("nick", ""));
		// the polling that follows the login answers for the signed-in user only when the request names them
		assertTrue(Screens.await(() -> main.findViewById(R.id.unread_msg).getVisibility() == View.VISIBLE));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheBackendsMessage() {
		backend.addUser("13900000001", "secret1", "Carol");
		RegisterActivity login = Screens.loginScreen(Screens.mainScreen());
		// other_reg switches the login screen to its phone form.
		Screens.tap(login.findViewById(R.id.other_reg));
		type(login, R.id.bravilin_id, "13900000001");
		type(login, R.id.bravilin_ser, "wrong");
		Screens.tap(login.findViewById(R.id.reg_bt));
		// The toast carries the backend's refusal text. Nothing is stored and the screen stays
		// open.
		assertTrue(toasted("密码不正确"));
		assertFalse(reginf().contains("token"));
		assertFalse(login.isFinishing());
	}

	/** RegisterActivity's "注册" up to the sign-up button: the SMS code asked for and typed in. */
	private BravilinUserActivity signUpForm(String phone) {
		// Opens the sign-up form through the login screen and fills it in. It taps the sign-up
		// button and returns without waiting for the answer.
		RegisterActivity login = Screens.loginScreen(Screens.mainScreen());
		Screens.tap(login.findViewById(R.id.other_reg));
		Screens.tap(login.findViewById(R.id.reg_click));
		BravilinUserActivity form = (BravilinUserActivity) Screens.next(login, 0);
		type(form, R.id.tel_id, phone);
		Screens.tap(form.findViewById(R.id.get_yanz));
		assertTrue(toasted("验证码已发送到您手机"));
		// The code button is disabled once a code has been requested.
		assertFalse(form.findViewById(R.id.get_yanz).isEnabled());
		// The code the backend accepts for any phone.
		type(form, R.id.yanz_id, BackendServer.SMS_CODE);
		type(form, R.id.nick_id, "Eve");
		type(form, R.id.scr_id, "pass123");
		type(form, R.id.agian_scr_id, "pass123");
		Screens.tap(form.findViewById(R.id.reg_bt));
		return form;
	}

	@Test
	public void registeringAPhoneAccountSignsInAndSuggestsUsersToFollow() {
		BravilinUserActivity form = signUpForm("13900000009");
		// The form finishes once the account is created and signed in.
		assertTrue(Screens.await(() -> form.isFinishing()));
		assertEquals(backend.uidOfPhone("13900000009"), reginf().getString("uid", ""));
		assertEquals("Eve", reginf().getString("nick", ""));
		assertTrue(Screens.next(form, 0) instanceof RecomFriendActivity);
	}

	@Test
	public void anEmptyPhoneNumberGetsNoSmsCode() {
		RegisterActivity login = Screens.loginScreen(Screens.mainScreen());
		Screens.tap(login.findViewById(R.id.other_reg));
		Screens.tap(login.findViewById(R.id.reg_click));
		BravilinUserActivity form = (BravilinUserActivity) Screens.next(login, 0);
		// With the phone field empty, the app shows a toast, keeps the button enabled and sends no
		// verify request.
		Screens.tap(form.findViewById(R.id.get_yanz));
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(form.findViewById(R.id.get_yanz).isEnabled());
		assertFalse(backend.requests().toString().contains("mobile/verify.json"));
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() {
		backend.addUser("13900000001", "old", "Carol");
		RegisterActivity login = Screens.loginScreen(Screens.mainScreen());
		Screens.tap(login.findViewById(R.id.other_reg));
		// forget_sec opens the same form in reset mode, with the nickname field hidden.
		Screens.tap(login.findViewById(R.id.forget_sec));
		BravilinUserActivity form = (BravilinUserActivity) Screens.next(login, 0);
		assertEquals(View.GONE, form.findViewById(R.id.nick_id).getVisibility());
		type(form, R.id.tel_id, "13900000001");
		Screens.tap(form.findViewById(R.id.get_yanz));
		assertTrue(toasted("验证码已发送到您手机"));
		type(form, R.id.yanz_id, BackendServer.SMS_CODE);
		type(form, R.id.scr_id, "new123");
		type(form, R.id.agian_scr_id, "new123");
		Screens.tap(form.findViewById(R.id.reg_bt));
		assertTrue(toasted("重新设置密码成功"));
		assertTrue(form.isFinishing());
		// Signing in with the new password proves the reset reached the backend.
		Screens.signIn("13900000001", "new123");
	}

	@Test
	public void afterSigningUpTheTickedSuggestionsAreFollowed() {
		String bob = backend.addUser("13900000102", "x", "Bob");
		java.util.List<String> others = new java.util.ArrayList<>();
		// Nine more users with phones ending 113 to 121; with the first user this gives the ten
		// suggestions awaited below.
		for (int i = 3; i <= 11; i++) others.add(backend.addUser("139000001" + (10 + i), "x", "用户" + i)); // more than the screen holds
		BravilinUserActivity form = signUpForm("13900000009");
		Screens.await(() -> form.isFinishing());
		RecomFriendActivity suggestions = (RecomFriendActivity) Screens.next(form, 0);
		ListView list = ((PullToRefreshListView) suggestions.findViewById(R.id.recommendfriends_list)).getRefreshableView();
		// Counts only the suggestion rows, leaving out the pull-to-refresh header and footer.
		assertTrue(Screens.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 10));
		int row = 0;
		while (!"Bob".contentEquals(((TextView) Screens.row(list, row).findViewById(R.id.nick)).getText())) row++;
		// Suggestions start ticked, so this tap unticks this one user. The others must be followed
		// and this one must not.
		Screens.tap(Screens.row(list, row).findViewById(R.id.checkbox));
		// Scrolling to the last row and back makes the list reuse row views for other suggestions,
		// so the untick must be kept with the data, not in the view.
		Screens.row(list, 9); // scrolled to the end and back: the rows' views are used again for other suggestions
		Screens.row(list, 0);
		Screens.tap(suggestions.findViewById(R.id.next));
		assertTrue(Screens.await(() -> suggestions.isFinishing()));
		String me = backend.uidOfPhone("13900000009");
		assertTrue(Screens.await(() -> others.stream().allMatch(uid -> backend.follows(me, uid))));
		assertFalse(backend.follows(me, bob));
	}

	/** Taps a sign-in button and checks the account registered from the stand-in's answer, with the avatar uploaded. */
	private void snsSignIn(int button, String type) {
		// Each button signs in through its SDK and registers the account via register_sns.json
		// with a type code (20, 30 or 10 in the tests below). The avatar URL must point at the CDN
		// and the file must exist there.
		RegisterActivity login = Screens.loginScreen(Screens.mainScreen());
		Screens.tap(login.findViewById(button));
		assertTrue(Screens.await(() -> login.isFinishing()));
		String avatar = reginf().getString("avatar", "");
		assertTrue(avatar, avatar.startsWith(BackendServer.CDN));
		assertNotNull(avatar, backend.getFile(avatar.substring(BackendServer.CDN.length())));
		assertTrue(backend.requests().stream().anyMatch(r -> r.contains("register_sns.json") && r.contains("&type=" + type + "&")));
		assertTrue(Screens.next(login, 0) instanceof RecomFriendActivity);
	}

	@Test
	public void sinaSignInUploadsTheAvatarAndRegistersTheAccount() {
		snsSignIn(R.id.sina_reg, "20");
	}

	@Test
	public void qqSignInUploadsTheAvatarAndRegistersTheAccount() {
		snsSignIn(R.id.tencent_reg, "30");
	}

	@Test
	public void weChatSignInUploadsTheAvatarAndRegistersTheAccount() {
		snsSignIn(R.id.weixin_reg, "10");
	}

	@Test
	public void anUnreadAnswerBeforeTheFeedTabHasItsViewsLightsItsDotOnceTheyCome() {
		String me = backend.addUser("13900000001", "secret1", "Carol");
		MainActivity main = Screens.signIn("13900000001", "secret1");
		assertTrue(Screens.await(() -> main.getSharedPreferences("cachedata", 0).contains("polling_lasttime_" + me)));
		// Setting the flag directly stands for an unread answer.
		com.lz.EZApplication.instance.hasNewActivity = true; // as an unread poll's answer sets it
		// After this tap, the feed tab's views are only created on a later looper pass.
		Screens.tap(main.findViewById(R.id.main_bottom_dongtai_layout)); // the tab's views come on the next pass
		// showUnread runs before those views exist. The assertion below requires the dot to become
		// visible once they appear.
		main.showUnread(); // the poll's answer, handled first
		assertTrue(Screens.await(() -> main.findViewById(R.id.activity_unread) != null
				&& main.findViewById(R.id.activity_unread).getVisibility() == View.VISIBLE));
	}

	@Test
	public void aWomansSinaAccountIsRegisteredAsFemale() {
		// The gender is static, so it is restored in finally for later tests.
		com.weibo.sdk.android.sso.SsoHandler.gender = "f";
		try {
			snsSignIn(R.id.sina_reg, "20");
		} finally {
			com.weibo.sdk.android.sso.SsoHandler.gender = "n";
		}
		// The regex needs sex=20 as a whole parameter: after ?, & or a space, and followed by &, a
		// space or the end.
		assertTrue(backend.requests().stream().anyMatch(r -> r.contains("register_sns.json") && r.matches("(?s).*[?& ]sex=20(&| |$).*")));
	}
}

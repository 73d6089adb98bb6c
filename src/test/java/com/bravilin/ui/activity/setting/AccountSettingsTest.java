/*
 * Checks the settings screens reached from the me tab against a BackendServer seeded with one
 * account per test: navigation from the hub, saving the profile on leaving, logout, binding a QQ
 * account, changing phone number and password, and feedback. hub signs in and opens
 * SettingActivity, and open taps a row and returns the activity it started. The other helpers type
 * into and read views, wait for a toast and fetch the latest dialog. Results are checked on the
 * backend either by a direct HTTP call (api) or through its request log (sent).
 */
package com.bravilin.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.lz.AppCase;
import com.lz.R;
import com.lz.Screens;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.BackendStore;

/** The settings hub the me tab opens, and the profile, account, feedback and about screens behind it. */
public class AccountSettingsTest extends AppCase {
	/**
	 * Restarted and reset before each test, with me as its only user.
	 */
	BackendServer backend;
	String me;

	@Before
	public void seed() {
		backend = BackendServer.start();
		backend.reset();
		me = backend.addUser("13800000001", "123456", "Alice");
	}

	/** Signed in, the me tab, its settings button. */
	SettingActivity hub() {
		MainActivity main = Screens.signIn("13800000001", "123456");
		Screens.tap(main.findViewById(R.id.main_bottom_manager_layout));
		// The settings button exists only once the me tab has been shown, so the tap waits for it.
		Screens.await(() -> main.findViewById(R.id.setting) != null);
		Screens.tap(main.findViewById(R.id.setting));
		return (SettingActivity) Screens.next(main, 0);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, int entry) {
		Screens.tap(from.findViewById(entry));
		return (T) Screens.next(from, 0);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	/**
	 * Compares with the latest toast only, so a matching toast that a later one has replaced does
	 * not count.
	 */
	static boolean toast(String text) {
		return Screens.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String api(String path) throws Exception {
		// Asks the backend directly over HTTP, past the app, and reads the whole body as UTF-8 to
		// see what the server stored.
		return new String(new URL(BackendStore.API + path).openStream().readAllBytes(), "UTF-8");
	}

	boolean sent(String path) {
		// Substring match on each logged request, so a path matches whatever query string follows
		// it.
		return backend.requests().stream().anyMatch(r -> r.contains(path));
	}

	static View dialog() {
		// The decor view of the most recently shown Dialog, so an id lookup reaches its whole
		// layout.
		Dialog d = ShadowDialog.getLatestDialog();
		return d.getWindow().getDecorView();
	}

	@Test
	public void hubLeadsToProfileAccountFeedbackAndAbout() throws Exception {
		SettingActivity hub = hub();
		assertTrue(open(hub, R.id.layout_profile) instanceof ProfileActivity);
		assertTrue(open(hub, R.id.layout_social) instanceof SocialActivity);
		assertTrue(open(hub, R.id.layout_feedback) instanceof FeedbackActivity);
		Activity about = open(hub, R.id.layout_about);
		String version = hub.getPackageManager().getPackageInfo("com.lz", 0).versionName;
		// The about screen shows V followed by the installed package's versionName.
		assertEquals("V" + version, text(about.getWindow().getDecorView(), R.id.app_version));
	}

	@Test
	public void profileChangesAreSavedWhenLeaving() throws Exception {
		ProfileActivity profile = open(hub(), R.id.layout_profile);
		View screen = profile.getWindow().getDecorView();
		assertEquals("Alice", text(screen, R.id.nick));
		type(screen, R.id.nick, "Alicia");
		type(screen, R.id.signature, "爱旅行");
		// The sex row opens a popup; its second child is picked, and the row then reads 女.
		Screens.tap(screen.findViewById(R.id.sex));
		ViewGroup sexes = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Screens.tap(sexes.getChildAt(1));
		assertEquals("女", text(screen, R.id.sex));
		// Nothing is sent until back is pressed; the profile is then read back from the server,
		// with sex stored as 20.
		Screens.tap(screen.findViewById(R.id.btn_back));
		assertTrue(Screens.await(profile::isFinishing));
		String saved = api("user/profile.json?userid=" + me);
		assertTrue(saved, saved.contains("\"nick\":\"Alicia\"") && saved.contains("\"signature\":\"爱旅行\"") && saved.contains("\"sex\":20"));
		// The new nick is also kept locally in the reginf preferences.
		assertEquals("Alicia", profile.getSharedPreferences("reginf", 0).getString("nick", ""));
	}

	@Test
	public void emptyNicknameIsNotSaved() {
		ProfileActivity profile = open(hub(), R.id.layout_profile);
		type(profile.getWindow().getDecorView(), R.id.nick, "");
		Screens.tap(profile.findViewById(R.id.btn_back));
		// An empty nick blocks leaving: a notice shows, the screen stays open and no update
		// request is logged.
		assertTrue(toast("昵称不能为空，请输入昵称"));
		assertFalse(profile.isFinishing());
		assertFalse(sent("profile/update.json"));
	}

	@Test
	public void logoutEndsTheSessionAndClosesTheSettings() throws Exception {
		backend.setProfile(me, null, "10", null); // a sex the screen shows, so nothing reads as changed
		SettingActivity hub = hub();
		ProfileActivity profile = open(hub, R.id.layout_profile);
		SharedPreferences reginf = profile.getSharedPreferences("reginf", 0);
		// Read before logout so the server's view of the same token can be checked afterwards.
		String token = reginf.getString("token", "");
		Screens.tap(profile.findViewById(R.id.btn_logout));
		assertTrue(Screens.await(profile::isFinishing));
		assertNull(reginf.getString("token", null));
		assertFalse(HttpUtil.getInstance().ISLOGIN);
		// After logout the stored token and HttpUtil's login flag are cleared, and the server's
		// status call for the old token answers with 1003.
		assertTrue(api("user/status.json?token=" + token).contains("1003"));
		// The profile's result code and intent are handed to the hub through its shadow; on that
		// result the hub must finish.
		shadowOf(hub).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertTrue(hub.isFinishing());
	}

	@Test
	public void qqAccountIsBoundThenUnbound() {
		SettingActivity hub = hub();
		SocialActivity social = open(hub, R.id.layout_social);
		View screen = social.getWindow().getDecorView();
		assertTrue(Screens.await(() -> text(screen, R.id.status_qq).equals("未绑定")));
		Screens.tap(screen.findViewById(R.id.layout_qq));
		assertTrue(Screens.await(() -> text(screen, R.id.status_qq).equals("已绑定")));
		// A second account screen, opened from the hub, must read the binding from the server.
		View again = open(hub, R.id.layout_social).getWindow().getDecorView();
		assertTrue(Screens.await(() -> text(again, R.id.status_qq).equals("已绑定")));
		// The unbind tap goes to the first screen and needs the confirmation dialog.
		Screens.tap(screen.findViewById(R.id.layout_qq));
		Screens.tap(dialog().findViewById(R.id.dialog_id_ok));
		assertTrue(Screens.await(() -> text(screen, R.id.status_qq).equals("未绑定")));
	}

	@Test
	public void phoneNumberIsChangedWithTheSmsCode() {
		SocialActivity social = open(hub(), R.id.layout_social);
		View screen = social.getWindow().getDecorView();
		assertTrue(Screens.await(() -> text(screen, R.id.status_mobile).equals("13800000001")));
		Screens.tap(screen.findViewById(R.id.layout_mobile));
		View form = dialog();
		type(form, R.id.tel_id, "13900000009");
		Screens.tap(form.findViewById(R.id.get_yanz));
		// Requesting the code disables the button and shows a 60-second countdown.
		assertFalse(form.findViewById(R.id.get_yanz).isEnabled());
		assertEquals("60秒后重新获取", text(form, R.id.get_yanz));
		assertTrue(toast("验证码已发送到您手机"));
		// The code is taken from the backend's record of the SMS, then the new password is typed
		// twice.
		type(form, R.id.yanz_id, backend.smsCode("13900000009"));
		type(form, R.id.scr_id, "654321");
		type(form, R.id.agian_scr_id, "654321");
		Screens.tap(form.findViewById(R.id.settingBackground));
		assertTrue(Screens.await(() -> text(screen, R.id.status_mobile).equals("13900000009")));
		// The backend must map the new number to the same user id.
		assertEquals(me, backend.uidOfPhone("13900000009"));
	}

	/** The password dialog of the account screen, filled in and sent. */
	void changePassword(String old, String changed) {
		SocialActivity social = open(hub(), R.id.layout_social);
		// The mobile row being filled shows the account screen has loaded before the password
		// dialog opens.
		assertTrue(Screens.await(() -> text(social.getWindow().getDecorView(), R.id.status_mobile).equals("13800000001")));
		Screens.tap(social.findViewById(R.id.layout_passwd));
		View form = dialog();
		type(form, R.id.old_scr, old);
		type(form, R.id.new_scr, changed);
		type(form, R.id.again_new, changed);
		Screens.tap(form.findViewById(R.id.ok));
	}

	@Test
	public void passwordIsChanged() throws Exception {
		changePassword("123456", "abcdef");
		assertTrue(toast("密码修改成功"));
		// A login with the password that should now be current shows whether the change reached
		// the server.
		assertTrue(api("user/login_bravilin.json?mobile=13800000001&password=abcdef").contains("token"));
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		changePassword("000000", "abcdef");
		assertTrue(toast("原密码不正确"));
		// The old password must still log in after a refused change.
		assertTrue(api("user/login_bravilin.json?mobile=13800000001&password=123456").contains("token"));
	}

	@Test
	public void feedbackIsSent() {
		FeedbackActivity feedback = open(hub(), R.id.layout_feedback);
		type(feedback.getWindow().getDecorView(), R.id.feedback, "拍照功能很好用，谢谢");
		Screens.tap(feedback.findViewById(R.id.btn_right));
		assertTrue(toast("我们已经收到您的反馈意见！"));
		assertTrue(sent("user/feedback.json"));
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		FeedbackActivity feedback = open(hub(), R.id.layout_feedback);
		Screens.tap(feedback.findViewById(R.id.btn_right));
		// An empty entry fails the at-least-five-characters check, and no feedback request is
		// logged.
		assertTrue(toast("亲您再多写一点呗，至少5个字喔"));
		assertFalse(sent("user/feedback.json"));
	}
}

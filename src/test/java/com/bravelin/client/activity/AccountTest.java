/*
 * End-to-end account tests: each drives real activities in Robolectric by setting field texts and
 * clicking views, while the shared StubServer answers over HTTP and records the codes it sends,
 * which the tests read back through lastCode. Every test uses its own phone number, because the
 * server and its users live for the whole JVM and outlast a test. The logged-in user lives in the
 * app's preferences, which the tests set up through codeLogin and end through logout. Toasts are
 * read through toast(), and waitFor polls until the asynchronous replies have been handled.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.fragment.PasswordLoginFragment;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.wxapi.WXEntryActivity;
import com.bravelin.server.StubServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs as a user drives them on the stand-in server: log in, register, bind, reset, re-login, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The same instance AppTest.server() keeps; tests read the codes it sent and the users it
	 * holds.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = AppTest.server();
	}

	@Test
	public void codeLoginWithTheSentCodeStoresTheUser() {
		String phone = "13900000101";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The agreement link is a ClickableSpan inside the text, not a view, so the test calls the
		// first span's onClick directly.
		TextView agreement = login.findViewById(R.id.tv_agreement);
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		Intent protocol = shadowOf(login).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), protocol.getComponent().getClassName());
		// Only the start of the URL is checked: the server's base URL plus the protocol page path;
		// the query after it may vary.
		assertTrue(protocol.getStringExtra("key_webview_url").startsWith(server.baseUrl() + "h5/comm/user_protocol.jsp?"));

		type(login, R.id.et_login_phonenumber, phone);
		login.findViewById(R.id.tv_getverifycode).performClick();
		// The server having a code is not enough: the success toast shows that the app also
		// handled the reply.
		AppTest.waitFor(() -> server.lastCode(phone) != null && "验证码已发送至您手机，请注意查收".equals(toast()));
		AppTest.waitFor(() -> text(login, R.id.tv_getverifycode).matches("重新获取\\(\\d+秒\\)")); // the 60 s countdown
		assertFalse(login.findViewById(R.id.tv_getverifycode).isEnabled());

		// A code the server never sent must be refused with the expired-code toast before the real
		// code is tried.
		type(login, R.id.cetv_vercode, "0000");
		login.findViewById(R.id.btn_login_login).performClick();
		AppTest.waitFor(() -> "验证码错误或已失效".equals(toast()));

		type(login, R.id.cetv_vercode, server.lastCode(phone));
		login.findViewById(R.id.btn_login_login).performClick();
		AppTest.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The stored account, login type and token come from the app's preferences; the token must
		// equal the one the server holds for this phone.
		UserInfo user = AppPreferences.getUserInfo(login);
		assertEquals(phone, user.getAccount());
		assertEquals("kb", user.getLoginType());
		assertEquals(server.user(phone).getString("token"), user.getToken());
	}

	@Test
	public void voiceCodeIsCalledFromTheServerSwitchNumber() {
		String phone = "13900000102";
		// The dialog shows the voice phone from preferences, which a start-up request fills in, so
		// the test waits for it before opening login.
		AppTest.waitFor(() -> !AppPreferences.getVoicePhone(RuntimeEnvironment.getApplication()).isEmpty());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_phonenumber, phone);
		login.findViewById(R.id.tv_not_receive).performClick();
		// The latest dialog is the one the click on tv_not_receive just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("4005550100", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A voice code is recorded by the server like a text message, so the same login steps
		// follow.
		AppTest.waitFor(() -> server.lastCode(phone) != null);

		type(login, R.id.cetv_vercode, server.lastCode(phone));
		login.findViewById(R.id.btn_login_login).performClick();
		AppTest.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void thirdPartyButtonsShowTheUnavailableSignIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// None of QQ, WeChat or Weibo is installed on the Robolectric device, so each button ends
		// in its unavailable toast; the QQ text differs between the code-login and password-login
		// screens.
		login.findViewById(R.id.btn_login_qq).performClick();
		AppTest.waitFor(() -> "授权失败: QQ is not available on this device".equals(toast()));
		login.findViewById(R.id.btn_login_wechat).performClick();
		AppTest.waitFor(() -> "您还未安装微信".equals(toast()));
		login.findViewById(R.id.btn_login_weibo).performClick();
		AppTest.waitFor(() -> "Auth exception : Weibo is not available on this device".equals(toast()));

		login.findViewById(R.id.tv_gopwdlogin).performClick();
		// Switching screens replaces the fragment; running the looper for 100 ms lets that change
		// finish before its buttons are clicked.
		AppTest.run(100);
		login.findViewById(R.id.btn_login_qq).performClick();
		AppTest.waitFor(() -> "QQ is not available on this device".equals(toast()));
		login.findViewById(R.id.btn_login_wechat).performClick();
		AppTest.waitFor(() -> "您还未安装微信".equals(toast()));
		// None of these failures may close the login screen.
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerThenLogInWithTheSamePassword() throws Exception {
		String phone = "13900000103";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		login.findViewById(R.id.tv_login_register).performClick();
		// The register screen is built from whatever intent the login screen started.
		RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		register.findViewById(R.id.register_account_protocol).performClick();
		String protocol = shadowOf(register).getNextStartedActivity().getStringExtra("key_webview_url");
		// The protocol page is fetched over HTTP from StubServer and its content checked, so a
		// wrong path fails here and not only a missing link.
		try (InputStream page = new URL(protocol).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("本协议是您与本平台之间关于使用购票服务的约定"));
		}
		type(register, R.id.register_account_phone, phone);
		register.findViewById(R.id.register_account_vercode_btn).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null);
		type(register, R.id.register_account_vercode_edt, server.lastCode(phone));
		type(register, R.id.register_account_pwd, "abc123");
		register.findViewById(R.id.checkagreeBox).performClick();
		register.findViewById(R.id.register_account_ensure).performClick();
		AppTest.waitFor(register::isFinishing);
		// Registering logs the user in at once and moves on to the main tabs.
		assertEquals(MainTabActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppUtils.isLoggedIn(register));

		AppUtils.logout(register);
		// After logout the same phone and password must log in again, so the password is known to
		// the server and not only stored in the app.
		assertTrue(passwordLogin(phone, "abc123").isFinishing());
		assertTrue(AppUtils.isLoggedIn(register));
		assertEquals(phone, AppPreferences.getUserInfo(register).getAccount());
	}

	@Test
	public void resetThenChangeThePasswordAndLogInWithTheNewOne() {
		String phone = "13900000104";
		// A code login gives the phone an account first, so there is a password to reset.
		codeLogin(phone);
		AppUtils.logout(RuntimeEnvironment.getApplication());

		// forgotten password, from the password login screen
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		login.findViewById(R.id.tv_login_forgetpwd).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(reset, R.id.act_reset_pwd_phone, phone);
		submitReset(reset, phone, "first1");
		AppTest.waitFor(() -> "密码重置成功。".equals(toast()));
		assertTrue(passwordLogin(phone, "first1").isFinishing());

		// change it while logged in: the phone is the stored account
		Intent modify = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class).putExtra("flag", "flag_modify");
		// In modify mode the screen takes the phone from the stored user and locks the field, so
		// nothing is typed into it.
		ResetPasswordActivity change = Robolectric.buildActivity(ResetPasswordActivity.class, modify).setup().get();
		assertEquals(phone, text(change, R.id.act_reset_pwd_phone));
		assertFalse(change.findViewById(R.id.act_reset_pwd_phone).isEnabled());
		submitReset(change, phone, "second2");
		AppTest.waitFor(() -> "密码修改成功。".equals(toast()));
		// A successful change ends the session, and the next steps log in again.
		assertFalse(AppUtils.isLoggedIn(change));

		// The old password must now fail with the wrong-account toast and leave the screen open,
		// and the new one must succeed; passwordLogin clears toasts first, so the toast read is
		// this attempt's.
		assertFalse(passwordLogin(phone, "first1").isFinishing());
		assertEquals("账号或密码错误", toast());
		assertTrue(passwordLogin(phone, "second2").isFinishing());
	}

	@Test
	public void weChatSignInBindsAPhoneThenLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen is open before WeChat answers, so the bind screen is started for it.
		WXEntryActivity wx = weChatAnswers("wx-code-105");
		AppTest.waitFor(wx::isFinishing);
		AppTest.run(100);
		// A WeChat account not yet bound to a phone makes login open the bind screen for a result.
		Intent bindIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterBindActivity.class.getName(), bindIntent.getComponent().getClassName());

		String phone = "13900000105";
		RegisterBindActivity bind = Robolectric.buildActivity(RegisterBindActivity.class, bindIntent).setup().get();
		type(bind, R.id.cEtxt_phone, phone);
		bind.findViewById(R.id.btn_vercode).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null);
		type(bind, R.id.cEtxt_vercode, server.lastCode(phone));
		bind.findViewById(R.id.btn_bind).performClick();
		AppTest.waitFor(bind::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		// Robolectric does not deliver activity results by itself, so the test hands the bind
		// result to the login screen, which must then finish with the bound phone stored.
		shadowOf(login).receiveResult(bindIntent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(phone, AppPreferences.getUserInfo(login).getAccount());

		// the bound WeChat account now logs straight in, also from the password login screen
		AppUtils.logout(login);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.findViewById(R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		// The same authorisation code now belongs to a bound account, so the second login goes
		// straight through with login type wx and no bind screen.
		weChatAnswers("wx-code-105");
		AppTest.waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("wx", AppPreferences.getUserInfo(again).getLoginType());
		assertEquals(phone, AppPreferences.getUserInfo(again).getAccount());
	}

	@Test
	public void anExpiredSessionLogsInSilentlyAndRepeatsTheCall() {
		String phone = "13900000106";
		codeLogin(phone);
		String oldToken = AppPreferences.getUserInfo(RuntimeEnvironment.getApplication()).getToken();
		// The stored token stays while the server session ends.
		HttpHelper.getCookieStore(RuntimeEnvironment.getApplication()).clear(); // the session cookie is gone
		// Opening the Mine tab makes a call that the server now refuses; the app must log in again
		// with the stored token and repeat the call, which is why the member level label fills in.
		MainTabActivity tabs = mineTab();
		AppTest.waitFor(() -> "普通会员".equals(text(tabs, R.id.tv_label_member_leval)));
		// An unchanged token and no started login screen show the renewal stayed silent.
		assertEquals(oldToken, AppPreferences.getUserInfo(tabs).getToken());
		assertTrue(AppUtils.isLoggedIn(tabs));
		assertEquals(null, shadowOf(tabs).getNextStartedActivity());
	}

	@Test
	public void sessionCodesThatCannotBeRenewedOpenTheLoginScreen() {
		Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Code 108 is not renewed: it toasts at once and starts the login screen for a result.
		ErrorHandler.handleError("108", "x", screen, 1110);
		assertEquals("登录已失效", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// a stored user whose token the server no longer knows: logged out, then the login screen
		UserInfo stale = new UserInfo();
		stale.setAccount("13900000107");
		stale.setUid("99999");
		stale.setToken("stale");
		AppPreferences.saveUserInfo(screen, stale);
		// Code 304 with a stored user first tries a silent login; the server does not know this
		// token, so the app logs out and opens login.
		ErrorHandler.handleError("304", "", screen, 1110);
		AppTest.waitFor(() -> !AppUtils.isLoggedIn(screen));
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Logging out keeps the stored account name; only the session ends.
		assertEquals("13900000107", AppPreferences.getUserInfo(screen).getAccount());
	}

	@Test
	public void logOutFromTheMineTabEndsTheSession() {
		String phone = "13900000108";
		codeLogin(phone);
		MainTabActivity tabs = mineTab();
		assertEquals(phone, text(tabs, R.id.txt_account));
		// Logging out asks for confirmation first; the request goes only after the positive
		// button.
		tabs.findViewById(R.id.tv_logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_positive).performClick();
		AppTest.waitFor(() -> "您已退出账户".equals(toast()));
		assertFalse(AppUtils.isLoggedIn(tabs));
		// The account name stays, the logout entry hides and the cookie store is emptied, so no
		// session cookie is left.
		assertEquals(phone, AppPreferences.getUserInfo(tabs).getAccount());
		assertFalse(tabs.findViewById(R.id.tv_logout).isShown());
		assertTrue(HttpHelper.getCookieStore(tabs).getCookies().isEmpty());
	}

	@Test
	public void logOutOfflineSaysSoAndHidesTheSpinner() {
		String phone = "13900000112";
		codeLogin(phone);
		MainTabActivity tabs = mineTab();
		// The dialog opens while online and the server is cut just before confirming, so only the
		// logout request itself fails.
		tabs.findViewById(R.id.tv_logout).performClick();
		AppTest.offline(true);
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
			AppTest.waitFor(() -> "无法连接到服务器，请检查您的网络后再试！".equals(toast()));
		} finally {
			AppTest.offline(false);
		}
		// After the failure the latest dialog must be closed and the user still logged in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppUtils.isLoggedIn(tabs));
	}

	@Test
	public void standaloneLoginScreensLogInByCodeAndByPassword() {
		String phone = "13900000109";
		// The standalone login screens use their own view ids, separate from LoginActivity's
		// fragments.
		LoginByPhoneActivity byPhone = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		type(byPhone, R.id.account_edit, phone);
		byPhone.findViewById(R.id.login_send_code_button).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null);
		type(byPhone, R.id.login_verify_code_edit, server.lastCode(phone));
		byPhone.findViewById(R.id.login_button).performClick();
		AppTest.waitFor(byPhone::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(byPhone).getResultCode());

		// give the account a password, then log in with it on the password screen
		ResetPasswordActivity change = Robolectric.buildActivity(ResetPasswordActivity.class,
				new Intent().putExtra("flag", "flag_modify")).setup().get();
		// The modify screen works on the user the code login above left stored.
		submitReset(change, phone, "pwd109");
		AppTest.waitFor(change::isFinishing);
		LoginByPhoneActivity next = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		// The account link leads to the password screen, built from the intent it started; it must
		// show the phone already filled in.
		next.findViewById(R.id.login_account_link).performClick();
		LoginByPwdActivity byPwd = Robolectric.buildActivity(LoginByPwdActivity.class,
				shadowOf(next).getNextStartedActivity()).setup().get();
		assertEquals(phone, text(byPwd, R.id.account_edit));
		type(byPwd, R.id.login_pwd_edit, "pwd109");
		byPwd.findViewById(R.id.login_button).performClick();
		AppTest.waitFor(byPwd::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(byPwd).getResultCode());
		assertTrue(AppUtils.isLoggedIn(byPwd));
	}

	@Test
	public void resultsGoToTheLoginFragmentOnScreenAfterBackTogglesAndRecreation() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		// Views are found inside the fragment now in the container, never across the whole
		// activity, so only the screen the user sees is clicked.
		onScreen(login, R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		login.getFragmentManager().popBackStackImmediate(); // Back on a device (Robolectric's shadow finishes instead)
		AppTest.run(100);
		onScreen(login, R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		assertTrue(login.getFragmentManager().findFragmentById(R.id.flayout_container) instanceof PasswordLoginFragment);
		onScreen(login, R.id.tv_gophonelogin).performClick();
		AppTest.run(100);
		onScreen(login, R.id.tv_gopwdlogin).performClick(); // pops back to the password login
		AppTest.run(100);
		// After toggles and pops, currentFragment must be the fragment in the container, as the
		// test's name says results go there.
		assertTrue(login.currentFragment instanceof PasswordLoginFragment);
		assertSame(login.getFragmentManager().findFragmentById(R.id.flayout_container), login.currentFragment);

		// recreate builds a new activity instance whose restored fragment must again match
		// currentFragment after it handles a result.
		LoginActivity again = controller.recreate().get();
		again.onActivityResult(11101, Activity.RESULT_CANCELED, null); // the QQ answer
		assertSame(again.getFragmentManager().findFragmentById(R.id.flayout_container), again.currentFragment);
	}

	@Test
	public void aPhoneShortenedDuringTheCountdownCanAskForACodeAgain() {
		String phone = "13900000110";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_phonenumber, phone);
		login.findViewById(R.id.tv_getverifycode).performClick();
		AppTest.waitFor(() -> text(login, R.id.tv_getverifycode).matches("重新获取\\(\\d+秒\\)"));
		// Ten digits are not a full number; putting all eleven back must leave the button enabled,
		// so shortening the number ended the countdown.
		type(login, R.id.et_login_phonenumber, phone.substring(0, 10));
		// The looper runs so the shortened text is handled before the full number returns.
		AppTest.run(100);
		type(login, R.id.et_login_phonenumber, phone);
		assertTrue(login.findViewById(R.id.tv_getverifycode).isEnabled());
	}

	@Test
	public void aRegistrationCodeThatFailedToSendCanBeAskedForAgain() {
		String phone = "13900000111";
		RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
		type(register, R.id.register_account_phone, phone);
		// Offline, the code request fails at once; the button must come back, so the second click,
		// online, reaches the server.
		AppTest.offline(true);
		try {
			register.findViewById(R.id.register_account_vercode_btn).performClick();
			AppTest.waitFor(() -> "无法连接到服务器，请检查您的网络后再试！".equals(toast()));
		} finally {
			AppTest.offline(false);
		}
		register.findViewById(R.id.register_account_vercode_btn).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null);
	}

	// ------------------------------------------------------------------ the user's steps

	/** A view of the login fragment on screen. */
	private static android.view.View onScreen(LoginActivity login, int id) {
		return login.getFragmentManager().findFragmentById(R.id.flayout_container).getView().findViewById(id);
	}

	/**
	 * The code login of the first test without its checks; it returns once the login screen
	 * finished, with the user stored.
	 */
	private static void codeLogin(String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_phonenumber, phone);
		login.findViewById(R.id.tv_getverifycode).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null);
		type(login, R.id.cetv_vercode, server.lastCode(phone));
		login.findViewById(R.id.btn_login_login).performClick();
		AppTest.waitFor(login::isFinishing);
	}

	/** The password login screen of LoginActivity; answers the screen once it finished or toasted. */
	private static LoginActivity passwordLogin(String phone, String password) {
		// Cleared so the wait below sees only this attempt's toast, and no toast until one
		// appears.
		ShadowToast.reset();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_gopwdlogin).performClick();
		AppTest.run(100);
		type(login, R.id.et_login_phonenumber, phone);
		type(login, R.id.et_login_pwd_real, password);
		login.findViewById(R.id.btn_login_login).performClick();
		// Either ending stops the wait; callers tell them apart with isFinishing.
		AppTest.waitFor(() -> login.isFinishing() || toast() != null);
		return login;
	}

	private static void submitReset(ResetPasswordActivity reset, String phone, String password) {
		// The code from before the click is kept, and the wait lasts until a different one
		// arrives, because lastCode may still hold an earlier code for this phone.
		String before = server.lastCode(phone);
		reset.findViewById(R.id.act_reset_pwd_codeBtn).performClick();
		AppTest.waitFor(() -> server.lastCode(phone) != null && !server.lastCode(phone).equals(before));
		type(reset, R.id.act_reset_pwd_verifycode, server.lastCode(phone));
		type(reset, R.id.act_reset_pwd_password, password);
		reset.findViewById(R.id.reset_mobverifycode).performClick();
	}

	private static MainTabActivity mineTab() {
		// A view intent with tabindex=3 opens MainTabActivity on the tab the tests call Mine.
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("bravelin://main?tabindex=3"));
		return Robolectric.buildActivity(MainTabActivity.class, open).setup().get();
	}

	/** Starts the WeChat entry activity with the intent WeChat sends back after an authorisation. */
	private static WXEntryActivity weChatAnswers(String authCode) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = authCode;
		// errCode 0 marks a successful authorisation in the WeChat SDK.
		resp.errCode = 0;
		Bundle extras = new Bundle();
		// toBundle writes the reply's fields into the extras, where the entry activity reads them
		// back.
		resp.toBundle(extras);
		String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
		int sdkVersion = 0x27000D00;
		// The last extra is computed from the same content string, version and package passed
		// above, so changing one of them means changing both places.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtras(extras)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_wxapi_command_type", resp.getType())
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", sdkVersion)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	/**
	 * setText fires text watchers just as typing does, which the countdown test needs.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Custom toasts keep their text in the message view of their own layout; plain ones are read
	 * from Robolectric's record, and passwordLogin treats null as no toast yet.
	 */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null || t.getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		return ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
	}
}

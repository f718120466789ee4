/*
 * Loads the in-app web page on a logged-in session and calls its script bridge by reflection, the
 * way page script would. It checks the URLs loaded back into the page and the activities started.
 * The session from the HTTP client's cookie store must match the cookie handed to CookieManager,
 * both before and after autoLogin renews it. Two more tests check that off-site links leave the
 * page and that location is granted only by the user's answer in a dialog.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.ShareToSnsActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.entity.ShareToSnsEntity;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The in-app web page: the session cookie handed to it, and what its script's calls to "kuaiba_client" do. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	/** A call the page's script makes on the bridge. */
	private static Object js(Object bridge, String name, String... args) throws Exception {
		// getMethods lists public methods only, inherited ones included. The first method with
		// this name is called, so overloads are not told apart and a wrong argument count throws
		// IllegalArgumentException.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				// The cast to Object[] passes the strings as separate arguments rather than as one
				// array.
				return m.invoke(bridge, (Object[]) args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void pageGetsTheSessionCookieAndItsScriptCallsAct() throws Exception {
		MineSupport.login("13611000041");
		String url = AppTest.server().baseUrl() + "h5/page/act-newuser.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("key_edit_item", "新人有礼").putExtra("key_webview_url", url);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webActivity_loading);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The page must carry the same session that the HTTP client got at login.
		assertEquals(session(), CookieManager.getInstance().getCookie(url));
		Object bridge = shadowOf(web).getJavascriptInterface("kuaiba_client");

		JSONObject info = JSON.parseObject((String) js(bridge, "getInfo"));
		assertEquals("android", info.getString("os"));
		assertEquals("aliPay", info.getString("payMethod")); // no WeChat app here
		assertEquals("1.0", info.getString("version"));

		// the pay stand-ins: Alipay answers unpaid, WeChat is not installed
		js(bridge, "invokePay", "aliPay", "orderInfo", "payDone");
		// The Alipay result arrives later, so the test waits for the javascript: URL that names
		// the callback with an empty result.
		AppTest.waitFor(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:payDone('aliPay','')"));
		js(bridge, "invokePay", "wxPay", "{\"prepayid\":\"wx1\"}", "payDone");
		// The WeChat answer is loaded at once, with no wait.
		assertEquals("javascript:payDone('wxPay','-3')", shadowOf(web).getLastLoadedUrl());

		// a fresh session from the server, handed to the page and its cookies
		String before = session();
		js(bridge, "autoLogin", "loggedIn");
		AppTest.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:loggedIn('{\"code\":\"0\""));
		// Renewal must change the session and hand the new one to the cookie manager as well.
		assertTrue(!session().equals(before) && session().equals(CookieManager.getInstance().getCookie(url)));

		js(bridge, "openShare", "分享标题", "分享内容", "http://example.invalid/s", "http://example.invalid/i.png");
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(ShareToSnsActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("分享标题", ((ShareToSnsEntity) share.getSerializableExtra("shareObj")).getShareTitle());
		js(bridge, "goAppMainPage");
		assertEquals(MainTabActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		js(bridge, "routeToRentTab");
		// Routing to the rent tab opens the main tabs on tab 0 and closes the page.
		assertEquals(0, shadowOf(page).getNextStartedActivity().getIntExtra(MainTabActivity.KEY_TAB_ID, -1));
		assertTrue(page.isFinishing());
	}

	@Test
	public void aLinkToAnotherSiteOpensOutsideTheBridgedPage() {
		String url = AppTest.server().baseUrl() + "h5/page/act-newuser.html";
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("key_webview_url", url)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webActivity_loading);
		// A URL on another host is not loaded in the web view; it is handed out as an ACTION_VIEW
		// intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.invalid/other.html");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.invalid/other.html", browser.getDataString());
		// A URL under the server base is loaded in place.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppTest.server().baseUrl() + "h5/page/notice-newyear.html");
		assertEquals(AppTest.server().baseUrl() + "h5/page/notice-newyear.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webActivity_loading);
		final java.util.List<Boolean> answers = new java.util.ArrayList<Boolean>();
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.invalid/",
				(origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs any work the click posted before the answer is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", answers.toString());
	}

	/** The session cookie the app's HTTP client holds. */
	private static String session() {
		// Returns KBSID=value, the form compared with CookieManager's cookie string, or null when
		// there is no such cookie.
		for (Cookie c : HttpHelper.getCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
			if (c.getName().equals("KBSID")) {
				return "KBSID=" + c.getValue();
			}
		}
		return null;
	}
}

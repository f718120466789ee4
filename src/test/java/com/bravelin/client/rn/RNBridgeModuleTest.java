/*
 * Tests RNBridgeModule the way the JS side reaches it: invoke passes an action name, a params
 * string and a JsPromise to invokeFunc, while postApi is called directly. The module is taken from
 * the current React context, which appears once module() has built MainTabActivity; module() does
 * that once per test. Effects are read from intents started on the application's shadow, from
 * dialogs, from log lines under the ReactNativeJS tag and from the server. The login helpers post
 * with a plain HttpURLConnection, outside the app's cookie store, so the app learns of that
 * session only through what a test saves in AppPreferences.
 */
package com.bravelin.client.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.CouponActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.MessageToDriverActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.fragment.OrderFragment;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Tab 0 and the bridge module, called as JS calls it: an action, its params and a Promise. */
@RunWith(RobolectricTestRunner.class)
public class RNBridgeModuleTest {

	/** What JS gets back. */
	static class JsPromise implements Promise {
		/**
		 * Set by resolve; a resolve with null leaves it null, so done() would never report that
		 * call.
		 */
		Object value;
		/**
		 * Set by either reject overload; the message and the throwable are dropped because the
		 * tests compare only the code.
		 */
		String code;

		public void resolve(Object v) {
			value = v;
		}

		public void reject(String c, String message) {
			code = c;
		}

		public void reject(String c, Throwable e) {
			code = c;
		}

		/**
		 * Used as a polling condition, since many actions settle asynchronously after invoke
		 * returns.
		 */
		boolean done() {
			return value != null || code != null;
		}
	}

	/**
	 * JUnit makes a new instance per test, so this is null at the start of every test and each
	 * test gets its own main screen.
	 */
	private MainTabActivity tabs;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	/** The module of the React instance that the rent tab starts. */
	private RNBridgeModule module() {
		if (tabs == null) {
			// The rent tab creates the React instance, so the screen must exist before the module
			// can be looked up.
			tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
			// Drops intents the start-up itself started, so a test reading the next started
			// activity sees only what the module started.
			shadowOf(app).clearNextStartedActivities();
		}
		// getCurrentReactContext gives null until the instance has been created, and this chain
		// would then throw.
		return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
				.getNativeModule(RNBridgeModule.class);
	}

	private JsPromise invoke(String action, String params) {
		JsPromise p = new JsPromise();
		// invoke does not wait: synchronous actions have settled by the time it returns, and
		// asynchronous ones need a waitFor on the promise.
		module().invokeFunc(action, params, p);
		return p;
	}

	private boolean emitted(String event, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
			// The event name is followed by no closing bracket, so it also matches longer event
			// names that start with it, and an empty text matches any line of that event.
			if (item.msg.contains("emit[" + event) && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rentTabHostsIndexContainerAndTellsJsWhenShown() {
		module();
		ReactRootView root = (ReactRootView) tabs.findViewById(R.id.react_rootview);
		assertEquals("IndexContainer", root.getJSModuleName());
		// The four launch options are joined with spaces, so a single assertion checks them all in
		// order.
		assertEquals("kuaiba android 1.0 0", root.getLaunchOptions().getString("opsrc") + " "
				+ root.getLaunchOptions().getString("c") + " " + root.getLaunchOptions().getString("ver") + " "
				+ root.getLaunchOptions().getString("env"));
		// Before tab 0 is clicked, nothing has told JS that the page was shown.
		assertTrue(!emitted("rnPageOnResume", ""));
		((android.view.ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(0).performClick();
		AppTest.run(100);
		assertTrue(emitted("rnPageOnResume", ""));
	}

	@Test
	public void priceContainerOpensInTheReactViewScreen() {
		// The params reach the action as one JSON string.
		invoke("routeToPriceContainer", "{\"orderId\":\"R1\"}");
		Intent next = shadowOf(app).getNextStartedActivity();
		KbReactViewActivity screen = Robolectric.buildActivity(KbReactViewActivity.class, next).setup().get();
		ReactRootView root = (ReactRootView) screen.findViewById(R.id.kb_react_rootview);
		assertEquals("PriceContainer", root.getJSModuleName());
		// The JSON is passed to the screen unchanged as the orderInfo launch option, not parsed
		// into separate fields.
		assertEquals("{\"orderId\":\"R1\"}", root.getLaunchOptions().getString("orderInfo"));
		assertEquals("费用明细", ((TextView) screen.findViewById(R.id.headerTitleView)).getText().toString());
	}

	@Test
	public void postApiResolvesWithTheServersJsonAndLogsInAgainOn304() throws Exception {
		final JsPromise open = new JsPromise();
		// The params are a form-encoded string, which postApi sends as the request body.
		module().postApi("common/area/getOpenCounty.json", "openCountyVersion=v0", open);
		AppTest.waitFor(open::done);
		assertEquals("0", ((ReadableMap) open.value).getString("code"));
		// The answer reaches JS as a ReadableMap, so nested data is read with getMap.
		assertEquals("v1", ((ReadableMap) open.value).getMap("data").getString("openCountyVersion"));

		// a stored login whose session has ended: logged in again silently, the request resent
		JSONObject user = login("13700000013");
		// Only uid and token are saved, which is all a stored login holds here; clearing the
		// cookies removes the server session, so the first request cannot succeed as it stands.
		UserInfo info = new UserInfo();
		info.setUid(user.getString("uid"));
		info.setToken(user.getString("token"));
		AppPreferences.saveUserInfo(app, info);
		HttpHelper.getCookieStore(app).clear();
		final JsPromise passengers = new JsPromise();
		module().postApi("user/passenger/queryPassengers.json", "", passengers);
		AppTest.waitFor(passengers::done);
		// Code "0" after the cleared session shows that the request went through in the end, which
		// here means the module logged in again and resent it.
		assertEquals("0", ((ReadableMap) passengers.value).getString("code"));

		// no stored login: the login screen opens; leaving it rejects the request
		AppPreferences.saveUserInfo(app, new UserInfo());
		HttpHelper.getCookieStore(app).clear();
		// Drains earlier for-result starts, so the peek below sees only the login opened by this
		// request.
		while (shadowOf(tabs).getNextStartedActivityForResult() != null) {
		}
		final JsPromise rejected = new JsPromise();
		module().postApi("user/passenger/queryPassengers.json", "", rejected);
		// The login screen is started asynchronously, after the request has failed, so the test
		// waits for it to appear.
		AppTest.waitFor(() -> shadowOf(tabs).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled login result with no data must settle the pending promise by rejecting it
		// rather than leave it waiting.
		shadowOf(tabs).receiveResult(login, Activity.RESULT_CANCELED, null);
		AppTest.waitFor(rejected::done);
		assertEquals("12", rejected.code);
	}

	@Test
	public void urlsGetTheServerBaseAndTheCommonQuery() {
		JsPromise api = invoke("apiUrl", "user/bcLine/hotLines.json?locKey=common");
		// Only a prefix is compared, because the did value at the end differs from one device to
		// another.
		assertTrue(((String) api.value).startsWith("http://127.0.0.1:18080/user/bcLine/hotLines.json?locKey=common"
				+ "&opsrc=kuaiba&c=android&ver=1.0&env=0&did="));
		JsPromise h5 = invoke("h5Url", "page/act-rent.html?a=1");
		// h5Url puts "h5/" before the page and keeps the page's own query before the common one.
		assertTrue(((String) h5.value).startsWith("http://127.0.0.1:18080/h5/page/act-rent.html?a=1&opsrc=kuaiba&c=android"));

		invoke("openUrl", "page/act-rent.html");
		assertTrue(webUrl().startsWith("http://127.0.0.1:18080/h5/page/act-rent.html?opsrc=kuaiba&c=android"));
		invoke("routeToOrderDetail", "R7");
		// The ".*" skips the common query between opsrc and the order id, and the route appends
		// hide_header=1 last.
		assertTrue(webUrl().matches("http://127.0.0.1:18080/h5//rent/order\\?opsrc=kuaiba.*&orderid=R7&hide_header=1"));
		invoke("routeToOrderPay", "R7");
		assertTrue(webUrl().matches("http://127.0.0.1:18080/h5//rent/pay\\?opsrc=kuaiba.*&orderid=R7&hide_header=1"));
	}

	private String webUrl() {
		// Each call takes the next started intent from the queue, so calls must follow the order
		// in which the routes were invoked.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("key_webview_url");
	}

	@Test
	public void messageToDriverComesBackToJsAsAnEvent() {
		invoke("routeToMessagePage", "在东门等");
		MessageToDriverActivity screen = Robolectric.buildActivity(MessageToDriverActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		EditText text = (EditText) screen.findViewById(R.id.et_message);
		// The text given to the route fills the field when the screen opens.
		assertEquals("在东门等", text.getText().toString());
		// The counter shows characters typed over the limit, so four characters give 4/50.
		assertEquals("4/50", ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
		// new char[60] holds sixty NUL characters; replacing them makes a 60-character text, and
		// the counter stopping at 50/50 shows the field keeps 50.
		text.setText(new String(new char[60]).replace('\0', '快'));
		assertEquals("50/50", ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
		text.setText("请在北门等我");
		screen.findViewById(R.id.bt_message_ok).performClick();
		AppTest.run(100);
		assertTrue(screen.isFinishing());
		// The message reaches JS as an event whose logged payload holds lvMessage, not as a
		// promise result.
		assertTrue(emitted("notifyDriverLvMsg", "lvMessage=请在北门等我"));
		// the message goes to this app alone
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast has its package set to this app, so other apps do not receive it.
		assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
	}

	@Test
	public void postApiSendsAValueThatHoldsAnEqualsSign() {
		final JsPromise sent = new JsPromise();
		// The value holds both '=' and '+'. The server recording "1+1=2" exactly shows that the
		// string was split at its first '=' and that '+' was not taken as a space.
		module().postApi("area/logUnknownKeyWord.json", "keyWord=1+1=2", sent);
		AppTest.waitFor(sent::done);
		assertEquals("0", ((ReadableMap) sent.value).getString("code"));
		assertTrue(AppTest.server().unknownKeywords().contains("1+1=2"));
	}

	@Test
	public void routesOpenTheOrderTabsCouponsAndDialer() {
		invoke("routeToOrderList", "");
		Intent orders = shadowOf(app).getNextStartedActivity();
		// routeToOrderList opens the main screen on tab 2 with the rent sub-tab key, the same
		// extras the order test delivers with newIntent.
		assertEquals(2, orders.getIntExtra(MainTabActivity.KEY_TAB_ID, -1));
		assertEquals("tab_rent_orders", orders.getStringExtra(OrderFragment.TAB_KEY));
		invoke("routeToRentTab", "");
		assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra(MainTabActivity.KEY_TAB_ID, -1));

		String coupon = "{\"flag\":201,\"orderType\":1,\"startCounty\":\"北京\",\"startPoi\":\"北京西站\",\"arriveCounty\":\"天津\","
				+ "\"arrivePoi\":\"天津站\",\"orderPrice\":\"120\",\"startTime\":1800000000000,\"endTime\":1800003600000,\"couponId\":\"\"}";
		invoke("routeToCouponPage", coupon);
		// With no stored login, the coupon route opens the login screen instead of the coupons.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		UserInfo info = new UserInfo();
		info.setUid("u1");
		info.setToken("t1");
		// Any non-empty uid and token count as logged in for this route; the server is not asked.
		AppPreferences.saveUserInfo(app, info);
		invoke("routeToCouponPage", coupon);
		Intent coupons = shadowOf(app).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), coupons.getComponent().getClassName());
		assertEquals(201, coupons.getIntExtra("flag", 0));
		// The JSON numbers come through as typed extras: flag as an int, endTime as a long.
		assertEquals(1800003600000L, coupons.getLongExtra("endTime", 0));

		invoke("makePhoneCall", "4005550100");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_positive).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		// The makePhoneCall action dials with ACTION_CALL after the dialog's positive button,
		// while the order tab's hotline uses ACTION_VIEW.
		assertEquals("android.intent.action.CALL tel:4005550100", dial.getAction() + " " + dial.getData());
	}

	@Test
	public void locationResolvesTheFixOrRejectsWithTheErrorCode() {
		JsPromise none = invoke("getCurrentLocation", "");
		AppTest.waitFor(none::done);
		// With none of the location properties set, the promise is rejected with code "13".
		assertEquals("13", none.code);
		// The location source reads these system properties, so setting them supplies a position
		// and a city.
		System.setProperty("amap.lat", "39.8946");
		System.setProperty("amap.lng", "116.322");
		System.setProperty("amap.city", "北京市");
		try {
			JsPromise fix = invoke("getCurrentLocation", "");
			AppTest.waitFor(fix::done);
			assertEquals("39.8946 116.322 北京市", ((ReadableMap) fix.value).getString("lat") + " "
					+ ((ReadableMap) fix.value).getString("lng") + " " + ((ReadableMap) fix.value).getString("city"));
		} finally {
			System.clearProperty("amap.lat");
			System.clearProperty("amap.lng");
			System.clearProperty("amap.city");
		}
	}

	/** Logs a user in on the server directly (an earlier session of the app) and answers its user info. */
	private static JSONObject login(String phone) throws Exception {
		// The body is built by hand and not URL-encoded, which holds here only because the phone
		// numbers are digits.
		post("user/user/sendVerifyCode.json", "account=" + phone + "&type=5");
		// The data object holds the uid and token the server gave this session.
		return post("user/kbUser/verifyCodeLogin.json", "account=" + phone + "&code="
				+ AppTest.server().lastCode(phone)).getJSONObject("data");
	}

	private static JSONObject post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppTest.server().baseUrl() + path).openConnection();
		// setDoOutput makes HttpURLConnection send a body, so the request goes out as POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The output stream is closed before the response is read, which ends the request body.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// getInputStream throws for error statuses, so a failed call shows up as an exception in
		// the test; readAllBytes needs Java 9 or later.
		return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}
}

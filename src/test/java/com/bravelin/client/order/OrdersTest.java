/*
 * Drives the order tab of MainTabActivity, the order detail screen and the e-ticket screen under
 * Robolectric, checking both what the screens show and what the server recorded through
 * AppTest.server(). Each test logs in its own phone number through the app's own HTTP client, so
 * the cookie store and the saved UserInfo are the ones the screens read. It then books orders with
 * createOrder on the run that run() names, and opens the screens to act on them. The helpers
 * depend on one another in a fixed order: post needs the server touched in startServer, login
 * needs post, and createOrder needs a logged-in session.
 */
package com.bravelin.client.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.ETicketActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.OrderDetailActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.fragment.OrderFragment;
import com.bravelin.client.rn.KbReactViewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** My orders (tab 2): the order lists, the order detail and the e-ticket against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@BeforeClass
	public static void startServer() {
		// Runs once before any test in the class, so every helper and test below can rely on
		// AppTest.server() and the base URL the client posts to.
		AppTest.server();
	}

	/** Posts through the app's own client (its cookie store) and waits for the answer. */
	static JSONObject post(String path, Object... kv) {
		// The application context carries the shared cookie store, so a session opened here is the
		// one the screens use afterwards.
		Context app = RuntimeEnvironment.getApplication();
		RequestParams p = HttpHelper.createDefaultParams(app);
		// Keys sit at even indexes and values at odd ones, e.g. ("account", phone, "type", 5) puts
		// account at i=0 and type at i=2; an odd-length array throws at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) {
			// String.valueOf turns non-string values such as the int 5 into "5" before they are
			// put.
			p.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		// An AtomicReference carries the answer from the response callback to the polling loop,
		// which may run on different threads.
		final AtomicReference<JSONObject> out = new AtomicReference<JSONObject>();
		HttpHelper.post(app, path, p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject response) {
				// Only a successful JSON-object answer sets the reference; a failure or a
				// non-object body leaves it null, so the wait below never sees its condition met.
				out.set(response);
			}
		});
		// The client answers asynchronously, so the helper blocks here and callers get a parsed
		// answer, not a pending request.
		AppTest.waitFor(() -> out.get() != null);
		return out.get();
	}

	/** Logs in with an SMS code as the phone login screen does and saves the user as it does. */
	static UserInfo login(String phone) throws Exception {
		// A verify code is requested first; the server keeps the last one per phone, which the
		// next line reads back instead of receiving an SMS.
		post("user/user/sendVerifyCode.json", "account", phone, "type", 5);
		JSONObject r = post("user/kbUser/verifyCodeLogin.json", "account", phone, "code", AppTest.server().lastCode(phone));
		// The login answer's data field is parsed into the same bean the app stores, so the saved
		// user matches a real login.
		UserInfo user = JSON.parseObject(r.getString("data"), UserInfo.class);
		// Saving the user is what makes the screens treat the app as logged in; the session cookie
		// alone is not enough.
		AppPreferences.saveUserInfo(RuntimeEnvironment.getApplication(), user);
		return user;
	}

	/** Tomorrow's 09:00 run of line L1 (北京西站 → 天津站). */
	static String run() {
		// The date is the current time plus 86,400,000 ms, which is 24 hours, formatted yyyyMMdd.
		// Each call reads the clock again, so calls in one test agree only while they fall on the
		// same day.
		return "L1_" + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L)) + "_0900";
	}

	static String createOrder(String phone, String names, String cards) {
		// Names and cards are comma-joined lists matched by position, e.g. "张三,李四" with CARD + ","
		// + CARD2 books two passengers on one order.
		JSONObject r = post("newOrder/createOrder.json", "lineBcId", run(), "pName", names,
				"pId", cards, "phone", phone);
		// optJSONObject gives null when the answer has no data object, which makes this line throw
		// a NullPointerException; a data object without an orderId gives an empty string.
		return r.optJSONObject("data").optString("orderId");
	}

	/**
	 * Two distinct ID card numbers, so a two-passenger order holds two different passengers.
	 */
	static final String CARD = "110101199003077774";
	static final String CARD2 = "110101198505121232";

	/** The order tab's sub-tab fragment: 0 rent, 1 bus tickets. */
	static Fragment child(MainTabActivity tabs, int index) {
		// The order tab's fragment is found by its tag, and the sub-tab by its index in the child
		// manager's list. This fails before the order tab has been shown, because the fragment
		// does not exist yet.
		return tabs.getSupportFragmentManager().findFragmentByTag("我的订单").getChildFragmentManager().getFragments().get(index);
	}

	static TextView text(View root, int id) {
		return (TextView) root.findViewById(id);
	}

	@Test
	public void busTicketListShowsTheOrderAndCancelsIt() throws Exception {
		String phone = "13911110001";
		login(phone);
		// The seat count is read before booking, so the booking can be shown to take one seat and
		// the cancel to give it back.
		int free = AppTest.server().seatsLeft(run());
		String orderId = createOrder(phone, "张三", CARD);
		assertEquals(free - 1, AppTest.server().seatsLeft(run()));
		// Just refreshed, so onResume skips its reload: a second answer would replace the row that is cancelled.
		AppPreferences.setOrderlistRefreshTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis() / 1000);

		// setup() runs the activity through create, start and resume, so the tab bar exists before
		// it is clicked.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		tabs.findViewById(R.id.tv_bus_ticket).performClick();
		final ListView list = (ListView) child(tabs, 1).getView().findViewById(R.id.pullview);
		// The list always holds a footer row, so a count above 1 means at least one order has
		// arrived.
		AppTest.waitFor(() -> list.getAdapter().getCount() > 1);
		// The row is built fresh from the adapter's current data rather than read from the views
		// on screen, so it reflects the latest answer.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("等待支付", text(row, R.id.myorder_trainstatus).getText().toString());
		row.findViewById(R.id.btn_left).performClick();
		// The cancel button asks for confirmation first; the request is sent only from the
		// dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// The server's status is awaited before the list is checked, because the list's new text
		// depends on the request having completed.
		AppTest.waitFor(() -> "5".equals(AppTest.server().order(orderId).getString("status")));
		AppTest.waitFor(() -> "已取消".equals(text(list.getAdapter().getView(0, null, list), R.id.myorder_trainstatus).getText().toString()));
		// The cancel must free the seat the booking took, bringing the count back to its value
		// before createOrder.
		assertEquals(free, AppTest.server().seatsLeft(run()));
		row = list.getAdapter().getView(0, null, list);
		assertEquals("已取消", text(row, R.id.myorder_trainstatus).getText().toString());
		assertEquals("重新购票", text(row, R.id.btn_full).getText().toString());
	}
	/** Scrolls the list to its end until the footer says there is no more, then pulls to refresh and scrolls again. */
	static void pageToTheEndRefreshAndPageAgain(Fragment orders, int all, int firstPage) {
		// Both sub-tabs use the same ids for their list and footer, so this helper serves the rent
		// list and the bus list alike.
		ListView list = (ListView) orders.getView().findViewById(R.id.pullview);
		TextView footer = (TextView) list.findViewById(R.id.loadstate_tv);
		// The first answer must be shown, i.e. more rows than the lone footer, before paging
		// starts.
		AppTest.waitFor(() -> list.getCount() > 1);
		// The list loads twice at start; letting a second of tasks run lets that second load
		// finish, so it cannot reset the list while paging.
		AppTest.run(1000);
		AppTest.waitFor(() -> {
			// Selecting the last row is what asks for the next page. It is repeated on every poll,
			// because each page that arrives moves the end of the list again.
			list.setSelection(list.getCount() - 1);
			// The end is reached when the rows equal all orders plus the footer and the footer
			// shows the no-more text, e.g. 11 orders give 12 rows.
			return list.getCount() == all + 1 && footer.getText().toString().equals(orders.getString(R.string.str_nomore));
		});
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(orders.getView().findViewById(R.id.refresh_view), "mListener")).onRefresh();
		// After a refresh only the first page plus the footer must remain, e.g. 10 + 1, which
		// shows that the refresh replaced the rows instead of appending to them.
		AppTest.waitFor(() -> list.getCount() == firstPage + 1);
		// Paging after the refresh must reach every order again; if the list still held the old
		// page number, it would stop short or repeat rows.
		AppTest.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getCount() == all + 1;
		});
	}

	@Test
	public void loadMoreFetchesTheSecondPageThoughTheListLoadsTwiceAtStartAndAgainAfterARefresh() throws Exception {
		String phone = "13911110002";
		login(phone);
		// Eleven orders with a page of 10, as the call below passes, leave exactly one order for
		// the second page.
		for (int i = 0; i < 11; i++) {
			createOrder(phone, "张三", CARD);
		}
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		tabs.findViewById(R.id.tv_bus_ticket).performClick();
		pageToTheEndRefreshAndPageAgain(child(tabs, 1), 11, 10);
	}

	@Test
	public void rentListLoadsItsSecondPageAgainAfterARefresh() throws Exception {
		// The seeded account is logged in first so that it exists on the server; the second login
		// leaves the new phone as the saved user the app shows.
		login("13800138000");
		login("13911110007");
		// Seventeen rides against a first page of 15 leave two for the second page.
		AppTest.server().copyRentOrders("13800138000", "13911110007", 17);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		pageToTheEndRefreshAndPageAgain(child(tabs, 0), 17, 15);
	}

	@Test
	public void orderTabShowsRentFirstSwitchesSubTabsAndCallsTheHotline() throws Exception {
		login("13911110003");
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity tabs = controller.get();
		ViewGroup tabBar = (ViewGroup) tabs.findViewById(R.id.tablayout);
		tabBar.getChildAt(2).performClick();
		// Fragment switches are committed asynchronously, so tasks are run before visibility is
		// checked.
		AppTest.run(300);
		assertTrue(child(tabs, 0).isVisible() && !child(tabs, 1).isVisible());
		tabs.findViewById(R.id.tv_bus_ticket).performClick();
		AppTest.run(300);
		assertTrue(child(tabs, 1).isVisible() && !child(tabs, 0).isVisible());

		// another screen sends the user back to a given sub-tab (as RNBridgeModule's route to the rent orders)
		tabBar.getChildAt(1).performClick();
		// newIntent delivers the intent to the running activity, as when a screen started later
		// routes back to MainTabActivity.
		controller.newIntent(new Intent(tabs, MainTabActivity.class).putExtra(MainTabActivity.KEY_TAB_ID, 2)
				.putExtra(OrderFragment.TAB_KEY, "tab_rent_orders"));
		AppTest.run(300);
		assertTrue(child(tabs, 0).isVisible() && !child(tabs, 1).isVisible());

		// The hotline button sits in the header of the order tab, the parent of the sub-tab
		// fragments, not in a sub-tab.
		child(tabs, 0).getParentFragment().getView().findViewById(R.id.headerRightButtonImg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// The dial intent is started only after the dialog is confirmed; here it uses ACTION_VIEW
		// with a tel: URI, so no call permission is needed.
		Intent dial = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:4005550100", dial.getDataString());
	}

	@Test
	public void rentListShowsTheRidesAndOpensTheReactOrderPage() throws Exception {
		login("13800138000"); // the seed gives this account two rides
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		final ListView list = (ListView) child(tabs, 0).getView().findViewById(R.id.pullview);
		// Two rides plus the footer give 3 rows.
		AppTest.waitFor(() -> list.getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		// The start place is shown with two leading spaces, and the check compares the text with
		// them included.
		assertEquals("  北京西站", text(row, R.id.tv_start_poi).getText().toString());
		assertEquals("¥88", text(row, R.id.tv_amount).getText().toString());
		// A tap is simulated with the row built above at position 0; the opened screen is read
		// from the activity's queue of started intents.
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(KbReactViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("OrderContainer", next.getStringExtra("key_component_name"));
		// The first entry of the server's ride list must be the order of the first row, so the IDs
		// must match.
		String orderId = AppTest.server().user("13800138000").getJSONArray("rentOrders").getJSONObject(0).getString("orderId");
		assertEquals(orderId, next.getStringExtra("orderId"));
		// Building the React screen from that intent checks that it starts with the extras the
		// list sends.
		Robolectric.buildActivity(KbReactViewActivity.class, next).setup();
	}

	@Test
	public void detailShowsThePassengersAndRefundsAnIssuedTicket() throws Exception {
		String phone = "13911110004";
		login(phone);
		String orderId = createOrder(phone, "张三,李四", CARD + "," + CARD2);
		// Marking the order paid on the server lets the detail screen show an issued ticket with
		// its passengers.
		AppTest.server().setOrderPaid(orderId);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("orderid", orderId)).setup().get();
		final TextView status = (TextView) detail.findViewById(R.id.orderdetail_paystatus);
		// The detail loads asynchronously; an empty status means the answer has not been shown
		// yet.
		AppTest.waitFor(() -> status.getText().length() > 0);
		assertEquals("出票成功", status.getText().toString());
		ListView persons = (ListView) detail.findViewById(R.id.listview_passenger);
		assertEquals(2, persons.getCount());
		View row = persons.getAdapter().getView(1, null, persons);
		assertEquals("李四", text(row, R.id.myorder_name).getText().toString());
		// The ticket check button is visible on the passenger row of an issued ticket.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_tiket_check).getVisibility());

		detail.findViewById(R.id.btn_top_action).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_refund).performClick();
		// The server's status is awaited first, then tasks run so the screen can apply the answer
		// before its text is read.
		AppTest.waitFor(() -> "13".equals(AppTest.server().order(orderId).getString("status")));
		AppTest.run(200);
		assertEquals("已申请退票", status.getText().toString());
		detail.onBackPressed();
		// Leaving the detail must set RESULT_OK; the result code read here is the one the detail
		// set before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void eTicketPageDrawsTheBarcodeOfTheTappedPassenger() throws Exception {
		String phone = "13911110005";
		login(phone);
		String orderId = createOrder(phone, "张三,李四", CARD + "," + CARD2);
		AppTest.server().setOrderPaid(orderId);
		// E-ticket index 1 belongs to the second passenger, 李四, who is tapped below.
		String ticket = AppTest.server().order(orderId).getJSONArray("eTickets").getString(1);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("orderid", orderId)).setup().get();
		final ListView persons = (ListView) detail.findViewById(R.id.listview_passenger);
		AppTest.waitFor(() -> persons.getCount() == 2);
		persons.getAdapter().getView(1, null, persons).findViewById(R.id.btn_tiket_check).performClick();

		// The started intent is not run by Robolectric, so the e-ticket screen is built from it by
		// hand.
		ETicketActivity page = Robolectric.buildActivity(ETicketActivity.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		AppTest.run(300);
		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// The pager opens on page 1, the page of the tapped passenger.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(page.findViewById(R.id.tv_scan_up).isShown() && !page.findViewById(R.id.tv_scan_down).isShown());
		View shown = null;
		// The pager's children are not kept in page order, so the page is found by the passenger
		// name it shows; if no page matches, shown stays null and the next line throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if ("李四".equals(text(pager.getChildAt(i), R.id.tv_name).getText().toString())) {
				shown = pager.getChildAt(i);
			}
		}
		Bitmap bars = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imv_barCode)).getDrawable()).getBitmap();
		int[] pixels = new int[bars.getWidth() * bars.getHeight()];
		// getPixels copies the ARGB pixels row by row, using the bitmap width as the stride.
		bars.getPixels(pixels, 0, bars.getWidth(), 0, 0, bars.getWidth(), bars.getHeight());
		// ZXing needs luminance, so the pixels are wrapped in RGBLuminanceSource, thresholded by
		// HybridBinarizer and decoded by MultiFormatReader. MultiFormatReader tries every format
		// it supports.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)));
		// The decoded text must be exactly the ticket string from the server, which proves the
		// barcode was drawn for the tapped passenger.
		assertEquals(ticket, new MultiFormatReader().decode(image).getText());
	}

	@Test
	public void loggedOutTheOrderListsOpenLoginAndShowTheOrdersAfterIt() throws Exception {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// With no saved user, starting the main screen opens the login screen at once.
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		tabs.findViewById(R.id.tv_bus_ticket).performClick();
		AppTest.run(300);
		View bus = child(tabs, 1).getView();
		// Logged out, the bus list is hidden and a status view with an action button is shown in
		// its place.
		assertTrue(!bus.findViewById(R.id.pullview).isShown());
		// The started-activity queue is drained so that no intent from start-up remains in it.
		while (shadowOf(tabs).getNextStartedActivity() != null) {
			// the rent sub-tab opened the login screen at its first start too
		}
		// Several status views share the button id, so a plain findViewById could return a hidden
		// one; clickShown clicks only the one on screen.
		assertTrue(clickShown(bus, R.id.but_action));
		ShadowActivity.IntentForResult toLogin = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());

		String phone = "13911110006";
		// The login and the order are done before the result is handed back, so the reload that
		// RESULT_OK starts finds one order.
		login(phone);
		createOrder(phone, "张三", CARD);
		shadowOf(tabs).receiveResult(toLogin.intent, Activity.RESULT_OK, new Intent());
		final ListView list = (ListView) bus.findViewById(R.id.pullview);
		// One order plus the footer make 2 rows, and the list must be shown again.
		AppTest.waitFor(() -> list.isShown() && list.getCount() == 2);
	}

	/** Clicks the shown view with this id (the status views repeat their button ids). */
	static boolean clickShown(View v, int id) {
		// The search is depth-first and checks a view before its children. performClick returns
		// false when the view has no click listener, and the search then goes on to later views.
		if (v.getId() == id && v.isShown()) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickShown(((ViewGroup) v).getChildAt(i), id)) {
					return true;
				}
			}
		}
		// False when no shown view with the id is found or none of them handled the click.
		return false;
	}
}

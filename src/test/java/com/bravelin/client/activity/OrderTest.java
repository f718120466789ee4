/*
 * Walks a ticket purchase end to end against the test server: login and saved passengers, picking
 * a run, filling the order form through its picker screens, submitting, and paying by Alipay or
 * through the WeChat callback. Each test logs in with its own phone number, so orders and
 * passengers do not leak between tests. Screens talk to each other only through started intents,
 * so helpers pull the next started intent and start it by hand, and return picker results to the
 * form with receiveResult. Network replies arrive asynchronously, so every read of the UI first
 * waits on a condition with AppTest.waitFor.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.PrePayEntity;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.wxapi.WXPayEntryActivity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Order form, payment and the WeChat pay callback, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * 86400000 ms is one day, so this is the date string of tomorrow in yyyy-MM-dd, as the run ids
	 * and form extras use it.
	 */
	private static final String TOMORROW =
			new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@Test
	public void pickRunFillFormSubmitAndSeeAmount() {
		// Login saves the user in AppPreferences first, so the passengers below are added to this
		// account.
		login("13700000081");
		addPassenger("张三", "110101199003070011");
		addPassenger("李四", "110101199204150026");

		LinelistActivity lines = start(LinelistActivity.class, new Intent()
				.putExtra("startStation", "北京西站").putExtra("endStation", "天津站").putExtra("startDate", TOMORROW));
		final ExpandableListView list = (ExpandableListView) lines.findViewById(R.id.pexplistview);
		// The run list loads from the server, so wait until its first group has been expanded.
		AppTest.waitFor(() -> list.isGroupExpanded(0));
		// The flat position counts group rows and child rows together; subtracting the first
		// visible position turns it into the index of the child view on screen.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// The click starts the order form through an intent; next() takes that intent so the form
		// can be started with the same extras.
		EditOrderActivity form = start(EditOrderActivity.class, next());
		// Run ids are the line, the date without dashes and the departure time, so the first child
		// clicked is tomorrow's 07:00 run of L1.
		String lineBcId = "L1_" + TOMORROW.replace("-", "") + "_0700";
		// The seat count is read before submitting, so the drop by two can be checked after the
		// order is created.
		int seats = AppTest.server().seatsLeft(lineBcId);

		// two saved passengers, the second as ticket taker, the first insurance product, the discount coupon
		form.findViewById(R.id.tv_add_passenger).performClick();
		SelectorContactsActivity selector = start(SelectorContactsActivity.class, next());
		ListView contacts = (ListView) selector.findViewById(R.id.lv_selector_addpassenger_content);
		AppTest.waitFor(() -> contacts.getChildCount() == 2);
		// Both saved passengers are ticked; their order here follows the order they were added in.
		clickRow(contacts, 0);
		clickRow(contacts, 1);
		selector.findViewById(R.id.btn_ok_scrolled).performClick();
		returnResult(form, selector);
		// Two passengers at 35.5 each: 2 × 35.5 = 71.
		assertEquals("71", text(form, R.id.tv_totalprice));

		form.findViewById(R.id.tv_taker).performClick();
		SelectorContactsActivity takers = start(SelectorContactsActivity.class, next());
		ListView takerList = (ListView) takers.findViewById(R.id.lv_selector_addpassenger_content);
		AppTest.waitFor(() -> takerList.getChildCount() == 2);
		clickRow(takerList, 1);
		returnResult(form, takers);
		// The taker picker reuses the contact list; row 1 is the second passenger added.
		assertEquals("李四", text(form, R.id.tv_taker));

		form.findViewById(R.id.tv_insurance).performClick();
		InsuranceActivity insurance = start(InsuranceActivity.class, next());
		ListView products = (ListView) insurance.findViewById(R.id.listview_insurance);
		AppTest.waitFor(() -> products.getChildCount() > 1);
		clickRow(products, 0);
		returnResult(form, insurance);
		// Choosing the first insurance product raises the total from 71 to 77, 6 more for the two
		// passengers together.
		assertEquals("77", text(form, R.id.tv_totalprice));

		form.findViewById(R.id.tv_coupon).performClick();
		CouponActivity coupons = start(CouponActivity.class, next());
		ListView couponList = (ListView) coupons.findViewById(R.id.listview_coupon);
		AppTest.waitFor(() -> couponList.getChildCount() == 3);
		clickRow(couponList, 2); // header row "no coupon", then 立减 5 yuan, then 8.5 折 (at most 20)
		returnResult(form, coupons);
		assertEquals("新人折扣券", text(form, R.id.tv_coupon));
		// 66.35 follows from the discount taken off the 71 of tickets only: 71 × 0.85 = 60.35,
		// plus the 6 of insurance; the 10.65 taken off stays under the cap of 20.
		assertEquals("66.35", text(form, R.id.tv_totalprice));
		// reopened, the picker shows that coupon chosen, not "no coupon"
		form.findViewById(R.id.tv_coupon).performClick();
		CouponActivity again = start(CouponActivity.class, next());
		AppTest.waitFor(() -> ((ListView) again.findViewById(R.id.listview_coupon)).getChildCount() == 3);
		// findViewById returns the first checkbox, the one of the "no coupon" header row, so it
		// must be unchecked when the coupon is the one chosen.
		assertFalse(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
		again.finish();

		form.findViewById(R.id.btn_submit).performClick();
		// Submitting posts the order and the form finishes once the server has answered; the pay
		// screen is started with the new order id.
		AppTest.waitFor(() -> form.isFinishing());
		Intent payIntent = next();
		String orderId = payIntent.getStringExtra("orderId");
		JSONObject order = AppTest.server().order(orderId);
		assertEquals(2, order.getJSONArray("orderpersons").size());
		// Creating the order takes one seat per passenger from the run, so the count falls by
		// exactly two.
		assertEquals(seats - 2, AppTest.server().seatsLeft(lineBcId));
		// The server stores the amount the form computed, insurance and coupon included.
		assertEquals("66.35", order.getString("paymoney"));
		assertEquals("李四", order.getString("buypersonname"));

		OrderPayActivity pay = start(OrderPayActivity.class, payIntent);
		AppTest.waitFor(() -> text(pay, R.id.tv_totalprice).length() > 0);
		// The pay page loads the order by id again and shows the same amount with its label.
		assertEquals("总计：66.35元", text(pay, R.id.tv_totalprice));
		assertEquals(2, ((ListView) pay.findViewById(R.id.listview_passenger)).getAdapter().getCount());
	}

	@Test
	public void emptyPassengerListIsRefused() {
		login("13700000082");
		EditOrderActivity form = start(EditOrderActivity.class, formIntent());
		form.findViewById(R.id.btn_submit).performClick();
		// The refusal is checked before any request, so 300 ms is enough for the toast to show.
		AppTest.run(300);
		assertEquals("请添加乘客", toast());
		assertFalse(form.isFinishing());
		// No activity was started, so the form did not hand on to the pay page.
		assertNull(next());
	}

	@Test
	public void payWithAlipayUnpaidThenPaid() {
		login("13700000083");
		String orderId = createOrder();
		OrderPayActivity pay = start(OrderPayActivity.class, new Intent().putExtra("orderId", orderId));
		// A countdown starting with "29:" shows the order was loaded and its payment window of
		// under 30 minutes has begun.
		AppTest.waitFor(() -> text(pay, R.id.txt_payorder_timeclock).startsWith("29:"));

		// no WeChat app here
		pay.findViewById(R.id.rl_dabaorder_pay_wechat).performClick();
		// Without WeChat installed, going to pay stops at a toast and makes no server call.
		pay.findViewById(R.id.btn_gopay).performClick();
		assertEquals("您还未安装微信哦！", toast());

		// the Alipay stand-in answers unpaid: the payment is released, the order stays unpaid
		pay.findViewById(R.id.rl_dabaorder_pay_alipay).performClick();
		pay.findViewById(R.id.btn_gopay).performClick();
		// Both fields are read back from the server: paymethod "2" was recorded for the Alipay
		// attempt, and status "1" shows the order still unpaid after the unpaid answer.
		AppTest.waitFor(() -> "2".equals(AppTest.server().order(orderId).getString("paymethod"))
				&& "1".equals(AppTest.server().order(orderId).getString("status")));
		assertFalse(pay.isFinishing());

		// a paid answer: the order detail opens, and shows the order paid once the server has it
		com.alipay.sdk.app.PayTask.setTestResult("resultStatus={9000};memo={};result={}");
		// The finally resets the Alipay answer, so a failing wait cannot leave the paid answer in
		// place for later tests.
		try {
			pay.findViewById(R.id.btn_gopay).performClick();
			AppTest.waitFor(() -> pay.isFinishing());
		} finally {
			com.alipay.sdk.app.PayTask.setTestResult(null);
		}
		assertEquals("订单支付成功", toast());
		AppTest.server().setOrderPaid(orderId); // Alipay's notice to the server
		// The pay page opens the order detail on success; the detail polls until the server
		// reports the order paid.
		OrderDetailActivity detail = start(OrderDetailActivity.class, next());
		AppTest.waitFor(() -> "出票成功".equals(text(detail, R.id.orderdetail_paystatus)));
	}

	/** Recreated from its saved state (the system killed it in the background), the pay page shows the order and counts down. */
	@Test
	public void payPageRecreatedFromSavedStateShowsTheOrder() {
		login("13700000085");
		String orderId = createOrder();
		ActivityController<OrderPayActivity> pay = Robolectric.buildActivity(OrderPayActivity.class,
				new Intent().putExtra("orderId", orderId)).setup();
		AppTest.waitFor(() -> text(pay.get(), R.id.txt_payorder_timeclock).startsWith("29:"));
		// Recreate runs the full teardown and rebuild with saved state, so the page must reload
		// the order from what it saved.
		pay.recreate();
		AppTest.waitFor(() -> text(pay.get(), R.id.txt_payorder_timeclock).startsWith("29:"));
		// The same order id is shown after the rebuild, so the order id was kept across the
		// restart.
		assertEquals(orderId, text(pay.get(), R.id.tv_order_num));
	}

	@Test
	public void wechatPayCallbackCancelsOrConfirmsAndBroadcasts() {
		login("13700000084");
		String orderId = createOrder();
		OrderPayActivity pay = start(OrderPayActivity.class, new Intent().putExtra("orderId", orderId));
		AppTest.waitFor(() -> text(pay, R.id.tv_totalprice).length() > 0);
		// Only extData is needed from the request: the WeChat callback hands it back, and the app
		// finds the order again from it.
		String extData = pay.buildWxPayReq(new PrePayEntity()).extData;
		final List<String> results = new ArrayList<String>();
		// The receiver keeps each broadcast result in arrival order, so results.get(i) matches the
		// i-th callback below.
		LocalBroadcastManager.getInstance(pay).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("result"));
			}
		}, new IntentFilter("wxPayResult"));

		// the user left WeChat's pay screen: the pay page stays for another try
		start(WXPayEntryActivity.class, wechatPayResult(extData, BaseResp.ErrCode.ERR_USER_CANCEL));
		// Cancel is the first result; the pay page stays open so the user can try again.
		waitFor(results, 1);
		assertEquals("cancel", results.get(0));
		assertFalse(pay.isFinishing());

		// a failed payment the server does not hold as paid: its answer is shown, the pay page
		// moves on to the order detail
		start(WXPayEntryActivity.class, wechatPayResult(extData, BaseResp.ErrCode.ERR_COMM));
		waitFor(results, 2);
		assertEquals("fail", results.get(1));
		assertEquals("未查询到支付结果，请稍后在订单中查看", toast());
		assertTrue(pay.isFinishing());
		// The pay page starts the order detail with the order id under the lowercase key
		// "orderid".
		assertEquals(orderId, next().getStringExtra("orderid"));

		// paid (WeChat told the server): confirmed
		AppTest.server().setOrderPaid(orderId);
		// The server already holds the order as paid, so the OK callback ends in the success
		// toast.
		start(WXPayEntryActivity.class, wechatPayResult(extData, BaseResp.ErrCode.ERR_OK));
		waitFor(results, 3);
		assertEquals("ok", results.get(2));
		assertEquals("订单支付成功", toast());
	}

	/** The broadcast of "ok" and "fail" waits a second of the main looper's clock. */
	private static void waitFor(List<String> results, int n) {
		// Each poll moves the main looper on by 200 ms, so the broadcast delayed on that looper
		// fires within a few polls.
		AppTest.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return results.size() == n;
		});
	}

	/** The intent WeChat sends back to the app's pay entry with a pay response. */
	private static Intent wechatPayResult(String extData, int errCode) {
		// The response carries the error code and the extData that tie the callback to this order.
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		resp.extData = extData;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		// WXPayEntryActivity checks for this token key in the bundle before it handles the
		// response.
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
		args.targetClassName = WXPayEntryActivity.class.getName();
		args.content = "weixin://sendresp";
		args.bundle = bundle;
		// MMessageActV2.send starts the target activity in the shadow application; next() takes
		// that started intent so the test can build the activity from it.
		MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
		return next();
	}

	private static void login(String phone) {
		// Type "5" asks for a login code; the server keeps the last code per phone so it can be
		// read back below.
		RequestParams p = new RequestParams("account", phone, "type", "5");
		post("user/user/sendVerifyCode.json", p);
		p = new RequestParams("account", phone, "code", AppTest.server().lastCode(phone), "type", "login");
		// The login reply's "data" is parsed into a UserInfo and saved in AppPreferences, which is
		// how the screens see a logged-in user.
		UserInfo user = JSON.parseObject(post("user/kbUser/verifyCodeLogin.json", p).getString("data"), UserInfo.class);
		AppPreferences.saveUserInfo(RuntimeEnvironment.getApplication(), user);
	}

	private static void addPassenger(String name, String card) {
		// pType "0" is the passenger type both passengers are added with.
		post("user/passenger/addPassenger.json", new RequestParams("pName", name, "pId", card, "pType", "0"));
	}

	/** An order of one passenger on tomorrow's 09:00 L1 run, as EditOrderActivity asks for it. */
	private static String createOrder() {
		// The 09:00 run keeps these orders apart from the 07:00 run whose seats the first test
		// counts.
		RequestParams p = new RequestParams("lineBcId", "L1_" + TOMORROW.replace("-", "") + "_0900",
				"pName", "王五", "pId", "110101198501010033", "phone", "13700000083");
		// The call throws if the post failed, since the empty reply has no "data" object.
		return post("newOrder/createOrder.json", p).getJSONObject("data").getString("orderId");
	}

	private static JSONObject post(String url, RequestParams params) {
		// A one-element array lets the anonymous handler hand the body back to this method.
		final String[] out = new String[1];
		HttpHelper.post(RuntimeEnvironment.getApplication(), url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, String body) {
				out[0] = body;
			}

			@Override
			public void onFailure(int status, Header[] headers, String body, Throwable e) {
				// A failure yields "{}", so callers still get a JSONObject, but one without any of
				// the fields they read.
				out[0] = "{}";
			}
		});
		// Blocks until either callback has run; the HTTP handler delivers on the main looper,
		// which the wait drives.
		AppTest.waitFor(() -> out[0] != null);
		return JSON.parseObject(out[0]);
	}

	/** The extras LinelistActivity hands on for tomorrow's 09:00 L1 run. */
	private static Intent formIntent() {
		// Serializable entities under the keys "line", "lineCommon" and "lineBc", with a price of
		// 35.5 and 40 tickets.
		return new Intent()
				.putExtra("line", JSON.parseObject("{startStation:'北京西站',arriveStation:'天津站',sellBackTicket:true,lineStatus:3}", LineEntity.class))
				.putExtra("lineCommon", JSON.parseObject("{startCity:'北京',arriveCity:'天津',startDate:'" + TOMORROW + "'}", LineCommonEntity.class))
				.putExtra("lineBc", JSON.parseObject("{lineBcId:'L1_" + TOMORROW.replace("-", "") + "_0900',time:'09:00:00',price:35.5,tickets:40}", LineBcEntity.class));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start and resume, so the view tree is ready as soon as the activity
		// returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent next() {
		// Takes the next started activity intent off the application's queue; it gives null when
		// nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void clickRow(ListView list, int position) {
		// getChildAt(position) is right only while the list is scrolled to the top, as all these
		// short lists are.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Hands the finished screen's result back to the form that started it. */
	private static void returnResult(Activity form, Activity done) {
		// A picker only sets its result and finishes after its row is chosen, so a picker still
		// open here fails the test.
		assertTrue(done.isFinishing());
		// Removes the form's pending start-for-result, whose request code receiveResult needs to
		// call the form's onActivityResult.
		Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// The toast is read through its custom view, so only toasts that carry a TextView with id
		// message can be read.
		View v = ShadowToast.getLatestToast().getView();
		return ((TextView) v.findViewById(R.id.message)).getText().toString();
	}
}

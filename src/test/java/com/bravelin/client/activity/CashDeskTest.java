/*
 * Exercises a merchant's cash desk screens against a StubServer shared by the whole class. Before
 * each test the merchant logs in: the test asks the server for a verification code, reads that
 * code back from the server, logs in with it and saves the user as the app does. Screens are
 * chained by building each next activity from the intent the previous one started, and results are
 * returned with receiveResult. The scanner answers with the system property scanner.code, which is
 * cleared after every test. Charges are checked on the server through GatherMoneyLoadingActivity's
 * static tradeNo, which submit waits to see change.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.adapter.CollectionRecordAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CollectionRecord;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.server.StubServer;
import com.erliang.lib.zxing.activity.CaptureActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The cash desk of a merchant user: typed amount, basket, fixed prices, polling, records. */
@RunWith(RobolectricTestRunner.class)
public class CashDeskTest {
	/**
	 * The account that logs in and whose stored record, including its fixed prices, is read back
	 * from the server.
	 */
	private static final String MERCHANT = "13900000000";
	/**
	 * Static and shared, so charges made by earlier tests stay on the server; the records test
	 * therefore checks totals with >= rather than equality.
	 */
	private static StubServer server;
	private Application app;

	@BeforeClass
	public static void startServer() {
		// The returned server lets tests read issued codes, inspect and settle charges, and look
		// up the user record.
		server = AppTest.server();
	}

	/** Logs the merchant in through the server's login endpoints and stores it as the login screens do. */
	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		// Each request starts from fresh default parameters; the second call builds a new set
		// instead of reusing the first.
		RequestParams p = HttpHelper.createDefaultParams(app);
		p.put("account", MERCHANT);
		p.put("type", "5");
		call("user/user/sendVerifyCode.json", p);
		p = HttpHelper.createDefaultParams(app);
		p.put("account", MERCHANT);
		// Reads the code the server issued for the account, so the login needs no message
		// delivery.
		p.put("code", server.lastCode(MERCHANT));
		// The login answer's "data" field holds the user, parsed into UserInfo before saving.
		UserInfo user = JSON.parseObject(call("user/kbUser/verifyCodeLogin.json", p).optString("data"), UserInfo.class);
		user.setLoginType("kb");
		AppPreferences.saveUserInfo(app, user);
	}

	@After
	public void noScanner() {
		// Cleared so that a later test does not find a scan code left over from this one.
		System.clearProperty("scanner.code");
	}

	@Test
	public void typedAmountWithRemarkIsChargedFromTheMineRow() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("kuaiba://main?tabindex=3"));
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, view).setup().get();
		View row = tabs.findViewById(R.id.llayout_cash_desk);
		// The cash desk row on the mine tab appears only after an asynchronous load, so it is
		// clicked only once visible.
		AppTest.waitFor(() -> row.getVisibility() == View.VISIBLE);
		row.performClick();
		CashDeskActivity desk = Robolectric.buildActivity(CashDeskActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup().get();

		TextView amount = desk.findViewById(R.id.et_shurumoney);
		amount.setText("12.345");
		// The amount field keeps at most two decimals and cuts the rest: "12.345" becomes "12.34",
		// not rounded up to "12.35".
		assertEquals("12.34", amount.getText().toString());
		amount.setText("250");
		desk.findViewById(R.id.bt_saoyisao).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		// An amount of 250 is refused with a dialog, and no scanner is started.
		assertNull(shadowOf(desk).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();

		amount.setText("12.5");
		desk.findViewById(R.id.rl_comments).performClick();
		Intent toComments = shadowOf(desk).getNextStartedActivityForResult().intent;
		CommentsMessage comments = Robolectric.buildActivity(CommentsMessage.class, toComments).setup().get();
		((TextView) comments.findViewById(R.id.et_comment_message)).setText("  二号车 ");
		comments.findViewById(R.id.bt_comments_message_ok).performClick();
		shadowOf(desk).receiveResult(toComments, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		// The remark comes back trimmed: "  二号车 " becomes "二号车".
		assertEquals("二号车", ((TextView) desk.findViewById(R.id.tv_comments)).getText().toString());

		// Set before the scan button is pressed, so the scanner returns this code.
		System.setProperty("scanner.code", "280012345678");
		desk.findViewById(R.id.bt_saoyisao).performClick();
		scan(desk);
		GatherMoneyLoadingActivity loading = submit(shadowOf(desk).getNextStartedActivity());
		com.alibaba.fastjson.JSONObject charge = server.charge(GatherMoneyLoadingActivity.tradeNo);
		// The typed 12.5 reaches the server with two decimals, as "12.50".
		assertEquals("12.50", charge.getString("amount"));
		// The default tab charges with pay method 1.
		assertEquals(1, charge.getIntValue("payMethod"));
		assertEquals("二号车", charge.getString("remark"));
		// The server keeps only the last four digits of the scanned code: "280012345678" is stored
		// as "****5678".
		assertEquals("****5678", charge.getString("buyerAccount"));
		// Nothing has settled the charge, so it is still pending with status 0.
		assertEquals(0, charge.getIntValue("payStatus"));
		loading.finish();
	}

	@Test
	public void basketOfFixedPricesChargesItsSum() {
		CashDeskActivity desk = deskOnBasketTab();
		ListView prices = desk.findViewById(R.id.lv_diy_money);
		row(prices, 0).findViewById(R.id.bt_add_amount).performClick();
		row(prices, 0).findViewById(R.id.bt_add_amount).performClick();
		row(prices, 1).findViewById(R.id.bt_add_amount).performClick();
		// The server's fixed prices are kept in cents, with the first two at 500 and 1000. Two of
		// the first price and one of the second give 5 + 5 + 10 = 20.0.
		assertEquals("20.0", ((TextView) desk.findViewById(R.id.tv_zongji_money)).getText().toString());
		// Picking WeChat Pay switches the charge's pay method to 2, as asserted below.
		desk.findViewById(R.id.rl_wechat).performClick();

		System.setProperty("scanner.code", "130099990001");
		desk.findViewById(R.id.bt_jiesuan).performClick();
		scan(desk);
		submit(shadowOf(desk).getNextStartedActivity());
		com.alibaba.fastjson.JSONObject charge = server.charge(GatherMoneyLoadingActivity.tradeNo);
		// The basket sum is sent with two decimals, as "20.00".
		assertEquals("20.00", charge.getString("amount"));
		assertEquals(2, charge.getIntValue("payMethod"));
	}

	@Test
	public void editedFixedPricesReachTheServerAndTheBasket() {
		CashDeskActivity desk = deskOnBasketTab();
		ListView basket = desk.findViewById(R.id.lv_diy_money);
		// One item is put in the basket before editing, so the test can show that returning from
		// the editor empties it.
		row(basket, 0).findViewById(R.id.bt_add_amount).performClick();
		desk.findViewById(R.id.tv_diy2).performClick();
		Intent toEdit = shadowOf(desk).getNextStartedActivityForResult().intent;
		DIYMoneyActivity edit = Robolectric.buildActivity(DIYMoneyActivity.class, toEdit).setup().get();
		ListView prices = edit.findViewById(R.id.lv_diy_item);
		// The editor loads the three current prices from the server before any row can be deleted.
		AppTest.waitFor(() -> prices.getChildCount() == 3);
		row(prices, 2).findViewById(R.id.tv_delete).performClick();
		((TextView) edit.findViewById(R.id.et_diy_input)).setText(".");
		click(edit, "添加"); // a lone decimal point is no price
		assertEquals("请先输入价格，最低0.01元！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((TextView) edit.findViewById(R.id.et_diy_input)).setText("12.5");
		click(edit, "添加");
		click(edit, "保存");
		AppTest.waitFor(edit::isFinishing);
		// Prices are saved in cents. The third price was deleted and 12.5 was added as 1250, which
		// leaves 500, 1000 and 1250.
		assertEquals("[500,1000,1250]", server.user(MERCHANT).getJSONArray("prices").toJSONString());

		// Returning from the editor reloads the desk's prices; the new third row reads "12.5元",
		// and the earlier basket total is reset to 0.0.
		shadowOf(desk).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppTest.waitFor(() -> "12.5元".equals(((TextView) row(basket, 2).findViewById(R.id.tv_prices)).getText().toString()));
		assertEquals("0.0", ((TextView) desk.findViewById(R.id.tv_zongji_money)).getText().toString());
	}

	@Test
	public void pollingShowsTheServersOutcomeAndTheErrorScreenRetries() {
		GatherMoneyLoadingActivity loading = submit(charge("8.8", "", ""));
		// Settling with true marks the charge paid on the server, and the next poll then opens the
		// result screen.
		server.settleCharge(GatherMoneyLoadingActivity.tradeNo, true);
		GatherMoneySuccessActivity result = Robolectric.buildActivity(GatherMoneySuccessActivity.class, poll(loading)).setup().get();
		assertEquals("收款成功", ((TextView) result.findViewById(R.id.tv_payStatus)).getText().toString());
		// The amount is shown as it was handed in, "8.8", without added decimals.
		assertEquals("8.8", ((TextView) result.findViewById(R.id.tvAlertMessage)).getText().toString());

		loading = submit(charge("9.9", "", ""));
		server.settleCharge(GatherMoneyLoadingActivity.tradeNo, false);
		result = Robolectric.buildActivity(GatherMoneySuccessActivity.class, poll(loading)).setup().get();
		assertEquals("收款失败", ((TextView) result.findViewById(R.id.tv_payStatus)).getText().toString());
		result.findViewById(R.id.bt_jixu_or_chongxin).performClick();
		// On a failed charge, the retry button simply closes the result screen.
		assertTrue(result.isFinishing());

		// The error screen is opened straight from extras; its retry starts a new loading screen
		// with the same method and amount, so "7" reaches the server as "7.00".
		Intent toError = new Intent(app, GatherMoneyErrorActivity.class).putExtra("payMethod", "2")
				.putExtra("amount", "7").putExtra("authCode", "130011112222");
		GatherMoneyErrorActivity error = Robolectric.buildActivity(GatherMoneyErrorActivity.class, toError).setup().get();
		click(error, "重试");
		submit(shadowOf(error).getNextStartedActivity());
		assertEquals("7.00", server.charge(GatherMoneyLoadingActivity.tradeNo).getString("amount"));
	}

	@Test
	public void recordsListTheChargeAndItsDetail() {
		submit(charge("6.6", "BC01", "二号车"));
		String tradeNo = GatherMoneyLoadingActivity.tradeNo;
		server.settleCharge(tradeNo, true);

		// The records screen loads from the server with no extras. Every charge in this run was
		// made today, so today's total matches the overall total.
		CollectionRecordActivity records = Robolectric.buildActivity(CollectionRecordActivity.class).setup().get();
		ListView list = records.findViewById(R.id.lv_no_zero);
		AppTest.waitFor(() -> list.getChildCount() > 0);
		String all = ((TextView) records.findViewById(R.id.tv_cash_money_all)).getText().toString();
		assertTrue(Double.parseDouble(all) >= 6.6);
		assertEquals(all, ((TextView) records.findViewById(R.id.tv_cash_money_today)).getText().toString());
		// Row 0 is the charge just made, so the newest record is listed first.
		assertEquals("+6.60元", ((TextView) row(list, 0).findViewById(R.id.tv_money)).getText().toString());
		assertEquals("今天", ((TextView) row(list, 0).findViewById(R.id.tv_tishi)).getText().toString());

		// Clicking a row opens the detail screen for that record.
		list.performItemClick(row(list, 0), 0, 0);
		CashDetailPagesActivity detail = Robolectric.buildActivity(CashDetailPagesActivity.class,
				shadowOf(records).getNextStartedActivity()).setup().get();
		TextView remark = detail.findViewById(R.id.tv_detail_comment_message);
		// The detail screen loads asynchronously, so the remark is awaited before the other fields
		// are read.
		AppTest.waitFor(() -> "二号车".equals(remark.getText().toString()));
		assertEquals("6.60", ((TextView) detail.findViewById(R.id.tv_detail_maoney)).getText().toString());
		assertEquals(tradeNo, ((TextView) detail.findViewById(R.id.tv_detail_paystream)).getText().toString());
		assertEquals("BC01", ((TextView) detail.findViewById(R.id.tv_detail_bar_code)).getText().toString());
		assertEquals("收款成功", ((TextView) detail.findViewById(R.id.tv_detail_paystatus)).getText().toString());
	}

	/** A row first drawn for a refunded payment and reused for a received or failed one loses the refund's grey. */
	@Test
	public void aReusedRefundedRowIsNotGreyForTheNextPayment() {
		// The adapter is tested alone, with a refunded (-2), a received (1) and a failed (-1)
		// record.
		CollectionRecord refunded = new CollectionRecord(), received = new CollectionRecord(), failed = new CollectionRecord();
		refunded.setPayStatus(-2);
		received.setPayStatus(1);
		failed.setPayStatus(-1);
		CollectionRecordAdapter adapter = new CollectionRecordAdapter(app, R.layout.item, Arrays.asList(refunded, received, failed));
		// The refunded row is drawn first and then passed back as convertView for position 1, so
		// the same view is reused for the received record.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
		row = adapter.getView(2, adapter.getView(0, row, null), null);
		assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
		// The failed record's status text takes its own colour once the view is reused.
		assertEquals(Color.parseColor("#fd695a"), ((TextView) row.findViewById(R.id.tv_cash_status)).getCurrentTextColor());
	}

	@Test
	public void screensStartedDirectlyShowWhatTheyAreGiven() {
		Intent intent = new Intent(app, GatherMoneyAgainActivity.class).putExtra("payMethod", "2").putExtra("amount", "12.5")
				.putExtra("authCode", "130055556666");
		GatherMoneyAgainActivity again = Robolectric.buildActivity(GatherMoneyAgainActivity.class, intent).setup().get();
		assertEquals("12.5", ((TextView) again.findViewById(R.id.tvAlertDialogMessage)).getText().toString());
		// Pay method "2" is shown as 微信支付, the same method the WeChat option sends.
		assertEquals("微信支付", ((TextView) again.findViewById(R.id.tv_payMethod)).getText().toString());
		again.findViewById(R.id.bt_xiugai).performClick();
		assertTrue(again.isFinishing());
		// The records screen also starts without extras and stays open.
		assertFalse(Robolectric.buildActivity(CashMoneyJiLuActivity.class).setup().get().isFinishing());
	}

	@Test
	public void aRetryAfterAFailedQueryKeepsTheBarCodeAndRemark() {
		GatherMoneyLoadingActivity loading = submit(charge("5.5", "BC02", "三号车"));
		Intent toError;
		// While offline the loading screen's status query fails, and poll returns the intent for
		// the error screen. The finally block restores the network even if poll throws.
		AppTest.offline(true);
		try {
			toError = poll(loading);
		} finally {
			AppTest.offline(false);
		}
		GatherMoneyErrorActivity error = Robolectric.buildActivity(GatherMoneyErrorActivity.class, toError).setup().get();
		click(error, "重试");
		submit(shadowOf(error).getNextStartedActivity());
		// The retried charge carries the original bar code and remark, not only the amount.
		assertEquals("BC02", server.charge(GatherMoneyLoadingActivity.tradeNo).getString("code"));
		assertEquals("三号车", server.charge(GatherMoneyLoadingActivity.tradeNo).getString("remark"));
	}

	@Test
	public void recordsScrolledToTheEndTwiceWhileAPageLoadsListEachChargeOnce() {
		String tradeNo = null;
		// Twenty-one charges are made through the API, one more than the 20 rows the list is first
		// waited on, so a second page is needed.
		for (int i = 0; i < 21; i++) {
			RequestParams p = HttpHelper.createDefaultParams(app);
			p.put("amount", "1");
			p.put("payMethod", "1");
			p.put("authCode", "130000000021");
			tradeNo = call("osapi/cashier/scanCharge.json", p).optJSONObject("data").optString("tradeNo");
		}
		server.settleCharge(tradeNo, true);
		CollectionRecordActivity records = Robolectric.buildActivity(CollectionRecordActivity.class).setup().get();
		ListView list = records.findViewById(R.id.lv_no_zero);
		AppTest.waitFor(() -> list.getAdapter().getCount() >= 20);
		// The list's private scroll listener is read so that onScroll can be called directly, as a
		// fling would call it.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 12 plus 8 visible equals the 20 loaded, so the last row is on screen,
		// which asks for the next page.
		scroll.onScroll(list, 12, 8, 20); // a fling reaches the end and reports it again
		scroll.onScroll(list, 12, 8, 20);
		AppTest.waitFor(() -> list.getAdapter().getCount() > 20);
		// Gives any second page request time to finish before duplicates are counted.
		AppTest.run(500);
		java.util.Set<String> streams = new java.util.HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// add returns false when a pay stream is already in the set, so a page loaded twice
			// fails here.
			assertTrue(streams.add(((CollectionRecord) list.getAdapter().getItem(i)).getPayStream()));
		}
	}

	@Test
	public void pricesFailingAfterTheDeskClosedAreLeftAlone() {
		// The pay methods are passed as the mine screen passes them, which lets the desk show both
		// options.
		Intent intent = new Intent(app, CashDeskActivity.class).putExtra("payMethods", "1,2");
		ActivityController<CashDeskActivity> desk = Robolectric.buildActivity(CashDeskActivity.class, intent).setup();
		AppTest.offline(true);
		try {
			desk.get().findViewById(R.id.bt_miane).performClick();
			// Runs the fragment transaction now, so the price request goes out while still
			// offline.
			desk.get().getSupportFragmentManager().executePendingTransactions(); // the price request is sent
			// The desk is destroyed before the failed price request returns. The test has no
			// assertion; it passes when that late failure throws nothing.
			desk.pause().stop().destroy();
			// Lets the failure callback be delivered after the desk is gone.
			AppTest.run(500);
		} finally {
			AppTest.offline(false);
		}
	}

	@Test
	public void aBasketScanReturningToTheRecreatedDeskStartsTheCharge() {
		Intent intent = new Intent(app, CashDeskActivity.class).putExtra("payMethods", "1,2");
		ActivityController<CashDeskActivity> desk = Robolectric.buildActivity(CashDeskActivity.class, intent).setup();
		desk.get().findViewById(R.id.bt_miane).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView prices = desk.get().findViewById(R.id.lv_diy_money);
		AppTest.waitFor(() -> prices.getChildCount() > 0);
		row(prices, 0).findViewById(R.id.bt_add_amount).performClick();
		System.setProperty("scanner.code", "130099990002");
		desk.get().findViewById(R.id.bt_jiesuan).performClick();
		Intent toScanner = shadowOf(desk.get()).getNextStartedActivityForResult().intent;
		// Only create() is run; that is enough for the scanner to set its result from
		// scanner.code.
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).create().get();
		CashDeskActivity again = desk.recreate().get(); // the system recreated the desk while the scanner ran
		// The scanner's result goes straight to the new desk instance, not to the one that started
		// the scanner.
		again.onActivityResult(1, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		Intent toLoading = shadowOf(again).getNextStartedActivity();
		assertEquals(GatherMoneyLoadingActivity.class.getName(), toLoading.getComponent().getClassName());
		// The scanned code still reaches the loading screen as authCode after the desk was
		// recreated.
		assertEquals("130099990002", toLoading.getStringExtra("authCode"));
	}

	/** The extras CashDeskActivity hands the loading screen after a scan (Alipay). */
	private Intent charge(String amount, String barCode, String remark) {
		return new Intent(app, GatherMoneyLoadingActivity.class).putExtra("payMethod", "1").putExtra("amount", amount)
				.putExtra("authCode", "130055556666").putExtra("barCode", barCode).putExtra("commentMessage", remark);
	}

	/** Starts the loading screen and waits until the server holds its new charge. */
	private static GatherMoneyLoadingActivity submit(Intent toLoading) {
		assertEquals(GatherMoneyLoadingActivity.class.getName(), toLoading.getComponent().getClassName());
		// tradeNo is static and still holds the previous charge's number, so the wait needs the
		// old value to tell a new charge apart.
		String before = GatherMoneyLoadingActivity.tradeNo;
		GatherMoneyLoadingActivity loading = Robolectric.buildActivity(GatherMoneyLoadingActivity.class, toLoading).setup().get();
		AppTest.waitFor(() -> GatherMoneyLoadingActivity.tradeNo != null && !GatherMoneyLoadingActivity.tradeNo.equals(before));
		return loading;
	}

	/** Lets the loading screen poll (its timer's seconds pass at once) until it opens the next screen. */
	private static Intent poll(GatherMoneyLoadingActivity loading) {
		// Each round moves the main looper's clock on by one second, so the screen's timer fires
		// without real waiting, then gives network callbacks 200 ms. After 40 rounds with nothing
		// started, the test fails.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AppTest.run(200);
			Intent next = shadowOf(loading).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		throw new AssertionError("no result screen");
	}

	private static void click(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// findViewsWithText also matches labels that only contain the text; the equals check below
		// keeps exact labels, and every exact match is clicked.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
			}
		}
	}

	/** The cash desk as MineFragment opens it (amI.json's pay methods), switched to the fixed-price tab. */
	private static CashDeskActivity deskOnBasketTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashDeskActivity.class).putExtra("payMethods", "1,2");
		CashDeskActivity desk = Robolectric.buildActivity(CashDeskActivity.class, intent).setup().get();
		desk.findViewById(R.id.bt_miane).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView prices = desk.findViewById(R.id.lv_diy_money);
		// The price rows appear only after the server's prices arrive and the list lays out.
		AppTest.waitFor(() -> prices.getChildCount() > 0);
		return desk;
	}

	private static View row(ListView list, int position) {
		// Idling flushes pending layout so the rows exist. Child views are indexed from the first
		// visible position, so the position is shifted by it.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Runs the scanner the activity started (the stand-in answers scanner.code) and hands its result back. */
	private static void scan(Activity from) {
		Intent toScanner = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).create().get();
		// Hands the scanner's result code and intent back to the activity that asked for the scan.
		shadowOf(from).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	private JSONObject call(String path, RequestParams p) {
		// A one-slot array lets the callback store the answer, since the anonymous handler cannot
		// assign a local variable.
		final JSONObject[] answer = new JSONObject[1];
		HttpHelper.post(app, path, p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		// Only onSuccess fills the slot, so a failed call leaves this wait unsatisfied.
		AppTest.waitFor(() -> answer[0] != null);
		return answer[0];
	}
}

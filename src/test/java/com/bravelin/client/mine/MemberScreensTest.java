/*
 * Logs a fresh user into the test server, then drives the member coins screen and the my-coupons
 * list. Each check waits for the screen's network load to show. One test builds twelve coin
 * records from paid orders to force a second page, fails that page's load offline and retries it
 * from the error view. The coupon tests check the rows that the server's three coupons produce,
 * including after a second instance is created in picker mode.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.CouponActivity;
import com.bravelin.client.activity.MemberPointsActivity;
import com.bravelin.client.activity.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Member coins and my coupons, opened from the "Me" tab. */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {

	@BeforeClass
	public static void startServer() {
		// Called for its effect: the shared test server must be up before any login.
		AppTest.server();
	}

	@Test
	public void coinsShowTotalLevelAndRecordsAndLeadToTheRules() {
		MineSupport.login("13611000001");
		MemberPointsActivity points = Robolectric.buildActivity(MemberPointsActivity.class).setup().get();
		View root = points.getWindow().getDecorView();
		AppTest.waitFor(() -> MineSupport.texts(root).contains("注册奖励"));
		// A new account has only the registration reward, so the level label is followed directly
		// by a total of 50.
		assertTrue(MineSupport.texts(root).contains("普通会员\n50\n"));
		assertTrue(MineSupport.texts(root).contains("+50\n注册奖励\n"));
		points.findViewById(R.id.tv_label_point_rules).performClick();
		Intent rules = shadowOf(points).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), rules.getComponent().getClassName());
		assertTrue(rules.getStringExtra("key_webview_url").startsWith(AppTest.server().baseUrl() + "h5/comm/core_rule.jsp?"));
	}

	@Test
	public void aFailedLoadMoreRetriedFromTheErrorViewShowsItsNextPageWithoutTheError() {
		String phone = "13611000003";
		MineSupport.login(phone);
		// The run id ends with tomorrow's date, since 86400000 ms is one day, followed by the
		// given time.
		String run = "L1_" + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L)) + "_0900";
		for (int i = 0; i < 11; i++) { // a ticket reward for each: 12 coin records, two pages
			AppTest.server().setOrderPaid(MineSupport.post("newOrder/createOrder.json", "lineBcId", run, "pName", "张三",
					"pId", "110101199003077774", "phone", phone).optJSONObject("data").optString("orderId"));
		}
		MemberPointsActivity points = Robolectric.buildActivity(MemberPointsActivity.class).setup().get();
		ListView list = points.findViewById(R.id.listview_points);
		// Twelve records at ten per page: the first page gives 10 rows plus a header and a footer,
		// 12 in all.
		AppTest.waitFor(() -> list.getCount() == 12); // header, 10 records, footer
		AppTest.offline(true);
		try {
			// Keeps selecting the last row so the list asks for its next page while offline, until
			// the failed load hides the list. Going back online in finally keeps later tests from
			// running offline.
			AppTest.waitFor(() -> {
				list.setSelection(list.getCount() - 1);
				return !list.isShown();
			});
		} finally {
			AppTest.offline(false);
		}
		ArrayList<View> retry = new ArrayList<View>();
		// findViewsWithText can also return hidden views, so only a shown one is clicked.
		points.getWindow().getDecorView().findViewsWithText(retry, "点击重试", View.FIND_VIEWS_WITH_TEXT);
		for (View v : retry) {
			if (v.isShown()) {
				v.performClick();
			}
		}
		// The remaining two records arrive and 12 rows become 14. The extra run lets late UI work
		// settle before the error text is checked.
		AppTest.waitFor(() -> list.getCount() == 14); // the second page
		AppTest.run(200);
		assertFalse(MineSupport.texts(points.getWindow().getDecorView()).contains("点击重试"));
	}

	@Test
	public void myCouponsList() {
		MineSupport.login("13611000002");
		// Flag 202 opens the list as my coupons; the picker test below uses 201.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class).putExtra("flag", 202);
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		View root = coupons.getWindow().getDecorView();
		AppTest.waitFor(() -> MineSupport.texts(root).contains("有效期至"));
		String texts = MineSupport.texts(root);
		assertTrue(texts, texts.contains("5\n元\n立减券\n新人立减券\n满30元可用\n"));
		assertTrue(texts, texts.contains("8.5\n折\n打折券\n新人折扣券\n"));
		assertEquals(3, AppTest.server().user("13611000002").getJSONArray("coupons").size());
		assertEquals(3, ((ListView) coupons.findViewById(R.id.listview_coupon)).getAdapter().getCount());
	}

	/** A coupon picker opened for an order meanwhile leaves my coupons list without checkboxes. */
	@Test
	public void aCouponPickerLeavesMyCouponsListReadOnly() {
		MineSupport.login("13611000003");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class).putExtra("flag", 202);
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		ListView list = (ListView) coupons.findViewById(R.id.listview_coupon);
		AppTest.waitFor(() -> list.getAdapter().getCount() == 3);
		// The second screen is only created, from a copy of the intent with flag 201. The first
		// screen's adapter must still build rows without a checkbox afterwards.
		Robolectric.buildActivity(CouponActivity.class, new Intent(intent).putExtra("flag", 201)).create();
		// The row is built fresh by the adapter, so it reflects the adapter's state after the
		// second screen was created.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());
	}
}

package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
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
		AppTest.server();
	}

	@Test
	public void coinsShowTotalLevelAndRecordsAndLeadToTheRules() {
		MineSupport.login("13611000001");
		MemberPointsActivity points = Robolectric.buildActivity(MemberPointsActivity.class).setup().get();
		View root = points.getWindow().getDecorView();
		AppTest.waitFor(() -> MineSupport.texts(root).contains("注册奖励"));
		assertTrue(MineSupport.texts(root).contains("普通会员\n50\n"));
		assertTrue(MineSupport.texts(root).contains("+50\n注册奖励\n"));
		points.findViewById(R.id.tv_label_point_rules).performClick();
		Intent rules = shadowOf(points).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), rules.getComponent().getClassName());
		assertTrue(rules.getStringExtra("key_webview_url").startsWith(AppTest.server().baseUrl() + "h5/comm/core_rule.jsp?"));
	}

	@Test
	public void myCouponsList() {
		MineSupport.login("13611000002");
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
		Robolectric.buildActivity(CouponActivity.class, new Intent(intent).putExtra("flag", 201)).create();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());
	}
}

/*
 * Starts the customer service and coupon question screens directly under Robolectric. It checks
 * what their rows start or toast, and what the question list shows. Rows are found by their
 * visible label, and toasts and texts are read through MineSupport.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.activity.CustomServiceActivity;
import com.bravelin.client.activity.LookCouponActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Customer service and the coupon questions: screens nothing starts, started directly. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	/** The row holding this label. */
	private static View row(View root, String label) {
		// Depth-first search: the first TextView whose whole text equals the label wins, and its
		// parent is returned as the row. Callers click the result directly, so a missing label
		// fails the test with a NullPointerException.
		if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
			return (View) root.getParent();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void customServiceDialsAndTellsThatQqChatCannotOpen() {
		CustomServiceActivity service = Robolectric.buildActivity(CustomServiceActivity.class).setup().get();
		View root = service.getWindow().getDecorView();
		row(root, "客服电话").performClick();
		// The dial row starts an activity. Robolectric only queues it, so its intent is read from
		// the shadow's started-activity queue.
		Intent dial = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		row(root, "QQ在线客服").performClick();
		assertEquals("抱歉，联系客服出现了错误~. error:-6", MineSupport.toast());
	}

	@Test
	public void couponQuestionsShowWithTheirAnswers() {
		LookCouponActivity faq = Robolectric.buildActivity(LookCouponActivity.class).setup().get();
		ListView list = (ListView) faq.findViewById(R.id.coupon_question_list);
		assertEquals(6, list.getCount());
		assertTrue(MineSupport.texts(list).startsWith("如何获取优惠券？\n优惠券通过平台活动发放，发放后会自动放入您的账户。\n"));
	}
}

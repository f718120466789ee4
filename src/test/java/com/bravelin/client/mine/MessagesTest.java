/*
 * Exercises feedback and the system message box against the test server, each test with its own
 * phone so that server state does not overlap. Every offline stretch is closed in finally.
 * Feedback is read back from the server's feedback list. An answered feedback becomes a message,
 * which is opened from the box through the started intent and then cleared along with everything
 * else.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.FeedBackActivity;
import com.bravelin.client.activity.SysMessageDetail;
import com.bravelin.client.activity.SystemMessageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Feedback, and the message box where its answer and the notices arrive. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@Test
	public void feedbackReachesTheServer() {
		MineSupport.login("13611000021");
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// The phone field is prefilled from the stored login.
		assertEquals("13611000021", ((EditText) feedback.findViewById(R.id.act_feed_phonenumber)).getText().toString());
		feedback.findViewById(R.id.act_feed_login).performClick();
		// Content is checked before sending: empty content gives this toast.
		assertEquals("请填写建议或意见！", MineSupport.toast());
		((EditText) feedback.findViewById(R.id.et_queryadvise_content)).setText(" 希望增加夜班车 ");
		feedback.findViewById(R.id.act_feed_login).performClick();
		// Finishing shows that the server answered. The assert below shows the content was stored
		// without its surrounding spaces.
		AppTest.waitFor(() -> feedback.isFinishing());
		assertEquals("感谢您的意见", MineSupport.toast());
		// The newest feedback is the last entry in the server's list.
		JSONObject held = AppTest.server().feedback().getJSONObject(AppTest.server().feedback().size() - 1);
		assertEquals("希望增加夜班车", held.getString("content"));
		assertEquals(AppTest.server().user("13611000021").getString("userid"), held.getString("userid"));
	}

	@Test
	public void feedbackSentOfflineSaysItCouldNotReachTheServer() {
		MineSupport.login("13611000023");
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.et_queryadvise_content)).setText("希望增加夜班车");
		AppTest.offline(true);
		try {
			feedback.findViewById(R.id.act_feed_login).performClick();
			AppTest.waitFor(() -> "无法连接到服务器，请检查您的网络后再试！".equals(MineSupport.toast()));
		} finally {
			AppTest.offline(false);
		}
		// A failed send does not finish the screen.
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void clearingMessagesOfflineHidesTheSpinner() {
		MineSupport.login("13611000024");
		SystemMessageActivity box = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		ListView rows = (ListView) box.findViewById(R.id.act_sysmessage_pullview);
		AppTest.waitFor(() -> rows.getCount() > 0);
		box.findViewById(R.id.headerRightButton).performClick();
		AppTest.offline(true);
		try {
			// Offline is switched on after the dialog opens but before confirming, so only the
			// clear request fails.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
			AppTest.waitFor(() -> "无法连接到服务器，请检查您的网络后再试！".equals(MineSupport.toast()));
		} finally {
			AppTest.offline(false);
		}
		// The latest dialog must be closed once the failure toast has shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void messagesListOpenShowingTheirTextAndClearAll() {
		MineSupport.login("13611000022");
		MineSupport.post("user/advise/advise.json", "content", "座位太挤", "platformType", "1");
		// Answers the feedback just posted, named by the feedback count after the post.
		AppTest.server().answerFeedback(AppTest.server().feedback().size(), "已反馈车队，谢谢");
		SystemMessageActivity box = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		ListView rows = (ListView) box.findViewById(R.id.act_sysmessage_pullview);
		// Two messages, the feedback reply and the welcome notice, with the reply first.
		AppTest.waitFor(() -> rows.getCount() == 2);
		assertTrue(MineSupport.texts(rows).startsWith("意见反馈回复\n"));

		// Two texts per row, expected in its detail screen: row 0 uses shown[0] and shown[1], row
		// 1 uses shown[2] and shown[3].
		String[] shown = {"座位太挤\n", "已反馈车队，谢谢\n", "欢迎加入\n", "注册成功，新人礼包已放入您的优惠券。\n"};
		for (int i = 0; i < 2; i++) {
			rows.performItemClick(rows.getChildAt(i), i, 0);
			// The detail screen is built from the intent that the row click started, since
			// Robolectric does not launch it.
			SysMessageDetail detail = Robolectric.buildActivity(SysMessageDetail.class,
					shadowOf(box).getNextStartedActivity()).setup().get();
			String first = shown[2 * i];
			AppTest.waitFor(() -> MineSupport.texts(detail.getWindow().getDecorView()).contains(first));
			assertTrue(MineSupport.texts(detail.getWindow().getDecorView()).contains(shown[2 * i + 1]));
		}
		// Once both rows were opened, the server holds checkstatus 2 for the second message.
		assertEquals(2, AppTest.server().user("13611000022").getJSONArray("messages").getJSONObject(1).getIntValue("checkstatus"));

		box.findViewById(R.id.headerRightButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// Clearing empties the list and shows the empty-box text, and the server then holds no
		// message.
		AppTest.waitFor(() -> rows.getCount() == 0 && MineSupport.texts(box.getWindow().getDecorView()).contains("你的信箱空无一物"));
		assertEquals(0, AppTest.server().user("13611000022").getJSONArray("messages").size());
	}
}

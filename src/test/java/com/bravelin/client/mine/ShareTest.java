/*
 * Opens the share screen in two ways. With page content, each channel answers as if its app were
 * absent. For a paid order, a share result sent as a local broadcast is reported to the server.
 * The order share is tried online, where the server adds a coin record, and offline, where an
 * error toast shows and the screen still closes.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.ShareToSnsActivity;
import com.bravelin.client.entity.ShareToSnsEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing to WeChat, Weibo and QQ (none of their apps is on this device), and an order's share reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private static final String PHONE = "13611000051";

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@Test
	public void channelsAnswerAsTheirAppsAreMissingAndASharedOrderIsReported() {
		MineSupport.login(PHONE);
		ShareToSnsEntity fromPage = new ShareToSnsEntity();
		fromPage.setShareTitle("新人有礼");
		fromPage.setShareContent("注册送优惠券");
		fromPage.setShareUrl("http://example.invalid/s");
		ShareToSnsActivity share = Robolectric.buildActivity(ShareToSnsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareToSnsActivity.class).putExtra("shareObj", fromPage)).setup().get();
		share.findViewById(R.id.btn_share_wxfriend).performClick();
		// These two channels only toast; QQ is then tried on the same screen.
		assertEquals("您还未安装微信哦！", MineSupport.toast());
		share.findViewById(R.id.btn_share_weibo).performClick();
		assertEquals("您还未安装微博呢!", MineSupport.toast());
		share.findViewById(R.id.btn_share_qq).performClick();
		// The QQ channel closes the screen and reports failure.
		AppTest.waitFor(share::isFinishing);
		assertEquals("分享失败", MineSupport.toast());

		// an issued order shared to WeChat: WeChat's answer (as WXEntryActivity hands it on) is reported
		String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
		// Creates and pays an order for tomorrow's run; a share screen is then opened for it with
		// status 10.
		String orderId = MineSupport.post("newOrder/createOrder.json", "lineBcId", "L1_" + tomorrow + "_1100",
				"pName", "张三", "pId", "110101199003074514", "phone", PHONE).optJSONObject("data").optString("orderId");
		AppTest.server().setOrderPaid(orderId);
		ShareToSnsActivity orderShare = Robolectric.buildActivity(ShareToSnsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareToSnsActivity.class)
						.putExtra("orderId", orderId).putExtra("orderStatus", "10")).setup().get();
		// The WeChat result comes as a local broadcast named wxShare, which the screen listens
		// for.
		LocalBroadcastManager.getInstance(orderShare).sendBroadcast(new Intent("wxShare").putExtra("result", "success"));
		AppTest.waitFor(orderShare::isFinishing);
		// A successful report gives a coin record with the share reward text, read as the first of
		// the user's coins.
		assertEquals("分享奖励", AppTest.server().user(PHONE).getJSONArray("coins").getJSONObject(0).getString("gainDesc"));

		// reported offline: the network error is shown and the page closes
		ShareToSnsActivity offline = Robolectric.buildActivity(ShareToSnsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareToSnsActivity.class)
						.putExtra("orderId", orderId).putExtra("orderStatus", "10")).setup().get();
		// A second screen for the same order, where only the report is offline; offline is reset
		// in finally.
		AppTest.offline(true);
		try {
			LocalBroadcastManager.getInstance(offline).sendBroadcast(new Intent("wxShare").putExtra("result", "success"));
			AppTest.waitFor(offline::isFinishing);
		} finally {
			AppTest.offline(false);
		}
		assertEquals("无法连接到服务器，请检查您的网络后再试！", MineSupport.toast());
	}
}

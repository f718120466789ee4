package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.server.StubServer;
import com.erliang.lib.zxing.activity.CaptureActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The cash desk of a merchant user: typed amount, basket, fixed prices, polling, records. */
@RunWith(RobolectricTestRunner.class)
public class CashDeskTest {
	private static final String MERCHANT = "13900000000";
	private static StubServer server;
	private Application app;

	@BeforeClass
	public static void startServer() {
		server = AppTest.server();
	}

	/** Logs the merchant in through the server's login endpoints and stores it as the login screens do. */
	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		RequestParams p = HttpHelper.createDefaultParams(app);
		p.put("account", MERCHANT);
		p.put("type", "5");
		call("user/user/sendVerifyCode.json", p);
		p = HttpHelper.createDefaultParams(app);
		p.put("account", MERCHANT);
		p.put("code", server.lastCode(MERCHANT));
		UserInfo user = JSON.parseObject(call("user/kbUser/verifyCodeLogin.json", p).optString("data"), UserInfo.class);
		user.setLoginType("kb");
		AppPreferences.saveUserInfo(app, user);
	}

	@After
	public void noScanner() {
		System.clearProperty("scanner.code");
	}

	@Test
	public void typedAmountWithRemarkIsChargedFromTheMineRow() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("kuaiba://main?tabindex=3"));
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, view).setup().get();
		View row = tabs.findViewById(R.id.llayout_cash_desk);
		AppTest.waitFor(() -> row.getVisibility() == View.VISIBLE);
		row.performClick();
		CashDeskActivity desk = Robolectric.buildActivity(CashDeskActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup().get();

		TextView amount = desk.findViewById(R.id.et_shurumoney);
		amount.setText("12.345");
		assertEquals("12.34", amount.getText().toString());
		amount.setText("250");
		desk.findViewById(R.id.bt_saoyisao).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(desk).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();

		amount.setText("12.5");
		desk.findViewById(R.id.rl_comments).performClick();
		Intent toComments = shadowOf(desk).getNextStartedActivityForResult().intent;
		CommentsMessage comments = Robolectric.buildActivity(CommentsMessage.class, toComments).setup().get();
		((TextView) comments.findViewById(R.id.et_comment_message)).setText("  二号车 ");
		comments.findViewById(R.id.bt_comments_message_ok).performClick();
		shadowOf(desk).receiveResult(toComments, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		assertEquals("二号车", ((TextView) desk.findViewById(R.id.tv_comments)).getText().toString());

		System.setProperty("scanner.code", "280012345678");
		desk.findViewById(R.id.bt_saoyisao).performClick();
		scan(desk);
		GatherMoneyLoadingActivity loading = Robolectric.buildActivity(GatherMoneyLoadingActivity.class,
				shadowOf(desk).getNextStartedActivity()).setup().get();
		AppTest.waitFor(() -> GatherMoneyLoadingActivity.tradeNo != null
				&& server.charge(GatherMoneyLoadingActivity.tradeNo) != null);
		com.alibaba.fastjson.JSONObject charge = server.charge(GatherMoneyLoadingActivity.tradeNo);
		assertEquals("12.50", charge.getString("amount"));
		assertEquals(1, charge.getIntValue("payMethod"));
		assertEquals("二号车", charge.getString("remark"));
		assertEquals("****5678", charge.getString("buyerAccount"));
		assertEquals(0, charge.getIntValue("payStatus"));
		loading.finish();
	}

	/** Runs the scanner the activity started (the stand-in answers scanner.code) and hands its result back. */
	private static void scan(Activity from) {
		Intent toScanner = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).create().get();
		shadowOf(from).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	private JSONObject call(String path, RequestParams p) {
		final JSONObject[] answer = new JSONObject[1];
		HttpHelper.post(app, path, p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		AppTest.waitFor(() -> answer[0] != null);
		return answer[0];
	}
}

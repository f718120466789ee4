package com.bravelin.client.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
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
import org.robolectric.shadows.ShadowDialog;

/** My orders (tab 2): the order lists, the order detail and the e-ticket against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	/** Posts through the app's own client (its cookie store) and waits for the answer. */
	static JSONObject post(String path, Object... kv) {
		Context app = RuntimeEnvironment.getApplication();
		RequestParams p = HttpHelper.createDefaultParams(app);
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		final AtomicReference<JSONObject> out = new AtomicReference<JSONObject>();
		HttpHelper.post(app, path, p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject response) {
				out.set(response);
			}
		});
		AppTest.waitFor(() -> out.get() != null);
		return out.get();
	}

	/** Logs in with an SMS code as the phone login screen does and saves the user as it does. */
	static UserInfo login(String phone) throws Exception {
		post("user/user/sendVerifyCode.json", "account", phone, "type", 5);
		JSONObject r = post("user/kbUser/verifyCodeLogin.json", "account", phone, "code", AppTest.server().lastCode(phone));
		UserInfo user = JSON.parseObject(r.getString("data"), UserInfo.class);
		AppPreferences.saveUserInfo(RuntimeEnvironment.getApplication(), user);
		return user;
	}

	/** Tomorrow's 09:00 run of line L1 (北京西站 → 天津站). */
	static String run() {
		return "L1_" + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L)) + "_0900";
	}

	static String createOrder(String phone, String names, String cards) {
		JSONObject r = post("newOrder/createOrder.json", "lineBcId", run(), "pName", names,
				"pId", cards, "phone", phone);
		return r.optJSONObject("data").optString("orderId");
	}

	static final String CARD = "110101199003077774";

	/** The order tab's sub-tab fragment: 0 rent, 1 bus tickets. */
	static Fragment child(MainTabActivity tabs, int index) {
		return tabs.getSupportFragmentManager().findFragmentByTag("我的订单").getChildFragmentManager().getFragments().get(index);
	}

	static TextView text(View root, int id) {
		return (TextView) root.findViewById(id);
	}

	@Test
	public void busTicketListShowsTheOrderAndCancelsIt() throws Exception {
		String phone = "13911110001";
		login(phone);
		int free = AppTest.server().seatsLeft(run());
		String orderId = createOrder(phone, "张三", CARD);
		assertEquals(free - 1, AppTest.server().seatsLeft(run()));

		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tablayout)).getChildAt(2).performClick();
		tabs.findViewById(R.id.tv_bus_ticket).performClick();
		final ListView list = (ListView) child(tabs, 1).getView().findViewById(R.id.pullview);
		AppTest.waitFor(() -> list.getAdapter().getCount() > 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("等待支付", text(row, R.id.myorder_trainstatus).getText().toString());
		row.findViewById(R.id.btn_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		AppTest.waitFor(() -> "5".equals(AppTest.server().order(orderId).getString("status")));
		AppTest.run(200);
		assertEquals(free, AppTest.server().seatsLeft(run()));
		row = list.getAdapter().getView(0, null, list);
		assertEquals("已取消", text(row, R.id.myorder_trainstatus).getText().toString());
		assertEquals("重新购票", text(row, R.id.btn_full).getText().toString());
	}
}

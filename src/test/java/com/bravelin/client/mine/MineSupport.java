package com.bravelin.client.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import cz.msebera.android.httpclient.Header;

/** Test support for the "Me" screens: a user logged in through the server, stored as the login screens store it. */
final class MineSupport {

	/** SMS-code login of this phone through the app's HTTP client (its cookie store holds the session). */
	static UserInfo login(String phone) {
		Context ctx = RuntimeEnvironment.getApplication();
		RequestParams send = new RequestParams();
		send.put("account", phone);
		send.put("type", 5);
		final JSONObject[] answer = new JSONObject[1];
		HttpHelper.post(ctx, "user/user/sendVerifyCode.json", send, handler(answer));
		AppTest.waitFor(() -> answer[0] != null);
		RequestParams login = new RequestParams();
		login.put("account", phone);
		login.put("code", AppTest.server().lastCode(phone));
		login.put("type", "login");
		answer[0] = null;
		HttpHelper.post(ctx, "user/kbUser/verifyCodeLogin.json", login, handler(answer));
		AppTest.waitFor(() -> answer[0] != null);
		UserInfo user = JSON.parseObject(answer[0].optString("data"), UserInfo.class);
		user.setLoginType("kb");
		AppPreferences.saveUserInfo(ctx, user);
		return user;
	}

	private static JsonHttpResponseHandler handler(final JSONObject[] answer) {
		return new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		};
	}

	/** The texts a user sees under this view, joined by newlines. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

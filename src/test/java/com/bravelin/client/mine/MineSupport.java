/*
 * Helpers shared by the Me-screen tests. They log a phone in through the app's own HTTP client,
 * send further calls on that session and wait for the answers, and read what the user sees as
 * newline-joined text. A test calls login first, because post and the screens depend on the cookie
 * and the stored user that it leaves.
 */
package com.bravelin.client.mine;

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
		// Asks the server for a code first, so that lastCode can read the one recorded for this
		// phone.
		post("user/user/sendVerifyCode.json", "account", phone, "type", "5");
		JSONObject answer = post("user/kbUser/verifyCodeLogin.json", "account", phone,
				"code", AppTest.server().lastCode(phone), "type", "login");
		UserInfo user = JSON.parseObject(answer.optString("data"), UserInfo.class);
		user.setLoginType("kb");
		AppPreferences.saveUserInfo(RuntimeEnvironment.getApplication(), user);
		return user;
	}

	/** A call the app's HTTP client makes (with the logged-in session), answered in full. */
	static JSONObject post(String path, String... keysAndValues) {
		RequestParams params = new RequestParams();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// A one-slot array, because the callback can only capture a final reference. Only
		// onSuccess with a JSON object fills it.
		final JSONObject[] answer = new JSONObject[1];
		HttpHelper.post(RuntimeEnvironment.getApplication(), path, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		AppTest.waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** The text of the latest toast (the app's toasts carry their own view). */
	static String toast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		// Null when no toast has been shown.
		return t == null ? null : texts(t.getView()).trim();
	}

	/** The texts a user sees under this view, joined by newlines. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree, whether it is GONE or INVISIBLE.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped and every kept text ends with a newline, so a then b gives a,
		// newline, b, newline.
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

/*
 * Receives WeChat SDK callbacks for share and login results and turns them into local broadcasts.
 * onCreate and onNewIntent hand the incoming intent to the SDK, which then calls onResp on this
 * activity. A share result becomes "success", "cancel" or "fail" on the "wxShare" action. A
 * successful login authorization sends its code to the server through oAuthLogin, and the server's
 * reply decides what goes out on "wxOAuth". The activity finishes after every share or login
 * outcome, but on login success only once the server call has returned.
 */
package com.bravelin.client.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.ErrorHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WXEntryActivity extends DbBaseActivity implements
		IWXAPIEventHandler {

	/**
	 * SDK handle created in onCreate and reused by onNewIntent, so a new intent can only be
	 * handled after onCreate has run.
	 */
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent() on the latest result when the running
		// activity is reused instead of recreated.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("resptype", resp.getType() + "");
		// Share path: errCode picks one of three broadcast values, and every branch ends in the
		// finish() below.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// 分享成功
				MobclickAgent.onEvent(this, "dbop_wxshare_success");
				Toast.makeText(this, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_LONG).show();
				sendShareBroadcast("success");
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				// 分享取消
				sendShareBroadcast("cancel");
			} else {
				// 分享失败
				sendShareBroadcast("fail");
				MobclickAgent.onEvent(this, "dbop_wxshare_failure");
				Toast.makeText(this, "\u5206\u4eab\u5931\u8d25:" + resp.errStr, Toast.LENGTH_LONG)
						.show();
			}
			finish();
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {

			// The cast runs before errCode is checked, so it relies on the SDK delivering a
			// SendAuth.Resp for this type; the code itself is used only on ERR_OK.
			String tpCode = ((SendAuth.Resp) resp).code;
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				MobclickAgent.onEvent(this, "dbop_wxlogin_success");
				// No finish() here; oAuthLogin's response handlers close the activity once the
				// server answers.
				oAuthLogin("wx", tpCode);
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				sendLoginBroadcast("authcancel", null);
				finish();
			} else {
				// 授权失败
				MobclickAgent.onEvent(this, "dbop_wxlogin_failure");
				Toast.makeText(this, "\u6388\u6743\u5931\u8d25:" + resp.errStr, Toast.LENGTH_LONG)
						.show();
				sendLoginBroadcast("authfail", null);
				finish();
			}
		}
	}

	/**
	 * Login outcome on local action "wxOAuth". Receivers read "result", and "response" carries the
	 * full server JSON only for "loginSuccess"; the other results pass null.
	 */
	private void sendLoginBroadcast(String result, String response) {
		Intent intent = new Intent();
		intent.setAction("wxOAuth");
		intent.putExtra("result", result);
		intent.putExtra("response", response);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Exchanges the authorization code for a user session by posting oAuthType and tpCode to
	 * user/kbUser/appOAuth.json while a loading indicator shows. Server code "0" saves the parsed
	 * UserInfo, tagged with the login type, and broadcasts "loginSuccess". Code "308" broadcasts
	 * "needBind". Any other code goes to ErrorHandler with 1110.
	 */
	public void oAuthLogin(final String oAuthType, String tpCode) {
		showLoading("\u9a8c\u8bc1\u767b\u5f55\u4e2d...");

		RequestParams params = HttpHelper.createParams(this, "appOAuth.json");
		params.put("oAuthType", oAuthType);
		params.put("tpCode", tpCode);
		HttpHelper.post(this, "user/kbUser/appOAuth.json", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
									 Header[] headers, JSONObject response) {

						super.onSuccess(statusCode, headers,
								response);
						try {
							hideLoading();
							Log.d("user_login_oauth", response.toString());
							// getString throws when "code" is absent, which lands in the catch
							// block and shows a server error instead of a broadcast.
							String code = response.getString("code");
							if (code.equals("0")) {// 登录成功

								hideLoading();
								String data = response.getString("data");
								UserInfo user_info = JSON.parseObject(data, UserInfo.class);
								// Stores the oAuthType passed in ("wx" from onResp) with the saved
								// user.
								user_info.setLoginType(oAuthType);
								AppPreferences.saveUserInfo(
										WXEntryActivity.this, user_info);
								sendLoginBroadcast("loginSuccess",
										response.toString());

							} else if (code.equals("308")) {// 需要绑定
								sendLoginBroadcast("needBind", null);
							} else {
								ErrorHandler.handleError(code, response.optString("msg"),
										WXEntryActivity.this, 1110);
							}

						} catch (Exception e) {
							hideLoading();

							ErrorHandler.showServerError(e,
									getApplicationContext());
							Log.e(className,
									"Exception: " + Log.getStackTraceString(e));

						} finally {
							// Runs for every success-callback outcome, including parse exceptions,
							// so the activity never stays open after a reply.
							finish();
						}
					}

					@Override
					public void onFailure(int status, Header[] header,
							Throwable e, JSONObject errorResponse) {
						super.onFailure(status, header, e,
								errorResponse);
						hideLoading();
						ErrorHandler.showNetworkError(e,
								getApplicationContext());
						Log.e(className,
								"Exception: " + Log.getStackTraceString(e));
						finish();
					}
				});
	}
	
	/**
	 * Share outcome on local action "wxShare", carrying only "result".
	 */
	private void sendShareBroadcast(String result) {
		Intent intent = new Intent();
		intent.setAction("wxShare");
		intent.putExtra("result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

/*
 * Receives WeChat SDK payment results and reports them through local broadcasts. onResp parses the
 * payment's extData JSON into WxPayExtData. If invokeByH5 is set, the raw errCode goes straight
 * back with the callback name. Otherwise the result is checked with the server first: success and
 * failure call confirmOrderPay, and a user cancel calls cancelOrderPay. Those server callbacks end
 * in sendPayResult, which broadcasts "wxPayResult" and finishes the activity on the main thread.
 */
package com.bravelin.client.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WXPayEntryActivity extends DbBaseActivity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused in onNewIntent.
	 */
	private IWXAPI wxApi;

	/**
	 * Shape of the JSON carried in PayResp.extData. fastjson fills it through the setters, so keys
	 * must be orderId, isClose, payMethod, invokeByH5 and callback. A missing invokeByH5 leaves it
	 * false, which takes the native confirm/cancel path.
	 */
	public static class WxPayExtData {
		String orderId;
		String isClose;
		String payMethod;
		boolean invokeByH5 = false;
		String callback;

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		public String getIsClose() {
			return isClose;
		}

		public void setIsClose(String isClose) {
			this.isClose = isClose;
		}

		public String getPayMethod() {
			return payMethod;
		}

		public void setPayMethod(String payMethod) {
			this.payMethod = payMethod;
		}

		public boolean isInvokeByH5() {
			return invokeByH5;
		}

		public void setInvokeByH5(boolean invokeByH5) {
			this.invokeByH5 = invokeByH5;
		}

		public String getCallback() {
			return callback;
		}

		public void setCallback(String callback) {
			this.callback = callback;
		}
	}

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
		// Keeps getIntent() on the newest result when the activity is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 支付结果
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayResp payResp = (PayResp)resp;
			Log.i("wxPay", "resp.extData-" + payResp.extData);
			WxPayExtData extdata = JSON.parseObject(payResp.extData, WxPayExtData.class);
			String orderId = extdata.getOrderId();
			boolean invokeByH5 = extdata.isInvokeByH5();
			String isClose = extdata.getIsClose();
			String payMethod = extdata.getPayMethod();
			String callback = extdata.getCallback();
			if(invokeByH5) {
				// The SDK code is passed as text, e.g. ERR_OK (0) becomes "0" and user cancel (-2)
				// becomes "-2", with no server check on this path.
				this.sendWebViewPayResult(callback, Integer.toString(resp.errCode));
			} else {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					// 支付成功
					MobclickAgent.onEvent(this, "dbop_wxpay_success");
					showLoading("\u786e\u8ba4\u652f\u4ed8\u7ed3\u679c\u4e2d...");
					// Even with ERR_OK from the SDK, the server's confirmation decides whether the
					// broadcast says "ok" or "fail".
					confirmOrderPay(orderId, "ok");
				} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					// 支付取消
					showLoading("\u53d6\u6d88\u652f\u4ed8\u4e2d...");
					cancelOrderPay(isClose, payMethod, orderId);
				} else {
					// 支付失败
					MobclickAgent.onEvent(this, "dbop_wxpay_failure");
					showLoading("\u786e\u8ba4\u652f\u4ed8\u7ed3\u679c\u4e2d...");
					confirmOrderPay(orderId, "fail");
				}
			}
		}
	}

	
	/**
	 * Reports the cancellation by posting isClose, the saved user's id and orderId to
	 * newOrder/cancelPay.json. Every outcome (code "0", another code, a parse exception or a
	 * network failure) broadcasts "cancel", so callers see the same result whatever the server
	 * says.
	 */
	private void cancelOrderPay(String isClose, String payMethod, String orderId) {
		RequestParams params = HttpHelper.createDefaultParams(this);
		UserInfo user = AppUtils.getUserInfo(this.getApplication());
		params.put("isClose", isClose);
		params.put("userId", user.getUserid());
		params.put("orderId", orderId);
		HttpHelper.post(this, "newOrder/cancelPay.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i("cancelpay", response.toString());
					String code = response.getString("code");
					if ("0".equals(code)) {
						sendPayResult("cancel");
					} else {
						sendPayResult("cancel");
					}
				} catch (Exception e) {
					sendPayResult("cancel");
					Log.e("wxpay","Exception: " + Log.getStackTraceString(e));
				} finally {
					// Loading is hidden here right away, while sendPayResult's finish() runs later
					// from the posted runnable.
					hideLoading();
				}
			}
			@Override
			public void onFailure(int status, Header[] header, Throwable e,
					JSONObject errorResponse) {
				sendPayResult("cancel");
				hideLoading();
				ErrorHandler.showNetworkError(e, WXPayEntryActivity.this);
				
			}
		});

	}

	/**
	 * Asks newOrder/confirmPay.json to confirm the order, sending payMethod "3" and an empty
	 * transactionId. A true "flag" shows a toast and broadcasts "ok". A false one shows the
	 * server's "desc" and broadcasts "fail". Missing keys or a network failure also broadcast
	 * "fail".
	 */
	private void confirmOrderPay(String orderId, final String status) {
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("transactionId", "");
		params.put("orderId", orderId);
		params.put("payMethod", "3");// 微信支付
		HttpHelper.post(this, "newOrder/confirmPay.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i("confirmpay", response.toString());
					boolean confirmpayFlag = response.getBoolean("flag");
					if (confirmpayFlag){
						MobclickAgent.onEvent(WXPayEntryActivity.this, "dbop_wxpay_success");
						showToast("\u8ba2\u5355\u652f\u4ed8\u6210\u529f");
						sendPayResult("ok");
					}
					else{
						String desc = response.getString("desc");
						showToast(desc);
						sendPayResult("fail");
					}

				} catch (Exception e) {
					sendPayResult("fail");
					Log.e("wxpay","Exception: " + Log.getStackTraceString(e));
				} finally {
					hideLoading();
				}
			}
			
			@Override
			public void onFailure(int status, Header[] header, Throwable e,
						  JSONObject errorResponse) {
				sendPayResult("fail");
				hideLoading();
			}
		});
		
	}
	
	/**
	 * Result for a payment started from a web page: a runnable on the main looper broadcasts
	 * "webViewWxPayResult" with errorCode and callback, then finishes the activity.
	 */
	public void sendWebViewPayResult(final String callback, final String errorCode) {
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("webViewWxPayResult");
				intent.putExtra("errorCode", errorCode);
				intent.putExtra("callback", callback);
				LocalBroadcastManager.getInstance(WXPayEntryActivity.this).sendBroadcast(intent);
				finish();
			}
		});
	}
	
	public void sendPayResult(final String result) {
		
		// Only "cancel" (after trimming) is sent at once; "ok" and "fail" wait 1000 ms, e.g.
		// sendPayResult("ok") broadcasts and finishes about a second later.
		int timeout = result.trim().equals("cancel") ? 0 : 1000;
		// Bound to the main looper, so the broadcast and finish() run on the UI thread whichever
		// thread called in.
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("wxPayResult");
				intent.putExtra("result", result);
				LocalBroadcastManager.getInstance(WXPayEntryActivity.this).sendBroadcast(intent);
				finish();
			}
		}, timeout);
	}
}

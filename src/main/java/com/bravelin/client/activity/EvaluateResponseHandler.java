/*
 * Handles the JSON reply to an evaluation request for an order detail screen. A reply whose "code"
 * is "0" shows a success toast; any other code goes to ErrorHandler with the reply's "msg" and
 * request code 1110. A parse error is reported as a server error, and a transport failure as a
 * network error.
 */
package com.bravelin.client.activity;

import android.util.Log;

import com.bravelin.client.util2.ErrorHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

class EvaluateResponseHandler extends JsonHttpResponseHandler {
	/**
	 * Must be assigned before a reply arrives, because both callbacks read its className and
	 * context.
	 */
	OrderDetailActivity activity;

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		try {
			Log.i("evaluate", response.toString());
			String result = response.getString("code");
			if (result.equals("0")) {
				 activity.showToast("评价成功。");
			} else {
				ErrorHandler.handleError(result, response.optString("msg"), activity, 1110);
			}
		} catch (Exception e) {
			Log.e(activity.className, "Exception: "+Log.getStackTraceString(e));
			ErrorHandler.showServerError(e, activity.getApplicationContext());
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e,
			JSONObject errorResponse) {
		super.onFailure(statusCode, headers, e, errorResponse);
		Log.e(activity.className, "Exception: "+Log.getStackTraceString(e));
		ErrorHandler.showNetworkError(e,
				activity.getApplicationContext());
	}

}

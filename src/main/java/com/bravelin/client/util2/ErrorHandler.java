/*
 * Turns server status codes and network or server failures into feedback on a StatusLayoutManager
 * error view or a toast, and handles expired sessions. Every handleError overload ends in the
 * seven-argument one, which picks message, button and listener by code, shows them, then tries a
 * silent autoLogin for "304" and opens LoginActivity for "108". LoginActivity is always started
 * for result with the caller's requestCode.
 */
package com.bravelin.client.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.ResultEntity;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ErrorHandler {
	
	/**
	 * Called with the full JSON text of an autoLogin reply whose code is "0".
	 */
	public static interface ResultCallback {
		void onResult(String result);
	}
	
	public static void handleResultStatus(ResultEntity event, final Activity activity, final int requestCode) {
		handleError(event.getStatuscode(), event.getMsg(), activity, requestCode);
	}
	
	public static void handleError(String errorCode, String errorMsg, final Activity activity, final int requestCode) {
		handleError(errorCode, errorMsg, activity, requestCode, null, null, null);
	}
	
	public static void handleError(String errorCode, String errorMsg, final Activity activity, final int requestCode, final ResultCallback callback) {
		handleError(errorCode, errorMsg, activity, requestCode, callback, null, null);
	}
	
	public static void handleError(String errorCode, String errorMsg, final Activity activity,
			final int requestCode, StatusLayoutManager statusLayout, OnClickListener onClickListener) {
		handleError(errorCode, errorMsg, activity, requestCode, null, statusLayout, onClickListener);
	}
	
	/**
	 * errorCode must be non-null. The caller's listener survives only for "105"; "304" and "108"
	 * swap in the login launcher and other codes drop it, leaving the error view without a button.
	 */
	public static void handleError(String errorCode, String errorMsg, final Activity activity, final int requestCode,
			final ResultCallback callback, StatusLayoutManager statusLayout, OnClickListener onClickListener) {
		boolean showToast = true;
		String message = errorMsg;
		String buttonText = null;
		// Created up front so both session codes can bind the same launcher to the error-view
		// button.
		OnClickListener loginListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, LoginActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task, finishing
				// activities above it, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivityForResult(intent, requestCode);
			}
		};
		
		if (errorCode.equals("105")) {
			message = "服务出错了，请稍后再试！";
			buttonText = "点击重试";
		} else if (errorCode.equals("304")) {
			message = "登录已失效";
			buttonText = "点击登录";
			onClickListener = loginListener;
			// The toast is skipped, and autoLogin below may renew the session without the user; a
			// status layout still shows the message.
			showToast = false;
		} else if (errorCode.equals("108")) {
			message = "登录已失效";
			buttonText = "点击登录";
			onClickListener = loginListener;
		} else {
			onClickListener = null;
		}
		
		if (!TextUtils.isEmpty(message)) {
			if (statusLayout != null) {
				statusLayout.setErrorMessage(message);
				// For "105" the retry button appears only if the caller supplied a listener.
				if (onClickListener != null && !TextUtils.isEmpty(buttonText)) {
					statusLayout.setErrorButtonText(buttonText);
					statusLayout.setErrorButtonShown(true);
					statusLayout.setErrorClickListener(onClickListener);
				} else {
					statusLayout.setErrorButtonShown(false);
				}
				
				statusLayout.showError();
			} else if (showToast) {
				Toast toast = CustomToast.createToast(activity, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		// Runs after the feedback and whether or not a layout was given; "108" sends the user
		// straight to login without a refresh attempt.
		if (errorCode.equals("304")) {
			autoLogin(activity, callback, requestCode);
		} else if (errorCode.equals("108")) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Asynchronous: returns at once, and the reply handler decides between the callback and a
	 * login redirect.
	 */
	public static void autoLogin(final Activity activity, final ResultCallback callback, final int requestCode) {
		
		// With no stored login there is nothing to refresh, so the user goes straight to login.
		if (!AppUtils.isLoggedIn(activity.getApplicationContext())) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivityForResult(intent, requestCode);
			return;
		}
		UserInfo userInfo = AppUtils.getUserInfo(activity);
		// Captured before the request so the saved UserInfo keeps the locally stored login type,
		// not what the reply's data holds.
		final String loginType = userInfo.getLoginType();
		RequestParams urlParams = HttpHelper.createParams(activity, "autoLogin.json");
		urlParams.put("uid", userInfo.getUid());
		urlParams.put("oAuthType",userInfo.getLoginType());
		urlParams.put("token",userInfo.getToken());
		HttpHelper.post(activity, "user/kbUser/autoLogin.json", urlParams, 
				new JsonHttpResponseHandler() {
			// Only onSuccess is overridden, so neither the callback nor a redirect runs when the
			// request itself fails.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				try {
					Log.i("aotoLogin", json.toString());
					String code = json.getString("code");
					// A reply without "code" or "data" throws and ends in the catch, as does a
					// failed parse of the data.
					if (code.equals("0")) {
						String dataString = json.getString("data");
						UserInfo userInfo = JSON.parseObject(dataString, UserInfo.class);
						userInfo.setLoginType(loginType);
						AppPreferences.saveUserInfo(activity, userInfo);
						
						if (callback != null) {
							callback.onResult(json.toString());
						}
					} else if (code.equals("304")) {
						AppUtils.logout(activity);
						Intent intent = new Intent(activity, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivityForResult(intent, requestCode);
					} else {
						AppUtils.logout(activity);
						Intent intent = new Intent(activity, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivityForResult(intent, requestCode);
					}
				} catch (Exception e) {
					showServerError(e, activity);
					Log.e("aotoLogin", "Exception: " + Log.getStackTraceString(e));
				}
			}
		});
	}
	
	public static void showNetworkError(Throwable ex, Context context) {
		showNetworkError(ex, context, null, null);
	}
	
	public static void showNetworkError(Throwable ex, Context context, StatusLayoutManager statusLayout, OnClickListener onClickListener) {
		String message;
		// Connectivity is checked first, so an offline device gets that message even when ex is a
		// timeout.
		if (!AppUtils.isNetworkConnected(context)) {
			message = "当前网络不可用，请检查网络连接";
		} else if (ex instanceof ConnectTimeoutException) {
			message = "服务器繁忙,请稍候再试";
		} else {
			message = "无法连接到服务器，请检查您的网络后再试！";
		}
		
		// Either the error view, with a retry button bound to onClickListener, or a short toast.
		if (statusLayout != null) {
			statusLayout.setErrorButtonShown(true);
			statusLayout.setErrorButtonText("点击重试");
			statusLayout.setErrorClickListener(onClickListener);
			statusLayout.setErrorMessage(message);
			statusLayout.showError();
		} else {
			Toast toast = CustomToast.createToast(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Shows one fixed message whatever ex holds; with neither a layout nor a context nothing
	 * appears.
	 */
	public static void showServerError(Throwable ex, Context context, StatusLayoutManager statusLayout, OnClickListener onClickListener) {
		String message = "服务出错了，请稍后再试！";
		if (statusLayout != null) {
			statusLayout.setErrorButtonShown(true);
			statusLayout.setErrorButtonText("点击重试");
			statusLayout.setErrorClickListener(onClickListener);
			statusLayout.setErrorMessage(message);
			statusLayout.showError();
		} else if (context != null){
			Toast toast = CustomToast.createToast(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	public static void showServerError(Throwable ex, Context context) {
		showServerError(ex, context, null, null);
	}
	
}

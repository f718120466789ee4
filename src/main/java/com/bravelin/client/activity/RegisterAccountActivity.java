/*
 * Registers a new account from a phone number, a password and an SMS verification code.
 * AccountInputWatcher enables the code and submit buttons once the input lengths are long enough,
 * onClick validates the fields in order, and registerAccount posts them. The countdown field is
 * shared by the send-code request, the countdown thread and its Handler. It blocks a new request
 * while one is in flight or while the wait runs. A successful registration stores the returned
 * user and opens MainTabActivity.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.EncryptUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PhoneValidator;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class RegisterAccountActivity extends HeaderActivity implements
		android.view.View.OnClickListener {

	private ClearEditText phoneEdit;
	private ClearEditText passwordEdit;
	private ClearEditText verifyCodeEdit;

	// 验证码获取按钮
	private Button verifyCodeButton;
	// 声明 使用协议
	private TextView protocolText;
	// 注册按钮
	private Button submitButton;
	// 使用协议--同意选择框
	private CheckBox agreeCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_account);

		setHeaderTitle("注册账号");
		hideRightButton();
		initViews();
		// Both buttons start disabled, and only AccountInputWatcher turns them on.
		submitButton.setEnabled(false);
		verifyCodeButton.setEnabled(false);
	}

	public void initViews() {
		phoneEdit = (ClearEditText) findViewById(R.id.register_account_phone);
		passwordEdit = (ClearEditText) findViewById(R.id.register_account_pwd);
		verifyCodeEdit = (ClearEditText) findViewById(R.id.register_account_vercode_edt);
		verifyCodeButton = (Button) findViewById(R.id.register_account_vercode_btn);
		// 同意协议上的文本展示,然后监听
		protocolText = (TextView) findViewById(R.id.register_account_protocol);
		agreeCheckBox = (CheckBox) findViewById(R.id.checkagreeBox);
		agreeCheckBox.setChecked(false);
		protocolText.setOnClickListener(this);

		submitButton = (Button) findViewById(R.id.register_account_ensure);
		submitButton.setOnClickListener(this);

		// Each watcher knows its own field, so only phone edits toggle the code button, while an
		// edit to any field can toggle the submit button.
		phoneEdit.addTextChangedListener(new AccountInputWatcher(phoneEdit));
		passwordEdit
				.addTextChangedListener(new AccountInputWatcher(passwordEdit));
		verifyCodeEdit
				.addTextChangedListener(new AccountInputWatcher(verifyCodeEdit));
	}

	/**
	 * 获取验证码按钮功能
	 */
	public void onClickSendVerifyCode(View v) {
		// 友盟统计按钮点击
		MobclickAgent.onEvent(RegisterAccountActivity.this,
				"register_button_verifyCode");
		// The View argument is unused, which lets the error callback below retry with null.
		String phoneString = phoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phoneString)) {
			Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
			return;
		} else if (!PhoneValidator.isMobileNumber(phoneString)) {
			// 手机号码合法性检查
			showToast("手机号码不合法！");
		} else if(countdown == 0) {
			// Marks a request as in flight: while countdown is non-zero, taps match no branch and
			// do nothing.
			countdown = 1;
			showLoading("正在验证手机号..");
			RequestParams params = HttpHelper.createParams(this,
					"sendVerifyCode.json");
			params.put("account", phoneString);
			params.put("type", "0");
			HttpHelper.post(RegisterAccountActivity.this,
					"user/user/sendVerifyCode.json", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							// Reset first so that a non-100 code or an exception leaves the button
							// usable; on code 100 the countdown thread then takes over the field.
							countdown = 0;
							try {
								Log.d("verifycode", response.toString());
								String code = response.getString("code");
								if (code.equals("100")) {
									// 验证码已发送至您手机，请注意查收。。。
									Toast.makeText(getApplication(),
											"验证码已发送至您手机，请注意查收",
											Toast.LENGTH_LONG).show();

									// The thread posts 61 messages, from 60 down to 0, one per
									// second, to countdownHandler, which updates the button on the
									// UI thread.
									new Thread(countdownRunnable).start();
									verifyCodeButton.setEnabled(false);
								} else {
									// ErrorHandler's callback retries the whole send.
									ErrorHandler.handleError(code,
											response.optString("msg"),
											RegisterAccountActivity.this, 1110,
											new ErrorHandler.ResultCallback() {
												@Override
												public void onResult(String code) {
													onClickSendVerifyCode(null);
												}
											});
								}

							} catch (Exception e) {
								ErrorHandler.showServerError(e, getApplication());
								Log.e(className,
										"Exception: " + Log.getStackTraceString(e));
							} finally {
								// This runs in finally, so the loading indicator closes on
								// success, on error codes and on exceptions alike.
								hideLoading();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							// 发送失败，允许再次获取
							countdown = 0;
							ErrorHandler.showNetworkError(throwable,getApplication());
							Log.e(className,
									"Exception: " + Log.getStackTraceString(throwable));
							hideLoading();
						}
					});
		}
	}

	/**
	 * 提交注册信息
	 */
	public void registerAccount(final String phone, String pwd,
			final String code) {
		// 友盟统计按钮点击
		MobclickAgent.onEvent(RegisterAccountActivity.this,
				"reigster_button_submit");
		showLoading("提交注册中..");
		showLoading("正在验证手机号..");
		RequestParams params = HttpHelper.createParams(this,
				"userRegister.json");
		params.put("account", phone);
		// The password is not sent as typed: it passes through EncryptUtils.encrypt, has a fixed
		// string appended, and is encrypted again.
		params.put("password", EncryptUtils.encrypt(EncryptUtils.encrypt(pwd,"utf-8") + "YOUR_PASSWORD_SALT", "utf-8"));
		params.put("code", code);

		HttpHelper.post(RegisterAccountActivity.this,
				"user/kbUser/userRegister.json", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("user_register", response.toString());
							String code = response.getString("code");
							// Success here is code "0", whereas the send-code request expects
							// "100".
							if (code.equals("0")) {
								// 账号注册成功
								Toast.makeText(RegisterAccountActivity.this,
										"账号注册成功！", Toast.LENGTH_SHORT).show();
								// getString throws if data is absent, which lands in the catch;
								// otherwise the user is parsed with fastjson and saved before
								// MainTabActivity starts.
								UserInfo userAccount = JSON.parseObject(response.getString("data"),UserInfo.class);
								AppPreferences.saveUserInfo(RegisterAccountActivity.this, userAccount);
								Intent intent = new Intent(
										RegisterAccountActivity.this,
										MainTabActivity.class);
								startActivity(intent);
								// finish drops this screen from the back stack, and onDestroy then
								// sends the status broadcast.
								finish();
							} else {
								ErrorHandler.handleError(code,
										response.optString("msg"),
										RegisterAccountActivity.this, 1110);
							}

						} catch (Exception e) {
							ErrorHandler.showServerError(e, getApplicationContext());
							Log.e(className, "Exception: "
									+ Log.getStackTraceString(e));
						} finally {
							hideLoading();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						ErrorHandler.showNetworkError(throwable,getApplicationContext());
						hideLoading();
						Log.e(className,
								"Exception: " + Log.getStackTraceString(throwable));
					}
				});

	}

	@Override
	protected void onDestroy() {
		// Broadcast on every destroy, whether or not registration succeeded.
		sendBroadcast(new Intent("updateUserStatus"));
		super.onDestroy();
	}

	/**
	 * 0 allows a request, 1 marks one in flight, and during the countdown the field holds the
	 * seconds left.
	 */
	private int countdown = 0;

	/**
	 * Created on the main thread along with the activity, so messages from the countdown thread
	 * are handled where views may be touched.
	 */
	Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Mirroring the count keeps onClickSendVerifyCode blocked until arg1 reaches 0; at
			// arg1 45 the label reads 重新获取(45秒).
			countdown = msg.arg1;
			if (countdown == 0) {
				verifyCodeButton.setEnabled(true);
				verifyCodeButton.setText("重新获取");
			} else {
				verifyCodeButton.setText("重新获取(" + countdown + "秒" + ")");
			}

		}
	};

	Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			// The loop includes 0, so the final re-enable message arrives about 60 seconds after
			// the first.
			for (int i = 60; i >= 0; i--) {
				Message msg = new Message();
				msg.arg1 = i;
				countdownHandler.sendMessage(msg);
				try {
					// An interrupted sleep is only logged, and the loop goes on.
					Thread.sleep(1 * 1000);
				} catch (Exception e) {
					Log.e(className, "Exception: " + Log.getStackTraceString(e));
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(RegisterAccountActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(RegisterAccountActivity.this);
	}

	@Override
	public void onClick(View v) {
		// The first failing check shows its toast; registerAccount runs only with the box ticked,
		// a valid non-empty phone, a non-empty code and a trimmed password of at least 6
		// characters.
		switch (v.getId()) {
		case R.id.register_account_protocol:
			// 打开使用协议页面
			Intent webIntent = new Intent(RegisterAccountActivity.this,
					WebViewActivity.class);
			webIntent.putExtra("key_edit_item", "使用协议");
			webIntent.putExtra("key_webview_url",
					HttpHelper.buildH5Url(RegisterAccountActivity.this, "service_protocol.html"));
			startActivity(webIntent);
			break;
		case R.id.register_account_ensure:
			// 进行注册提交
			String pwdStr = passwordEdit.getText().toString().trim();
			String phoneStr = phoneEdit.getText().toString().trim();
			String vercodeStr = verifyCodeEdit.getText().toString().trim();

			// 是否同意使用协议

			if (!agreeCheckBox.isChecked()) {
				Toast.makeText(this, "没有同意使用协议", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(phoneStr)) {

				// 手机号码为空，不合法
				showToast("手机号码不能为空！");
			} else if (!PhoneValidator.isMobileNumber(phoneStr)) {

				// 手机号码合法性检查
				showToast("手机号码不合法！");

			} else if (TextUtils.isEmpty(vercodeStr)) {

				// 验证码为空
				showToast("验证码为空");

			} else if (TextUtils.isEmpty(pwdStr)) {

				showToast("密码不能为空！");

			} else if (pwdStr.length() < 6) {

				showToast("密码最少为6位数字和字母组合");

			} else {

				registerAccount(phoneStr, pwdStr, vercodeStr);
			}
			break;
		default:

			break;
		}
	}

	/**
	 * Every instance reads all three fields; the watched field only decides whether the code
	 * button may change. With 11 phone characters, a 4-character code and a 6-character password,
	 * submit is enabled; deleting one password character disables it again.
	 */
	private class AccountInputWatcher implements TextWatcher {
		public EditText editText;

		public AccountInputWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String phoneString = phoneEdit.getText().toString();
			String pwdString = passwordEdit.getText().toString();
			String codeString = verifyCodeEdit.getText().toString();

			// Lengths are checked untrimmed here; onClick trims and checks the phone format before
			// anything is sent.
			if (phoneString.length() >= 11) {
				if (editText == phoneEdit) {
					// countdown is not checked here, so a phone edit can re-enable the button
					// mid-countdown, but a tap then does nothing until countdown is 0.
					verifyCodeButton.setEnabled(true);
				}

				if (codeString.length() >= 4 && pwdString.length() >= 6) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			} else {
				submitButton.setEnabled(false);
				if (editText == phoneEdit) {
					verifyCodeButton.setEnabled(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};
}

/*
 * Lets a user reset or change a password by proving the phone number with a verification code.
 * Text watchers on the three inputs enable the get-code and submit buttons. requestVerifyCode
 * posts the phone and a code type, and for an SMS code it starts CountdownThread, whose per-second
 * messages reach countdownHandler to drive the button label. The field countdownSeconds is shared
 * by the handler, the watchers and the submit callback, and marks whether a countdown is running.
 * voiceMode is set by the last code request and tells submitResetPassword which type to send. A
 * successful submit calls AppUtils.logout and closes the screen.
 */
package com.bravelin.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.EncryptUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PhoneValidator;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ResetPasswordActivity extends HeaderActivity implements
		View.OnClickListener {

	private Context context;
	private ClearEditText phoneInput;
	private ClearEditText passwordInput;
	private ClearEditText codeInput;
	private Button submitButton;
	private CheckBox showPasswordCheck;
	private TextView getCodeButton;
	/**
	 * Value of the intent extra "flag": "flag_modify" selects change-password mode, and any other
	 * value or none selects reset mode.
	 */
	private String flag;
	/**
	 * Toast text shown after a successful submit, chosen in onCreate from the mode.
	 */
	private String successMessage;

	/**
	 * Seconds left in the code countdown, as last reported to countdownHandler. Zero means no
	 * countdown is running, which InputWatcher requires before it re-enables the get-code button.
	 */
	private int countdownSeconds = 0;
	CountdownThread countdownThread;

	/**
	 * Created with the activity on the main thread, so it runs there and may touch views that
	 * CountdownThread cannot. Each message carries the remaining seconds in arg1. At 0 it restores
	 * the button and, if the voice-code preference switch is on, reveals the link for a voice
	 * call.
	 */
	Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			countdownSeconds = msg.arg1;
			if (countdownSeconds == 0) {
				getCodeButton.setText("重新获取");
				getCodeButton.setEnabled(true);
				if (AppPreferences.getVoiceCodeSwitch(getApplicationContext())) {
					voiceCodeLink.setVisibility(View.VISIBLE);
				}
			} else {
				getCodeButton.setText("重新获取(" + countdownSeconds + "秒)");
			}
		}
	};
	/**
	 * Whether the last code request asked for a voice call. requestVerifyCode sets it and
	 * submitResetPassword reads it, so a submit sends the type that matches the code the user
	 * received.
	 */
	boolean voiceMode = false;
	private TextView voiceCodeLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		context = this;
		hideRightButton();

		Intent intent = getIntent();
		voiceCodeLink = (TextView) findViewById(R.id.tv_not_receive);

		phoneInput = (ClearEditText) findViewById(R.id.act_reset_pwd_phone);
		passwordInput = (ClearEditText) findViewById(R.id.act_reset_pwd_password);
		codeInput = (ClearEditText) findViewById(R.id.act_reset_pwd_verifycode);
		getCodeButton = (TextView) findViewById(R.id.act_reset_pwd_codeBtn);
		submitButton = (Button) findViewById(R.id.reset_mobverifycode);
		showPasswordCheck = (CheckBox) findViewById(R.id.switch_pwd_visible);
		submitButton.setOnClickListener(this);
		showPasswordCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passwordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							passwordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});

		// Both buttons start disabled; only InputWatcher enables them, once the inputs are long
		// enough.
		submitButton.setEnabled(false);
		getCodeButton.setEnabled(false);
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestVerifyCode(false);
			}
		});

		phoneInput.addTextChangedListener(new InputWatcher(phoneInput));
		passwordInput.addTextChangedListener(new InputWatcher(passwordInput));
		codeInput.addTextChangedListener(new InputWatcher(codeInput));

		// Opens a dialog showing the phone number stored in preferences; accepting it requests a
		// voice code instead of an SMS.
		voiceCodeLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.dialog_get_voicecode, null);
				TextView tv_phone = (TextView) view
						.findViewById(R.id.tv_phone);
				tv_phone.setText(AppPreferences
						.getVoicePhone(getApplicationContext()));
				builder.setView(view);
				builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestVerifyCode(true);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
			}
		});

		if (intent != null) {
			flag = intent.getStringExtra("flag");
		}
		// In change mode the account comes from the stored user info and the phone field is
		// locked; otherwise the field starts empty and editable.
		if (!TextUtils.isEmpty(flag) && flag.equals("flag_modify")) {
			setHeaderTitle("修改密码");
			UserInfo info = AppUtils.getUserInfo(this);
			phoneInput.setText(info.getAccount());
			phoneInput.setEnabled(false);
			phoneInput.setFocusable(false);
			successMessage = "密码修改成功。";
		} else {
			setHeaderTitle("重置密码");
			phoneInput.setText("");
			phoneInput.setEnabled(true);
			phoneInput.setFocusable(true);
			successMessage = "密码重置成功。";
		}
	}

	/**
	 * @param voice
	 *            是否使用语音验证码
	 */
	public void requestVerifyCode(final boolean voice) {
		voiceMode = voice;
		MobclickAgent.onEvent(ResetPasswordActivity.this,
				"resetpsw_button_verifyCode");

		// An empty or malformed number ends the request with a toast and makes no network call.
		String phone = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			CustomToast.createToast(ResetPasswordActivity.this,
					"手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!PhoneValidator.isMobileNumber(phone)) {
			showToast("手机号码不合法！");
			return;
		}
		showLoading("获取验证码中...");
		RequestParams params = HttpHelper.createParams(
				ResetPasswordActivity.this, "sendVerifyCode.json");
		params.put("account", phone);
		showLoading("获取验证码中...");
		// Type 7 asks for a voice call and type 1 for an SMS; submitResetPassword later maps the
		// same choice to its own type value.
		if (voiceMode) {
			params.put("type", 7);
		} else {
			params.put("type", 1);
		}
		HttpHelper.post(this,
				"user/user/sendVerifyCode.json",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("verifycode", response.toString());
							String code = response.getString("code");
							// Code "100" means the code was sent. Only the SMS path shows the
							// toast and starts the 60-second countdown; a voice request leaves the
							// button as it is. Any other code goes to ErrorHandler.
							if (code.equals("100")) {
								if (!voice) {
									CustomToast
											.createToast(
													getApplication(),
													"验证码已发送至您手机，请注意查收",
													Toast.LENGTH_LONG).show();
									getCodeButton.setEnabled(false);
									// 开始计时线程
									countdownThread = new CountdownThread();
									countdownThread.start();
								}
							} else {
								ErrorHandler.handleError(code,
										response.optString("msg"),
										ResetPasswordActivity.this,
										1110);
							}
						} catch (Exception exp) {
							ErrorHandler.showServerError(exp, getApplication());
							Log.e(ResetPasswordActivity.this.className,
									"Exception: " + Log.getStackTraceString(exp));
							hideLoading();
						} finally {
							// The finally block hides the loading indicator on every path,
							// including a JSON error thrown by getString.
							hideLoading();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						ErrorHandler
								.showNetworkError(throwable, getApplication());
						Log.e(ResetPasswordActivity.this.className,
								"Exception: " + Log.getStackTraceString(throwable));
						hideLoading();
					}
				});
	}

	/**
	 * Sends the account, the entered code and the password hashed twice by EncryptUtils.encrypt:
	 * first alone, then again after a constant suffix is appended to the first result. Call it
	 * only after onClick has validated the inputs.
	 */
	public void submitResetPassword(String phone, final String password,
			String code) {
		MobclickAgent.onEvent(ResetPasswordActivity.this,
				"resetpsw_button_submit");
		showLoading("提交信息中..");
		RequestParams params = HttpHelper.createParams(
				ResetPasswordActivity.this, "sendVerifyCode.json");
		params.put("account", phone);

		String encrypted = EncryptUtils.encrypt(EncryptUtils.encrypt(password,
				"utf-8") + "YOUR_PASSWORD_SALT", "utf-8");

		params.put("password", encrypted);
		params.put("code", code);
		// Following voiceMode from the last code request, an SMS code sends an empty type and a
		// voice code sends "voiceResetPwd".
		if (!voiceMode) {
			params.put("type", "");
		} else {
			params.put("type", "voiceResetPwd");
		}

		HttpHelper.post(this, "user/kbUser/resetPwd.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Marks no countdown as running, whatever the server answers, so a later phone
				// edit can enable the get-code button.
				countdownSeconds = 0;
				try {
					Log.d("resetpwd", response.toString());
					String code = response.optString("code");
					// Code "0" means success: AppUtils.logout runs before the success toast, and
					// then the screen closes.
					if (code.equals("0")) {
						AppUtils.logout(ResetPasswordActivity.this);
						CustomToast.createToast(ResetPasswordActivity.this,
								successMessage, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						ErrorHandler.handleError(code,
								response.optString("msg"),
								ResetPasswordActivity.this,
								1110);
					}
				} catch (Exception exp) {
					ErrorHandler.showServerError(exp, getApplication());
					Log.e(ResetPasswordActivity.this.className,
							"Exception: " + Log.getStackTraceString(exp));
					hideLoading();
				} finally {
					hideLoading();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ErrorHandler.showNetworkError(throwable, getApplication());
				Log.e(ResetPasswordActivity.this.className,
						"Exception: " + Log.getStackTraceString(throwable));
				hideLoading();
			}
		});
	}

	/**
	 * Only the submit button is routed here. Checks run in screen order, so the first problem
	 * found is the one reported: phone empty or malformed, code empty, then password empty or
	 * shorter than 6 characters. For example, a valid phone, code "1234" and password "abc" stop
	 * at the length check.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_mobverifycode:
			String pwd = passwordInput.getText().toString().trim();
			String mobile = phoneInput.getText().toString().trim();
			String verifyCode = codeInput.getText().toString().trim();

			if (TextUtils.isEmpty(mobile)) {
				showToast("手机号码不能为空！");
				return;
			} else if (!PhoneValidator.isMobileNumber(mobile)) {
				showToast("手机号码不合法！");
				return;
			}

			if (TextUtils.isEmpty(verifyCode)) {
				showToast("验证码为空");
				return;
			}

			if (TextUtils.isEmpty(pwd)) {
				showToast("密码不能为空！");
				return;
			} else if (pwd.length() < 6) {
				showToast("密码最少为6位数字和字母组合");
				return;
			}
			submitResetPassword(mobile, pwd, verifyCode);
		}
	}

	/**
	 * Counts 60 down to 0 and posts one message per second to countdownHandler, 61 messages in
	 * all. At 0 it interrupts itself, so the following Thread.sleep throws InterruptedException at
	 * once and run returns instead of the outer loop starting another 60 seconds. An interrupt
	 * from InputWatcher during a sleep ends the thread the same way.
	 */
	class CountdownThread extends Thread {

		@Override
		public void run() {
			while (!isInterrupted()) {
				// This local shadows the activity field; the field changes only when the handler
				// receives a message.
				int countdownSeconds = 60;
				while (countdownSeconds >= 0) {
					try {
						Message msg = new Message();
						msg.arg1 = countdownSeconds;
						countdownHandler.sendMessage(msg);
						if (countdownSeconds == 0) {
							interrupt();
						}
						Thread.sleep(1000);
						countdownSeconds--;
					} catch (InterruptedException e) {
						Log.e(ResetPasswordActivity.this.className, "Exception: "
								+ Log.getStackTraceString(e));
						return;
					}
				}
			}
		}

	}

	/**
	 * Runs after each edit to the field it was created for and reads all three inputs fresh each
	 * time; editText tells it which field changed.
	 */
	private class InputWatcher implements TextWatcher {

		public EditText editText;

		public InputWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String phone = phoneInput.getText().toString();
			String password = passwordInput.getText().toString();
			String code = codeInput.getText().toString();

			// An 11-character phone enables the code button, but only when the phone itself
			// changed and no countdown runs. Edits to other fields leave a running countdown
			// untouched.
			if (phone.length() >= 11) {
				if (editText == phoneInput && countdownSeconds == 0) {
					getCodeButton.setEnabled(true);
				}
				// Submit needs a phone of at least 11 characters, a code of at least 4 and a
				// password of at least 6. For example, lengths of 11, 4 and 5 keep it disabled.
				if (code.length() >= 4 && password.length() >= 6) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			} else {
				// A phone shorter than 11 characters disables both buttons. If the phone itself
				// changed, any countdown thread is interrupted and the label is reset, so a new
				// code can be requested once the number is complete again.
				submitButton.setEnabled(false);
				if (editText == phoneInput) {
					getCodeButton.setEnabled(false);
					if (countdownThread != null) {
						countdownThread.interrupt();
						countdownSeconds = 0;
						getCodeButton.setText("获取验证码");
					}
				}
			}
		}

	}

	/**
	 * Analytics page and session tracking come in pairs: they end and pause here and start and
	 * resume in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(this);
	}

}

/*
 * Submits a phone number and a verification code, sent by SMS or by voice, to the bind endpoint.
 * requestVerifyCode asks the server to send a code and records in voiceMode whether it was a voice
 * code. bindPhone later reads voiceMode to choose the bind type, so the latest request decides how
 * the bind is submitted. After an SMS code is sent, a 60-second countdown runs on a background
 * thread and is applied by a Handler. It keeps the send button disabled and, when it ends, may
 * reveal the voice-code link. A successful bind saves the returned user and finishes with
 * RESULT_OK.
 */
package com.bravelin.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PhoneValidator;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 用户绑定手机号码页面
 */
public class RegisterBindActivity extends HeaderActivity implements
		android.view.View.OnClickListener {

	private ClearEditText phoneEdit;
	private ClearEditText verifyCodeEdit;
	// 收不到验证码时获取语音验证码
	private TextView voiceCodeText;
	// 验证码获取按钮
	private TextView sendCodeText;
	// 绑定按钮
	private Button bindButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_bind);
		setHeaderTitle("验证手机号");
		hideRightButton();
		initViews();

		getIntent();

		// Both start disabled, and BindInputWatcher enables them once the input lengths allow.
		bindButton.setEnabled(false);
		sendCodeText.setEnabled(false);

	}

	public void initViews() {
		voiceCodeText = (TextView) findViewById(R.id.tv_not_receive);

		phoneEdit = (ClearEditText) findViewById(R.id.cEtxt_phone);
		verifyCodeEdit = (ClearEditText) findViewById(R.id.cEtxt_vercode);

		bindButton = (Button) findViewById(R.id.btn_bind);
		sendCodeText = (TextView) findViewById(R.id.btn_vercode);

		bindButton.setOnClickListener(this);
		sendCodeText.setOnClickListener(this);

		phoneEdit.addTextChangedListener(new BindInputWatcher(phoneEdit));
		verifyCodeEdit
				.addTextChangedListener(new BindInputWatcher(verifyCodeEdit));

		// The dialog shows the number from AppPreferences.getVoicePhone; confirming requests a
		// voice code for the number typed in phoneEdit, and cancelling only closes the dialog.
		voiceCodeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterBindActivity.this);
				View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_get_voicecode, null);
				((TextView)view.findViewById(R.id.tv_phone)).setText(AppPreferences.getVoicePhone(getApplicationContext()));
				builder.setView(view);
				builder.setPositiveButton("接听",new  DialogInterface.OnClickListener() {
						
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

	}

	/**
	 * Set by every requestVerifyCode call, even one stopped by validation, and read by bindPhone.
	 */
	boolean voiceMode = false;

	/**
	 * 获取验证码按钮功能
	 */
	public void requestVerifyCode(boolean voice) {
		voiceMode = voice;
		MobclickAgent.onEvent(RegisterBindActivity.this,
				"register_button_verifyCode");
		String phoneString = phoneEdit.getText().toString().trim();

		// There is no countdown guard here: repeat SMS sends are held off by disabling
		// sendCodeText and by BindInputWatcher checking countdown.
		if (TextUtils.isEmpty(phoneString)) {
			Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
			return;
		} else if (!PhoneValidator.isMobileNumber(phoneString)) {
			// 手机号码合法性检查
			showToast("手机号码不合法！");
		} else {

			showLoading("正在验证手机号..");
			RequestParams rp = HttpHelper.createParams(this,
					"sendVerifyCode.json");
			rp.put("account", phoneString);
			// 验证码类型：短信或语音
			if(!voiceMode)
				rp.put("type", 3);
			else
				rp.put("type", 8);
			HttpHelper.post(RegisterBindActivity.this,
					"user/user/sendVerifyCode.json", rp, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							try {
								Log.d("verifycode", response.toString());
								String code = response.getString("code");
								if (code.equals("100")) {
									// 验证码已发送至您手机，请注意查收。。。
									if(!voice){
										// Only an SMS send shows the toast and starts the
										// countdown; a successful voice request shows nothing and
										// leaves the button state unchanged.
										Toast.makeText(getApplication(),"验证码已发送至您手机，请注意查收", Toast.LENGTH_LONG).show();
										// The thread posts 61 messages, from 60 down to 0, one per
										// second.
										new Thread(countdownRunnable).start();
										sendCodeText.setEnabled(false);
									}
								} else {
									// Other codes go to ErrorHandler with request code 1110 and no
									// retry callback.
									ErrorHandler.handleError(code,
											response.optString("msg"),
											RegisterBindActivity.this, 1110);
								}

							} catch (Exception e) {
								ErrorHandler.showServerError(e,
										getApplication());
								Log.e(className, "Exception: "
										+ Log.getStackTraceString(e));
								hideLoading();
							} finally {
								// The finally block closes the loading indicator on every outcome.
								hideLoading();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							// Network or HTTP failures show a network error instead of a server
							// error.
							ErrorHandler.showNetworkError(throwable,
									getApplication());
							Log.e(className,
									"Exception: "
											+ Log.getStackTraceString(throwable));
							hideLoading();
						}
					});
		}

	}

	/**
	 * 提交绑定信息
	 */
	public void bindPhone(final String phone, String code) {
		showLoading("提交信息中...");
		showLoading("提交信息中...");
		RequestParams rp = HttpHelper.createParams(this, "bindPhone.json");
		rp.put("phone", phone);
		rp.put("verifyCode", code);
		// voiceMode reflects the last code request, so a voice request followed by an SMS request
		// binds with the empty type.
		if(!voiceMode){
			rp.put("type", "");
		}else{
			rp.put("type", "voiceBind");
		}
		
		HttpHelper.post(RegisterBindActivity.this, "user/kbUser/bindPhone.json", rp,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("user_bind_oauth", response.toString());
							String code = response.getString("code");
							if (code.equals("0")) {
								
								// getString throws if data is absent, which is caught and shown as
								// a server error; otherwise the user is saved before the result is
								// set.
								UserInfo user = JSON.parseObject(response.getString("data"), UserInfo.class);
								AppPreferences.saveUserInfo(RegisterBindActivity.this, user);
								RegisterBindActivity.this.showToast("绑定成功");
								// The caller sees success only
								// here. Every other exit leaves the default RESULT_CANCELED.
								setResult(RESULT_OK);
								finish();
							} else {
								// Other codes are handed to ErrorHandler, and the activity is not
								// finished here.
								ErrorHandler.handleError(code,
										response.optString("msg"),
										RegisterBindActivity.this, 1110);
							}
						} catch (Exception e) {
							ErrorHandler.showServerError(e,
									getApplicationContext());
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
						ErrorHandler.showNetworkError(throwable,
								getApplicationContext());
						hideLoading();
						Log.e(className,
								"Exception: "
										+ Log.getStackTraceString(throwable));
					}
				});

	}

	@Override
	protected void onDestroy() {
		// Broadcast on every destroy, after a successful bind or a cancel alike.
		sendBroadcast(new Intent("updateUserStatus"));
		super.onDestroy();
	}

	/**
	 * 0 when no countdown runs, otherwise the seconds left; BindInputWatcher reads it to keep
	 * sendCodeText off in the meantime.
	 */
	private int countdown = 0;

	/**
	 * Created on the main thread along with the activity, so countdown messages are handled where
	 * views may be changed.
	 */
	Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			countdown = msg.arg1;
			if (countdown == 0) {
				sendCodeText.setEnabled(true);
				sendCodeText.setText("重新获取");
				// The voice link appears only after a countdown ends and only if the stored switch
				// is on; nothing here hides it again.
				if(AppPreferences.getVoiceCodeSwitch(getApplicationContext()))
					voiceCodeText.setVisibility(View.VISIBLE);
			} else {
				// At arg1 30 the label reads 重新获取(30秒).
				sendCodeText.setText("重新获取(" + countdown + "秒" + ")");
			}

		}
	};

	Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			// The loop includes 0, so the last message takes countdownHandler into its re-enable
			// branch.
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
		MobclickAgent.onResume(RegisterBindActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(RegisterBindActivity.this);
	}


	@Override
	public void onClick(View v) {
		// This button always asks for an SMS code; voice codes come only from the dialog.
		switch (v.getId()) {
		case R.id.btn_vercode:
			// 获取验证码
			requestVerifyCode(false);

			break;
		case R.id.btn_bind:
			// 进行绑定提交
			String phoneStr = phoneEdit.getText().toString().trim();
			String vercodeStr = verifyCodeEdit.getText().toString().trim();
			// The first failing check shows its toast; no password is needed for binding.
			if (TextUtils.isEmpty(phoneStr)) {
				showToast("手机号码不能为空！");
			} else if (!PhoneValidator.isMobileNumber(phoneStr)) {
				showToast("手机号码不合法！");
			} else if (TextUtils.isEmpty(vercodeStr)) {
				showToast("验证码为空");
			} else {
				bindPhone(phoneStr, vercodeStr);
			}

			break;
		default:

			break;
		}
	}

	/**
	 * 监听器：验证码发送与提交按钮的监听
	 */
	private class BindInputWatcher implements TextWatcher {
		/**
		 * Identifies the watched field, so only phone edits can toggle sendCodeText, while an edit
		 * to any field can toggle bindButton.
		 */
		public EditText editText;

		public BindInputWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String phoneString = phoneEdit.getText().toString();
			String codeString = verifyCodeEdit.getText().toString();

			// For example, an 11-character phone and a 4-character code enable bindButton; cutting
			// the phone to 10 characters disables it and, for a phone edit, sendCodeText too.
			if (phoneString.length() >= 11) {
				// Requiring countdown 0 stops typing from bringing the send button back during the
				// 60 seconds.
				if (editText == phoneEdit && countdown == 0) {
					sendCodeText.setEnabled(true);
				}

				if (codeString.length() >= 4) {
					bindButton.setEnabled(true);
				} else {
					bindButton.setEnabled(false);
				}
			} else {
				bindButton.setEnabled(false);
				if (editText == phoneEdit) {
					sendCodeText.setEnabled(false);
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

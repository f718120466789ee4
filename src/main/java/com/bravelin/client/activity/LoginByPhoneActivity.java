/*
 * Signs a user in with a phone number and a one-time SMS or voice code, or through QQ, WeChat or
 * Weibo authorization. Every path ends in a JSON post whose answer goes to PhoneOAuthCallback.
 * That callback saves the user and finishes with RESULT_OK, or opens the bind screen with request
 * code 221, whose RESULT_OK closes this screen as well. Requesting an SMS code starts
 * VerifyCodeTimer, a background thread that posts the seconds left to countdownHandler.
 * InputWatcher enables the buttons from the lengths typed and stops the countdown when the number
 * gets too short. SDK results come back through onActivityResult, the "wxOAuth" local broadcast
 * and the listener classes at the end.
 */
package com.bravelin.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbApplication;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PhoneValidator;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.weibo.AccessTokenKeeper;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 短信/语音验证码登录页面，同时提供第三方登录
 */
public class LoginByPhoneActivity extends HeaderActivity implements View.OnClickListener {

	private Context context;

	// 第三方登录:
	// 腾讯QQ SDK
	private Tencent tencent;
	// 微信sdk
	private IWXAPI wxApi;
	// 用于接收微信登录结果
	private BroadcastReceiver wxLoginReceiver;
	// 新浪微博 SDK
	private AuthInfo weiboAuthInfo;
	private SsoHandler ssoHandler;
	Handler loginHandler;

	TextView pwdLoginLink;
	
	Button loginButton;
	ClearEditText accountEdit;
	ClearEditText verifyCodeEdit;
	TextView sendCodeView;
	private Button qqLoginButton;
	private Button weiboLoginButton;
	private Button wechatLoginButton;

	private TextView agreementText;
    private TextView voiceLoginLink;

	IUiListener qqAuthListener;

    int pendingAction = 0;
	/**
	 * Compared in onActivityResult, where a RESULT_OK answer with this code closes the screen with
	 * RESULT_OK.
	 */
	int weiboRequestCode = 111;

	/**
	 * Kept so InputWatcher can tell whether a countdown is running (isAlive) and interrupt it;
	 * null until the first SMS code is sent successfully.
	 */
	VerifyCodeTimer verifyCodeTimer;

    /**
     * Both handlers are made here, on the main thread, so they bind to the main looper and the
     * timer thread's messages are handled on the UI thread, where the views may be changed.
     */
    public LoginByPhoneActivity(){
        super();
        this.loginHandler = new LoginHandler(this);
		this.countdownHandler = new SendCodeHandler(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_phone);
		this.context = this;
		initViews();
		bindListeners();

		// 注册微信授权结果广播
		IntentFilter filter = new IntentFilter();
		// Matches the action WxAuthReceiver expects; onDestroy undoes the registration.
		filter.addAction("wxOAuth");
		this.wxLoginReceiver = new WxAuthReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(wxLoginReceiver, filter);

		// 微信注册
		this.wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		// 微博注册
		this.weiboAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		ssoHandler = new SsoHandler(this, weiboAuthInfo);

        // The login button starts disabled, and InputWatcher is the only code that turns it back
        // on.
        loginButton.setEnabled(false);

		// 读取已保存的用户信息，填入账号
		UserInfo userInfo = AppUtils.getUserInfo(this);
		// bindListeners has already run, so setting a saved account here fires InputWatcher: an
		// account of 11 or more characters enables the send-code button at once, while login stays
		// off because the code field is empty.
		if(userInfo != null) {
			String account = userInfo.getAccount();
			accountEdit.setText(account == null ? "" : account);
		}
    }

	public void initViews() {
		setHeaderTitle("短信快捷登录");
		initHeaderViews();
		setHeaderIcon(R.drawable.wx_oauth_close_btn);

		pwdLoginLink = (TextView) findViewById(R.id.login_account_link);

        loginButton = (Button) findViewById(R.id.login_button);
		qqLoginButton = (Button) findViewById(R.id.qq_login_button);
		weiboLoginButton = (Button) findViewById(R.id.weibo_login_button);
		wechatLoginButton = (Button) findViewById(R.id.wechat_login_button);

		this.accountEdit = (ClearEditText) findViewById(R.id.account_edit);
		this.verifyCodeEdit = (ClearEditText) findViewById(R.id.login_verify_code_edit);
		this.sendCodeView = (TextView) findViewById(R.id.login_send_code_button);

		this.agreementText = (TextView) findViewById(R.id.agreement_text);
        this.voiceLoginLink = (TextView) findViewById(R.id.login_link_voice);
	}

	/**
	 * Receives VerifyCodeTimer's messages; SendCodeHandler turns them into the countdown label.
	 */
	Handler countdownHandler;
    /**
     * Set by each sendVerifyCode call and read later by loginByCode, so it reflects the last kind
     * of code requested. Asking for a voice code and then an SMS code logs in with type "login".
     */
    boolean voiceLogin = false;

	/**
	 * 发送验证码
	 * @param voiceLogin 语音/短信验证码
	 */
	public void sendVerifyCode(boolean voiceLogin) {
		this.voiceLogin = voiceLogin;
		MobclickAgent.onEvent(this, "resetpsw_button_verifyCode");

		// The number is checked for emptiness first, then with PhoneValidator, and the loading
		// dialog is only shown once both pass, so these early returns leave nothing to hide.
		final String phone = this.accountEdit.getText().toString().trim();
        // 验证手机号
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!PhoneValidator.isMobileNumber(phone)){
            showToast("手机号码不合法！");
            return;
        }
		// 请求发送验证码
		RequestParams p = HttpHelper.createParams(this, "sendVerifyCode.json");
		p.put("account", phone);
        showLoading("获取验证码中...");
		// Type 5 asks for an SMS code and 6 for a voice code. The same flag goes to
		// SendCodeCallback, so only the SMS answer starts the countdown.
		if(!voiceLogin) {
			p.put("type", 5);
		} else {
			p.put("type", 6);
		}
		HttpHelper.post(this, "user/user/sendVerifyCode.json", p, new SendCodeCallback(this, voiceLogin));
	}

	public void bindListeners() {
		loginButton.setOnClickListener(this);
		this.wechatLoginButton.setOnClickListener(this);
		this.weiboLoginButton.setOnClickListener(this);
		this.qqLoginButton.setOnClickListener(this);

        accountEdit.addTextChangedListener(new InputWatcher(this, accountEdit));
        verifyCodeEdit.addTextChangedListener(new InputWatcher(this, verifyCodeEdit));

		// Stays disabled until InputWatcher sees 11 or more characters in the account field.
		sendCodeView.setEnabled(false);
		sendCodeView.setOnClickListener(new SendCodeClickListener(this));

		pwdLoginLink.setOnClickListener(new PwdLoginClickListener(this));

		agreementText.setText(buildAgreementText());
		agreementText.setHighlightColor(Color.TRANSPARENT);
		// LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
		// keeps the tapped text from being tinted.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        voiceLoginLink.setOnClickListener(new VoiceLoginClickListener(this));
	}

	private SpannableString buildAgreementText() {
		AgreementClickListener listener = new AgreementClickListener(this);
		String s = "点击「登录」 即表示已阅读并同意《示例汽车票用户协议及隐私条款》，未注册将自动创建示例帐户。";
		SpannableString spannable = new SpannableString(s);
		// The span runs from 《 up to and including 》 (indexOf plus one, because the end index is
		// exclusive), so the brackets are part of the link. EXCLUSIVE_EXCLUSIVE keeps text
		// inserted at either edge out of it.
		int agreement_start = s.indexOf("《");
		int agreement_end = s.indexOf("》") + 1;
		spannable.setSpan(new AgreementSpan(this, listener), agreement_start, agreement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK answers are handled at all, super included. Codes 11101 and 10102 go to
		// the QQ SDK with qqAuthListener, while 221 (the bind screen) and weiboRequestCode close
		// this screen with RESULT_OK.
		if(resultCode == RESULT_OK) {
			if(requestCode == 11101 || requestCode == 10102) {
				Tencent.onActivityResultData(
						requestCode, resultCode, data, qqAuthListener);
			} else if(requestCode == 221) {
				this.setResult(RESULT_OK);
				finish();
			} else if(requestCode == weiboRequestCode) {
				this.setResult(RESULT_OK);
				finish();
			}

			// Every RESULT_OK answer is also offered to the Weibo SSO handler, which delivers its
			// own authorization result to WeiboAuthListener.
			if(ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void leftBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	Oauth2AccessToken weiboToken;

	/**
	 * Shared by the QQ and Weibo listeners: oAuthType is "qq" or "wb", and tpCode is the openid or
	 * uid they return. PhoneOAuthCallback handles the answer and hides the loading dialog shown
	 * here.
	 */
	public void oauthLogin(final String oAuthType, String tpCode) {
        showLoading("验证登录中...");
		RequestParams p = HttpHelper.createParams(this, "appOAuth.json");
		p.put("oAuthType", oAuthType);
		p.put("tpCode", tpCode);
		HttpHelper.post(this, "user/kbUser/appOAuth.json", p, new PhoneOAuthCallback(this, oAuthType));
	}

	/**
	 * 使用验证码登录
	 */
	public void loginByCode() {
		// Both fields are trimmed, so an input of only spaces counts as empty.
		String account = this.accountEdit.getText().toString().trim();
		String code = this.verifyCodeEdit.getText().toString().trim();
		if(TextUtils.isEmpty(account)) {
			Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(code)) {
			Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}

		showLoading("正在登录中");
		RequestParams p = HttpHelper.createParams(this, "userLogin.json");
		p.put("account", account);
		p.put("code", code);
		// 登录类型
		if(voiceLogin) {
            p.put("type", "voiceLogin");
		} else {
			p.put("type", "login");
		}
		HttpHelper.post(this, "user/kbUser/verifyCodeLogin.json", p, new PhoneLoginCallback(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_button:
				// 验证码登录
				loginByCode();
				break;
			case R.id.wechat_login_button:
				MobclickAgent.onEvent(context, "track_login_third");
				loginWithWechat();
				break;
			case R.id.qq_login_button:
				MobclickAgent.onEvent(context, "track_login_third");
				loginWithQQ();
				break;
			case R.id.weibo_login_button:
				MobclickAgent.onEvent(context, "track_login_third");
				loginWithWeibo();
				break;
			case R.id.login_to_register_link:
				// 切换注册
				MobclickAgent.onEvent(context, "login_button_register");
				startActivity(new Intent(this, RegisterAccountActivity.class));
				break;
			case R.id.login_to_reset_link:
				// 切换重置密码
				MobclickAgent.onEvent(context, "login_button_forgetpwd");
				startActivity(new Intent(this, ResetPasswordActivity.class));
				break;
		}
	}

	private void loginWithWeibo(){
		// The result comes back through onActivityResult, which hands it to
		// ssoHandler.authorizeCallBack and on to WeiboAuthListener.
		ssoHandler.authorize(new WeiboAuthListener(this));
	}

	private void loginWithWechat() {
		// When WeChat is installed the request is sent, and the answer arrives later as the
		// "wxOAuth" broadcast handled by WxAuthReceiver. A false from sendReq is shown as a call
		// error.
		boolean installed = wxApi.isWXAppInstalled();
		if(!installed) {
			showToast("您还未安装微信");
		} else {
			// 调用微信授权登录
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			boolean result = wxApi.sendReq(req);
			if(!result) {
				showToast("调用微信异常");
			}
		}
	}

	private void loginWithQQ() {
		// A new listener is made each time and kept in qqAuthListener, because onActivityResult
		// passes that field to Tencent.onActivityResultData. A still-valid session is logged out
		// first, so login starts from no session.
		this.tencent = DbApplication.getTencent(this);
		this.qqAuthListener = new QqAuthListener(this);

		if(tencent.isSessionValid()) {
			tencent.logout(this);
		}

		tencent.login(this, "all", qqAuthListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPageEnd here pairs with onPageStart in onResume, so time on this screen is tracked
		// under className alongside the session calls.
		MobclickAgent.onPageEnd(this.className);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.className);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; otherwise the local broadcast manager would
		// keep holding the receiver and, through it, this finished activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wxLoginReceiver);
		super.onDestroy();
	}

	/**
	 * Shows the QQ OAuth result passed in msg.obj; LoginByPwdActivity's PwdHandler is the same.
	 */
	static class LoginHandler extends Handler {
		private final HeaderActivity activity;

		LoginHandler(HeaderActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only messages with what 0 are shown, and msg.obj must be non-null because toString
			// is called on it.
			if (msg.what == 0) {
				CustomToast.createToast(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * msg.arg1 holds the seconds left; at 0 the code can be requested again and the voice link
	 * appears when the server switch allows it.
	 */
	static class SendCodeHandler extends Handler {
		private final LoginByPhoneActivity activity;

		SendCodeHandler(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// The timer thread keeps posting after the screen closes, so messages that arrive for
			// a finishing activity are dropped.
			if (activity.isFinishing()) {
				return;
			}
			// Each tick rewrites the label; for example, arg1 42 gives "重新获取(42秒)". The button
			// itself stays disabled until the 0 message.
			if (msg.arg1 == 0) {
				activity.sendCodeView.setText("重新获取");
				activity.sendCodeView.setEnabled(true);
				if (AppPreferences.getVoiceCodeSwitch(activity)) {
					activity.voiceLoginLink.setVisibility(View.VISIBLE);
				}
			} else {
				activity.sendCodeView.setText("重新获取" + "(" + msg.arg1 + "秒)");
			}
		}
	}

	/**
	 * Counts 60 seconds down, posting the seconds left to countdownHandler once a second.
	 */
	static class VerifyCodeTimer extends Thread {
		private final Handler handler;

		VerifyCodeTimer(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Sends 61 messages, 60 down to 0, sleeping one second between them but not after 0,
			// so the 0 arrives about 60 seconds after the first. An interrupt from InputWatcher
			// ends the thread without the 0 message, so the button is not re-enabled from here.
			for (int counter = 60; counter >= 0; counter--) {
				Message msg = new Message();
				msg.arg1 = counter;
				handler.sendMessage(msg);
				if (counter == 0) {
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Result of the WeChat authorisation, sent by the wxapi entry activity with action "wxOAuth".
	 */
	static class WxAuthReceiver extends BroadcastReceiver {
		/**
		 * Held as a HeaderActivity, so LoginByPwdActivity's PwdWxAuthReceiver reuses this class
		 * unchanged.
		 */
		private final HeaderActivity activity;

		WxAuthReceiver(HeaderActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			// Any other result is ignored, and the screen stays open.
			if ("loginSuccess".equals(result)) {
				activity.showToast("登录成功");
				Intent rtnIntent = new Intent();
				// The response goes under "result", the same key PhoneOAuthCallback uses, so the
				// caller reads both login paths alike.
				rtnIntent.putExtra("result", intent.getStringExtra("response"));
				activity.setResult(RESULT_OK, rtnIntent);
				activity.finish();
			} else if ("needBind".equals(result)) {
				// Request code 221 makes the bind screen's RESULT_OK close this screen as well,
				// through onActivityResult.
				Intent i = new Intent(activity, RegisterBindActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivityForResult(i, 221);
			}
		}
	}

	static class SendCodeCallback extends JsonHttpResponseHandler {
		private final LoginByPhoneActivity activity;
		private final boolean voice;

		SendCodeCallback(LoginByPhoneActivity activity, boolean voice) {
			this.activity = activity;
			this.voice = voice;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				Log.d("verifycode", response.toString());
				// getString throws if "code" is missing; the catch then shows a server error, and
				// finally still hides the loading dialog.
				String code = response.getString("code");
				// This endpoint answers "100" on success.
				if (code.equals("100")) {
					// A voice code is read out by phone, so only the SMS code starts the countdown.
					if (!voice) {
						CustomToast.createToast(activity, "验证码已发送至您手机，请注意查收",
								Toast.LENGTH_LONG).show();
						// The button is disabled before the timer starts so it cannot be pressed
						// again. While the timer is alive, InputWatcher will not re-enable it
						// either.
						activity.sendCodeView.setEnabled(false);
						activity.verifyCodeTimer = new VerifyCodeTimer(activity.countdownHandler);
						activity.verifyCodeTimer.start();
					}
				} else {
					// Any other code goes to the shared ErrorHandler together with this activity.
					ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
				}
			} catch (Exception e) {
				ErrorHandler.showServerError(e, activity);
				Log.e(activity.className, "Exception: " + Log.getStackTraceString(e));
			} finally {
				activity.hideLoading();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// onFailure has no finally block, so the dialog is hidden here before the network
			// error is shown.
			activity.hideLoading();
			ErrorHandler.showNetworkError(throwable, activity);
		}
	}

	/**
	 * Login answer: "0" saves the user under the given login type and returns RESULT_OK with the
	 * response; "308" means the third-party account has no phone yet, so it is bound first.
	 */
	static class PhoneOAuthCallback extends JsonHttpResponseHandler {
		/**
		 * Held as a HeaderActivity, so LoginByPwdActivity's PwdOAuthCallback and PwdLoginCallback
		 * reuse this class.
		 */
		private final HeaderActivity activity;
		private final String oAuthType;

		PhoneOAuthCallback(HeaderActivity activity, String oAuthType) {
			this.activity = activity;
			this.oAuthType = oAuthType;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				Log.d("user_login", response.toString());
				String code = response.getString("code");
				if (code.equals("0")) {
					// fastjson maps the "data" object onto UserInfo, and the login type ("kb",
					// "qq" or "wb" as passed in) is set before saving, so the stored user records
					// how it signed in. A missing "data" throws into the catch below.
					UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
					userInfo.setLoginType(oAuthType);
					AppPreferences.saveUserInfo(activity, userInfo);
					activity.showToast("登录成功");
					Intent intent = new Intent();
					// The whole response string goes back to the caller under "result".
					intent.putExtra("result", response.toString());
					activity.setResult(RESULT_OK, intent);
					activity.finish();
				} else if (code.equals("308")) {
					Intent intent = new Intent(activity, RegisterBindActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivityForResult(intent, 221);
				} else {
					ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
				}
			} catch (Exception e) {
				ErrorHandler.showServerError(e, activity);
				Log.e(activity.className, "Exception: " + Log.getStackTraceString(e));
			} finally {
				// Runs on every outcome, including the bind branch and a parse failure, so the
				// dialog from oauthLogin or loginByCode never stays up after a server answer.
				activity.hideLoading();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			activity.hideLoading();
			ErrorHandler.showNetworkError(throwable, activity);
		}
	}

	/**
	 * Code login is the app's own account type "kb".
	 */
	static class PhoneLoginCallback extends PhoneOAuthCallback {
		PhoneLoginCallback(HeaderActivity activity) {
			super(activity, "kb");
		}
	}

	/**
	 * Enables the send-code button (11 digits, no countdown running) and the login button (11
	 * digits and a code of at least 4).
	 */
	static class InputWatcher implements TextWatcher {
		private final LoginByPhoneActivity activity;
		private final ClearEditText editText;

		InputWatcher(LoginByPhoneActivity activity, ClearEditText editText) {
			this.activity = activity;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both fields are read whichever one changed, so typing in either re-checks both
			// lengths. For example, 11 digits with a 3-digit code keeps login off, and a fourth
			// digit turns it on.
			String phone = activity.accountEdit.getText().toString();
			String code = activity.verifyCodeEdit.getText().toString();
			boolean counting = activity.verifyCodeTimer != null && activity.verifyCodeTimer.isAlive();
			if (phone.length() >= 11) {
				// Only an edit of the account field enables sending, and only when no countdown is
				// alive, so typing the code during the countdown leaves the button alone.
				if (editText == activity.accountEdit && !counting) {
					activity.sendCodeView.setEnabled(true);
				}
				activity.loginButton.setEnabled(code.length() >= 4);
			} else {
				activity.loginButton.setEnabled(false);
				// Shortening the number below 11 stops a running countdown and restores the label.
				// The interrupted timer never sends 0, so the button comes back only when the
				// account reaches 11 characters again.
				if (editText == activity.accountEdit) {
					activity.sendCodeView.setEnabled(false);
					if (counting) {
						activity.verifyCodeTimer.interrupt();
						activity.sendCodeView.setText("获取验证码");
					}
				}
			}
		}
	}

	static class SendCodeClickListener implements View.OnClickListener {
		private final LoginByPhoneActivity activity;

		SendCodeClickListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.sendVerifyCode(false);
		}
	}

	/**
	 * Asks first, showing the number the voice call comes from.
	 */
	static class VoiceLoginClickListener implements View.OnClickListener {
		private final LoginByPhoneActivity activity;

		VoiceLoginClickListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog shows the calling number from AppPreferences. Accepting requests a voice
			// code, which does not start the countdown.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_get_voicecode, null);
			((TextView) contentView.findViewById(R.id.tv_phone)).setText(AppPreferences.getVoicePhone(activity));
			builder.setView(contentView);
			builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.sendVerifyCode(true);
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
	}

	/**
	 * Replaces this screen with the password login; the caller still gets the login result.
	 */
	static class PwdLoginClickListener implements View.OnClickListener {
		private final LoginByPhoneActivity activity;

		PwdLoginClickListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, LoginByPwdActivity.class);
			// FORWARD_RESULT hands this activity's result target to the password screen, and the
			// finish right after removes this screen from the stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	static class AgreementClickListener implements View.OnClickListener {
		private final LoginByPhoneActivity activity;

		AgreementClickListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, WebViewActivity.class);
			String url = HttpHelper.buildH5Url(activity, "comm/user_protocol.jsp") + "&isShowHead=-1";
			intent.putExtra("key_edit_item", "用户协议及隐私条款");
			intent.putExtra("key_webview_url", url);
			activity.startActivity(intent);
		}
	}

	/**
	 * Link style for the agreement title; the click goes to the listener.
	 */
	static class AgreementSpan extends ClickableSpan {
		private final LoginByPhoneActivity activity;
		private final View.OnClickListener listener;

		AgreementSpan(LoginByPhoneActivity activity, View.OnClickListener listener) {
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// super runs first so the colour from blue_link and the removed underline set here
			// override its defaults.
			ds.setColor(activity.getResources().getColor(R.color.blue_link));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// Taps are delegated, so the click target lives in AgreementClickListener.
			listener.onClick(widget);
		}
	}

	static class WeiboAuthListener implements com.sina.weibo.sdk.auth.WeiboAuthListener {
		private final LoginByPhoneActivity activity;

		WeiboAuthListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(Bundle values) {
			// The parsed token is kept in weiboToken. When it is valid, it is saved with
			// AccessTokenKeeper before its uid is sent as tpCode with type "wb".
			activity.weiboToken = Oauth2AccessToken.parseAccessToken(values);
			if (activity.weiboToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(activity, activity.weiboToken);
				activity.oauthLogin("wb", activity.weiboToken.getUid());
			} else {
				CustomToast.createToast(activity, "授权失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			CustomToast.createToast(activity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		/**
		 * Cancelling does nothing; the screen stays as it was.
		 */
		@Override
		public void onCancel() {
		}
	}

	static class QqAuthListener implements IUiListener {
		private final LoginByPhoneActivity activity;

		QqAuthListener(LoginByPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(Object value) {
			try {
				// The SDK value is cast to JSONObject and its "openid" read. A wrong type or a
				// missing key lands in the catch and shows a failure toast instead of logging in.
				activity.oauthLogin("qq", ((JSONObject) value).getString("openid"));
			} catch (Exception e) {
				Log.e("qqOauth exception", Log.getStackTraceString(e));
				activity.showToast("验证登录失败");
			}
		}

		@Override
		public void onError(UiError e) {
			activity.showToast("授权失败: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
		}
	}
}

package com.bravelin.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.DbApplication;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.net.ApiClient;
import com.bravelin.client.user.UserManager;
import com.bravelin.client.util.PhoneValidator;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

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
	int weiboRequestCode = 111;

	VerifyCodeTimer verifyCodeTimer;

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

        loginButton.setEnabled(false);

		// 读取已保存的用户信息，填入账号
		UserInfo u = UserManager.getUserInfo(this);
		if(u != null) {
			String account = u.getAccount();
			accountEdit.setText(account == null ? "" : account);
		}
    }

	public void initViews() {
		setHeaderTitle("短信快捷登录");
		initHeader();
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

	Handler countdownHandler;
    boolean voiceLogin = false;

	/**
	 * 发送验证码
	 * @param voiceLogin 语音/短信验证码
	 */
	public void sendVerifyCode(boolean voiceLogin) {
		this.voiceLogin = voiceLogin;
		MobclickAgent.onEvent(this, "resetpsw_button_verifyCode");

		final String phone = this.accountEdit.getText().toString().trim();
        // 验证手机号
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!PhoneValidator.isValid(phone)){
            showToast("手机号码不合法！");
            return;
        }
		// 请求发送验证码
		RequestParams p = ApiClient.buildParams(this, "sendVerifyCode.json");
		p.put("account", phone);
        showProgress("获取验证码中...");
		if(!voiceLogin) {
			p.put("type", 5);
		} else {
			p.put("type", 6);
		}
		ApiClient.request(this, "user/user/sendVerifyCode.json", p, new SendCodeCallback(this, voiceLogin));
	}

	public void bindListeners() {
		loginButton.setOnClickListener(this);
		this.wechatLoginButton.setOnClickListener(this);
		this.weiboLoginButton.setOnClickListener(this);
		this.qqLoginButton.setOnClickListener(this);

        accountEdit.addTextChangedListener(new InputWatcher(this, accountEdit));
        verifyCodeEdit.addTextChangedListener(new InputWatcher(this, verifyCodeEdit));

		sendCodeView.setEnabled(false);
		sendCodeView.setOnClickListener(new SendCodeClickListener(this));

		pwdLoginLink.setOnClickListener(new PwdLoginClickListener(this));

		agreementText.setText(buildAgreementText());
		agreementText.setHighlightColor(Color.TRANSPARENT);
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        voiceLoginLink.setOnClickListener(new VoiceLoginClickListener(this));
	}

	private SpannableString buildAgreementText() {
		AgreementClickListener listener = new AgreementClickListener(this);
		String s = "点击「登录」 即表示已阅读并同意《示例汽车票用户协议及隐私条款》，未注册将自动创建示例帐户。";
		SpannableString spannable = new SpannableString(s);
		int agreement_start = s.indexOf("《");
		int agreement_end = s.indexOf("》") + 1;
		spannable.setSpan(new AgreementSpan(this, listener), agreement_start, agreement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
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

	public void oauthLogin(final String oAuthType, String tpCode) {
        showProgress("验证登录中...");
		RequestParams p = ApiClient.buildParams(this, "appOAuth.json");
		p.put("oAuthType", oAuthType);
		p.put("tpCode", tpCode);
		ApiClient.request(this, "user/kbUser/appOAuth.json", p, new PhoneOAuthCallback(this, oAuthType));
	}

	/**
	 * 使用验证码登录
	 */
	public void loginByCode() {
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

		showProgress("正在登录中");
		RequestParams p = ApiClient.buildParams(this, "userLogin.json");
		p.put("account", account);
		p.put("code", code);
		// 登录类型
		if(voiceLogin) {
            p.put("type", "voiceLogin");
		} else {
			p.put("type", "login");
		}
		ApiClient.request(this, "user/kbUser/verifyCodeLogin.json", p, new PhoneLoginCallback(this));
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
		ssoHandler.authorize(new WeiboAuthListener(this));
	}

	private void loginWithWechat() {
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
		MobclickAgent.onPageEnd(this.pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wxLoginReceiver);
		super.onDestroy();
	}
}

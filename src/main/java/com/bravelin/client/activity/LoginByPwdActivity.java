/*
 * Signs a user in with account and password, alongside the same QQ, WeChat and Weibo authorization
 * offered on the phone-code screen. The activity is its own TextWatcher and click listener, and it
 * enables login only once the account has 11 or more characters and the password 6 or more.
 * Password and third-party logins both post JSON and pass the answer to subclasses of
 * LoginByPhoneActivity.PhoneOAuthCallback. A success there saves the user and finishes with
 * RESULT_OK, while code "308" opens the bind screen with request code 221. The register,
 * reset-password and help links start other screens without closing this one.
 */
package com.bravelin.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.DbApplication;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.EncryptUtils;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.weibo.AccessTokenKeeper;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 帐号密码登录页面，同时提供第三方登录
 */
public class LoginByPwdActivity extends HeaderActivity implements TextWatcher, View.OnClickListener {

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

    private TextView helpLink;
    private TextView forgetPwdView;
    private TextView registerView;

    private Button loginButton;
    private ClearEditText accountEdit;
    /**
     * Package-visible so PasswordVisibilityListener can switch its transformation method.
     */
    ClearEditText passwordEdit;
    private Button qqLoginButton;
    private Button weiboLoginButton;
    private Button wechatLoginButton;
    private SwitchCompat showPasswordSwitch;

    /**
     * Replaced on each QQ login and read by onActivityResult to route the SDK's result back.
     */
    IUiListener qqAuthListener;

    /**
     * The handler is made here, on the main thread, which binds it to the main looper.
     */
    public LoginByPwdActivity(){
        super();
        this.loginHandler = new PwdHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.context = this;
        initViews();
        bindListeners();

        // 注册微信授权结果广播
        IntentFilter filter = new IntentFilter();
        // WeChat results arrive only through this broadcast, handled by PwdWxAuthReceiver;
        // onDestroy unregisters it.
        filter.addAction("wxOAuth");
        this.wxLoginReceiver = new PwdWxAuthReceiver(this);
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
        UserInfo userInfo = AppUtils.getUserInfo(this);
        // bindListeners has run, so filling in the saved account triggers afterTextChanged. Login
        // stays disabled because the password is still empty.
        if(userInfo != null) {
            String account = userInfo.getAccount();
            accountEdit.setText(account == null ? "" : account);
        }

    }

    public void initViews() {
        setHeaderTitle("帐号密码登录");
        initHeaderViews();
        this.loginButton = (Button) findViewById(R.id.login_button);
        this.qqLoginButton = (Button) findViewById(R.id.qq_login_button);
        this.weiboLoginButton = (Button) findViewById(R.id.weibo_login_button);
        this.wechatLoginButton = (Button) findViewById(R.id.wechat_login_button);

        this.accountEdit = (ClearEditText) findViewById(R.id.account_edit);
        this.passwordEdit = (ClearEditText) findViewById(R.id.login_pwd_edit);
        this.forgetPwdView = (TextView) findViewById(R.id.login_to_reset_link);
        this.registerView = (TextView) findViewById(R.id.login_to_register_link);
        this.showPasswordSwitch = (SwitchCompat) findViewById(R.id.show_password_switch);
        this.helpLink = (TextView) findViewById(R.id.help_link);
    }


    public void bindListeners() {
        loginButton.setOnClickListener(this);
        this.wechatLoginButton.setOnClickListener(this);
        this.weiboLoginButton.setOnClickListener(this);
        this.qqLoginButton.setOnClickListener(this);

        // Both fields share one watcher, this activity, which re-checks both lengths on every
        // change.
        this.accountEdit.addTextChangedListener(this);
        this.passwordEdit.addTextChangedListener(this);

        forgetPwdView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        helpLink.setOnClickListener(new HelpClickListener(this));

        // The switch toggles the password field between plain and masked text.
        showPasswordSwitch.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK answers are handled. Codes 11101 and 10102 go to the QQ SDK with
        // qqAuthListener, and 221 from the bind screen closes this screen with RESULT_OK. There is
        // no Weibo request-code branch here: the Weibo result reaches its listener through
        // authorizeCallBack below.
        if(resultCode == RESULT_OK) {
            if(requestCode == 11101 || requestCode == 10102) {
                Tencent.onActivityResultData(
                        requestCode, resultCode, data, qqAuthListener);
            } else if(requestCode == 221) {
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

    /**
     * Called by the QQ and Weibo listeners with type "qq" or "wb" and the openid or uid.
     * PwdOAuthCallback handles the answer and hides the loading dialog.
     */
    public void oauthLogin(final String oAuthType, String tpCode) {
        showLoading("验证登录中...");
        RequestParams p = HttpHelper.createParams(this, "appOAuth.json");
        p.put("oAuthType", oAuthType);
        p.put("tpCode", tpCode);
        HttpHelper.post(this, "user/kbUser/appOAuth.json", p, new PwdOAuthCallback(this, oAuthType));
    }

    public void loginByPassword() {
        // Both values are trimmed, so surrounding spaces are dropped before sending; for example,
        // " abc123 " is encrypted as "abc123". A value of only spaces counts as empty.
        String account = this.accountEdit.getText().toString().trim();
        String pwd = this.passwordEdit.getText().toString().trim();
        if(TextUtils.isEmpty(account)) {
            Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading("正在登录中");
        RequestParams p = HttpHelper.createParams(this, "userLogin.json");
        p.put("account", account);
        // EncryptUtils.encrypt runs twice: first on the password, then on that result with the
        // fixed suffix appended. Changing the order, the suffix or the charset changes the value
        // sent for the same password.
        p.put("password", EncryptUtils.encrypt(EncryptUtils.encrypt(pwd, "utf-8") + "YOUR_PASSWORD_SALT", "utf-8"));
        HttpHelper.post(this, "user/kbUser/userLogin.json", p, new PwdLoginCallback(this));
    }

    @Override
    public void onClick(View v) {
        // The register and reset-password links open their screens on top, and this screen stays
        // open underneath.
        switch (v.getId()) {
            case R.id.login_button:
                // 账号密码登录
                loginByPassword();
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
        // The result comes back through onActivityResult and authorizeCallBack to
        // PwdWeiboAuthListener.
        ssoHandler.authorize(new PwdWeiboAuthListener(this));
    }

    private void loginWithWechat() {
        // When WeChat is installed the request is sent, and the answer arrives later as the
        // "wxOAuth" broadcast. A false from sendReq is shown as a call error.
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
        this.qqAuthListener = new PwdQqAuthListener(this);

        // A still-valid session is logged out first, so login starts from no session. The listener
        // was just stored in qqAuthListener for onActivityResult to use.
        if(tencent.isSessionValid()) {
            tencent.logout(this);
        }

        tencent.login(this, "all", qqAuthListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        // Pairs with the registration in onCreate, and is done before super.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxLoginReceiver);
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String account = accountEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();

        // For example, an 11-digit account with a 5-character password keeps the button off, and a
        // sixth character enables it. Shortening either field below its threshold disables it
        // again.
        if(account.length() >= 11 && pwd.length() >= 6) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    /**
     * Behaves like LoginByPhoneActivity.LoginHandler, bound to this activity.
     */
    static class PwdHandler extends LoginByPhoneActivity.LoginHandler {
        PwdHandler(LoginByPwdActivity activity) {
            super(activity);
        }
    }

    /**
     * Behaves like WxAuthReceiver. "loginSuccess" returns the response under "result" with
     * RESULT_OK, and "needBind" opens the bind screen with request code 221.
     */
    static class PwdWxAuthReceiver extends LoginByPhoneActivity.WxAuthReceiver {
        PwdWxAuthReceiver(LoginByPwdActivity activity) {
            super(activity);
        }
    }

    /**
     * Help with signing in is the customer service screen.
     */
    static class HelpClickListener implements View.OnClickListener {
        private final LoginByPwdActivity activity;

        HelpClickListener(LoginByPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(activity, CustomServiceActivity.class));
        }
    }

    static class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
        private final LoginByPwdActivity activity;

        PasswordVisibilityListener(LoginByPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked shows the password as plain text; unchecked masks it again.
            if (isChecked) {
                activity.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                activity.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /**
     * Handles the third-party answers with the type given, "qq" or "wb".
     */
    static class PwdOAuthCallback extends LoginByPhoneActivity.PhoneOAuthCallback {
        PwdOAuthCallback(LoginByPwdActivity activity, String oAuthType) {
            super(activity, oAuthType);
        }
    }

    /**
     * Password login is the app's own account type "kb".
     */
    static class PwdLoginCallback extends LoginByPhoneActivity.PhoneOAuthCallback {
        PwdLoginCallback(LoginByPwdActivity activity) {
            super(activity, "kb");
        }
    }

    static class PwdWeiboAuthListener implements WeiboAuthListener {
        private final LoginByPwdActivity activity;

        PwdWeiboAuthListener(LoginByPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(Bundle values) {
            // The parsed token is kept in weiboToken. If it is valid, it is saved with
            // AccessTokenKeeper and its uid sent as tpCode with type "wb"; otherwise an
            // authorization-failed toast is shown.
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

        @Override
        public void onCancel() {
        }
    }

    static class PwdQqAuthListener implements IUiListener {
        private final LoginByPwdActivity activity;

        PwdQqAuthListener(LoginByPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(Object value) {
            try {
                // The SDK value is cast to JSONObject and its "openid" read. A wrong type or a
                // missing key is logged and shown as a failed login.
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

        /**
         * Cancelling leaves the screen as it was.
         */
        @Override
        public void onCancel() {
        }
    }
}

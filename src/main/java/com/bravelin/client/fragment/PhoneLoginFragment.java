/*
 * Runs the login-by-SMS-code screen and its QQ, Weibo and WeChat third-party login buttons,
 * posting each attempt to the server through HttpHelper and closing the host activity with
 * RESULT_OK on success. onCreateView inflates the layout once, wires the inputs and SDK objects,
 * and registers a local broadcast receiver that onDestroy removes. The phone and code inputs share
 * one TextWatcher that enables the get-code and login buttons. A successful code request starts a
 * background CountdownThread that posts one message per second to CountdownHandler, which updates
 * the get-code label on the main thread. voiceMode is set by sendVerifyCode and later read by
 * login to pick the login type.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.app.Fragment;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbApplication;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.RegisterAccountActivity;
import com.bravelin.client.activity.RegisterBindActivity;
import com.bravelin.client.activity.ResetPasswordActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.util.MessageUtil;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PhoneValidator;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.weibo.AccessTokenKeeper;
import com.bravelin.client.widget.ClearEditText;
import com.bravelin.client.widget.HeadView;
import com.loopj.android.http.JsonHttpResponseHandler;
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

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 短信快捷登录界面
 */
public class PhoneLoginFragment extends Fragment implements OnClickListener, LoginActivity.UiListenerProvider {
    /**
     * Tag for Log calls and the MobclickAgent page start/end pair, so both use the runtime simple
     * class name.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * Host activity, cast to DbBaseActivity in onCreateView; every toast, loading dialog and
     * setResult call goes through it, so none of them may run before onCreateView.
     */
    private DbBaseActivity activity;

    private View rootView;
    private HeadView headView;
    private Button loginButton;
    private ImageButton qqButton;
    private ImageButton weiboButton;
    private ImageButton wechatButton;
    private ClearEditText phoneInput;
    private ClearEditText codeInput;
    private TextView pwdLoginText;
    private TextView getCodeText;
    private TextView agreementText;
    private TextView voiceCodeText;

    /**
     * Created anew for each successful SMS code request; afterTextChanged interrupts it when the
     * phone number is shortened below 11 characters.
     */
    private CountdownThread countdownThread;
    // 验证码倒计时剩余秒数，0 表示未在倒计时
    private int countdownSeconds = 0;
    /**
     * Built in onCreateView on the main thread, so the messages CountdownThread sends are handled
     * on the UI thread.
     */
    private CountdownHandler countdownHandler;

    /**
     * Registered once in onCreateView for action "wxOAuth" and unregistered in onDestroy.
     */
    private BroadcastReceiver loginReceiver;

    /**
     * The only message.what value messageHandler acts on.
     */
    static final int MSG_QQOAUTH_RESULT = 0;

    /**
     * Fetched from DbApplication on every qqLogin call.
     */
    private Tencent tencent;
    /**
     * Null until qqLogin runs; also returned through getUiListener and passed to
     * Tencent.onActivityResultData.
     */
    IUiListener qqListener;

    // 微博登录
    private SsoHandler ssoHandler;
    /**
     * Pairs the Weibo app key, redirect URL and permission scope list used by ssoHandler.
     */
    private AuthInfo authInfo;
    /**
     * Last token parsed in WeiboLoginListener.onComplete.
     */
    private Oauth2AccessToken weiboToken;

    // 微信登录
    private IWXAPI wxApi;
    /**
     * Request code checked in onActivityResult; a RESULT_OK with this code finishes the host with
     * RESULT_OK.
     */
    private int requestCode = 111;

    /**
     * Whether the latest code request asked for a voice call (true) or an SMS (false); login sends
     * "voiceLogin" or "login" accordingly.
     */
    boolean voiceMode = false;

    /**
     * Main-thread handler that shows the JSON object carried in msg.obj as a toast when msg.what
     * is MSG_QQOAUTH_RESULT.
     */
    Handler messageHandler = new Handler() {

        @Override

        public void handleMessage(Message msg) {

            // Any other message.what value is ignored.
            switch (msg.what) {

                case MSG_QQOAUTH_RESULT:

                    JSONObject response = (JSONObject) msg.obj;

                    CustomToast.createToast(activity, response.toString(), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Exposes the current QQ listener to LoginActivity through UiListenerProvider; returns null
     * until qqLogin has run.
     */
    @Override
    public IUiListener getUiListener() {
        return this.qqListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(logTag, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Cast required by the DbBaseActivity helpers used throughout; a host of another type
        // throws ClassCastException here.
        activity = (DbBaseActivity) getActivity();
        Log.i(logTag, "onCreateView");

        // A view from an earlier onCreateView is reused: it is removed from its old parent,
        // because a view may have only one parent, and returned at once, so the receiver
        // registration and SDK setup below run only once per fragment instance.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Inflated with a null parent, so the layout params come from the layout root itself and
        // not from container.
        rootView = inflater.inflate(R.layout.activity_login_byphone, null);
        initViews(rootView);

        // Wraps this fragment in a WeakReference so messages still queued do not keep the fragment
        // reachable.
        countdownHandler = new CountdownHandler(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("wxOAuth");

        // Acts on the "result" extra; "loginSuccess" returns the "response" extra to the caller,
        // and "needBind" opens the bind screen with request code 221, which onActivityResult also
        // handles. A broadcast without a "result" extra makes result null, so equals throws.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");

                // 登录成功，返回结果并关闭页面
                if (result.equals("loginSuccess")) {
                    activity.showToast("登录成功");
                    Intent rtnIntent = new Intent();
                    rtnIntent.putExtra("result", intent.getStringExtra("response"));
                    activity.setResult(Activity.RESULT_OK, rtnIntent);
                    activity.finish();
                }
                // 绑定手机号码
                else if (result.equals("needBind")) {
                    Intent i = new Intent(activity, RegisterBindActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 221 is what onActivityResult uses to close the host with
                    // RESULT_OK once binding succeeds.
                    startActivityForResult(i, 221);
                }
                // 未授权
                else if (result.equals("authfail")) {

                }
                // 用户取消
                else if (result.equals("authcancel")) {

                }
            }
        };

        // The local manager only delivers broadcasts sent inside this app process.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
        bm.registerReceiver(loginReceiver, filter);

        // Registers this app with the WeChat SDK before wechatLogin can call sendReq.
        wxApi = WXAPIFactory.createWXAPI(activity, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // 新浪微博登录
        authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // Built against the host activity; onActivityResult forwards results to it through
        // authorizeCallBack.
        ssoHandler = new SsoHandler(activity, authInfo);

        // 默认登录按钮为不可用
        loginButton.setEnabled(false);

        // 获取本地记录保存的的信息
        UserInfo userInfo = AppPreferences.getUserInfo(activity);
        // Prefills the phone field with the saved account; setText fires LoginInputWatcher, so an
        // 11-character saved number enables the get-code button at once.
        if (userInfo != null) {
            String phone = userInfo.getAccount();
            phoneInput.setText(phone != null ? phone : "");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(logTag, "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(logTag, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(logTag, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
        MobclickAgent.onPageStart(logTag); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
        MobclickAgent.onPageEnd(logTag); // 统计页面
    }

    @Override
    public void onStop() {
        super.onStop();

        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();

        Log.i(logTag, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(logTag, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");

        // Paired with the registration in onCreateView; because the view is reused, the receiver
        // is registered once and removed once.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
        bm.unregisterReceiver(loginReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(logTag, "onDetach");
    }

    /**
     * Binds the views, attaches click and text listeners, and sets starting states; get-code stays
     * disabled until the phone field holds 11 characters.
     */
    public void initViews(View rootView) {
        headView = (HeadView) rootView.findViewById(R.id.rl_login_titlebar);
        headView.setHeaderTitle("短信快捷登录");
        headView.hideRightButtons();
        // Closing the page reports RESULT_CANCELED to whoever started the host activity.
        headView.setLeftBtnClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
        headView.setLeftBntImg(R.drawable.btn_close_page);

        voiceCodeText = (TextView) rootView.findViewById(R.id.tv_not_receive);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_login);
        qqButton = (ImageButton) rootView.findViewById(R.id.btn_login_qq);
        weiboButton = (ImageButton) rootView.findViewById(R.id.btn_login_weibo);
        wechatButton = (ImageButton) rootView.findViewById(R.id.btn_login_wechat);

        phoneInput = (ClearEditText) rootView.findViewById(R.id.et_login_phonenumber);
        codeInput = (ClearEditText) rootView.findViewById(R.id.cetv_vercode);
        getCodeText = (TextView) rootView.findViewById(R.id.tv_getverifycode);
        agreementText = (TextView) rootView.findViewById(R.id.tv_agreement);
        pwdLoginText = (TextView) rootView.findViewById(R.id.tv_gopwdlogin);

        loginButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new LoginInputWatcher(phoneInput));
        codeInput.addTextChangedListener(new LoginInputWatcher(codeInput));

        // Starts disabled; only LoginInputWatcher and CountdownHandler enable it.
        getCodeText.setEnabled(false);
        getCodeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(activity, "track_login_ yzm_txt");
                sendVerifyCode(false);
            }
        });

        // Asks for confirmation before a voice code, showing the number read from
        // AppPreferences.getVoicePhone; only the positive button calls sendVerifyCode(true).
        voiceCodeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "track_login_yzm_speech");
                //确认是否发送语音验证
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View contentView = inflater.inflate(R.layout.dialog_get_voicecode, null);
                TextView phoneText = (TextView) contentView.findViewById(R.id.tv_phone);
                String voicePhone = AppPreferences.getVoicePhone(activity);
                phoneText.setText(voicePhone);
                // 设置对话框布局
                alertDialogBuilder.setView(contentView);

                alertDialogBuilder.setPositiveButton(
                        "接听", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendVerifyCode(true);
                            }
                        });
                alertDialogBuilder.setNegativeButton(
                        "取消", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.show();
            }
        });

        // The agreement span needs LinkMovementMethod to receive taps; the transparent highlight
        // color stops a colored box from showing over the link when it is tapped.
        agreementText.setText(buildAgreementText());
        agreementText.setHighlightColor(Color.TRANSPARENT);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // Switches to the password-login fragment through the host; the cast requires the host
        // activity to be LoginActivity.
        pwdLoginText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(activity, "track_login_account");
                ((LoginActivity) getActivity()).togglePasswordFragment();
            }
        });
    }

    // 发送验证码到关联手机上
    public void sendVerifyCode(final boolean isVoice) {
        // voiceMode is updated before validation, so even a rejected request changes which type
        // login will send. A non-empty number must pass PhoneValidator before anything is posted.
        voiceMode = isVoice;
        MobclickAgent.onEvent(activity, "resetpsw_button_verifyCode");
        final String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            CustomToast.createToast(activity, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
        } else {
            //对手机号码进行校验
            if (!PhoneValidator.isMobileNumber(phone)) {
                activity.showToast("手机号码不合法！");
                return;
            }
            //请求生成验证码
            RequestParams rp = HttpHelper.createParams(activity, "sendVerifyCode.json");
            rp.put("account", phone);
            activity.showLoading("获取验证码中...");
            //生成语音验证码的话 type=6，否则为5，表示短信验证码
            if (isVoice == false) {
                rp.put("type", 5);
            } else {
                rp.put("type", 6);
            }

            // The finally block hides the loading dialog on every onSuccess path, including the
            // early return after ErrorHandler.
            HttpHelper.post(activity, "user/user/sendVerifyCode.json", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("verifycode", response.toString());

                        String code = response.getString("code");
                        // Only code "100" counts as success here. For a voice request no toast or
                        // countdown is started; only an SMS request disables get-code and starts a
                        // new 60-second countdown.
                        if (code.equals("100")) {

                            //短信验证码给出提示并开始倒计时
                            if (isVoice == false) {
                                CustomToast.createToast(
                                        activity, "验证码已发送至您手机，请注意查收", Toast.LENGTH_LONG).show();
                                getCodeText.setEnabled(false);
                                countdownThread = new CountdownThread();
                                countdownThread.start();
                            }
                        } else {
                            ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
                            return;
                        }
                    } catch (Exception e) {
                        ErrorHandler.showServerError(e, activity);
                        Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                        activity.hideLoading();
                    } finally {
                        activity.hideLoading();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ErrorHandler.showNetworkError(throwable, activity);
                    Log.e(logTag, "Exception: " + Log.getStackTraceString(throwable));
                    activity.hideLoading();
                }
            });
        }
    }

    /**
     * Builds the agreement sentence with one clickable span that opens the user agreement in
     * WebViewActivity.
     */
    private SpannableString buildAgreementText() {

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(activity, "track_login_protocol");
                Intent intent = new Intent(activity, WebViewActivity.class);

                String url = HttpHelper.buildH5Url(activity, "comm/user_protocol.jsp") + "&isShowHead=-1";
                intent.putExtra("key_edit_item", "用户协议及隐私条款");
                intent.putExtra("key_webview_url", url);

                startActivity(intent);
            }
        };

        String text = "点击「登录」 即表示已阅读并同意《速途旅行用户协议及隐私条款》，未注册将自动创建速途帐户。";
        SpannableString spannable = new SpannableString(text);

        // The span runs from the opening bracket through the closing one; end + 1 is needed
        // because setSpan's end index is exclusive, so the closing bracket is covered too.
        int start = text.indexOf("《");
        int end = text.indexOf("》");
        spannable.setSpan(new ProtocolClickSpan(clickListener), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Acts only on RESULT_OK. Codes 11101 and 10100 go to the Tencent SDK, while 221 and
     * requestCode close the host with RESULT_OK. Every OK result is also handed to ssoHandler
     * whatever its code, and super is called only on this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11101 || requestCode == 10100) {
                // 登录结果-QQ
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            } else if (requestCode == 221) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (requestCode == this.requestCode) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the provider name and its user id (a QQ openid or a Weibo uid) to the server. Code "0"
     * stores the returned UserInfo, tagged with oauthType, and finishes with the raw response;
     * "308" opens the bind screen with request 221; any other code goes to ErrorHandler.
     */
    public void oauthLogin(final String oauthType, String tpCode) {

        activity.showLoading("验证登录中...");
        RequestParams rp = HttpHelper.createParams(activity, "appOAuth.json");
        rp.put("oAuthType", oauthType);
        rp.put("tpCode", tpCode);

        HttpHelper.post(activity, "user/kbUser/appOAuth.json", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Hidden first so the dialog closes on every onSuccess path, including the
                    // "308" redirect, which has no call of its own.
                    activity.hideLoading();
                    Log.d("user_login_oauth", response.toString());

                    String code = response.getString("code");
                    if (code.equals("0")) {
                        activity.hideLoading();
                        UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                        userInfo.setLoginType(oauthType);
                        // 保存用户信息到缓存
                        AppPreferences.saveUserInfo(activity, userInfo);
                        activity.showToast("登录成功");
                        Intent intent = new Intent();
                        intent.putExtra("result", response.toString());
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else if (code.equals("308")) {
                        Intent intent = new Intent(activity, RegisterBindActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, 221);
                    } else {
                        ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
                        return;
                    }
                } catch (Exception e) {
                    activity.hideLoading();
                    ErrorHandler.showServerError(e, activity);
                    Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                activity.hideLoading();
                ErrorHandler.showNetworkError(throwable, activity);
                Log.e(logTag, "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Posts the phone number and the entered code; the login type comes from voiceMode, set by the
     * last sendVerifyCode call. An empty account or code only shows a toast and sends nothing.
     */
    public void login() {
        final String account = phoneInput.getText().toString().trim();
        final String password = codeInput.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            CustomToast.createToast(activity, "账号不能为空！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            CustomToast.createToast(activity, "验证码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            activity.showLoading("正在登录中");

            RequestParams rp = HttpHelper.createParams(activity, "userLogin.json");
            rp.put("account", account);
            rp.put("code", password);

            if (voiceMode) {
                rp.put("type", "voiceLogin");
            } else {
                rp.put("type", "login");
            }

            HttpHelper.post(activity, "user/kbUser/verifyCodeLogin.json", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("user_login", response.toString());

                        String code = response.getString("code");
                        // Code "0" is success: the user is saved with login type "kb", and the
                        // full response is returned to the caller as the "result" extra.
                        if (code.equals("0")) {
                            UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                            userInfo.setLoginType("kb");
                            // 保存用户信息到缓存
                            AppPreferences.saveUserInfo(activity, userInfo);
                            activity.showToast("登录成功");
                            Intent intent = new Intent();
                            intent.putExtra("result", response.toString());
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        } else {
                            ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
                            return;
                        }
                    } catch (Exception e) {
                        ErrorHandler.showServerError(e, activity);
                        Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                    } finally {
                        activity.hideLoading();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ErrorHandler.showNetworkError(throwable, activity);
                    activity.hideLoading();
                    Log.e(logTag, "Exception: " + Log.getStackTraceString(throwable));
                }
            });
        }
    }

    /**
     * Dispatches clicks for the views that register this fragment as their listener; unknown ids
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_login: {
                login();
                break;
            }
            case R.id.btn_login_wechat: {
                MobclickAgent.onEvent(activity, "track_login_third");
                wechatLogin();
                break;
            }
            case R.id.btn_login_qq: {
                MobclickAgent.onEvent(activity, "track_login_third");
                qqLogin();
                break;
            }
            case R.id.btn_login_weibo: {
                MobclickAgent.onEvent(activity, "track_login_third");
                weiboLogin();
                break;
            }
            case R.id.tv_login_register: {
                MobclickAgent.onEvent(activity, "login_button_register");
                Intent intent = new Intent(activity, RegisterAccountActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_login_forgetpwd: {
                MobclickAgent.onEvent(activity, "login_button_forgetpwd");
                Intent intent = new Intent(activity, ResetPasswordActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts Weibo SSO; the outcome comes back through WeiboLoginListener and, when the Weibo app
     * handles it, through onActivityResult and authorizeCallBack.
     */
    private void weiboLogin() {
        ssoHandler.authorize(new WeiboLoginListener());
    }

    /**
     * Stops with a toast if WeChat is not installed; sendReq only reports whether the request was
     * dispatched, and false gives an error toast.
     */
    private void wechatLogin() {
        if (!wxApi.isWXAppInstalled()) {
            activity.showToast("您还未安装微信");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            boolean sendResult = wxApi.sendReq(req);
            if (!sendResult) {
                activity.showToast("调用微信异常");
            }
        }
    }

    /**
     * Any valid session is logged out first, so each tap runs a new authorization. A new listener
     * is created each time, which replaces the one returned by getUiListener.
     */
    private void qqLogin() {
        tencent = DbApplication.getTencent(activity);
        qqListener = new QqLoginListener();
        if (tencent.isSessionValid()) {
            tencent.logout(activity);
        }

        tencent.login(activity, "all", qqListener);
    }

    /**
     * Receives the QQ authorization result; a null or empty JSON object is reported as failed
     * authorization, and anything else goes to handleOpenId.
     */
    private class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object value) {
            if (value == null) {
                MessageUtil.showAlertDialog(activity, "返回为空", "授权失败");
            } else {
                JSONObject jsonObj = (JSONObject) value;
                if (jsonObj != null && jsonObj.length() == 0) {
                    MessageUtil.showAlertDialog(activity, "返回为空", "授权失败");
                } else {
                    handleOpenId((JSONObject) value);
                }
            }
        }

        /**
         * getString throws JSONException when "openid", "access_token" or "expires_in" is missing,
         * which shows a failure toast. Only the openid is sent to oauthLogin.
         */
        protected void handleOpenId(JSONObject values) {
            try {
                String openId = values.getString("openid");
                String accessToken = values.getString("access_token");
                String expiresIn = values.getString("expires_in");
                oauthLogin("qq", openId);
            } catch (JSONException ex) {
                Log.e("qqOauth exception", ex.getMessage());
                activity.showToast("验证登录失败");
            }
        }

        /**
         * Logs and toasts the SDK error detail and dismisses the MessageUtil progress dialog.
         */
        @Override
        public void onError(UiError e) {
            MessageUtil.logAndToast(activity, "授权失败: " + e.errorDetail);
            MessageUtil.dismissProgressDialog();
        }

        @Override
        public void onCancel() {
            MessageUtil.dismissProgressDialog();
        }
    }

    // 微博OAuth回调接口
    class WeiboLoginListener implements WeiboAuthListener {
        /**
         * A valid token is saved through AccessTokenKeeper and its uid is sent to oauthLogin as
         * "wb". An invalid one shows a failure toast, with the bundle's "code" value added when
         * that is not empty.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            weiboToken = Oauth2AccessToken.parseAccessToken(values);
            // 获取用户的电话号码信息
            String phoneNum = weiboToken.getPhoneNum();
            if (weiboToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(activity, weiboToken);
                oauthLogin("wb", weiboToken.getUid());
            } else {
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }

                CustomToast.createToast(activity, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            CustomToast.createToast(
                    activity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * One instance watches each input; editText records which field changed, so only edits to the
     * phone field change the get-code button.
     */
    private class LoginInputWatcher implements TextWatcher {
        public EditText editText;

        public LoginInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Both fields are read on every change. Example: phone "13800000000" (11 characters) with
         * code "123" keeps login disabled; typing a fourth code digit enables it. Shortening the
         * phone below 11 disables both buttons and stops any running countdown.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String phone = phoneInput.getText().toString();
            String code = codeInput.getText().toString();
            if (phone.length() >= 11) {
                //电话号码长度达到11位且不在倒计时中时，启用获取验证码按钮
                if (editText == phoneInput) {
                    // While a countdown runs, countdownSeconds is above zero, so retyping the
                    // number does not re-enable get-code early.
                    if (countdownSeconds == 0) {
                        getCodeText.setEnabled(true);
                    }
                }

                if (code.length() >= 4) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            } else {
                loginButton.setEnabled(false);

                if (editText == phoneInput) {
                    getCodeText.setEnabled(false);
                    // interrupt ends the thread's sleep, and countdownSeconds and the label are
                    // reset here because the thread sends no final message after an interrupt.
                    if (countdownThread != null) {
                        countdownThread.interrupt();
                        countdownSeconds = 0;
                        getCodeText.setText("获取验证码");
                    }
                }
            }
        }
    }

    // 使用ClickableSpan做协议链接，设置样式
    class ProtocolClickSpan extends ClickableSpan implements OnClickListener {
        /**
         * The action run on tap; onClick only delegates to it.
         */
        private final OnClickListener clickListener;

        /**
         * Draws the link in the blue_link color and without the default underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.blue_link));
            ds.setUnderlineText(false);
        }

        public ProtocolClickSpan(OnClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View widget) {
            clickListener.onClick(widget);
        }
    }

    /**
     * Sends 60, 59, ... 0 to countdownHandler, one message per second. At 0 it sets its own
     * interrupt flag, so the next sleep throws InterruptedException and run returns; an interrupt
     * from afterTextChanged ends it the same way partway through the count.
     */
    class CountdownThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                int counter = 60;
                while (counter >= 0) {
                    try {
                        Message msg = new Message();
                        msg.arg1 = counter;
                        countdownHandler.sendMessage(msg);
                        if (counter == 0) {
                            this.interrupt();
                        }
                        Thread.sleep(1000);
                        counter--;
                    } catch (InterruptedException e) {
                        Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                        return;
                    }
                }

            }
        }
    }

    /**
     * Static, with the fragment held weakly, so a queued countdown message does not keep the
     * fragment or its activity reachable.
     */
    private static class CountdownHandler extends Handler {
        WeakReference<PhoneLoginFragment> fragmentRef;

        public CountdownHandler(PhoneLoginFragment fragment) {
            this.fragmentRef = new WeakReference<PhoneLoginFragment>(fragment);
        }

        /**
         * Drops the message when the fragment has been collected, detached or is being removed, or
         * when its activity is gone or finishing, so views are not touched after the page closes.
         */
        @Override
        public void handleMessage(final Message msg) {
            // 1、检查Fragment是否存活
            PhoneLoginFragment fragmentCtx = fragmentRef.get();
            if (fragmentCtx == null || fragmentCtx.isDetached() || fragmentCtx.isRemoving()) {
                return;
            }

            // 2、检查宿主Activity是否存活
            final Activity activity = fragmentCtx.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Mirrors the thread's counter so LoginInputWatcher can tell whether a countdown is
            // running. Example: arg1 30 shows "重新获取(30秒)"; arg1 0 shows "重新获取", re-enables the
            // button, and reveals the voice-code link when the saved voice-code switch is on.
            fragmentCtx.countdownSeconds = msg.arg1;
            if (fragmentCtx.countdownSeconds == 0) {
                fragmentCtx.getCodeText.setText("重新获取");
                fragmentCtx.getCodeText.setEnabled(true);

                boolean voiceSwitch = AppPreferences.getVoiceCodeSwitch(activity);
                if (voiceSwitch) {
                    fragmentCtx.voiceCodeText.setVisibility(View.VISIBLE);
                }
            } else {
                fragmentCtx.getCodeText.setText("重新获取" + "(" + fragmentCtx.countdownSeconds + "秒)");
            }
        }
    }
}

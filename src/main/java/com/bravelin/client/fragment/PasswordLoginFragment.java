/*
 * Drives a password login screen: it checks the account and password fields, posts them to the
 * login endpoint, and on response code "0" stores the parsed UserInfo and finishes the host
 * activity with RESULT_OK and the raw response. Third-party logins through the Weibo SSO handler,
 * the Tencent QQ client and the WeChat API lead to loginByOAuth, which posts the provider's user
 * id and either finishes the same way or opens RegisterBindActivity under request code 221.
 * onActivityResult passes provider results back to their SDKs and closes the host once binding
 * returns OK. A local broadcast receiver handles login outcomes delivered from elsewhere. Views,
 * listeners, SDK objects and the receiver are built once per instance in onCreateView, and the
 * receiver is released in onDestroy.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.weibo.AccessTokenKeeper;
import com.bravelin.client.util.MessageUtil;
import com.bravelin.client.util2.EncryptUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomToast;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码登录界面
 */
public class PasswordLoginFragment extends Fragment implements TextWatcher, OnClickListener,LoginActivity.UiListenerProvider{

    private Button loginButton;
    private ImageButton qqButton;
    private ImageButton weiboButton;
    private ImageButton wechatButton;
    private ClearEditText accountEdit;
    private ClearEditText passwordEdit;
    private TextView forgetPwdText;
    private TextView registerText;
    private CheckBox pwdVisibleCheckBox;
    private TextView phoneLoginText;
    private HeadView headView;
    /**
     * Simple class name, used as the log tag and as the page name given to MobclickAgent in
     * onResume and onPause.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Inflated once and kept across view recreation, so the setup code in onCreateView runs only
     * once per fragment instance.
     */
    private View rootView;
    /**
     * Host activity cast to DbBaseActivity, used for the loading indicator, toasts and
     * setResult/finish in the network callbacks.
     */
    private DbBaseActivity activity;
    /**
     * Registered with LocalBroadcastManager in onCreateView and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private BroadcastReceiver loginReceiver;
	/**
	 * Message what 0 carries a JSONObject in obj, whose text is shown as a toast; any other what
	 * value is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				CustomToast.createToast(getActivity(), response.toString(), Toast.LENGTH_SHORT).show();
			}
	
		}
	};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On a repeat call the cached view may still be attached to its old container, and a View
        // can have only one parent, so it is detached before being returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // First call only: inflate, wire views and listeners, register the receiver and create
            // the SDK objects.
            rootView = inflater.inflate(R.layout.activity_login_bypwd, null);
            activity = (DbBaseActivity) getActivity();
            initViews(rootView);
            bindListeners();
            IntentFilter filter = new IntentFilter();
          	filter.addAction("");
          	// The broadcast's "result" extra picks the branch: "loginSuccess" returns the
          	// "response" extra to the caller and finishes, "needBind" opens binding, and
          	// "authfail" or "authcancel" do nothing.
          	loginReceiver = new BroadcastReceiver(){

  				@Override
  				public void onReceive(Context context, Intent intent) {
  					String result=intent.getStringExtra("result");
  					if(result.equals("loginSuccess")){
  						CustomToast.createToast(getActivity(), "", Toast.LENGTH_SHORT).show();
  						Intent i=new Intent();
  						i.putExtra("result", intent.getStringExtra("response"));
  						getActivity().setResult(Activity.RESULT_OK,i);
  						getActivity().finish();
  					}else if(result.equals("needBind")){
  						Intent i=new Intent(getActivity(),RegisterBindActivity.class);
  						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  						// Request code 221 is the one onActivityResult treats as a finished
  						// binding.
  						startActivityForResult(i,221);
  					}else if(result.equals("authfail")){
  					}else if(result.equals("authcancel")){
  						
  					}
  				}
           	};
          	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, filter);
           	
            wxApi = WXAPIFactory.createWXAPI(getActivity(),null);
            wxApi.registerApp("");
            authInfo = new AuthInfo(getActivity(), "",
        			"",
        			"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        	// The SSO handler keeps authorization state, so the same instance must get
        	// authorizeCallBack in onActivityResult.
        	ssoHandler=new SsoHandler(getActivity(), authInfo);
        	// The button starts disabled; afterTextChanged enables it once both fields are long
        	// enough.
        	loginButton.setEnabled(false);
            // Pre-fills the account from the last saved UserInfo, using an empty string when that
            // account is null.
            UserInfo userInfo = AppPreferences.getUserInfo(getActivity());
            if (userInfo != null) {
                String accountStr = userInfo.getAccount();                
                accountEdit.setText(accountStr == null ? "" : accountStr);
            }
        }
        return rootView;
    }

    /**
     * Looks up all widgets by id; bindListeners dereferences these fields, so it must run after
     * this method.
     */
    public void initViews(View view) {
        headView = (HeadView) view.findViewById(R.id.headview);
		headView.setHeaderTitle("");
		// The back button cancels the whole login flow and returns RESULT_CANCELED to the caller.
		headView.setLeftBtnClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		headView.showLeftButton();

        loginButton = (Button) view.findViewById(R.id.btn_login_login);
        qqButton = (ImageButton) view.findViewById(R.id.btn_login_qq);
        weiboButton = (ImageButton) view.findViewById(R.id.btn_login_weibo);
        wechatButton = (ImageButton) view.findViewById(R.id.btn_login_wechat);
        accountEdit = (ClearEditText) view.findViewById(R.id.et_login_phonenumber);
        passwordEdit = (ClearEditText) view.findViewById(R.id.et_login_pwd_real);
        forgetPwdText = (TextView) view.findViewById(R.id.tv_login_forgetpwd);
        registerText = (TextView) view.findViewById(R.id.tv_login_register);
        pwdVisibleCheckBox = (CheckBox) view.findViewById(R.id.switch_pwd_visible);
        phoneLoginText = (TextView) view.findViewById(R.id.tv_gophonelogin);
    }

    public void bindListeners() {
        loginButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        // The fragment itself watches both fields, so an edit to either one re-checks both lengths
        // in afterTextChanged.
        accountEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        forgetPwdText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        // Switches to the phone login fragment through LoginActivity, so this fragment must be
        // hosted by a LoginActivity.
        phoneLoginText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
				MobclickAgent.onEvent(activity,"track_login_account");
                LoginActivity activity = (LoginActivity) PasswordLoginFragment.this.getActivity();
                activity.showLoginFragment();
            }
        });
        pwdVisibleCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in plain text; unchecked masks it again.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are dropped entirely, including the SSO callback and the super call.
		if(resultCode==Activity.RESULT_OK){
	    	if(requestCode==11101||requestCode==10100){//qq回调
	    		Tencent.onActivityResultData(requestCode, resultCode,
	    				data, qqListener);
	    	}else if(requestCode==221){
	    		getActivity().setResult(Activity.RESULT_OK);
	    		getActivity().finish();
	    	}
	    	
	    	// Runs for every OK result whatever the request code, so the Weibo handler can pick
	    	// out its own.
	    	if(ssoHandler!=null)
	    		ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    	super.onActivityResult(requestCode, resultCode, data);
		}
    }

/**
 * Posts the provider type and the provider's user id (Weibo uid or QQ openid). Code "0" saves the
 * user with its login type and finishes with the response; "308" opens binding under 221; any
 * other code goes to ErrorHandler with the server message. Each path hides the loading indicator.
 */
public void loginByOAuth(final String type,String key) {
		
		activity.showLoading("");
		RequestParams params = HttpHelper.createParams(getActivity(), "");
		params.put("oAuthType", type);
		params.put("tpCode", key);
		HttpHelper.post(activity,"user/kbUser/appOAuth.json",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							activity.hideLoading();
							Log.d("user_login_oauth", response.toString());
							String returnCode = response.getString("code");
							// The response must have string fields "code" and, on success, "data";
							// a missing one throws and lands in the catch as a server error.
							if (returnCode.equals("0")) {
								UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                                // Records the login type on the saved user, e.g. "qq" for the QQ
                                // path.
                                userInfo.setLoginType(type);
                                AppPreferences.saveUserInfo(activity, userInfo);
                                
    							activity.showToast("");
    							Intent i=new Intent();
    							i.putExtra("result", response.toString());
								activity.setResult(Activity.RESULT_OK,i);
								activity.finish();
							} else if (returnCode.equals("308")) {
								Intent i = new Intent(activity, RegisterBindActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivityForResult(i,221);
							} else {
								ErrorHandler.handleError(returnCode, response.optString("msg"),activity,1110);
							}
						} catch (Exception e) {
						    activity.hideLoading();
							ErrorHandler.showServerError(e, activity);
							Log.e(tag, "Exception: " + Log.getStackTraceString(e));
						}
					}

					// Transport failures and non-JSON error bodies end here, reported as network
					// errors.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						activity.hideLoading();
						ErrorHandler.showNetworkError(throwable, activity);
						Log.e(tag, "Exception: " + Log.getStackTraceString(throwable));
					}
				});
	}
	
	/**
	 * Trimmed empty fields are rejected with a toast before any request. The button is only
	 * enabled at 11 and 6 raw characters, so this check matters mainly for input that is all
	 * spaces.
	 */
	public void loginByAccount() {
		String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
            CustomToast.createToast(getActivity(), "账号不能为空！", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			CustomToast.createToast(getActivity(), "密码不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			activity.showLoading("");
			RequestParams params = HttpHelper.createParams(activity, "");
			params.put("account", account);
			// The password is encrypted, suffixed with the salt, then encrypted again, in that
			// order; the server must expect the same nesting.
			params.put("password", EncryptUtils.encrypt(EncryptUtils.encrypt(password, "utf-8") + "YOUR_PASSWORD_SALT", "utf-8"));
			HttpHelper.post(activity,"user/kbUser/userLogin.json", params,new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									Log.d("user_login", response.toString());
									String returnCode = response.getString("code");
									// Same success handling as loginByOAuth, with an empty login
									// type; every other code, including 308, goes to ErrorHandler.
									if (returnCode.equals("0")) {
										UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                                        userInfo.setLoginType("");
                                        AppPreferences.saveUserInfo(activity, userInfo);
                                        
            							activity.showToast("");
            							Intent i=new Intent();
            							i.putExtra("result", response.toString());
										activity.setResult(Activity.RESULT_OK,i);
										activity.finish();
									} else {
										ErrorHandler.handleError(returnCode, response
												.optString("msg"), getActivity(),1110);
									}
								} catch (Exception e) {
									ErrorHandler.showServerError(e, activity);
									Log.e(tag, "Exception: " + Log.getStackTraceString(e));
								}finally{
									activity.hideLoading();
								}
							}


							@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable, errorResponse);
								ErrorHandler.showNetworkError(throwable, getActivity());
								activity.hideLoading();
								Log.e(tag, "Exception: " + Log.getStackTraceString(throwable));
							}
						});
		}
	}

    /**
     * The three third-party buttons log the same analytics event before starting their provider's
     * authorization.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_login_login://登录
            	loginByAccount();
                break;
            case R.id.btn_login_wechat://微信登录
            	MobclickAgent.onEvent(getActivity(), "track_login_third");
            	authWechat();
                break;
            case R.id.btn_login_qq://qq登录
            	MobclickAgent.onEvent(getActivity(), "track_login_third");
            	authQq();
                break;
            case R.id.btn_login_weibo://微博登录
            	MobclickAgent.onEvent(getActivity(), "track_login_third");
            	authWeibo();
                break;
            case R.id.tv_login_register://注册
            	MobclickAgent.onEvent(getActivity(), "login_button_register");
            	startActivity(new Intent(getActivity(),RegisterAccountActivity.class));
            	
                break;
            case R.id.tv_login_forgetpwd://忘记密码
            	MobclickAgent.onEvent(getActivity(), "login_button_forgetpwd");
            	startActivity(new Intent(getActivity(),ResetPasswordActivity.class));
                break;
            default:
                break;
        }
        
    }
    /** 微博认证授权回调类 */
    class WeiboLoginListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// Builds the token from the SSO result bundle; only a valid session leads to a server
			// login.
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			String phoneNum = accessToken.getPhoneNum();
			if (accessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(getActivity(), accessToken);

				// The Weibo uid is sent as the provider key; the token is written to
				// AccessTokenKeeper first.
				loginByOAuth("",accessToken.getUid());

			} else {
				String code = values.getString("code");
				String message = "";
				// Appends the returned code to the message only when one is present.
				if (!TextUtils.isEmpty(code)) {
					message = "\u6388\u6743\u5931\u8d25" + "\nObtained the code: " + code;
				}
				CustomToast.createToast(getActivity(), message, Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			CustomToast.createToast(getActivity(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * The result comes back through onActivityResult into ssoHandler, which calls the listener
	 * created here.
	 */
	private void authWeibo() {
		ssoHandler.authorize(new WeiboLoginListener());
	}
	
	
	/**
	 * Created and registered in onCreateView, so authWechat must not run before the view is built.
	 */
	private IWXAPI wxApi;
	
	/**
	 * Toasts when the client is missing; otherwise sends an auth request for the userinfo scope
	 * and toasts if sendReq returns false.
	 */
	private void authWechat() {
		if(!wxApi.isWXAppInstalled()){
			CustomToast.createToast(getActivity(), "您还未安装微信", Toast.LENGTH_SHORT).show();
		}else{
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			boolean success=wxApi.sendReq(req);
			if(!success){
				CustomToast.createToast(getActivity(), "调用微信异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
	 private Oauth2AccessToken accessToken; // OAuth参数
		/**
		 * Null until authQq first runs; onActivityResult and getUiListener hand out this same
		 * instance.
		 */
		IUiListener qqListener;
		private Tencent tencent;
		private AuthInfo authInfo=null; // 应用信息
		private SsoHandler ssoHandler;
	    
		/**
		 * A still-valid session is logged out first, so each login call starts without the old
		 * session.
		 */
		private void authQq() {
			tencent = DbApplication.getTencent(getActivity());
			qqListener = new QqLoginListener();
			if (tencent.isSessionValid()) {
				tencent.logout(getActivity());
			}
			tencent.login(getActivity(), "all", qqListener);
		}
		/**
		 * Turns a QQ login response into a server login keyed by openid, or shows an alert when
		 * the response is empty.
		 */
		private class QqLoginListener implements IUiListener {
	        
	        @Override
	        public void onComplete(Object response) {
	        	// A null response or an empty JSON object shows an alert and stops before any
	        	// server call.
	        	if (null == response) {
	                	MessageUtil.showAlertDialog(getActivity(), "","");
	                    return;
	                }
	                JSONObject jsonResponse = (JSONObject) response;
	                if (null != jsonResponse && jsonResponse.length() == 0) {
	                    MessageUtil.showAlertDialog(getActivity(), "","");
	                    return;
	                }
	                handleOpenIdResult((JSONObject) response);
	        }
	        /**
	         * Reads "openid", "access_token" and "expires_in"; getString throws when any of the
	         * three is missing, so all must be present even though only openid is used.
	         */
	        protected void handleOpenIdResult(JSONObject result) {
				String openId;
				try {
					openId = result.getString("openid");
					String access_token= result.getString("access_token");
					String expires_in = result.getString("expires_in");
					loginByOAuth("qq",openId);
				} catch (JSONException e) {
					Log.e("qqOauth exception", e.getMessage());
					CustomToast.createToast(getActivity(), "", Toast.LENGTH_SHORT).show();
				}
				
			}

			/**
			 * Logs and toasts the error detail, then dismisses any progress dialog from
			 * MessageUtil.
			 */
			@Override
	        public void onError(UiError e) {
	        	MessageUtil.logAndToast(getActivity(), e.errorDetail+"");
	        	MessageUtil.dismissProgressDialog();
	        }

	        @Override
	        public void onCancel() {
	            MessageUtil.dismissProgressDialog();

	        }
	    };

		/**
		 * Pairs with onPageStart in onResume so the analytics page span matches the time the
		 * fragment is visible.
		 */
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(tag);
		}

		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart(tag);
		}




		/**
		 * Removes the receiver registered in onCreateView; since the view is cached it was
		 * registered once per instance.
		 */
		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
			super.onDestroy();
		}



		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		/**
		 * Enables login only when the account has at least 11 characters and the password at least
		 * 6: 11 and 6 enables it, 10 and 6 disables it.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String account=accountEdit.getText().toString();
			String pwd=passwordEdit.getText().toString();
			if(account.length()>=11&&pwd.length()>=6){
				loginButton.setEnabled(true);
			}else{
				loginButton.setEnabled(false);
			}
		}


		/**
		 * Returns the current QQ listener, which is null until authQq has been called.
		 */
		@Override
		public IUiListener getUiListener() {
			return qqListener;
		}


}

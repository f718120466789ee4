/*
 * Hosts a general-purpose web page whose header title and URL come from the launching intent. It
 * exposes a JavaScript bridge named kuaiba_client through which the page can log in, move to app
 * screens, start Alipay or WeChat payments and open sharing. Cookies from HttpHelper's store are
 * copied into the WebView before the first load and again after login, so the page carries the
 * app's session. Asynchronous results reach the page by loading a "javascript:" URL that calls a
 * page-supplied function name with string arguments. WeChat results arrive later as the local
 * broadcast "webViewWxPayResult". Links to other hosts and tel: links are handed to the system.
 */
package com.bravelin.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.PrePayEntity;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.ShareToSnsEntity;
import com.bravelin.client.entity.VerInfoEntity;
import com.bravelin.client.pay.AlipayResult;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.bravelin.client.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.cookie.Cookie;

/**
 * 公用的网页 Activity
 */
@SuppressWarnings("ResourceType")
public class WebViewActivity extends HeaderActivity {
    private WebView webView;
    /** 进度条 */
    private ProgressBar progressBar;

    /**
     * Wraps the WebView so a failed load can be replaced by an error panel with a retry button.
     */
    private StatusLayoutManager stateView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webactivity);
        hideRightButton();
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            // 设置标题栏
            setHeaderTitle(intent.getStringExtra("key_edit_item"));
            // Kept in the field url, which later also serves as the host that links are compared
            // against and as the target of cookie syncs after login.
            url = intent.getStringExtra("key_webview_url");
            if (!TextUtils.isEmpty(url)) {
                // Cookies are synced before loadUrl so the very first request already carries the
                // app session.
                syncCookies(url);
                webView.loadUrl(url);
            }

            // Forwards a WeChat payment result to the page as callback('wxPay', errorCode). For
            // example, callback "onPay" with errorCode "0" loads javascript:onPay('wxPay','0').
            wxPayReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String errorCode = intent.getStringExtra("errorCode");
                        String callback = intent.getStringExtra("callback");
                        webView.loadUrl("javascript:" + callback
                                + "('wxPay','" + errorCode + "')");
                    }
                }
            };

            // 注册消息
            IntentFilter filter = new IntentFilter();
            filter.addAction("webViewWxPayResult");
            // Registered with LocalBroadcastManager, so only broadcasts sent within this app reach
            // it; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(wxPayReceiver, filter);
        }
    }

    private void syncCookies(String url) {
        // Makes one syncCookie call per cookie in HttpHelper's store, all scoped to the given url
        // and this WebView.
        for (Cookie c : HttpHelper.getCookieStore(getApplicationContext()).getCookies()) {
            HttpHelper.syncCookie(WebViewActivity.this, url, c, webView);
        }
    }

    /**
     * Routes page load progress to the progress bar, the page's own title to the header, and
     * geolocation requests to a dialog.
     */
    private class ChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int newProgress) {
            WebViewActivity.this.updateProgress(newProgress);
            // The bar is set GONE at 100, and nothing in this class makes it visible again, so
            // later navigations show no progress.
            if (newProgress == 100) {
                WebViewActivity.this.hideProgressBar();
            }
            super.onProgressChanged(view, newProgress);
        }

        public void onReceivedTitle(WebView view, String title) {
            // Replaces the title taken from key_edit_item as soon as the page reports its own
            // title.
            super.onReceivedTitle(view, title);
            // 设置网页标题
            WebViewActivity.this.setHeaderTitle(title);
        }

        // 处理地理信息的问题
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // 由用户决定是否允许该页面获取位置
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener; which tells them apart, so permission is
                    // granted only for BUTTON_POSITIVE, and the final false means the answer is
                    // not retained.
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            // The dialog cannot be cancelled, so the callback is always answered by one of the two
            // buttons.
            new AlertDialog.Builder(WebViewActivity.this).setMessage(origin + " 请求获取您的位置")
                    .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer)
                    .setCancelable(false).show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

    }

    private void initWebView() {
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A max of 100 matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        this.webView = (WebView) findViewById(R.id.webActivity_loading);
        // On KitKat and later the WebView is switched to a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 使用软件绘制
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        stateView = new StatusLayoutManager(this, webView);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE sends every load to the network, even though app cache is also enabled
        // below.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true); // 设置可以访问文件
        // 设置启用缓存
        settings.setAppCacheEnabled(true);
        settings.setUserAgentString(HttpHelper
                .buildUserAgent(getApplicationContext()));
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true); // 设置启用数据库
        // Geolocation permission data is kept in the app-private "database" directory.
        settings.setGeolocationDatabasePath(getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationEnabled(true);
        // 设置可以启用javascript交互
        webView.addJavascriptInterface(new JsBridge(), "kuaiba_client");

        webView.setWebChromeClient(new ChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            // tel: links, and http or https links whose host differs from the host of the starting
            // url, open through ACTION_VIEW outside the app. Everything else, including other
            // pages on the same host, loads here, so the bridge stays on that host's pages. For
            // example, with a start page on host A, a link to host B leaves the app, while a link
            // to another page on host A stays. The method always returns true because both
            // branches handle the URL themselves.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 电话和其他站点的网页交给系统打开，本页面的接口只留给本站页面
                if (url.startsWith("tel:") || (url.startsWith("http") && !TextUtils.equals(
                        Uri.parse(url).getHost(), Uri.parse(WebViewActivity.this.url).getHost()))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // With no connection a fixed message is shown; otherwise the WebView's own error
                // description is shown.
                if (!AppUtils.isNetworkConnected(getApplicationContext())) {
                    stateView.setErrorMessage("无可用网络，请检查后重试");
                } else {
                    stateView.setErrorMessage(description);
                }
                stateView.setErrorButtonShown(true);
                stateView.setErrorButtonText("点击重试");
                // Retry reloads the URL that failed, not the starting url, and shows content at
                // once without waiting for the load to finish.
                stateView.setErrorClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl(failingUrl);
                        stateView.showContent();
                    }
                });
                stateView.showError();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only when there is no history left does it
        // fall to the default handling, which closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 构建微信支付的参数
     */
    public static PayReq buildPayReq(String callback, PrePayEntity prePayEntity) {

        // Copies the server's prepay fields one to one into the WeChat request. The page's
        // callback name travels in extData as a JSON WxPayExtData, and the "webViewWxPayResult"
        // broadcast handled in onCreate carries a callback extra back to this page.
        PayReq request = new PayReq();
        request.appId = "YOUR_WX_APP_ID";
        request.partnerId = prePayEntity.getPartnerid();
        request.prepayId = prePayEntity.getPrepayid();
        request.packageValue = prePayEntity.getPackageValue();
        request.nonceStr = prePayEntity.getNoncestr();
        request.timeStamp = prePayEntity.getTimestamp();
        request.sign = prePayEntity.getSign();

        // 把相关的参数传递过去
        WXPayEntryActivity.WxPayExtData payExtData = new WXPayEntryActivity.WxPayExtData();
        payExtData.setIsClose("1");// 是否在H5关闭自己
        payExtData.setInvokeByH5(true);// 是否是h5调用
        payExtData.setCallback(callback);
        payExtData.setPayMethod("3");// 支付方式
        request.extData = JSON.toJSONString(payExtData);

        return request;
    }

    public void hideProgressBar() {
        // GONE also frees the bar's space in the layout.
        progressBar.setVisibility(View.GONE);
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl(null); // 退出时停止加载
        }
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(wxPayReceiver);
    }

    // webview加载的页面
    String url;
    /**
     * Saved by autoLogin so that onActivityResult can call the same page function after the login
     * screen returns. A second autoLogin call before the first one returns overwrites it.
     */
    private String callbackName;
    private BroadcastReceiver wxPayReceiver;

    /**
     * Passed to ErrorHandler.autoLogin and matched in onActivityResult.
     */
    private final int AUTO_LOGIN_REQUEST_CODE = 1110;

    /**
     * Page script calls these methods as kuaiba_client.method(...). WebView runs them on its own
     * background thread, not the UI thread, which is why results are sent back through
     * webView.post or runOnUiThread before loadUrl is called.
     */
    class JsBridge {

        @JavascriptInterface
        public void autoLogin(final String callbackName) {
            WebViewActivity.this.callbackName = callbackName;
            // autoLogin receives both a callback and AUTO_LOGIN_REQUEST_CODE. A result from either
            // path resyncs cookies and then calls the saved page function with the result.
            ErrorHandler.autoLogin(WebViewActivity.this,
                    new ErrorHandler.ResultCallback() {

                        @Override
                        public void onResult(final String result) {
                            // Posting moves the cookie sync and loadUrl onto the WebView's thread.
                            // For example, callback "cb" with result "ok" loads
                            // javascript:cb('ok').
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    syncCookies(url);
                                    webView.loadUrl("javascript:" + callbackName
                                            + "('" + result + "')");
                                }
                            });
                        }

                    }, AUTO_LOGIN_REQUEST_CODE);
        }

        /**
         * 跳转到主页的租车标签
         */
        @JavascriptInterface
        public void routeToRentTab() {
            Intent intent = new Intent(WebViewActivity.this,
                    MainTabActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainTabActivity and removes the screens
            // above it. KEY_TAB_ID selects the tab, and this page then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MainTabActivity.KEY_TAB_ID, 0);// 0是租车
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public String getInfo() {
            // Returns JSON telling the page the os ("android"), the pay methods ("aliPay", or
            // "aliPay,wxPay" when the WeChat app is installed), the app version name, and a type
            // whose value includes literal single quotes.
            VerInfoEntity verInfoEntity = new VerInfoEntity();
            verInfoEntity.setOs("android");
            IWXAPI wxAPI = WXAPIFactory
                    .createWXAPI(getApplicationContext(), null);
            String payMethod = "aliPay";
            if (wxAPI.isWXAppInstalled()) {
                payMethod += "," + "wxPay";
            }
            verInfoEntity.setPayMethod(payMethod);
            verInfoEntity.setType("'kuaiba_client'");
            verInfoEntity.setVersion(AppUtils
                    .getAppVersionName(WebViewActivity.this));
            return JSON.toJSONString(verInfoEntity);
        }

        @JavascriptInterface
        public void invokePay(final String payType, final String payInfo,
                final String callback) {
            // PayTask.pay returns only when the Alipay flow ends, so it runs on a new thread. The
            // parsed result is then passed to the page as callback('aliPay', result) on the UI
            // thread.
            if (payType.trim().equals("aliPay")) {
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        PayTask alipay = new PayTask(WebViewActivity.this);
                        // 调用支付接口，获取支付结果
                        String result = alipay.pay(payInfo);

                        final AlipayResult alipayResult = new AlipayResult(
                                result);
                        // 主线程将结果传递给js
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + callback
                                        + "('aliPay','"
                                        + alipayResult.getResult() + "')");
                            }
                        });
                    }
                };

                // 在子线程中调用
                new Thread(payRunnable).start();
            } else if (payType.trim().equals("wxPay")) {// 微信支付
                // For WeChat, payInfo is the prepay data as a JSON string, which buildPayReq turns
                // into a PayReq.
                PrePayEntity prePayEntity = JSON.parseObject(payInfo,
                        PrePayEntity.class);
                IWXAPI api = WXAPIFactory.createWXAPI(
                        WebViewActivity.this.getApplicationContext(), null);
                // The app id is registered before sendReq so the request is accepted.
                api.registerApp("YOUR_WX_APP_ID");

                boolean isSucc = api.sendReq(WebViewActivity.buildPayReq(callback,
                        prePayEntity));
                // If sendReq returns false, the page is told immediately with code '-3'. If it
                // returns true, the result arrives later through the broadcast. Any other payType
                // is ignored and no callback is made.
                if (!isSucc) {
                    webView.loadUrl("javascript:" + callback
                            + "('wxPay','-3')");
                    return;
                }
            }
        }

        @JavascriptInterface
        public void openShare(String title, String content, String url,
                String imgUrl) {
            // The title is used for both the general and the QQ friend title, and the url for both
            // the general and the WeChat url.
            ShareToSnsEntity shareEntity = new ShareToSnsEntity();
            shareEntity.setShareTitle(title);
            shareEntity.setShareQQFriTitle(title);
            shareEntity.setShareContent(content);
            shareEntity.setShareUrl(url);
            shareEntity.setShareWxUrl(url);
            shareEntity.setShareImgUrl(imgUrl);

            Intent intent = new Intent(WebViewActivity.this,
                    ShareToSnsActivity.class);
            intent.putExtra("shareObj", shareEntity);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goAppMainPage() {
            Intent intent = new Intent(WebViewActivity.this,
                    MainTabActivity.class);
            // Uses the same flags as routeToRentTab but passes no tab id and leaves this page
            // open.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 非成功结果时关闭页面
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }

        switch (requestCode) {
            case AUTO_LOGIN_REQUEST_CODE:
                // 登录后的回调
                if (data != null) {
                    final String result = data.getStringExtra("result");
                    // Cookies are resynced before calling the saved function, so the page's next
                    // requests carry the fresh login.
                    syncCookies(url);
                    webView.loadUrl("javascript:" + this.callbackName + "('"
                            + result + "')");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so the analytics page span covers only the time
        // this page is in the foreground.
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

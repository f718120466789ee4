// Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.api.share.WeiboShareSDK), which no
// registry serves. No Weibo client is installed here: isWeiboAppInstalled is false, a share
// request is not sent (its listener gets a WeiboException on the main looper), and
// handleWeiboResponse only hands on a response that an intent really carries (extras
// "_weibo_resp_errcode", "_weibo_resp_errstr", "_weibo_transaction").
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        // The context is ignored; the SDK uses it to look for the Weibo client.
        return new ShareApi(appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {
        private static final String NOT_INSTALLED = "Weibo is not installed on this device";
        private final String appKey;

        ShareApi(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            return false;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra("_weibo_resp_errcode")) return false;
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
            response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
            response.transaction = intent.getStringExtra("_weibo_transaction");
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return false;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            return -1;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                                   final WeiboAuthListener listener) {
            Log.i("WeiboShareSDK", "sendRequest for " + appKey + ": " + NOT_INSTALLED);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWeiboException(new WeiboException(NOT_INSTALLED));
                    }
                });
            }
            return false;
        }
    }
}

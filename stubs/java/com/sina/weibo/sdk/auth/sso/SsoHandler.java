// Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk.auth.sso.SsoHandler), which no registry
// serves. No Weibo client or Weibo service is reachable here, so authorize never signs in: its
// listener gets a WeiboException on the main looper. A later SSO activity result (request code
// 32973) is handed over as a cancel or an error; other request codes are ignored.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;
    private static final String NOT_AVAILABLE = "Weibo is not available on this device";

    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        // The activity is ignored; the SDK keeps it to start the Weibo client's sign-in.
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        this.listener = listener;
        Log.i("SsoHandler", "authorize " + (authInfo == null ? "" : authInfo.getAppKey()) + ": " + NOT_AVAILABLE);
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(NOT_AVAILABLE));
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) return;
        if (resultCode == Activity.RESULT_CANCELED) listener.onCancel();
        else listener.onWeiboException(new WeiboException(NOT_AVAILABLE));
    }
}

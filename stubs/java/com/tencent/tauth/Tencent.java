// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent), which no registry serves. No QQ
// client or QQ service is reachable here: sign-in and share calls never succeed. Each hands its
// listener an error (or a cancel for a cancelled activity result) on the main looper, never a
// made-up login; no session is ever valid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Tencent {
    /** Error code handed to listeners: the QQ client/service is not available. */
    public static final int ERROR_NOT_AVAILABLE = -6;
    private static final String NOT_AVAILABLE = "QQ is not available on this device";
    private static final String TAG = "Tencent";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return false;
    }

    /**
     * Empty body; the QQ SDK's logout clears the stored session.
     */
    public void logout(Context context) {
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Log.i(TAG, "login(" + scope + ") for app " + appId + ": " + NOT_AVAILABLE);
        postError(listener);
        return ERROR_NOT_AVAILABLE;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQQ " + params + ": " + NOT_AVAILABLE);
        postError(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQzone " + params + ": " + NOT_AVAILABLE);
        postError(listener);
    }

    /** Returns 0 when the chat opens; it cannot open here. */
    public int startWPAConversation(Activity activity, String uin, String message) {
        Log.i(TAG, "startWPAConversation " + uin + ": " + NOT_AVAILABLE);
        return ERROR_NOT_AVAILABLE;
    }

    public void releaseResource() {
    }

    /** Hands a QQ activity result to the listener: a cancelled result is a cancel, anything else an error. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // The request code and data are ignored, so any result reaches a non-null listener and
        // true is returned; the QQ SDK answers only request codes from its own calls.
        return handleResult(resultCode, listener);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return handleResult(data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, listener);
    }

    private static boolean handleResult(int resultCode, IUiListener listener) {
        if (listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) listener.onCancel();
        else listener.onError(new UiError(ERROR_NOT_AVAILABLE, NOT_AVAILABLE, NOT_AVAILABLE));
        return true;
    }

    private static void postError(final IUiListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_NOT_AVAILABLE, NOT_AVAILABLE, NOT_AVAILABLE));
            }
        });
    }
}

// Stand-in for UMeng analytics' AnalyticsConfig, which no registry serves. Nothing is sent, so
// there is nothing to encrypt: the setting is only logged.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
    public static void enableEncrypt(boolean enable) {
        Log.d("MobclickAgent", "enableEncrypt " + enable);
    }
}

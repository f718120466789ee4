// Stand-in for UMeng push (com.umeng.message.PushAgent), which no registry serves. It registers
// with no push service and receives nothing; calls are only logged (tag "PushAgent").
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private boolean enabled;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public void enable() {
        enabled = true;
        Log.d(TAG, "enable: no push service here, nothing is registered");
    }

    public void onAppStart() {
        Log.d(TAG, "onAppStart enabled=" + enabled);
    }
}

// Stand-in for React Native 0.32 (com.facebook.react.bridge.ReactApplicationContext), which no
// registry serves: a ReactContext on the application context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        // A null application context falls back to context here; React Native passes it unchecked.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}

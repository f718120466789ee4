// Stand-in for React Native 0.32 (com.facebook.react.bridge.ActivityEventListener), which no
// registry serves.
package com.facebook.react.bridge;

import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}

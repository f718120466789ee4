// Stand-in for React Native 0.32 (com.facebook.react.bridge.LifecycleEventListener), which no
// registry serves.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}

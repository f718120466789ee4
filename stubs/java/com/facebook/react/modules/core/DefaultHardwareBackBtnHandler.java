// Stand-in for React Native 0.32 (com.facebook.react.modules.core.DefaultHardwareBackBtnHandler),
// which no registry serves.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}

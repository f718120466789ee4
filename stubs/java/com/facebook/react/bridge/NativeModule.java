// Stand-in for React Native 0.32 (com.facebook.react.bridge.NativeModule), which no registry
// serves: a Java module that JS can call.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}

// Stand-in for React Native 0.32 (com.facebook.react.bridge.BaseJavaModule), which no registry
// serves.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
    @Override
    public void initialize() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}

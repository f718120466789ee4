// Stand-in for React Native 0.32 (com.facebook.react.ReactApplication), which no registry
// serves.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}

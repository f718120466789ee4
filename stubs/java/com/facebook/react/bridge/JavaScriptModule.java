// Stand-in for React Native 0.32 (com.facebook.react.bridge.JavaScriptModule), which no
// registry serves: the marker of an interface whose calls go to JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}

// Stand-in for React Native 0.32 (com.facebook.react.bridge.Arguments), which no registry
// serves.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}

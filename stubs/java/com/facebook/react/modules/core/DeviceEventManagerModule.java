// Stand-in for React Native 0.32 (com.facebook.react.modules.core.DeviceEventManagerModule),
// which no registry serves: holds the JS event emitter interface. Its calls go through
// ReactContext.getJSModule, which only logs them (no JS engine here).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}

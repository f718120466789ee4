/*
 * Registers the app's native module with React Native. createNativeModules returns a new
 * RNBridgeModule bound to the given context, and the other two lists are empty.
 */
package com.bravelin.client.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own React Native package: the native module RNBridgeModule, and no JS modules or
 * view managers.
 */
public class CustomReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and a new module, so each React context gets its own
        // RNBridgeModule.
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new RNBridgeModule(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // Collections.emptyList is immutable, so callers cannot add entries to it.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

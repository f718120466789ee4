// Stand-in for React Native 0.32 (com.facebook.react.ReactInstanceManager), which no registry
// serves. There is no JS engine here: the instance is only its ReactApplicationContext, made when
// the first root view starts, holding the native modules of every package (so their Java
// methods work when called), and the host lifecycle passed on to it. No JS bundle is read or run.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final String jsMainModuleName;
    private final List<ReactRootView> attachedRootViews = new ArrayList<ReactRootView>();
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;
    private boolean resumed;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModuleName) {
        this.application = application;
        this.packages = packages;
        this.jsMainModuleName = jsMainModuleName;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * backBtnHandler is ignored here; React Native keeps it for back presses that JS leaves
     * unhandled.
     */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backBtnHandler) {
        currentActivity = activity;
        resumed = true;
        if (currentReactContext != null) currentReactContext.onHostResume(activity);
    }

    public void onHostPause() {
        resumed = false;
        if (currentReactContext != null) currentReactContext.onHostPause();
    }

    void attachRootView(ReactRootView rootView, String moduleName) {
        if (currentReactContext == null) createReactContext();
        if (!attachedRootViews.contains(rootView)) attachedRootViews.add(rootView);
        Log.i("ReactNative", "runApplication " + moduleName + " from " + jsMainModuleName
                + ": no JS engine here, the root view stays empty");
    }

    void detachRootView(ReactRootView rootView) {
        attachedRootViews.remove(rootView);
    }

    /**
     * Built at once on the caller's thread here; React Native builds the context in the background
     * after loading the JS bundle.
     */
    private void createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        currentReactContext = context;
        List<NativeModule> modules = new ArrayList<NativeModule>();
        for (ReactPackage p : packages) modules.addAll(p.createNativeModules(context));
        for (NativeModule m : modules) context.addNativeModule(m);
        for (NativeModule m : modules) m.initialize();
        if (resumed && currentActivity != null) context.onHostResume(currentActivity);
    }
}

// Stand-in for React Native 0.32 (com.facebook.react.bridge.ReactContext), which no registry
// serves. It wraps a Context, holds the current activity and the lifecycle/activity listeners,
// and holds the native modules of its instance. No JS engine runs here: getJSModule gives a proxy
// whose calls (e.g. RCTDeviceEventEmitter.emit) are written to the log (tag "ReactNativeJS") and
// go no further.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleEventListener>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<ActivityEventListener>();
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<NativeModule>();
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        // No UI-thread assertion here, unlike React Native's onHostResume.
        currentActivity = new WeakReference<Activity>(activity);
        for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.add(module);
    }

    /** The module of this instance with the given class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule m : nativeModules) {
            if (moduleInterface.isInstance(m)) return moduleInterface.cast(m);
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        // Without a running instance React Native throws here; this stub always hands back the
        // logging proxy.
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(method.getName())) return p == args[0];
                            if ("hashCode".equals(method.getName())) return System.identityHashCode(p);
                            return jsInterface.getSimpleName() + " (no JS engine)";
                        }
                        Log.i("ReactNativeJS", jsInterface.getSimpleName() + "." + method.getName()
                                + (args == null ? "()" : Arrays.toString(args)) + " (no JS engine, not delivered)");
                        return null;
                    }
                });
        return jsInterface.cast(proxy);
    }
}

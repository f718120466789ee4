// Stand-in for React Native 0.32 (com.facebook.react.bridge.Promise), which no registry serves:
// the answer a module method gives to its caller.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable e);
}

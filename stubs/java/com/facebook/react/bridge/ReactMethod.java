// Stand-in for React Native 0.32 (com.facebook.react.bridge.ReactMethod), which no registry
// serves: marks a module method that JS may call. No JS engine runs here; Java callers call the
// method directly.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}

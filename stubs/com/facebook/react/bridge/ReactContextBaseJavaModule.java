// Stand-in for React Native's ReactContextBaseJavaModule (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;

/** A native module that keeps the ReactApplicationContext it was created with (null for the no-arg form). */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule() {
        this(null);
    }

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    public final Activity getCurrentActivity() {
        return reactApplicationContext == null ? null : reactApplicationContext.getCurrentActivity();
    }
}

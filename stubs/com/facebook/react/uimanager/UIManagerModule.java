// Stand-in for React Native's UIManagerModule (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.uimanager;

import com.facebook.react.bridge.NativeModule;

/** Never registered: ReactContext.getNativeModule(UIManagerModule.class) gives null. */
public abstract class UIManagerModule implements NativeModule {
}

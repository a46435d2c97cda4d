/*
 * Registers TakeViewManager with React Native through createNativeModules, so it is exposed as a
 * native module built on the given context. createViewManagers contributes nothing.
 */
package com.quadelin.shiji.react.pkg;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quadelin.shiji.react.module.TakeViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TakeViewManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new TakeViewManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // An immutable empty list, so this package registers no view types.
        return Collections.emptyList();
    }
}

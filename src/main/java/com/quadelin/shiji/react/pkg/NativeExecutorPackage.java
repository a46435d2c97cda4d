/*
 * Registers NativeExecutorModule with React Native. createNativeModules builds a new one-element
 * list on each call, bound to the given context, and createViewManagers adds no views.
 */
package com.quadelin.shiji.react.pkg;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quadelin.shiji.react.module.NativeExecutorModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeExecutorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeExecutorModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // An immutable empty list, so this package adds no native UI components.
        return Collections.emptyList();
    }
}

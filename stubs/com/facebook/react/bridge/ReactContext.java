// Stand-in for React Native's ReactContext (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Context (wrapping the application) that holds the current activity, the native modules and what
 * the app sent to JS.
 * <ul>
 * <li>getNativeModule(Class): a module created from the added packages
 * (null when none; UIManagerModule is never registered).</li>
 * <li>emittedEvents(): every getJSModule(RCTDeviceEventEmitter.class).emit(name, data), in order, as
 * {String name, Object data} (data is the WritableMap, String or null the app passed). The list is
 * live and synchronized; a run may read or clear it.</li>
 * </ul>
 * setCurrentActivity, addNativeModule and onActivityResult are called by ReactInstanceManager.
 */
public class ReactContext extends ContextWrapper {
    private final List<Object[]> emittedEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Only RCTDeviceEventEmitter is available; its emit records into emittedEvents(). */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new UnsupportedOperationException("No JS module " + jsInterface.getName() + " in the stand-in");
    }

    public List<Object[]> emittedEvents() {
        return emittedEvents;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }
}

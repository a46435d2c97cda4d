// Stand-in for React Native's ReactInstanceManager (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No JS runtime. The first ReactRootView.startReactApplication(this, ...) creates, synchronously on
 * the calling thread, one ReactApplicationContext (current activity: the root view's activity, else
 * the last onHostResume / builder activity), calls createNativeModules and createViewManagers on every
 * added package, keeps the modules on the context (ReactContext.getNativeModule(Class)) and
 * then calls the ReactInstanceEventListeners. Later starts reuse that context.
 * What the app sends to JS is recorded on the context: ReactContext.emittedEvents().
 */
public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private volatile ReactContext currentReactContext;

    ReactInstanceManager(Application application, Activity currentActivity, List<ReactPackage> packages) {
        this.application = application;
        this.currentActivity = currentActivity;
        this.packages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Null until a root view has started this manager. */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        ReactContext context = currentReactContext;
        if (context != null) {
            context.setCurrentActivity(activity);
        }
    }

    public void onHostPause(Activity activity) {
        // Nothing to pause without a JS runtime.
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            ReactContext context = currentReactContext;
            if (context != null && context.getCurrentActivity() == activity) {
                context.setCurrentActivity(null);
            }
        }
    }

    /** Sends "hardwareBackPress" (data null) to JS, i.e. records it in emittedEvents(). */
    public void onBackPressed() {
        ReactContext context = currentReactContext;
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hardwareBackPress", null);
        }
    }

    /** Hands the result to the context's ActivityEventListeners. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext context = currentReactContext;
        if (context != null) {
            context.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Called by ReactRootView.startReactApplication. */
    void startFor(ReactRootView rootView) {
        Activity rootActivity = findActivity(rootView.getContext());
        if (rootActivity != null) {
            currentActivity = rootActivity;
        }
        ReactContext context;
        synchronized (this) {
            if (currentReactContext != null) {
                currentReactContext.setCurrentActivity(currentActivity);
                return;
            }
            ReactApplicationContext reactContext = new ReactApplicationContext(application);
            reactContext.setCurrentActivity(currentActivity);
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    reactContext.addNativeModule(module);
                }
                reactPackage.createViewManagers(reactContext);
            }
            currentReactContext = reactContext;
            context = reactContext;
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

// Stand-in for React Native's ReactRootView (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * An empty FrameLayout: nothing is rendered. startReactApplication keeps the app name and properties
 * and starts the manager (see ReactInstanceManager).
 */
public class ReactRootView extends FrameLayout {
    private String jsModuleName;
    private Bundle appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        this.jsModuleName = moduleName;
        this.appProperties = initialProperties;
        reactInstanceManager.startFor(this);
    }

    /** Detaches the JS app from this view: its name and properties are dropped. */
    public void unmountReactApplication() {
        jsModuleName = null;
        appProperties = null;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }

    /** The name given to startReactApplication ("BottomTab", "Empty"...), null before. */
    public String getJSModuleName() {
        return jsModuleName;
    }
}

// Stand-in for React Native's ReactApplicationContext (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import android.content.Context;

/** The ReactContext given to packages and modules; wraps the application context. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}

// Stand-in for React Native's ActivityEventListener (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Registered with ReactContext.addActivityEventListener; ReactInstanceManager.onActivityResult reaches it. */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}

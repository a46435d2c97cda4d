// Stand-in for React Native's BaseActivityEventListener (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** An ActivityEventListener that does nothing until overridden. */
public class BaseActivityEventListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}

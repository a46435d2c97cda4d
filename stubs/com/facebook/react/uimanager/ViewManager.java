// Stand-in for React Native's ViewManager (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.uimanager;

/** A native view type for JS; the app registers none. */
public abstract class ViewManager {
    public abstract String getName();
}

// Stand-in for React Native's LifecycleState (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.common;

/** Accepted by ReactInstanceManagerBuilder.setInitialLifecycleState; the stand-in does not use it. */
public enum LifecycleState {
    RESUMED
}

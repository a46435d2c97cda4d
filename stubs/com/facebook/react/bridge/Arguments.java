// Stand-in for React Native's Arguments (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

/** Makes maps for JS without native code. */
public final class Arguments {
    private Arguments() {
    }

    /** An empty JavaOnlyMap (readable too). */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}

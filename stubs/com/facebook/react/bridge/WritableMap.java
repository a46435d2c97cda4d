// Stand-in for React Native's WritableMap (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

/** A map the app fills to send to JS. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);
}

// Stand-in for React Native's WritableArray (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

/** An array filled to send to JS. */
public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushNull();

    void pushMap(ReadableMap value);

    void pushArray(ReadableArray value);
}

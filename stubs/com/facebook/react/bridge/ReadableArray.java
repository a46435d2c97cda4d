// Stand-in for React Native's ReadableArray (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array from JS. A wrong type throws ClassCastException. */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** A copy with nested maps as HashMap and nested arrays as ArrayList. */
    ArrayList<Object> toArrayList();
}

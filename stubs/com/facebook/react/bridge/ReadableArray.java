// Stand-in for React Native's ReadableArray (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array from JS. */
public interface ReadableArray {
    /** A copy with nested maps as HashMap and nested arrays as ArrayList. */
    ArrayList<Object> toArrayList();
}

// Stand-in for React Native's ReadableMap (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map from JS. getString/getMap/getArray give null for a missing key; getInt
 * throws for a missing or null value. A wrong type throws ClassCastException.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Entries in insertion order; nested maps and arrays stay ReadableMap / ReadableArray. */
    Iterator<Map.Entry<String, Object>> getEntryIterator();

    /** A copy with nested maps as HashMap and nested arrays as ArrayList. */
    HashMap<String, Object> toHashMap();
}

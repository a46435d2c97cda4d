// Stand-in for React Native's JavaOnlyArray (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A ReadableArray backed by an ArrayList; JavaOnlyMap.of/from build it from a Collection value
 * (nested Maps and Lists become JavaOnlyMap and JavaOnlyArray).
 */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> backingList = new ArrayList<>();

    public static JavaOnlyArray from(Collection<?> values) {
        JavaOnlyArray result = new JavaOnlyArray();
        for (Object value : values) {
            result.backingList.add(JavaOnlyMap.fromJava(value));
        }
        return result;
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : backingList) {
            result.add(JavaOnlyMap.toJava(value));
        }
        return result;
    }
}

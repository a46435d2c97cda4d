// Stand-in for React Native's JavaOnlyArray (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A ReadableArray and WritableArray backed by an ArrayList. A run builds input with from(Collection)
 * or of(values...): nested Maps and Lists become JavaOnlyMap and JavaOnlyArray. toString() is JSON.
 */
public class JavaOnlyArray implements ReadableArray, WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public JavaOnlyArray() {
    }

    public static JavaOnlyArray from(Collection<?> values) {
        JavaOnlyArray result = new JavaOnlyArray();
        for (Object value : values) {
            result.backingList.add(JavaOnlyMap.fromJava(value));
        }
        return result;
    }

    public static JavaOnlyArray of(Object... values) {
        return from(Arrays.asList(values));
    }

    private Object required(int index) {
        Object value = backingList.get(index);
        if (value == null) {
            throw new IllegalArgumentException("Null value at index " + index);
        }
        return value;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public boolean isNull(int index) {
        return backingList.get(index) == null;
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) required(index)).intValue();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) required(index)).doubleValue();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) required(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) backingList.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : backingList) {
            result.add(JavaOnlyMap.toJava(value));
        }
        return result;
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public void pushInt(int value) {
        backingList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        backingList.add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        backingList.add(value);
    }

    @Override
    public void pushNull() {
        backingList.add(null);
    }

    @Override
    public void pushMap(ReadableMap value) {
        backingList.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        backingList.add(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray && backingList.equals(((JavaOnlyArray) other).backingList);
    }

    @Override
    public int hashCode() {
        return backingList.hashCode();
    }

    /** The array as JSON text. */
    @Override
    public String toString() {
        return new org.json.JSONArray(toArrayList()).toString();
    }
}

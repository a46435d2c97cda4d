// Stand-in for React Native's NativeModule (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

/** A Java module that JS would reach by getName(). */
public interface NativeModule {
    String getName();
}

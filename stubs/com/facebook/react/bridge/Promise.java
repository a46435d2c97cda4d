// Stand-in for React Native's Promise (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.bridge;

/**
 * The JS side's answer to a module method. There is no JS here: a test or a run implements this to
 * receive what the app resolves or rejects.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String message);

    void reject(Throwable throwable);
}

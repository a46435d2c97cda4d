package com.quadelin.utils;

/**
 * Values the server hides (for example the log service's accessId/accessKey in the base config).
 */
public class EncryptionUtil {

    /**
     * The key and scheme for these values are not part of this build, so nothing is decoded: the
     * input comes back unchanged (null stays null). Callers therefore get the hidden form, never
     * the plain value.
     */
    public static String decode(String value) {
        return value;
    }
}

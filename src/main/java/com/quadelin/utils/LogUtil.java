package com.quadelin.utils;

import android.util.Log;

/**
 * App-wide logging. The one-argument forms log under {@link #TAG}; the two-argument forms take the
 * caller's tag. Nothing is written while {@link #isDebug} is false. A null message is logged as
 * "null" (android.util.Log rejects a null message).
 */
public class LogUtil {

    public static final String TAG = "QuadeLin";

    /**
     * Logcat cuts a single entry at about 4 KB, so dl splits longer text into pieces of this size.
     */
    private static final int MAX_CHUNK = 3000;

    public static boolean isDebug = true;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tagOf(tag), textOf(msg));
        }
    }

    /**
     * Debug log for long text (request bodies, plugin arguments): written in consecutive pieces so
     * nothing is cut off.
     */
    public static void dl(String msg) {
        dl(TAG, msg);
    }

    public static void dl(String tag, String msg) {
        if (!isDebug) {
            return;
        }
        String text = textOf(msg);
        if (text.length() <= MAX_CHUNK) {
            Log.d(tagOf(tag), text);
            return;
        }
        for (int start = 0; start < text.length(); start += MAX_CHUNK) {
            int end = Math.min(text.length(), start + MAX_CHUNK);
            Log.d(tagOf(tag), text.substring(start, end));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tagOf(tag), textOf(msg));
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tagOf(tag), textOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tagOf(tag), textOf(msg));
        }
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? TAG : tag;
    }

    private static String textOf(String msg) {
        return msg == null ? "null" : msg;
    }
}

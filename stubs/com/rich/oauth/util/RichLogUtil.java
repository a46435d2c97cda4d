package com.rich.oauth.util;

import android.util.Log;

/**
 * Stand-in for the RichAuth SDK's RichLogUtil (not served here): writes to the Android log.
 */
public final class RichLogUtil {

    private static final String TAG = "RichAuth";

    private RichLogUtil() {
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}

package com.allpayx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Stand-in for the AllPay SDK's AllPayEngine (billing; the SDK is not served here). No payment is
 * made: pay answers at once that the user cancelled. The answer comes back as the SDK's pay screen
 * would return it, through the calling activity's onActivityResult on the main thread: request
 * code {@link #REQUEST_CODE}, result code {@link #RESULT_CODE}, and an Intent whose extra
 * {@link #EXTRA_PAY_RESULT} is the JSON text {"state":"cancel"}.
 */
public final class AllPayEngine {

    public static final int REQUEST_CODE = 100;
    public static final int RESULT_CODE = 200;
    public static final String EXTRA_PAY_RESULT = "pay_result";

    private static final String CANCELLED = "{\"state\":\"cancel\"}";

    private AllPayEngine() {
    }

    /** Answers "cancel" for the order tn; nothing is charged. */
    public static void pay(Activity activity, String tn, boolean testMode) {
        Intent result = new Intent();
        result.putExtra(EXTRA_PAY_RESULT, CANCELLED);
        new Handler(Looper.getMainLooper()).post(() -> deliver(activity, result));
    }

    private static void deliver(Activity activity, Intent result) {
        try {
            // onActivityResult is protected: call it as the framework does when a started
            // screen returns.
            Method onActivityResult = Activity.class.getDeclaredMethod(
                    "onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, REQUEST_CODE, RESULT_CODE, result);
        } catch (ReflectiveOperationException e) {
            // A failure in the app's own handler surfaces, as it would from the framework.
            throw new IllegalStateException(e);
        }
    }
}

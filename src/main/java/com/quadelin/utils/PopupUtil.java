/*
 * Keeps one process-wide instance that holds the Activity first passed in, and initialises Fresco
 * when that instance is built. getInstance uses double-checked locking on a volatile field, so
 * later calls return the same instance and ignore their argument.
 */
package com.quadelin.utils;

import android.app.Activity;

import com.facebook.drawee.backends.pipeline.Fresco;

public class PopupUtil {

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 104;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 103;

    private Activity context;
    private static volatile PopupUtil _instance;

    private PopupUtil(Activity context) {
        this.context = context;
        Fresco.initialize(context);
    }

    public static PopupUtil getInstance(Activity activity) {
        if (_instance == null) {
            synchronized (PopupUtil.class) {
                if (_instance == null) {
                    _instance = new PopupUtil(activity);
                }
            }
        }
        return _instance;
    }
}

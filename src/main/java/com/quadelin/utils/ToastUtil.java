/*
 * Shows toasts from any thread by posting to the application's global handler. A new toast cancels
 * the one before it, so quick calls replace each other instead of queueing.
 */
package com.quadelin.utils;

import android.content.Context;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.shiji.MyApplication;

public class ToastUtil {
    /**
     * Only touched inside the posted runnable, so reads and writes run on the handler's thread.
     */
    private static Toast toast = null;

    public static void show(CharSequence string) {
        show(MyApplication.getAppContext(), string);
    }

    public static void show(int stringId) {
        show(MyApplication.getAppContext(), MyApplication.getAppContext().getString(stringId));
    }

    public static void show(final Context context, final CharSequence sequence) {
        // The context argument is ignored here; the application context is passed on instead.
        show(MyApplication.getAppContext(), sequence, Toast.LENGTH_SHORT);
    }

    public static void show(final Context context, final CharSequence sequence, final int duration) {
        // If the global handler is not yet available, the call shows nothing and reports no error.
        if (MyApplication.getGlobalHandler() != null) {
            MyApplication.getGlobalHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                    // The toast is created with empty text and filled in afterwards, so the text
                    // can be any CharSequence.
                    toast = Toast.makeText(context, "", duration);
                    toast.setText(sequence);
                    toast.show();
                    VdsAgent.showToast(toast);
                }
            });
        }
    }
}

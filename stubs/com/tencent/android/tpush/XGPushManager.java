package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the TPNS SDK's XGPushManager (not served here). No push server is reached:
 * registering makes a device token on this device and keeps it in SharedPreferences until
 * unregisterPush; callbacks arrive on the main thread, and a registration then reaches the
 * app's receiver as a FEEDBACK broadcast. Pushes reach it as the broadcasts listed in XGPushBaseReceiver.
 */
public final class XGPushManager {

    private static final String PREFS = "tpns_standin";
    private static final String KEY_TOKEN = "token";

    private XGPushManager() {
    }

    /** Answers onSuccess(token, 0), then FEEDBACK "register"; the token stays the same until unregisterPush. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token;
        synchronized (XGPushManager.class) {
            SharedPreferences prefs = prefs(context);
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        String registered = token;
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onSuccess(registered, 0);
            context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                    .putExtra(XGPushBaseReceiver.EXTRA_OPERATION, XGPushBaseReceiver.OPERATION_REGISTER)
                    .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, registered));
        });
    }

    /** Forgets the token and answers onSuccess(null, 0). */
    public static void unregisterPush(Context context, XGIOperateCallback callback) {
        synchronized (XGPushManager.class) {
            prefs(context).edit().remove(KEY_TOKEN).apply();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null, 0));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

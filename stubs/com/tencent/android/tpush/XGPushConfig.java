package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the TPNS SDK's XGPushConfig (not served here): the settings the app turns off.
 * The stand-in never starts by itself, logs nothing and wakes no other app, so they change
 * nothing.
 */
public final class XGPushConfig {

    private XGPushConfig() {
    }

    public static void setAutoInit(boolean autoInit) {
    }

    public static void enableDebug(Context context, boolean debug) {
    }

    public static void enablePullUpOtherApp(Context context, boolean enable) {
    }
}

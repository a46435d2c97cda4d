package com.appsflyer.lvl;

import android.content.Context;

/**
 * Stand-in for AppsFlyer's optional LVL module (com.appsflyer:lvl, not served here), which the
 * AppsFlyer SDK calls to check the app's Google Play licence. There is no Play licensing service
 * on this host, so the check fails as it does on a device without one: the listener hears
 * onLvlFailure and no licence data is given. (Without any class of this name the host JVM cannot
 * load the SDK's event code at all.)
 */
public final class AppsFlyerLVL {

    /** The SDK's listener for the licence answer. */
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    private AppsFlyerLVL() {
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new IllegalStateException("Google Play licensing service not available"));
    }
}

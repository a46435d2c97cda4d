// Stand-in for AppsFlyer's optional licence-verification module (com.appsflyer:lvl), which is not
// served. The served AppsFlyer SDK calls it inside a catch-all and goes on without it when the module
// is absent (as in this app); the JVM's verifier still needs the types, so this stand-in gives them
// and fails the call the way the missing module does.
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        throw new UnsupportedOperationException("licence verification module not installed");
    }
}

package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA OAID SDK's MdidSdkHelper (not served here). The SDK only works with a
 * licence certificate it accepts; this stand-in accepts none, so InitCert is always false and
 * InitSdk always answers {@link #INIT_ERROR_CERT_ERROR} (the app then hands its listener an
 * unsupported IdSupplierImpl itself). No OAID is ever read.
 */
public final class MdidSdkHelper {

    /** The version the app's MSAHelper was written against (it only logs a difference). */
    public static final int SDK_VERSION_CODE = 20230919;

    /** InitSdk's answer when no certificate has been accepted. */
    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    private MdidSdkHelper() {
    }

    /** Checks the licence certificate (PEM text): the stand-in recognizes no certificate. */
    public static boolean InitCert(Context context, String pem) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
    }

    /**
     * Answers {@link #INIT_ERROR_CERT_ERROR}: no certificate was accepted. The listener is not
     * called from here: for this code the caller (MSAHelper) gives its listener an unsupported
     * IdSupplierImpl itself, so calling it here too would deliver the result twice.
     */
    public static int InitSdk(Context context, boolean isLogOn, boolean requiredOaid, boolean requiredAaid,
                              boolean requiredVaid, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }
}

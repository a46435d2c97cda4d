package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushRegisterResult (not served here): the outcome of a
 * registration, read by XGPushBaseReceiver from a FEEDBACK broadcast.
 */
public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + "]";
    }
}

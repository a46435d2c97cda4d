package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushRegisterResult (not served here): the outcome of a
 * registration, read by XGPushBaseReceiver from a FEEDBACK broadcast.
 */
public class XGPushRegisterResult {
    private final String token;
    private final long accessId;
    private final String account;

    XGPushRegisterResult(String token, long accessId, String account) {
        this.token = token;
        this.accessId = accessId;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public long getAccessId() {
        return accessId;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + ", accessId=" + accessId + ", account=" + account + "]";
    }
}

/** Small replacement for Tencent QCloud's SessionQCloudCredentials (not served): temporary secret id/key plus session token, valid until expired (epoch seconds; the start time is not needed). */
package com.tencent.qcloud.core.auth;

public class SessionQCloudCredentials implements QCloudLifecycleCredentials {

    /** Credentials this close (seconds) to expiry count as expired, so a request never starts with them. */
    private static final long EXPIRY_MARGIN_SECONDS = 60;

    private final String secretId;
    private final String secretKey;
    private final String token;
    private final long expiredTime;

    public SessionQCloudCredentials(String secretId, String secretKey, String token, long startTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.expiredTime = expiredTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean isValid() {
        return secretId != null && secretKey != null
                && System.currentTimeMillis() / 1000 < expiredTime - EXPIRY_MARGIN_SECONDS;
    }
}

/** Small replacement for Aliyun SLS's ClientConfiguration (not served): the timeouts and concurrency LOGClient uses; the rest is kept as set. */
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {

    /** Which networks may carry uploads; only "any" is offered. */
    public enum NetworkPolicy {
        WWAN_OR_WIFI
    }

    private int connectionTimeout = 15 * 1000;
    private int socketTimeout = 15 * 1000;
    private int maxConcurrentRequest = 5;
    private int maxErrorRetry = 2;
    private boolean cachable;

    /** Milliseconds. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** Milliseconds, for both reading and writing. */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    /** Kept as set; this replacement has no offline cache, so failed logs are reported, not stored. */
    public boolean isCachable() {
        return cachable;
    }

    public void setCachable(boolean cachable) {
        this.cachable = cachable;
    }

    public void setConnectType(NetworkPolicy connectType) {
    }
}

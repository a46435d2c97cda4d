/** Small replacement for Aliyun SLS's PostLogResult (not served): the HTTP status and request id of an accepted post. */
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {

    private final int statusCode;
    private final String requestId;

    public PostLogResult(int statusCode, String requestId) {
        this.statusCode = statusCode;
        this.requestId = requestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRequestId() {
        return requestId;
    }
}

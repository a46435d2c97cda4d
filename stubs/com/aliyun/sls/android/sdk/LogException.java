/** Small replacement for Aliyun SLS's LogException (not served): a failed log request with the service's error code. */
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {

    public LogException(String errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}

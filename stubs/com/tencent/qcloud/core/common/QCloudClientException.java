/** Small replacement for Tencent QCloud's QCloudClientException (not served): a client-side failure such as fetching credentials. */
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {

    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(Throwable cause) {
        super(cause);
    }
}

/** Small replacement for Tencent QCloud's QCloudLifecycleCredentials (not served): credentials that are valid for a time window. */
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {

    /** False when incomplete, or once expired or about to expire. */
    boolean isValid();
}

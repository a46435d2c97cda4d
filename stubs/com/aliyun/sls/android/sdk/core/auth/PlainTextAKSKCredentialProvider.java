/** Small replacement for Aliyun SLS's PlainTextAKSKCredentialProvider (not served): a fixed AccessKey id and secret, unused by the unsigned LOGClient. */
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider {

    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
    }
}

/** Small replacement for Aliyun SLS's PostLogResult (not served): an accepted post. */
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}

/** Small replacement for Aliyun SLS's PostLogRequest (not served): a log group bound for a project's logstore. */
package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

public class PostLogRequest {

    private final String logStoreName;
    private final LogGroup logGroup;

    public PostLogRequest(String project, String logStoreName, LogGroup logGroup) {
        this.logStoreName = logStoreName;
        this.logGroup = logGroup;
    }

    public String getLogStoreName() {
        return logStoreName;
    }

    public LogGroup getLogGroup() {
        return logGroup;
    }
}

/** Small replacement for Aliyun SLS's Log (not served): one log entry, its time and key/value contents. */
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {

    private final long time = System.currentTimeMillis() / 1000;
    private final Map<String, String> contents = new LinkedHashMap<>();

    /** Adds a field; a null value is stored as "". */
    public void PutContent(String key, String value) {
        if (key != null) {
            contents.put(key, value == null ? "" : value);
        }
    }

    /** Seconds since the epoch when the entry was made. */
    public long getTime() {
        return time;
    }

    public Map<String, String> getContents() {
        return contents;
    }
}

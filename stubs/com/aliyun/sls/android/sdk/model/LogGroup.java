/** Small replacement for Aliyun SLS's LogGroup (not served): a topic, a source and its logs, sent as JSON. */
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogGroup {

    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic == null ? "" : topic;
        this.source = source == null ? "" : source;
    }

    public void PutLog(Log log) {
        if (log != null) {
            logs.add(log);
        }
    }

    /** {"__topic__":..,"__source__":..,"__logs__":[{"__time__":seconds, key: value, ..}]} */
    public String toJsonString() {
        try {
            JSONArray array = new JSONArray();
            for (Log log : logs) {
                JSONObject entry = new JSONObject();
                entry.put("__time__", log.getTime());
                for (Map.Entry<String, String> e : log.getContents().entrySet()) {
                    entry.put(e.getKey(), e.getValue());
                }
                array.put(entry);
            }
            JSONObject group = new JSONObject();
            group.put("__topic__", topic);
            group.put("__source__", source);
            group.put("__logs__", array);
            return group.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

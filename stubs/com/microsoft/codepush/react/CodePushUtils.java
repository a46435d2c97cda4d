// Stand-in for React Native CodePush's CodePushUtils (React Native's bridge needs native libraries that can't load on a JVM).
package com.microsoft.codepush.react;

import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** Converts a ReadableMap to JSON: nested maps become JSONObject, arrays JSONArray, null JSONObject.NULL. */
public final class CodePushUtils {
    private CodePushUtils() {
    }

    public static JSONObject convertReadableToJsonObject(ReadableMap map) {
        return toJsonObject(map.toHashMap());
    }

    private static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Cannot convert key " + entry.getKey(), e);
            }
        }
        return json;
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}

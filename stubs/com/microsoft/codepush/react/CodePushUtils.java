// Stand-in for React Native CodePush's CodePushUtils (React Native's bridge needs native libraries that can't load on a JVM).
package com.microsoft.codepush.react;

import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;

/** Converts a ReadableMap to JSON: nested maps become JSONObject, arrays JSONArray, null JSONObject.NULL. */
public final class CodePushUtils {
    private CodePushUtils() {
    }

    public static JSONObject convertReadableToJsonObject(ReadableMap map) {
        return new JSONObject(map.toHashMap());
    }
}

package com.quadelin.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * True when the text (ignoring surrounding whitespace) is a complete JSON object or array,
     * for example a deep link such as {"type":"rn","promotionLink":"..."}. Plain URLs, bare values
     * and malformed JSON give false.
     */
    public static boolean isJsonContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String text = content.trim();
        try {
            if (text.startsWith("{")) {
                new JSONObject(text);
                return true;
            }
            if (text.startsWith("[")) {
                new JSONArray(text);
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }
}

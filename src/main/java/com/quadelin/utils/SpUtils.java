/*
 * Typed get and put helpers over the SharedPreferences file "app", opened from the caller's
 * context. Each put opens an editor, writes one value and commits it synchronously. Getters take
 * an explicit default or fall back to "", false or -1. Reading the key "token" through
 * getString(context, key) also builds a debug record saying whether the value was empty.
 */
package com.quadelin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.ArrayMap;

public class SpUtils {
    /**
     * A different file from ShareprefrenceHelper's "app_info", so the same key name in the two
     * holds separate values.
     */
    public static final String spFileName = "app";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }


    public static String getString(Context context, String key) {
        String result = getSharedPreferences(context).getString(key, "");
        // Only this two-argument overload does the token check; the overload with a default skips
        // it.
        if(key.equals("token")){
            if(TextUtils.isEmpty(result)){
                // Type 2 marks an empty or missing token and type 1 a present one, and the message
                // for type 1 includes the token value.
                sendAliDebugMsg(2, key, "SpUtils_get_token_empty");
            }else{
                sendAliDebugMsg(1, key, "SpUtils_get_token_empty_is: " + result);
            }
        }
        return result;
    }

    public static String getString(Context context, String key, String def) {
        return getSharedPreferences(context).getString(key, def);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static Boolean getBoolean(Context context, String key) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static Boolean getBoolean(Context context, String key, Boolean def) {
        return getSharedPreferences(context).getBoolean(key, def);
    }

    public static long getLong(Context context, String key) {
        // -1 stands for "not set", so a stored -1 cannot be told apart from a missing key; getInt
        // works the same way.
        return getSharedPreferences(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long def) {
        return getSharedPreferences(context).getLong(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key) {
        return getSharedPreferences(context).getInt(key, -1);
    }

    public static int getInt(Context context, String key, int def) {
        return getSharedPreferences(context).getInt(key, def);
    }


    private static void sendAliDebugMsg(int type, String key, String msg) {
        ArrayMap<String, String> map = new ArrayMap<>();
        // The key goes into the map only when it is non-empty; the message is always added.
        if (!key.isEmpty()) {
            map.put("key", key);
        }
        map.put("msg", msg);
    }
}

package com.quadelin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quadelin.shiji.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Device identity, the common request info (the `baseparams` header), and the public IP lookup.
 */
public class CommonUtils {

    /**
     * Public IP service. Its reply is JSON; the caller reads the address from "query" (services
     * that answer {"ip": ...} or a bare address are brought to that shape). The url goes through
     * NetUtils.route, so the backend setting can serve it.
     */
    public static final String IP_INFO_URL = "https://api.ipify.org/?format=json";

    /**
     * The key MyApplication stores the MSA OAID under (Constants.SP_KEY_OAID), in SpUtils' file.
     */
    private static final String SP_KEY_OAID = "SP_KEY_OAID";

    /**
     * Android ID shared by many old devices; it identifies nothing.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private static final Pattern SPECIAL_CHARS = Pattern.compile(
            "[\\p{Cntrl}`~!@#$%^&*()+=|{}':;\",\\[\\].<>/?\\\\！￥…（）—【】‘；：”“’。，、？]");

    private static OkHttpClient sClient;

    public interface OnGetIpAddress {
        /**
         * @param json the reply as JSON text with the address under "query"
         */
        void onIpAddress(String json);

        void onIpFail();
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * Device and app facts sent with backend requests as the `baseparams` header (and handed to
     * the H5 and RN pages as getHttpHeader). Every value is a string, and device-supplied text is
     * reduced to printable ASCII so the JSON is a valid HTTP header value.
     */
    public static JSONObject getCommonInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            Context ctx = context != null ? context : MyApplication.getAppContext();
            info.put("deviceId", getUUID());
            info.put("androidId", ascii(getAndroidID()));
            info.put("oaid", ascii(SpUtils.getString(ctx, SP_KEY_OAID, "")));
            info.put("uid", ascii(SpUtils.getString(ctx, "uid", "")));
            info.put("userId", ascii(ShareprefrenceHelper.getUserId(ctx)));
            info.put("platform", "android");
            info.put("appPlatform", "2");
            info.put("channel", "tencent");
            info.put("packageName", ctx.getPackageName());
            info.put("appVersion", ascii(AppUtil.getVersionName(ctx)));
            info.put("versionCode", String.valueOf(AppUtil.getVersionCode(ctx)));
            info.put("osVersion", ascii(Build.VERSION.RELEASE));
            info.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
            info.put("brand", ascii(Build.BRAND));
            info.put("manufacturer", ascii(Build.MANUFACTURER));
            info.put("model", ascii(Build.MODEL));
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            info.put("screenWidth", String.valueOf(metrics.widthPixels));
            info.put("screenHeight", String.valueOf(metrics.heightPixels));
            info.put("language", ascii(Locale.getDefault().toLanguageTag()));
            info.put("networkType", getNetworkType(ctx));
            info.put("ip", ascii(getIpAddress()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * This install's device id: made once (from the Android ID when it is usable, otherwise
     * random), then kept in ShareprefrenceHelper's device_id so it stays the same across
     * launches.
     */
    public static synchronized String getUUID() {
        String saved = ShareprefrenceHelper.getDevicedId();
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        }
        String androidId = getAndroidID();
        String uuid;
        if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        } else {
            uuid = UUID.randomUUID().toString();
        }
        ShareprefrenceHelper.setDeviceId(uuid);
        return uuid;
    }

    /**
     * Settings.Secure.ANDROID_ID, "" when unavailable.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID() {
        try {
            String id = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The public address from the last IP lookup (MyApplication.IP_INFO "query"), else this
     * device's first non-loopback local address, else "".
     */
    public static String getIpAddress() {
        JSONObject ipInfo = MyApplication.IP_INFO;
        if (ipInfo != null) {
            String query = ipInfo.optString("query");
            if (!TextUtils.isEmpty(query)) {
                return query;
            }
        }
        String local = NetUtils.getLocalIpAddress();
        return local == null ? "" : local;
    }

    /**
     * Asks IP_INFO_URL (through NetUtils.route) for this device's public address. The listener is
     * called once, on the HTTP worker thread: onIpAddress with JSON text holding "query", or
     * onIpFail for a network error, an HTTP error, or a reply without an address.
     */
    public static void getIpAddressByUrl(final OnGetIpAddress listener) {
        Request request;
        try {
            request = new Request.Builder().url(NetUtils.route(IP_INFO_URL)).get().build();
        } catch (IllegalArgumentException e) {
            LogUtil.e("getIpAddressByUrl bad url: " + e.getMessage());
            if (listener != null) {
                listener.onIpFail();
            }
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("getIpAddressByUrl fail: " + e.getMessage());
                if (listener != null) {
                    listener.onIpFail();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String json = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        json = toIpJson(body.string());
                    }
                } catch (IOException e) {
                    json = null;
                }
                if (listener == null) {
                    return;
                }
                if (json == null) {
                    listener.onIpFail();
                } else {
                    listener.onIpAddress(json);
                }
            }
        });
    }

    /**
     * The reply as JSON with "query" set, or null when it holds no address.
     */
    private static String toIpJson(String reply) {
        if (reply == null) {
            return null;
        }
        String text = reply.trim();
        try {
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                if (TextUtils.isEmpty(json.optString("query"))) {
                    String ip = json.optString("ip");
                    if (TextUtils.isEmpty(ip)) {
                        return null;
                    }
                    json.put("query", ip);
                }
                return json.toString();
            }
            if (!text.isEmpty() && text.matches("[0-9A-Fa-f.:]+")) {
                return new JSONObject().put("query", text).toString();
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * A JSON object's text as a map; nested objects become maps and arrays become lists, and JSON
     * null becomes null.
     */
    public static Map<String, Object> toMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Removes control characters (line breaks, tabs) and punctuation/symbols, ASCII and
     * full-width, then trims. Letters, digits, CJK text and inner spaces stay. Null gives "".
     */
    public static String removeSpecialChar(String str) {
        if (str == null) {
            return "";
        }
        return SPECIAL_CHARS.matcher(str).replaceAll("").trim();
    }

    /**
     * "wifi", "mobile", "ethernet", "other" or "none".
     */
    private static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) {
                return "none";
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return "none";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "mobile";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            return "other";
        } catch (Exception e) {
            return "none";
        }
    }

    private static String ascii(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

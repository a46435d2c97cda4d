package org.apache.cordova.synconset;

import android.util.ArrayMap;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;

import java.util.Collections;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import com.github.kevinsawicki.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the native HTTP requests (CordovaHttpGet, CordovaHttpPost, CordovaHttpDownload): holds
 * the request, sets up the connection, reports errors to the plugin's callback and sends request
 * logs to Aliyun SLS. Every request URL goes through {@link NetUtils#route(String)}, so with the
 * system property "shiji.backend" set the request goes to that server with the same path and
 * query.
 */
public abstract class CordovaHttp {
    private static final String TAG = "CordovaHttp";

    /** Connect and read time-outs, in milliseconds. */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /** AliyunLogHelper's log types (MSG_TYPE_DEBUG; 3 and 4 are its URL alert types). */
    private static final int LOG_TYPE_DEBUG = 1;

    private final String urlString;
    private final Map<?, ?> params;
    private final Map<String, String> headers;
    private final CallbackContext callbackContext;

    /** When the request started and when its answer was read (System.currentTimeMillis()). */
    protected long starttime;
    protected long endtime;

    public CordovaHttp(String urlString, Map<?, ?> params, Map<String, String> headers, CallbackContext callbackContext) {
        this.urlString = urlString;
        this.params = params;
        this.headers = headers;
        this.callbackContext = callbackContext;
    }

    /** The request URL, routed to the "shiji.backend" server when that property is set. */
    public String getUrl() {
        return NetUtils.route(urlString);
    }

    /** The query or form parameters; never null. */
    public Map<?, ?> getParams() {
        return params != null ? params : Collections.emptyMap();
    }

    /** The request headers; never null. */
    public Map<String, String> getHeaders() {
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    /** The plugin's callback, or null for requests made with a NetUtils callback. */
    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /** Sets the time-outs and turns caching off. */
    protected void configureRequest(HttpRequest request) {
        request.connectTimeout(CONNECT_TIMEOUT);
        request.readTimeout(READ_TIMEOUT);
        request.useCaches(false);
    }

    /** The same as {@link #configureRequest(HttpRequest)}. */
    protected void configure(HttpRequest request) {
        configureRequest(request);
    }

    /** Reports a failure with no HTTP status (500). */
    protected void fail(String message) {
        respondError(message);
    }

    /** Reports a failure with the given status (0: the host could not be resolved). */
    protected void failWithCode(int status, String message) {
        respondError(status, message);
    }

    protected void respondError(String message) {
        respondError(500, message);
    }

    /**
     * Sends {"status": status, "error": message} to the plugin's callback. Requests made with a
     * NetUtils callback have none: the failure is only logged here.
     */
    protected void respondError(int status, String message) {
        LogUtil.e(TAG, "request failed (" + status + "): " + message + " url:" + getUrl());
        if (callbackContext == null) {
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            response.put("error", message);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        callbackContext.error(response);
    }

    /** Logs a request that succeeded: its url, its answer and how long it took (ms). */
    protected void uploadSuccessLog(String url, String response, long duration) {
        ArrayMap<String, String> log = new ArrayMap<>();
        log.put("url", String.valueOf(url));
        log.put("response", String.valueOf(response));
        log.put("duration", String.valueOf(duration));
        upload(LOG_TYPE_DEBUG, log);
    }

    /**
     * Logs a failed request under the given AliyunLogHelper type (3: HTTP status not 2xx, 4: bad
     * answer or request error, 1: debug): its url, the error and how long it took (ms).
     */
    protected void uploadErrorLog(int type, String url, String error, long duration) {
        ArrayMap<String, String> log = new ArrayMap<>();
        log.put("msg", String.valueOf(error));
        uploadErrorLog(type, url, log, duration);
    }

    /** As {@link #uploadErrorLog(int, String, String, long)}, with the error given as fields. */
    protected void uploadErrorLog(int type, String url, ArrayMap<String, String> error, long duration) {
        ArrayMap<String, String> log = new ArrayMap<>();
        if (error != null) {
            for (Map.Entry<String, String> entry : error.entrySet()) {
                log.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        log.put("url", String.valueOf(url));
        log.put("duration", String.valueOf(duration));
        upload(type, log);
    }

    /** Logging must never break a request: any failure here is only printed. */
    private static void upload(int type, ArrayMap<String, String> log) {
        try {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(type, log);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}

/** Small replacement for Aliyun SLS's LOGClient (not served): posts log groups as JSON over okhttp3 to <endpoint>/logstores/<logstore>/shards/lb, signed with the AccessKey. */
package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.util.Base64;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LOGClient {

    private static final MediaType JSON = MediaType.Companion.parse("application/json");

    private final String endpoint;
    private final PlainTextAKSKCredentialProvider credentials;
    private final ClientConfiguration config;
    private final OkHttpClient client;
    private final ExecutorService executor;

    /** endpoint: with a scheme it is used as given; without one, https://<project>.<endpoint>. */
    public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
            ClientConfiguration configuration) {
        this.endpoint = endpoint;
        this.credentials = credentialProvider;
        this.config = configuration == null ? new ClientConfiguration() : configuration;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getMaxConcurrentRequest()), r -> {
            Thread t = new Thread(r, "sls-post-log");
            t.setDaemon(true);
            return t;
        });
    }

    /** Posts the request's log group on a background thread; the callback runs on that thread. */
    public void asyncPostLog(final PostLogRequest request,
            final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        if (request == null || request.getLogGroup() == null || request.getLogStoreName() == null) {
            throw new LogException("ClientError", "request, log group and logstore must be set", null);
        }
        executor.execute(() -> {
            try {
                PostLogResult result = postWithRetry(request);
                if (callback != null) {
                    callback.onSuccess(request, result);
                }
            } catch (LogException e) {
                if (callback != null) {
                    callback.onFailure(request, e);
                }
            }
        });
    }

    private PostLogResult postWithRetry(PostLogRequest request) throws LogException {
        LogException last = null;
        for (int attempt = 0; attempt <= Math.max(0, config.getMaxErrorRetry()); attempt++) {
            try {
                return post(request);
            } catch (IOException e) {
                last = new LogException("NetworkError", String.valueOf(e.getMessage()), e, null);
            } catch (ServerError e) {
                last = e.exception;
                if (!e.retryable) {
                    break;
                }
            }
        }
        throw last;
    }

    private PostLogResult post(PostLogRequest request) throws IOException, ServerError {
        String resource = "/logstores/" + request.getLogStoreName() + "/shards/lb";
        byte[] body = request.getLogGroup().toJsonString().getBytes(StandardCharsets.UTF_8);

        Map<String, String> logHeaders = new TreeMap<>();
        logHeaders.put("x-log-apiversion", "0.6.0");
        logHeaders.put("x-log-bodyrawsize", String.valueOf(body.length));
        logHeaders.put("x-log-signaturemethod", "hmac-sha1");
        String contentMd5 = md5Hex(body);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());

        StringBuilder toSign = new StringBuilder("POST\n").append(contentMd5).append('\n')
                .append("application/json\n").append(date).append('\n');
        for (Map.Entry<String, String> e : logHeaders.entrySet()) {
            toSign.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        toSign.append(resource);

        Request.Builder builder = new Request.Builder()
                .url(baseUrl(request.getProject()) + resource)
                .post(RequestBody.create(body, JSON))
                .header("Content-MD5", contentMd5)
                .header("Date", date)
                .header("Authorization", "LOG " + credentials.getAccessKeyId() + ":"
                        + sign(credentials.getAccessKeySecret(), toSign.toString()));
        for (Map.Entry<String, String> e : logHeaders.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }

        try (Response response = client.newCall(builder.build()).execute()) {
            String requestId = response.header("x-log-requestid");
            if (response.isSuccessful()) {
                return new PostLogResult(response.code(), requestId);
            }
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            String code = "HttpError" + response.code();
            String message = text;
            try {
                JSONObject error = new JSONObject(text);
                code = error.optString("errorCode", code);
                message = error.optString("errorMessage", text);
            } catch (Exception ignored) {
                // not an SLS error body: keep the raw text
            }
            throw new ServerError(new LogException(code, message, requestId), response.code() >= 500);
        }
    }

    private String baseUrl(String project) {
        String base = endpoint == null ? "" : endpoint.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.contains("://") ? base : "https://" + project + "." + base;
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply other than 2xx; 5xx replies are tried again. */
    private static final class ServerError extends Exception {
        final LogException exception;
        final boolean retryable;

        ServerError(LogException exception, boolean retryable) {
            this.exception = exception;
            this.retryable = retryable;
        }
    }
}

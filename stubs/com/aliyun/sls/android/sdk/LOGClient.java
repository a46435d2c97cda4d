/** Small replacement for Aliyun SLS's LOGClient (not served): posts log groups as JSON over okhttp3 to <endpoint>/logstores/<logstore>/shards/lb. */
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each log group as JSON to the endpoint's logstore path on a fixed pool of daemon threads
 * and reports HTTP or network failures to the callback as LogException. The context and credential
 * provider are ignored, so requests go out unsigned, unlike the Aliyun SLS SDK, which signs each
 * request with the access key.
 */
public class LOGClient {

    private static final MediaType JSON = MediaType.Companion.parse("application/json");

    private final String endpoint;
    private final OkHttpClient client;
    private final ExecutorService executor;

    /** endpoint: the service's base URL, scheme included. */
    public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
            ClientConfiguration config) {
        this.endpoint = endpoint;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
        this.executor = Executors.newFixedThreadPool(config.getMaxConcurrentRequest(), r -> {
            Thread t = new Thread(r, "sls-post-log");
            t.setDaemon(true);
            return t;
        });
    }

    /** Posts the request's log group on a background thread; the callback runs on that thread. */
    public void asyncPostLog(final PostLogRequest request,
            final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        executor.execute(() -> {
            try {
                callback.onSuccess(request, post(request));
            } catch (LogException e) {
                callback.onFailure(request, e);
            }
        });
    }

    private PostLogResult post(PostLogRequest request) throws LogException {
        Request httpRequest = new Request.Builder()
                .url(endpoint + "/logstores/" + request.getLogStoreName() + "/shards/lb")
                .post(RequestBody.create(request.getLogGroup().toJsonString().getBytes(StandardCharsets.UTF_8), JSON))
                .header("x-log-apiversion", "0.6.0")
                .build();
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new LogException("HttpError" + response.code(), response.message(), null);
            }
            return new PostLogResult();
        } catch (IOException e) {
            throw new LogException("NetworkError", String.valueOf(e.getMessage()), e);
        }
    }
}

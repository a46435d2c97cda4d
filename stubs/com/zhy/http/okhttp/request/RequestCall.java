/** Small replacement for okhttputils' RequestCall (not served): per-call timeouts, then an async okhttp3 call whose results reach the callback on the main thread. */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {

    /** Builds the okhttp request when the call is executed. */
    public interface RequestFactory {
        Request create() throws Exception;
    }

    private final RequestFactory factory;
    /**
     * Every callback in this stub receives id 0, since no builder can set it; okhttputils builders
     * have an id setter, and the callbacks receive that value.
     */
    private final int id = 0;
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(RequestFactory factory) {
        this.factory = factory;
    }

    public RequestCall connTimeOut(long millis) {
        connTimeOut = millis;
        return this;
    }

    public RequestCall readTimeOut(long millis) {
        readTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        writeTimeOut = millis;
        return this;
    }

    /** Sends the request asynchronously; onBefore, the result and onAfter arrive on the main thread. */
    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        final Request request;
        try {
            Request built = factory.create();
            if (built.body() instanceof MultipartBody) {
                built = built.newBuilder()
                        .method(built.method(), new ProgressBody(built.body(), callback, utils, id))
                        .build();
            }
            request = built;
        } catch (Exception e) {
            deliverError(utils, callback, null, e);
            return;
        }
        utils.runOnMain(() -> callback.onBefore(request, id));
        client(utils.getOkHttpClient()).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(utils, callback, c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!callback.validateReponse(response, id)) {
                        deliverError(utils, callback, c,
                                new IOException("request failed , reponse's code is : " + response.code()));
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    utils.runOnMain(() -> {
                        callback.onResponse(result, id);
                        callback.onAfter(id);
                    });
                } catch (Exception e) {
                    deliverError(utils, callback, c, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private OkHttpClient client(OkHttpClient base) {
        if (connTimeOut <= 0 && readTimeOut <= 0 && writeTimeOut <= 0) {
            return base;
        }
        OkHttpClient.Builder builder = base.newBuilder();
        if (connTimeOut > 0) {
            builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        }
        if (readTimeOut > 0) {
            builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    private void deliverError(OkHttpUtils utils, Callback<?> callback, Call c, Exception e) {
        utils.runOnMain(() -> {
            callback.onError(c, e, id);
            callback.onAfter(id);
        });
    }

    /** Wraps an upload body and reports the bytes written through inProgress on the main thread. */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final Callback<?> callback;
        private final OkHttpUtils utils;
        private final int id;

        ProgressBody(RequestBody delegate, Callback<?> callback, OkHttpUtils utils, int id) {
            this.delegate = delegate;
            this.callback = callback;
            this.utils = utils;
            this.id = id;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            ForwardingSink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = total > 0 ? written * 1.0f / total : 0f;
                    utils.runOnMain(() -> callback.inProgress(progress, total, id));
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}

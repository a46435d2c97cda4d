/** Small replacement for okhttputils' OkHttpRequestBuilder (not served): url and headers common to every builder. */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {

    protected String url;
    protected final Map<String, String> headers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    /** Adds the given headers; a null map adds none. */
    public T headers(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return self();
    }

    /** Builds the okhttp request; called when the call is executed, so errors reach the callback. */
    protected abstract Request buildRequest() throws Exception;

    /** Headers with null names or values skipped; values may hold non-ASCII text (e.g. JSON). */
    protected Headers buildHeaders() {
        Headers.Builder builder = new Headers.Builder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                builder.addUnsafeNonAscii(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }

    protected Request.Builder requestBuilder() {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        return new Request.Builder().url(url).headers(buildHeaders());
    }

    public RequestCall build() {
        return new RequestCall(this::buildRequest);
    }
}

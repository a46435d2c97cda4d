/** Small replacement for okhttputils' OtherRequestBuilder (not served): PUT and other methods with a string body. */
package com.zhy.http.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {

    private static final MediaType TEXT_PLAIN = MediaType.Companion.parse("text/plain;charset=utf-8");

    private final String method;
    private String content;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    /** The body sent as text/plain. */
    public OtherRequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    @Override
    protected Request buildRequest() {
        return requestBuilder().method(method, RequestBody.create(content, TEXT_PLAIN)).build();
    }
}

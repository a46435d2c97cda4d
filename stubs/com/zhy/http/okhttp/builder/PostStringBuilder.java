/** Small replacement for okhttputils' PostStringBuilder (not served): POSTs a string body with a media type (the caller gives both). */
package com.zhy.http.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {

    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected Request buildRequest() {
        return requestBuilder().post(RequestBody.create(content, mediaType)).build();
    }
}

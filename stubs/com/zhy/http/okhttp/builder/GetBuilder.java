/** Small replacement for okhttputils' GetBuilder (not served): a GET whose params go into the query string. */
package com.zhy.http.okhttp.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    private final Map<String, String> params = new LinkedHashMap<>();

    /** Adds the given query parameters; a null map adds none. */
    public GetBuilder params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    @Override
    protected Request buildRequest() {
        Request.Builder builder = requestBuilder();
        if (!params.isEmpty()) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null) {
                    urlBuilder.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            builder.url(urlBuilder.build());
        }
        return builder.get().build();
    }
}

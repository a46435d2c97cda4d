/** Thin stand-in for the relocated copy of kevinsawicki's HttpRequest: a subclass of the served com.github.kevinsawicki.http.HttpRequest (http-request 6.0), which does all the work. HttpRequestException and every other member are inherited. */
package org.apache.cordova.synconset.github.kevinsawicki.http;

import java.io.File;
import java.util.Map;

public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    /** GET with the params appended to the url's query; encode=true also URL-encodes the result. */
    public static HttpRequest get(CharSequence baseUrl, Map<?, ?> params, boolean encode) {
        String url = append(baseUrl, params);
        return get(encode ? encode(url) : url);
    }

    public static HttpRequest post(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_POST);
    }

    /** POST with the params appended to the url's query; encode=true also URL-encodes the result. */
    public static HttpRequest post(CharSequence baseUrl, Map<?, ?> params, boolean encode) {
        String url = append(baseUrl, params);
        return post(encode ? encode(url) : url);
    }

    // The configure-type calls below return this subclass so chains keep its type.

    @Override
    public HttpRequest trustAllCerts() throws HttpRequestException {
        super.trustAllCerts();
        return this;
    }

    @Override
    public HttpRequest trustAllHosts() {
        super.trustAllHosts();
        return this;
    }

    @Override
    public HttpRequest acceptCharset(String charset) {
        super.acceptCharset(charset);
        return this;
    }

    @Override
    public HttpRequest headers(Map<String, String> headers) {
        super.headers(headers);
        return this;
    }

    @Override
    public HttpRequest form(Map<?, ?> values) throws HttpRequestException {
        super.form(values);
        return this;
    }

    @Override
    public HttpRequest connectTimeout(int timeout) {
        super.connectTimeout(timeout);
        return this;
    }

    @Override
    public HttpRequest readTimeout(int timeout) {
        super.readTimeout(timeout);
        return this;
    }

    @Override
    public HttpRequest receive(File file) throws HttpRequestException {
        super.receive(file);
        return this;
    }
}

/** Small replacement for okhttputils' PostFormBuilder (not served): a form POST, multipart when files are added. */
package com.zhy.http.okhttp.builder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String[]> fileNames = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    /** Adds the given form fields; a null map adds none. */
    public PostFormBuilder params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    /** Adds a file part: name is the form field, filename the name sent for the file. */
    public PostFormBuilder addFile(String name, String filename, File file) {
        fileNames.add(new String[] {name, filename});
        files.add(file);
        return this;
    }

    @Override
    protected Request buildRequest() {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null) {
                    // A field with a null value is sent as an empty string, and one with a null
                    // name is dropped, here and in the multipart branch; okhttputils passes each
                    // field unchanged to okhttp's builders, which reject nulls.
                    form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null) {
                    multipart.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            for (int i = 0; i < files.size(); i++) {
                String[] names = fileNames.get(i);
                File file = files.get(i);
                MediaType type = MediaType.Companion.parse(guessMimeType(names[1]));
                multipart.addFormDataPart(names[0], names[1], RequestBody.create(file, type));
            }
            body = multipart.build();
        }
        return requestBuilder().post(body).build();
    }

    private static String guessMimeType(String name) {
        String type = name == null ? null : URLConnection.getFileNameMap().getContentTypeFor(name);
        return type == null ? "application/octet-stream" : type;
    }
}

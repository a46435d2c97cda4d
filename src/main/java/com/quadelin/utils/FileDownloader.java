package com.quadelin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one url to a file with percentage progress (used for the APK update).
 */
public class FileDownloader {

    private static OkHttpClient sClient;

    public interface DownloadProgressCallback {
        void onSuccess(File downloadedFile);

        void onFailure(Exception e);

        /**
         * @param progress 0..100
         */
        void onProgress(int progress);
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * GETs url (through NetUtils.route, so the backend setting can serve it) into file, creating
     * its folder. All callbacks run on the HTTP worker thread: onProgress each time the whole
     * percentage changes (only when the length is known), then onSuccess with the file, or
     * onFailure for a network error, a non-2xx reply or a write error, in which case the partial
     * file is removed.
     */
    public void downloadFileWithProgress(String url, final File file, final DownloadProgressCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(NetUtils.route(url)).get().build();
        } catch (IllegalArgumentException | NullPointerException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("downloadFileWithProgress fail: " + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    writeBody(response, file, callback);
                } catch (IOException e) {
                    file.delete();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(file);
                }
            }
        });
    }

    private static void writeBody(Response response, File file, DownloadProgressCallback callback) throws IOException {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0 && callback != null) {
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            callback.onProgress(percent);
                        }
                    }
                }
                out.flush();
            }
            if (lastPercent < 100 && callback != null) {
                callback.onProgress(100);
            }
        }
    }
}

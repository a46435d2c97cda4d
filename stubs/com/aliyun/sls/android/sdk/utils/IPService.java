/** Small replacement for Aliyun SLS's IPService (not served): fetches the device's public IP text from a URL and hands it to a Handler. */
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class IPService {

    /** Message.what of the reply; Message.obj holds the trimmed body (a String). */
    public static final int HANDLER_MESSAGE_GETIP_CODE = 1530101;

    private static final IPService INSTANCE = new IPService();

    private final OkHttpClient client = new OkHttpClient();

    private IPService() {
    }

    public static IPService getInstance() {
        return INSTANCE;
    }

    /** GETs url on a background thread; on a 2xx reply sends the body to handler. Failures send nothing. */
    public void asyncGetIp(final String url, final Handler handler) {
        Thread thread = new Thread(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null && handler != null) {
                    String ip = body.string().trim();
                    handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_GETIP_CODE, ip));
                }
            } catch (IOException | RuntimeException e) {
                android.util.Log.w("IPService", "get ip failed: " + e.getMessage());
            }
        }, "sls-get-ip");
        thread.setDaemon(true);
        thread.start();
    }
}

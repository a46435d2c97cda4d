package com.quadelin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.quadelin.shiji.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The native image cache the H5 pages use: web images saved under getWebImageCacheFold() with the
 * name ImageDownLoadUtil.createDldImageName(url), plus Glide's own caches.
 */
public class GlideLoadUtil {

    public static final String WEB_IMAGE_CACHE_DIR = "web_image_cache";

    private static volatile GlideLoadUtil instance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "web-image-cache");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<>());
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private GlideLoadUtil() {
    }

    public static GlideLoadUtil getInstance() {
        if (instance == null) {
            synchronized (GlideLoadUtil.class) {
                if (instance == null) {
                    instance = new GlideLoadUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The web image cache folder, external cache dir + "/web_image_cache" (the internal cache dir
     * when there is no external one); created when missing.
     */
    public static String getWebImageCacheFold() {
        Context context = MyApplication.getAppContext();
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File fold = new File(base, WEB_IMAGE_CACHE_DIR);
        if (!fold.exists()) {
            fold.mkdirs();
        }
        return fold.getAbsolutePath();
    }

    /**
     * Empties the web image cache folder and Glide's disk cache on a worker thread, and Glide's
     * memory cache on the main thread.
     */
    public void clearImageDiskCache(final Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mExecutor.execute(() -> {
            File[] files = new File(getWebImageCacheFold()).listFiles();
            if (files != null) {
                for (File file : files) {
                    FileUtils.delete(file);
                }
            }
            try {
                Glide.get(appContext).clearDiskCache();
            } catch (Exception e) {
                LogUtil.e("clearDiskCache: " + e.getMessage());
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Glide.get(appContext).clearMemory();
            } catch (Exception e) {
                LogUtil.e("clearMemory: " + e.getMessage());
            }
        });
    }

    /**
     * Path of the cached copy of src when it is there. Otherwise "" is returned and src is
     * downloaded (through NetUtils.route) into the cache in the background, so a later call finds
     * it. Only http(s) sources are fetched; one download per source runs at a time.
     */
    public String getImagePathFromCache(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        final File target = new File(getWebImageCacheFold(), ImageDownLoadUtil.createDldImageName(src));
        if (target.exists() && target.length() > 0) {
            return target.getAbsolutePath();
        }
        if ((src.startsWith("http://") || src.startsWith("https://")) && mLoading.add(target.getName())) {
            mExecutor.execute(() -> {
                try {
                    download(src, target);
                } catch (Exception e) {
                    LogUtil.d("getImagePathFromCache fail: " + src + " " + e.getMessage());
                } finally {
                    mLoading.remove(target.getName());
                }
            });
        }
        return "";
    }

    /**
     * Saves url's bytes to target, going through a temporary file so a partial download is never
     * seen under the final name.
     */
    void download(String url, File target) throws IOException {
        Request request = new Request.Builder().url(NetUtils.route(url)).get().build();
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (Response response = mClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                FileUtils.copyStream(in, out);
            }
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot move " + tmp + " to " + target);
        }
    }
}

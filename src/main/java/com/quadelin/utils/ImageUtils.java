package com.quadelin.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.quadelin.shiji.imagesearch.utils.ImageUtil;

import org.json.JSONArray;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image downloads for sharing and caching, and bitmap helpers.
 */
public class ImageUtils {

    /** onError code: the request failed (no connection, timeout, bad url). */
    public static final int ERROR_NETWORK = -1;
    /** onError code: the reply or file is not a decodable image. */
    public static final int ERROR_DECODE = -2;

    /** WeChat mini-program cards use a 5:4 cover; 500x400 keeps the JPEG well under 128 KB. */
    private static final int WX_MINI_WIDTH = 500;
    private static final int WX_MINI_HEIGHT = 400;

    private static volatile ImageUtils instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "image-utils");
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public interface Callback {
        /**
         * @param where  the url (or path) the bitmap came from
         * @param bitmap the decoded image
         */
        void onScucess(String where, Bitmap bitmap);

        /**
         * @param which    ERROR_NETWORK, ERROR_DECODE, or the HTTP status of a non-2xx reply
         * @param errorMsg what went wrong
         */
        void onError(int which, String errorMsg);
    }

    private ImageUtils() {
    }

    /**
     * One shared instance. The context is not kept: downloads need none, and the cache folder
     * comes from the application context.
     */
    public static ImageUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageUtils.class) {
                if (instance == null) {
                    instance = new ImageUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Puts every url of the array into the native web image cache (GlideLoadUtil's folder) in the
     * background, so the H5 pages' getImageByCache finds them. Urls already cached are skipped;
     * nothing happens for a finishing activity or a null array.
     */
    public void downloadImages(JSONArray urls, Activity activity) {
        if (urls == null || (activity != null && activity.isFinishing())) {
            return;
        }
        GlideLoadUtil cache = GlideLoadUtil.getInstance();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i);
            if (!TextUtils.isEmpty(url)) {
                cache.getImagePathFromCache(url);
            }
        }
    }

    /**
     * Loads the image at url (http(s) through NetUtils.route, or a local path / file:// url) off
     * the main thread; the callback runs on the main thread.
     */
    public void downloadImage(final String url, final Callback callback) {
        if (TextUtils.isEmpty(url)) {
            deliverError(callback, ERROR_NETWORK, "empty url");
            return;
        }
        mExecutor.execute(() -> {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                fetch(url, callback);
            } else {
                String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    deliverError(callback, ERROR_DECODE, "cannot decode " + path);
                } else {
                    deliverSuccess(callback, url, bitmap);
                }
            }
        });
    }

    private void fetch(String url, Callback callback) {
        Request request;
        try {
            request = new Request.Builder().url(NetUtils.route(url)).get().build();
        } catch (IllegalArgumentException e) {
            deliverError(callback, ERROR_NETWORK, e.getMessage());
            return;
        }
        try (Response response = mClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                deliverError(callback, response.code(), "HTTP " + response.code());
                return;
            }
            byte[] bytes = body.bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                deliverError(callback, ERROR_DECODE, "not an image: " + url);
            } else {
                deliverSuccess(callback, url, bitmap);
            }
        } catch (IOException e) {
            deliverError(callback, ERROR_NETWORK, e.getMessage());
        }
    }

    private void deliverSuccess(Callback callback, String where, Bitmap bitmap) {
        if (callback != null) {
            mMainHandler.post(() -> callback.onScucess(where, bitmap));
        }
    }

    private void deliverError(Callback callback, int which, String msg) {
        if (callback != null) {
            mMainHandler.post(() -> callback.onError(which, msg));
        }
    }

    /**
     * The cover for a WeChat mini-program share: the image at path, turned upright, scaled to cover
     * a 500x400 (5:4) white canvas and centre-cropped. Null when the file cannot be decoded.
     */
    public static Bitmap drawWXMiniBitmap(String path) {
        Bitmap source = ImageUtil.decodeSampledBitmapFromFile(path, WX_MINI_WIDTH, WX_MINI_HEIGHT);
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(WX_MINI_WIDTH, WX_MINI_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        // Largest centred part of the source with the target's 5:4 shape.
        Rect src;
        if (srcW * WX_MINI_HEIGHT > srcH * WX_MINI_WIDTH) {
            int cropW = srcH * WX_MINI_WIDTH / WX_MINI_HEIGHT;
            int left = (srcW - cropW) / 2;
            src = new Rect(left, 0, left + cropW, srcH);
        } else {
            int cropH = srcW * WX_MINI_HEIGHT / WX_MINI_WIDTH;
            int top = (srcH - cropH) / 2;
            src = new Rect(0, top, srcW, top + cropH);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, src, new Rect(0, 0, WX_MINI_WIDTH, WX_MINI_HEIGHT), paint);
        source.recycle();
        return result;
    }

    /**
     * {width, height} in pixels as shown (swapped when EXIF says the photo is rotated 90 or 270
     * degrees); {"0", "0"} when the file is not a readable image.
     */
    public static String[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.decodeFile(path, options);
        }
        int width = Math.max(0, options.outWidth);
        int height = Math.max(0, options.outHeight);
        if (width > 0 && height > 0) {
            int rotation;
            try {
                rotation = new ExifInterface(path).getRotationDegrees();
            } catch (IOException | RuntimeException e) {
                rotation = 0;
            }
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
        }
        return new String[]{String.valueOf(width), String.valueOf(height)};
    }
}

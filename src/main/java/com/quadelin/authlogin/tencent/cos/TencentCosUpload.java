package com.quadelin.authlogin.tencent.cos;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.quadelin.utils.FileUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads local files to Tencent COS with the temporary session credentials that
 * TencentSessionCredentialProvider fetches from the app's backend. Each upload is an HTTP PUT of
 * the file's bytes to the object URL, carrying the session token; the work runs on a background
 * pool and every call ends in exactly one callback, delivered on the main thread.
 */
public class TencentCosUpload {

    private static final String TAG = "TencentCosUpload";
    private static final String SESSION_TOKEN_HEADER = "x-cos-security-token";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private static volatile TencentCosUpload sInstance;

    private final TencentSessionCredentialProvider mCredentialProvider = new TencentSessionCredentialProvider();
    /**
     * MediaPickerActivity starts up to three uploads at once, so three run side by side.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private volatile Context mContext;
    /**
     * Set by the credential provider after each complete credential reply; an upload needs one.
     */
    private volatile String mBucketName = "";

    /**
     * Result of one upload: exactly one of the two methods is called, on the main thread.
     */
    public interface CosFileUpload {
        void onUploadFail();

        void onUploadSuccess(String url);
    }

    private TencentCosUpload() {
    }

    public static TencentCosUpload getInstance() {
        if (sInstance == null) {
            synchronized (TencentCosUpload.class) {
                if (sInstance == null) {
                    sInstance = new TencentCosUpload();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the application context is kept, so a caller's activity is not held. It is used to read
     * content:// sources. A null context is ignored.
     */
    public void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public void setBucketName(String bucketName) {
        mBucketName = bucketName == null ? "" : bucketName;
        LogUtil.d(TAG, "bucket: " + mBucketName);
    }

    /**
     * Uploads the file at path (a file path, file:// or content:// Uri) with the cached
     * credentials, fetching new ones only when they are missing or about to expire.
     */
    public void uploadFile(String path, CosFileUpload callback) {
        upload(path, false, callback);
    }

    /**
     * Fetches a fresh set of credentials first, then uploads uri as uploadFile does.
     */
    public void getSecretInfo(String uri, CosFileUpload callback) {
        upload(uri, true, callback);
    }

    private void upload(final String source, final boolean refreshCredentials, CosFileUpload callback) {
        if (TextUtils.isEmpty(source)) {
            LogUtil.d(TAG, "nothing to upload");
            deliver(callback, null);
            return;
        }
        mExecutor.execute(() -> {
            String url = null;
            try {
                url = doUpload(source, refreshCredentials);
            } catch (Exception e) {
                LogUtil.d(TAG, "upload failed: " + e.getMessage());
            }
            deliver(callback, url);
        });
    }

    /**
     * Tells the caller on the main thread: onUploadSuccess with the url, or onUploadFail for null.
     */
    private void deliver(CosFileUpload callback, String url) {
        if (callback != null) {
            mMainHandler.post(() -> {
                if (url == null) {
                    callback.onUploadFail();
                } else {
                    callback.onUploadSuccess(url);
                }
            });
        }
    }

    /**
     * Runs on the pool. Returns the object's URL, or throws for any failure.
     */
    private String doUpload(String source, boolean refreshCredentials) throws Exception {
        String token = sessionToken(refreshCredentials);
        if (TextUtils.isEmpty(mBucketName)) {
            throw new QCloudClientException("no bucket in the credential reply");
        }
        String extension = extensionOf(source);
        MediaType mediaType = MediaType.parse(contentTypeOf(source, extension));
        RequestBody body = requestBody(source, mediaType);

        String key = objectKey(extension);
        String objectUrl = NetUtils.route(NetUtils.getHost() + "/cos/" + key);
        Request.Builder request = new Request.Builder()
                .url(objectUrl)
                .put(body);
        if (!TextUtils.isEmpty(token)) {
            request.header(SESSION_TOKEN_HEADER, token);
        }
        try (Response response = mClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + key);
            }
        }
        LogUtil.d(TAG, "uploaded " + key);
        return objectUrl;
    }

    /**
     * The session token of valid credentials. Refreshing first makes the provider fetch anew even
     * while its cached set is still valid.
     */
    private String sessionToken(boolean refresh) throws QCloudClientException {
        if (refresh) {
            mCredentialProvider.refresh();
        }
        QCloudLifecycleCredentials credentials = mCredentialProvider.getCredentials();
        if (credentials == null || !credentials.isValid()) {
            throw new QCloudClientException("no valid credentials");
        }
        if (credentials instanceof SessionQCloudCredentials) {
            return ((SessionQCloudCredentials) credentials).getToken();
        }
        return null;
    }

    private RequestBody requestBody(String source, MediaType mediaType) throws IOException {
        if (source.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            Context context = mContext;
            if (context == null) {
                throw new IOException("no context to read " + source);
            }
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source))) {
                if (in == null) {
                    throw new IOException("cannot open " + source);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copyStream(in, out);
                return RequestBody.create(out.toByteArray(), mediaType);
            }
        }
        File file = new File(localPath(source));
        if (!file.isFile() || file.length() == 0) {
            throw new IOException("no such file: " + source);
        }
        return RequestBody.create(file, mediaType);
    }

    private static String localPath(String source) {
        if (source.startsWith(ContentResolver.SCHEME_FILE + "://")) {
            String path = Uri.parse(source).getPath();
            return path == null ? "" : path;
        }
        return source;
    }

    /**
     * The lower-case extension of the source's name, letters and digits only, or "" without one.
     */
    private static String extensionOf(String source) {
        String name = source;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return extension.matches("[a-z0-9]{1,8}") ? extension : "";
    }

    private String contentTypeOf(String source, String extension) {
        Context context = mContext;
        if (context != null && source.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            String type = context.getContentResolver().getType(Uri.parse(source));
            if (!TextUtils.isEmpty(type)) {
                return type;
            }
        }
        String type = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return TextUtils.isEmpty(type) ? DEFAULT_CONTENT_TYPE : type;
    }

    /**
     * A new key per upload, for example android/20240518/0f8c...e1.jpg.
     */
    private static String objectKey(String extension) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String name = UUID.randomUUID().toString().replace("-", "");
        return "android/" + day + "/" + name + (extension.isEmpty() ? "" : "." + extension);
    }
}

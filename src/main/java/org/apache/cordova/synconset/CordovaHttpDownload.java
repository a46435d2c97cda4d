/*
 * The download runs on whichever thread calls run(). CordovaHttp supplies the routed URL,
 * parameters, headers, time-outs and the SLS log upload. No plugin callback is handed to the base
 * class, so every result goes out through the NetUtils callback. run() checks the status before
 * touching the disk, then streams the body through a fixed buffer. Connection failures go to
 * netError, which stamps endtime, removes a file this run opened and picks the code. The shared
 * starttime and endtime fields give each logged duration.
 */
package org.apache.cordova.synconset;

import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import com.github.kevinsawicki.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that downloads the url (a GET) into filePath. Progress goes to the ProgressCallBack
 * (0-100, may be null), the result to the NetUtils callback (may be null) on the running thread:
 * onScucess with {"status": code, "file": absolute path}; onError(code, ...) for a status that is
 * not 2xx, onError(-1, ...) when the file cannot be written; onNetError(0, ...) when the host
 * cannot be resolved, onNetError(-1, ...) for other connection failures. A download that fails
 * while writing deletes the part written.
 */
public class CordovaHttpDownload extends CordovaHttp implements Runnable {
    private final NetUtils.Callback mInnerCallback;
    private final NetUtils.ProgressCallBack mProgressCallBack;
    private final String filePath;

    /**
     * The base class gets null as its plugin callback, so its respondError would only log; this
     * class reports to mInnerCallback itself.
     */
    public CordovaHttpDownload(String urlString, Map<?, ?> params, Map<String, String> headers,
                               NetUtils.Callback callback, NetUtils.ProgressCallBack progressCallBack,
                               String filePath) {
        super(urlString, params, headers, null);
        this.mInnerCallback = callback;
        this.mProgressCallBack = progressCallBack;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        starttime = System.currentTimeMillis();
        File file = new File(filePath);
        // Becomes true once the FileOutputStream exists, which has already truncated the target.
        // The catch blocks therefore delete the file only when this run opened it, never one it
        // failed to open.
        boolean opened = false;
        try {
            LogUtil.d("CordovaHttpDownload---Url:" + getUrl() + " file:" + filePath);
            // The parameters are appended to the URL as a query; the false flag asks HttpRequest
            // not to encode the resulting URL.
            HttpRequest request = HttpRequest.get(getUrl(), getParams(), false);
            configureRequest(request);
            request.headers(getHeaders());

            // code() sends the request and reads the status; a connection failure here arrives as
            // HttpRequestException and is caught below.
            int code = request.code();
            // Example: a 404 disconnects, logs type 3 with "404" and calls onError(404, "code is
            // 404") without ever creating the file.
            if (code < 200 || code >= 300) {
                request.disconnect();
                endtime = System.currentTimeMillis();
                uploadErrorLog(3, getUrl(), code + "", endtime - starttime);
                if (mInnerCallback != null) {
                    mInnerCallback.onError(code, "code is " + code);
                }
                return;
            }

            // The result of mkdirs is not used; if the directory still is missing, opening the
            // stream fails and the branch below reports -1.
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                request.disconnect();
                endtime = System.currentTimeMillis();
                uploadErrorLog(4, getUrl(), e.getMessage(), endtime - starttime);
                if (mInnerCallback != null) {
                    mInnerCallback.onError(-1, "The file could not be written");
                }
                return;
            }
            opened = true;
            // contentLength() gives -1 when the server sends no length, so the loop then sends no
            // percentages and only the final 100 below is reported.
            int total = request.contentLength();
            int lastPercent = -1;
            // Both streams are closed before the exception reaches the catch, so netError can
            // delete a file that is no longer held open.
            try (InputStream in = request.stream(); OutputStream fileOut = out) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // done is a long so done * 100 cannot overflow on large files. Example:
                        // total 20000 and done 8192 give 819200 / 20000 = 40. min caps the value
                        // when more bytes arrive than announced.
                        int percent = (int) Math.min(100, done * 100 / total);
                        // Only changes are reported, so a listener sees each percentage once
                        // instead of once per 8 KB read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress(percent);
                        }
                    }
                }
            }
            // On success 100 is still sent exactly once when the length was unknown or fewer bytes
            // arrived than announced.
            if (lastPercent != 100) {
                progress(100);
            }

            endtime = System.currentTimeMillis();
            JSONObject response = new JSONObject();
            response.put("status", code);
            response.put("file", file.getAbsolutePath());
            String body = response.toString();
            uploadSuccessLog(getUrl(), body, endtime - starttime);
            if (mInnerCallback != null) {
                mInnerCallback.onScucess(body);
            }
        } catch (HttpRequest.HttpRequestException e) {
            // HttpRequest wraps I/O failures, including those from stream() while the file is
            // open; the wrapped cause, such as UnknownHostException, picks the code in netError.
            netError(opened ? file : null, e.getCause(), e.getMessage());
        } catch (IOException e) {
            // the connection broke while reading into the file
            netError(opened ? file : null, e, e.getMessage());
        } catch (JSONException e) {
            // Only building the success answer can throw this; the downloaded file is kept, yet
            // the caller receives onError(-1).
            endtime = System.currentTimeMillis();
            uploadErrorLog(4, getUrl(), e.getMessage(), endtime - starttime);
            if (mInnerCallback != null) {
                mInnerCallback.onError(-1, "There was an error generating the response");
            }
        }
    }

    private void progress(int percent) {
        if (mProgressCallBack != null) {
            mProgressCallBack.onProgress(percent);
        }
    }

    /** Reports a connection failure; deletes the part of the file written so far (partial != null). */
    private void netError(File partial, Throwable cause, String detail) {
        endtime = System.currentTimeMillis();
        if (partial != null) {
            partial.delete();
        }
        uploadErrorLog(4, getUrl(), detail, endtime - starttime);
        if (mInnerCallback == null) {
            return;
        }
        // Only an unresolved host maps to 0; an SSL handshake failure and every other cause give
        // -1 and differ only in the message.
        if (cause instanceof UnknownHostException) {
            mInnerCallback.onNetError(0, "The host could not be resolved");
        } else if (cause instanceof SSLHandshakeException) {
            mInnerCallback.onNetError(-1, "SSL handshake failed");
        } else {
            mInnerCallback.onNetError(-1, "There was an error with the request");
        }
    }
}

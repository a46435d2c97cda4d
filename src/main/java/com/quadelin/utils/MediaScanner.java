/*
 * Hands a batch of file paths, each paired with a MIME type, to the platform media scanner over
 * one connection. scanFiles stores both arrays and connects. The connected callback then queues
 * every scan. Each completion callback counts up until the count equals the number of paths, then
 * disconnects and resets so another batch can be started.
 */
package com.quadelin.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Android 多媒体扫描工具类
 */
public class MediaScanner implements
        MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mediaScanConn = null;
    private String[] filePaths;
    private int scanTimes = 0;
    private String[] mimeTypes;

    public MediaScanner(Context con) {
        mediaScanConn = new MediaScannerConnection(con, this);
    }

    @Override
    public void onMediaScannerConnected() {
        // mimeTypes[i] goes with filePaths[i], so mimeTypes must be at least as long as filePaths.
        for (int i = 0; i < filePaths.length; i++) {
            mediaScanConn.scanFile(filePaths[i], mimeTypes[i]);
        }
        // filePaths 在全部扫描完成前仍需用于计数
        mimeTypes = null;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("QuadeLin", "onScanCompleted");
        scanTimes++;
        Log.d("QuadeLin", "scanTime::" + scanTimes + "  path::" + path + "  size:" + filePaths.length);
        if (scanTimes == filePaths.length) {
            Log.d("QuadeLin", "onScanCompleted");
            mediaScanConn.disconnect();
            scanTimes = 0;
            filePaths = null;
        }
    }

    public void scanFiles(String[] filePaths, String[] mimeTypes) {
        this.filePaths = filePaths;
        this.mimeTypes = mimeTypes;
        mediaScanConn.connect();
    }
}

package com.quadelin.shiji.imagesearch;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner: each scanned image is added to the media store (MediaJobs'), and the
 * callback gets its content Uri on the scanner's own thread, as on a device (Robolectric's shadow
 * only records the paths).
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (String path : paths) {
                File file = new File(path);
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DATA, path);
                v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                v.put(MediaStore.Images.Media.SIZE, file.length());
                v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }, "media-scanner").start();
    }
}

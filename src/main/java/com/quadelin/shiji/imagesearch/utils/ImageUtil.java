package com.quadelin.shiji.imagesearch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.quadelin.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bitmap helpers for the image search and clip screens: bounded decoding of a picked file and
 * saving a bitmap into one of the app's cache folders.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";
    /**
     * Keeps two saves within the same millisecond from sharing a file name.
     */
    private static final AtomicInteger SAVE_COUNTER = new AtomicInteger();

    private ImageUtil() {
    }

    /**
     * Decodes the file with the largest power-of-two sample size that still leaves it at least
     * reqWidth x reqHeight, and turns it upright according to its EXIF orientation. For example, a
     * 3000x4000 photo asked for at 720x1080 is sampled by 2 and comes back 1500x2000. Returns null
     * for an empty path, a missing file or data that does not decode.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LogUtil.d(TAG, "decode out of memory: " + path);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        return rotateToExif(path, bitmap);
    }

    /**
     * Writes the bitmap as a JPEG into dir (created when missing) under a new name and returns the
     * file's absolute path, or null when the bitmap is unusable or the file cannot be written. The
     * bitmap is left as it is, so callers may still show or recycle it.
     */
    public static String saveImage(Bitmap bitmap, String dir) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(dir)) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LogUtil.d(TAG, "cannot create " + dir);
            return null;
        }
        String name = String.format(Locale.US, "IMG_%d_%d.jpg", System.currentTimeMillis(),
                SAVE_COUNTER.incrementAndGet());
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("encode failed");
            }
            out.flush();
        } catch (IOException e) {
            LogUtil.d(TAG, "save failed: " + e.getMessage());
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Doubles the sample size while halving both sides still leaves them at least the requested
     * size. A request of 0 or less on a side places no bound on it.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        while ((reqWidth <= 0 || (width / (inSampleSize * 2)) >= reqWidth)
                && (reqHeight <= 0 || (height / (inSampleSize * 2)) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Applies the EXIF rotation to the pixels, because the decoded bitmap has no orientation of
     * its own. An unreadable tag leaves the bitmap as it is.
     */
    public static Bitmap rotateToExif(String path, Bitmap bitmap) {
        int degrees;
        try {
            degrees = new ExifInterface(path).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }
}

/** Small replacement for SimpleCropView's Utils (not served): EXIF orientation via androidx.exifinterface and sampled decoding of a content Uri. */
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    private static final int DEFAULT_MAX_SIZE = 2048;
    private static int sMaxSize;

    private Utils() {
    }

    /** The EXIF orientation tag (ExifInterface.ORIENTATION_*) of the image, NORMAL when unknown. */
    public static int getExifOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** The matrix that shows an image stored with the given EXIF orientation tag upright. */
    public static Matrix getMatrixFromExifOrientation(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }

    /** Largest bitmap side the GPU takes (the widest pbuffer of any EGL config), 2048 when it cannot be read. */
    public static int getMaxSize() {
        if (sMaxSize > 0) {
            return sMaxSize;
        }
        int max = 0;
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)) {
                int[] count = new int[1];
                EGL14.eglGetConfigs(display, null, 0, 0, count, 0);
                EGLConfig[] configs = new EGLConfig[count[0]];
                EGL14.eglGetConfigs(display, configs, 0, count[0], count, 0);
                int[] value = new int[1];
                for (int i = 0; i < count[0]; i++) {
                    if (EGL14.eglGetConfigAttrib(display, configs[i], EGL14.EGL_MAX_PBUFFER_WIDTH, value, 0)) {
                        max = Math.max(max, value[0]);
                    }
                }
                EGL14.eglTerminate(display);
            }
        } catch (Throwable t) {
            max = 0;
        }
        sMaxSize = max > 0 ? max : DEFAULT_MAX_SIZE;
        return sMaxSize;
    }

    /** Decodes the image with the power-of-two sample size that brings its longer side to at most requestSize. */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int requestSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        if (requestSize > 0) {
            while (longSide / sample > requestSize) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}

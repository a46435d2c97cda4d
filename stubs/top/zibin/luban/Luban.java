/** Small replacement for Luban (a fork's API, not served): decodes each image with a sample size and re-encodes it into the target dir, off the main thread. */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Luban {

    /** Longest side the output aims at; the sample size is the power of two that gets there. */
    private static final int TARGET_LONG_SIDE = 1920;
    private static final int JPEG_QUALITY = 75;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Object> sources = new ArrayList<>();
        private int ignoreByKb = 100;
        private String targetDir;
        private boolean focusAlpha;
        private CompressionPredicate predicate;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /** Paths (String) or Files to compress. */
        public <T> Builder load(List<T> list) {
            if (list != null) {
                sources.addAll(list);
            }
            return this;
        }

        /** Files of at most this many KB are handed back as they are. */
        public Builder ignoreBy(int kb) {
            ignoreByKb = kb;
            return this;
        }

        public Builder setTargetDir(String dir) {
            targetDir = dir;
            return this;
        }

        /** True keeps transparency by writing PNG for images that have alpha. */
        public Builder setFocusAlpha(boolean focusAlpha) {
            this.focusAlpha = focusAlpha;
            return this;
        }

        public Builder filter(CompressionPredicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses each source in turn on a background thread; each gets onStart then onSuccess or onError. */
        public void launch() {
            for (final Object source : new ArrayList<>(sources)) {
                EXECUTOR.execute(() -> {
                    post(() -> listener.onStart());
                    try {
                        final String path = pathOf(source);
                        final File out = compress(path);
                        post(() -> listener.onSuccess(out, path));
                    } catch (final Throwable e) {
                        post(() -> listener.onError(e));
                    }
                });
            }
        }

        private void post(Runnable r) {
            if (listener != null) {
                mainHandler.post(r);
            }
        }

        private static String pathOf(Object source) {
            if (source instanceof String) {
                return (String) source;
            }
            if (source instanceof File) {
                return ((File) source).getAbsolutePath();
            }
            throw new IllegalArgumentException("unsupported source: " + source);
        }

        private File compress(String path) throws IOException {
            File src = new File(path);
            if (predicate != null && !predicate.apply(path)) {
                return src;
            }
            if (!src.isFile()) {
                throw new IOException("no such file: " + path);
            }
            if (ignoreByKb > 0 && src.length() <= (long) ignoreByKb * 1024) {
                return src;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("not a decodable image: " + path);
            }
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (longSide / options.inSampleSize > TARGET_LONG_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("decode failed: " + path);
            }
            bitmap = rotateToExif(path, bitmap);
            boolean png = focusAlpha && bitmap.hasAlpha();
            File out = new File(outputDir(), System.currentTimeMillis() + "_"
                    + (int) (Math.random() * 1000) + (png ? ".png" : ".jpg"));
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY, os)) {
                    throw new IOException("encode failed: " + path);
                }
            } finally {
                bitmap.recycle();
            }
            return out;
        }

        /** The JPEG written loses the EXIF tag, so its rotation is applied to the pixels. */
        private static Bitmap rotateToExif(String path, Bitmap bitmap) {
            int degrees;
            try {
                degrees = new ExifInterface(path).getRotationDegrees();
            } catch (IOException e) {
                degrees = 0;
            }
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        }

        private File outputDir() throws IOException {
            File dir = targetDir != null ? new File(targetDir) : new File(context.getCacheDir(), "luban_disk_cache");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            return dir;
        }
    }
}

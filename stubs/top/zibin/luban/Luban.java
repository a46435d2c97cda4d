/** Small replacement for Luban (a fork's API, not served): decodes each image with a sample size and re-encodes it into the target dir, off the main thread. */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.quadelin.shiji.imagesearch.utils.ImageUtil;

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

    /** The context is not needed: every caller names its target dir. */
    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Object> sources = new ArrayList<>();
        private int ignoreByKb = 100;
        private String targetDir;
        private CompressionPredicate predicate;
        private OnCompressListener listener;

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

        /** Every caller passes false: the output is always JPEG. */
        public Builder setFocusAlpha(boolean focusAlpha) {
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
            for (final Object source : sources) {
                EXECUTOR.execute(() -> {
                    mainHandler.post(() -> listener.onStart());
                    try {
                        final String path = pathOf(source);
                        final File out = compress(path);
                        mainHandler.post(() -> listener.onSuccess(out, path));
                    } catch (final Throwable e) {
                        mainHandler.post(() -> listener.onError(e));
                    }
                });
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
            // The JPEG written loses the EXIF tag, so its rotation goes into the pixels.
            bitmap = ImageUtil.rotateToExif(path, bitmap);
            File out = new File(outputDir(), System.currentTimeMillis() + "_"
                    + (int) (Math.random() * 1000) + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
                    throw new IOException("encode failed: " + path);
                }
            } finally {
                bitmap.recycle();
            }
            return out;
        }

        private File outputDir() throws IOException {
            File dir = new File(targetDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            return dir;
        }
    }
}

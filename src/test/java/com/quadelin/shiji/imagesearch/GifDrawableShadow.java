package com.quadelin.shiji.imagesearch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Stands in for android-gif-drawable's native decoder (its .so does not load on a JVM) for the
 * calls the app makes: a GIF file's first frame, decoded by the platform's own GIF decoder, and its
 * release.
 */
@Implements(GifDrawable.class)
public class GifDrawableShadow {
    private String path;

    @Implementation
    protected void __constructor__(String filePath) {
        path = filePath;
    }

    /** The decoder set-up every constructor ends in: nothing to set up here. */
    @Implementation
    protected void __constructor__(@ClassName("pl.droidsonroids.gif.GifInfoHandle") Object handle,
            GifDrawable oldDrawable, ScheduledThreadPoolExecutor executor, boolean renderingTriggeredOnDraw) {
    }

    @Implementation
    protected Bitmap seekToFrameAndGet(int frameIndex) {
        return BitmapFactory.decodeFile(path);
    }

    /** No native frame buffer is held, so there is nothing to release. */
    @Implementation
    protected void recycle() {
    }
}

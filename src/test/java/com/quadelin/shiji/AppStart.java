package com.quadelin.shiji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/**
 * The start command's host (README "Start the app"): not a test, the test run skips it
 * (`./build.sh -Pstart` runs it). It does the device's part: starts the backend replacement with
 * the backend setting on, sends the manifest's launcher intent, taps the privacy dialog's agree
 * button, lets the app run until MainActivity shows, and prints and saves each screen.
 * Tests use its helpers to run the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        FlashActivity flash = launch().get();
        Dialog privacy = runUntilDialog();
        show("flash", flash.getWindow().getDecorView());
        show("flash-privacy", privacy.getWindow().getDecorView());
        privacy.findViewById(R.id.btn_ok).performClick();
        MainActivity main = runUntilMain(flash).get();
        android.webkit.WebView web = main.findViewById(R.id.web_layout);
        System.out.println("== main web view: " + Shadows.shadowOf(web).getLastLoadedUrl());
        show("main", main.getWindow().getDecorView());
        if (ShadowDialog.getLatestDialog() != privacy && ShadowDialog.getLatestDialog().isShowing()) {
            show("main-dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    /** The launcher intent of the manifest, as the device's launcher sends it. */
    public static ActivityController<FlashActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<FlashActivity> flash = Robolectric.buildActivity(FlashActivity.class, intent).setup();
        // a first start plays the splash video: the device plays it to its end
        android.widget.VideoView video = flash.get().findViewById(R.id.video);
        if (video.isShown() && Shadows.shadowOf(video).getOnCompletionListener() != null) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        return flash;
    }

    /** Runs the main looper while background work (network, timers) goes on, until the condition holds. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Dialog runUntilDialog() {
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the activity to start MainActivity, then brings MainActivity up with that intent. */
    public static ActivityController<MainActivity> runUntilMain(Activity from) {
        Intent[] started = new Intent[1];
        runUntil(() -> {
            Intent next = Shadows.shadowOf(from).getNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        }, 30000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        runUntil(() -> true, 0);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return main;
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Prints the screen's texts and saves it as shots/NAME.png. */
    public static void show(String name, View root) throws Exception {
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics screen = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        System.out.println("== " + name + ": " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File dir = new File("shots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

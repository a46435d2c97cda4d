/*
 * Drives three single-image upload flows end to end against a local backend: a page command that
 * opens the image selector, a page command that opens the camera, and the same selector upload
 * called through the React Native module. Each test starts the main activity and hands the
 * picker's or camera's result back to it through Robolectric's shadows. It then waits for the
 * page's text answer or the promise's value and checks it against the one object the backend
 * stored. setUp and tearDown give each test its own backend instance, which the single-object
 * check relies on.
 */
package com.quadelin.shiji.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.module.NativeExecutorModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import backend.Backend;

/** uploadBigImage (page and RN) and uploadBigCameraImage: one image to Tencent COS, its URL back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CosUploadTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start().routeApp();
        MediaJobs.installMediaStore();
        // Granted up front so neither the selector's media read nor the camera flow stops at a
        // runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Taps the first image of the selector the intent opens; returns the selector's answer. */
    private Activity pickFirstImage(Intent intent) throws Exception {
        ActivityController<ImageSelectorActivity> selector =
                Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup();
        RecyclerView grid = selector.get().findViewById(R.id.rv_image);
        // The grid fills asynchronously, so this waits up to 5000 ms for exactly one child, the
        // single image the test put in the media store.
        AppStart.runUntil(() -> grid.getChildCount() == 1, 5000);
        // The click makes the selector set its result; Robolectric does not deliver it, so the
        // caller reads it from the returned activity's shadow.
        grid.getChildAt(0).performClick();
        return selector.get();
    }

    private byte[] onlyCosObject() {
        // Exactly one stored object: a missing or repeated upload fails here before any bytes are
        // compared.
        assertEquals(1, backend.cosObjects().size());
        return backend.cosObjects().get(0).bytes();
    }

    @Test
    public void thePagesBigImageGoesToCos() throws Exception {
        MediaJobs.addImage("big.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin5", "{\"name\":\"uploadBigImage\"}");
        // Robolectric records the launch instead of running it; its intent is reused to build the
        // selector by hand.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("cos_upload", started.intent.getStringExtra("actionType"));
        Activity selector = pickFirstImage(started.intent);
        Intent answer = shadowOf(selector).getResultIntent();
        // Replays the selector's result code and intent into the main activity as its activity
        // result.
        shadowOf(main).receiveResult(started.intent, shadowOf(selector).getResultCode(), answer);

        String page = MediaJobs.awaitPageResult(main, "SharePlugin5");
        // The uploaded bytes must match the file at the path the selector answered with, not
        // necessarily the 2048-size image as added.
        assertArrayEquals(Files.readAllBytes(new File(answer.getStringExtra("cos_image_path")).toPath()),
                onlyCosObject());
        // The page's answer is "S " followed by JSON whose image field is the stored object's URL.
        assertEquals("S " + new JSONObject().put("image", backend.cosObjects().get(0).url()), page);
    }

    @Test
    public void aPhotoTakenForThePageGoesToCos() throws Exception {
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin6", "{\"name\":\"uploadBigCameraImage\"}");
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Acts as the camera app: the photo is written to the URI the app passed as EXTRA_OUTPUT,
        // and RESULT_OK carries no data intent, so the app can only find the photo there.
        byte[] photo = MediaJobs.jpeg();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String page = MediaJobs.awaitPageResult(main, "SharePlugin6");
        assertArrayEquals(photo, onlyCosObject());
        assertEquals("S " + new JSONObject().put("image", backend.cosObjects().get(0).url()), page);
    }

    @Test
    public void rnsBigImageGoesToCos() throws Exception {
        MediaJobs.addImage("rn.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        // A one-element array lets the anonymous Promise hand its value back, since captured
        // locals must be effectively final.
        Object[] resolved = new Object[1];
        main.getMainPageReactInstanceManager().getCurrentReactContext().getNativeModule(NativeExecutorModule.class)
                .execute("uploadBigImage", new JavaOnlyMap(), new Promise() {
                    public void resolve(Object value) {
                        resolved[0] = value;
                    }

                    // Rejections are not recorded, so after one resolved[0] stays null until the
                    // wait below ends.
                    public void reject(String code, String message) {
                    }

                    public void reject(String message) {
                    }

                    public void reject(Throwable throwable) {
                    }
                });
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(105, started.requestCode);
        Activity selector = pickFirstImage(started.intent);
        shadowOf(main).receiveResult(started.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());

        AppStart.runUntil(() -> resolved[0] != null, 10000);
        // Called only for its one-object assertion; the bytes are not compared on this path.
        onlyCosObject();
        assertEquals(backend.cosObjects().get(0).url(), ((JavaOnlyMap) resolved[0]).getString("image"));
    }
}

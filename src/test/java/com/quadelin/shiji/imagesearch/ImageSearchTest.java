/*
 * Drives the image-search flows end to end under Robolectric, against a local backend that records
 * uploads. The first path is picker, then crop, then scan, then the web results page, with each
 * next activity built by hand from the intent the previous one started. Other paths are a BMP or
 * GIF pick converted to a JPEG copy before cropping, the discern screen, page-driven uploads
 * through the Cordova bridge, a failed upload, and the React Native entry points. Each test gets a
 * fresh backend and media store from setUp, and tearDown stops that backend.
 */
package com.quadelin.shiji.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;

import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.module.NativeExecutorModule;
import com.quadelin.shiji.react.module.TakeViewManager;
import com.quadelin.shiji.simplecropview.ResultActivity;
import com.quadelin.shiji.simplecropview.RxActivity;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Image search: pick an image, crop it, upload it, open the results page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchTest {
    private Backend backend;

    @Before
    public void setUp() {
        // A new backend for every test, so upload and hit counts start at zero; tearDown stops it.
        backend = Backend.start().routeApp();
        // Rebuilt per test so the picker's grid lists only the images this test adds.
        MediaJobs.installMediaStore();
        // Granted before any activity starts, so the picker runs with read access to images.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the app until the activity starts another one, and returns that intent. */
    private static Intent awaitStarted(android.app.Activity from) {
        Intent[] next = new Intent[1];
        // The array lets the lambda store the intent; getNextStartedActivity removes it from the
        // queue, so it must be kept on the call that finds it. Gives up after 15000 ms of running
        // the app.
        AppStart.runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 15000);
        return next[0];
    }

    @Test
    public void aPickedImageIsCroppedSearchedAndItsResultsOpen() throws Exception {
        MediaJobs.addImage("look.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin20", "{\"name\":\"imageSearch\"}");
        Intent selectorIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("search", selectorIntent.getStringExtra("actionType"));
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, selectorIntent).setup().get();
        RecyclerView grid = selector.findViewById(R.id.rv_image);
        // The click that follows needs a child view, which appears only after the picker's query
        // fills the grid with the one added image.
        AppStart.runUntil(() -> grid.getChildCount() == 1, 5000);
        MediaJobs.show("image-search-selector", selector);
        grid.getChildAt(0).performClick();

        // The grid click starts the crop screen asynchronously, hence awaitStarted rather than
        // reading the next intent at once.
        RxActivity crop = Robolectric.buildActivity(RxActivity.class, awaitStarted(selector)).setup().get();
        MediaJobs.show("image-search-crop", crop);
        crop.findViewById(R.id.btn_ok).performClick();

        ResultActivity scan = Robolectric.buildActivity(ResultActivity.class, awaitStarted(crop)).setup().get();
        MediaJobs.show("image-search-scan", scan);
        Intent web = awaitStarted(scan);
        assertEquals(GoToWebActivity.class.getName(), web.getComponent().getClassName());
        // Exactly one upload; its URL is the key the results page is opened with.
        assertEquals(1, backend.uploads().size());
        String results = backend.uploads().get(0).url();
        assertEquals(results, web.getStringExtra("data"));
        // Both the scan and the crop screen close once the results page is started.
        assertTrue(scan.isFinishing() && crop.isFinishing());

        GoToWebActivity page = Robolectric.buildActivity(GoToWebActivity.class, web).setup().get();
        // The Cordova view is held in a non-public field, read by reflection.
        CordovaWebView view = ReflectionHelpers.getField(page, "appView");
        String loaded = shadowOf((WebView) view.getView()).getLastLoadedUrl();
        // The results URL is URL-encoded after the page's route; the loaded URL is the failure
        // message.
        assertTrue(loaded, loaded.endsWith("#/imgGoodsList/" + URLEncoder.encode(results, "UTF-8")));
        MediaJobs.show("image-search-results", page);
    }

    /** RxActivity as the selector opens it for one picked file. */
    private static RxActivity crop(File picked) {
        // The one-element list of absolute paths under select_result is how the selector hands a
        // pick to RxActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RxActivity.class)
                .putStringArrayListExtra("select_result", new ArrayList<>(List.of(picked.getAbsolutePath())));
        return Robolectric.buildActivity(RxActivity.class, intent).setup().get();
    }

    @Test
    public void gifAndBmpPicksAreCroppedFromAJpegCopy() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File bmp = new File(dir, "pick.bmp");
        Files.write(bmp.toPath(), MediaJobs.bmp(6, 4));
        RxActivity fromBmp = crop(bmp);
        File copy = new File(MyApplication.getApplication().getImageDir(), "tmpsearch.jpg");
        // The crop works from tmpsearch.jpg in the app's image folder, not from the BMP itself.
        assertEquals(copy.getAbsolutePath(), fromBmp.img_path);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getAbsolutePath(), size);
        // Only the bounds are decoded; type and size are compared as one string, e.g. "image/jpeg
        // 6x4".
        assertEquals("image/jpeg 6x4", size.outMimeType + " " + size.outWidth + "x" + size.outHeight);

        File gif = new File(dir, "pick.gif");
        Files.write(gif.toPath(), MediaJobs.gif(5, 3));
        RxActivity fromGif = crop(gif);
        // The same copy path is reused for the GIF, so the 5x3 size below shows the file was
        // rewritten rather than left from the BMP.
        assertEquals(copy.getAbsolutePath(), fromGif.img_path);
        BitmapFactory.decodeFile(copy.getAbsolutePath(), size);
        assertEquals("image/jpeg 5x3", size.outMimeType + " " + size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void aCropSearchedThroughDiscernOpensItsResults() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.bmp");
        Files.write(picked.toPath(), MediaJobs.bmp(6, 4));
        RxActivity rx = crop(picked);
        File cropped = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg");
        Files.write(cropped.toPath(), MediaJobs.jpeg());
        // Called directly with a ready JPEG, skipping the crop gesture.
        rx.startDiscernActivityActivity(Uri.fromFile(cropped));
        Intent discernIntent = shadowOf(rx).getNextStartedActivity();
        assertEquals(cropped.getAbsolutePath(), discernIntent.getStringExtra("img_path"));

        DiscernActivity discern = Robolectric.buildActivity(DiscernActivity.class, discernIntent).setup().get();
        MediaJobs.show("image-search-discern", discern);
        Intent web = awaitStarted(discern);
        // The bytes sent equal the cropped file exactly.
        assertArrayEquals(MediaJobs.jpeg(), backend.uploads().get(0).bytes());
        assertEquals(backend.uploads().get(0).url(), web.getStringExtra("data"));

        // A scan left within its two seconds uploads nothing.
        Robolectric.buildActivity(DiscernActivity.class, discernIntent).setup().pause().stop().destroy();
        // Advances the main looper past the scan delay; the real sleep leaves time for any upload
        // that might still start off the main thread.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(2000);
        // Still one request to the upload path, the one from the first discern screen.
        assertEquals(1, backend.hits("/imapptoc/center/upload/file/imappImgSearch"));
    }

    @Test
    public void anImageForThePageIsUploadedAndItsUrlReturned() throws Exception {
        MediaJobs.addImage("id-card.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin21", "{\"name\":\"uploadSeekImage\"}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The page's upload request opens the picker for a result with request code 104.
        assertEquals(104, started.requestCode);
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, started.intent)
                .setup().get();
        RecyclerView grid = selector.findViewById(R.id.rv_image);
        AppStart.runUntil(() -> grid.getChildCount() == 1, 5000);
        grid.getChildAt(0).performClick();
        // The selector finishes only after its upload succeeds; its result is then delivered to
        // MainActivity by hand, as the system would.
        AppStart.runUntil(selector::isFinishing, 15000);
        shadowOf(main).receiveResult(started.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
        // One success result whose payload is a JSON object holding the uploaded URL under
        // "image".
        assertEquals("S " + new JSONObject().put("image", backend.uploads().get(0).url()),
                MediaJobs.awaitPageResult(main, "SharePlugin21"));
    }

    @Test
    public void aFailedUploadSaysSoAndThePickerStays() throws Exception {
        File broken = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "broken.jpg");
        MediaJobs.addImage("broken.jpg", 2048);
        // Must follow addImage, which writes a real JPEG; the store row keeps its 2048-byte size
        // while the file is now empty.
        Files.write(broken.toPath(), new byte[0]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectorActivity.class)
                .putExtra("actionType", "upload");
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        RecyclerView grid = selector.findViewById(R.id.rv_image);
        AppStart.runUntil(() -> grid.getChildCount() == 1, 5000);
        grid.getChildAt(0).performClick();
        // Waits for the failure toast, up to 15000 ms.
        AppStart.runUntil(() -> selector.getString(R.string.upload_image_fail).equals(ShadowToast.getTextOfLatestToast()),
                15000);
        // The picker stays open, so the user can choose again.
        assertTrue(!selector.isFinishing());
        assertTrue(backend.uploads().isEmpty());
    }

    @Test
    public void rnEntriesOpenTheSearchPicker() {
        MainActivity main = MediaJobs.startMain(backend);
        ReactContext rn = main.getMainPageReactInstanceManager().getCurrentReactContext();
        // Each of the three entries starts one activity; the loop below takes the three intents in
        // that order.
        rn.getNativeModule(NativeExecutorModule.class).execute("ImageSearch", null, null);
        rn.getNativeModule(NativeExecutorModule.class).execute("openPhotos", null, null);
        rn.getNativeModule(TakeViewManager.class).RNPushToNativeController("Search", "", null);
        for (int i = 0; i < 3; i++) {
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(ImageSelectorActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("search", started.getStringExtra("actionType"));
        }
    }
}

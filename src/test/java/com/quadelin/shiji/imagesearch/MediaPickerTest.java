/*
 * Drives the media picker end to end under Robolectric: the page asks Main for a pick, Main starts
 * MediaPickerActivity for a result, and the picked files are uploaded to the local Backend before
 * the result returns to the page. Each test seeds MediaJobs' media store first, then starts Main
 * and opens the picker with pickFromPage. It taps grid rows and presses next or back, and calls
 * returnToPage to hand the picker's result back to Main. The field started links pickFromPage to
 * the later returnToPage in the same test. The size, duration and camera cases open the picker
 * straight from an intent or register a camera activity.
 */
package com.quadelin.shiji.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.adapter.ImageAdapter;
import com.quadelin.shiji.imagesearch.adapter.VideoAdapter;
import com.quadelin.shiji.imagesearch.entry.Video;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** SharePlugin mediaPicker -> MediaPickerActivity -> Tencent COS upload -> the page's callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /**
     * Started fresh for each test and stopped after it; the tests read uploaded objects from it
     * with cosObjects().
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Routes the app's network calls to the local backend, so uploads land in
        // backend.cosObjects().
        backend = Backend.start().routeApp();
        // Must run before any addImage or addVideo call, which write into this store.
        MediaJobs.installMediaStore();
        // Without these grants the picker has no read access to the media it lists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void pickedPhotosAreUploadedAndThePageGetsTheirUrls() throws Exception {
        // The returned ids are kept to match against the ids the page receives.
        long first = MediaJobs.addImage("a.jpg", 2048);
        long second = MediaJobs.addImage("b.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        ActivityController<MediaPickerActivity> picker =
                pickFromPage(main, "SharePlugin1", "{\"name\":\"mediaPicker\",\"mediaType\":1,\"maxCount\":9}");
        // started was set inside pickFromPage from Main's next activity started for a result.
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        RecyclerView grid = picker.get().findViewById(R.id.rv_image);
        // The grid fills asynchronously, so the test polls for up to 5000 ms until both rows exist
        // before tapping them.
        AppStart.runUntil(() -> grid.getChildCount() == 2, 5000);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        MediaJobs.show("media-picker", picker.get());
        picker.get().findViewById(R.id.btn_next).performClick();
        returnToPage(main, picker.get());
        List<String> page = MediaJobs.pageResults(main, "SharePlugin1");
        assertEquals(1, page.size());
        // The result string has two leading characters before the JSON array, so substring(2)
        // leaves only the array.
        JSONArray files = new JSONArray(page.get(0).substring(2));
        assertEquals(2, files.length());
        // Each file's uploadedUrl is removed from this set of stored URLs, so two files carrying
        // the same URL would fail the second assertTrue.
        Set<String> urls = new HashSet<>();
        for (Backend.StoredFile f : backend.cosObjects()) {
            urls.add(f.url());
        }
        // Removing each returned id in the same way checks that both photos came back, each
        // exactly once.
        Set<Long> ids = new HashSet<>(List.of(first, second));
        for (int i = 0; i < 2; i++) {
            assertEquals(1, files.getJSONObject(i).getInt("type"));
            assertTrue(urls.remove(files.getJSONObject(i).getString("uploadedUrl")));
            assertTrue(ids.remove(files.getJSONObject(i).getLong("id")));
        }
    }

    @Test
    public void aShortClipIsUploadedAsItIsWithItsThumbnail() throws Exception {
        long clip = MediaJobs.addVideo("clip.mp4", 5000);
        MainActivity main = MediaJobs.startMain(backend);
        ActivityController<MediaPickerActivity> picker =
                pickFromPage(main, "SharePlugin2", "{\"name\":\"mediaPicker\",\"mediaType\":2,\"maxCount\":1}");
        RecyclerView grid = picker.get().findViewById(R.id.rv_image);
        AppStart.runUntil(() -> grid.getChildCount() == 1, 5000);
        grid.getChildAt(0).performClick();
        MediaJobs.show("media-picker-video", picker.get());
        picker.get().findViewById(R.id.btn_next).performClick();
        returnToPage(main, picker.get());
        String page = MediaJobs.awaitPageResult(main, "SharePlugin2");
        JSONObject file = new JSONArray(page.substring(2)).getJSONObject(0);
        assertEquals(2, file.getInt("type"));
        assertEquals(clip, file.getLong("id"));
        assertEquals(backend.cosObjects().get(0).url(), file.getString("uploadedUrl"));
        // The uploaded bytes must equal the file in the Movies directory, so a clip of 5000 ms
        // goes up without being re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MOVIES), "clip.mp4").toPath()), backend.cosObjects().get(0).bytes());
        // uploadedImageUrl is read here as a local file path, and the thumbnail file there must be
        // non-empty.
        assertTrue(new File(file.getString("uploadedImageUrl")).length() > 0);
    }

    @Test
    public void leavingThePickerTellsThePageItWasCancelled() throws Exception {
        MainActivity main = MediaJobs.startMain(backend);
        MediaPickerActivity picker = pickFromPage(main, "SharePlugin12", "{\"name\":\"mediaPicker\",\"mediaType\":1,\"maxCount\":9}").get();
        picker.findViewById(R.id.panel_back).performClick();
        // Back finishes the picker at once, before any result is returned to Main.
        assertTrue(picker.isFinishing());
        returnToPage(main, picker);
        // The page gets exactly one result, and that result is the cancel message.
        assertEquals("[F s用户取消]", MediaJobs.pageResults(main, "SharePlugin12").toString());
    }

    /**
     * Written by pickFromPage and read by returnToPage, so returnToPage only works after
     * pickFromPage in the same test.
     */
    private ShadowActivity.IntentForResult started;

    /** The page calls SharePlugin's mediaPicker: the picker MainActivity starts for its result. */
    private ActivityController<MediaPickerActivity> pickFromPage(MainActivity main, String callbackId, String args) {
        MediaJobs.exec(main, callbackId, args);
        // Takes Main's next activity started for a result, which here is the picker.
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup();
    }

    /** The picker finishes and MainActivity gets its result, which goes on to the page. */
    private void returnToPage(MainActivity main, MediaPickerActivity picker) {
        // Uploads run off the main thread, so this waits up to 10000 ms for the picker to finish
        // before its result code and intent are read.
        AppStart.runUntil(picker::isFinishing, 10000);
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The picker as SharePlugin's mediaPicker opens it. */
    private static MediaPickerActivity openPicker(int mediaType, int shown) {
        // Opens the picker with at most 9 picks and an empty preselection, without going through
        // Main.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra("max_select_count", 9).putExtra("media_type", mediaType)
                .putExtra("selected", new ArrayList<String>());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        // The caller passes how many rows the seeded media should produce, and this waits until
        // that many are bound.
        AppStart.runUntil(() -> grid.getChildCount() == shown, 5000);
        return picker;
    }

    private static void tapAll(MediaPickerActivity picker) {
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
        }
        // Clicks post toasts and selection changes to the main looper, and idling it lets them run
        // before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void photosOver25MbAndClipsOutside3To31SecondsCannotBePicked() throws Exception {
        // One byte over 25 × 1024 × 1024, the smallest size the picker must refuse.
        MediaJobs.addImage("huge.jpg", 25 * 1024 * 1024 + 1);
        MediaPickerActivity photos = openPicker(1, 1);
        tapAll(photos);
        assertTrue(ShadowToast.showedToast("暂不支持超过25MB的图片"));
        assertEquals(0, ((ImageAdapter) ((RecyclerView) photos.findViewById(R.id.rv_image)).getAdapter())
                .getSelectImages().size());

        // 2999 ms sits just under 3 s and is refused, 31000 ms is refused as too long, and 30999
        // ms is the one clip accepted.
        MediaJobs.addVideo("short.mp4", 2999);
        MediaJobs.addVideo("long.mp4", 31000);
        MediaJobs.addVideo("ok.mp4", 30999);
        MediaPickerActivity videos = openPicker(2, 3);
        tapAll(videos);
        assertTrue(ShadowToast.showedToast("暂不支持3秒以下视频"));
        assertTrue(ShadowToast.showedToast("暂不支持30秒以上视频"));
        List<Video> picked = ((VideoAdapter) ((RecyclerView) videos.findViewById(R.id.rv_image)).getAdapter())
                .getSelectVideos();
        assertEquals(1, picked.size());
        assertEquals(30999, picked.get(0).getDuration());
    }

    @Test
    public void aFailedUploadEndsOnceAndThePageGetsTheOthers() throws Exception {
        MediaJobs.addImage("gone.jpg", 2048);
        long kept = MediaJobs.addImage("kept.jpg", 2048);
        MainActivity main = MediaJobs.startMain(backend);
        ActivityController<MediaPickerActivity> picker =
                pickFromPage(main, "SharePlugin13", "{\"name\":\"mediaPicker\",\"mediaType\":1,\"maxCount\":9}");
        RecyclerView grid = picker.get().findViewById(R.id.rv_image);
        AppStart.runUntil(() -> grid.getChildCount() == 2, 5000);
        // All rows are selected first, and then one file is removed behind the picker's back.
        tapAll(picker.get());
        // the photo is deleted from the device while the picker shows it
        new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "gone.jpg").delete();
        picker.get().findViewById(R.id.btn_next).performClick();
        returnToPage(main, picker.get());

        JSONArray files = new JSONArray(MediaJobs.awaitPageResult(main, "SharePlugin13").substring(2));
        // Only the file that still exists reaches the page, and only one object is stored on the
        // backend.
        assertEquals(1, files.length());
        assertEquals(kept, files.getJSONObject(0).getLong("id"));
        assertEquals(1, backend.cosObjects().size());
    }

    @Test
    public void mediaType3TakesAPhotoAndUploadsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers a camera activity with a default-category ACTION_IMAGE_CAPTURE filter so that
        // the picker's capture intent resolves.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        MainActivity main = MediaJobs.startMain(backend);
        ActivityController<MediaPickerActivity> picker =
                pickFromPage(main, "SharePlugin14", "{\"name\":\"mediaPicker\",\"mediaType\":3,\"maxCount\":1}");
        ShadowActivity.IntentForResult shot = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Writes a JPEG to the Uri given in EXTRA_OUTPUT, as a camera app would before returning.
        try (java.io.OutputStream out = picker.get().getContentResolver()
                .openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(MediaJobs.jpeg());
        }
        // RESULT_OK with no data intent, so the picker must take the photo from the output Uri it
        // supplied.
        shadowOf(picker.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        returnToPage(main, picker.get());

        JSONObject file = new JSONArray(MediaJobs.awaitPageResult(main, "SharePlugin14").substring(2)).getJSONObject(0);
        assertEquals(1, file.getInt("type"));
        assertEquals(backend.cosObjects().get(0).url(), file.getString("uploadedUrl"));
        // The stored object holds exactly the bytes written for the shot.
        assertArrayEquals(MediaJobs.jpeg(), backend.cosObjects().get(0).bytes());
    }
}

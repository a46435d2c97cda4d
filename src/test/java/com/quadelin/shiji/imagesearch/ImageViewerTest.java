/*
 * Tests the showBrowseImage bridge call through the image viewer and the video player. Each test
 * sends a page request with MediaJobs.exec and builds the activity it starts from that intent. In
 * the viewer test, a swipe moves the indicator to the next page, the download button saves the
 * shown image, and a long press opens a menu that saves the matching saveImages entry. Files land
 * in the app's image folder under the name ImageDownLoadUtil derives from the URL. The video test
 * checks the player's path, its playback state after preparation, and the result sent back to the
 * page.
 */
package com.quadelin.shiji.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.quadelin.share.DownloadImageMenuFragment;
import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.widget.dragviewpager.adapter.ImagePagerAdapter;
import com.quadelin.widget.dragviewpager.page.ADDragImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import backend.Backend;

/** SharePlugin showBrowseImage: the image viewer with its download button and menu, the video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start().routeApp();
        MediaJobs.installMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private File saved(String url) {
        // Where a download of this URL is expected, under the file name ImageDownLoadUtil derives
        // from it.
        return new File(MyApplication.getApplication().getImageDir(), ImageDownLoadUtil.createDldImageName(url));
    }

    /** A finger swipe from right to left across the pager. */
    private static void swipeLeft(View pager) {
        // All events share one down time; each move's event time grows by the pixels travelled, so
        // the 240-pixel drag from x 280 to 40 takes 240 ms.
        long down = SystemClock.uptimeMillis();
        // Vertical centre of the pager, kept for every event.
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 280, y, 0));
        for (int x = 260; x >= 40; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + (280 - x), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, 40, y, 0));
    }

    @Test
    public void browsedImagesTurnAndTheShownOneOrItsSaveUrlIsSaved() throws Exception {
        String img = backend.url() + "/static/img/";
        MainActivity main = MediaJobs.startMain(backend);
        // Three images shown with a save URL for each, opened at index 1, so the second page shows
        // first.
        MediaJobs.exec(main, "SharePlugin3", "{\"name\":\"showBrowseImage\",\"images\":[\"" + img + "S1001.png\",\""
                + img + "S1002.png\",\"" + img + "S1003.png\"],\"saveImages\":[\"" + img + "S1004.png\",\""
                + img + "S1005.png\",\"" + img + "S1006.png\"],\"index\":1,\"downloadImageBtnStatus\":\"1\","
                + "\"product_spu_id\":\"S1002\",\"sale_spu_id\":\"S1002\"}");
        Intent started = shadowOf(main).getNextStartedActivity();
        ADDragImageActivity viewer = Robolectric.buildActivity(ADDragImageActivity.class, started).setup().get();
        TextView indicator = viewer.findViewById(R.id.indicator);
        // The indicator counts from 1, so index 1 reads "2/3".
        assertEquals("2/3", indicator.getText().toString());

        ViewPager pager = viewer.findViewById(R.id.pager);
        swipeLeft(pager);
        assertEquals("3/3", indicator.getText().toString());
        // The button saves the shown image, S1003, not its saveImages entry.
        viewer.findViewById(R.id.btn_img_download).performClick();
        // Waits for both the saved file and a toast; the toast text is checked afterwards.
        AppStart.runUntil(() -> saved(img + "S1003.png").length() > 0
                && ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(viewer.getString(R.string.save_to_gallery), ShadowToast.getTextOfLatestToast());
        // The saved file holds exactly the bytes the backend serves for that URL.
        assertArrayEquals(new URL(img + "S1003.png").openStream().readAllBytes(),
                Files.readAllBytes(saved(img + "S1003.png").toPath()));

        // Page index 2 is the third image, the one now shown.
        SubsamplingScaleImageView image = ((ImagePagerAdapter) pager.getAdapter()).getItem(2).getView()
                .findViewById(R.id.image);
        AppStart.runUntil(() -> {
            MediaJobs.drawFrame(viewer); // the device draws frames until the page's image is in
            return image.isReady();
        }, 10000);
        MediaJobs.show("image-viewer-page3", viewer);
        long down = SystemClock.uptimeMillis();
        // A press held for 800 ms of wall-clock time while the app runs, then released, counts as
        // a long press and opens the download menu.
        image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        long held = System.currentTimeMillis() + 800;
        AppStart.runUntil(() -> System.currentTimeMillis() > held, 3000);
        image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        // Runs the pending fragment transaction so the menu can be found by its tag.
        viewer.getFragmentManager().executePendingTransactions();
        DownloadImageMenuFragment menu = (DownloadImageMenuFragment) viewer.getFragmentManager()
                .findFragmentByTag("mNewDownloadDialog");
        MediaJobs.show("image-viewer-menu", menu.getDialog().getWindow().getDecorView());
        // The menu saves S1006, the saveImages entry at the shown index 2.
        menu.getDialog().findViewById(R.id.txt_download).performClick();
        AppStart.runUntil(() -> saved(img + "S1006.png").length() > 0, 10000);
    }

    @Test
    public void aVideoOpensInThePlayer() throws Exception {
        String clip = backend.url() + "/cos/android/clip.mp4";
        MainActivity main = MediaJobs.startMain(backend);
        // mediaType 2 with a videoUrl list opens the video player instead of the image viewer.
        MediaJobs.exec(main, "SharePlugin4", "{\"name\":\"showBrowseImage\",\"mediaType\":2,\"videoUrl\":[\"" + clip + "\"]}");
        Intent started = shadowOf(main).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        android.widget.VideoView video = player.findViewById(R.id.video_view);
        assertEquals(clip, shadowOf(video).getVideoPath());
        // Preparation is triggered by hand through the listener the player registered.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Either the view reports playing or the shadow recorded a start.
        assertTrue(video.isPlaying() || shadowOf(video).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START);
        // The progress bar is hidden once the video is prepared.
        assertEquals(View.GONE, player.findViewById(R.id.progress_bar).getVisibility());
        MediaJobs.show("video-player", player);
        // The page received exactly one success result, with an empty string payload.
        assertEquals("[S s]", MediaJobs.pageResults(main, "SharePlugin4").toString());
    }
}

/*
 * Checks the page's image commands against images a local backend serves: downloading a list of
 * URLs into the app's image folder, saving a product thumbnail with a result dialog and clipboard
 * text, and filling then clearing the web image cache. Expected file locations are recomputed with
 * the same naming helper the app uses. Expected bytes are fetched straight from the backend over
 * HTTP, so each check compares a saved file with what the server actually returns.
 */
package com.quadelin.shiji.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;

import com.quadelin.share.DownloadResultDialogFragment;
import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.utils.GlideLoadUtil;
import com.quadelin.utils.ImageDownLoadUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import backend.Backend;

/** SharePlugin downloadImage, save (DownloadResultDialogFragment), callNativeImage, clearNativeImageCache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloadTest {
    private Backend backend;
    private String img;

    @Before
    public void setUp() {
        backend = Backend.start().routeApp();
        // All image URLs are built from this prefix, e.g. img + "S1001.png".
        img = backend.url() + "/static/img/";
        MediaJobs.installMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static File saved(String url) {
        // Derives the saved file's name from the URL with the app's own helper, so the test finds
        // the file without knowing the naming rule.
        return new File(MyApplication.getApplication().getImageDir(), ImageDownLoadUtil.createDldImageName(url));
    }

    private static byte[] bytes(String url) throws Exception {
        // Reference bytes come straight from the server; try-with-resources closes the stream.
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadedImagesLandInTheImageFolder() throws Exception {
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin7", "{\"name\":\"downloadImage\",\"imageUrls\":[\"" + img + "S1001.png\",\""
                + img + "S1002.png\"]}");
        // Compares the latest toast's text, so an earlier toast cannot satisfy the wait; both
        // files are checked only after it.
        AppStart.runUntil(() -> main.getString(R.string.image_download_complete_msg)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertArrayEquals(bytes(img + "S1001.png"), Files.readAllBytes(saved(img + "S1001.png").toPath()));
        assertArrayEquals(bytes(img + "S1002.png"), Files.readAllBytes(saved(img + "S1002.png").toPath()));
        // an image the server does not have takes the failure path
        MediaJobs.exec(main, "SharePlugin7", "{\"name\":\"downloadImage\",\"imageUrls\":[\"" + img + "S9999.png\"]}");
        // The missing image is recognised only by the toast text it leaves.
        AppStart.runUntil(() -> main.getString(R.string.image_has_download)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void savedProductImagesShowTheResultDialogAndCopyTheText() throws Exception {
        MainActivity main = MediaJobs.startMain(backend);
        MediaJobs.exec(main, "SharePlugin8", "{\"name\":\"save\",\"thumbnails\":[\"" + img + "S1003.png\"],"
                + "\"copyText\":\"Cashmere cardigan 1299\",\"product_spu_id\":\"S1003\",\"sale_spu_id\":\"S1003\"}");
        // The copy text is on the clipboard as soon as the command returns, before the dialog is
        // waited for.
        assertEquals("Cashmere cardigan 1299", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        DownloadResultDialogFragment[] dialog = new DownloadResultDialogFragment[1];
        // The assignment inside the condition keeps the fragment once found; the wait ends only
        // when its dialog exists too.
        AppStart.runUntil(() -> (dialog[0] = (DownloadResultDialogFragment) main.getFragmentManager()
                .findFragmentByTag("mNewShareDialog")) != null && dialog[0].getDialog() != null, 10000);
        assertArrayEquals(bytes(img + "S1003.png"), Files.readAllBytes(saved(img + "S1003.png").toPath()));
        // The dialog receives the local path of the saved file, not the remote URL.
        assertEquals(saved(img + "S1003.png").getAbsolutePath(),
                dialog[0].getArguments().getStringArrayList("imageurls").get(0));
        MediaJobs.show("image-save-result", dialog[0].getDialog().getWindow().getDecorView());
        dialog[0].getDialog().findViewById(R.id.dlg_share).performClick();
        // Applies the dismissal's pending transaction so the fragment is gone before the null
        // check.
        main.getFragmentManager().executePendingTransactions();
        assertNull(main.getFragmentManager().findFragmentByTag("mNewShareDialog"));
    }

    @Test
    public void thePagesImageCacheFillsAndClears() throws Exception {
        String src = img + "S1004.png";
        // Both src and the original-source key carry the same URL, and the same request is sent
        // twice so the second call hits what the first cached.
        String ask = "{\"name\":\"callNativeImage\",\"src\":\"" + src + "\",\"origianlSrc\":\"" + src + "\"}";
        File cached = new File(GlideLoadUtil.getWebImageCacheFold(), ImageDownLoadUtil.createDldImageName(src));
        MainActivity main = MediaJobs.startMain(backend);

        MediaJobs.exec(main, "SharePlugin9", ask);
        // A cold cache answers with an empty base64String; substring(2) drops the "S " prefix
        // before parsing.
        assertEquals("", new JSONObject(MediaJobs.awaitPageResult(main, "SharePlugin9").substring(2))
                .getString("base64String"));
        // The cache file is written after the first answer, so this waits for it before the second
        // request.
        AppStart.runUntil(cached::exists, 10000);
        MediaJobs.exec(main, "SharePlugin10", ask);
        JSONObject hit = new JSONObject(MediaJobs.awaitPageResult(main, "SharePlugin10").substring(2));
        assertEquals("file:///" + cached.getAbsolutePath(), hit.getString("base64String"));
        assertArrayEquals(bytes(src), Files.readAllBytes(cached.toPath()));

        MediaJobs.exec(main, "SharePlugin11", "{\"name\":\"clearNativeImageCache\"}");
        // Clearing happens in the background, so this waits up to 10 s for the file to disappear.
        AppStart.runUntil(() -> !cached.exists(), 10000);
    }
}

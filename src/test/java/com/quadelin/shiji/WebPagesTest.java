package com.quadelin.shiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadelin.shiji.imagesearch.GoToWebActivity;
import com.quadelin.utils.WebViewManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The web screens: CommonCordovaActivity (page from its url extra), CustomCordovaActivity, GoToWebActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * With a null url the extra is left out entirely, which is the case where the activity
     * finishes.
     */
    static CommonCordovaActivity openCommon(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonCordovaActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        // setup() runs the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(CommonCordovaActivity.class, intent).setup().get();
    }

    static String loaded(View webView) {
        return Shadows.shadowOf((WebView) webView).getLastLoadedUrl();
    }

    @Test
    public void commonOpensTheBundledPageUnderItsSkeletonUntilTheLoad() {
        String page = "feature/homePage/homePage.html#/goodsDetail?skeleton=4";
        CommonCordovaActivity common = openCommon("external://" + page);
        WebView web = (WebView) common.getWebView().getView();
        assertEquals("file:///android_asset/www/" + page, loaded(web));
        ViewGroup content = common.findViewById(android.R.id.content);
        // The content holds the web view and, above it at index 1, the skeleton.
        assertEquals(2, content.getChildCount());
        View skeleton = content.getChildAt(1);
        assertTrue(skeleton.isShown());

        // Robolectric loads no pages, so the client's start and finish callbacks are called by
        // hand.
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, loaded(web), null);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, loaded(web));
        // Advancing the clock 1500 ms runs the hide the finished load posts, if it was posted with
        // a delay up to that long.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, skeleton.getVisibility());
    }

    @Test
    public void commonTakesTheNewerDownloadedBundleUntilItFailsAndClosesWithoutUrl() throws Exception {
        // A version file in the cache's files/shiji/www makes that directory a downloaded bundle,
        // and CommonCordovaActivity loads from it, as the first assertion expects.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files/shiji/www/version");
        cache.getParentFile().mkdirs();
        Files.writeString(cache.toPath(), "209901010000");
        CommonCordovaActivity common = openCommon("external://feature/homePage/homePage.html#/a");
        WebView web = (WebView) common.getWebView().getView();
        String url = loaded(web);
        assertTrue(url, url.endsWith(cache.getParent() + "/feature/homePage/homePage.html#/a"));

        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // A load error for the cached url makes the activity reload the same path and fragment
        // from the bundled assets.
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_FILE_NOT_FOUND", url);
        assertEquals("file:///android_asset/www/feature/homePage/homePage.html#/a", loaded(web));

        // Without a url extra there is nothing to show, so the activity finishes at once.
        assertTrue(openCommon(null).isFinishing());
    }

    @Test
    public void customAndImageSearchScreensOpenTheHomePage() {
        CustomCordovaActivity custom = Robolectric.buildActivity(CustomCordovaActivity.class).setup().get();
        assertEquals("file:///android_asset/www/feature/homePage/homePage.html",
                loaded(custom.findViewById(R.id.cordovaWebView)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoToWebActivity.class)
                .putExtra("data", "{\"id\":7}");
        GoToWebActivity found = Robolectric.buildActivity(GoToWebActivity.class, intent).setup().get();
        // The data JSON is url-encoded into the imgGoodsList route, with {"id":7} becoming
        // %7B%22id%22%3A7%7D. The id 100 is the WebView GoToWebActivity creates in code.
        assertEquals("file:///android_asset/www/feature/homePage/homePage.html#/imgGoodsList/%7B%22id%22%3A7%7D",
                loaded(found.findViewById(100)));
    }

    @Test
    public void aPreloadedWebViewServesTheNextPage() {
        openCommon("external://feature/homePage/homePage.html#/a");
        // Idling after the first page lets the manager prepare one WebView for the next page.
        ShadowLooper.idleMainLooper();
        assertEquals(1, WebViewManager.Companion.getCacheNumber());

        CommonCordovaActivity next = openCommon("external://feature/homePage/homePage.html#/b");
        View web = next.getWebView().getView();
        // The preloaded view's MutableContextWrapper now wraps the new activity, and the view is
        // the first child of its content.
        assertSame(next, ((MutableContextWrapper) web.getContext()).getBaseContext());
        assertSame(web, ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("file:///android_asset/www/feature/homePage/homePage.html#/b", loaded(web));
    }
}

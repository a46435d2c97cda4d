/*
 * Follows the app's start from the launcher through FlashActivity's privacy dialog to
 * MainActivity, each test against a fresh Backend. assertMainShowsHomeAndTabs is the shared check
 * that Main loaded the bundled home page and attached its React Native root with a live context.
 * The tests cover agreeing to the dialog, cancelling it, and a later start with the privacy flag
 * already set.
 */
package com.quadelin.shiji;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The app's start: launcher -> FlashActivity -> privacy dialog -> MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void assertMainShowsHomeAndTabs(MainActivity main) {
        WebView web = main.findViewById(R.id.web_layout);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The url is the failure message, so a wrong page shows which page loaded.
        assertTrue(url, url.contains("www/feature/homePage/homePage.html"));
        // mRNRootView is static; having a parent means Main attached it to its layout.
        assertNotNull(MainActivity.mRNRootView.getParent());
        assertNotNull(main.getMainPageReactInstanceManager().getCurrentReactContext());
    }

    @Test
    public void agreeingToPrivacyGoesOnToMain() {
        FlashActivity flash = launch().get();
        // runUntilDialog waits for the privacy dialog to show; btn_ok is the agree button.
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        ViewGroup screen = (ViewGroup) flash.findViewById(R.id.splash_container).getParent();
        assertEquals(flash.findViewById(R.id.panel_common), screen.getChildAt(screen.getChildCount() - 1)); // the ad over the video's last frame
        assertMainShowsHomeAndTabs(runUntilMain(flash).get());
        assertTrue(flash.isFinishing());
        // Agreeing stores the flag that lets later starts skip the dialog.
        assertTrue(ShareprefrenceHelper.getPrivacyShow("shiji"));
        // the video's end and Main's first-use steps, each marked sent once answered with success
        runUntil(() -> SpUtils.getBoolean(flash, "first_enter_1010016") && SpUtils.getBoolean(flash, "first_enter_1010001"), 15000);
    }

    @Test
    public void cancellingPrivacyFinishesFlash() {
        FlashActivity flash = launch().get();
        Dialog privacy = runUntilDialog();
        privacy.findViewById(R.id.btn_cancel).performClick();
        assertTrue(flash.isFinishing());
        // Cancelling leaves the flag unset, so the next start asks again.
        assertTrue(!ShareprefrenceHelper.getPrivacyShow("shiji"));
    }

    @Test
    public void aSecondStartGoesStraightOn() {
        // Sets the flag as though the user agreed on an earlier start.
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        FlashActivity flash = launch().get();
        MainActivity main = runUntilMain(flash).get();
        assertMainShowsHomeAndTabs(main);
        // Every shown dialog is checked; one without an alert_title view passes, and one with it
        // must not carry the privacy policy title.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            android.widget.TextView title = shown.findViewById(R.id.alert_title);
            assertTrue(title == null || !title.getText().toString().equals(flash.getString(R.string.privacy_seriver_policy)));
        }
        // keys other than back keep their default handling; the page's exit message closes Main
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Posting "exit" through the plugin manager is the page's own way to close Main.
        main.getAppView().getPluginManager().postMessage("exit", null);
        assertTrue(main.isFinishing());
    }
}

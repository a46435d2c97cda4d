/*
 * Each test starts the stub Backend with a patched loginVersion and launches the app through
 * AppStart's launch and runUntil helpers. It then checks what TencentLogin leaves behind: its
 * static SCENE_TYPE, the token, userId and telephone in the Paper book, the backend's recorded
 * hits and the activities started. freshInstall runs before every test and again from stopBackend
 * after it. The helpers drive the one-click page from H5 through SharePlugin and read GrowingIO's
 * recorded calls.
 */
package com.quadelin.authlogin.tencent;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonArray;
import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.FlashActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.module.NativeExecutorModule;
import com.quadelin.utils.ShareprefrenceHelper;
import com.rich.oauth.core.RichAuth;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import io.paperdb.Paper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** One-click login: pre-login at the start, TencentLogin's pages and its flow against the backend. */
@RunWith(RobolectricTestRunner.class)
public class TencentLoginTest {
    /**
     * Every test must call startBackend before it ends, because stopBackend calls stop on this
     * field without a null check.
     */
    private Backend backend;

    /** A fresh install: no login page open, no scene, nothing in the app's storage (all outlive a test). */
    @Before
    public void freshInstall() {
        RichAuth.getInstance().closeOauthPage();
        TencentLogin.SCENE_TYPE = -1;
        Paper.book().destroy();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Clearing again after the test means no open login page, scene or stored token from this
        // test is left for the next.
        freshInstall();
    }

    private void startBackend(int loginVersion) throws Exception {
        // The data is copied to a temporary file so the replacement below never changes the stub
        // file itself.
        Path data = Files.createTempFile("backend-data", ".json");
        // Only the exact text "loginVersion": 2, with one space, is replaced. startBackend(1)
        // turns it into 1; startBackend(2) leaves the data as it was.
        Files.writeString(data, Files.readString(Path.of("stubs/backend/backend-data.json"))
                .replace("\"loginVersion\": 2", "\"loginVersion\": " + loginVersion));
        backend = Backend.start(data).routeApp();
        // a cold replacement (its classes load on first use) can miss Flash's 2 s config timeout
        new URL(backend.url() + "/imapptoc/v1/senser/config/base").openStream().close();
    }

    private static String stored(String key) {
        // The "" default lets the tests compare values and call isEmpty without null checks.
        return Paper.book().read(key, "");
    }

    /** The number check's reply has no "status": the flow reads it in the fail path and goes on. */
    @Test
    public void loginType1StartShowsTheLoginPageAndLogsIn() throws Exception {
        // With loginVersion 1 and the privacy flag set, the launch runs the login on its own way
        // to MainActivity, leaving scene 3.
        startBackend(1);
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        FlashActivity flash = launch().get();
        MainActivity main = runUntilMain(flash).get();
        assertEquals(3, TencentLogin.SCENE_TYPE);
        Backend.User user = backend.users().get(0);
        // The token MainActivity receives in its intent must be the same one stored in the Paper
        // book.
        assertEquals(stored("token"), main.getIntent().getStringExtra("token"));
        assertEquals(String.valueOf(user.userId), stored("userId"));
        // Example: mobile 13800000001 with userId 42 must be stored as "+86-13800000001|42".
        assertEquals("+86-" + user.mobile + "|" + user.userId, stored("telephone"));
        assertTrue(flash.isFinishing());
        // signed in, the app asks the installed-app report's switch and reports the listed packages
        runUntil(() -> !backend.received("/imapptoc/user/app/info/upload").isEmpty(), 10000);
        // received returns the recorded requests for that path; the first upload's body holds the
        // appInfoList checked below.
        JsonArray apps = backend.received("/imapptoc/user/app/info/upload").get(0).getAsJsonObject("body").getAsJsonArray("appInfoList");
        assertEquals("com.quadelin.shiji", apps.get(0).getAsJsonObject().get("androidAppId").getAsString());
        assertEquals(1, apps.get(0).getAsJsonObject().get("installed").getAsInt());
        assertEquals(0, apps.get(1).getAsJsonObject().get("installed").getAsInt());
    }

    @Test
    public void loginType2HomeTabShowsTheDialogOnceAndLogsIn() throws Exception {
        // The privacy flag is not set here, and the dialog's OK button is pressed before waiting
        // for MainActivity.
        startBackend(2);
        FlashActivity flash = launch().get();
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        ActivityController<MainActivity> main = runUntilMain(flash);
        // The token is stored some time after MainActivity opens, hence a wait of up to 20 s
        // rather than a direct check.
        runUntil(() -> !stored("token").isEmpty(), 20000);
        assertEquals(0, TencentLogin.SCENE_TYPE);
        Backend.User user = backend.users().get(0);
        assertEquals(String.valueOf(user.userId), stored("userId"));
        assertEquals("+86-" + user.mobile + "|" + user.userId, stored("telephone"));
        // Pausing and resuming MainActivity must not start a second login; a single validate hit
        // shows the number was checked once.
        main.pause().resume();
        runUntil(() -> true, 0);
        assertEquals(1, backend.hits("/v5/rapidauth/validate"));
    }

    @Test
    public void withoutPreLoginTheH5PageAsksForTheWebLogonPage() throws Exception {
        startBackend(2);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With mobile data reported off, no pre-login happens, which the two assertions below
        // confirm before H5 asks.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // mobile data off
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        MainActivity main = runUntilMain(launch().get()).get();
        assertFalse(MyApplication.getApplication().isTencentPreLogin());
        assertNull(RichAuth.getInstance().getAuthContentView());
        // With no pre-login there is no one-click page, so the H5 request starts
        // CommonCordovaActivity on the logon page and the backend is never asked to validate.
        h5AsksForLogin(main, "1");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonCordovaActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("#/logon"));
        assertEquals(0, backend.hits("/v5/rapidauth/validate"));
    }

    /**
     * Calls SharePlugin's obtainData as the web page would, with callback id "cb1" and the scene
     * given as a string.
     */
    private static void h5AsksForLogin(MainActivity main, String scene) {
        main.getWebView().getPluginManager().exec("SharePlugin", "obtainData", "cb1",
                "[{\"type\":\"showOnesLogin\",\"scene\":\"" + scene + "\"}]");
    }

    /**
     * Pre-login counts as finished only when no number fetch is still under way, so the waits
     * below cannot pass mid-fetch.
     */
    private static boolean preLoggedIn() {
        return MyApplication.getApplication().isTencentPreLogin() && !MyApplication.getApplication().isGettingNumber();
    }

    /**
     * Scans from the newest call backwards, returning the latest logPageClick's properties, or
     * null when none was recorded.
     */
    private static String lastLoginClick() {
        List<AbstractGrowingIO.Call> calls = AbstractGrowingIO.getInstance().getCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if ("logPageClick".equals(calls.get(i).name)) {
                return calls.get(i).properties;
            }
        }
        return null;
    }

    /** A Hong Kong user's H5 page or RN tab asks for the one-click page (scenes 1, 2, 3). */
    @Test
    public void pagesFromH5AndRnCloseGoOtherWayAndLogIn() throws Exception {
        startBackend(2);
        // The user is signed in and set to region "hk" before launch, so the page's click event
        // must carry areaVersion "hk".
        Paper.book().write("token", backend.login("13800000009"));
        Paper.book().write("regionType", "hk");
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        MainActivity main = runUntilMain(launch().get()).get();
        // Each scene needs a finished pre-login, so the test waits for one before every request.
        runUntil(TencentLoginTest::preLoggedIn, 10000);
        // RN scene 2, then back: the page closes without a token and pre-login runs again
        main.getMainPageReactInstanceManager().getCurrentReactContext().getNativeModule(NativeExecutorModule.class)
                .execute("showOnesLogin", JavaOnlyMap.of("scene", "2"), null);
        RichAuth.getInstance().getAuthContentView().findViewById(com.rich.oauth.R.id.cmcc_ouath_navi_return).performClick();
        assertNull(RichAuth.getInstance().getAuthContentView());
        // The message is the click's properties themselves, so a failure prints what was actually
        // recorded.
        assertTrue(lastLoginClick(), lastLoginClick().contains("\"areaVersion\":\"hk\""));
        runUntil(TencentLoginTest::preLoggedIn, 10000);
        assertEquals(0, backend.hits("/v5/rapidauth/validate"));
        // H5 scene 1: the other way opens the H5 logon page; the login goes on to a new MainActivity
        String oldToken = stored("token");
        h5AsksForLogin(main, "1");
        RichAuth.getInstance().getAuthContentView().findViewById(com.rich.oauth.R.id.cmcc_ouath_other_way).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonCordovaActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("#/logon"));
        // runUntilMain waits for the MainActivity that follows main; its intent must carry the new
        // token, not the one written before launch.
        MainActivity next = runUntilMain(main).get();
        assertEquals(stored("token"), next.getIntent().getStringExtra("token"));
        assertFalse(oldToken.equals(stored("token")));
        // H5 scene 3 (full window): back once warns, twice exits
        runUntil(TencentLoginTest::preLoggedIn, 10000);
        h5AsksForLogin(next, "3");
        // The first back press only shows the exit_app toast; the second finishes the activity and
        // kills the process, which ShadowProcess records.
        RichAuth.getInstance().pressBack();
        assertEquals(next.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        RichAuth.getInstance().pressBack();
        assertTrue(next.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
